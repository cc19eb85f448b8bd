// Stand-in for the location SDK's fix type.
package com.tencent.map.geolocation;

/**
 * Far fewer getters than the SDK's interface.
 */
public interface TencentLocation {
	int ERROR_OK = 0;

	String getAddress();

	double getLatitude();

	double getLongitude();
}

class Fix implements TencentLocation {
	private final double lat, lon;
	private final String address;

	Fix(double lat, double lon, String address) {
		this.lat = lat;
		this.lon = lon;
		this.address = address;
	}

	public String getAddress() {
		return address;
	}

	public double getLatitude() {
		return lat;
	}

	public double getLongitude() {
		return lon;
	}
}
