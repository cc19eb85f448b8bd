/*
 * Maps a Tencent coordinate-type constant to a display name, with a fallback label for any other
 * value.
 */
package com.selrorel.hbwaterclean.utils;

import com.tencent.map.geolocation.TencentLocationManager;

public class DemoUtils {
	/** 坐标系名称 */
	public static String toString(int coordinateType) {
		if (coordinateType == TencentLocationManager.COORDINATE_TYPE_GCJ02) {
			return "GCJ-02";
		} else if (coordinateType == TencentLocationManager.COORDINATE_TYPE_WGS84) {
			return "WGS84";
		}
		return "未知";
	}
}
