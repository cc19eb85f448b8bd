// Stand-in for the update-check SDK: "no update" unless a test published one.
package com.pgyersdk.update;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class PgyUpdateManager {
	private static volatile String published;

	/**
	 * Empty here; the real SDK checks for updates itself.
	 */
	public static void register(Activity activity) {
	}

	public static void register(Activity activity, final UpdateManagerListener listener) {
		final String info = published;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (info != null) {
					listener.onUpdateAvailable(info);
				} else {
					listener.onNoUpdateAvailable();
				}
			}
		});
	}

	public static void publish(String appInfo) {
		published = appInfo;
	}
}
