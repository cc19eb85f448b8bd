/*
 * Target type for Gson when parsing server replies; Gson fills both fields by reflection.
 */
package com.selrorel.hbwaterclean.domain;

/** 服务器应答 {"success":..,"message":..} */
public class SendMessage {
	private boolean success;
	private String message;

	public boolean isSuccess() {
		return success;
	}

	public String getMessage() {
		return message;
	}
}
