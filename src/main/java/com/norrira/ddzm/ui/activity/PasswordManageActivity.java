/*
 * Manages the combinations of the connected lock. It shows how many one-time combinations are
 * stored in a local lock document, and it opens the messaging app with the first stored one for a
 * phone number, then deletes that entry. It also asks the lock over BLE to regenerate the one-time
 * list, and it sets a six-character permanent combination. Clicks go through one shared listener,
 * and lock results come back through a callback that is registered only between onResume and
 * onPause. Each read or write of the lock document opens it and closes it afterwards, and combList
 * caches the last list read for the send path.
 */
package com.norrira.ddzm.ui.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norrira.androidutils.dialog.Msgboxutils;
import com.norrira.callbacks.CombinationCtrlCallback;
import com.norrira.couchdb.CouchDBClient;
import com.norrira.couchdb.norrira.LockDocument;
import com.norrira.ddzm.R;
import com.norrira.ddzm.ui.custom.BaseTitleBar;
import com.norrira.ddzm.utils.app.GlobalParameter;
import com.norrira.stcontrol.M2MBLEController;
import com.norrira.stcontrol.model.Combination;
import com.orhanobut.logger.Logger;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Overrides the BLE base class's connect and disconnect hooks to add a toast and to restore the
 * regeneration UI.
 */
public class PasswordManageActivity extends BleBasicControlActivity {
    private static final String TAG = PasswordManageActivity.class.getSimpleName();
    private BaseTitleBar titleBar;
    private TextView numText;
    private LinearLayout sendEMSBtn;
    private LinearLayout updateCombBtn;
    /**
     * Last array read from the lock document by upDateLocalData, and null when the document
     * returned none; the send button takes its first entry from here.
     */
    private JSONArray combList;
    private Button submit;
    private EditText pwNew;
    private Dialog editDialog;
    private LinearLayout updateView;
    /**
     * Keyed by the current user's database and the address of the controller's lock; created once
     * in onCreate.
     */
    private LockDocument lockDocument;

    /**
     * Exact character count a new permanent combination must have; also passed as the length
     * argument to the controller.
     */
    private static final int COMBINATION_LENGTH = 6;

    private final View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.ll_send_pwd:
                    // A null list and an empty list both mean nothing is left to send, so both
                    // show the zero-left error.
                    if (combList==null||combList.length()<1){//没有数据
                        Msgboxutils.ShowErrorDialog(PasswordManageActivity.this, null, getString(R.string.pma_manage_pw_leavenum_zero), onClickListener_dialog);
                    } else {
                        // The first entry is picked now and captured by the confirm listener, so
                        // the edit dialog uses this entry even if the list is reread before the
                        // user confirms.
                        JSONObject jsonObject = getComb(combList);
                        Msgboxutils.ShowRightDialog(PasswordManageActivity.this, null, getString(R.string.pma_error_send_message), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showEditDialog(jsonObject);
                            }
                        });
                    }
                    break;
                case R.id.ll_update_pwd:
                    // Regeneration needs a live link; otherwise showDisconnect offers a reconnect.
                    if(!M2MBLEController.getController().isLockConnected()){
                        showDisconnect();
                    } else {
                        Msgboxutils.ShowPromptDialog(PasswordManageActivity.this, null, getString(R.string.pma_error_reset_message),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The update section stays hidden while regeneration runs.
                                        // It comes back when generation fails, when the new list
                                        // arrives, when the link drops or when the screen resumes.
                                        updateView.setVisibility(View.INVISIBLE);
                                        showWaitDialog();
                                        // The outcome arrives later, first through
                                        // onOneTimeCombRepoGenerated and then through
                                        // onOneTimeCombRepoReceived.
                                        M2MBLEController.getController().updateOneTimeCombination();
                                    }
                                },
                                onClickListener_dialog);
                    }
                    break;
                case R.id.btn_apply:
                    if (!M2MBLEController.getController().isLockConnected()) {
                        showDisconnect();
                    } else {
                        // Only the length is checked: "12345" is rejected and "123456" is sent,
                        // whatever the characters are.
                        if (pwNew.getText().length() != COMBINATION_LENGTH) {
                            Msgboxutils.showtoast(PasswordManageActivity.this, getString(R.string.pma_passwd_format_incorrect));
                        } else {
                            char[] pwd = pwNew.getText().toString().toCharArray();
                            // The result is reported asynchronously through
                            // onPermanentCombinationSet.
                            M2MBLEController.getController().setPermanentCombination(pwd,COMBINATION_LENGTH);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private final CombinationCtrlCallback combinationCtrlCallback = new CombinationCtrlCallback() {
        @Override
        public void onPermanentCombinationSet(boolean success) {
            if (success) {
                Msgboxutils.ShowRightDialog(PasswordManageActivity.this, null, getString(R.string.pma_apply_ok)+"\n"+getString(R.string.pma_remember_passwd),onClickListener_dialog);
            } else {
                Msgboxutils.ShowErrorDialog(PasswordManageActivity.this, null, getString(R.string.pma_apply_fail), onClickListener_dialog);
            }
        }

        @Override
        public void onOneTimeCombRepoGenerated(boolean success) {
            if(!success){
                updateView.setVisibility(View.VISIBLE);
                dismissWaitDialog();
                Msgboxutils.ShowErrorDialog(PasswordManageActivity.this, null, getString(R.string.pma_error_generate_repo), onClickListener_dialog);
            }
            else{
                Msgboxutils.showtoast(PasswordManageActivity.this,getString(R.string.pma_updating_repo));
            }
        }

        @Override
        public void onOneTimeCombRepoReceived(List<Combination> cache) {
            updateView.setVisibility(View.VISIBLE);
            // A null list is treated like a failed generation: the dialog closes and an error is
            // shown.
            if(cache == null){
                dismissWaitDialog();
                Logger.t(TAG).d("onOneTimeCombRepoReceived cache == null ");
                Msgboxutils.ShowErrorDialog(PasswordManageActivity.this, null, getString(R.string.pma_error_generate_repo), onClickListener_dialog);
            }
            else{
                //update local data
                lockDocument.open(false);
                // The stored list is replaced as a whole: clear it, add each received ID and
                // password, commit, then close. upDateLocalData then rereads it, so the count
                // shown matches the new list.
                lockDocument.removeCombinationList();
                for(Combination comb:cache){
                    lockDocument.addCombination(comb.mId,comb.mPwd);
                }
                lockDocument.commit();
                lockDocument.close();
                upDateLocalData();
                dismissWaitDialog();
                Msgboxutils.ShowRightDialog(PasswordManageActivity.this, null,
                        getString(R.string.pma_success_generate_repo), onClickListener_dialog);
            }
        }
    };

    /**
     * Does nothing; it is passed wherever a dialog button needs no follow-up action.
     */
    private final DialogInterface.OnClickListener onClickListener_dialog = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {

        }
    };

    protected void bluetoothConnect(){
        super.bluetoothConnect();
        Msgboxutils.showtoast(PasswordManageActivity.this,
                getString(R.string.cn_app_device_connect_success));
    }

    protected void bluetoothDisconnect(){
        super.bluetoothDisconnect();
        // Hides the wait dialog and shows the update section again, so neither stays as it was
        // when the link drops during regeneration.
        updateView.setVisibility(View.VISIBLE);
        dismissWaitDialog();
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_passwdmanage);
        init();
        // Dereferences the user info and the controller's lock, so both must be set before this
        // screen starts. It runs after init, and onResume later reads this document.
        lockDocument = new LockDocument(CouchDBClient.getInstance().getDatabase(GlobalParameter.userInfo.getUserDBId()), M2MBLEController.getController().getLock().getAddress());
    }

    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        if(!M2MBLEController.getController().isLockConnected()){
            // Each resume tries to reconnect if the link is down.
            M2MBLEController.getController().lockConnect();
        }
        // Registered here and removed in onPause, so lock results that arrive while this screen is
        // paused are not handled by it; the update section hidden for such a result comes back.
        M2MBLEController.getController().addCallback(combinationCtrlCallback);
        updateView.setVisibility(View.VISIBLE);
        // The count is reread on each resume, so an entry deleted after an SMS was started is
        // reflected on return.
        upDateLocalData();
    }

    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        M2MBLEController.getController().removeCallback(combinationCtrlCallback);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void init() {
        titleBar = (BaseTitleBar) findViewById(R.id.title_bar);
        titleBar.setText(getString(R.string.pma_activity_title));
        titleBar.setActivity(PasswordManageActivity.this);
        numText = (TextView) findViewById(R.id.tv_num_pwd);
        sendEMSBtn = (LinearLayout) findViewById(R.id.ll_send_pwd);
        updateCombBtn = (LinearLayout) findViewById(R.id.ll_update_pwd);
        submit = (Button) findViewById(R.id.btn_apply);

        sendEMSBtn.setOnClickListener(onClickListener);
        updateCombBtn.setOnClickListener(onClickListener);
        submit.setOnClickListener(onClickListener);
        pwNew = (EditText) findViewById(R.id.et_new_pwd);
        updateView = (LinearLayout)findViewById(R.id.ll_onetime_pwd);
    }

    private void showDisconnect() {
        Msgboxutils.ShowErrorDialog(PasswordManageActivity.this, null, getString(R.string.cta_disconnect),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(!M2MBLEController.getController().isLockConnected()){
                            M2MBLEController.getController().lockConnect();
                        }
                    }
                });
    }

    /**
     * Reads the combination list into combList and shows its length; it opens and closes the
     * document around the read.
     */
    private void upDateLocalData() {
        lockDocument.open(false);
        combList = lockDocument.getCombinationList();
        // A local copy of the reference gives the Runnable an effectively final variable to
        // capture.
        JSONArray data = combList;
        if (data != null ) {
            Logger.t(TAG).json(combList.toString());
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        numText.setText("" + data.length());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });

        } else {
            // With no list the count shows 0 directly on the calling thread.
            numText.setText("0");
        }
        lockDocument.close();

    }

    /**
     * Returns the first element, or null for a null or empty array or when element 0 is not a JSON
     * object.
     */
    private JSONObject getComb(JSONArray jsonArray) {
        if (jsonArray == null || jsonArray.length() < 1) {
            return null;
        } else {
            try {
                return jsonArray.getJSONObject(0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

    }

    /**
     * Removes the entry with this ID and commits. combList keeps the removed entry until the next
     * upDateLocalData, which onResume triggers.
     */
    private void delComb(int id) {
        lockDocument.open(false);
        lockDocument.removeCombination(id);
        lockDocument.commit();
        lockDocument.close();
    }

    /**
     * Only opens a messaging app with the number and body filled in; sending is left to that app.
     */
    public void sendSMS(String phoneNumber, String message) {
        // 如果发送消息
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phoneNumber));
        intent.putExtra("sms_body", message);
        startActivity(intent);
    }

    private void showEditDialog(final JSONObject jsonObject) {
        editDialog = new Dialog(PasswordManageActivity.this, R.style.bottom_dialog);
        View view = LayoutInflater.from(PasswordManageActivity.this).inflate(R.layout.dialog_edit_phone, null);
        editDialog.setContentView(view);
        editDialog.setCanceledOnTouchOutside(false);// 点击Dialog外部区域不关闭Dialog
        editDialog.show();

        Window dialogWindow = editDialog.getWindow();
        dialogWindow.setGravity(Gravity.CENTER);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.alpha = 1.0f;
        // A zero spec means UNSPECIFIED, so the view reports its natural height, and the window
        // height is then set to it.
        view.measure(0, 0);
        lp.height = view.getMeasuredHeight();
        dialogWindow.setAttributes(lp);

        //设置view 标题
        TextView title = (TextView) view.findViewById(R.id.title);
        title.setText(R.string.pma_pw_view_send_receiver);
        final EditText edit = (EditText) view.findViewById(R.id.edit);
        edit.setMaxHeight(20);

        TextView ok = (TextView) view.findViewById(R.id.tv_ensure);
        ok.setClickable(true);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty input gets the prompt again, and any length other than 11 gets the format
                // message; for example, 10 digits is rejected.
                if (edit.getText().length() < 1) {
                    Msgboxutils.showtoast(PasswordManageActivity.this, getString(R.string.pma_pw_view_send_receiver));
                } else if (edit.getText().length() != 11) {
                    Msgboxutils.showtoast(PasswordManageActivity.this, getString(R.string.pma_pw_view_send_receiver_format));
                } else {
                    //send sms
                    try {
                        // The entry needs the keys PWD and ID. If either is missing, the exception
                        // skips both the SMS and the delete, but the dialog still closes.
                        String pw = jsonObject.getString("PWD");
                        int id = jsonObject.getInt("ID");
                        sendSMS(edit.getText().toString(), pw);
                        // The entry is deleted as soon as the messaging app is started, whether or
                        // not the user then sends the message.
                        delComb(id);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    dismissEditDialog();
                }
            }
        });

    }

    /**
     * 销毁dialog
     */
    private void dismissEditDialog() {
        // Guards against a dialog that was never created or is already closed.
        if (editDialog != null && editDialog.isShowing()) {
            editDialog.dismiss();
        }
    }
}
