/*
 * Holds the phone screen width and height, both zero until set.
 */
package com.norrira.ddzm.utils.info;

public class AndroidDeviceInfo {
	/**
	 * 手机屏幕宽度
	 */
	public int phoneScreenWidth = 0;
	/**
	 * 手机屏幕高度
	 */
	public int phoneScreenHeight = 0;
}
