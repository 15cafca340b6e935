/*
 * Base activity that gives its subclasses login-session handling and two modal loading dialogs.
 * While in the foreground it is registered on EventBus, so events tagged for push registration or
 * remote logout reach its subscriber methods. onResume also starts the Baidu push service until
 * the channel is registered, and logs out if the stored user is flagged as logged in elsewhere.
 * userLogout closes the user database, persists the logged-out state, replaces the task with
 * LoginActivity and then notifies the server. Each show method builds a fresh centered dialog, and
 * the progress setters act on the latest progress dialog.
 */
package com.norrira.ddzm.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.baidu.android.pushservice.PushManager;
import com.norrira.androidutils.network.NetWork;
import com.norrira.api2.UserService;
import com.norrira.couchdb.CouchDBClient;
import com.norrira.ddzm.R;
import com.norrira.ddzm.ui.custom.NumberProgressBar;
import com.norrira.ddzm.utils.app.GlobalParameter;
import com.norrira.ddzm.utils.app.ServerParameter;
import com.norrira.ddzm.utils.db.LSTO;
import com.norrira.ddzm.utils.info.UserInfo;
import com.orhanobut.logger.Logger;
import com.victor.loading.rotate.RotateLoading;

import okhttp3.ResponseBody;

import org.json.JSONObject;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 主界面基本activity
 */
public class BasicActivity extends AppCompatActivity {
    private static final String TAG = BasicActivity.class.getSimpleName();

    /**
     * EventBus tags that route UserInfo events to onRegisterBaiduPush and onLoginOtherDevice
     * respectively.
     */
    public static final String TAG_REGISTER_BAIDUPUSH = "TAG_REGISTER_BAIDUPUSH"; //eventbus标签;
    public static final String TAG_LOGOUT_BAIDUPUSH = "TAG_LOGOUT_BAIDUPUSH";
    private Dialog mNumProgressDialog;
    private NumberProgressBar mNumProgress;
    private TextView mNumProgressTitle;
    private Dialog mWaitDialog;
    private boolean isCanBack = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause, so the subscriber methods only receive
        // events while this activity is in the foreground.
        EventBus.getDefault().register(this);
        // The push service is started while the channel or user id is still missing, or the
        // channel is not yet registered with the server.
        if(GlobalParameter.userInfo.bcpChannel == null || GlobalParameter.userInfo.bcpUser == null
                || !GlobalParameter.userInfo.isRigsterBaiduPush){
            // Runs again on every resume until the server has confirmed the channel in
            // onRegisterBaiduPush.
            PushManager.startWork(getApplicationContext(),
                    0,
                    "YOUR_BAIDU_PUSH_API_KEY");
        }
        // Checks the persisted user from LSTO rather than GlobalParameter.userInfo; if it is
        // marked as logged in on another device, the session ends immediately.
        if(LSTO.getInstance().getUserInfo().loginOtherDevice){
            userLogout();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return super.dispatchKeyEvent(event);
    }


    /**
     * 显示数字进度加载框
     * Dialog 配置
     */
    public void showNumProgressDialog() {
        // Each call builds a new dialog and replaces the stored reference, so
        // dismissNumProgressDialog closes only the most recent one.
        mNumProgressDialog = new Dialog(this, R.style.bottom_dialog);
        View view = LayoutInflater.from(this).inflate(
                R.layout.dialog_numprogress, null);
        mNumProgressDialog.setContentView(view);
        // 点击屏幕外无法取消Dialog
        mNumProgressDialog.setCanceledOnTouchOutside(false);
        // 显示
        mNumProgressDialog.show();
        // 对话框居中，宽高自适应内容
        Window dialogWindow = mNumProgressDialog.getWindow();
        dialogWindow.setGravity(Gravity.CENTER);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.alpha = 1.0f;// 透明度,设置透明背景,不透明为1.0f
        // Measuring with zero specs (unspecified) yields the content's natural height. That height
        // then replaces WRAP_CONTENT as an exact pixel height for the window.
        view.measure(0, 0);
        lp.height = view.getMeasuredHeight();
        dialogWindow.setAttributes(lp);
        // The views are looked up only after show. Until this has run, the two setters below do
        // nothing, because they null-check these fields.
        mNumProgressTitle = (TextView) view.findViewById(R.id.tv_ensure);
        mNumProgress = (NumberProgressBar) view
                .findViewById(R.id.number_progress_bar);
        // Progress uses a 0 to 100 scale, so setmNumProgress(50) shows the bar half full.
        mNumProgress.setMax(100);
        mNumProgress.setKeepScreenOn(true);
        mNumProgress.setProgressTextSize(30);
        isCanBack = true;
    }

    public void setNumProgressTitle(String title) {
        // A null title is ignored and the current text stays.
        if (mNumProgressTitle != null && title != null) {
            mNumProgressTitle.setText(title);
        }
    }

    public void setmNumProgress(int progress) {
        if (mNumProgress != null) {
            mNumProgress.setProgress(progress);
        }
    }

    /**
     * 隐藏数字进度加载框
     */
    public void dismissNumProgressDialog() {
        // When no dialog exists or it is already closed, only the flag is cleared.
        isCanBack = false;
        if (mNumProgressDialog != null && mNumProgressDialog.isShowing()) {
            mNumProgressDialog.dismiss();
        }
    }

    /**
     * 显示等待加载框
     * Dialog 配置
     */
    public void showWaitDialog() {
        // Uses the same centering and height measuring as the progress dialog, with a
        // RotateLoading spinner started at once; each call again creates a fresh dialog.
        mWaitDialog = new Dialog(this, R.style.no_style_dialog);
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_wait, null);
        mWaitDialog.setContentView(view);
        // 点击屏幕外无法取消Dialog
        mWaitDialog.setCanceledOnTouchOutside(false);
        // 显示
        mWaitDialog.show();
        // 对话框居中，宽高自适应内容
        Window dialogWindow = mWaitDialog.getWindow();
        dialogWindow.setGravity(Gravity.CENTER);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.alpha = 1.0f;// 透明度,设置透明背景,不透明为1.0f
        view.measure(0, 0);
        lp.height = view.getMeasuredHeight();
        dialogWindow.setAttributes(lp);
        RotateLoading rotateLoading = (RotateLoading) view.findViewById(R.id.rotateloading);
        rotateLoading.start();
        isCanBack = true;
    }

    /**
     * 隐藏等待加载框
     */
    public void dismissWaitDialog() {
        isCanBack = false;
        if (mWaitDialog != null && mWaitDialog.isShowing()) {
            mWaitDialog.dismiss();
        }
    }

    /**
     * 注册百度云推送
     *
     * @param userInfo
     */
    @Subscriber(tag = TAG_REGISTER_BAIDUPUSH)
    private void onRegisterBaiduPush(UserInfo userInfo) {
        //当前用户登录且未注册时才提交百度云推送ID
        if (GlobalParameter.userInfo.userLoginState && !GlobalParameter.userInfo.isRigsterBaiduPush) {
            Logger.t(TAG).d("onRegisterBaiduPush");
            if (NetWork.isNetworkAvailable(this)) {
                // Sends the user id, token and push channel, passing the inverse of debug mode as
                // the flag. Without a network the upload is skipped and isRigsterBaiduPush stays
                // false, so a later event can try again.
                UserService.uploadBCP(ServerParameter.API_BASE,
                        !GlobalParameter.isDebugMode,
                        GlobalParameter.userInfo.userId,
                        GlobalParameter.userInfo.userToken,
                        GlobalParameter.userInfo.bcpChannel,
                        new Callback<ResponseBody>() {
                            @Override
                            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                try {
                                    String responseData = response.body().string();
                                    JSONObject jsonObject = new JSONObject(responseData);
                                    Logger.t(TAG).json(jsonObject.toString());
                                    // Registration counts as done only when the server returns
                                    // code 0. Any other code, an unparsable body or a failed call
                                    // leaves the flag false, so onResume keeps restarting the push
                                    // service.
                                    GlobalParameter.userInfo.isRigsterBaiduPush = jsonObject.getInt("code") == 0;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Logger.t(TAG).e(TAG, e);
                                }

                            }

                            @Override
                            public void onFailure(Call<ResponseBody> call, Throwable t) {
                                t.printStackTrace();
                                Logger.t(TAG).e(TAG, t);
                            }
                        });
            }
        }

    }

    /**
     * 其他设备登录时退出当前登录
     * @param userInfo
     */
    @Subscriber(tag = TAG_LOGOUT_BAIDUPUSH)
    private void onLoginOtherDevice(UserInfo userInfo) {
        // Any event on the logout tag ends the session, whatever UserInfo it carries.
        userLogout();
    }


    /**
     * 重新启动程序
     */
    public void restartAPP() {
        // The package's launch intent, with NEW_TASK and CLEAR_TASK, opens the app's entry screen
        // in a new task. The process is then killed, so the restart begins with fresh static state
        // such as GlobalParameter.
        Intent restartAPPIntent = getApplicationContext().getPackageManager().getLaunchIntentForPackage(getApplicationContext().getPackageName());
        restartAPPIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        getApplicationContext().startActivity(restartAPPIntent);
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * 切换用户
     */
    public void userLogout() {
        //关闭数据库
        CouchDBClient.getInstance().closeDatabase(GlobalParameter.userInfo.getUserDBId());
        // The login flag is cleared and persisted before navigating, so the stored user no longer
        // counts as logged in even if the process ends right after.
        GlobalParameter.userInfo.userLoginState = false;
        LSTO.getInstance().setUserInfo(GlobalParameter.userInfo);
        Intent intent = new Intent(this, LoginActivity.class);
        // CLEAR_TASK with NEW_TASK removes every activity in the task, so Back from the login
        // screen cannot return to signed-in screens.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
        //退出登录到服务器
        if (NetWork.isNetworkAvailable(this)) {
            // Runs after finish(), using the token still held in GlobalParameter.userInfo. The
            // reply is only logged, so a failed or offline server logout still leaves the app
            // logged out locally.
            UserService.userLogout(ServerParameter.API_BASE,
                    !GlobalParameter.isDebugMode,
                    GlobalParameter.userInfo.userToken,
                    GlobalParameter.userInfo.userId,
                    new Callback<ResponseBody>() {
                        @Override
                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                            try {
                                String responseData = response.body().string();
                                JSONObject jsonObject = new JSONObject(responseData);
                                Logger.t(TAG).json(jsonObject.toString());
                            } catch (Exception e) {
                                e.printStackTrace();
                                Logger.t(TAG).e(TAG, e);
                            }
                        }

                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable t) {
                            t.printStackTrace();
                            Logger.t(TAG).e(TAG, t);
                        }
                    });
        }
    }

}
