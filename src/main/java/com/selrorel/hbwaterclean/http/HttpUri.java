/*
 * Server base address and the API prefix built from it for HTTP requests.
 */
package com.selrorel.hbwaterclean.http;

public class HttpUri {
	public static String Root="http://203.0.113.10:8080/smarthome.IMCPlatform";
	public static String Uri=Root+"/public0240";
}
