/*
 * Base screen for Bluetooth LE features. On creation it either sets one of two LSTO flags,
 * possibly asking for coarse location, or checks the Bluetooth adapter and permission. Every 2
 * seconds a Timer passes the current scan results from the M2MBLEController scanner to
 * bleScanListUpDate, an empty protected hook. The scanner leaves power-save mode on resume and
 * enters it on pause, so it scans at full rate only while the screen is in front. onDestroy
 * cancels the polling timer.
 */
package com.norrira.ddzm.ui.activity;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.norrira.androidutils.dialog.Msgboxutils;
import com.norrira.ddzm.R;
import com.norrira.ddzm.utils.app.GlobalParameter;
import com.norrira.ddzm.utils.db.LSTO;
import com.norrira.stcontrol.M2MBLEController;
import com.norrira.stcontrol.M2MBLEDevice;
import com.orhanobut.logger.Logger;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 蓝牙页面的父类
 */
public class BleActivity extends BasicActivity {

    private static final String TAG = BleActivity.class.getSimpleName();
    /**
     * Polls the scan list. It is created in onCreate and cancelled in onDestroy.
     */
    private Timer timer;
    private static final int REQUEST_LOCATION_PERMISSION = 100;
    private static final int REQUESTCODE_ENABLE_BT = 80;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the first flag check that returns true has its flag set in this pass. The second
        // branch also requests coarse location if it is not granted. checkBleFunction runs only
        // when neither check returns true.
        if (LSTO.getInstance().getAppDefalutFunction(
                GlobalParameter.appVersionInfo.appInfoCurrentVCode, "ble_request1")) {
            LSTO.getInstance().setAppDefalutFuction(
                    GlobalParameter.appVersionInfo.appInfoCurrentVCode, "ble_request1");
        } else if (LSTO.getInstance().getAppDefalutFunction(
                GlobalParameter.appVersionInfo.appInfoCurrentVCode, "ble_request2")) {
            LSTO.getInstance().setAppDefalutFuction(
                    GlobalParameter.appVersionInfo.appInfoCurrentVCode, "ble_request2");
            int permissionCheck = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_COARSE_LOCATION);

            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {

                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission
                        .ACCESS_COARSE_LOCATION}, REQUEST_LOCATION_PERMISSION);
            }
        } else {
            checkBleFunction(this);
        }

        // Started whichever branch ran above, first immediately and then every 2000 ms. The hook
        // therefore runs off the UI thread, so overrides must post any view changes.
        timer = new Timer(); // At this line a new Thread will be created
        timer.schedule(new TimerTask() {
            //每隔2秒更新蓝牙列表
            @Override
            public void run() {
                bleScanListUpDate(getBleScanList());
            }
        }, 0, 2000);
    }


    //每隔2秒在计时器线程中调用, 更新列表
    protected void bleScanListUpDate(List<M2MBLEDevice> scanList) {

    }

    @Override
    public void onResume() {
        super.onResume();
        //进入高频率扫描模式
        if (M2MBLEController.getController() != null) {
            // Passing false selects full-rate scanning while the screen is visible.
            M2MBLEController.getController().getScanner().enablePowerSaveMode(false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (M2MBLEController.getController() != null) {
            //进入低频率扫描模式
            M2MBLEController.getController().getScanner().enablePowerSaveMode(true);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Always non-null here, since onCreate creates it unconditionally.
        timer.cancel();
    }

    /**
     * Three cases, in order. With no adapter, an error dialog is shown. With a disabled adapter, a
     * toast appears and the system is asked to enable Bluetooth under request code 80. With an
     * enabled adapter, coarse location is checked for the package named in appVersionInfo, and if
     * it is missing a dialog offers to open that app's system settings page.
     */
    private void checkBleFunction(Context context) {
        BluetoothManager bluetoothManager =
                (BluetoothManager) this.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
        // Checks to see if the device supports Bluetooth
        if (mBluetoothAdapter == null) {
            DialogInterface.OnClickListener onClickListener =
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    };
            Msgboxutils.ShowErrorDialog(this, null,
                    getString(R.string.cn_ba_not_support_adapter), onClickListener);
        } else if (!mBluetoothAdapter.isEnabled()) {
            Msgboxutils.showtoast(this,
                    getString(R.string.cn_app_device_disabled));
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            this.startActivityForResult(enableBtIntent, REQUESTCODE_ENABLE_BT);
        } else {
            PackageManager packageManager = this.getPackageManager();
            boolean permission = (packageManager.checkPermission(Manifest.permission
                    .ACCESS_COARSE_LOCATION, GlobalParameter.appVersionInfo.appInfoPackageName) ==
                    PackageManager.PERMISSION_GRANTED);
            if (!permission) {
                DialogInterface.OnClickListener onClickListener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Uri packageURI = Uri.parse("package:" +
                                        GlobalParameter.appVersionInfo.appInfoPackageName);
                                Intent intent =
                                        new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                                packageURI);
                                startActivity(intent);
                                Msgboxutils.showtoast(BleActivity.this,
                                        getString(R.string.cn_ba_toast_locate_permission));
                            }
                        };
                Msgboxutils.ShowErrorDialog(context, null,
                        getString(R.string.cn_ba_check_locate_permission), onClickListener);
            }
        }
    }


    /**
     * Returns null when no controller exists, and bleScanListUpDate then receives that null.
     * Otherwise it starts a scan if none is running and returns the devices discovered so far,
     * which may be none right after the scan starts.
     */
    private List<M2MBLEDevice> getBleScanList() {


        if (null == M2MBLEController.getController()) {
            Logger.t(TAG).e("null == M2MBLEController.getController()");
        } else {
            // Set on every poll, before the scanning state is checked.
            M2MBLEController.getController().getScanner().enableFakeCallback(true);
            if (M2MBLEController.getController().getScanner().isScanning()) {
                return M2MBLEController.getController().getScanner().getDiscoveredDevices();
            } else {
                M2MBLEController.getController().getScanner().startScan();
                return M2MBLEController.getController().getScanner().getDiscoveredDevices();
            }
        }
        return null;
    }
}
