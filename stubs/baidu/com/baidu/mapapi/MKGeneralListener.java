/*
 * Stand-in for the Baidu map SDK's general listener (see BMapManager): the callbacks zm.mobile
 * implements.
 */
package com.baidu.mapapi;

public interface MKGeneralListener {

	void onGetNetworkState(int iError);

	void onGetPermissionState(int iError);
}
