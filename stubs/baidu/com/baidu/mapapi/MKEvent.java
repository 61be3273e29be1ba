/*
 * Stand-in for the Baidu map SDK's event codes (see BMapManager): the one zm.mobile reads.
 */
package com.baidu.mapapi;

public class MKEvent {

	public static final int ERROR_PERMISSION_DENIED = 1;
}
