/*
 * Static helpers over a single private preference file named "config", opened by name on every
 * call. The save methods use commit, which writes synchronously on the calling thread.
 */
package com.selrorel.hbwaterclean.http;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesUtils {
	private static final String NAME = "config";

	private static SharedPreferences sp(Context context) {
		return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}

	public static String getString(Context context, String key, String defValue) {
		return sp(context).getString(key, defValue);
	}

	public static void saveString(Context context, String key, String value) {
		sp(context).edit().putString(key, value).commit();
	}

	public static boolean getBoolean(Context context, String key, boolean defValue) {
		return sp(context).getBoolean(key, defValue);
	}

	public static void saveBoolean(Context context, String key, boolean value) {
		sp(context).edit().putBoolean(key, value).commit();
	}
}
