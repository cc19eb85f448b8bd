/*
 * Shows the about screen with the app's version name, and registers itself in App's activity list
 * from onCreate until onDestroy.
 */
package com.selrorel.hbwaterclean;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.selrorel.hbwaterclean.rong.App;
import com.selrorel.hbwaterclean.utils.SystemBarUtils;

/**
 * 关于
 */
public class AboutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		App.getInstance().addActivity(this);
		SystemBarUtils.initSystemBar(this, R.color.title_bg);
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		try {
			// If the package lookup fails, the version view keeps whatever text the layout gives
			// it.
			String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			((TextView) findViewById(R.id.tv_version)).setText("版本:" + version);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		App.getInstance().removeActivity(this);
	}
}
