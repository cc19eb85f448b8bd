// Stand-in for the xUtils request body parameters.
package com.lidroid.xutils.http;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RequestParams {
	private final List<Object[]> parts = new ArrayList<Object[]>();

	public void addBodyParameter(String name, String value) {
		parts.add(new Object[] { name, value });
	}

	public void addBodyParameter(String name, File file) {
		parts.add(new Object[] { name, file });
	}

	public List<Object[]> getParts() {
		return parts;
	}
}
