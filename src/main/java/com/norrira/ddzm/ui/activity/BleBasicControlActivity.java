/*
 * Base activity for lock-control screens. It turns events from the shared BLE controller into
 * protected hook methods (bluetoothConnect, bluetoothDisconnect, lockStateChanged, timeSynced,
 * noActionDisconnect, onFactoryReset, upDateUI) that subclasses override, and shows error dialogs
 * for connection and command failures. The callback is registered in onResume and removed in
 * onPause, so only the foreground screen reacts to lock events. It also syncs the lock clock: it
 * uses server time when a network is available and the device clock otherwise or on any server
 * error.
 */
package com.norrira.ddzm.ui.activity;

import android.content.DialogInterface;

import com.norrira.androidutils.dialog.Msgboxutils;
import com.norrira.androidutils.network.NetWork;
import com.norrira.androidutils.utlis.M2MTimeUtils;
import com.norrira.api2.UserService;
import com.norrira.callbacks.BasicCtrlCallback;
import com.norrira.ddzm.R;
import com.norrira.ddzm.utils.app.ServerParameter;
import com.norrira.stcontrol.M2MBLEController;
import com.norrira.stcontrol.M2MLock;
import com.orhanobut.logger.Logger;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class BleBasicControlActivity extends BleActivity {
    private final static String TAG = BleBasicControlActivity.class.getSimpleName();
    /**
     * Single callback instance, so the same object is added in onResume and removed in onPause; it
     * receives controller events only while it is registered.
     */
    private final BasicCtrlCallback basicCtrlCallback = new BasicCtrlCallback() {
        @Override
        public void onLockScanning() {
            Logger.t(TAG).d("onLockScanning");

        }

        @Override
        public void onLockConnecting() {
            Logger.t(TAG).d("onLockConnecting");
            Msgboxutils.showtoast(BleBasicControlActivity.this
                    , getString(R.string.cn_app_device_connecting));
        }

        @Override
        public void onLockConnected(M2MBLEController.ConnState connState) {
            Logger.t(TAG).d("M2MBLEController.ConnState : " + connState);
            // CONN_OK goes to the bluetoothConnect hook. MKEY_ERROR, BLE_ERROR and UNKNOWN_ERROR
            // first reset subclass state through bluetoothDisconnect and then show a dialog. Any
            // other state is only logged.
            switch (connState) {
                default:
                    break;
                case CONN_OK:
                    bluetoothConnect();
                    break;
                case MKEY_ERROR:
                    bluetoothDisconnect();
                    Msgboxutils.ShowErrorDialog(BleBasicControlActivity.this, null
                            , getString(R.string.cn_app_modify_pw_error),
                            onClickListener_dialog);
                    break;
                case BLE_ERROR:
                    bluetoothDisconnect();
                    Msgboxutils.ShowErrorDialog(BleBasicControlActivity.this, null
                            , getString(R.string.cn_app_device_error),
                            onClickListener_dialog);
                    break;
                case UNKNOWN_ERROR:
                    bluetoothDisconnect();
                    Msgboxutils.ShowErrorDialog(BleBasicControlActivity.this, null
                            , getString(R.string.cn_app_device_error),
                            onClickListener_dialog);
                    break;
            }
        }

        @Override
        public void onLockConnTimeout() {
            Logger.t(TAG).d("onLockConnTimeout");
            // A timeout is handled like a lost connection, so subclasses reset their connect UI
            // before the dialog appears.
            bluetoothDisconnect();
            Msgboxutils.ShowErrorDialog(BleBasicControlActivity.this, null
                    , getString(R.string.cn_app_device_connect_timeout),
                    onClickListener_dialog);
        }

        @Override
        public void onLockDisconnected() {
            Logger.t(TAG).d("onLockDisconnected");
            bluetoothDisconnect();
        }

        @Override
        public void onLockStateChanged() {
            Logger.t(TAG).d("onLockStateChanged");

            // The controller may be absent. When it is present, its lock object is passed on
            // unchecked, so lockStateChanged overrides must handle a null lock.
            if (M2MBLEController.getController() != null) {
                M2MLock lock = M2MBLEController.getController().getLock();
                lockStateChanged(lock);
            }
        }

        @Override
        public void onTimeSynced() {
            Logger.t(TAG).d("onTimeSynced");
            timeSynced();
        }

        @Override
        public void onCommunicationError(M2MBLEController.CommError commError) {
            Logger.t(TAG).d("M2MBLEController.CommError : " + commError);
            // CMD_TIMEOUT and CMD_SENT_TOO_FAST leave the connection up and only call upDateUI so
            // pending-command state can be cleared. Every other communication error is treated as
            // a lost connection.
            switch (commError) {
                case CMD_TIMEOUT:
                    upDateUI();
                    Msgboxutils.ShowErrorDialog(BleBasicControlActivity.this, null
                            , getString(R.string.cn_app_device_timeout),
                            onClickListener_dialog);
                    break;
                case CMD_SENT_TOO_FAST:
                    upDateUI();
                    Msgboxutils.ShowErrorDialog(BleBasicControlActivity.this, null
                            , getString(R.string.cn_app_device_action_tofast),
                            onClickListener_dialog);
                    break;
                default:
                    bluetoothDisconnect();
                    Msgboxutils.ShowErrorDialog(BleBasicControlActivity.this, null
                            , getString(R.string.cn_app_device_error),
                            onClickListener_dialog);
                    break;
            }
        }

        @Override
        public void onAdminPasswdModified(M2MBLEController.ModPwdState modPwdState) {
            Logger.t(TAG).d("M2MBLEController.ModPwdState : " + modPwdState);
        }

        @Override
        public void onBluetoothDisabled() {
            Logger.t(TAG).d("onBluetoothDisabled");
            bluetoothDisconnect();
            Msgboxutils.ShowErrorDialog(BleBasicControlActivity.this, null
                    , getString(R.string.cn_app_device_disabled),
                    onClickListener_dialog);
        }

        @Override
        public void onDeviceOutofRange() {
            Logger.t(TAG).d("onDeviceOutofRange");
            bluetoothDisconnect();
            Msgboxutils.ShowErrorDialog(BleBasicControlActivity.this, null
                    , getString(R.string.cn_app_device_out),
                    onClickListener_dialog);
        }

        @Override
        public void onDeviceInDfuMode() {
            Logger.t(TAG).d("onDeviceInDfuMode");
        }

        @Override
        public void onFactoryDataReset(boolean result) {
            Logger.t(TAG).d("onFactoryDataReset : " + result);
            // Forwards the reset result to the onFactoryReset hook; nothing else is done here.
            onFactoryReset(result);
        }

        @Override
        public void onNoActionDisconnect() {
            Logger.t(TAG).d("onNoActionDisconnect");
            // The controller reports an idle disconnect, and the subclass decides whether to offer
            // a reconnect.
            noActionDisconnect();
        }


    };
    /**
     * Shared dismiss handler for the error dialogs; closing a dialog triggers no further action.
     */
    private DialogInterface.OnClickListener onClickListener_dialog = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {

        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Registration happens after super.onResume, and only if a controller exists; removal in
        // onPause mirrors this, so a paused screen never handles lock events.
        if (M2MBLEController.getController() != null) {
            M2MBLEController.getController().addCallback(basicCtrlCallback);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (M2MBLEController.getController() != null) {
            M2MBLEController.getController().removeCallback(basicCtrlCallback);
        }
    }

    /**
     * Hook for the factory-reset result; empty by default.
     */
    protected void onFactoryReset(boolean state) {

    }

    /**
     * Hook called on disconnects, timeouts, Bluetooth being off, out-of-range and fatal errors;
     * empty by default.
     */
    protected void bluetoothDisconnect() {

    }


    /**
     * Hook called only when the connection state is CONN_OK.
     */
    protected void bluetoothConnect() {

    }

    /**
     * Hook receiving the controller's current lock after a state change; the argument may be null.
     */
    protected void lockStateChanged(M2MLock ilock) {

    }

    /**
     * Asks the user first; syncTime runs only from the positive button, and the negative button
     * has no listener.
     */
    public void showSyncTime() {
        Msgboxutils.ShowPromptDialog(BleBasicControlActivity.this, null
                , getString(R.string.cn_lla_show_sync_time)
                , new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        syncTime();
                    }
                }, null);
    }

    /**
     * Same sync as showSyncTime but without the confirmation dialog.
     */
    public void autoSyncTime() {
        syncTime();
    }

    /**
     * Hook called when the controller confirms the time was set.
     */
    protected void timeSynced() {

    }

    protected void noActionDisconnect() {

    }

    /**
     * Sends the lock a Unix time in whole seconds plus the offset of the default time zone.
     * Integer division truncates, for example 5,999 ms / 1000 = 5 s.
     */
    private void syncTime() {
        // With no network, the device clock is used right away and no request is made.
        if (!NetWork.isNetworkAvailable(BleBasicControlActivity.this)) {
            M2MBLEController.getController().timeSync(System.currentTimeMillis() / 1000, M2MTimeUtils.getTimeZoneOffset(M2MTimeUtils.getDefaultTimeZone()));
        } else {
            // Every outcome of this request, whether success, read error, parse error or transport
            // failure, ends with exactly one timeSync call.
            UserService.getServerTime(ServerParameter.API_BASE, false, new retrofit2.Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    try {
                        // For a non-2xx response Retrofit's body() is null. The resulting
                        // exception lands in the generic catch and falls back to the local clock.
                        String responseData = response.body().string();
                        JSONObject jsonObject = new JSONObject(responseData);
                        Logger.t(TAG).json(jsonObject.toString());
                        // The timestamp is read as a double and truncated toward zero, for example
                        // 1234.9 becomes 1234 seconds.
                        long net_time_in_seconds = (long) jsonObject.getDouble("timestamp");
                        M2MBLEController.getController().timeSync(net_time_in_seconds, M2MTimeUtils.getTimeZoneOffset(M2MTimeUtils.getDefaultTimeZone()));
                    } catch (IOException e) {
                        e.printStackTrace();
                        M2MBLEController.getController().timeSync(System.currentTimeMillis() / 1000, M2MTimeUtils.getTimeZoneOffset(M2MTimeUtils.getDefaultTimeZone()));
                    } catch (Exception t) {
                        t.printStackTrace();
                        M2MBLEController.getController().timeSync(System.currentTimeMillis() / 1000, M2MTimeUtils.getTimeZoneOffset(M2MTimeUtils.getDefaultTimeZone()));
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    t.printStackTrace();
                    M2MBLEController.getController().timeSync(System.currentTimeMillis() / 1000, M2MTimeUtils.getTimeZoneOffset(M2MTimeUtils.getDefaultTimeZone()));
                }
            });
        }
    }

    /**
     * Hook called after recoverable command errors so subclasses can re-enable controls; empty by
     * default.
     */
    protected void upDateUI() {

    }

}
