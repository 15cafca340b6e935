package com.norrira.callbacks;

import com.norrira.stcontrol.M2MBLEController;

/**
 * Connection, state and lock-wide events of the lock control SDK.
 */
public interface BasicCtrlCallback {

    void onLockScanning();

    void onLockConnecting();

    void onLockConnected(M2MBLEController.ConnState state);

    void onLockConnTimeout();

    void onLockDisconnected();

    void onLockStateChanged();

    void onTimeSynced();

    void onCommunicationError(M2MBLEController.CommError error);

    void onAdminPasswdModified(M2MBLEController.ModPwdState state);

    void onBluetoothDisabled();

    void onDeviceOutofRange();

    void onDeviceInDfuMode();

    void onFactoryDataReset(boolean success);

    void onNoActionDisconnect();
}
