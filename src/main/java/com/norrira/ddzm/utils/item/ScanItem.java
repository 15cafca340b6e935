/*
 * Immutable scan list entry holding a device name, an id and an image resource id.
 * getStatusImageId returns that stored image id.
 */
package com.norrira.ddzm.utils.item;

public class ScanItem {
	private String deviceName = "";
	private String deviceId = "";
	private int deviceImageId = 0;
	
	public ScanItem(String deviceName, String deviceId, int deviceImageId) {   
		this.deviceName = deviceName; 
		this.deviceId = deviceId;
		this.deviceImageId = deviceImageId;
    }  
	
	public String getDeviceName() {   
        return deviceName;   
    }  

	public String getDeviceId() {   
        return deviceId;   
    }  
	
	public int getStatusImageId() {   
        return deviceImageId;   
    } 
}
