/*
 * Runs the reset in two network steps. attemptGetCode asks the server to send a code and then
 * starts a 60-second countdown on the acquire button; attemptSubmit checks the form and sends the
 * code and the new password. Both requests name the account by its phone, though the screen shows
 * the e-mail the code goes to. The two buttons' progress values keep requests from overlapping,
 * and mHandler carries both the countdown and the delayed error reset, so onDestroy cancels both
 * at once.
 */
package com.norrira.ddzm.ui.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dd.CircularProgressButton;
import com.norrira.androidutils.dialog.Msgboxutils;
import com.norrira.androidutils.network.NetWork;
import com.norrira.api2.UserService;
import com.norrira.ddzm.R;
import com.norrira.ddzm.ui.custom.BaseTitleBar;
import com.norrira.ddzm.utils.app.GlobalParameter;
import com.norrira.ddzm.utils.app.ServerParameter;
import com.orhanobut.logger.Logger;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 重置密码：验证码发到账号的邮箱，输入验证码和新密码后重置
 * The phone and e-mail come from UserForgetPasswordActivity through GlobalParameter.userInfo.
 */
public class ResetPasswordActivity extends AppCompatActivity {
    private static final String TAG = "ResetPasswordActivity";

    private EditText mCodeView, mPasswordView, mPasswordAgainView;
    private CircularProgressButton mAcquireButton, mSubmitButton;
    /**
     * Shared by mCountdown and showSubmitError, so that removeCallbacksAndMessages in onDestroy
     * stops both.
     */
    private final Handler mHandler = new Handler();
    /**
     * Seconds still to show on the acquire button; set back to 60 each time a code is sent.
     */
    private int delayTime = 60;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);
        BaseTitleBar titleBar = (BaseTitleBar) findViewById(R.id.title_bar);
        titleBar.setText(getString(R.string.rpa_title));
        titleBar.setActivity(this);
        ((TextView) findViewById(R.id.reset_email)).setText(getString(R.string.rpa_send_to, GlobalParameter.userInfo.email));
        mCodeView = (EditText) findViewById(R.id.reset_code);
        mPasswordView = (EditText) findViewById(R.id.reset_password);
        mPasswordAgainView = (EditText) findViewById(R.id.reset_password_again);
        mAcquireButton = (CircularProgressButton) findViewById(R.id.acquire_button);
        mSubmitButton = (CircularProgressButton) findViewById(R.id.reset_submit);
        mAcquireButton.setIndeterminateProgressMode(true);
        mSubmitButton.setIndeterminateProgressMode(true);
        mAcquireButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptGetCode();
            }
        });
        mSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptSubmit();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without this, pending countdown ticks and error resets would still run on the views of a
        // closed screen.
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * One tick a second: the button shows the seconds left and refuses clicks until they run out.
     */
    private final Runnable mCountdown = new Runnable() {
        @Override
        public void run() {
            // Starting from 60, the ticks show 60s, 59s ... 1s, one a second, and leave delayTime
            // at 0. The next tick, about 60 seconds after the first, restores the label and makes
            // the button clickable.
            if (delayTime < 1) {
                mAcquireButton.setText(getString(R.string.ra_register_acquire));
                mAcquireButton.setClickable(true);
            } else {
                // While counting down the button takes no clicks, so no second code can be
                // requested.
                mAcquireButton.setClickable(false);
                mAcquireButton.setText(delayTime + "s");
                --delayTime;
                mHandler.postDelayed(this, 1000);
            }
        }
    };

    private void attemptGetCode() {
        // No new code is requested while either request is running or an error is showing on the
        // submit button.
        if (mAcquireButton.getProgress() != 0 || mSubmitButton.getProgress() != 0) {
            return;
        }
        if (!NetWork.isNetworkAvailable(this)) {
            Msgboxutils.ShowErrorDialog(this, null, getString(R.string.network_inavailable), onClickListener);
            return;
        }
        // 70 marks the acquire button busy until the reply or failure arrives.
        mAcquireButton.setProgress(70);
        // Type 2: a code for resetting the password, sent to the account's e-mail.
        UserService.sendEmailCode(ServerParameter.API_BASE, !GlobalParameter.isDebugMode, GlobalParameter.userInfo.phone,
                GlobalParameter.appVersionInfo.appSrc, 2, new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        // Progress goes back to 0 before parsing, so the button is idle whatever
                        // the reply holds; after a success the countdown alone blocks clicks.
                        mAcquireButton.setProgress(0);
                        try {
                            String responseData = response.body().string();
                            Logger.t(TAG).json(responseData);
                            JSONObject jsonObject = new JSONObject(responseData);
                            if (jsonObject.getInt("code") == 0) {
                                delayTime = 60;
                                // The first tick runs at once through the handler, and each tick
                                // then posts the next one a second later.
                                mHandler.post(mCountdown);
                            } else {
                                Msgboxutils.ShowErrorDialog(ResetPasswordActivity.this, null, jsonObject.getString("message"), onClickListener);
                            }
                        } catch (Exception e) {
                            Logger.t(TAG).e(e, TAG);
                            // Parse failures and missing keys show the same dialog as a network
                            // failure.
                            Msgboxutils.ShowErrorDialog(ResetPasswordActivity.this, null, getString(R.string.ra_register_acquire_error), onClickListener);
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        Logger.t(TAG).e(t, TAG);
                        mAcquireButton.setProgress(0);
                        Msgboxutils.ShowErrorDialog(ResetPasswordActivity.this, null, getString(R.string.ra_register_acquire_error), onClickListener);
                    }
                });
    }

    private void attemptSubmit() {
        // Errors from an earlier attempt are cleared first, even when the click is then ignored.
        mCodeView.setError(null);
        mPasswordView.setError(null);
        mPasswordAgainView.setError(null);
        if (mSubmitButton.getProgress() != 0) {
            return;
        }
        String password = mPasswordView.getText().toString();
        // The checks run in order and only the first failure is shown: with no code and a short
        // password, only the code field gets an error.
        if (!NetWork.isNetworkAvailable(this)) {
            showSubmitError(getString(R.string.network_inavailable));
        } else if (mCodeView.getText().length() < 1) {
            mCodeView.setError(getString(R.string.rpa_input_code));
            mCodeView.requestFocus();
        } else if (password.length() < 1) {
            mPasswordView.setError(getString(R.string.rpa_input_password));
            mPasswordView.requestFocus();
        } else if (password.length() < 6) {
            mPasswordView.setError(getString(R.string.ra_error_invalid_registerPassword));
            mPasswordView.requestFocus();
        } else if (!password.equals(mPasswordAgainView.getText().toString())) {
            mPasswordAgainView.setError(getString(R.string.rpa_password_not_match));
            mPasswordAgainView.requestFocus();
        } else {
            // 70 marks the submit as running; every outcome other than success ends in
            // showSubmitError.
            mSubmitButton.setProgress(70);
            UserService.resetUserPassword(ServerParameter.API_BASE, !GlobalParameter.isDebugMode, GlobalParameter.userInfo.phone,
                    mCodeView.getText().toString(), password, new Callback<ResponseBody>() {
                        @Override
                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                            try {
                                String responseData = response.body().string();
                                Logger.t(TAG).json(responseData);
                                JSONObject jsonObject = new JSONObject(responseData);
                                if (jsonObject.getInt("code") == 0) {
                                    // Idle again only on success; a non-zero code goes through
                                    // showSubmitError, which sets -1 instead.
                                    mSubmitButton.setProgress(0);
                                    // Back to the login screen once the user has read the message.
                                    Msgboxutils.ShowRightDialog(ResetPasswordActivity.this, null, getString(R.string.rpa_reset_success),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    finish();
                                                }
                                            });
                                } else {
                                    showSubmitError(jsonObject.getString("message"));
                                }
                            } catch (Exception e) {
                                Logger.t(TAG).e(e, TAG);
                                showSubmitError(getString(R.string.rpa_reset_error));
                            }
                        }

                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable t) {
                            Logger.t(TAG).e(t, TAG);
                            // A failed call, such as no connection, shows the same text as an
                            // unreadable reply.
                            showSubmitError(getString(R.string.rpa_reset_error));
                        }
                    });
        }
    }

    /**
     * The error stays on the button for three seconds, then the button is idle again.
     */
    private void showSubmitError(String text) {
        // -1 shows the text as an error and keeps both attemptSubmit and attemptGetCode from
        // starting a request until the reset to 0.
        mSubmitButton.setProgress(-1);
        mSubmitButton.setErrorText(text);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mSubmitButton.setProgress(0);
            }
        }, 3000);
    }

    /**
     * A listener that does nothing, so the error dialogs here just close when tapped.
     */
    private final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
        }
    };
}
