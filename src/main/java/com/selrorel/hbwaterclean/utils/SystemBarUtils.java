/*
 * Sets the status-bar colour from a colour resource, only from API level 21, where
 * setStatusBarColor first exists; older devices keep their default.
 */
package com.selrorel.hbwaterclean.utils;

import android.app.Activity;
import android.os.Build;

/**
 * 沉浸式状态栏
 */
public class SystemBarUtils {
	public static void initSystemBar(Activity activity, int colorRes) {
		if (Build.VERSION.SDK_INT >= 21) {
			activity.getWindow().setStatusBarColor(activity.getResources().getColor(colorRes));
		}
	}
}
