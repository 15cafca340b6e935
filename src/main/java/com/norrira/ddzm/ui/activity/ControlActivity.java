/*
 * Lock-control screen for the lock currently held by the BLE controller. It binds the views in
 * onCreate, shows the admin section when the lock's PIN is 1, and on resume either starts a
 * connection or asks for a fresh lock state. The base-class hooks drive the UI: connection events
 * swap the connect/disconnect text and progress bar, and lock-state updates set the lock icon,
 * alarm animation, lock status and battery text, and may start an automatic time sync. An
 * isUnLocking flag stops repeated unlock commands until the motor reports off, the link drops or a
 * command error is handled. Other buttons open management screens, and onDestroy disconnects the
 * lock.
 */
package com.norrira.ddzm.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norrira.androidutils.dialog.Msgboxutils;
import com.norrira.ddzm.R;
import com.norrira.stcontrol.M2MBLEController;
import com.norrira.stcontrol.M2MLock;
import com.orhanobut.logger.Logger;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class ControlActivity extends BleBasicControlActivity {
    private final static String TAG = ControlActivity.class.getSimpleName();
    // UI
    private Button fingerPrintBtn;
    private Button logBtn;
    private Button mKeyBtn;
    private Button IDCardBtn;
    private Button numPWBtn;
    private Button settingBtn;
    private LinearLayout adminLimit;
    private ImageButton back;
    private ProgressBar connectProgress;
    private TextView connectText;
    private TextView deviceName;
    private TextView deviceMac;
    private TextView titleBarText;
    private TextView doorStatus;
    private TextView lockStatus;
    private TextView chargeStatus;
    private ImageButton controlLock;
    private ImageButton mAlarm;
    /**
     * Last alarm state reported by the lock; the alarm button sends its opposite.
     */
    private boolean isAlarm = false;
    /**
     * True from sending unLock until the motor reports off, a disconnect, or upDateUI after a
     * command error; while true, lock-button taps are ignored.
     */
    private boolean isUnLocking;
    /*
    *ImageView
    */
    private ImageView mImgLeft;
    private ImageView mImgRight;
    /*---------------------------------ui---------------------------------*/
/*
    *Init
    */
    private void init() {
        fingerPrintBtn = (Button) findViewById(R.id.fingerprint_button);
        fingerPrintBtn.setOnClickListener(onClickListener);


        logBtn = (Button) findViewById(R.id.log_button);
        logBtn.setOnClickListener(onClickListener);


        mKeyBtn = (Button) findViewById(R.id.mkey_button);
        mKeyBtn.setOnClickListener(onClickListener);


        IDCardBtn = (Button) findViewById(R.id.card_button);
        IDCardBtn.setOnClickListener(onClickListener);


        numPWBtn = (Button) findViewById(R.id.password_button);
        numPWBtn.setOnClickListener(onClickListener);

        settingBtn = (Button) findViewById(R.id.settings_button);
        settingBtn.setOnClickListener(onClickListener);
        adminLimit = (LinearLayout) findViewById(R.id.admin_device_limit);


        back = (ImageButton) findViewById(R.id.back);
        back.setOnClickListener(onClickListener);
        connectProgress = (ProgressBar) findViewById(R.id.pb_connecting);
        connectText = (TextView) findViewById(R.id.tv_connection_info);
        connectText.setOnClickListener(onClickListener);
        deviceName = (TextView) findViewById(R.id.admin_device);

        deviceMac = (TextView) findViewById(R.id.admin_device_mac);
        titleBarText = (TextView) findViewById(R.id.control_bar_title);
        doorStatus = (TextView) findViewById(R.id.door_status);
        lockStatus = (TextView) findViewById(R.id.lock_status);
        chargeStatus = (TextView) findViewById(R.id.charge_status);
        controlLock = (ImageButton) findViewById(R.id.control_lock);
        controlLock.setOnClickListener(onClickListener);

        // Title and MAC are set once here and are not refreshed by later state updates.
        titleBarText.setText(M2MBLEController.getController().getLock().getFriendlyName());
        deviceMac.setText(M2MBLEController.getController().getLock().getAddress());
    }

    /**
     * A lock PIN of 1 selects the admin label and shows the adminLimit block; any other value
     * selects the limited label and hides it.
     */
    private void diffUser() {
        if (M2MBLEController.getController().getLock().getPIN() == 1) {
            deviceName.setText(R.string.control_admin_device);
            adminLimit.setVisibility(View.VISIBLE);

        } else {
            deviceName.setText(R.string.control_limit_device);
            adminLimit.setVisibility(View.GONE);
        }
    }

    @Override
    protected void bluetoothConnect() {
        super.bluetoothConnect();
        showDisconnectText();
        M2MBLEController.getController().lockStateRequest();
        Msgboxutils.showtoast(ControlActivity.this, getString(R.string.cn_app_device_connect_success));
    }

    @Override
    protected void bluetoothDisconnect() {
        super.bluetoothDisconnect();
        isUnLocking = false;
        showConnectText();
    }

    @Override
    protected void lockStateChanged(M2MLock ilock) {
        super.lockStateChanged(ilock);
        updateILockStatus(ilock);
    }

    @Override
    protected void noActionDisconnect() {
        super.noActionDisconnect();
        showConnectText();
        Msgboxutils.ShowPromptDialog(ControlActivity.this, null, getString(R.string.cn_app_device_action_timeout)
                , new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showConnecting();
                        M2MBLEController.getController().lockConnect();
                    }
                }, null);
    }
/* ---------- Connection status ----------*/

    /**
     * Show connecting progress bar
     */
    private void showConnecting() {
        // The text is hidden while the progress bar shows; showConnectText or showDisconnectText
        // later restores it.
        connectText.setVisibility(View.GONE);
        connectProgress.setVisibility(View.VISIBLE);

    }

    /**
     * Show connecting text
     */
    private void showConnectText() {
        connectText.setVisibility(View.VISIBLE);
        connectText.setText(R.string.cn_connect);
        connectProgress.setVisibility(View.GONE);
    }

    /**
     * Show disconnecting text
     */
    private void showDisconnectText() {
        connectText.setVisibility(View.VISIBLE);
        connectText.setText(R.string.cn_disconnect);
        connectProgress.setVisibility(View.GONE);
    }

    /**
     * A null lock is ignored. Otherwise every status view is refreshed from the lock's fields in
     * one pass.
     */
    private void updateILockStatus(M2MLock ilock) {
        if (ilock != null) {
            // This JSON snapshot is built only for the log output below.
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("ilock.mMotorOn", ilock.mMotorOn);
                jsonObject.put("ilock.mAlarmOn", ilock.mAlarmOn);
                jsonObject.put("ilock.mDoorOpened", ilock.mDoorOpened);
                jsonObject.put("ilock.mLocked", ilock.mLocked);
                jsonObject.put("ilock.mLastBatteryLevel", ilock.mLastBatteryLevel);
                jsonObject.put("ilock.mRTCSynced", ilock.mRTCSynced);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Logger.t(TAG).json(jsonObject.toString());
            // Motor off means an unlock cycle has ended, so isUnLocking is cleared here; while the
            // motor runs the open icon stays and the flag is kept.
            if (ilock.mMotorOn) {
                controlLock.setImageResource(R.mipmap.control_lock_open);
            } else {
                isUnLocking = false;
                controlLock.setImageResource(R.mipmap.control_lock);
            }
            // Both alarm animations are reset and restarted on every update; the visibility set
            // below decides whether they are seen.
            mImgLeft.setBackgroundResource(R.drawable.anim_alarm);
            mImgRight.setBackgroundResource(R.drawable.anim_alarm_right);
            AnimationDrawable animationDrawable = (AnimationDrawable) mImgLeft.getBackground();
            AnimationDrawable animationDrawable_right = (AnimationDrawable) mImgRight.getBackground();
            animationDrawable.start();
            animationDrawable_right.start();
            // Alarm on shows the red icon and the animated side images; alarm off hides them with
            // INVISIBLE, which keeps their layout space.
            if (ilock.mAlarmOn) {
                isAlarm = true;
                mAlarm.setImageResource(R.mipmap.alarm_red);
                mImgLeft.setVisibility(View.VISIBLE);
                mImgRight.setVisibility(View.VISIBLE);

            } else {
                mAlarm.setImageResource(R.mipmap.alarm);
                isAlarm = false;
                mImgLeft.setVisibility(View.INVISIBLE);
                mImgRight.setVisibility(View.INVISIBLE);
            }
            if (ilock.mDoorOpened) {
                doorStatus.setText(getString(R.string.cn_no_use));
            } else {
                doorStatus.setText(getString(R.string.cn_no_use));
            }
            if (ilock.mLocked) {
                lockStatus.setText(R.string.lock_status_locked);
            } else {
                lockStatus.setText(R.string.lock_status_unlocked);
            }
            // The battery level is shown as a percentage, for example 80 becomes "80%".
            chargeStatus.setText(ilock.mLastBatteryLevel + "%");
            // An unsynced lock clock is synced automatically only when the lock PIN is 1; for
            // other PINs nothing happens.
            if (!ilock.mRTCSynced) {
                if (M2MBLEController.getController().getLock().getPIN() == 1) {
                    Msgboxutils.showtoast(ControlActivity.this, getString(R.string.cn_lla_sync));
                    super.autoSyncTime();
                }
            }
        }
    }

    @Override
    protected void timeSynced() {
        super.timeSynced();
        Msgboxutils.showtoast(ControlActivity.this, getString(R.string.cn_lla_sync_success));
    }

    private DialogInterface.OnClickListener onClickListener_dialog = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {

        }
    };
    /**
     * Single click handler, dispatched by view id.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.back:
                    ControlActivity.this.finish();
                    break;
                case R.id.tv_connection_info:
                    // The progress bar shows before the toggle; the connect or disconnect callback
                    // later restores the proper text.
                    showConnecting();
                    if (M2MBLEController.getController().isLockConnected()) {
                        M2MBLEController.getController().lockDisconnect();
                    } else {
                        M2MBLEController.getController().lockConnect();
                    }

                    break;
                case R.id.control_lock:
                    // While an unlock is pending the tap does nothing. Otherwise unLock is sent
                    // only when connected, and the flag blocks further taps.
                    if (isUnLocking) {
                    } else {
                        if (M2MBLEController.getController().isLockConnected()) {
                            M2MBLEController.getController().unLock();
                            isUnLocking = true;

                        } else {
                            Msgboxutils.ShowErrorDialog(ControlActivity.this, null
                                    , getString(R.string.cn_disconnect_mes), onClickListener_dialog);
                        }
                    }
                    break;
                case R.id.control_alarm:
                    if (M2MBLEController.getController().isLockConnected()) {
                        // Sends the opposite of the last reported alarm state, for example isAlarm
                        // true sends false to switch it off.
                        M2MBLEController.getController().alarmSwitch(isAlarm ? false : true);
                    } else {
                        Msgboxutils.ShowErrorDialog(ControlActivity.this, null
                                , getString(R.string.cn_disconnect_mes), onClickListener_dialog);
                    }
                    break;
                // The remaining buttons only open other screens and need no connection check here.
                case R.id.log_button:
                    startActivity(new Intent(ControlActivity.this, LoglistActivity.class));
                    break;
                case R.id.mkey_button:
                    startActivity(new Intent(ControlActivity.this, MKeyManageActivity.class));

                    break;
                case R.id.card_button:
                    startActivity(new Intent(ControlActivity.this, IDCardManageActivity.class));

                    break;
                case R.id.fingerprint_button:

                    startActivity(new Intent(ControlActivity.this, FingerPrintManageActivity.class));
                    break;
                case R.id.password_button:

                    startActivity(new Intent(ControlActivity.this, PasswordManageActivity.class));

                    break;
                case R.id.settings_button:
                    startActivity(new Intent(ControlActivity.this, FirmWareUpgradeActivity.class));

                    break;
            }
        }
    };

    @Override
    protected void upDateUI() {
        super.upDateUI();
        isUnLocking = false;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_control);
        init();
        diffUser();
        mAlarm = (ImageButton) findViewById(R.id.control_alarm);
        mImgLeft = (ImageView) findViewById(R.id.ImgLeft);
        mImgRight = (ImageView) findViewById(R.id.ImgRight);
        mAlarm.setOnClickListener(onClickListener);
    }

    @Override
    public void onResume() {
        // super.onResume registers the base callback before a connect or state request is sent, so
        // the replies are received.
        super.onResume();
        MobclickAgent.onResume(this);
        if (!M2MBLEController.getController().isLockConnected()) {
            M2MBLEController.getController().lockConnect();
            showConnecting();
        } else {
            // Already connected, so only a state refresh is needed to redraw the status views.
            M2MBLEController.getController().lockStateRequest();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        // Drops the link when the screen is closed, so the lock is not left connected after this
        // activity ends.
        if (M2MBLEController.getController().isLockConnected()) {
            M2MBLEController.getController().lockDisconnect();
        }

        super.onDestroy();
    }
}
