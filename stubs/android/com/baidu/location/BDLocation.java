// Stand-in for the Baidu location SDK's BDLocation (a device stand-in): a plain latitude/longitude pair.
package com.baidu.location;

/**
 * 定位结果（替身）
 */
public class BDLocation {
	private final double mLatitude;
	private final double mLongitude;

	public BDLocation(double latitude, double longitude) {
		mLatitude = latitude;
		mLongitude = longitude;
	}

	public double getLatitude() {
		return mLatitude;
	}

	public double getLongitude() {
		return mLongitude;
	}
}
