/*
 * Shows how many RFID cards, fingerprints and unusable mkey entries the stored lock document holds
 * for the lock the BLE controller points at, and factory-resets that lock on request. onResume
 * registers this activity as the controller's callback and fills the counts through upDateView;
 * onPause unregisters it. Submit, allowed only when the mkey count is zero, opens a fresh
 * connection. The CONN_OK callback then calls resetDevice, and onFactoryDataReset passes the
 * outcome to deleData, which deletes the lock and log documents. Error callbacks close the wait
 * dialog and show a message; several of them then open showDialog, whose confirm button runs
 * deleData(true) without a device reset.
 */
package com.norrira.ddzm.ui.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.norrira.androidutils.dialog.Msgboxutils;
import com.norrira.callbacks.BasicCtrlCallback;
import com.norrira.couchdb.CouchDBClient;
import com.norrira.couchdb.M2MDatabase;
import com.norrira.couchdb.norrira.LockDocument;
import com.norrira.couchdb.norrira.LogDocument;
import com.norrira.couchdb.norrira.LogDocumentQuery;
import com.norrira.ddzm.R;
import com.norrira.ddzm.utils.app.GlobalParameter;
import com.norrira.stcontrol.M2MBLEController;
import com.orhanobut.logger.Logger;
import com.umeng.analytics.MobclickAgent;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

public class DeviceSetActivity extends BleActivity implements BasicCtrlCallback {
    private static final String TAG = DeviceSetActivity.class.getSimpleName();
    /**
     * Count labels filled by upDateView each time the activity resumes and after a successful
     * delete.
     */
    private TextView mkeyNum, IDNum, fingerNum;

    /**
     * Latest dialog built by showDialog; dismissDialog only closes it while it is showing.
     */
    private Dialog mDialog;

    /**
     * Number of mkey entries whose USABLE flag is false, recomputed by upDateView; submit starts a
     * reset only while it is zero.
     */
    private int mkeyAllocateNum = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transfer_admin);

        ImageButton back = (ImageButton) findViewById(R.id.back);
        back.setOnClickListener(onClickListener);

        Button mkeyBtn = (Button) findViewById(R.id.lookup_mkey);
        mkeyBtn.setOnClickListener(onClickListener);

        Button IDCardBtn = (Button) findViewById(R.id.lookup_rfid);
        IDCardBtn.setOnClickListener(onClickListener);

        Button fingerBtn = (Button) findViewById(R.id.lookup_fingerprint);
        fingerBtn.setOnClickListener(onClickListener);

        Button submit = (Button) findViewById(R.id.submit_button);
        submit.setOnClickListener(onClickListener);

        mkeyNum = (TextView) findViewById(R.id.mkey_total);
        IDNum = (TextView) findViewById(R.id.rfid_total);
        fingerNum = (TextView) findViewById(R.id.fingerprint_total);

    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // The controller may be absent, so callback registration is skipped in that case, while
        // upDateView below still reads the lock from it.
        if(M2MBLEController.getController() !=null) {
            M2MBLEController.getController().addCallback(this);
        }
        upDateView();
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        // Unregistering here means BLE events that arrive while the activity is paused are not
        // delivered to this screen.
        if(M2MBLEController.getController() !=null) {
            M2MBLEController.getController().removeCallback(this);
        }
    }

    private final View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.back:
                    finish();
                    break;
                case R.id.submit_button:
                        // A non-zero count blocks the reset; the error dialog's button opens the
                        // mkey management screen instead.
                        if(mkeyAllocateNum == 0){
                            // An existing connection is dropped first so that lockConnect produces
                            // a new onLockConnected(CONN_OK), which is what triggers resetDevice.
                            // The wait dialog is shown before connecting so that any callback can
                            // dismiss it.
                            if (M2MBLEController.getController().isLockConnected()) {
                                M2MBLEController.getController().lockDisconnect();
                                showWaitDialog();
                                M2MBLEController.getController().lockConnect();
                            } else {
                                showWaitDialog();
                                M2MBLEController.getController().lockConnect();
                            }
                        }else{
                            Msgboxutils.ShowErrorDialog(DeviceSetActivity.this, null, getString(R.string.cn_mda_del_alarm), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    startActivity(new Intent(DeviceSetActivity.this,MKeyManageInfoActivity.class));
                                }
                            });
                        }



                    break;
                case R.id.lookup_mkey:
                    startActivity(new Intent(DeviceSetActivity.this,MKeyManageInfoActivity.class));
                    break;
                case R.id.lookup_rfid:
                    startActivity(new Intent(DeviceSetActivity.this,IDCardManageInfoActivity.class));
                    break;
                case R.id.lookup_fingerprint:
                    startActivity(new Intent(DeviceSetActivity.this,FingerPrintManageInfoActivity.class));
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Button listener for error dialogs that should only close.
     */
    private DialogInterface.OnClickListener onClickListener_dialog = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {

        }
    };

    /**
     * Button listener for error dialogs that go on to offer local deletion through showDialog.
     */
    private DialogInterface.OnClickListener onClickListener_dialog_show = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            showDialog();
        }
    };

    @Override
    public void onTimeSynced() {

    }

    @Override
    public void onNoActionDisconnect() {
        // A disconnect that nothing initiated only needs the wait dialog removed.
        dismissWaitDialog();


    }

    @Override
    public void onLockStateChanged() {

    }

    @Override
    public void onLockScanning() {

    }

    @Override
    public void onAdminPasswdModified(M2MBLEController.ModPwdState modPwdState) {

    }

    @Override
    public void onBluetoothDisabled() {
        Logger.t(TAG).d("onBluetoothDisabled");
        dismissWaitDialog();
        Msgboxutils.ShowErrorDialog(DeviceSetActivity.this, null,getString(R.string.cn_app_device_disabled) , onClickListener_dialog);

    }

    @Override
    public void onCommunicationError(M2MBLEController.CommError commError) {
        Logger.t(TAG).d("M2MBLEController.CommError : " + commError);
        dismissWaitDialog();
        // Sending commands too fast and command timeouts only inform the user; any other error
        // also offers local deletion.
        switch (commError) {
            case CMD_SENT_TOO_FAST:
                Msgboxutils.ShowErrorDialog(DeviceSetActivity.this, null,getString(R.string.cn_app_device_action_tofast) , onClickListener_dialog);
                break;
            case CMD_TIMEOUT:
                Msgboxutils.ShowErrorDialog(DeviceSetActivity.this, null, getString(R.string.cn_app_device_timeout), onClickListener_dialog);
                break;
            default:
                Msgboxutils.ShowErrorDialog(DeviceSetActivity.this, null, getString(R.string.cn_app_device_error), onClickListener_dialog_show);
                break;
        }
    }

    @Override
    public void onDeviceInDfuMode() {

    }

    @Override
    public void onDeviceOutofRange() {
        Logger.t(TAG).d("onDeviceOutofRange");
        dismissWaitDialog();
        Msgboxutils.ShowErrorDialog(DeviceSetActivity.this, null, getString(R.string.cn_app_device_out), onClickListener_dialog_show);
    }

    @Override
    public void onFactoryDataReset(boolean success) {
        // The reset result decides in deleData whether the stored data is deleted or a failure
        // dialog is shown.
        dismissWaitDialog();
        deleData(success);
    }

    @Override
    public void onLockConnected(M2MBLEController.ConnState connState) {
        Logger.t(TAG).d("M2MBLEController.ConnState : " + connState);
        switch (connState) {
            case CONN_OK:
                // connected: reset the lock, result arrives in onFactoryDataReset
                M2MBLEController.getController().resetDevice();
                break;
            case MKEY_ERROR:
                dismissWaitDialog();
                // MKEY_ERROR, BLE_ERROR and UNKNOWN_ERROR each end the wait and lead to the
                // local-deletion offer after the message.
                Msgboxutils.ShowErrorDialog(DeviceSetActivity.this, null, getString(R.string.cn_app_modify_pw_error), onClickListener_dialog_show);
                break;
            case BLE_ERROR:
                dismissWaitDialog();
                Msgboxutils.ShowErrorDialog(DeviceSetActivity.this, null, getString(R.string.cn_app_device_error), onClickListener_dialog_show);
                break;
            case UNKNOWN_ERROR:
                dismissWaitDialog();
                Msgboxutils.ShowErrorDialog(DeviceSetActivity.this, null, getString(R.string.cn_app_device_error), onClickListener_dialog_show);
                break;
        }
    }

    @Override
    public void onLockConnecting() {

    }

    @Override
    public void onLockConnTimeout() {
        Logger.t(TAG).d("onLockConnTimeout");
        dismissWaitDialog();
        //提示，超时
        Msgboxutils.ShowErrorDialog(DeviceSetActivity.this, null, getString(R.string.cn_app_device_connect_timeout), onClickListener_dialog_show);
    }

    @Override
    public void onLockDisconnected() {
        // deleData disconnects on purpose, so this also covers the wait dialog after a reset.
        dismissWaitDialog();
    }


    /**
     * Reads the lock document, whose id is the controlled lock's address, from the current user's
     * database, opened with false and closed before the views are touched. A null list displays as
     * 0.
     */
    private void upDateView(){
        M2MDatabase db = CouchDBClient.getInstance().getDatabase(GlobalParameter.userInfo.getUserDBId());
        LockDocument lockDocument = new LockDocument(db, M2MBLEController.getController().getLock().getAddress());
        lockDocument.open(false);
        JSONArray jsonArrayMkey = lockDocument.getmKeyList();
        JSONArray jsonArrayRfid  = lockDocument.getRfidList();
        JSONArray jsonArrayFinger  = lockDocument.getFingerprintList();
        lockDocument.close();


        if(jsonArrayFinger ==null){
            fingerNum.setText("0");
        }else
            fingerNum.setText(""+jsonArrayFinger.length());

        if(jsonArrayRfid ==null){
            IDNum.setText("0");
        }else
            IDNum.setText(""+jsonArrayRfid.length());

        // Reset before counting so that a second refresh does not add to the previous total.
        mkeyAllocateNum =0;
        if (jsonArrayMkey !=null){
            for(int i=0;i<jsonArrayMkey.length();i++) {
                try {
                    // Example: entries with USABLE true, false, false give a count of 2. An entry
                    // where getBoolean throws is logged and skipped, so it is not counted.
                    if(jsonArrayMkey.getJSONObject(i).getBoolean("USABLE") == false)
                        mkeyAllocateNum++;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        mkeyNum.setText(""+mkeyAllocateNum);


    }
    /**
     * Builds a centred confirmation dialog from the unbind layout. Cancel only closes it; confirm
     * closes it and runs deleData(true), which removes local records even though no reset
     * succeeded.
     */
    private void showDialog() {
        mDialog = new Dialog(DeviceSetActivity.this, R.style.bottom_dialog);
        View bottomView = LayoutInflater.from(this).inflate(R.layout.dialog_unbing_device_alarm, null);
        mDialog.setContentView(bottomView);
        mDialog.show();

        TextView cancel = (TextView) bottomView.findViewById(R.id.tv_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissDialog();
            }
        });
        TextView del = (TextView) bottomView.findViewById(R.id.tv_ensure);
        del.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissDialog();
                deleData(true);
            }
        });
        // Window settings are applied after show(), once the dialog window exists.
        Window dialogWindow = mDialog.getWindow();
        dialogWindow.setGravity(Gravity.CENTER);
        dialogWindow.setWindowAnimations(R.style.bottom_dialogstyle);//添加动画
        // Touching outside does not close it, so one of its two buttons must be used.
        mDialog.setCanceledOnTouchOutside(false);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes(); // 获取对话框当前的参数值
        // The width fills the screen. The height is set to MATCH_PARENT but then replaced by the
        // view's measured height, so the dialog ends up as tall as its content.
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        lp.alpha = 1.0f; // 透明度
        bottomView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        lp.height = bottomView.getMeasuredHeight();
        dialogWindow.setAttributes(lp);
    }
    private void dismissDialog(){
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    private void deleData(boolean success){
        // The lock is disconnected whatever the outcome, so a later submit starts from a clean
        // connection.
        if (M2MBLEController.getController().isLockConnected()) {
            M2MBLEController.getController().lockDisconnect();
        }
        if(success){
            // The lock document is deleted by id, which is the lock's address.
            CouchDBClient.getInstance().getDatabase(GlobalParameter.userInfo.getUserDBId()).deleteDoc(M2MBLEController.getController().getLock().getAddress());
            // Collecting the ids in a set means each log document is deleted at most once, even if
            // the query returns the same log twice.
            Set<String> logSet = new HashSet<>();
            // delete lock log
            M2MDatabase db = CouchDBClient.getInstance().getDatabase(GlobalParameter.userInfo.getUserDBId());
            LogDocumentQuery query = new LogDocumentQuery(db);
            // The query returns all log documents in the user's database; matching is done below
            // by opening each one.
            List<LogDocument> list = query.exec();

            for (LogDocument doc : list) {
                doc.open(false);
                if (M2MBLEController.getController().getLock().getAddress().equals(doc.getLockId())) {
                    // The log document id is rebuilt as lockId + "_" + logId; for example lock
                    // "L1" with log "7" gives "L1_7".
                    logSet.add(doc.getLockId() + "_" + doc.getLogId());
                }
                doc.close();
            }
            for (String log_id : logSet) {
                CouchDBClient.getInstance().getDatabase(GlobalParameter.userInfo.getUserDBId()).deleteDoc(log_id);
            }
            // Recounts after deletion; the lock document was just deleted, so the counts reflect
            // whatever is left after the delete.
            upDateView();
            // Confirming the success dialog closes this screen.
            Msgboxutils.ShowRightDialog(DeviceSetActivity.this, null,getString(R.string.cn_mkma_user_del_success), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
        }else{
            // After a failed reset, the dialog's button offers local deletion through showDialog.
            Msgboxutils.ShowErrorDialog(DeviceSetActivity.this, null,getString(R.string.cn_mkma_user_del_error), onClickListener_dialog_show);
        }
    }
}
