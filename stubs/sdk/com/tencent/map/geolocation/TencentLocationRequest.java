// Stand-in for the location SDK's request settings.
package com.tencent.map.geolocation;

public class TencentLocationRequest {
	private long interval = 10000;

	public static TencentLocationRequest create() {
		return new TencentLocationRequest();
	}

	public TencentLocationRequest setInterval(long interval) {
		this.interval = interval;
		return this;
	}

	public long getInterval() {
		return interval;
	}

	@Override
	public String toString() {
		return "interval=" + interval;
	}
}
