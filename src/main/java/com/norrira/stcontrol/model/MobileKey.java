/*
 * Plain mutable holder pairing an integer key id with its mLtk string.
 */
package com.norrira.stcontrol.model;

public class MobileKey {

    public int mKeyId;
    public String mLtk;

}
