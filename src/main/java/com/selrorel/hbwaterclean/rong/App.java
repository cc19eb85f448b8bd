/*
 * Application subclass that stores itself in a static field in onCreate, so getInstance works once
 * the app has started. It then prepares files, RongIM and RongEvent in that order. It also keeps a
 * static list of open activities, which screens add themselves to and remove themselves from, and
 * which removeAllActivitys closes.
 */
package com.selrorel.hbwaterclean.rong;

import android.app.Activity;
import android.app.Application;

import com.selrorel.hbwaterclean.utils.FileUtils;

import io.rong.imkit.RongIM;

import java.util.ArrayList;
import java.util.List;

public class App extends Application {

	private static App instance;
	private static List<Activity> activitys = new ArrayList<Activity>();

	public static App getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		FileUtils.initFile();
		RongIM.init(this);
		RongEvent.init(this);
	}

	public void addActivity(Activity activity) {
		activitys.add(activity);
	}

	public void removeActivity(Activity activity) {
		activitys.remove(activity);
	}

	public static void removeAllActivitys() {
		// Iterating over a copy keeps the loop valid even if the list changes while activities
		// finish.
		for (Activity activity : new ArrayList<Activity>(activitys)) {
			activity.finish();
		}
		// Cleared so that later removeActivity calls from finishing screens find nothing.
		activitys.clear();
	}
}
