/*
 * Single-method listener that reports which item id was chosen.
 */
package com.norrira.ddzm.utils.callback;

public interface ClickCallBack {
	void onClick(int seletedID);
}
