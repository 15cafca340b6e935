/*
 * Lists the RFID cards enrolled on the connected lock and lets the user add, rename, delete or
 * reset them, keeping a per-lock LockDocument in the user's CouchDB database in step with the
 * lock. Add, delete and reset first check the BLE link, then send a command through the
 * M2MBLEController singleton. The lock answers through rfidCtrlCallback, which is registered only
 * between onResume and onPause, and only a successful answer changes the document. Every write
 * opens, changes, commits and closes the document, then updateView rebuilds cardItems from it and
 * refreshes the list. The cardItem field carries the card chosen for deletion from the confirm
 * dialog to the lock's reply.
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
import com.norrira.callbacks.RFIDCtrlCallback;
import com.norrira.couchdb.CouchDBClient;
import com.norrira.couchdb.norrira.LockDocument;
import com.norrira.ddzm.R;
import com.norrira.ddzm.ui.adapter.CardItemAdapter;
import com.norrira.ddzm.utils.app.GlobalParameter;
import com.norrira.ddzm.utils.item.CardItem;
import com.norrira.stcontrol.M2MBLEController;
import com.orhanobut.logger.Logger;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ID卡管理页面
 */
public class IDCardManageActivity extends BleBasicControlActivity {

    private static final String TAG = IDCardManageActivity.class.getSimpleName();

    /**
     * Backing list shared with the adapter built in init; updateView clears and refills this same
     * instance rather than replacing it, so the adapter keeps seeing the current rows.
     */
    private List<CardItem> cardItems = new ArrayList<>();

    private CardItemAdapter adapter;

    /**
     * Created in onCreate for the lock the controller holds, and opened and closed around every
     * read or write, so no method leaves it open.
     */
    private LockDocument lockDocument;

    private Dialog mBottomDialog;
    /**
     * Waiting dialog shown while the lock reads a new card; any add reply dismisses it.
     */
    private Dialog mRFIDDialog;

    /**
     * Card chosen for deletion; set only when the user confirms the delete prompt, and read when
     * the lock reports the delete result.
     */
    private CardItem cardItem;

    private Dialog editDialog;

    /**
     * Receives the lock's replies to the add, delete and reset commands sent from this screen and
     * updates the stored document and the list to match.
     */
    private final RFIDCtrlCallback rfidCtrlCallback = new RFIDCtrlCallback() {

        @Override
        public void onRunRFIDCard(boolean running) {

        }

        @Override
        public void onAddRFIDCard(M2MBLEController.RFIDAdd rfidAdd, String rf_id, int flash) {

            // The waiting dialog is closed first, whatever the outcome.
            dismissRFIDDialog();

            switch (rfidAdd){
                // The lock reports the slot (flash) it stored the new card in. The card is saved
                // under that slot with a default comment, the list is rebuilt, and the rename
                // dialog opens for the same slot. For example, flash 3 gives a row with ID 3 and
                // the default name until the user renames it.
                case ADD_RFID_SUCCESS:
                    Logger.t(TAG).d("flash : " + flash);
                    saveData(flash, getString(R.string.cn_idma_add_comment));
                    updateView();
                    showEditDialog(flash);
                    break;
                // Each failure case only shows its own message; nothing is written to the
                // document.
                case ADD_RFID_ERROR:
                    Msgboxutils.ShowErrorDialog(IDCardManageActivity.this,null,getString(R.string.cn_idma_add_error),new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    break;
                case ADD_RFID_TIME_OUT:
                    Msgboxutils.ShowErrorDialog(IDCardManageActivity.this,null,getString(R.string.cn_idma_add_time_out),new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    break;
                case ADD_RFID_EXIST:
                    Msgboxutils.ShowErrorDialog(IDCardManageActivity.this,null,getString(R.string.cn_idma_add_exist),new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    break;
                case ADD_RFID_NUM_OUT:
                    Msgboxutils.ShowErrorDialog(IDCardManageActivity.this,null,getString(R.string.cn_idma_add_num_out),new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    break;
            }
        }

        @Override
        public void onDeleteRFIDCard(boolean isSuccess) {
            if(isSuccess){
                // Uses the card stored in cardItem when the delete was confirmed, since the lock
                // sends no card ID. The local copy is only changed after the lock confirms it.
                deleData(cardItem.getCardID());
                updateView();
                Msgboxutils.ShowRightDialog(IDCardManageActivity.this,null,getString(R.string.cn_idma_del_success),new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
            }else {
                Msgboxutils.ShowErrorDialog(IDCardManageActivity.this,null,getString(R.string.cn_idma_del_error),new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
            }
        }

        @Override
        public void onResetRFIDCard(boolean isSuccess) {
            // A reset clears every card on the lock, so the whole RFID list is removed from the
            // document rather than one entry.
            if(isSuccess){
                deleAllData();
                updateView();
                Msgboxutils.ShowRightDialog(IDCardManageActivity.this,null,getString(R.string.cn_idma_reset_success),new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
            }else {
                Msgboxutils.ShowErrorDialog(IDCardManageActivity.this,null,getString(R.string.cn_idma_reset_error),new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
            }
        }
    };

    /**
     * Shared by the back, reset and add buttons and dispatched on the clicked view's ID.
     */
    private final View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.back:
                    finish();
                    break;
                case R.id.reset_button:
                    // Reset asks for confirmation first; the connection is checked when the user
                    // confirms, not when the button is pressed.
                    Msgboxutils.ShowPromptDialog(IDCardManageActivity.this, getString(R.string.cn_fpma_alarm), getString(R.string.cn_idma_reset_alarm), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if(!M2MBLEController.getController().isLockConnected()){
                                showDisconnect();
                            }else {
                                M2MBLEController.getController().rfidReset();
                            }
                        }
                    }, null);
                    break;
                case R.id.add_id_card:
                    Msgboxutils.ShowPromptDialog(IDCardManageActivity.this, getString(R.string.add_id_card_title), getString(R.string.add_id_card_tip), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if(!M2MBLEController.getController().isLockConnected()){
                                showDisconnect();
                            }else {
                                // The waiting dialog is opened before the add command is sent, so
                                // it is already showing when the reply arrives and dismisses it.
                                showRFIDDialog();
                                M2MBLEController.getController().rfidAdd();
                            }
                        }
                    }, null);
                    break;
            }
        }
    };

    @Override
    protected void bluetoothConnect() {
        // Keeps the base class's connect handling and adds a toast once the lock is connected.
        super.bluetoothConnect();
        Msgboxutils.showtoast(this, getString(R.string.cn_app_device_connect_success));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // init looks up views in this layout, so the content view must be set first.
        setContentView(R.layout.app_bar_idcard_manage);

        init();

        // Binds the document to the current user's database and the address of the lock held by
        // the controller; both GlobalParameter.userInfo and the controller's lock are dereferenced
        // here, so they must be set before this screen opens.
        lockDocument = new LockDocument(CouchDBClient.getInstance().getDatabase(GlobalParameter.userInfo.getUserDBId()),M2MBLEController.getController().getLock().getAddress());
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);

        // Reconnects on each resume if the link has dropped, then registers the callback so lock
        // replies are handled only while the screen is in the foreground.
        if(!M2MBLEController.getController().isLockConnected()){
            M2MBLEController.getController().lockConnect();
        }

        M2MBLEController.getController().addCallback(rfidCtrlCallback);
        // The list is rebuilt from the stored document, not read from the lock.
        updateView();
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);

        // Unregistering here means replies that arrive after pause no longer touch this screen's
        // dialogs or document.
        M2MBLEController.getController().removeCallback(rfidCtrlCallback);
    }

    /**
     * Rebuilds cardItems from the RFID list held in the document and tells the adapter to redraw.
     * A null or empty list leaves the rows empty.
     */
    private void updateView(){

        cardItems.clear();

        // Read-only access, so the document is closed without a commit.
        lockDocument.open(false);
        JSONArray jsonArray = lockDocument.getRfidList();
        lockDocument.close();

        if(jsonArray != null) {

            Logger.t(TAG).json(jsonArray.toString());

            if(jsonArray.length() > 0) {
                for (int i = 0 ; i < jsonArray.length() ; i++){
                    // An entry missing FLASH or COMMENT throws JSONException and is skipped, so
                    // the remaining entries still load.
                    try {
                        JSONObject jsonObject = (JSONObject) jsonArray.get(i);
                        int flash = jsonObject.getInt("FLASH");
                        String comment = jsonObject.getString("COMMENT");

                        // The stored COMMENT goes through hexStr2Utf8Str before display, and every
                        // row gets the same added-card icon.
                        CardItem item = new CardItem(M2MStringUtils.hexStr2Utf8Str(comment),flash, R.mipmap.id_added);
                        cardItems.add(item);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // updateView runs both from UI clicks and from lock callbacks, so the adapter notification
        // is posted to the UI thread.
        IDCardManageActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Drops one slot from the document after the lock confirms the delete; commit saves the change
     * before close, then the list is rebuilt.
     */
    private void deleData(int flash){
        lockDocument.open(false);
        lockDocument.removeRfid(flash);
        lockDocument.commit();
        lockDocument.close();
        updateView();
    }

    /**
     * Empties the whole RFID list in the document after a confirmed reset, with the same open,
     * commit, close order.
     */
    private void deleAllData(){
        lockDocument.open(false);
        lockDocument.removeRfidList();
        lockDocument.commit();
        lockDocument.close();
        updateView();
    }

    /**
     * Stores a newly added card under the slot the lock reported, with the given comment.
     */
    private void saveData(int flash, String comment){
        lockDocument.open(false);
        lockDocument.addRfid(flash, comment);
        lockDocument.commit();
        lockDocument.close();
        updateView();
    }

    /**
     * Renaming only changes the stored comment for the slot; no command is sent to the lock.
     */
    private void updateComment(final int flash, String comment){
        lockDocument.open(false);
        lockDocument.upDateRfidComment(flash, comment);
        lockDocument.commit();
        lockDocument.close();
        updateView();
    }

    /**
     * Rename dialog for one slot. It is shown before its window is sized, and tapping outside does
     * not close it, so the user is steered to enter a name.
     */
    private void showEditDialog(final int flash){
        editDialog = new Dialog(this, R.style.bottom_dialog);
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_edit_name, null);
        editDialog.setContentView(view);

        editDialog.show();
        Window dialogWindow = editDialog.getWindow();
        dialogWindow.setGravity(Gravity.CENTER);
        editDialog.setCanceledOnTouchOutside(false); // 外部点击不取消
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.alpha = 1f;
        // Measuring with zero specs (unspecified) gives the layout's natural height, which then
        // replaces the wrap-content height set above.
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

                // An empty name is refused with a toast and the dialog stays open; otherwise the
                // dialog closes and the name is saved under the same slot.
                if(edit.getText().length() < 1){
                    Msgboxutils.showtoast(IDCardManageActivity.this,getString(R.string.cn_fpma_edit_name));
                }else {
                    dismissEditDialog();
                    updateComment(flash,edit.getText().toString());
                }
            }
        });
    }

    private void dismissEditDialog(){
        if(editDialog != null && editDialog.isShowing()){
            editDialog.dismiss();
        }
    }

    /**
     * Bottom action sheet for one card, showing its ID with edit and delete actions; the card
     * passed in is captured by both listeners.
     */
    private void showBottomDialog(final CardItem cardItem){
        mBottomDialog = new Dialog(this, R.style.bottom_dialog);
        View bottomView = LayoutInflater.from(this).inflate(R.layout.dialog_rfid_edit, null);
        mBottomDialog.setContentView(bottomView);
        mBottomDialog.show();

        TextView name = (TextView) bottomView.findViewById(R.id.tv_dev_id);
        name.setText("ID : " + cardItem.getCardID());
        ImageView edit = (ImageView) bottomView.findViewById(R.id.img_dev_edit);
        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissBottomDialog();
                // The card's ID is used as its slot, so renaming works even while the lock is
                // disconnected.
                showEditDialog(cardItem.getCardID());
            }
        });
        ImageView del = (ImageView) bottomView.findViewById(R.id.img_dev_del);
        del.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissBottomDialog();
                // Delete checks the connection before asking for confirmation, unlike rename.
                if(!M2MBLEController.getController().isLockConnected()){
                    showDisconnect();
                }else {
                    Msgboxutils.ShowPromptDialog(IDCardManageActivity.this, getString(R.string.cn_fpma_alarm), getString(R.string.cn_idma_edit_delete) + "\nID : " + cardItem.getCardID() + " , 名称 ： " + cardItem.getCardName(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Stored before the command is sent so that onDeleteRFIDCard knows
                            // which card the lock removed.
                            IDCardManageActivity.this.cardItem = cardItem;
                            M2MBLEController.getController().rfidDelete(cardItem.getCardID());
                        }
                    }, null);
                }
            }
        });

        Window dialogWindow = mBottomDialog.getWindow();
        dialogWindow.setGravity(Gravity.BOTTOM);
        dialogWindow.setWindowAnimations(R.style.bottom_dialogstyle);
        mBottomDialog.setCanceledOnTouchOutside(true); // 外部点击取消
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        // Full width across the bottom; the height is then replaced by the measured height of the
        // layout.
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        lp.alpha = 1f;
        bottomView.measure(0, 0);
        lp.height = bottomView.getMeasuredHeight();
        dialogWindow.setAttributes(lp);
    }

    private void dismissBottomDialog(){
        if(mBottomDialog != null && mBottomDialog.isShowing()){
            mBottomDialog.dismiss();
        }
    }

    /**
     * Centred waiting dialog shown while the lock waits for a card. Tapping outside closes it
     * without cancelling the add command.
     */
    private void showRFIDDialog(){
        mRFIDDialog = new Dialog(this, R.style.bottom_dialog);
        View bottomView = LayoutInflater.from(this).inflate(R.layout.dialog_rfid, null);
        mRFIDDialog.setContentView(bottomView);
        mRFIDDialog.show();

        Window dialogWindow = mRFIDDialog.getWindow();
        dialogWindow.setGravity(Gravity.CENTER);
        dialogWindow.setWindowAnimations(R.style.bottom_dialogstyle);
        mRFIDDialog.setCanceledOnTouchOutside(true); // 外部点击取消
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.alpha = 1f;
        bottomView.measure(0, 0);
        lp.height = bottomView.getMeasuredHeight();
        dialogWindow.setAttributes(lp);
    }

    /**
     * Guarded so a reply that arrives after the dialog has already closed, or before it was ever
     * created, does nothing.
     */
    private void dismissRFIDDialog(){
        if(mRFIDDialog != null && mRFIDDialog.isShowing()){
            mRFIDDialog.dismiss();
        }
    }

    /**
     * Confirming the error dialog tries to reconnect, but only if the lock is still disconnected
     * at that moment.
     */
    private void showDisconnect(){
        Msgboxutils.ShowErrorDialog(this, null, getString(R.string.cn_fpma_disconnect), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (!M2MBLEController.getController().isLockConnected()) {
                    M2MBLEController.getController().lockConnect();
                }
            }
        });
    }

    /**
     * Wires the toolbar, the card list and the three buttons. The adapter is built on cardItems,
     * so the rows updateView writes there appear after notifyDataSetChanged.
     */
    private void init(){

        Toolbar toolbar = (Toolbar) findViewById(R.id.id_card_toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        adapter = new CardItemAdapter(this,R.layout.card_item,cardItems);
        ListView listView = (ListView) findViewById(R.id.id_card_list);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes cardItems directly, because the adapter is built on the
                // same list.
                showBottomDialog(cardItems.get(position));
            }
        });

        AddFloatingActionButton add_id_card = (AddFloatingActionButton) findViewById(R.id.add_id_card);
        add_id_card.setOnClickListener(onClickListener);

        Button reSet = (Button) findViewById(R.id.reset_button);
        reSet.setOnClickListener(onClickListener);

        ImageButton back = (ImageButton) findViewById(R.id.back);
        back.setOnClickListener(onClickListener);
    }
}
