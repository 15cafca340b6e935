/*
 * Plain holder for one device's name, MAC, tag flags, discovery flag, end time and owning user id;
 * all fields are public and can be changed after construction.
 */
package com.norrira.ddzm.utils.item;

public class DeviceItem {
	
	public String deviceName = "";
	public String deviceMac = "";
	public boolean iscommonTag;
	public boolean isQuickTag;
	public boolean isDiacovered;
	public long endTime;
	public int userId;
	
	public DeviceItem(String deviceName, String deviceMac, boolean iscommonTag,boolean isQuickTag,boolean isDiacovered,long endTime, int userId) {
		this.deviceName = deviceName;
		this.deviceMac = deviceMac;
		this.iscommonTag = iscommonTag;
		this.isQuickTag = isQuickTag;
		this.isDiacovered = isDiacovered;
		this.endTime = endTime;
		this.userId = userId;
	}
}
