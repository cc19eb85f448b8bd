// Stand-in for the xUtils HTTP request type (its method enum only).
package com.lidroid.xutils.http.client;

public class HttpRequest {
	public enum HttpMethod {
		GET, POST
	}
}
