/*
 * Stand-in for the Baidu map SDK's location manager (see BMapManager). There is no device to
 * locate here, so it has no locations to notify.
 */
package com.baidu.mapapi;

public class MKLocationManager {

	public void setNotifyInternal(int maxSeconds, int minSeconds) {
	}
}
