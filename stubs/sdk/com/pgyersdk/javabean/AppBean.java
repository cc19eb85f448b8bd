// Stand-in for the update-check SDK's published-version record.
package com.pgyersdk.javabean;

public class AppBean {
	private final String downloadURL;

	public AppBean(String downloadURL) {
		this.downloadURL = downloadURL;
	}

	public String getDownloadURL() {
		return downloadURL;
	}
}
