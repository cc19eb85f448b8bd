// Stand-in for the update-check SDK's published-version record.
package com.pgyersdk.javabean;

public class AppBean {
	private final String downloadURL;
	private final String versionName;

	public AppBean(String downloadURL, String versionName) {
		this.downloadURL = downloadURL;
		this.versionName = versionName;
	}

	public String getDownloadURL() {
		return downloadURL;
	}

	@Override
	public String toString() {
		return versionName + " " + downloadURL;
	}
}
