/*
 * Immutable log row holding an image resource id together with title, user type and sync time
 * text; the constructor sets every value and the getters only read them.
 */
package com.norrira.ddzm.utils.item;

public class LogItem {
	private int LogImg = 0 ;
	private String UserTitle = "";
	private String UserType = "";
	private String SyncTime = "";
	
	public LogItem(int LogImg, String UserTitle, String UserType, String SyncTime) {   
		this.LogImg = LogImg; 
		this.UserTitle = UserTitle;
		this.UserType = UserType;
		this.SyncTime = SyncTime;
    }  
	
	public int getLogImg() {   
        return LogImg;   
    }  

	public String getUserTitle() {   
        return UserTitle;   
    }  
	
	public String getUserType() {   
        return UserType;   
    }
	
	public String getSyncTime() {   
        return SyncTime;   
    }
}
