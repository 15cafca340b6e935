package com.norrira.stcontrol;

/**
 * A lock found by the scanner: its address, the name it advertises and its lock type.
 */
public class M2MBLEDevice {

    private String mAddress;
    private String mReleaseName;
    private int mType;

    public M2MBLEDevice(String address, String releaseName, int type) {
        mAddress = address;
        mReleaseName = releaseName;
        mType = type;
    }

    public String getAddress() {
        return mAddress;
    }

    public String getReleaseName() {
        return mReleaseName;
    }

    public int getType() {
        return mType;
    }
}
