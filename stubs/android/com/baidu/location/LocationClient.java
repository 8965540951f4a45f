// Stand-in for the Baidu location SDK's LocationClient (a device stand-in): start() hands Android's
// last known location (LocationManager: GPS, then network, then passive) to the registered
// listeners; nothing when there is none or the app lacks the location permission.
package com.baidu.location;

import java.util.ArrayList;
import java.util.List;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Process;

/**
 * 定位客户端（替身）
 */
public class LocationClient {
	private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER,
			LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER };

	private final Context mContext;
	private final List<BDLocationListener> mListeners = new ArrayList<BDLocationListener>();

	public LocationClient(Context context) {
		mContext = context;
	}

	public void registerLocationListener(BDLocationListener listener) {
		mListeners.add(listener);
	}

	/**
	 * 选项被忽略
	 */
	public void setLocOption(LocationClientOption option) {
	}

	/**
	 * 取最后已知位置并通知监听者
	 */
	public void start() {
		Location location = lastKnownLocation();
		if (location == null) {
			return;
		}
		BDLocation bdLocation = new BDLocation(location.getLatitude(), location.getLongitude());
		for (BDLocationListener listener : new ArrayList<BDLocationListener>(mListeners)) {
			listener.onReceiveLocation(bdLocation);
		}
	}

	public void stop() {
	}

	private Location lastKnownLocation() {
		if (!granted(Manifest.permission.ACCESS_FINE_LOCATION)
				&& !granted(Manifest.permission.ACCESS_COARSE_LOCATION)) {
			return null;
		}
		LocationManager manager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		if (manager == null) {
			return null;
		}
		for (String provider : PROVIDERS) {
			try {
				Location location = manager.getLastKnownLocation(provider);
				if (location != null) {
					return location;
				}
			} catch (SecurityException | IllegalArgumentException e) {
				// 无权限或无此提供者
			}
		}
		return null;
	}

	private boolean granted(String permission) {
		return mContext.checkPermission(permission, Process.myPid(), Process.myUid())
				== PackageManager.PERMISSION_GRANTED;
	}
}
