/*
 * Immutable scan result holding a device type, a MAC and an int tag value. getCommonTagImageId
 * returns that stored iscommonTag value unchanged.
 */
package com.norrira.ddzm.utils.item;

public class DeviceScanedItem {
	private String deviceType = "";
	private String deviceMac = "";
	private int iscommonTag = 0;
	
	public DeviceScanedItem(String deviceType,String deviceMac,int iscommonTag) {   
		this.deviceType = deviceType; 
		this.deviceMac = deviceMac;
		this.iscommonTag = iscommonTag;
    }  
	
	public String getDeviceType() {   
        return deviceType;   
    }  

	public String getDeviceMac() {   
        return deviceMac;   
    }  
	
	public int getCommonTagImageId() {   
        return iscommonTag;   
    } 
}
