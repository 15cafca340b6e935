/*
 * Runs a nine-dot pattern lock screen whose job is picked by the "mode" and "from" intent extras.
 * onCreate loads the current user's stored pattern string, turns it into the view's expected
 * pattern and installs one of two callbacks on the LockPatternView. The verify callback either
 * opens MyDevicesActivity, walks change mode on to drawing a new pattern, or clears the stored
 * pattern in cancel mode. The create callback asks for the pattern twice and saves it through LSTO
 * when both drawings match. Both callbacks read the mutable mMode field, and change mode rewrites
 * it to create partway through.
 */
package com.norrira.ddzm.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.norrira.androidutils.dialog.Msgboxutils;
import com.norrira.androidutils.network.NetWork;
import com.norrira.ddzm.R;
import com.norrira.ddzm.ui.custom.BaseTitleBar;
import com.norrira.ddzm.ui.custom.LockPatternView;
import com.norrira.ddzm.utils.app.GlobalParameter;
import com.norrira.ddzm.utils.db.LSTO;
import com.norrira.ddzm.utils.info.PatternInfo;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/* 手势密码界面
   负责提供设置新的手势密码、验证已有的手势密码或取消已有的手势密码功能
*/
public class LockPatternActivity extends BasicActivity{
    private static final String TAG = "LockPatternActivity";
    //程序运行参数Intent传递的参数
    public static final String INTENT_MODE = "mode";
    /**
     * Keys for the two string extras; onCreate reads both from getExtras() and calls equals on the
     * mode at once, so a caller must always supply the mode extra.
     */
    public static final String INTENT_FROM ="from";
    /**
     * Accepted values of the mode extra, compared in onCreate and again in both callbacks.
     */
    public static final String INTENT_MODE_CREATE = "create";
    public static final String INTENT_MODE_VERIFY = "verify";
    public static final String INTENT_MODE_CHANGE = "change";
    public static final String INTENT_MODE_CANCEL = "cancel";
    /**
     * Accepted values of the from extra; login hides the back button in create mode and opens
     * MyDevicesActivity after saving, settings just closes the screen after saving.
     */
    public static final String INTENT_FROM_LOGIN = "from login";
    public static final String INTENT_FROM_STARTUP = "from startup";
    public static final String INTENT_FROM_SETTINGS = "from settings";

    // Static, so the count of failed start-up checks outlives a rotated or reopened screen.
    private static int mLoginVerifyCount = 0;  //登陆中验证手势密码的次数
    /**
     * Expected pattern as dot indices 0 to 8, one per character of the stored string; a stored
     * "0368" becomes [0, 3, 6, 8].
     */
    private List<Integer> mRightPattern = new ArrayList<Integer>();
    /**
     * mMode is not fixed for the screen's life: a correct old pattern in change mode sets it to
     * create.
     */
    private String mMode,mFrom;
    private LockPatternView mLockPatternView;
    private RelativeLayout mTipLLayout;   //不匹配提示消息的布局
    private TextView mTipMsg;   //不匹配提示消息
    /**
     * Preview images indexed by the same dot numbers the pattern uses, so dot 4 of a drawing
     * lights mDotList[4].
     */
    private ImageView mDotList[];
    private TableLayout mDotTable;
    private TextView mChangeUser;
    private BaseTitleBar titleBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_pattern);
        titleBar = (BaseTitleBar)findViewById(R.id.title_bar);
        titleBar.setActivity(this);
        mMode = getIntent().getExtras().getString(INTENT_MODE);
        mFrom= getIntent().getExtras().getString(INTENT_FROM);
        // The stored pattern is read for every mode, but only verify, change and cancel turn it
        // into mRightPattern.
        String user_pattern = LSTO.getInstance().getUserPattern(GlobalParameter.userInfo.userId).patternStr;
        mLockPatternView = (LockPatternView)findViewById(R.id.lockPatternView);
        mChangeUser = (TextView)findViewById(R.id.otherAccount);
        mChangeUser.setOnClickListener(mOnClickListener);
        mTipLLayout = (RelativeLayout)findViewById(R.id.lockpatternTipLl);
        mTipMsg = (TextView)findViewById(R.id.lockpatternTipMsg);
        mDotTable = (TableLayout)findViewById(R.id.dotTable);
        //preview dot
        mDotList = new ImageView[9];
        mDotList[0] = (ImageView) findViewById(R.id.patternPreview0);
        mDotList[1] = (ImageView) findViewById(R.id.patternPreview1);
        mDotList[2] = (ImageView) findViewById(R.id.patternPreview2);
        mDotList[3] = (ImageView) findViewById(R.id.patternPreview3);
        mDotList[4] = (ImageView) findViewById(R.id.patternPreview4);
        mDotList[5] = (ImageView) findViewById(R.id.patternPreview5);
        mDotList[6] = (ImageView) findViewById(R.id.patternPreview6);
        mDotList[7] = (ImageView) findViewById(R.id.patternPreview7);
        mDotList[8] = (ImageView) findViewById(R.id.patternPreview8);
        // Any mode string other than these four installs no callback in this method.
        if(mMode.equals(INTENT_MODE_VERIFY)){
            titleBar.setText(getString(R.string.cn_lpa_layout_input));
            titleBar.setBackInvivsable();
            mTipLLayout.setVisibility(View.VISIBLE);
            mDotTable.setVisibility(View.INVISIBLE);
            mTipMsg.setVisibility(View.GONE);
            mChangeUser.setVisibility(View.VISIBLE);
            mRightPattern.clear();
            // Each character is parsed as one digit, so "1475" gives [1, 4, 7, 5]; a non-digit
            // character throws NumberFormatException.
            for(int i = 0;i < user_pattern.length();i++){
                mRightPattern.add(Integer.parseInt(user_pattern.substring(i,i+1)));
            }
            mLockPatternView.setRightPattern(mRightPattern);
            mLockPatternView.setPatternCallback(mVerifyCallback);
        }else if(mMode.equals(INTENT_MODE_CREATE)){
            // Coming from login the back button is hidden; from settings it stays.
            if(mFrom.equals(INTENT_FROM_LOGIN))
                titleBar.setBackInvivsable();
            titleBar.setText(getString(R.string.cn_lpa_set));
            mTipLLayout.setVisibility(View.VISIBLE);
            mDotTable.setVisibility(View.VISIBLE);
            mTipMsg.setVisibility(View.GONE);
            mChangeUser.setVisibility(View.INVISIBLE);
            mLockPatternView.setPatternCallback(mCreateCallback);
        }else if(mMode.equals(INTENT_MODE_CHANGE)){
            titleBar.setText(getString(R.string.cn_lpa_input_oldpattern));
            mTipLLayout.setVisibility(View.INVISIBLE);
            mDotTable.setVisibility(View.INVISIBLE);
            mTipMsg.setVisibility(View.GONE);
            mChangeUser.setVisibility(View.INVISIBLE);
            mRightPattern.clear();
            for(int i = 0;i < user_pattern.length();i++){
                mRightPattern.add(Integer.parseInt(user_pattern.substring(i,i+1)));
            }
            mLockPatternView.setRightPattern(mRightPattern);
            mLockPatternView.setPatternCallback(mVerifyCallback);
        }else if(mMode.equals(INTENT_MODE_CANCEL)){
            mTipLLayout.setVisibility(View.INVISIBLE);
            mTipMsg.setVisibility(View.GONE);
            mChangeUser.setVisibility(View.INVISIBLE);
            titleBar.setText(getString(R.string.cn_lpa_input_oldpattern));
            mRightPattern.clear();
            for(int i = 0;i < user_pattern.length();i++){
                mRightPattern.add(Integer.parseInt(user_pattern.substring(i,i+1)));
            }
            mLockPatternView.setRightPattern(mRightPattern);
            mLockPatternView.setPatternCallback(mVerifyCallback);
        }
    }

    /**
     * 验证手势密码用的Callback函数
     */
    private LockPatternView.PatternCallback mVerifyCallback = new LockPatternView.PatternCallback() {
        @Override
        public void onPatternFinished(List<Integer> chooseList, List<Integer> correctPattern) {
            // List.equals compares element by element in order, so the right dots drawn in a
            // different order still fail.
            if(chooseList.equals(correctPattern)){
                if(mMode.equals(INTENT_MODE_VERIFY)){
                    if(NetWork.isNetworkAvailable(LockPatternActivity.this)){
                        Intent intent = new Intent(LockPatternActivity.this,MyDevicesActivity.class);
                        // The clear-task flags make MyDevicesActivity the root of a fresh task, so
                        // this lock screen is removed from the back stack.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }else
                    {
                        Intent intent = new Intent(LockPatternActivity.this,MyDevicesActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }
                    // A correct drawing wipes earlier failures so the next start-up check begins
                    // with three tries.
                    mLoginVerifyCount = 0;    //清除全局错误计数
                }else if(mMode.equals(INTENT_MODE_CHANGE)){
                    Msgboxutils.ShowRightDialog(LockPatternActivity.this, null, LockPatternActivity.this.getString(R.string.cn_lpa_verify_success_text), onClickListener);
                    titleBar.setText(getString(R.string.cn_lpa_set));
                    mTipLLayout.setVisibility(View.VISIBLE);
                    mDotTable.setVisibility(View.VISIBLE);
                    // With the expected pattern cleared and mMode set to create, the next drawing
                    // reaches mCreateCallback as the first of two entries, and its save step then
                    // stores the pattern enabled and uses mFrom to decide where to go.
                    mLockPatternView.setRightPattern(null);
                    mMode = INTENT_MODE_CREATE;
                    mLockPatternView.setPatternCallback(mCreateCallback);
                }else if(mMode.equals(INTENT_MODE_CANCEL)){
                    mLockPatternView.setRightPattern(null);
                    // The stored pattern becomes an empty, disabled entry and the caller gets
                    // RESULT_CANCELED; the screen closes only when the dialog button is pressed.
                    PatternInfo patternInfo = new PatternInfo();
                    patternInfo.patternStr = "";
                    patternInfo.patternEnable = false;
                    LSTO.getInstance().updateUserPattern(GlobalParameter.userInfo.userId,patternInfo);
                    setResult(RESULT_CANCELED);
                    Msgboxutils.ShowRightDialog(LockPatternActivity.this, null, LockPatternActivity.this.getString(R.string.cn_lpa_cancel_text), (dialog, which) -> finish());
                }
            }else{
                // Only verify mode counts and limits attempts. The counter is reset by a
                // successful verify and by the log-out after the third failure.
                if(mMode.equals(INTENT_MODE_VERIFY)){
                    // Trace: first failure makes the count 1 and shows "two left", second makes it
                    // 2 and shows "one left", third makes it 3, which exceeds 2 and triggers the
                    // lockout branch.
                    mLoginVerifyCount++;
                    if(mLoginVerifyCount <= 2){
                        mTipMsg.setVisibility(View.VISIBLE);
                        if(mLoginVerifyCount == 1){
                            mTipMsg.setText(R.string.cn_lpa_left2times);
                        }
                        else if(mLoginVerifyCount == 2){
                            mTipMsg.setText(R.string.cn_lpa_left1times);
                        }
                    } else{
                        //清除手势密码状态
                        PatternInfo patternInfo = new PatternInfo();
                        // On lockout the stored pattern is overwritten and disabled, the counter
                        // is reset, the logged-out state is persisted, and LoginActivity starts in
                        // a cleared task.
                        patternInfo.patternStr = "9";
                        patternInfo.patternEnable = false;
                        LSTO.getInstance().updateUserPattern(GlobalParameter.userInfo.userId,patternInfo);
                        mLoginVerifyCount = 0;
                        //退出用户登录状态
                        GlobalParameter.userInfo.userLoginState = false;
                        LSTO.getInstance().setUserInfo(GlobalParameter.userInfo);
                        //跳转到登录界面
                        Intent intent = new Intent();
                        intent.setClass(LockPatternActivity.this, LoginActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }
                } else{
                    // In change and cancel modes a wrong drawing only shows an error dialog;
                    // nothing is counted and the user can draw again.
                    Msgboxutils.ShowErrorDialog(LockPatternActivity.this, null, LockPatternActivity.this.getString(R.string.cn_lpa_verify_fail_text), onClickListener);
                }
            }
        }
    };

    protected void onResume() {
        super.onResume();
        // Paired with MobclickAgent.onPause so Umeng analytics can time how long this screen is in
        // the foreground.
        MobclickAgent.onResume(this);
    }
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                // The other-account link is made visible only in verify mode and logs the user
                // out.
                case R.id.otherAccount:
                    userLogout();
                    break;
                default:
                    break;

            }
        }
    };
    /**
     * 创建手势密码用的Callback函数
     */
    private LockPatternView.PatternCallback mCreateCallback = new LockPatternView.PatternCallback() {
        // Holds the first drawing; null means the next drawing is treated as a first entry. It
        // lives in the callback object, so it persists across drawings until a mismatch resets it.
        private List<Integer> mHistoryPattern = null;
        @Override
        public void onPatternFinished(List<Integer> chooseList, List<Integer> correctPattern) {
            if(mHistoryPattern == null){
                titleBar.setText(getString(R.string.cn_lpa_reinput_pattern));
                // Drawings of fewer than four dots are rejected: the title goes back to the
                // first-entry prompt and mHistoryPattern stays null, so a three-dot drawing must
                // be redrawn from scratch.
                if(chooseList.size()<4){
                    titleBar.setText(getString(R.string.cn_lpa_set));
                    Msgboxutils.ShowErrorDialog(LockPatternActivity.this, null, getString(R.string.cn_lpa_point_size), onClickListener);
                }else{
                    // A copy of the first drawing is kept and also handed to the view as the
                    // expected pattern for the confirming second drawing.
                    mHistoryPattern = new ArrayList<Integer>(chooseList);
                    mLockPatternView.setRightPattern(mHistoryPattern);
                    //显示已选择点
                    if(mHistoryPattern != null) {
                        int len = mHistoryPattern.size();
                        if (len != 0) {
                            for (int i = 0; i < len; i++) {
                                int dot_value = mHistoryPattern.get(i);
                                // Lights the preview dot for each chosen index so the user sees
                                // what must be repeated.
                                mDotList[dot_value].setImageResource(R.mipmap.ic_point_white);
                                if (dot_value < 0 || dot_value > 8) {
                                    Log.e(TAG, "incorrect dot index");
                                }
                            }
                        }
                    }
                }
            }else{
                // On a match the indices are joined into a digit string, so [2, 4, 6, 8] becomes
                // "2468"; saving waits until the success dialog's button is pressed.
                if (mHistoryPattern.equals(chooseList)){
                    StringBuffer buf_user_pattern = new StringBuffer();
                    for (int i = 0;i< chooseList.size();i++){
                        buf_user_pattern.append(chooseList.get(i));
                    }
                    final String user_pattern_data = buf_user_pattern.toString();
                    Msgboxutils.ShowRightDialog(LockPatternActivity.this, null, getString(R.string.cn_lpa_set_success_text), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Change and cancel modes store the new pattern disabled, while create
                            // mode stores it enabled.
                            if(mMode.equals(INTENT_MODE_CHANGE) || mMode.equals(INTENT_MODE_CANCEL)){
                                PatternInfo patternInfo = new PatternInfo();
                                patternInfo.patternStr = user_pattern_data;
                                patternInfo.patternEnable = false;
                                LSTO.getInstance().updateUserPattern(GlobalParameter.userInfo.userId,patternInfo);
                                finish();
                            }else if(mMode.equals(INTENT_MODE_CREATE)){
                                PatternInfo patternInfo = new PatternInfo();
                                patternInfo.patternStr = user_pattern_data;
                                patternInfo.patternEnable = true;
                                LSTO.getInstance().updateUserPattern(GlobalParameter.userInfo.userId,patternInfo);
                                if(mFrom.equals(INTENT_FROM_SETTINGS)){
                                    finish();
                                }
                                else if(mFrom.equals(INTENT_FROM_LOGIN)){
                                    // Coming from login, the login state is set and persisted
                                    // before MyDevicesActivity opens as the root of a new task.
                                    GlobalParameter.userInfo.userLoginState = true;
                                    LSTO.getInstance().setUserInfo(GlobalParameter.userInfo);
                                    Intent intent = new Intent();
                                    intent.setClass(LockPatternActivity.this, MyDevicesActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);
                                }
                            }
                        }
                    });
                }else{
                    // On a mismatch both drawings are discarded and every preview dot is reset, so
                    // the next drawing counts as a first entry again.
                    titleBar.setText(getString(R.string.cn_lpa_set));
                    mHistoryPattern = null;
                    mLockPatternView.setRightPattern(null);
                    for (int i = 0; i < 9; i++) {
                        mDotList[i].setImageResource(R.mipmap.ic_circle_white);
                    }
                    Msgboxutils.ShowErrorDialog(LockPatternActivity.this, null, LockPatternActivity.this.getString(R.string.cn_lpa_pattern_notmatch_text), onClickListener);
                }
            }
        }
    };
    /**
     * Does nothing, for dialogs whose button only needs to dismiss them.
     */
    private final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
        }
    };
}
