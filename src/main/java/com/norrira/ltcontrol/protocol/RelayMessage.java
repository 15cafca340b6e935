/*
 * A relay-type message whose payload is exactly one fixed-length BLE packet, written with
 * setBleCmd and read back with getBleCmd.
 */
package com.norrira.ltcontrol.protocol;

import android.util.Log;

import com.norrira.stcontrol.M2MBLEProtocol;

public class RelayMessage extends M2MLTCtrlProtocolBase
{
    private static final String TAG = "RelayMessage";

    public RelayMessage()
    {
        setType(M2MLTCtrlProtocolFactory.MESSAGE_RELAY);
        setData(new byte[M2MBLEProtocol.PACKET_LEN]);
    }

    public void setBleCmd(byte[] ble_cmd)
    {
        // A null or wrong-length command is replaced by a zero-filled packet, so the payload is
        // overwritten with zeros instead of throwing.
        if((ble_cmd == null) || (M2MBLEProtocol.PACKET_LEN != ble_cmd.length))
        {
            ble_cmd = new byte[M2MBLEProtocol.PACKET_LEN];
            Log.e(TAG, "invalid ble cmd, set to default: " + ble_cmd.toString());
        }

        byte[] data = getData();
        System.arraycopy(ble_cmd, 0, data, 0, ble_cmd.length);
    }

    public byte[] getBleCmd()
    {
        byte[] data = getData();

        // Returns null rather than a payload of the wrong size.
        if((data == null) || (M2MBLEProtocol.PACKET_LEN != data.length))
        {
            Log.e(TAG, "invalid data");
            data = null;
        }

        return data;
    }
}
