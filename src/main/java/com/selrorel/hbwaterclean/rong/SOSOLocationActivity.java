/*
 * Requests Tencent location updates on creation. The first fix stops the updates and is handed to
 * the last RongIM location callback held by RongEvent: onSuccess with latitude, longitude and
 * address, or onFailure with the reason. The activity then finishes.
 */
package com.selrorel.hbwaterclean.rong;

import android.app.Activity;
import android.os.Bundle;

import com.tencent.map.geolocation.TencentLocation;
import com.tencent.map.geolocation.TencentLocationListener;
import com.tencent.map.geolocation.TencentLocationManager;
import com.tencent.map.geolocation.TencentLocationRequest;

import io.rong.imkit.RongIM;

/**
 * 定位一次,把结果交给融云的位置回调
 */
public class SOSOLocationActivity extends Activity implements TencentLocationListener {

	private TencentLocationManager manager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		manager = TencentLocationManager.getInstance(this);
		manager.requestLocationUpdates(TencentLocationRequest.create(), this);
	}

	@Override
	public void onLocationChanged(TencentLocation location, int error, String reason) {
		// Callbacks that arrive after finishing began are dropped, so the callback is answered at
		// most once.
		if (isFinishing()) {
			return;
		}
		// Updates are removed before anything else, so a single fix is delivered.
		manager.removeUpdates(this);
		RongIM.LocationProvider.LocationCallback callback = RongEvent.init(this).getLastLocationCallback();
		if (error == TencentLocation.ERROR_OK) {
			callback.onSuccess(location.getLatitude(), location.getLongitude(), location.getAddress());
		} else {
			callback.onFailure(reason);
		}
		finish();
	}

	@Override
	public void onStatusUpdate(String name, int status, String desc) {
	}
}
