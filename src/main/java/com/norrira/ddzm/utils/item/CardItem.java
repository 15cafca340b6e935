/*
 * Immutable list entry pairing a card name with its id and an image resource id; the values are
 * fixed in the constructor and only read afterwards.
 */
package com.norrira.ddzm.utils.item;

public class CardItem {
	private String cardName = "";
	private int cardID;
	private int addedImageId = 0;
	
	public CardItem(String cardName,int id,int imageId) {   
		this.cardName = cardName; 
		this.cardID = id;
		this.addedImageId = imageId;
    }  
	
	public String getCardName() {   
        return cardName;   
    } 
	
	public int getCardID() {   
        return cardID;   
    }  
	
	public int getAddedImageId() {   
        return addedImageId;   
    } 
}
