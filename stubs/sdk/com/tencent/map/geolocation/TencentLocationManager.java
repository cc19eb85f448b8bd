// Stand-in for the location SDK's manager, handing on to Android's LocationManager and Geocoder.
package com.tencent.map.geolocation;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TencentLocationManager {
	public static final int COORDINATE_TYPE_WGS84 = 0;
	public static final int COORDINATE_TYPE_GCJ02 = 1;
	private static TencentLocationManager instance;
	private final Context context;
	public final Geocoder geocoder;
	private final Map<TencentLocationListener, LocationListener> listeners = new HashMap<TencentLocationListener, LocationListener>();
	private int coordinateType = COORDINATE_TYPE_WGS84;

	private TencentLocationManager(Context context) {
		this.context = context;
		geocoder = new Geocoder(context);
	}

	public static synchronized TencentLocationManager getInstance(Context context) {
		Context app = context.getApplicationContext();
		if (instance == null || instance.context != app) {
			instance = new TencentLocationManager(app);
		}
		return instance;
	}

	/**
	 * Stored but never applied: fixes keep Android's WGS84 coordinates, while the SDK converts
	 * them to GCJ-02 when that type is set.
	 */
	public void setCoordinateType(int type) {
		coordinateType = type;
	}

	public int getCoordinateType() {
		return coordinateType;
	}

	public int requestLocationUpdates(TencentLocationRequest request, final TencentLocationListener listener) {
		removeUpdates(listener);
		LocationListener l = new LocationListener() {
			public void onLocationChanged(Location loc) {
				listener.onLocationChanged(new Fix(loc.getLatitude(), loc.getLongitude(), address(loc)), TencentLocation.ERROR_OK, "OK");
			}

			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			public void onProviderEnabled(String provider) {
				listener.onStatusUpdate(provider, 1, "enabled");
			}

			public void onProviderDisabled(String provider) {
				listener.onStatusUpdate(provider, 0, "disabled");
			}
		};
		listeners.put(listener, l);
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		for (String p : new String[] { LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER }) {
			try {
				lm.requestLocationUpdates(p, request.getInterval(), 0, l, Looper.getMainLooper());
			} catch (RuntimeException e) {
				listener.onStatusUpdate(p, 0, String.valueOf(e));
			}
		}
		// Always 0 here, even when both providers fail; the SDK returns nonzero codes for setup
		// errors.
		return 0;
	}

	public void removeUpdates(TencentLocationListener listener) {
		LocationListener l = listeners.remove(listener);
		if (l != null) {
			((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(l);
		}
	}

	private String address(Location loc) {
		try {
			List<Address> list = geocoder.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
			if (list != null && !list.isEmpty() && list.get(0).getAddressLine(0) != null) {
				return list.get(0).getAddressLine(0);
			}
		} catch (Exception e) {
		}
		return "";
	}
}
