/*
 * Shows the mobile keys stored in the local lock document for the currently selected lock, and
 * lets the user hand out a free key, change a key's end date, rename it, remove it, or reset every
 * key on the lock over Bluetooth. upDateLocalData loads the raw key array into mKeyList and
 * rebuilds mKeyItems, which the adapter displays; selectData later picks a free entry from that
 * same array. Handing out a key runs as a chain of dialogs (confirm, then name and phone, then
 * type, then an optional date) that ends in allocateMKeyOperate. A reset calls mKeyReset;
 * onMKeyReset then asks for the lock's keys, and onMKeyListReceived rewrites the lock document
 * from them. The controller callback is registered only between onResume and onPause.
 */
package com.norrira.ddzm.ui.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.getbase.floatingactionbutton.AddFloatingActionButton;
import com.norrira.androidutils.dialog.Msgboxutils;
import com.norrira.androidutils.network.NetWork;
import com.norrira.androidutils.utlis.M2MStringUtils;
import com.norrira.androidutils.utlis.MD5Util;
import com.norrira.callbacks.MkeyCtrlCallback;
import com.norrira.couchdb.CouchDBClient;
import com.norrira.couchdb.M2MDatabase;
import com.norrira.couchdb.norrira.LockDocument;
import com.norrira.ddzm.R;
import com.norrira.ddzm.ui.adapter.MKeyItemAdapter;
import com.norrira.ddzm.utils.app.GlobalParameter;
import com.norrira.ddzm.utils.db.LSTO;
import com.norrira.ddzm.utils.item.MKeyItem;
import com.norrira.stcontrol.M2MBLEController;
import com.norrira.stcontrol.M2MBLEMessage;
import com.norrira.stcontrol.model.MobileKey;
import com.orhanobut.logger.Logger;
import com.umeng.analytics.MobclickAgent;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MKeyManageActivity extends MKeyBasicManageActivity {

    /**
     * Tag passed to Logger so this screen's log lines can be filtered.
     */
    private final static String TAG = MKeyManageActivity.class.getSimpleName();
    /**
     * Each dialog field holds the most recently created dialog of its kind, so its dismiss helper
     * can close it from a listener. Opening the same dialog again replaces the reference.
     */
    private Dialog addDialog;
    private Dialog mBottomDialog;
    private Dialog editNameDialog;
    private Dialog selectTimeDialog;
    private Dialog addAlarmDialog;
    private Dialog editPhoneDialog;

    /**
     * Raw key entries read from the lock document by upDateLocalData, and scanned by selectData
     * for a free entry. It is null until the first load, and also when the document returns no
     * list.
     */
    private JSONArray mKeyList;
    /**
     * Shows "free/20" after a load, or "0/0" when the document has no key list.
     */
    private TextView mkeyNum;
    private ListView listView;
    private MKeyItemAdapter adapter;
    private Button reSet;
    private DatePicker datepicker;
    /**
     * Backing list shared with the adapter. It is cleared and refilled in place rather than
     * replaced, so the adapter keeps pointing at the live data.
     */
    private final List<MKeyItem> mKeyItems = new ArrayList<>();

    /**
     * Created once in onCreate for the current lock address. The reset callback opens and closes
     * it around each rewrite.
     */
    private LockDocument lockDocument;

    /**
     * Wires the toolbar, the key list, the add button and the back and reset buttons. It must run
     * after setContentView, because every view is looked up by id.
     */
    private void init()
    {
        Toolbar mkeyToolbar = (Toolbar) findViewById(R.id.mkey_toolbar);
        setSupportActionBar(mkeyToolbar);
        // getSupportActionBar can return null, so the title is hidden only when a bar exists.
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayShowTitleEnabled(false);

        // The adapter receives the same mKeyItems instance that upDateLocalData refills.
        adapter = new MKeyItemAdapter(MKeyManageActivity.this, R.layout.mkey_item, mKeyItems);
        listView = (ListView) findViewById(R.id.mkey_list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list position indexes mKeyItems directly, because the adapter is built on
                // that list.
                showBottomDialog(mKeyItems.get(position));
            }
        });

        mkeyNum = (TextView) findViewById(R.id.mkey_num);

        AddFloatingActionButton occupyButton = (AddFloatingActionButton) findViewById(R.id.occupy_mkey);
        occupyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When there is no network, an error is shown and the add flow never starts.
                if (!NetWork.isNetworkAvailable(MKeyManageActivity.this))
                {
                    Msgboxutils.ShowErrorDialog(MKeyManageActivity.this, null, getString(R.string.network_inavailable),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
                }
                else
                {
                    // selectData returns the first entry whose USABLE flag is true. Null means
                    // either that no entry is free or that the list has not loaded, and both cases
                    // show the local error.
                    JSONObject data = selectData();
                    if (data == null)
                    {
                        Msgboxutils.ShowErrorDialog(MKeyManageActivity.this, null, getString(R.string.cn_mkma_error_local),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                });
                    }
                    else
                    {
                        // First step of the allocation chain: showAddAlarmDialog, then
                        // showEditPhoneDialog, then showAddDialog, then either
                        // showSelectTimeDialog or allocateMKeyOperate with time 0. The chosen free
                        // entry travels through every step.
                        showAddAlarmDialog(data);
                    }
                }


            }
        });

        ImageButton back = (ImageButton) findViewById(R.id.back);
        back.setOnClickListener(mClickListener);
        reSet = (Button) findViewById(R.id.reset_mkey_button);
        reSet.setOnClickListener(mClickListener);
    }

    /**
     * On OK, it reconnects only when the lock is not already connected, so a connection that came
     * back meanwhile is not restarted.
     */
    private void showDisconnect()
    {
        Msgboxutils.ShowErrorDialog(this, null, getString(R.string.cn_fpma_disconnect),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (!M2MBLEController.getController().isLockConnected())
                            M2MBLEController.getController().lockConnect();
                    }
                });
    }

    /**
     * Final choice step of the add flow. data is the free key entry from selectData, while
     * recvPhone and comment come from the name and phone dialog.
     */
    private void showAddDialog(final JSONObject data, final String recvPhone, final String comment)
    {
        addDialog = new Dialog(this, R.style.bottom_dialog);
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_mkey_add, null);
        addDialog.setCanceledOnTouchOutside(false);
        addDialog.setContentView(view);

        addDialog.show();
        Window dialogWindow = addDialog.getWindow();
        dialogWindow.setGravity(Gravity.CENTER);

        // This later call replaces the earlier false, so once shown the dialog can be closed by
        // tapping outside it.
        addDialog.setCanceledOnTouchOutside(true);

        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        lp.alpha = 1.0f;

        // measure(0, 0) passes UNSPECIFIED specs, so getMeasuredHeight is the content's natural
        // height. That height then replaces the WRAP_CONTENT value set just above.
        view.measure(0, 0);
        lp.height = view.getMeasuredHeight();

        dialogWindow.setAttributes(lp);

        // The checked radio button decides whether the key gets an end date or no time limit.
        final RadioGroup radioGroup = (RadioGroup)view.findViewById(R.id.rg_code_type);

        TextView cancel = (TextView) view.findViewById(R.id.tv_cancel);
        cancel.setClickable(true);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAddDialog();
            }
        });

        TextView ok = (TextView) view.findViewById(R.id.tv_ensure);
        ok.setClickable(true);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dismissAddDialog();

                // The first option opens the date picker. The second allocates at once with time
                // 0, which allocateMKeyOperate treats as no time limit. If neither option is
                // checked, no case matches and the dialog simply closes with nothing allocated.
                switch (radioGroup.getCheckedRadioButtonId())
                {
                    case R.id.rb_sms:
                    {
                        dismissAddDialog();
                        showSelectTimeDialog(data, recvPhone, comment, null);
                        break;
                    }
                    case R.id.rb_email:
                    {
                        dismissAddDialog();
                        allocateMKeyOperate(data, 0, recvPhone, comment);
                        break;
                    }
                }
            }
        });

    }

    private void dismissAddDialog()
    {
        if (addDialog != null && addDialog.isShowing())
            addDialog.dismiss();
    }

    /**
     * Second step of the add flow. It collects a name and a phone number for the receiver, passes
     * both on to showAddDialog, and carries the free entry along unchanged.
     */
    private void showEditPhoneDialog(final JSONObject data)
    {
        editPhoneDialog = new Dialog(this, R.style.bottom_dialog);
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_edit_info_mkey, null);
        editPhoneDialog.setContentView(view);
        editPhoneDialog.setCanceledOnTouchOutside(false);

        editPhoneDialog.show();
        Window dialogWindow = editPhoneDialog.getWindow();
        dialogWindow.setGravity(Gravity.CENTER);

        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.alpha = 1.0f;

        view.measure(0, 0);
        lp.height = view.getMeasuredHeight();

        dialogWindow.setAttributes(lp);

        final EditText edit_name = (EditText) view.findViewById(R.id.edit_name);
        final EditText edit_phone = (EditText) view.findViewById(R.id.edit_phone);
        TextView ok = (TextView) view.findViewById(R.id.tv_ensure);
        ok.setClickable(true);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both fields must hold at least one character. Each empty field gets its own
                // toast, and the dialog stays open.
                if (edit_name.getText().length() < 1)
                {
                    Msgboxutils.showtoast(MKeyManageActivity.this, getString(R.string.cn_mkma_edit_name));
                }
                else if (edit_phone.getText().length() < 1)
                {
                    Msgboxutils.showtoast(MKeyManageActivity.this, getString(R.string.cn_mkma_edit_phone));
                }
                else
                {
                    // The type dialog is opened before this one is dismissed, so the flow moves
                    // straight to the next step. The name becomes the key's comment and the phone
                    // becomes its receiver.
                    showAddDialog(data, edit_phone.getText().toString(), edit_name.getText().toString());
                    dismissEditPhoneDialog();
                }
            }
        });
    }

    private void dismissEditPhoneDialog()
    {
        if (editPhoneDialog != null && editPhoneDialog.isShowing())
            editPhoneDialog.dismiss();
    }

    /**
     * Bottom sheet of actions for one listed key. The text and the icon of each row are given
     * identical handlers, so tapping either one does the same thing.
     */
    private void showBottomDialog(final MKeyItem mKeyItem)
    {
        mBottomDialog = new Dialog(this, R.style.bottom_dialog);
        View bottomView = LayoutInflater.from(this).inflate(R.layout.dialog_mkey_edit, null);
        mBottomDialog.setContentView(bottomView);
        mBottomDialog.setCanceledOnTouchOutside(true);

        mBottomDialog.show();
        Window dialogWindow = mBottomDialog.getWindow();
        dialogWindow.setGravity(Gravity.BOTTOM);
        dialogWindow.setWindowAnimations(R.style.bottom_dialogstyle);

        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        lp.alpha = 1.0f;

        bottomView.measure(0, 0);
        // The measured content height replaces MATCH_PARENT, so the sheet is only as tall as its
        // rows while still filling the width at the bottom of the screen.
        lp.height = bottomView.getMeasuredHeight();

        dialogWindow.setAttributes(lp);

        TextView name = (TextView)bottomView.findViewById(R.id.tv_dev_name);
        name.setText(mKeyItem.getMkeyName());
        TextView time = (TextView)bottomView.findViewById(R.id.tv_dev_id);
        // The second line shows the status text that upDateLocalData built for this key.
        time.setText(mKeyItem.getMkeyStatus());

        TextView changeTimeText = (TextView)bottomView.findViewById(R.id.tv_dev_send_remote);
        TextView changNameText = (TextView)bottomView.findViewById(R.id.tv_dev_edit);
        TextView changDeleText = (TextView)bottomView.findViewById(R.id.tv_dev_del);
        ImageView changeTimeImg = (ImageView)bottomView.findViewById(R.id.img_dev_send_remote);
        ImageView changNameImg = (ImageView)bottomView.findViewById(R.id.img_dev_edit);
        ImageView changDeleImg = (ImageView)bottomView.findViewById(R.id.img_dev_del);

        changeTimeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissBottomDialog();
                // The LSTO set holds the receivers listed for this user and lock. A receiver
                // missing from it gets a prompt to remove the key instead of a date change. A
                // listed receiver opens the date dialog with data set to null, which routes the
                // result to changeMKeyDuration.
                Set<String> allocate = LSTO.getInstance()
                        .getAppLatestAllocateMkeyList(GlobalParameter.userInfo.userId, M2MBLEController.getController().getLock().getAddress());
                try
                {
                    final String recvUid = mKeyItem.getJsonObject().getString("RECEIVER");
                    String name = mKeyItem.getJsonObject().getString("COMMENT");
                    if (!allocate.contains(recvUid))
                    {
                        Msgboxutils.ShowPromptDialog(MKeyManageActivity.this, null,
                                getString(R.string.cn_mkma_user_del_alarm),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        removeMKey(mKeyItem);
                                    }
                                }, null);
                    }
                    else
                    {
                        showSelectTimeDialog(null, recvUid, name, mKeyItem);
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        });

        changNameText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissBottomDialog();
                showEditNameDialog(mKeyItem);
            }
        });

        changDeleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissBottomDialog();
                removeMKey(mKeyItem);
            }
        });

        // Same logic as the text row's handler above.
        changeTimeImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissBottomDialog();
                Set<String> allocate = LSTO.getInstance()
                        .getAppLatestAllocateMkeyList(GlobalParameter.userInfo.userId, M2MBLEController.getController().getLock().getAddress());
                try
                {
                    final String recvUid = mKeyItem.getJsonObject().getString("RECEIVER");
                    String name = mKeyItem.getJsonObject().getString("COMMENT");
                    if (!allocate.contains(recvUid))
                    {
                        Msgboxutils.ShowPromptDialog(MKeyManageActivity.this, null,
                                getString(R.string.cn_mkma_user_del_alarm),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        removeMKey(mKeyItem);
                                    }
                                }, null);
                    }
                    else
                    {
                        showSelectTimeDialog(null, recvUid, name, mKeyItem);
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }

            }
        });

        changNameImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissBottomDialog();
                showEditNameDialog(mKeyItem);
            }
        });

        changDeleImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissBottomDialog();
                removeMKey(mKeyItem);
            }
        });

    }

    /**
     * Passes the entry's RECEIVER, the current lock address and the full entry to adminRemoveMKey.
     * If RECEIVER is missing, the exception is logged and nothing is removed.
     */
    private void removeMKey(final MKeyItem mKeyItem)
    {
        try
        {
            final String phone = mKeyItem.getJsonObject().getString("RECEIVER");
            adminRemoveMKey(phone, M2MBLEController.getController().getLock().getAddress(),
                    mKeyItem.getJsonObject());
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    private void  dismissBottomDialog()
    {
        if (mBottomDialog != null && mBottomDialog.isShowing())
            mBottomDialog.dismiss();
    }

    /**
     * First step of the add flow, a confirmation. OK moves on to name and phone entry, and cancel
     * ends the flow with nothing allocated.
     */
    private void showAddAlarmDialog(final JSONObject data)
    {
        addAlarmDialog = new Dialog(this, R.style.bottom_dialog);
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_mkey_add_alarm, null);
        addAlarmDialog.setContentView(view);

        addAlarmDialog.show();
        Window dialogWindow = addAlarmDialog.getWindow();
        dialogWindow.setGravity(Gravity.CENTER);

        addAlarmDialog.setCanceledOnTouchOutside(false);

        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.alpha = 1.0f;

        view.measure(0, 0);
        lp.height = view.getMeasuredHeight();

        dialogWindow.setAttributes(lp);

        TextView cancel = (TextView) view.findViewById(R.id.tv_cancel);
        cancel.setClickable(true);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAddAlarmDialog();
            }
        });

        TextView ok = (TextView) view.findViewById(R.id.tv_ensure);
        ok.setClickable(true);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAddAlarmDialog();
                showEditPhoneDialog(data);
            }
        });
    }

    private void dismissAddAlarmDialog()
    {
        if (addAlarmDialog != null && addAlarmDialog.isShowing())
            addAlarmDialog.dismiss();
    }

    /**
     * Renames a key through saveData while passing its stored AUTH_START and AUTH_END back
     * unchanged, so only the name changes.
     */
    private void showEditNameDialog(final MKeyItem mKeyItem)
    {
        editNameDialog = new Dialog(this, R.style.bottom_dialog);
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_edit_name, null);
        editNameDialog.setContentView(view);

        editNameDialog.show();
        Window dialogWindow = editNameDialog.getWindow();
        dialogWindow.setGravity(Gravity.CENTER);

        editNameDialog.setCanceledOnTouchOutside(false);

        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.alpha = 1.0f;

        view.measure(0, 0);
        lp.height = view.getMeasuredHeight();

        dialogWindow.setAttributes(lp);

        TextView title = (TextView) view.findViewById(R.id.title);
        title.setText(R.string.cn_fpma_edit_name);
        final EditText edit = (EditText) view.findViewById(R.id.edit);
        TextView ok = (TextView) view.findViewById(R.id.tv_ensure);
        ok.setClickable(true);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty name shows a toast and keeps the dialog open for another try.
                if (edit.getText().length() < 1)
                {
                    Msgboxutils.showtoast(MKeyManageActivity.this, getString(R.string.cn_fpma_edit_name));
                }
                else
                {
                    // The dialog closes before the save. If either time field is missing, the
                    // exception is logged and nothing is saved.
                    dismissEditNameDialog();
                    try
                    {
                        long auth_start = mKeyItem.getJsonObject().getLong("AUTH_START");
                        long auth_end = mKeyItem.getJsonObject().getLong("AUTH_END");
                        saveData(mKeyItem.getJsonObject(), null, edit.getText().toString(), auth_start, auth_end, false);
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }

                }
            }
        });
    }

    private void dismissEditNameDialog()
    {
        if (editNameDialog != null && editNameDialog.isShowing())
            editNameDialog.dismiss();
    }


    /**
     * Rebuilds mKeyItems from the lock document. Entries with USABLE true are free and hidden;
     * every other entry is listed with a status line. num starts at 20 and drops by one per listed
     * entry, so three allocated keys display "17/20".
     */
    private void upDateLocalData()
    {
        mkeyNum.setText("");
        int num = 20;
        mKeyItems.clear();
        // A local LockDocument, separate from the field, is opened read-only for this load and
        // closed as soon as the array has been read.
        M2MDatabase db = CouchDBClient.getInstance().getDatabase(GlobalParameter.userInfo.getUserDBId());
        LockDocument lockDocument = new LockDocument(db, M2MBLEController.getController().getLock().getAddress());
        lockDocument.open(false);
        mKeyList = lockDocument.getmKeyList();
        lockDocument.close();

        if (mKeyList != null)
        {
            Set<String> allocate = LSTO.getInstance()
                    .getAppLatestAllocateMkeyList(GlobalParameter.userInfo.userId,
                            M2MBLEController.getController().getLock().getAddress());
            for (int i = 0; i < mKeyList.length(); i++)
            {
                try
                {
                    JSONObject json = mKeyList.getJSONObject(i);
                    // If USABLE or any field read after it is missing, the exception skips this
                    // entry. An entry that fails before num-- is not counted in the total either.
                    boolean usable = json.getBoolean("USABLE");
                    if (!usable)
                    {
                        num--;
                        String name = json.getString("COMMENT");
                        long time = json.getLong("AUTH_END");
                        String recvPhone = json.getString("RECEIVER");

                        // A receiver absent from the LSTO set marks the item as deleted, and the
                        // status line gets the deleted suffix.
                        boolean isDel = !allocate.contains(recvPhone);

                        // AUTH_END of 0 means the key has no time limit, so the status is the
                        // limit label plus the no-limit label instead of a date.
                        if (time == 0) {
                            String mkeyStatus;
                            if (isDel)
                                mkeyStatus = getString(R.string.cn_mkma_limit_time)
                                        + getString(R.string.cn_mkma_limit_time_) + getString(R.string.cn_mkma_user_del);
                            else
                                mkeyStatus = getString(R.string.cn_mkma_limit_time) + getString(R.string.cn_mkma_limit_time_);
                            // The stored COMMENT is hex text and is turned back into readable
                            // UTF-8 for display.
                            MKeyItem mKeyItem = new MKeyItem(M2MStringUtils.hexStr2Utf8Str(name), mkeyStatus, json, isDel);
                            mKeyItems.add(mKeyItem);
                        }
                        else {
                            // AUTH_END is stored in seconds and multiplied by 1000 to compare with
                            // the clock in milliseconds; for example, 1,700,000,000 becomes
                            // 1,700,000,000,000.
                            if ((time * 1000L) < System.currentTimeMillis()) {
                                String mkeyStatus;
                                if (isDel)
                                    mkeyStatus = getString(R.string.cn_mkma_limit_time) + M2MStringUtils.GetFormatDateString((time * 1000L))
                                            + getString(R.string.cn_mkma_user_del);
                                else
                                    mkeyStatus = getString(R.string.cn_mkma_limit_time) + M2MStringUtils.GetFormatDateString((time * 1000L))
                                            + getString(R.string.cn_mkma_limit_time_out);
                                // Expired keys are always given true for the last argument,
                                // whether or not the receiver is still listed.
                                MKeyItem mKeyItem = new MKeyItem(M2MStringUtils.hexStr2Utf8Str(name), mkeyStatus, json, true);
                                mKeyItems.add(mKeyItem);
                            }
                            else {
                                String mkeyStatus;
                                if (isDel)
                                    mkeyStatus = getString(R.string.cn_mkma_limit_time) + M2MStringUtils.GetFormatDateString((time * 1000L))
                                            + getString(R.string.cn_mkma_user_del);
                                else
                                    mkeyStatus = getString(R.string.cn_mkma_limit_time) + M2MStringUtils.GetFormatDateString((time * 1000L));
                                MKeyItem mKeyItem = new MKeyItem(M2MStringUtils.hexStr2Utf8Str(name), mkeyStatus, json, isDel);
                                mKeyItems.add(mKeyItem);
                            }
                        }
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
                catch (Exception ee)
                {
                    ee.printStackTrace();
                }
            }
            // For example, 5 listed entries out of the 20 gives "15/20".
            mkeyNum.setText(num + "/20");
        }
        else
        {
            mkeyNum.setText("0/0");
        }

        // The adapter is told through runOnUiThread, which runs the call at once when this is
        // already the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Returns the first entry with USABLE true, or null. A malformed entry stops the scan, so any
     * free entry after it is not found.
     */
    private JSONObject selectData()
    {
        JSONObject jsonObject = null;
        if (mKeyList == null || mKeyList.length() < 1)
            return jsonObject;

        for (int i = 0; i < mKeyList.length(); i++)
        {
            try
            {
                JSONObject json = mKeyList.getJSONObject(i);
                boolean usable = json.getBoolean("USABLE");
                if (usable)
                {
                    jsonObject = json;
                    break;
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
                break;
            }

        }
        return jsonObject;
    }


    private void showError()
    {

        Msgboxutils.ShowErrorDialog(this, null, getString(R.string.cn_mkma_error), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
    }

    /**
     * Asks for an end date. A non-null data means a new allocation from that free entry. A null
     * data means changing the duration of mKeyItem, and in that case recvPhone holds the key's
     * RECEIVER.
     */
    @SuppressLint({"InflateParams", "SimpleDateFormat"})
    private void showSelectTimeDialog(final JSONObject data, final String recvPhone, final String comment, final MKeyItem mKeyItem)
    {
        LayoutInflater inflater =  getLayoutInflater();
        final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.bottom_dialog);

        View editView = inflater.inflate(R.layout.timetest,null);
        builder.setView(editView);

        datepicker = (DatePicker)editView.findViewById(R.id.datepicker);

        TextView ok = (TextView) editView.findViewById(R.id.tv_ensure);
        ok.setClickable(true);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int setYear = datepicker.getYear();
                int setMonth = datepicker.getMonth();
                int setDayOfMonth = datepicker.getDayOfMonth();

                // DatePicker months count from 0, so one is added and values below 10 are
                // zero-padded. Month index 8 gives "09", index 9 gives "10", and day 5 gives "05".
                String time = setYear + "-";
                if (setMonth < 9)
                {
                    time += "0"+(setMonth+1)+"-";
                }
                else
                {
                    time += (setMonth+1)+"-";
                }

                if (setDayOfMonth < 10)
                {
                    time += "0"+setDayOfMonth+" ";
                }
                else
                {
                    time += setDayOfMonth+" ";
                }
                // Using the last second of the chosen day includes the whole day. The string is
                // parsed in the device's default time zone.
                time += "23:59:59";
                Logger.t(TAG).d("time : "+time);
                try
                {
                    long unixtime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time).getTime();
                    long currentTime = System.currentTimeMillis();

                    // Any day before today has already ended, so it shows a toast and keeps the
                    // picker open. Today itself is accepted.
                    if (unixtime < currentTime)
                    {
                        Msgboxutils.showtoast(MKeyManageActivity.this, getString(R.string.cn_mkma_limit_time_area));
                    }
                    else
                    {
                        dismissSelectTimeDialog();
                        if (data != null)
                        {
                            // unixtime is in milliseconds here, and allocateMKeyOperate divides it
                            // by 1000.
                            allocateMKeyOperate(data, unixtime, recvPhone, comment);
                        }
                        else
                        {
                            // The duration change is sent in seconds, running from now to the end
                            // of the chosen day.
                            changeMKeyDuration(recvPhone, M2MBLEController.getController().getLock().getAddress(),
                                    System.currentTimeMillis()/1000, unixtime/1000, mKeyItem.getJsonObject());
                        }
                    }
                }
                catch (ParseException e)
                {
                    e.printStackTrace();
                }
            }
        });

        selectTimeDialog = builder.create();
        // The picker is enabled before showing. After show, blocking descendant focus keeps its
        // inner fields from taking keyboard focus.
        datepicker.setEnabled(true);

        selectTimeDialog.show();

        datepicker.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
    }

    private void dismissSelectTimeDialog()
    {
        if (selectTimeDialog != null && selectTimeDialog.isShowing() )
            selectTimeDialog.dismiss();
    }

    /**
     * Builds and sends a key for the receiver. time is in milliseconds, with 0 meaning no limit;
     * otherwise the window runs from now to time, both in seconds. The caret-joined text
     * comment^address^LTK^PIN^-1^lock type is encrypted for the lock, then sent with its MD5 and
     * the hex-encoded comment.
     */
    private void allocateMKeyOperate(final JSONObject data, long time, String recvPhone, String comment)
    {
        try {
            long startTime;
            long endTime;

            // time == 0 means a key without a time limit
            if (time != 0) {
                startTime = System.currentTimeMillis()/1000;
                endTime = time/1000;
            } else {
                // A start and end of 0 are how a key with no time limit is stored, and
                // upDateLocalData reads an AUTH_END of 0 the same way.
                startTime = 0;
                endTime = 0;
            }
            String ltk = data.getString("LTK");
            int pin = data.getInt("PIN");
            String key_id = String.valueOf(pin);
            // The encoded text always carries -1 here. The real validity window is passed
            // separately as startTime and endTime.
            long key_expire_time = -1L;
            String Lock_type = String.valueOf(M2MBLEController.getController().getLock().getType());
            String encode = comment.concat("^") +
                    M2MBLEController.getController().getLock().getAddress().concat("^") +
                    ltk.concat("^") +
                    key_id.concat("^") +
                    String.valueOf(key_expire_time).concat("^") +
                    Lock_type;
            String enc_mkey = M2MBLEMessage.getInstance().
                    encryptmKey(M2MBLEController.getController().getLock().getAddress(), encode);
            allocateMKey(recvPhone, enc_mkey,
                    MD5Util.getMD5String(enc_mkey),
                    M2MBLEController.getController().getLock().getAddress(),
                    M2MStringUtils.utf8Str2HexStr(comment),
                    startTime, endTime, data);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        catch (Exception t)
        {
            t.printStackTrace();
        }
    }

    /**
     * One listener shared by the back and reset buttons. Any open key action sheet is closed
     * first.
     */
    private final View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismissBottomDialog();
            switch (v.getId()) {
                case R.id.back: {
                    finish();
                    break;
                }
                case R.id.reset_mkey_button: {
                    // A reset goes ahead only when hasAllocateMKey returns false; otherwise the
                    // click does nothing here. The lock must also be connected, or the reconnect
                    // prompt is shown instead.
                    if (!hasAllocateMKey()) {
                        if (!M2MBLEController.getController().isLockConnected())
                            showDisconnect();
                        else
                        Msgboxutils.ShowPromptDialog(MKeyManageActivity.this, getString(R.string.cn_mkma_alarm),
                                getString(R.string.cn_mkma_alarm_info),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Starts the reset chain. The controller reports back
                                        // through onMKeyReset, then onMKeyListReceived, while the
                                        // wait dialog stays up until that list is handled.
                                        M2MBLEController.getController().mKeyReset();
                                        showWaitDialog();
                                        Msgboxutils.showtoast(MKeyManageActivity.this, getString(R.string.reset_button));
                                    }
                                }, null);
                    }
                    break;
                }
            }
        }
    };

    /**
     * Receives the controller's results for the reset flow while the screen is in the foreground.
     */
    private final MkeyCtrlCallback mkeyCtrlCallback = new MkeyCtrlCallback() {
        @Override
        public void onMKeyReceived(int pin, String ltk) {

        }

        @Override
        public void onMKeyListReceived(List<MobileKey> list) {

            // A null list means the fetch failed, so the progress dialogs are closed and the error
            // is shown without touching the document.
            if (list == null)
            {
                dismissWaitDialog();
                dismissNumProgressDialog();
                showError();
            }
            else
            {
                // Progress starts at 20 from the reset, and the remaining 80 is split across the
                // keys. For example, 3 keys step by 26 to 46, 72 and 98, and the final 100 covers
                // the remainder. An empty list divides by 1, but the loop does not run.
                int mKeyNum = 80 / Math.max(list.size(), 1);
                int progress = 20;
                // The document is emptied and refilled from the lock's own list, so it mirrors the
                // lock after a reset.
                lockDocument.open(false);
                lockDocument.removeAllmKey();

                for (MobileKey mobileKey : list)
                {
                    setmNumProgress(progress + mKeyNum);
                    progress += mKeyNum;
                    // Each key is stored as usable with the default name and zero start and end
                    // times. Its hex LTK is converted to bytes first.
                    lockDocument.addmKey(mobileKey.mKeyId,
                            M2MStringUtils.hexStringToByteArray(mobileKey.mLtk),
                            true, getString(R.string.cn_ada_add_name),
                            0, 0, "123");
                }
                // Committing and closing comes before upDateLocalData, which reads the document
                // through its own instance.
                lockDocument.commit();
                lockDocument.close();

                upDateLocalData();

                setmNumProgress(100);
                dismissWaitDialog();
                dismissNumProgressDialog();

                Msgboxutils.ShowRightDialog(MKeyManageActivity.this, null,
                        getString(R.string.cn_mkma_reset_mkey),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
            }
        }

        @Override
        public void onMKeyReclaimed(int pin) {

        }

        @Override
        public void onMKeyError(M2MBLEController.mKeyError error) {
            Logger.t(TAG).d("onMKeyError error : "+error);
            // An error ends the progress dialog and shows the generic error.
            dismissNumProgressDialog();
            showError();
        }

        @Override
        public void onMKeyReset() {
            // The lock confirmed the reset, so its remaining keys are requested next; their list
            // arrives in onMKeyListReceived.
            M2MBLEController.getController().getAllPermanentMobileKey();
            setmNumProgress(20);
        }
    };

    /**
     * init needs the content view. The lockDocument field needs the controller to already hold a
     * lock, because its address is read here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mkey_manage);
        init();

        lockDocument = new LockDocument(CouchDBClient.getInstance()
                .getDatabase(GlobalParameter.userInfo.getUserDBId()),
                M2MBLEController.getController().getLock().getAddress());

    }

    /**
     * The callback is registered and the list reloaded each time the screen returns, so changes
     * made elsewhere show up.
     */
    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        M2MBLEController.getController().addCallback(mkeyCtrlCallback);
        upDateLocalData();
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        // Removing the callback here means controller results that arrive while paused are not
        // handled by this screen.
        M2MBLEController.getController().removeCallback(mkeyCtrlCallback);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Adds a toast after the base class handles the connection.
     */
    @Override
    protected void bluetoothConnect()
    {
        super.bluetoothConnect();
        Msgboxutils.showtoast(MKeyManageActivity.this,
                getString(R.string.cn_app_device_connect_success));
    }

    /**
     * Reloads the list after the base class processes new key data.
     */
    @Override
    protected void mKeyDataUpdate()
    {
        super.mKeyDataUpdate();
        upDateLocalData();
    }

    /**
     * On disconnect, the wait and progress dialogs are closed so an unfinished reset does not
     * leave them on screen.
     */
    @Override
    protected void bluetoothDisconnect()
    {
        super.bluetoothDisconnect();
        dismissWaitDialog();
        dismissNumProgressDialog();
    }

}
