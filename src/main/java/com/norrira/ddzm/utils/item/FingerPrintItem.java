/*
 * Pairs a fingerprint's display name with its id.
 */
package com.norrira.ddzm.utils.item;

public class FingerPrintItem {
	public String commentName = "";
	public int id;
	
	public FingerPrintItem(String name, int id) {   
		this.commentName = name; 
		this.id = id;
    }  

}
