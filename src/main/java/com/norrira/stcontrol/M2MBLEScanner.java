package com.norrira.stcontrol;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * LE scanner for locks: a lock advertises the lock service, its release name, and its lock type in
 * the first byte of its manufacturer data (M2MBLEController.LOCK_MANUFACTURER_ID).
 * A lock not seen again within DEVICE_LOST_TIME drops from the list, unless fake callbacks are on:
 * then a lock found once is reported again as if the phone had repeated its advertisement
 * (many phones report a device only once per scan).
 */
public class M2MBLEScanner {
    private static final String TAG = "M2MBLEScanner";

    public static final long DEVICE_LOST_TIME = 10000;

    private Context mContext = null;
    private BluetoothLeScanner mLeScanner = null;
    private boolean mScanning = false;
    private boolean mPowerSave = false;
    private boolean mFakeCallback = false;
    private final Map<String, M2MBLEDevice> mDevices = new LinkedHashMap<String, M2MBLEDevice>();
    private final Map<String, Long> mLastSeen = new LinkedHashMap<String, Long>();

    private ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            onDeviceFound(result);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult result : results) {
                onDeviceFound(result);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            Log.w(TAG, "scan failed: " + errorCode);
            mScanning = false;
        }
    };

    M2MBLEScanner(Context context) {
        mContext = context;
    }

    public synchronized void startScan() {
        if (mScanning) {
            return;
        }
        BluetoothManager manager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        if (adapter == null || !adapter.isEnabled() || adapter.getBluetoothLeScanner() == null) {
            return;
        }
        mLeScanner = adapter.getBluetoothLeScanner();
        ScanFilter filter = new ScanFilter.Builder()
                .setServiceUuid(new ParcelUuid(M2MBLEController.LOCK_SERVICE_UUID)).build();
        ScanSettings settings = new ScanSettings.Builder().setScanMode(mPowerSave
                ? ScanSettings.SCAN_MODE_LOW_POWER : ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        mScanning = true;
        mLeScanner.startScan(Collections.singletonList(filter), settings, mScanCallback);
    }

    public synchronized void stopScan() {
        if (mScanning && mLeScanner != null) {
            try {
                mLeScanner.stopScan(mScanCallback);
            } catch (IllegalStateException e) {
                Log.w(TAG, "Bluetooth is off");
            }
        }
        mScanning = false;
    }

    public synchronized boolean isScanning() {
        return mScanning;
    }

    /**
     * Power-save mode scans at a low duty cycle; a running scan is restarted in the new mode.
     */
    public synchronized void enablePowerSaveMode(boolean on) {
        if (on != mPowerSave) {
            mPowerSave = on;
            if (mScanning) {
                stopScan();
                startScan();
            }
        }
    }

    public synchronized void enableFakeCallback(boolean on) {
        mFakeCallback = on;
    }

    /**
     * A snapshot of the locks in range, safe to keep and iterate on another thread.
     */
    public synchronized List<M2MBLEDevice> getDiscoveredDevices() {
        List<M2MBLEDevice> ret = new ArrayList<M2MBLEDevice>();
        long now = SystemClock.uptimeMillis();
        for (Map.Entry<String, M2MBLEDevice> e : mDevices.entrySet()) {
            if (mFakeCallback || now - mLastSeen.get(e.getKey()) < DEVICE_LOST_TIME) {
                ret.add(e.getValue());
            }
        }
        return ret;
    }

    /**
     * True when the lock's advertisement was seen within DEVICE_LOST_TIME.
     */
    synchronized boolean isDeviceInRange(String address) {
        Long seen = mLastSeen.get(address);
        return seen != null && SystemClock.uptimeMillis() - seen < DEVICE_LOST_TIME;
    }

    private synchronized void onDeviceFound(ScanResult result) {
        ScanRecord record = result.getScanRecord();
        if (record == null) {
            return;
        }
        byte[] maker = record.getManufacturerSpecificData(M2MBLEController.LOCK_MANUFACTURER_ID);
        int type = (maker == null || maker.length == 0) ? 0 : maker[0] & 0xff;
        String address = result.getDevice().getAddress();
        mDevices.put(address, new M2MBLEDevice(address, record.getDeviceName(), type));
        mLastSeen.put(address, SystemClock.uptimeMillis());
    }
}
