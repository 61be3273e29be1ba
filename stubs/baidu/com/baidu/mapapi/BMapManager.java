/*
 * Stand-in for the Baidu map SDK's manager, which no registry serves; not the SDK itself. It holds
 * only the members that zm.mobile calls. It can verify no key, so init always reports
 * MKEvent.ERROR_PERMISSION_DENIED to the listener's onGetPermissionState.
 */
package com.baidu.mapapi;

import android.content.Context;

public class BMapManager {

	private MKLocationManager locationManager;

	public BMapManager(Context context) {
	}

	/**
	 * Starts the manager. The key is never verified, so the listener always hears that permission
	 * is denied; the manager itself starts, so this answers true.
	 */
	public boolean init(String strKey, MKGeneralListener listener) {
		locationManager = new MKLocationManager();
		listener.onGetPermissionState(MKEvent.ERROR_PERMISSION_DENIED);
		return true;
	}

	public MKLocationManager getLocationManager() {
		return locationManager;
	}
}
