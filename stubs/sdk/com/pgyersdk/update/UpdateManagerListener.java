// Stand-in for the update-check SDK's listener.
package com.pgyersdk.update;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.pgyersdk.javabean.AppBean;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class UpdateManagerListener {
	public abstract void onUpdateAvailable(String result);

	public abstract void onNoUpdateAvailable();

	public static AppBean getAppBeanFromString(String result) {
		try {
			JSONObject o = new JSONObject(result);
			return new AppBean(o.getString("downloadURL"));
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * Just opens the URL; the real SDK downloads the package itself.
	 */
	public static void startDownloadTask(Activity activity, String url) {
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}
}
