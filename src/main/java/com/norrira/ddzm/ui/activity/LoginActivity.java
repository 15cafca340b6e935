/*
 * Runs the login screen, where a user signs in with phone and password or through WeChat, and
 * forwards a session that is still logged in past the form. Both paths write their result into the
 * shared GlobalParameter.userInfo object and persist it through LSTO before opening
 * LockPatternActivity in create mode on a fresh task. The CircularProgressButton's progress value
 * is shared state across the class: 0 means idle and accepts input, 70 shows the spinner, and -1
 * shows error text until a delayed reset to 0. Results from other screens arrive as EventBus
 * events, so the activity must be registered before RegisterActivity or WXEntryActivity posts.
 */
package com.norrira.ddzm.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dd.CircularProgressButton;
import com.norrira.androidutils.dialog.Msgboxutils;
import com.norrira.androidutils.network.NetWork;
import com.norrira.api2.UserService;
import com.norrira.ddzm.R;
import com.norrira.ddzm.utils.app.GlobalParameter;
import com.norrira.ddzm.utils.app.ServerParameter;
import com.norrira.ddzm.utils.db.LSTO;
import com.norrira.ddzm.utils.info.UserInfo;
import com.orhanobut.logger.Logger;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;

import okhttp3.ResponseBody;

import org.json.JSONObject;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import static com.norrira.ddzm.utils.app.GlobalParameter.appVersionInfo;
import static com.norrira.ddzm.utils.app.GlobalParameter.isDebugMode;
import static com.norrira.ddzm.utils.app.GlobalParameter.userInfo;
import static com.norrira.ddzm.utils.app.ServerParameter.API_BASE;

/**
 * A login screen that offers login via phone/password or WeChat.
 */
public class LoginActivity extends AppCompatActivity {

    /**
     * Tag passed to Logger.t so every log line from this screen is grouped under one label.
     */
    private static final String TAG = "LoginActivity";
    /**
     * Form fields; clear() empties both, and registerLogin fills them from a registration event.
     */
    private EditText mPasswordView, mPhoneView;
    /**
     * Its progress value doubles as the busy flag checked by the click listener and attemptLogin.
     */
    private CircularProgressButton mSignInButton;
    private TextView versionName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // userLoginState is true only when an earlier session was left logged in; a fresh login
        // below stores false, so a completed login alone does not skip the form.
        if (userInfo.userLoginState) { // still logged in: the pattern check if one is set, else the lock list
            // The pattern screen is chosen when the stored pattern for this user is enabled,
            // otherwise the device list; the verify and startup extras are attached in both cases.
            startActivity(new Intent(this, LSTO.getInstance().getUserPattern(userInfo.userId).patternEnable ? LockPatternActivity.class : MyDevicesActivity.class)
                    .putExtra(LockPatternActivity.INTENT_MODE, LockPatternActivity.INTENT_MODE_VERIFY)
                    .putExtra(LockPatternActivity.INTENT_FROM, LockPatternActivity.INTENT_FROM_STARTUP));
            // Finishing and returning here skips setContentView and EventBus registration, so none
            // of the form fields below exist for this instance.
            finish();
            return;
        }
        setContentView(R.layout.activity_login);
        // Registration lets the @Subscriber methods receive UserInfo posted under the
        // RegisterActivity tag and SendAuth.Resp posted under the WXEntryActivity tag.
        EventBus.getDefault().register(this);
        versionName = (TextView) findViewById(R.id.version_name);
        // The version label keeps its layout text when no current version is known.
        if (appVersionInfo.appInfoCurrentVersion != null)
            versionName.setText("V " + appVersionInfo.appInfoCurrentVersion);

        // Set up the login form.
        mPhoneView = (EditText) findViewById(R.id.phone);
        mPasswordView = (EditText) findViewById(R.id.password);

        // Prefill the phone number of the last phone user
        if (LSTO.getInstance().getUserInfo().mUserType == UserInfo.USER_TYPE_REGISTER) {
            String phone = LSTO.getInstance().getUserInfo().phone;
            if (phone != null)
                mPhoneView.setText(phone);
        }

        mSignInButton = (CircularProgressButton) findViewById(R.id.email_sign_in_button);
        // Indeterminate mode makes any progress between 1 and 99, here always 70, show a spinning
        // ring instead of a partial arc.
        mSignInButton.setIndeterminateProgressMode(true);
        mSignInButton.setOnClickListener(onClickListener);

        TextView registerButton = (TextView) findViewById(R.id.register_button);
        registerButton.setOnClickListener(onClickListener);

        TextView forgetPwButton = (TextView) findViewById(R.id.forgot_password_button);
        forgetPwButton.setOnClickListener(onClickListener);
        ImageButton wxLogin = (ImageButton) findViewById(R.id.weixin_button);
        wxLogin.setOnClickListener(onClickListener);

        // The other-device notice is shown once: the flag is cleared and saved straight away, so
        // the next launch does not show it again.
        if (userInfo.loginOtherDevice) {
            Msgboxutils.ShowErrorDialog(this, null, getString(R.string.third_other_device_login),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
            userInfo.loginOtherDevice = false;
            LSTO.getInstance().setUserInfo(userInfo);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in onCreate so the destroyed activity stops receiving
        // events.
        EventBus.getDefault().unregister(this);
    }

    /*
     * own click listener
     */
    private final View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Any click, including register and forgot password, is ignored while the button is
            // busy (70) or showing an error (-1).
            if (mSignInButton.getProgress() == 0) {
                switch (v.getId()) {
                    case R.id.email_sign_in_button:
                        attemptLogin();
                        break;
                    case R.id.register_button: {
                        // Emptying the form before leaving means the fields are blank if the user
                        // comes back to this activity.
                        clear();
                        startActivity(new Intent(LoginActivity.this, RegisterActivity.class));
                    }
                    break;
                    case R.id.forgot_password_button: {
                        clear();
                        startActivity(new Intent(LoginActivity.this, UserForgetPasswordActivity.class));
                    }
                    break;
                    case R.id.weixin_button: {
                        // The WeChat path checks the network here because, unlike attemptLogin, it
                        // has no button state to show the error on.
                        if (!NetWork.isNetworkAvailable(LoginActivity.this)) {
                            Msgboxutils.ShowErrorDialog(LoginActivity.this, null,
                                    getString(R.string.network_inavailable), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    });
                        } else {
                            clear();
                            Msgboxutils.showtoast(LoginActivity.this, getString(R.string.third_party_login));
                            // The one-second delay gives the toast time to appear before WeChat is
                            // opened.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    wxLogin();
                                }
                            }, 1000);
                        }
                    }
                    break;
                    default:
                        break;
                }
            }
        }
    };


    /**
     * Attempts to sign in with the phone number and password from the login form.
     * If there are form errors (missing fields, no network), the
     * errors are presented and no actual login is attempted.
     */

    private void attemptLogin() {
        // Reset errors.
        mPhoneView.setError(null);
        mPasswordView.setError(null);

        // This repeats the click listener's check because registerLogin calls attemptLogin
        // directly, bypassing that listener.
        if (mSignInButton.getProgress() == 0) {

            if (!NetWork.isNetworkAvailable(LoginActivity.this)) {
                // Going to 70 and then to -1 puts the button through its progress state into its
                // error state, the same path a failed request takes, so the error text is shown.
                mSignInButton.setProgress(70);
                mSignInButton.setProgress(-1);
                mSignInButton.setErrorText(getResources().getString(R.string.network_inavailable));
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // After two seconds the button returns to idle (0), which reopens both
                        // progress checks for new clicks.
                        mSignInButton.setProgress(0);
                    }
                }, 2000);
            } else if (mPhoneView.getText().length() < 1) {
                mPhoneView.setError(getString(R.string.ra_register_phone));
                mPhoneView.requestFocus();
            } else if (mPasswordView.getText().length() < 1) {
                mPasswordView.setError(getString(R.string.ra_register_password));
                mPasswordView.requestFocus();
            } else {
                // Attempt login
                mSignInButton.setProgress(70);
                // The debug flag is passed inverted and bcpChannel is passed twice, in the third
                // and fifth extra positions; the callback runs later, after the button has been
                // set to 70.
                UserService.userLogin(API_BASE, !isDebugMode, mPhoneView.getText().toString(), mPasswordView.getText().toString(), userInfo.bcpChannel, userInfo.bcpUser, userInfo.bcpChannel, new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        try {
                            // body() has no content for a non-2xx response, so the call here
                            // throws and the catch below shows the generic error.
                            String responseData = response.body().string();
                            JSONObject jsonObject = new JSONObject(responseData);
                            // getInt and getString throw when a key is missing, so all seven keys
                            // must be present even for error codes; otherwise the server message
                            // is lost and the generic error is shown.
                            int code = jsonObject.getInt("code");
                            int mkey = jsonObject.getInt("mkey");
                            String message = jsonObject.getString("message");
                            String phone = jsonObject.getString("phone");
                            String userToken = jsonObject.getString("user_token");
                            String userId = jsonObject.getString("userid");
                            String email = jsonObject.getString("email");
                            // Log the response without the user token
                            JSONObject loggedData = new JSONObject(responseData);
                            loggedData.remove("user_token");
                            Logger.t(TAG).json(loggedData.toString());
                            // Code 0 means the phone and password were accepted.
                            if (code == 0) {
                                mSignInButton.setProgress(0);
                                { //local storage
                                    userInfo.phone = phone;
                                    userInfo.userToken = userToken;
                                    userInfo.userId = userId;
                                    userInfo.email = email;
                                    // The account and its token are saved with userLoginState
                                    // false, so a restart still shows this form until something
                                    // else sets the flag.
                                    userInfo.userLoginState = false;
                                    userInfo.mkey = mkey;
                                    userInfo.mUserType = UserInfo.USER_TYPE_REGISTER;
                                    LSTO.getInstance().setUserInfo(userInfo);
                                }
                                Intent intent = new Intent(LoginActivity.this, LockPatternActivity.class);
                                // NEW_TASK together with CLEAR_TASK removes this login screen from
                                // the back stack, so Back from the pattern setup does not return
                                // here.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                intent.putExtra("mode", "create");
                                intent.putExtra("from", "from login");
                                startActivity(intent);
                            } else if (code==1003){
                                mSignInButton.setProgress(0);
                                {
                                    userInfo.phone = phone;
                                    userInfo.email = email;
                                    userInfo.userId = userId;
                                    userInfo.userLoginState = false;
                                    userInfo.mkey = mkey;
                                    userInfo.mUserType = UserInfo.USER_TYPE_REGISTER;
                                }
                                attemptNext();
                            }else {
                                // For any other code the server's own message is shown on the
                                // button for three seconds; "" + turns a JSON null into text.
                                mSignInButton.setProgress(-1);
                                mSignInButton.setErrorText("" + message);
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        mSignInButton.setProgress(0);
                                    }
                                }, 3000);
                            }

                        } catch (Exception e) {
                            // A parse or read failure is shown the same way as a network failure,
                            // with the generic login error, and also resets after three seconds.
                            Logger.t(TAG).e(e, TAG);
                            mSignInButton.setProgress(-1);
                            mSignInButton.setErrorText(getString(R.string.title_activity_login_error));
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mSignInButton.setProgress(0);
                                }
                            }, 3000);
                        }

                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        // Called when the request did not complete, for example no connection or a
                        // timeout, rather than for a server error code.
                        Logger.t(TAG).e(t, TAG);
                        mSignInButton.setProgress(-1);
                        mSignInButton.setErrorText(getString(R.string.title_activity_login_error));
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mSignInButton.setProgress(0);
                            }
                        }, 3000);
                    }
                });
            }
        }
    }

    private void attemptNext() {
        // The next screen reads the account fields from the in-memory userInfo set in the 1003
        // branch.
        startActivity(new Intent(this, LoginVerifyActivity.class));
    }

    private void clear() {
        // Clears the form before the activity leaves for registration, password recovery or
        // WeChat.
        mPasswordView.setText("");
        mPhoneView.setText("");
    }

    @Subscriber(tag = "RegisterActivity")
    private void registerLogin(UserInfo user) {
        if (user == null || user.pw == null || user.phone == null)
            return;
        mPhoneView.setText(user.phone);
        mPasswordView.setText(user.pw);
        // This runs attemptLogin's own checks, so a busy button or no network stops the login just
        // as a click would.
        attemptLogin();
    }

    private void wxLogin() {
        // The WeChat API object comes from the shared userInfo and is expected to be created and
        // registered before this screen opens.
        IWXAPI api = userInfo.mWxApi;
        if (api.isWXAppInstalled()) {
            SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            // WeChat returns the state unchanged in the response, which lets the reply be matched
            // to this request.
            req.state = "wechat_norrira";
            // The reply does not come back here: it reaches wxLogin(SendAuth.Resp) through the
            // EventBus event posted by WXEntryActivity.
            api.sendReq(req);
        } else {
            Msgboxutils.ShowErrorDialog(this, null,
                    this.getString(R.string.cn_wechat_not_install), (dialog, which) -> {
                    });
        }
    }

    @Subscriber(tag = "WXEntryActivity")
    private void wxLogin(SendAuth.Resp resp){
        // A null code means WeChat returned no authorization code, for example when the user
        // denied or cancelled.
        if (resp.code==null) {
            Msgboxutils.ShowErrorDialog(this, null,
                    this.getString(R.string.cn_auth_failed), (dialog, which) -> {
                    });
        } else {
            Msgboxutils.showtoast(this, getString(R.string.cn_wechat_login));
            // The one-time code goes to the server, which exchanges it for this app's own user
            // token and id.
            UserService.registerWxUser(
                    ServerParameter.API_BASE, !GlobalParameter.isDebugMode,
                    resp.code, "YOUR_WECHAT_APP_ID", new Callback<ResponseBody>() {
                        @Override
                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                            try {
                                String responseData = response.body().string();
                                JSONObject jsonObject = new JSONObject(responseData);
                                // Log the response without the user token
                                JSONObject loggedData = new JSONObject(responseData);
                                loggedData.remove("user_token");
                                Logger.t(TAG).json(loggedData.toString());
                                int code = jsonObject.getInt("code");
                                // Only code 0 gets a response; any other code leaves the screen
                                // unchanged apart from the log line above.
                                if (code == 0) {
                                    String userToken = jsonObject.getString("user_token");
                                    String userId = jsonObject.getString("userid");
                                    String phone = jsonObject.getString("phone");
                                    { //local storage
                                        // Email is cleared because a WeChat account has none, and
                                        // the user type is switched so the next launch does not
                                        // prefill the phone field.
                                        userInfo.email = null;
                                        userInfo.phone = phone;
                                        userInfo.userToken = userToken;
                                        userInfo.userId = userId;
                                        userInfo.userLoginState = false;
                                        userInfo.mUserType = UserInfo.USER_TYPE_WEIXIN;
                                        LSTO.getInstance().setUserInfo(userInfo);
                                    }
                                    Intent intent = new Intent(LoginActivity.this, LockPatternActivity.class);
                                    // Same task reset as the phone path, so both login routes land
                                    // on the pattern setup with an empty back stack.
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    intent.putExtra("mode", "create");
                                    intent.putExtra("from", "from login");
                                    startActivity(intent);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                Logger.t(TAG).e(e, TAG);
                                // A bad response body and a failed request (below) both show the
                                // same authorization-failed toast.
                                Msgboxutils.showtoast(LoginActivity.this, getString(R.string.cn_auth_failed));
                            }
                        }

                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable t) {
                            t.printStackTrace();
                            Logger.t(TAG).e(t, TAG);
                            Msgboxutils.showtoast(LoginActivity.this, getString(R.string.cn_auth_failed));
                        }
                    }
            );
        }
    }

}
