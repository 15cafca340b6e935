/*
 * Compares the connected lock's firmware version with the latest one the server reports for its
 * type. onCreate shows the lock's version and an unknown server version. A click calls
 * checkFirmware, which asks the server; the callback then fills in the server version and a
 * newest-or-update message, or puts an error on the button through showError. The button's
 * progress value is the shared state: 0 is idle, 70 is busy and -1 is an error.
 */
package com.norrira.ddzm.ui.activity;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.dd.CircularProgressButton;
import com.norrira.androidutils.network.NetWork;
import com.norrira.api2.UserService;
import com.norrira.ddzm.R;
import com.norrira.ddzm.ui.custom.BaseTitleBar;
import com.norrira.ddzm.utils.app.GlobalParameter;
import com.norrira.ddzm.utils.app.ServerParameter;
import com.norrira.stcontrol.M2MBLEController;
import com.norrira.stcontrol.M2MLock;
import com.orhanobut.logger.Logger;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 固件升级：门锁当前固件版本与服务器上的最新版本比较
 * The lock is the one ControlActivity handed to the controller. Its firmware version is written
 * "0.N" as AddDeviceActivity stores it; 0 means the lock has not reported it yet. The server is
 * asked for the firmware of the lock's type.
 */
public class FirmWareUpgradeActivity extends AppCompatActivity {
    private static final String TAG = "FirmWareUpgradeActivity";

    private M2MLock mLock;
    private String mLockVersion;
    private TextView mServerVersionView, mDescView;
    private CircularProgressButton mCheckButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_firmware_upgrade);
        BaseTitleBar titleBar = (BaseTitleBar) findViewById(R.id.title_bar);
        titleBar.setText(getString(R.string.fwa_title));
        titleBar.setActivity(this);
        mLock = M2MBLEController.getController().getLock();
        // A reported version of 3 becomes "0.3"; 0 or less leaves mLockVersion null, which is
        // shown as unknown.
        mLockVersion = mLock.getLockAppVersion() > 0 ? "0." + mLock.getLockAppVersion() : null;
        ((TextView) findViewById(R.id.firmware_lock_version)).setText(getString(R.string.fwa_lock_version,
                mLockVersion != null ? mLockVersion : getString(R.string.fwa_unknown)));
        mServerVersionView = (TextView) findViewById(R.id.firmware_server_version);
        mServerVersionView.setText(getString(R.string.fwa_server_version, getString(R.string.fwa_unknown)));
        mDescView = (TextView) findViewById(R.id.firmware_desc);
        mCheckButton = (CircularProgressButton) findViewById(R.id.firmware_check_button);
        mCheckButton.setIndeterminateProgressMode(true);
        mCheckButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkFirmware();
            }
        });
    }

    private void checkFirmware() {
        // Progress 70 (a check is running) and -1 (an error is on show) both ignore the click, so
        // only one request runs at a time.
        if (mCheckButton.getProgress() != 0) {
            return;
        }
        if (!NetWork.isNetworkAvailable(this)) {
            showError(getString(R.string.network_inavailable));
            return;
        }
        // 70 marks the button busy, in indeterminate mode, until a reply or failure arrives.
        mCheckButton.setProgress(70);
        // The lock's type is sent as a string so the server answers with the firmware for that
        // kind of lock.
        UserService.getFirmwareInfo(ServerParameter.API_BASE, !GlobalParameter.isDebugMode, GlobalParameter.userInfo.userToken,
                GlobalParameter.userInfo.userId, String.valueOf(mLock.getType()), new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        try {
                            // Any exception from here on, whether a missing body, bad JSON or a
                            // missing key, ends in the generic check error.
                            String responseData = response.body().string();
                            Logger.t(TAG).json(responseData);
                            JSONObject jsonObject = new JSONObject(responseData);
                            if (jsonObject.getInt("code") != 0) {
                                showError(jsonObject.getString("message"));
                                return;
                            }
                            // The button goes back to idle only after a zero code; on a non-zero
                            // code showError moves it from 70 to -1 instead.
                            mCheckButton.setProgress(0);
                            String version = jsonObject.getString("version");
                            mServerVersionView.setText(getString(R.string.fwa_server_version, version));
                            // An exact string match: server "0.3" against lock "0.3" means up to
                            // date. An unknown lock version (null) never matches, so the update
                            // text and the server's desc are shown.
                            mDescView.setText(version.equals(mLockVersion) ? getString(R.string.fwa_is_newest)
                                    : getString(R.string.fwa_has_new, version) + "\n" + jsonObject.getString("desc"));
                        } catch (Exception e) {
                            Logger.t(TAG).e(e, TAG);
                            showError(getString(R.string.fwa_check_error));
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        // No response at all, such as a network error, gets the same message as an
                        // unreadable reply.
                        Logger.t(TAG).e(t, TAG);
                        showError(getString(R.string.fwa_check_error));
                    }
                });
    }

    /**
     * The error stays on the button for three seconds, then the button is idle again.
     */
    private void showError(String text) {
        // -1 is the error state; the delayed reset to 0 lets checkFirmware accept clicks again.
        mCheckButton.setProgress(-1);
        mCheckButton.setErrorText(text);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mCheckButton.setProgress(0);
            }
        }, 3000);
    }
}
