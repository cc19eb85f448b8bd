/*
 * Main screen with three tabs. Each tab click replaces the content container with a newly created
 * fragment, so a tab does not keep its state across switches. On creation it registers the RongIM
 * connection-status listener and connects with the saved token, then opens on the device tab.
 */
package com.selrorel.hbwaterclean;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.selrorel.hbwaterclean.fragment.DeviceFragment;
import com.selrorel.hbwaterclean.fragment.MyInfoFragment;
import com.selrorel.hbwaterclean.fragment.YouhuiFragment;
import com.selrorel.hbwaterclean.http.SharedPreferencesUtils;
import com.selrorel.hbwaterclean.rong.App;
import com.selrorel.hbwaterclean.rong.MyConnectionStatusListener;
import com.selrorel.hbwaterclean.utils.SystemBarUtils;

import io.rong.imkit.RongIM;

/**
 * 主页面:设备、优惠、我的
 */
public class HomeActivity extends FragmentActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);
		App.getInstance().addActivity(this);
		SystemBarUtils.initSystemBar(this, R.color.title_bg);
		// The listener is set before connect so that it is already in place when the connection
		// starts reporting status.
		RongIM.setConnectionStatusListener(new MyConnectionStatusListener(this));
		// The token is null when none was saved.
		RongIM.connect(SharedPreferencesUtils.getString(this, "token", null));
		findViewById(R.id.tab_device).setOnClickListener(this);
		findViewById(R.id.tab_youhui).setOnClickListener(this);
		findViewById(R.id.tab_myinfo).setOnClickListener(this);
		show(new DeviceFragment());
	}

	private void show(Fragment fragment) {
		// replace removes whichever fragment currently fills R.id.content.
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.content, fragment).commit();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tab_device:
			show(new DeviceFragment());
			break;
		case R.id.tab_youhui:
			show(new YouhuiFragment());
			break;
		case R.id.tab_myinfo:
			show(new MyInfoFragment());
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		App.getInstance().removeActivity(this);
	}
}
