// Stand-in for the Baidu location SDK's LocationClientOption (a device stand-in): the stand-in
// LocationClient reads Android's last known location whatever the options say, so they are ignored.
package com.baidu.location;

/**
 * 定位选项（替身，设置被忽略）
 */
public class LocationClientOption {
	public enum LocationMode {
		Hight_Accuracy
	}

	public void setOpenGps(boolean openGps) {
	}

	public void setLocationMode(LocationMode mode) {
	}

	public void setCoorType(String coorType) {
	}

	public void setLocationNotify(boolean notify) {
	}

	public void setIgnoreKillProcess(boolean ignore) {
	}
}
