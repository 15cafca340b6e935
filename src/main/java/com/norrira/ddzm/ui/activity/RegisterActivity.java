/*
 * Runs a sign-up screen where the user asks for an SMS code for a phone number and then registers
 * with that phone, the code, an email and a password typed twice. Both buttons come from one click
 * listener. Each button's progress value doubles as its state: 0 is idle, 70 is a request in
 * flight, -1 shows an error text. Sending the code starts a once-per-second countdown on a Timer
 * that shares `delayTime` and `timer` with the callback that started it. A successful registration
 * shows a dialog whose click closes the screen and posts the phone and password on EventBus under
 * this class's tag.
 */
package com.norrira.ddzm.ui.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

import com.dd.CircularProgressButton;
import com.norrira.androidutils.dialog.Msgboxutils;
import com.norrira.androidutils.network.NetWork;
import com.norrira.api2.UserService;
import com.norrira.ddzm.R;
import com.norrira.ddzm.ui.custom.BaseTitleBar;
import com.norrira.ddzm.utils.app.GlobalParameter;
import com.norrira.ddzm.utils.app.ServerParameter;
import com.norrira.ddzm.utils.info.UserInfo;
import com.orhanobut.logger.Logger;

import java.util.Timer;
import java.util.TimerTask;

import okhttp3.ResponseBody;

import org.json.JSONObject;
import org.simple.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Response;

public class RegisterActivity extends AppCompatActivity {
    /**
     * Used both as the Logger tag and as the EventBus tag on the posted UserInfo, so subscribers
     * must listen under this same string.
     */
    public static final String TAG = "RegisterActivity";

    private EditText phone,registerAgain,verification,registerEmail,registerPassword;
    /**
     * Their getProgress() values are read as busy flags by both attempt methods, so every path
     * that ends a request must set progress back to 0 or later taps are ignored.
     */
    private CircularProgressButton registerButton,acquireButton;
    private BaseTitleBar titleBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        init();
    }

    /**
     * Must run after setContentView, since every findViewById here resolves against
     * activity_register.
     */
    private void init(){
        titleBar = (BaseTitleBar) findViewById(R.id.title_bar);
        titleBar.setText(getString(R.string.ra_action_register));
        titleBar.setActivity(this);

        phone = (EditText) findViewById(R.id.phone);
        verification = (EditText) findViewById(R.id.verification);
        registerEmail = (EditText) findViewById(R.id.register_email);
        registerPassword = (EditText) findViewById(R.id.register_password);
        registerAgain = (EditText) findViewById(R.id.register_again);

        registerButton = (CircularProgressButton) findViewById(R.id.register_button);
        acquireButton = (CircularProgressButton) findViewById(R.id.acquire_button);

        registerButton.setOnClickListener(mOnClickListener);
        acquireButton.setOnClickListener(mOnClickListener);
        // In indeterminate mode a progress of 70 shows a spinner, not a 70% bar.
        registerButton.setIndeterminateProgressMode(true);
        acquireButton.setIndeterminateProgressMode(true);
    }

    /**
     * Dispatches by view id, so any other view given this listener falls into the default branch
     * and does nothing.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.register_button:
                    attemptRegister();
                    break;
                case R.id.acquire_button:
                    attemptGetCode();
                    break;
                default:
                    break;
            }


        }

    };

    /**
     * Seconds left before the code button may be used again; reset to 60 on each successful send
     * and counted down on the UI thread.
     */
    private int delayTime= 60;
    /**
     * Kept as a field so the countdown tick can cancel itself and onDestroy can stop it.
     */
    private Timer timer;

    /**
     * Validates the phone field, then asks the server to text a code; no request is sent when the
     * network check or the empty-phone check fails.
     */
    private void attemptGetCode(){
        phone.setError(null);
        // Refuses while either button is busy or showing an error, so a code request never
        // overlaps another code request or a registration.
        if (acquireButton.getProgress() != 0 || registerButton.getProgress() != 0 ){
            return;
        }

        if (!NetWork.isNetworkAvailable(RegisterActivity.this)) {
            registerButton.setProgress(0);
            Msgboxutils.ShowErrorDialog(RegisterActivity.this, null, getString(R.string.network_inavailable), onClickListener);
        }else if (phone.getText().length() < 1) {
            phone.setError(getString(R.string.ra_register_phone));
            phone.requestFocus();
        }else {
            acquireButton.setProgress(70);

            // The callback below runs on the main thread, which is what lets it touch the buttons
            // directly.
            UserService.sendPhoneCode(ServerParameter.API_BASE,!GlobalParameter.isDebugMode,
                    phone.getText().toString(),0,GlobalParameter.appVersionInfo.appSrc,new retrofit2.Callback<ResponseBody>(){

                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    try  {
                        // A non-2xx response gives a null body, and a JSON reply missing "code" or
                        // "message" makes getInt or getString throw; both end in the catch below
                        // with the generic error dialog.
                        String responseData = response.body().string();
                        JSONObject resultJsonObj = new JSONObject(responseData);
                        int code = resultJsonObj.getInt("code");
                        String message = resultJsonObj.getString("message");
                        Logger.t(TAG).json(responseData);

                        if (code == 0){
                            delayTime = 60;
                            // Progress goes back to 0 here, so during the countdown it is
                            // setClickable(false), not the busy guard, that blocks new requests.
                            acquireButton.setProgress(0);
                            timer = new Timer();
                            // Starts at once and repeats every 1000 ms: with delayTime 60 the
                            // first tick shows "60s", the 60th shows "1s", and the 61st finds 0,
                            // restores the label, re-enables the button and cancels the timer,
                            // about 60 seconds in all.
                            timer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    // Timer ticks run on a background thread, so the view updates
                                    // and the shared delayTime change are moved onto the UI
                                    // thread.
                                    runOnUiThread( new Runnable() {
                                        @Override
                                        public void run() {
                                            if(delayTime < 1){
                                                acquireButton.setText(getString(R.string.ra_register_acquire));
                                                acquireButton.setClickable(true);
                                                timer.cancel();
                                            }else{
                                                acquireButton.setClickable(false);
                                                acquireButton.setText(delayTime+"s");
                                                --delayTime;
                                            }
                                        }
                                    });
                                }
                            }, 0 , 1000);

                        }else {
                            // The server's own message is shown when it answers with a nonzero
                            // code.
                            acquireButton.setProgress(0);
                            Msgboxutils.ShowErrorDialog(RegisterActivity.this, null, message, onClickListener);
                        }

                    } catch (Exception e){
                        // Resetting progress first frees the busy guard so the user can try again
                        // after the dialog.
                        acquireButton.setProgress(0);
                        Msgboxutils.ShowErrorDialog(RegisterActivity.this, null, getString(R.string.ra_register_acquire_error), onClickListener);
                        Logger.t(TAG).e(e,TAG);
                    }
                }
                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    Logger.t(TAG).e(t,TAG);
                    // Network or conversion failures get the same reset and generic error dialog
                    // as a bad reply.
                    acquireButton.setProgress(0);
                    Msgboxutils.ShowErrorDialog(RegisterActivity.this, null, getString(R.string.ra_register_acquire_error), onClickListener);
                }
            });

        }
    }

    /**
     * Does nothing on click, so the error dialogs that use it have no follow-up action.
     */
    private final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {

        }
    };

    /**
     * Checks the fields top to bottom and stops at the first failure, so only one field shows an
     * error and takes focus per tap; the setError(null) calls clear errors left from the previous
     * tap.
     */
    private void attemptRegister() {


        phone.setError(null);
        verification.setError(null);
        registerEmail.setError(null);
        registerPassword.setError(null);
        registerAgain.setError(null);
        // Only the register button's state gates this; a pending code request does not block
        // registering.
        if (registerButton.getProgress() != 0) {
            return;
        }

        if (!NetWork.isNetworkAvailable(RegisterActivity.this)) {
            registerButton.setProgress(70);
            registerButton.setProgress(-1);
            registerButton.setErrorText(getResources().getString(R.string.network_inavailable));
            // The error text stays for 2 seconds, then progress 0 restores the button and releases
            // the busy guard.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    registerButton.setProgress(0);
                }
            }, 2000);

        }else if (phone.getText().length() < 1) {
            phone.setError(getString(R.string.ra_register_phone));
            phone.requestFocus();
        }else if (verification.getText().length() < 1) {
            verification.setError(getString(R.string.ra_register_verification));
            verification.requestFocus();
        }else if (registerEmail.getText().length() < 1) {
            registerEmail.setError(getString(R.string.ra_register_email));
            registerEmail.requestFocus();
        }else if (registerPassword.getText().length() < 1) {
            registerPassword.setError(getString(R.string.ra_register_password));
            registerPassword.requestFocus();
        }else if (registerPassword.getText().length() < 6) {
            registerPassword.setError(getString(R.string.ra_error_invalid_registerPassword));
            registerPassword.requestFocus();
        }else if (registerAgain.getText().length() < 1) {
            registerAgain.setError(getString(R.string.ra_register_again));
            registerAgain.requestFocus();
        }else if (!registerPassword.getText().toString().equals(registerAgain.getText().toString())) {
            registerAgain.setError(getString(R.string.ra_error_invalid_registeRagain));
            registerAgain.requestFocus();
        }else {
            registerButton.setProgress(70);
            // Copied into finals because the anonymous callback needs them after this method
            // returns, and the success branch builds UserInfo from them.
            final String phoneStr = phone.getText().toString();
            final String emailStr = registerEmail.getText().toString();
            final String pwSrt = registerPassword.getText().toString();
            UserService.userRegister(ServerParameter.API_BASE,!GlobalParameter.isDebugMode,
                    phoneStr,emailStr,pwSrt,verification.getText().toString(),
                    GlobalParameter.appVersionInfo.appSrc,GlobalParameter.appVersionInfo.appInfoCurrentVCode,
                    new retrofit2.Callback<ResponseBody>(){

                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    try  {
                        // Same parsing as the code request: a null body or missing
                        // "code"/"message" throws and ends in the catch with the generic register
                        // error.
                        String responseData = response.body().string();
                        JSONObject resultJsonObj = new JSONObject(responseData);
                        int code = resultJsonObj.getInt("code");
                        String message = resultJsonObj.getString("message");
                        // optString, so a refusal without "userid" still shows the server's message.
                        resultJsonObj.optString("userid");
                        Logger.t(TAG).json(responseData);

                        // On success the button is left at 70, so the busy guard keeps ignoring
                        // taps while the success dialog is up.
                        if (code == 0){
                            final UserInfo userInfo = new UserInfo();
                            userInfo.phone = phoneStr;
                            userInfo.pw = pwSrt;

                            Msgboxutils.ShowRightDialog(RegisterActivity.this, null, getString(R.string.ra_action_register_success), new DialogInterface.OnClickListener() {
                                //注册成功对话框被点击：关闭页面并发送注册信息
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The UserInfo posted next carries the phone and the plain
                                    // password taken when the request was sent.
                                    RegisterActivity.this.finish();
                                    EventBus.getDefault().post(userInfo, TAG);
                                }
                            });

                        }else {
                            // A refusal shows the server's message on the button for 4 seconds
                            // before it returns to idle; the "" + guards against a null message.
                            registerButton.setProgress(-1);
                            registerButton.setErrorText("" +message);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    registerButton.setProgress(0);
                                }
                            }, 4000);
                        }

                    } catch (Exception e){
                        // Parsing or null-body failures use the fixed register error text with the
                        // same 4-second reset.
                        registerButton.setProgress(-1);
                        registerButton.setErrorText(getString(R.string.ra_action_register_error));
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                registerButton.setProgress(0);
                            }
                        }, 4000);
                        Logger.t(TAG).e(e,TAG);
                    }
                }
                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    Logger.t(TAG).e(t,TAG);
                    // Transport failures are handled like the catch branch, so the user sees one
                    // error text for every case without a server message.
                    registerButton.setProgress(-1);
                    registerButton.setErrorText(getString(R.string.ra_action_register_error));
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            registerButton.setProgress(0);
                        }
                    }, 4000);
                }
            });

        }


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The resend countdown must not outlive the screen.
        if (timer != null) timer.cancel();
    }
}
