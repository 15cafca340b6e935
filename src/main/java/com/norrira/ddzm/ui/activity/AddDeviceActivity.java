/*
 * Binds the lock that the BLE controller currently holds to the signed-in user and records it in
 * that user's CouchDB database. Submitting a name and password starts a chain of controller
 * callbacks. A successful connection resets mobile keys, the received key list triggers a one-time
 * combination update, and the received combinations trigger a time sync. That sync triggers the
 * admin password change, whose success writes and commits the lock document. The callbacks share
 * lockDocument and the saved password pw, are registered in onResume and are removed in onPause or
 * on back navigation.
 */
package com.norrira.ddzm.ui.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dd.CircularProgressButton;
import com.norrira.androidutils.dialog.Msgboxutils;
import com.norrira.androidutils.network.NetWork;
import com.norrira.androidutils.utlis.M2MStringUtils;
import com.norrira.androidutils.utlis.M2MTimeUtils;
import com.norrira.api2.UserService;
import com.norrira.callbacks.BasicCtrlCallback;
import com.norrira.callbacks.CombinationCtrlCallback;
import com.norrira.callbacks.MkeyCtrlCallback;
import com.norrira.couchdb.CouchDBClient;
import com.norrira.couchdb.norrira.LockDocument;
import com.norrira.ddzm.R;
import com.norrira.ddzm.ui.custom.BaseTitleBar;
import com.norrira.ddzm.utils.app.GlobalParameter;
import com.norrira.ddzm.utils.app.ServerParameter;
import com.norrira.stcontrol.M2MBLEController;
import com.norrira.stcontrol.M2MBLEMessage;
import com.norrira.stcontrol.M2MLock;
import com.norrira.stcontrol.model.Combination;
import com.norrira.stcontrol.model.MobileKey;
import com.orhanobut.logger.Logger;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Expects M2MBLEController to already hold the lock to bind before it starts, since onCreate reads
 * that lock's address right away.
 */
public class AddDeviceActivity extends BleActivity {

    private final static String TAG = AddDeviceActivity.class.getSimpleName();

    //jsonKey
    private final static String IS_CONFIRM_USER = "isConfirmUser";
    private final static String IS_RESET_DEVICE = "isResetDevice";

    /**
     * Static, so every instance of this activity shares the same two flags; they are set to
     * true/false at each stage of the flow.
     */
    private static final JSONObject selectJsonObject = new JSONObject();


    private BaseTitleBar titleBar;

    private TextView deviceId;

    private EditText deviceName,devicePw;

    private CircularProgressButton mSubmit;

    /**
     * Opened in onCreate and filled step by step by the callbacks; it is only committed once the
     * password change succeeds.
     */
    private LockDocument lockDocument;

    /**
     * Set when the flow starts and read much later in onTimeSynced, after several asynchronous
     * round-trips to the lock.
     */
    private String pw;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_device);

        init();

        deviceId.setText(getString(R.string.cn_ada_device_id) + " : " + M2MBLEController.getController().getLock().getAddress());

        // The document is keyed by the lock's address inside the current user's database, so
        // GlobalParameter.userInfo must be set before this screen opens.
        lockDocument = new LockDocument(CouchDBClient.getInstance().getDatabase(GlobalParameter.userInfo.getUserDBId()),M2MBLEController.getController().getLock().getAddress());

        try {
            selectJsonObject.put(IS_CONFIRM_USER,false);

            selectJsonObject.put(IS_RESET_DEVICE,false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void onResume(){
        super.onResume();
        MobclickAgent.onResume(this);
        // Adding the callbacks here and removing them in onPause means lock events are only
        // handled while this screen is in the foreground.
        M2MBLEController.getController().addCallback(basicCtrlCallback);
        M2MBLEController.getController().addCallback(combinationCtrlCallback);
        M2MBLEController.getController().addCallback(mkeyCtrlCallback);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The document may already have been closed on success or by the back handlers, so this
        // close is guarded by a try.
        try {
            lockDocument.close();
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    public void onPause(){
        super.onPause();
        MobclickAgent.onPause(this);
        M2MBLEController.getController().removeCallback(basicCtrlCallback);
        M2MBLEController.getController().removeCallback(combinationCtrlCallback);
        M2MBLEController.getController().removeCallback(mkeyCtrlCallback);
    }

    private void init(){
        titleBar = (BaseTitleBar) findViewById(R.id.title_bar);
        titleBar.setText(getString(R.string.cn_ada_start_bound));
        titleBar.setActivity(this);

        // The title-bar back arrow does the same cleanup as the hardware back key in
        // dispatchKeyEvent before finishing.
        ImageButton back = (ImageButton) findViewById(R.id.title_bar_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.t(TAG).d("back.setOnClickListener");
                try {
                    lockDocument.close();
                } catch (Exception e){
                    e.printStackTrace();
                }
                M2MBLEController.getController().removeCallback(basicCtrlCallback);
                M2MBLEController.getController().removeCallback(combinationCtrlCallback);
                M2MBLEController.getController().removeCallback(mkeyCtrlCallback);
                AddDeviceActivity.this.finish();
            }
        });

        deviceId = (TextView) findViewById(R.id.tv_dev_id);
        deviceName = (EditText) findViewById(R.id.et_dev_name);
        devicePw = (EditText) findViewById(R.id.et_dev_pwd);

        mSubmit = (CircularProgressButton) findViewById(R.id.btn_add);
        // Indeterminate mode makes the button show a spinner, not a percentage, when its progress
        // is set.
        mSubmit.setIndeterminateProgressMode(true);
        mSubmit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                attemptSubmit();
            }
        });
    }

    private void attemptSubmit() {
        deviceName.setError(null);
        devicePw.setError(null);

        // Submission only proceeds while the button's progress is 0, its idle state.
        if (mSubmit.getProgress() == 0) {
            // Both fields only need at least one character; the first empty field gets the error
            // and the focus, and the password is not checked until a name is present.
            if (deviceName.getText().length() < 1) {
                deviceName.setError(getString(R.string.cn_ada_device_name));
                deviceName.requestFocus();
            } else if (devicePw.getText().length() < 1) {
                devicePw.setError(getString(R.string.cn_ada_input_password));
                devicePw.requestFocus();
            } else {
                // Keeps the current lock's address and type but carries the name and password just
                // entered, so later steps read these values back from the controller.
                M2MLock lock = new M2MLock(M2MBLEController.getController().getLock().getAddress(), deviceName.getText().toString(),
                        M2MBLEController.getController().getLock().getType(), 1, devicePw.getText().toString());
                if (M2MBLEController.getController() != null) {
                    try {
                        selectJsonObject.put(IS_CONFIRM_USER,true);
                        selectJsonObject.put(IS_RESET_DEVICE,false);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Swapped into the controller before lockConnect so that connection and every
                    // later step work on this new lock object.
                    M2MBLEController.getController().setLock(lock);

                    // The progress dialog starts at 0 and is raised in stages: 20 after
                    // connecting, 50 after keys, 80 after combinations and 100 after the password
                    // change.
                    showNumProgressDialog();
                    setmNumProgress(0);
                    setNumProgressTitle(getString(R.string.cn_ada_confirm_user));
                    M2MBLEController.getController().lockConnect();
                    pw = devicePw.getText().toString();
                } else {
                    finish();
                }
            }
        }
    }

    /**
     * Common failure path for every stage: it clears both flags, closes the progress dialog and
     * shows an error dialog. A null message falls back to the generic data-error text.
     */
    private void showError(String message) {

        try {
            selectJsonObject.put(IS_CONFIRM_USER,false);
            selectJsonObject.put(IS_RESET_DEVICE,false);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (M2MBLEController.getController() != null && M2MBLEController.getController().isLockConnected()) {
        }
        String s;
        if (message != null) {
            s = message;
        } else {
            s = getString(R.string.cn_ada_data_error);
        }

        dismissNumProgressDialog();
        // The dialog's button listener is empty, so the user stays on this screen and can submit
        // again.
        Msgboxutils.ShowErrorDialog(this, null, s, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
    }

    /**
     * Because the event action is not checked, this cleanup runs for both the press and the
     * release of the back key. The event is still passed to super, so normal back handling
     * finishes the activity.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            Logger.t(TAG).d("dispatchKeyEvent back ");
            try {
                lockDocument.close();
            } catch (Exception e){
                e.printStackTrace();
            }
            M2MBLEController.getController().removeCallback(basicCtrlCallback);
            M2MBLEController.getController().removeCallback(combinationCtrlCallback);
            M2MBLEController.getController().removeCallback(mkeyCtrlCallback);
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Drives the start and the end of the binding flow: a connection result starts the key reset,
     * and the password-change result finishes or fails the flow.
     */
    private final BasicCtrlCallback basicCtrlCallback = new BasicCtrlCallback() {

        public void onBluetoothDisabled() {
            Logger.t(TAG).d("onBluetoothDisabled");
            showError(getString(R.string.cn_app_device_disabled));
        }

        public void onDeviceOutofRange() {
            Logger.t(TAG).d("onDeviceOutofRange");
            showError(getString(R.string.cn_app_device_out));
        }

        // Scanning, connecting, DFU mode, state changes, factory reset and disconnect are only
        // logged here and do not change the flow.
        public void onDeviceInDfuMode() {
            Logger.t(TAG).d("onDeviceInDfuMode");
        }

        public void onLockScanning() {
            Logger.t(TAG).d("onLockScanning");
        }

        //:连接过程中
        public void onLockConnecting() {
            Logger.t(TAG).d("onLockConnecting");
        }

        //连接状态改变
        public void onLockConnected(M2MBLEController.ConnState iState) {
            // CONN_OK continues the flow with a mobile-key reset; MKEY_ERROR is reported as a
            // wrong password; BLE_ERROR and UNKNOWN_ERROR get the generic add-device error. Other
            // states are ignored.
            Logger.t(TAG).d("M2MBLEController.ConnState : " + iState);
            switch (iState) {
                case CONN_OK:
                    Msgboxutils.showtoast(AddDeviceActivity.this, getString(R.string.cn_ada_confirm_user_success));
                    setNumProgressTitle(getString(R.string.cn_ada_data_alarm_info));
                    // The progress goes from 0 to 20 in a few quick steps so the bar appears to
                    // advance.
                    setmNumProgress(5);
                    setmNumProgress(10);
                    setmNumProgress(17);
                    setmNumProgress(20);
                    M2MBLEController.getController().mKeyReset();
                    break;
                case MKEY_ERROR:
                    showError(getString(R.string.cn_ana_add_device_error_pw));
                    break;
                case BLE_ERROR:
                case UNKNOWN_ERROR:
                    showError(getString(R.string.cn_ana_add_device_error));
                    break;
            }
        }

        public void onCommunicationError(M2MBLEController.CommError iError) {
            Logger.t(TAG).d("M2MBLEController.CommError : " + iError);
            showError(getString(R.string.cn_ana_add_device_error));
        }

        //连接锁超时
        public void onLockConnTimeout() {
            Logger.t(TAG).d("onLockConnTimeout");
            showError(getString(R.string.cn_app_device_connect_timeout));
        }

        //锁状态改变
        public void onLockStateChanged() {
            Logger.t(TAG).d("onLockStateChanged");
        }

        public void onFactoryDataReset(boolean iSuccess) {
            Logger.t(TAG).d("onFactoryDataReset : " + iSuccess);
        }

        // A disconnect for lack of activity aborts the flow with the default error text.
        public void onNoActionDisconnect() {
            Logger.t(TAG).d("onNoActionDisconnect");
            showError(null);
        }

        //锁断开
        public void onLockDisconnected() {
            Logger.t(TAG).d("onLockDisconnected");
        }

        // Last step of the chain, reached from onTimeSynced. Only MOD_PWD_OK saves; each listed
        // failure shows the default error, and any other state is ignored.
        public void onAdminPasswdModified(M2MBLEController.ModPwdState iState) {
            Logger.t(TAG).d("M2MBLEController.ModPwdState : " + iState);
            switch (iState) {
                case MOD_PWD_OK:
                    // These values are read back from the controller's lock, which attemptSubmit
                    // replaced, so the comment stored is the name the user entered.
                    lockDocument.setLockId(M2MBLEController.getController().getLock().getAddress());
                    lockDocument.setLockComment(M2MBLEController.getController().getLock().getFriendlyName());
                    lockDocument.setLockType(M2MBLEController.getController().getLock().getType());
                    lockDocument.setUsermKeyId(1);
                    // The user key LTK is derived from the user id by M2MBLEMessage, not taken
                    // from the key list received earlier.
                    lockDocument.setUsermKeyLTK(M2MBLEMessage.getInstance().DKGen(GlobalParameter.userInfo.userId));
                    lockDocument.setLockAppVersion("0." + M2MBLEController.getController().getLock().getLockAppVersion());
                    // The keys and combinations added by the earlier callbacks are written only by
                    // this commit; a failure before it leaves them unsaved.
                    lockDocument.commit();
                    lockDocument.close();
                    setmNumProgress(81);
                    setmNumProgress(85);
                    setmNumProgress(90);
                    setmNumProgress(97);
                    setmNumProgress(100);
                    dismissNumProgressDialog();
                    // Finishing the activity is left to the success dialog's button, so the user
                    // sees the result first.
                    Msgboxutils.ShowRightDialog(AddDeviceActivity.this, null, getString(R.string.cn_ana_add_device_success),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    AddDeviceActivity.this.finish();
                                }
                            });
                    break;
                case FAILED_TO_MODIFY_PASSWD:
                    showError(null);
                    break;
                case INVALID_PASSWD:
                    showError(null);
                    break;
                case INCORRECT_OLD_PASSWD:
                    showError(null);
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onTimeSynced() {
            Logger.t(TAG).d("onTimeSynced");
            // Uses the password saved at submit time and the user id, so pw must have been set by
            // attemptSubmit before this callback fires.
            M2MBLEController.getController().adminPasswdModify(pw, GlobalParameter.userInfo.userId);
        }

    };

    private final CombinationCtrlCallback combinationCtrlCallback = new CombinationCtrlCallback() {
        public void onPermanentCombinationSet(boolean iSuccess) {
        }

        // Only a failure is handled here; on success the flow continues when
        // onOneTimeCombRepoReceived delivers the list.
        public void onOneTimeCombRepoGenerated(boolean iSuccess) {
            Logger.t(TAG).d("onOneTimeCombRepoGenerated " + iSuccess);
            if (iSuccess == false) {
                showError(null);
                return;
            }
        }

        public void onOneTimeCombRepoReceived(List<Combination> cache) {
            // A null list aborts the flow; an empty list is accepted and just leaves the document
            // with no combinations.
            if(cache == null) {
                showError(null);
                Logger.t(TAG).d("onOneTimeCombRepoReceived cache == null ");
                return;
            }


            // Clearing first makes the stored combinations match the lock's current list instead
            // of adding to older entries.
            lockDocument.removeCombinationList();

            for (Combination data : cache) {
                lockDocument.addCombination(data.mId,data.mPwd);
            }

            setmNumProgress(55);
            setmNumProgress(60);
            setmNumProgress(70);
            setmNumProgress(77);
            setmNumProgress(80);

            // The next step of the chain; the password change waits until the time sync is
            // confirmed in onTimeSynced.
            syncTime();
        }
    };

    /**
     * Every branch ends in a timeSync call, so onTimeSynced can still continue the flow when the
     * server is unreachable.
     */
    private void syncTime(){
        // With no network the phone clock is used, converted from milliseconds to seconds (for
        // example 1500 ms becomes 1 s).
        if (!NetWork.isNetworkAvailable(AddDeviceActivity.this)) {
            M2MBLEController.getController().timeSync(System.currentTimeMillis()/1000,
                    M2MTimeUtils.getTimeZoneOffset(M2MTimeUtils.getDefaultTimeZone()));
        } else {
            UserService.getServerTime(ServerParameter.API_BASE, false, new retrofit2.Callback<ResponseBody>() {

                @Override
                public void onResponse(retrofit2.Call<ResponseBody> call, Response<ResponseBody> response) {
                    try {
                        String responseData = response.body().string();
                        JSONObject jsonObject = new JSONObject(responseData);
                        Logger.t(TAG).json(jsonObject.toString());

                        // The server's "timestamp" is read as a double and cut down to whole
                        // seconds, so 1234.9 becomes 1234.
                        long net_time_in_seconds = (long)jsonObject.getDouble("timestamp");
                        M2MBLEController.getController().timeSync(net_time_in_seconds, M2MTimeUtils.getTimeZoneOffset(M2MTimeUtils.getDefaultTimeZone()));

                    } catch (IOException e) {
                        // A failed body read falls back to the phone clock, like the offline
                        // branch.
                        e.printStackTrace();
                        M2MBLEController.getController().timeSync(System.currentTimeMillis()/1000,
                                M2MTimeUtils.getTimeZoneOffset(M2MTimeUtils.getDefaultTimeZone()));
                    } catch (Exception t){
                        t.printStackTrace();
                        M2MBLEController.getController().timeSync(System.currentTimeMillis()/1000,
                                M2MTimeUtils.getTimeZoneOffset(M2MTimeUtils.getDefaultTimeZone()));
                    }
                }

                // Network failures also fall back to the phone clock so the binding can still
                // finish.
                @Override
                public void onFailure(retrofit2.Call<ResponseBody> call, Throwable t) {
                    t.printStackTrace();
                    M2MBLEController.getController().timeSync(System.currentTimeMillis()/1000,
                            M2MTimeUtils.getTimeZoneOffset(M2MTimeUtils.getDefaultTimeZone()));
                }
            });
        }
    }

    /**
     * Handles the reset and list stage that follows a successful connection and passes control on
     * to the combination update.
     */
    private final MkeyCtrlCallback mkeyCtrlCallback = new MkeyCtrlCallback() {
        public void onMKeyReceived(int iMKeyId, String iMKeyLTK) {
        }

        public void onMKeyListReceived(List<MobileKey> mkey_list) {
            if (mkey_list == null) {
                Logger.t(TAG).d("onMKeyListReceived error");
                showError(null);
                return;
            }

            // The document is opened before its key list is replaced, since keys are added from
            // this callback onward.
            lockDocument.open(true);
            lockDocument.removeAllmKey();
            for (MobileKey data : mkey_list) {
                // Each key from the lock replaces the stored keys and gets the same default name
                // from resources.
                lockDocument.addmKey(data.mKeyId, M2MStringUtils.hexStringToByteArray(data.mLtk), true,
                        getString(R.string.cn_ada_add_name), 0, 0, "123");
            }

            setmNumProgress(25);
            setmNumProgress(30);
            setmNumProgress(33);
            setmNumProgress(40);
            setmNumProgress(48);
            setmNumProgress(50);

            // Requests new one-time combinations; their result comes back through
            // combinationCtrlCallback.
            M2MBLEController.getController().updateOneTimeCombination();
        }


        public void onMKeyReclaimed(int i) {
        }

        // Any mobile-key error aborts the whole binding with the default error text.
        public void onMKeyError(M2MBLEController.mKeyError iError) {
            showError(null);
        }

        public void onMKeyReset() {
            Logger.t(TAG).d("onMKeyReset success");
            // After the reset the full key list is requested; it arrives in onMKeyListReceived.
            M2MBLEController.getController().getAllPermanentMobileKey();
        }
    };
}
