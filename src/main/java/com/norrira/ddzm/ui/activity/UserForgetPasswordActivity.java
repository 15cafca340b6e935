/*
 * Collects a phone number, asks the server for the email linked to it, and on success stores both
 * in GlobalParameter.userInfo and opens ResetPasswordActivity. init wires up the title bar and the
 * next button, and each tap runs attemptNext. attemptNext uses the button's progress value as its
 * state: 0 is idle, 70 is busy and -1 shows an error. Every failure path puts the button into the
 * error state, and a delayed Handler task returns it to 0, which is what lets the next tap
 * through.
 */
package com.norrira.ddzm.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

import com.dd.CircularProgressButton;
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

public class UserForgetPasswordActivity extends AppCompatActivity{
    private static final String TAG = "UserForgetPasswordActivity";

    private BaseTitleBar titleBar;
    private EditText mPhoneNumEditText = null;
    private CircularProgressButton mNextBtn = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password_next);
        init();
    }

    private void init(){
        titleBar = (BaseTitleBar) findViewById(R.id.title_bar);
        titleBar.setText(getString(R.string.cn_title_reset_password));
        titleBar.setActivity(this);

        mPhoneNumEditText = (EditText) findViewById(R.id.phone);
        mNextBtn = (CircularProgressButton) findViewById(R.id.next_button);
        // Indeterminate mode makes a progress value between 0 and 100, here 70, show a spinning
        // indicator rather than a partly filled ring.
        mNextBtn.setIndeterminateProgressMode(true);
        mNextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptNext();
            }
        });
    }

    /**
     * Acts only while the button is idle at progress 0. Taps while a request is pending (70) or
     * while an error is shown (-1) are ignored until the delayed reset sets it back to 0. The
     * checks run in order: network first, then a non-empty phone field, then the server lookup.
     */
    private void attemptNext() {
        // Reset errors.
        mPhoneNumEditText.setError(null);
        if (mNextBtn.getProgress() == 0) {
            if (!NetWork.isNetworkAvailable(this)) {
                // Goes through 70 before -1, the same sequence a failed request takes, then shows
                // the error text; after 2000 ms the button is idle again.
                mNextBtn.setProgress(70);
                mNextBtn.setProgress(-1);
                mNextBtn.setErrorText(getResources().getString(R.string.network_inavailable));
                new Handler().postDelayed(new Runnable() {
                    @Override public void run() {
                        mNextBtn.setProgress(0);
                    }
                }, 2000);
            }else if (mPhoneNumEditText.getText().length() < 1) {
                mPhoneNumEditText.setError(getString(R.string.cn_verify_phnum_input));
                mPhoneNumEditText.requestFocus();
            } else {
                mNextBtn.setProgress(70);
                final String phoneStr = mPhoneNumEditText.getText().toString();

                // The boolean passed is the inverse of the debug flag, so a debug build passes
                // false.
                UserService.getUserEmail(ServerParameter.API_BASE, !GlobalParameter.isDebugMode , phoneStr, new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        try {
                            String responseData = response.body().string();
                            JSONObject jsonObject = new JSONObject(responseData);
                            // Both code and message are read before code is checked, so a reply
                            // without a message field ends in the catch block even when code is 0.
                            int code = jsonObject.getInt("code");
                            String message = jsonObject.getString("message");
                            Logger.t(TAG).json(responseData);
                            if (code == 0) {
                                String email = jsonObject.getString("email");
                                Intent intent = new Intent(UserForgetPasswordActivity.this,ResetPasswordActivity.class);
                                // The email and phone go into the shared user info before this
                                // activity finishes, so the next screen must read them from
                                // GlobalParameter; the intent carries no extras.
                                GlobalParameter.userInfo.email = email;
                                GlobalParameter.userInfo.phone = phoneStr;
                                startActivity(intent);
                                finish();
                            }else {
                                mNextBtn.setProgress(-1);
                                mNextBtn.setErrorText("" + message);
                                new Handler().postDelayed(new Runnable() {
                                    @Override public void run() {
                                        mNextBtn.setProgress(0);
                                    }
                                }, 4000);
                            }
                        } catch (Exception e) {
                            Logger.t(TAG).e(e, TAG);
                            mNextBtn.setProgress(-1);
                            mNextBtn.setErrorText(getString(R.string.cn_verify_error));
                            new Handler().postDelayed(new Runnable() {
                                @Override public void run() {
                                    mNextBtn.setProgress(0);
                                }
                            }, 4000);
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        Logger.t(TAG).e(t, TAG);
                        mNextBtn.setProgress(-1);
                        mNextBtn.setErrorText(getString(R.string.cn_verify_error));
                        new Handler().postDelayed(new Runnable() {
                            @Override public void run() {
                                mNextBtn.setProgress(0);
                            }
                        }, 4000);
                    }
                });
            }
        }
    }
}
