package com.norrira.stcontrol;

import android.bluetooth.BluetoothGattCharacteristic;

import static com.norrira.stcontrol.M2MBLEProtocol.*;

/**
 * A lock as the app knows it: address, name, type, the user's key id (PIN, 1 = admin) with its
 * LTK, the capacities of its type and the last status it reported.
 */
public class M2MLock {

    private String mAddress;
    private String mFriendlyName;
    private int mType;
    private int mPin;
    private byte[] mLtk;
    private int mLockAppVersion = 0;
    private boolean mStatusValid = false;

    public boolean mMotorOn = false;
    public boolean mAlarmOn = false;
    public boolean mDoorOpened = false;
    public boolean mLocked = false;
    public int mLastBatteryLevel = 0;
    public boolean mRTCSynced = false;
    public boolean mHomeMode = false;

    public M2MLock(String address, String friendlyName, int type, int pin, String password) {
        this(address, friendlyName, type, pin, M2MBLEMessage.getInstance().DKGen(password));
    }

    public M2MLock(String address, String friendlyName, int type, int pin, byte[] ltk) {
        mAddress = address;
        mFriendlyName = friendlyName;
        mType = type;
        mPin = pin;
        mLtk = ltk;
    }

    public String getAddress() {
        return mAddress;
    }

    public String getFriendlyName() {
        return mFriendlyName;
    }

    public int getType() {
        return mType;
    }

    public int getPIN() {
        return mPin;
    }

    public byte[] getLTK() {
        return mLtk;
    }

    public int getLockAppVersion() {
        return mLockAppVersion;
    }

    public int getmKeyCapacity() {
        return 20;
    }

    /** Type 10 counts its keys and logs with 16 bits; the others with 8. */
    public int getsKeyCapacity() {
        return 10 == mType ? 300 : 10;
    }

    public int getLogCapacity() {
        return 10 == mType ? 500 : 50;
    }

    public int getLogSize() {
        return 10 == mType ? 10 : 9;
    }

    public void parseStatus(BluetoothGattCharacteristic feedback) {
        parseStatus(feedback.getValue());
    }

    /**
     * Reads the status layout of a 16-byte plaintext (feedback 0-5 or the connect reply).
     */
    public void parseStatus(byte[] plaintext) {
        int flags = plaintext[OFF_STATUS_FLAGS] & 0xff;
        mMotorOn = (flags & STATUS_MOTOR_ON) != 0;
        mAlarmOn = (flags & STATUS_ALARM_ON) != 0;
        mDoorOpened = (flags & STATUS_DOOR_OPENED) != 0;
        mLocked = (flags & STATUS_LOCKED) != 0;
        mRTCSynced = (flags & STATUS_RTC_SYNCED) != 0;
        mHomeMode = (flags & STATUS_HOME_MODE) != 0;
        mLastBatteryLevel = plaintext[OFF_STATUS_BATTERY] & 0xff;
        mLockAppVersion = plaintext[OFF_STATUS_APP_VERSION] & 0xff;
        // No undefined flag set and a battery level that is a percentage.
        mStatusValid = flags < (STATUS_HOME_MODE << 1) && mLastBatteryLevel <= 100;
    }

    public boolean isStatusValid() {
        return mStatusValid;
    }
}
