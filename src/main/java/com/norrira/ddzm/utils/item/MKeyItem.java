/*
 * Immutable entry for one M key that keeps its display name, status text and warning flag, and
 * also holds the JSONObject it was built from so callers can read further fields from it.
 */
package com.norrira.ddzm.utils.item;

import org.json.JSONObject;

public class MKeyItem {
	private String mkeyName = "";
	private String mkeyStatus = "";
	private boolean isWarn = false;
	private JSONObject jsonObject;
	
	public MKeyItem(String mkeyName, String mkeyStatus,JSONObject object,boolean isWarn) {   
		this.mkeyName = mkeyName; 
		this.mkeyStatus = mkeyStatus;
		this.jsonObject = object;
		this.isWarn = isWarn;
    }  
	
	public String getMkeyName() {   
        return mkeyName;   
    }  

	public String getMkeyStatus() {   
        return mkeyStatus;   
    }  
	
	public JSONObject getJsonObject() {   
        return jsonObject;   
    }  
	
	
	public boolean getIsWarn() {   
        return isWarn;   
    }  
}
