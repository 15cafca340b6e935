/*
 * Lets the user enroll, rename, delete and reset fingerprints on a lock reached over BLE, and
 * keeps a matching list in a per-lock LockDocument. Buttons and the row bottom sheet send commands
 * through the M2MBLEController singleton. Their results come back later through
 * fingerprintCtrlCallback, which writes the LockDocument and then rebuilds the list with
 * updateView. The callback is registered in onResume and removed in onPause, so results that
 * arrive while the screen is paused are not handled here. Each read or write of lockDocument is
 * wrapped in open(false) and close().
 */
package com.norrira.ddzm.ui.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.getbase.floatingactionbutton.AddFloatingActionButton;
import com.norrira.androidutils.dialog.Msgboxutils;
import com.norrira.androidutils.utlis.M2MStringUtils;
import com.norrira.callbacks.FingerprintCtrlCallback;
import com.norrira.couchdb.CouchDBClient;
import com.norrira.couchdb.norrira.LockDocument;
import com.norrira.ddzm.R;
import com.norrira.ddzm.ui.adapter.FingerPrintItemAdapter;
import com.norrira.ddzm.utils.app.GlobalParameter;
import com.norrira.ddzm.utils.item.FingerPrintItem;
import com.norrira.stcontrol.M2MBLEController;
import com.norrira.stcontrol.M2MBLEProtocol;
import com.orhanobut.logger.Logger;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 指纹管理界面
 */

public class FingerPrintManageActivity extends BleBasicControlActivity {
    private static final  String TAG = FingerPrintManageActivity.class.getSimpleName();

    /**
     * Built in onCreate from the user's database and the address of the controller's current lock,
     * so the stored records belong to that one lock.
     */
    private LockDocument lockDocument;
    /**
     * Backing list handed to the adapter by reference. updateView clears and refills this same
     * instance, so the adapter only needs notifyDataSetChanged and never a new list.
     */
    private final List<FingerPrintItem> fingerPrintItems = new ArrayList<>();

    /**
     * Item whose deletion was last sent to the lock. onFingerprintDel reads its id to remove the
     * local record, so it is set when the user confirms the delete, not when a row is tapped.
     */
    private FingerPrintItem fingerPrintItem;

    private FingerPrintItemAdapter fingerPrintItemAdapter;

    /**
     * Each dialog field holds the most recent dialog of its kind so the dismiss helpers can close
     * it. The show methods build a new Dialog each time and overwrite the field.
     */
    private Dialog mBottomDialog;
    private Dialog editDialog;
    private Dialog addDialog;

    /**
     * Must run after setContentView, because it looks up views in that layout. lockDocument does
     * not exist yet, so the list stays empty until onResume calls updateView.
     */
    private void init() {
        ImageView mBannerImage = (ImageView) findViewById(R.id.img_manager_banner);
        TextView mManagerTitle = (TextView) findViewById(R.id.tv_manager_title);
        mBannerImage.setImageResource(R.mipmap.ic_finger);
        mManagerTitle.setText(R.string.cn_fpma_title);

        final Toolbar mkeyToolbar = (Toolbar) findViewById(R.id.mkey_toolbar);
        setSupportActionBar(mkeyToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        fingerPrintItemAdapter = new FingerPrintItemAdapter(this, fingerPrintItems);

        ListView listView = (ListView) findViewById(R.id.mkey_list);
        listView.setAdapter(fingerPrintItemAdapter);
        listView.setOnItemClickListener(new  AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes fingerPrintItems directly because that list is the
                // adapter's backing data.
                showBottomDialog(fingerPrintItems.get(position));
            }
        });
        AddFloatingActionButton occupyButton = (AddFloatingActionButton) findViewById(R.id.occupy_mkey);
        occupyButton.setOnClickListener(onClickListener);

        Button reSet = (Button) findViewById(R.id.reset_mkey_button);
        reSet.setOnClickListener(onClickListener);
        ImageButton back = (ImageButton) findViewById(R.id.back);
        back.setOnClickListener(onClickListener);
    }
    /**
     * One listener serves the reset button, the add button and back, and dispatches on the view
     * id.
     */
    private final View.OnClickListener onClickListener = new View.OnClickListener() {
        @SuppressWarnings("deprecation")
        @Override
        public void onClick(View v) {

            switch (v.getId()) {

                case R.id.reset_mkey_button:
                    // The connection is checked when the user confirms, not when the button is
                    // tapped, so a link dropped while the prompt is open still leads to the
                    // disconnect message. The reset result arrives in onFingerprintReset.
                    Msgboxutils.ShowPromptDialog(FingerPrintManageActivity.this, getString(R.string.cn_fpma_alarm),
                            getString(R.string.cn_fpma_alarm_inro),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if(!M2MBLEController.getController().isLockConnected()){
                                        showDisconnect();
                                    } else {
                                        M2MBLEController.getController().fingerprintReset();
                                    }
                                }
                            }, null);
                    break;
                // Adding needs a live link because the lock itself carries out the enrollment.
                // showAddDialog only sends the command once the user confirms.
                case R.id.occupy_mkey:
                    if(!M2MBLEController.getController().isLockConnected()){
                        showDisconnect();
                    } else {
                        showAddDialog();
                    }
                    break;
                case R.id.back:
                    finish();
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * No-op listener passed to the error dialogs, so pressing their button only closes them.
     */
    private DialogInterface.OnClickListener onClickListener_dialog = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {

        }
    };


    /**
     * When the error dialog is dismissed it reconnects, but only if the link is still down, so a
     * link restored while the dialog was open is left alone.
     */
    private void showDisconnect(){
        Msgboxutils.ShowErrorDialog(FingerPrintManageActivity.this, null,
                getString(R.string.cn_fpma_disconnect),new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(!M2MBLEController.getController().isLockConnected()){
                            M2MBLEController.getController().lockConnect();
                        }
                    }
                });
    }

    /**
     * Builds a new bottom sheet for each tap. Edit and delete close the sheet before opening their
     * own dialog.
     */
    private void showBottomDialog(final FingerPrintItem fingerPrintItem){
        if(fingerPrintItem == null){
            return;
        }
        mBottomDialog = new Dialog(this, R.style.bottom_dialog);
        View bottomView = LayoutInflater.from(this).inflate(R.layout.dialog_fingerprint_edit, null);
        mBottomDialog.setContentView(bottomView);
        mBottomDialog.show();

        TextView name = (TextView) bottomView.findViewById(R.id.tv_dev_id);
        name.setText("ID : "+fingerPrintItem.id );

        ImageView edit = (ImageView) bottomView.findViewById(R.id.img_dev_edit);
        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissBottomDialog();
                // Renaming is purely local: no BLE command is sent, and the new name goes straight
                // to saveData.
                showEditDialog(fingerPrintItem.id);
            }
        });

        ImageView del = (ImageView) bottomView.findViewById(R.id.img_dev_del);
        del.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissBottomDialog();
                if(!M2MBLEController.getController().isLockConnected()){
                    showDisconnect();
                } else {
                    Msgboxutils.ShowPromptDialog(FingerPrintManageActivity.this, getString(R.string.cn_fpma_alarm),
                            getString(R.string.cn_fpma_edit_delete)+"\nID : "+fingerPrintItem.id+" , 名称 ： "
                                    +fingerPrintItem.commentName,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The local record is removed in onFingerprintDel using the
                                    // fingerPrintItem field, which is set to this item here.
                                    FingerPrintManageActivity.this.fingerPrintItem = fingerPrintItem;
                                    // The lock answers asynchronously in onFingerprintDel, which
                                    // then removes the local record.
                                    M2MBLEController.getController().fingerprintDelete(fingerPrintItem.id);
                                }
                            }, null);
                }
            }
        });

        Window dialogWindow = mBottomDialog.getWindow();
        dialogWindow.setGravity(Gravity.BOTTOM);
        dialogWindow.setWindowAnimations(R.style.bottom_dialogstyle);
        mBottomDialog.setCanceledOnTouchOutside(true);
        // The width stays full-screen. The height is first set to MATCH_PARENT and then replaced
        // below.
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        lp.alpha = 1f;
        // Measuring with spec 0 (UNSPECIFIED) gives the content's natural height. Using it as the
        // window height makes the sheet hug its content at the bottom of the screen.
        bottomView.measure(0, 0);
        lp.height = bottomView.getMeasuredHeight();
        dialogWindow.setAttributes(lp);
    }

    private void dismissBottomDialog(){
        if(mBottomDialog!=null && mBottomDialog.isShowing()){
            mBottomDialog.dismiss();
        }
    }

    /**
     * Rename dialog for a fingerprint id. It is opened from the bottom sheet's edit icon and again
     * right after a new enrollment. Touches outside it do not close it, and only a non-empty name
     * passes OK.
     */
    private void showEditDialog(final int id){
        editDialog = new Dialog(this, R.style.bottom_dialog);
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_edit_name, null);
        editDialog.setContentView(view);
        editDialog.show();

        Window dialogWindow = editDialog.getWindow();
        dialogWindow.setGravity(Gravity.CENTER);
        editDialog.setCanceledOnTouchOutside(false);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.alpha = 1f;
        view.measure(0, 0);
        lp.height = view.getMeasuredHeight();
        dialogWindow.setAttributes(lp);


        TextView title = (TextView) view.findViewById(R.id.title);
        title.setText(R.string.cn_fpma_edit_name);

        final EditText edit = (EditText) view.findViewById(R.id.edit);

        final TextView ok = (TextView) view.findViewById(R.id.tv_ensure);
        ok.setClickable(true);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty input is refused with a toast that reuses the dialog's title string, and
                // the dialog stays open.
                if(edit.getText().length() < 1){
                    Msgboxutils.showtoast(FingerPrintManageActivity.this,
                            getString(R.string.cn_fpma_edit_name));
                } else {
                    saveData(id, edit.getText().toString());
                    dismissEditDialog();
                }
            }
        });
    }

    private void dismissEditDialog(){
        if(editDialog!=null && editDialog.isShowing()){
            editDialog.dismiss();
        }
    }

    /**
     * Confirmation step before enrollment: cancel only closes it, and OK closes it and then starts
     * the add command.
     */
    private void showAddDialog() {
        addDialog = new Dialog(this, R.style.bottom_dialog);
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_fingerprint_add_alarm, null);
        addDialog.setContentView(view);
        addDialog.show();

        Window dialogWindow = addDialog.getWindow();
        dialogWindow.setGravity(Gravity.CENTER);
        addDialog.setCanceledOnTouchOutside(false);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.alpha = 1f;
        view.measure(0, 0);
        lp.height = view.getMeasuredHeight();
        dialogWindow.setAttributes(lp);

        final TextView cancel = (TextView) view.findViewById(R.id.tv_cancel);
        cancel.setClickable(true);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAddDialog();
            }
        });
        final TextView ok = (TextView) view.findViewById(R.id.tv_ensure);
        ok.setClickable(true);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAddDialog();
                // The lock reports progress and the final outcome through repeated
                // onFingerprintAdd calls.
                M2MBLEController.getController().fingerprintAdd();
            }
        });
    }

    private void dismissAddDialog(){
        if(addDialog!=null && addDialog.isShowing()){
            addDialog.dismiss();
        }
    }

    /**
     * Replaces the record for this id by removing it and then adding it again, which keeps one
     * entry per id even if the id is already stored. Commit comes before close, and then
     * updateView re-reads the document so the list shows the change.
     */
    private void saveData(int id, String comment){
        lockDocument.open(false);
        lockDocument.removeFingerprint(id);
        lockDocument.addFingerprint(id, comment);
        lockDocument.commit();
        lockDocument.close();
        updateView();
    }

    /**
     * Drops the local record after the lock has confirmed the deletion.
     */
    private void deleData(int id){
        lockDocument.open(false);
        lockDocument.removeFingerprint(id);
        lockDocument.commit();
        lockDocument.close();
        updateView();
    }

    /**
     * Clears every local record to mirror a successful reset on the lock.
     */
    private void deleAllData(){
        lockDocument.open(false);
        lockDocument.removeFingerprintList();
        lockDocument.commit();
        lockDocument.close();
        updateView();
    }

    /**
     * Rebuilds fingerPrintItems from the document. Each entry needs an integer ID and a COMMENT
     * holding a hex string, which is decoded into the UTF-8 display name. An entry missing either
     * key throws JSONException and is skipped, so the others still load.
     */
    private void updateView(){
        fingerPrintItems.clear();
        lockDocument.open(false);
        JSONArray jsonArray = lockDocument.getFingerprintList();
        if(jsonArray != null){
            Logger.t(TAG).json(jsonArray.toString());
            if(jsonArray.length()>0){
                for(int i=0;i<jsonArray.length();i++){
                    try {
                        JSONObject jsonObject = (JSONObject) jsonArray.get(i);
                        FingerPrintItem fingerPrintItem = new FingerPrintItem(
                                M2MStringUtils.hexStr2Utf8Str(jsonObject.getString("COMMENT")),
                                jsonObject.getInt("ID"));
                        fingerPrintItems.add(fingerPrintItem);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            // runOnUiThread runs the refresh at once when already on the UI thread and posts it
            // otherwise, so the adapter is always notified on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fingerPrintItemAdapter.notifyDataSetChanged();
                }
            });
        }
        lockDocument.close();
    }

    /**
     * Hook from BleBasicControlActivity. It keeps the base handling and adds a success toast.
     */
    @Override
    protected void bluetoothConnect() {
        super.bluetoothConnect();
        Msgboxutils.showtoast(FingerPrintManageActivity.this, getString(R.string.cn_app_device_connect_success));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mkey_manage);
        init();

        // Depends on GlobalParameter.userInfo and on the controller already holding a lock,
        // because this screen has no other way to pick one.
        lockDocument = new LockDocument(
                CouchDBClient.getInstance().getDatabase(GlobalParameter.userInfo.getUserDBId()),
                M2MBLEController.getController().getLock().getAddress());
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this); // 统计时长
        // Reconnects on every return to the screen, so commands can be sent without a separate
        // connect step.
        if(!M2MBLEController.getController().isLockConnected()){
            M2MBLEController.getController().lockConnect();
        }
        // Registered here and removed in onPause, so only the visible screen reacts to fingerprint
        // results.
        M2MBLEController.getController().addCallback(fingerprintCtrlCallback);
        updateView();
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        M2MBLEController.getController().removeCallback(fingerprintCtrlCallback);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Receives asynchronous results for add, delete and reset, and turns each one into a local
     * record change, a message, or both.
     */
    private final FingerprintCtrlCallback fingerprintCtrlCallback = new FingerprintCtrlCallback() {
        @Override
        public void onFingerprintAdd(final boolean result, final int code, final int data) {
            if(result) {
                // On success these codes only produce notices, and FP_PLACE_AGAIN and FP_LIFT_FINGER show the same
                // message. Any other code is taken as the new fingerprint's id.
                if(code == M2MBLEProtocol.FP_PLACE_FINGER){
                    Msgboxutils.showtoast(FingerPrintManageActivity.this,
                            getString(R.string.cn_fpma_add1));
                } else if(code == M2MBLEProtocol.FP_PLACE_AGAIN){
                    Msgboxutils.showtoast(FingerPrintManageActivity.this,
                            getString(R.string.cn_fpma_add2));
                } else if(code == M2MBLEProtocol.FP_LIFT_FINGER) {
                    Msgboxutils.showtoast(FingerPrintManageActivity.this,
                            getString(R.string.cn_fpma_add2));
                } else {
                    // Example: code 5 stores id 5 under the default name from cn_fpma_name and
                    // then opens the rename dialog for id 5. This runs on the UI thread because it
                    // creates a Dialog and notifies the adapter.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            saveData(code, getString(R.string.cn_fpma_name));
                            showEditDialog(code);
                        }
                    });
                }
            } else {
                // Each listed failure code has its own message. Unlisted codes get the generic
                // add-failure message, the same one FP_ERR_ADD uses.
                if(code == M2MBLEProtocol.FP_ERR_BAD_IMAGE){
                    Msgboxutils.ShowErrorDialog(FingerPrintManageActivity.this, null,
                            getString(R.string.cn_fpma_bad_image),onClickListener_dialog);
                } else if (code == M2MBLEProtocol.FP_ERR_TIMEOUT){
                    Msgboxutils.ShowErrorDialog(FingerPrintManageActivity.this, null,
                            getString(R.string.cn_fpma_timeout),onClickListener_dialog);
                } else if (code == M2MBLEProtocol.FP_ERR_ADD){
                    Msgboxutils.ShowErrorDialog(FingerPrintManageActivity.this, null,
                            getString(R.string.cn_fpma_error_add),onClickListener_dialog);
                } else if (code == M2MBLEProtocol.FP_ERR_EXISTS){
                    Msgboxutils.ShowErrorDialog(FingerPrintManageActivity.this, null,
                            getString(R.string.cn_fpma_exist),onClickListener_dialog);
                } else {
                    Msgboxutils.ShowErrorDialog(FingerPrintManageActivity.this, null,
                            getString(R.string.cn_fpma_error_add),onClickListener_dialog);
                }
            }
        }

        @Override
        public void onFingerprintDel(final boolean result, final int code) {
            if(result) {
                // The id comes from the fingerPrintItem field set at confirmation, not from the
                // callback's code.
                deleData(fingerPrintItem.id);
                Msgboxutils.ShowRightDialog(FingerPrintManageActivity.this, null,
                        getString(R.string.cn_fpma_success_del), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
            } else {
                // On failure the local record is kept, and the code is only logged.
                Logger.t(TAG).d("delete finger print error. error code : "+code);
                Msgboxutils.ShowErrorDialog(FingerPrintManageActivity.this, null,
                        getString(R.string.cn_fpma_error_del),onClickListener_dialog);
            }
        }

        @Override
        public void onFingerprintReset(final boolean result, final int code) {
            if(result) {
                // After a confirmed reset the whole local list is cleared, not just single ids.
                deleAllData();
                Msgboxutils.ShowRightDialog(FingerPrintManageActivity.this, null,
                        getString(R.string.cn_fpma_success_reset), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // do nothing
                            }
                        });
            } else {
                Logger.t(TAG).d("reset error. error code : "+code);
                Msgboxutils.ShowErrorDialog(FingerPrintManageActivity.this, null,
                        getString(R.string.cn_fpma_error_reset),onClickListener_dialog);
            }
        }
    };
}
