// Stand-in for the Baidu map SDK's SDKInitializer (a device stand-in): there is nothing to set up.
package com.baidu.mapapi;

import android.content.Context;

/**
 * 地图SDK初始化（替身，不做任何事）
 */
public class SDKInitializer {
	public static void initialize(Context context) {
	}
}
