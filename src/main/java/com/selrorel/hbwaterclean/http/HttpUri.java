package com.selrorel.hbwaterclean.http;

public class HttpUri {
	public static String Uri="http://203.0.113.10:8080/smarthome.IMCPlatform/public0240";
}
