/*
 * One transaction record: time, code, price and name, set once in the constructor and exposed only
 * through getters; price is a boxed Double and may be null.
 */
package com.selrorel.hbwaterclean.domain;

/** 交易记录 */
public class RecordInfo {
	private String time;
	private String code;
	private Double price;
	private String name;

	public RecordInfo(String time, String code, Double price, String name) {
		this.time = time;
		this.code = code;
		this.price = price;
		this.name = name;
	}

	public String getTime() {
		return time;
	}

	public String getCode() {
		return code;
	}

	public Double getPrice() {
		return price;
	}

	public String getName() {
		return name;
	}
}
