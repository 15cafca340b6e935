/*
 * Callbacks that report GATT connection state changes, service discovery and write outcomes,
 * readable characteristics, and unknown errors with a numeric code.
 */
package com.norrira.stcontrol;

import android.bluetooth.BluetoothGattCharacteristic;

public interface BLEServiceCallback
{
    void onGattServerConnected();
    void onGattServerConnecting();
    void onGattServerDisconnecting();
    void onGattServerDisconnected();
    void onGattServiceDiscovered(boolean service_discover_success);
    void onGattWriteSuccess(boolean write_success);
    void onGattReadAvailable(BluetoothGattCharacteristic chara);
    void onGattServerUnknownError(int log_error_code);
}
