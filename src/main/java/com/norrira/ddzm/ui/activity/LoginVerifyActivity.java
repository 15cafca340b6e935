/*
 * Runs the second login step, where the user proves ownership of the stored phone number or e-mail
 * with a one-time code. The screen reads the current user from GlobalParameter.userInfo and lets
 * the radio group pick SMS or e-mail. It asks UserService to send a code and, on success, starts a
 * 60-second resend countdown. Submitting the typed code calls verifyUserPhone; on a zero result
 * code the returned token is saved through LSTO and the app restarts its task at
 * LockPatternActivity in create mode. Both CircularProgressButtons use their progress value as a
 * small state machine: 0 is idle and accepts taps, 70 shows a spinner, and -1 shows error text
 * until a delayed reset to 0.
 */
package com.norrira.ddzm.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dd.CircularProgressButton;
import com.norrira.androidutils.dialog.Msgboxutils;
import com.norrira.androidutils.network.NetWork;
import com.norrira.api2.UserService;
import com.norrira.ddzm.R;
import com.norrira.ddzm.ui.custom.BaseTitleBar;
import com.norrira.ddzm.utils.app.GlobalParameter;
import com.norrira.ddzm.utils.app.ServerParameter;
import com.norrira.ddzm.utils.db.LSTO;
import com.orhanobut.logger.Logger;
import com.umeng.analytics.MobclickAgent;

import java.util.Timer;
import java.util.TimerTask;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginVerifyActivity extends AppCompatActivity {
    private static final String TAG = "LoginVerifyActivity";

    /**
     * Both buttons double as status indicators, and their progress value is read back in
     * attemptGetCode and attemptSubmit to decide whether a tap is accepted.
     */
    private CircularProgressButton mObtainCode = null;
    private CircularProgressButton mSubmit = null;
    private EditText mVerifCode;
    private BaseTitleBar titleBar;

    private RadioGroup radgroup;
    private TextView mReceiver = null;

    /**
     * Ticks the resend countdown. A new Timer replaces this reference on each successful send, and
     * onDestroy cancels whichever one it holds last.
     */
    private Timer timer;
    /**
     * Seconds left before the code button is re-enabled. It is reset to 60 on every successful
     * send and decremented only inside runnables run on the UI thread.
     */
    private int delayTime = 60;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_verify);
        init();
        // Requires GlobalParameter.userInfo to be set before this screen opens. Without a phone
        // number there is nothing to verify, so the activity finishes; finish() does not return
        // early, so the e-mail check below still runs.
        if (GlobalParameter.userInfo.phone != null) {
            mReceiver.setText(" :  " + GlobalParameter.userInfo.phone);
        } else {
            finish();
        }
        // With no e-mail on file the channel choice is hidden, leaving whichever radio button the
        // layout has checked as the channel.
        if (GlobalParameter.userInfo.email == null) {
            radgroup.setVisibility(View.GONE);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Umeng analytics expects onResume and onPause to be reported in pairs for its session
        // tracking.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }


    private void init() {
        titleBar = (BaseTitleBar) findViewById(R.id.title_bar);
        titleBar.setText(getString(R.string.lva_login_verify));
        titleBar.setActivity(this);
        titleBar.setBackInvivsable();

        mObtainCode = (CircularProgressButton) findViewById(R.id.acquire_button);
        mObtainCode.setOnClickListener(mOnClickListener);

        mVerifCode = (EditText) findViewById(R.id.verification);

        mSubmit = (CircularProgressButton) findViewById(R.id.submit_button);
        mSubmit.setOnClickListener(mOnClickListener);

        mReceiver = (TextView) findViewById(R.id.tv_receiver);

        // Indeterminate mode makes any progress between 1 and 99 show a spinner rather than a
        // proportional arc, so the fixed value 70 only means busy.
        mObtainCode.setIndeterminateProgressMode(true);
        mSubmit.setIndeterminateProgressMode(true);
        radgroup = (RadioGroup) findViewById(R.id.rg_code_type);
        // Only updates the receiver label. The channel actually used is read again from the
        // checked id when a code is requested or submitted.
        radgroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                switch (checkedId) {
                    // The label is left unchanged if the selected channel has no value on file.
                    case R.id.rb_sms:
                        if (GlobalParameter.userInfo.phone != null) {
                            mReceiver.setText(" :  " + GlobalParameter.userInfo.phone);
                        }
                        break;
                    case R.id.rb_email:
                        if (GlobalParameter.userInfo.email != null) {
                            mReceiver.setText(" :  " + GlobalParameter.userInfo.email);
                        }
                        break;
                }
            }
        });
    }

    /**
     * Shared by both buttons and dispatched by view id, so adding another button here also needs a
     * new case.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.acquire_button:
                    attemptGetCode();
                    break;
                case R.id.submit_button:
                    attemptSubmit();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Validates the input, then sends the typed code. The field error is cleared first so an old
     * message does not linger after a retry.
     */
    private void attemptSubmit() {
        mVerifCode.setError(null);
        // Taps are ignored unless the button is idle, which blocks duplicate requests while one is
        // spinning or an error is still being shown.
        if (mSubmit.getProgress() == 0) {
            if (!NetWork.isNetworkAvailable(this)) {
                // Setting 70 and then -1 leaves the button in the error state with the no-network
                // text. The posted runnable returns it to idle after 2 seconds.
                mSubmit.setProgress(70);
                mSubmit.setProgress(-1);
                mSubmit.setErrorText(getResources().getString(R.string.network_inavailable));
                new Handler().postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                mSubmit.setProgress(0);
                            }
                        }, 2000
                );
            } else {
                // Only emptiness is checked here; the length and format of the code are left to
                // the server.
                if (mVerifCode.getText().length() >= 1) {
                    mSubmit.setProgress(70);
                    // 1 = code sent by SMS, 0 = code sent by e-mail
                    int ntype = 1;
                    // If neither radio id is checked, ntype keeps its default of 1.
                    switch (radgroup.getCheckedRadioButtonId()) {
                        case R.id.rb_sms:
                            ntype = 1;
                            break;
                        case R.id.rb_email:
                            ntype = 0;
                            break;
                    }
                    // The second argument is true outside debug mode. The user id, the typed code,
                    // the channel and the bcp fields of the stored user all go in one request, and
                    // the callback below handles its single outcome.
                    UserService.verifyUserPhone(ServerParameter.API_BASE, !GlobalParameter.isDebugMode, GlobalParameter.userInfo.userId, mVerifCode.getText().toString(), ntype,
                            GlobalParameter.userInfo.bcpUser, GlobalParameter.userInfo.bcpChannel,
                            new Callback<ResponseBody>() {
                                @Override
                                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                                    try {
                                        // Retrofit leaves body() null for non-2xx responses, so an
                                        // HTTP error ends in the catch below with the generic
                                        // login-error text. Malformed JSON and a missing code or
                                        // message key end there too.
                                        String responsestring = response.body().string();
                                        JSONObject jsonobject = new JSONObject(responsestring);
                                        int code = jsonobject.getInt("code");
                                        String message = jsonobject.getString("message");
                                        Logger.t(TAG).json(responsestring);
                                        // Code 0 means verified. Any other code shows the server's
                                        // message on the button for 4 seconds before it returns to
                                        // idle.
                                        if (code == 0) {
                                            // The token is written into the shared user object
                                            // before it is persisted, so LSTO stores the verified
                                            // state. A missing user_token key throws and is
                                            // reported like a parse failure.
                                            GlobalParameter.userInfo.userToken = jsonobject.getString("user_token");
                                            GlobalParameter.userInfo.userLoginState = false;
                                            LSTO.getInstance().setUserInfo(GlobalParameter.userInfo);
                                            Intent intent = new Intent(LoginVerifyActivity.this, LockPatternActivity.class);
                                            // NEW_TASK together with CLEAR_TASK removes this
                                            // screen and everything below it, so Back from the
                                            // lock-pattern screen cannot return to verification.
                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                            // These extras tell LockPatternActivity to create a
                                            // new pattern and that it was reached from login.
                                            intent.putExtra("mode", "create");
                                            intent.putExtra("from", "from login");
                                            startActivity(intent);
                                            finish();
                                        } else {
                                            mSubmit.setProgress(-1);
                                            mSubmit.setErrorText("" + message);
                                            new Handler().postDelayed(
                                                    new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            mSubmit.setProgress(0);
                                                        }
                                                    }, 4000
                                            );
                                        }
                                    } catch (Exception e) {
                                        // Shows the same error display as a server rejection but
                                        // with a fixed message, since the response could not be
                                        // read.
                                        mSubmit.setProgress(-1);
                                        mSubmit.setErrorText(getString(R.string.title_activity_login_error));
                                        new Handler().postDelayed(
                                                new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        mSubmit.setProgress(0);
                                                    }
                                                }, 4000
                                        );

                                        Logger.t(TAG).e(e, TAG);
                                    }
                                }

                                @Override
                                public void onFailure(Call<ResponseBody> call, Throwable t) {
                                    // onFailure covers transport problems such as timeouts or a
                                    // lost connection, not server error codes, which arrive in
                                    // onResponse.
                                    mSubmit.setProgress(-1);
                                    mSubmit.setErrorText(getString(R.string.title_activity_login_error));
                                    new Handler().postDelayed(
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    mSubmit.setProgress(0);
                                                }
                                            }, 4000
                                    );
                                    Logger.t(TAG).e(t, TAG);
                                }
                            }

                    );


                } else {
                    // The error appears inline on the field. The button stays idle, so the user
                    // can type and tap again.
                    mVerifCode.setError(getString(R.string.ra_register_verification));
                }
            }
        }
    }

    /**
     * Requests a new code on the selected channel. Unlike submit, every failure path here resets
     * the button to 0 and reports in a dialog instead of using the button's error state.
     */
    private void attemptGetCode() {
        if (mObtainCode.getProgress() == 0) {
            if (!NetWork.isNetworkAvailable(this)) {
                // The button is already at 0 here; setting it again keeps it idle so the next tap
                // is accepted.
                mObtainCode.setProgress(0);
                Msgboxutils.ShowErrorDialog(this, null, getString(R.string.network_inavailable), onClickListener);
            } else {
                mObtainCode.setProgress(70);
                switch (radgroup.getCheckedRadioButtonId()) {
                    case R.id.rb_sms:
                        // The SMS branch sends the code to the stored phone number.
                        UserService.sendPhoneCode(ServerParameter.API_BASE, !GlobalParameter.isDebugMode, GlobalParameter.userInfo.phone, 3, GlobalParameter.appVersionInfo.appSrc, new Callback<ResponseBody>() {
                            @Override
                            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                try {
                                    String responsestring = response.body().string();
                                    JSONObject jsonobject = new JSONObject(responsestring);
                                    int code = jsonobject.getInt("code");
                                    String message = jsonobject.getString("message");
                                    Logger.t(TAG).json(responsestring);
                                    if (code == 0) {

                                        // Countdown state is reset before scheduling, so a second
                                        // successful send starts again from 60.
                                        delayTime = 60;
                                        mObtainCode.setProgress(0);
                                        timer = new Timer();
                                        // one-second countdown before the code can be requested again
                                        timer.schedule(new TimerTask() {
                                            @Override
                                            public void run() {
                                                // TimerTask runs on the Timer's background thread,
                                                // so all view changes and delayTime updates are
                                                // posted to the UI thread. Trace: the first tick at
                                                // 0 ms shows 60s, and each later second shows one
                                                // less down to 1s. The tick after that, about 60
                                                // seconds in, restores the label, re-enables clicks
                                                // and cancels the timer.
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // setClickable(false) on each tick is what blocks a
                                                        // new request during the countdown. The progress
                                                        // guard alone would not block it, since progress was
                                                        // already reset to 0.
                                                        if (delayTime < 1) {
                                                            mObtainCode.setText(getString(R.string.ra_register_acquire));
                                                            mObtainCode.setClickable(true);
                                                            timer.cancel();
                                                        } else {
                                                            mObtainCode.setClickable(false);
                                                            mObtainCode.setText("" + delayTime + "s");
                                                            delayTime--;
                                                        }
                                                    }
                                                });
                                            }
                                        }, 0, 1000);
                                    } else {
                                        // A non-zero code shows the server's message in a dialog.
                                        // No countdown starts, so the user can retry at once.
                                        mObtainCode.setProgress(0);
                                        Msgboxutils.ShowErrorDialog(LoginVerifyActivity.this, null, message, onClickListener);
                                    }
                                } catch (Exception e) {
                                    // Parse failures and HTTP errors with a null body land here
                                    // and show the generic acquire-error text.
                                    mObtainCode.setProgress(0);
                                    Msgboxutils.ShowErrorDialog(LoginVerifyActivity.this, null, getString(R.string.ra_register_acquire_error), onClickListener);
                                    Logger.t(TAG).e(e, TAG);
                                }
                            }

                            @Override
                            public void onFailure(Call<ResponseBody> call, Throwable t) {
                                Logger.t(TAG).e(t, TAG);
                                mObtainCode.setProgress(0);
                                Msgboxutils.ShowErrorDialog(LoginVerifyActivity.this, null, getString(R.string.ra_register_acquire_error), onClickListener);
                            }
                        });
                        break;
                    case R.id.rb_email:
                        UserService.sendEmailCode(ServerParameter.API_BASE, !GlobalParameter.isDebugMode, GlobalParameter.userInfo.phone, GlobalParameter.appVersionInfo.appSrc, 3, new Callback<ResponseBody>() {
                            @Override
                            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                try {
                                    String responsestring = response.body().string();
                                    JSONObject jsonobject = new JSONObject(responsestring);
                                    int code = jsonobject.getInt("code");
                                    String message = jsonobject.getString("message");
                                    Logger.t(TAG).json(responsestring);
                                    if (code == 0) {
                                        // Runs the same countdown as the SMS branch; the trace
                                        // there applies unchanged.
                                        delayTime = 60;
                                        mObtainCode.setProgress(0);
                                        timer = new Timer();
                                        timer.schedule(new TimerTask() {
                                            @Override
                                            public void run() {
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (delayTime < 1) {
                                                            mObtainCode.setText(getString(R.string.ra_register_acquire));
                                                            mObtainCode.setClickable(true);
                                                            timer.cancel();
                                                        } else {
                                                            mObtainCode.setClickable(false);
                                                            mObtainCode.setText("" + delayTime + "s");
                                                            delayTime--;
                                                        }
                                                    }
                                                });
                                            }
                                        }, 0, 1000);
                                    } else {
                                        // The server's message is shown as in the SMS branch, and
                                        // the button is left idle for a retry.
                                        mObtainCode.setProgress(0);
                                        Msgboxutils.ShowErrorDialog(LoginVerifyActivity.this, null, message, onClickListener);
                                    }
                                } catch (Exception e) {
                                    mObtainCode.setProgress(0);
                                    Logger.t(TAG).e(e, TAG);
                                    Msgboxutils.ShowErrorDialog(LoginVerifyActivity.this, null, getString(R.string.ra_register_acquire_error), onClickListener);
                                }
                            }

                            @Override
                            public void onFailure(Call<ResponseBody> call, Throwable t) {
                                // Transport failures reset the button and show the same generic
                                // acquire error as a parse failure.
                                Logger.t(TAG).e(t, TAG);
                                mObtainCode.setProgress(0);
                                Msgboxutils.ShowErrorDialog(LoginVerifyActivity.this, null, getString(R.string.ra_register_acquire_error), onClickListener);
                            }
                        });
                        break;
                }
            }
        }
    }

    /**
     * Passed as the button handler to each error dialog shown by attemptGetCode; its onClick body
     * is empty.
     */
    private final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {

        }
    };

    @Override
    protected void onDestroy() {
        // The superclass call comes first, and the countdown cancel follows it, so a pending tick
        // cannot post further view updates once the activity is gone.
        super.onDestroy();
        // The resend countdown must not outlive the screen.
        if (timer != null) timer.cancel();
    }
}
