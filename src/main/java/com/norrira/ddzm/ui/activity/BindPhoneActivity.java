/*
 * Lets a signed-in user rebind the account to a new phone number in two steps. First the user
 * requests a verification code for the typed number, then submits that number together with the
 * code. Both steps check connectivity and input, then call UserService, and they report the
 * outcome through the states of two CircularProgressButtons. A successful code request starts a
 * Timer that counts the resend button down on the UI thread, and onDestroy cancels it. A
 * successful rebind writes the new number into the shared GlobalParameter.userInfo, persists it
 * through LSTO, and closes the screen once the success dialog is dismissed.
 */
package com.norrira.ddzm.ui.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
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

public class BindPhoneActivity extends BasicActivity {
    private static final String TAG = "ModifyPWActivity";
    private BaseTitleBar titleBar;
    private TextView currentPhone;
    private EditText phone;
    private EditText code;
    private CircularProgressButton mGetCode;
    private CircularProgressButton mSubmit;
    /**
     * Seconds left in the resend countdown. It is reset to 60 on each successful code request and
     * drops by one on each timer tick.
     */
    private int delayTime = 60;
    /**
     * Created only after a successful code request, so it stays null if none happened. Each new
     * request replaces the reference with a fresh Timer.
     */
    private Timer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_bind_phone);
        init();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // Refreshed on every resume from the shared userInfo rather than a value cached here. A
        // null phone leaves the label's layout text unchanged.
        if (GlobalParameter.userInfo.phone != null) {
            currentPhone.setText(" : " + GlobalParameter.userInfo.phone);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    private void init() {
        titleBar = findViewById(R.id.title_bar);
        titleBar.setText(this.getString(R.string.cn_title_user_rebind));
        titleBar.setActivity(this);


        currentPhone = findViewById(R.id.tv_curr_bind_phone);
        phone = findViewById(R.id.rebindNewPhone);

        code = findViewById(R.id.rebindVerifyCode);
        mSubmit = findViewById(R.id.bind_submit);
        mSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptSubmit();
            }
        });

        mGetCode = findViewById(R.id.acquire_button);
        mGetCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptGetCode();
            }
        });

        //设置为不确定进度模式。
        mSubmit.setIndeterminateProgressMode(true);
        mGetCode.setIndeterminateProgressMode(true);
    }


    /**
     * Checks run in order: connectivity, then an empty phone field, then an empty code field. Only
     * the first failing check is reported, and in that case no request is sent.
     */
    private void attemptSubmit() {
        // Clears errors from a previous attempt so that only the current failure is shown.
        phone.setError(null);
        code.setError(null);
        if (!NetWork.isNetworkAvailable(this)) {
            // Passes through an in-progress value before the error value -1 so the button moves
            // into its error state. The delayed post returns it to idle (0) after 2 seconds.
            mSubmit.setProgress(70);
            mSubmit.setProgress(-1);
            mSubmit.setErrorText(this.getResources().getString(R.string.network_inavailable));
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    //execute the task
                    mSubmit.setProgress(0);

                }
            }, 2000);
        } else if (phone.getText().length() < 1) {
            phone.setError(this.getString(R.string.cn_rpa_input_new_phone));
            phone.requestFocus();
        } else if (code.getText().length() < 1) {
            code.setError(this.getString(R.string.cn_input_verify_password));
            code.requestFocus();
        } else {
            mSubmit.setProgress(70);
            // Captured before the async call so the number stored on success is the one actually
            // sent, even if the field is edited while the request runs.
            final String phoneStr = phone.getText().toString();
            // Sends the negation of the debug flag, plus the current user's token and id, the new
            // phone and the typed code.
            UserService.rebindUserPhone(ServerParameter.API_BASE, !GlobalParameter
                    .isDebugMode, GlobalParameter.userInfo.userToken, GlobalParameter
                    .userInfo.userId, phoneStr, code.getText().toString(),
                    new Callback<ResponseBody>() {
                        @Override
                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                            try {
                                // A null body, malformed JSON, or a missing code or message key
                                // all land in the catch below, which shows the generic rebind
                                // error.
                                String responseData = response.body().string();
                                JSONObject jsonObject = new JSONObject(responseData);
                                // Inside this callback the int shadows the verification-code field
                                // of the same name.
                                int code = jsonObject.getInt("code");
                                String message = jsonObject.getString("message");
                                Logger.t(TAG).json(responseData);

                                // A code of 0 means success. Any other value shows the server's
                                // message on the button for 4 seconds before it returns to idle.
                                if (code == 0) {
                                    //更新缓存的userInfo
                                    mSubmit.setProgress(0);
                                    // Updates the shared in-memory userInfo first, then persists
                                    // it, so the new number outlives this screen.
                                    GlobalParameter.userInfo.phone = phoneStr;
                                    LSTO.getInstance().setUserInfo(GlobalParameter.userInfo);
                                    if (GlobalParameter.userInfo.phone != null) {
                                        currentPhone.setText(" : " + GlobalParameter.userInfo.phone);
                                    }
                                    Msgboxutils.ShowRightDialog(BindPhoneActivity.this, null,
                                            getString(R.string.cn_btn_rebind_success),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // The screen closes only when the success dialog's
                                                    // button is pressed.
                                                    finish();
                                                }
                                            });
                                } else {
                                    mSubmit.setProgress(-1);
                                    mSubmit.setErrorText(message + "");
                                    new Handler().postDelayed(new Runnable() {
                                        public void run() {
                                            //execute the task
                                            mSubmit.setProgress(0);
                                        }
                                    }, 4000);
                                }
                            } catch (Exception e) {
                                Logger.t(TAG).e(e, TAG);
                                mSubmit.setProgress(-1);
                                mSubmit.setErrorText(getString(R.string.cn_btn_rebind_error));
                                new Handler().postDelayed(new Runnable() {
                                    public void run() {
                                        //execute the task
                                        mSubmit.setProgress(0);
                                    }
                                }, 4000);

                            }
                        }

                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable t) {
                            // Transport failures get the same 4-second error display as an
                            // unparseable response.
                            Logger.t(TAG).e(t, TAG);
                            mSubmit.setProgress(-1);
                            mSubmit.setErrorText(getString(R.string.cn_btn_rebind_error));
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    //execute the task
                                    mSubmit.setProgress(0);
                                }
                            }, 4000);

                        }
                    });
        }
    }

    /**
     * Taps are ignored unless the button is idle (progress 0), which blocks a second request while
     * one is in flight. During the countdown the button is also made unclickable.
     */
    private void attemptGetCode() {
        phone.setError(null);
        if (mGetCode.getProgress() == 0) {
            if (!NetWork.isNetworkAvailable(BindPhoneActivity.this)) {
                // Left idle so the user can retry after dismissing the dialog.
                mGetCode.setProgress(0);
                Msgboxutils.ShowErrorDialog(BindPhoneActivity.this, null,
                        getString(R.string.network_inavailable), onClickListener);

            } else if (phone.getText().length() < 1) {
                phone.setError(getString(R.string.cn_rpa_input_new_phone));
                phone.requestFocus();
            } else {
                mGetCode.setProgress(70);
                // Requests a code for the typed number, passing the literal 1 and the app source
                // as given.
                UserService.sendPhoneCode(ServerParameter.API_BASE,
                        !GlobalParameter.isDebugMode, phone.getText().toString(), 1,
                        GlobalParameter.appVersionInfo.appSrc, new Callback<ResponseBody>() {
                            @Override
                            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                try {
                                    String responseData = response.body().string();

                                    JSONObject jsonObject = new JSONObject(responseData);
                                    int code = jsonObject.getInt("code");
                                    String message = jsonObject.getString("message");
                                    Logger.t(TAG).json(responseData);

                                    if (code == 0) {
                                        //开始计时
                                        delayTime = 60; //60秒 60* 1000msec
                                        mGetCode.setProgress(0);
                                        timer = new Timer();
                                        timer.schedule(new TimerTask() {
                                            @Override
                                            public void run() {
                                                // Timer tasks run on the timer's own thread, so the
                                                // view changes are posted to the UI thread.
                                                runOnUiThread(new Runnable() {       // UI thread
                                                    @Override
                                                    public void run() {
                                                        if (delayTime < 1) {
                                                            mGetCode.setText(getString(R.string.ra_register_acquire));
                                                            mGetCode.setClickable(true);
                                                            timer.cancel();
                                                        } else {
                                                            mGetCode.setClickable(false);
                                                            mGetCode.setText(delayTime + "s");
                                                            delayTime--;
                                                        }
                                                    }
                                                });
                                            }
                                        }, 0, 1000);
                                    } else {
                                        Msgboxutils.ShowErrorDialog(BindPhoneActivity.this, null,
                                                message, onClickListener);
                                        // Error paths reset the button to idle without starting a
                                        // countdown, so another request can be made at once.
                                        mGetCode.setProgress(0);
                                    }
                                } catch (Exception e) {
                                    Logger.t(TAG).e(e, TAG);
                                    mGetCode.setProgress(0);
                                    Msgboxutils.ShowErrorDialog(BindPhoneActivity.this, null,
                                            getString(R.string.ra_register_acquire_error), onClickListener);
                                }
                            }

                            @Override
                            public void onFailure(Call<ResponseBody> call, Throwable t) {
                                Logger.t(TAG).e(t, TAG);
                                mGetCode.setProgress(0);
                                Msgboxutils.ShowErrorDialog(BindPhoneActivity.this, null,
                                        getString(R.string.ra_register_acquire_error), onClickListener);
                            }
                        });

            }
        }
    }

    /**
     * Shared no-op listener for error dialogs, since dismissing them needs no further action.
     */
    private final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The resend countdown must not outlive the screen.
        if (timer != null) timer.cancel();
    }
}
