/*
 * Gson model of the plan-list reply. getData returns null if the reply has no "data" field. Each
 * entry carries an integer price.
 */
package com.selrorel.hbwaterclean.domain;

import java.util.List;

/** 套餐列表 (/getPlanList.action) */
public class YouHuiInfo {
	private List<DataEntity> data;

	public List<DataEntity> getData() {
		return data;
	}

	public static class DataEntity {
		private String code;
		private String name;
		private int price;
		private String description;
		private String picUrl;

		public String getCode() {
			return code;
		}

		public String getName() {
			return name;
		}

		public int getPrice() {
			return price;
		}

		public String getDescription() {
			return description;
		}

		public String getPicUrl() {
			return picUrl;
		}
	}
}
