/*
 * Shows the access log of the connected lock: records read from the lock over BLE are merged into
 * the user's CouchDB database and listed by descending log id, with optional filters. On resume it
 * registers logCtrlCallback, loads this lock's stored logs into mBackupList and asks the lock for
 * records starting at the highest stored log id. onLogRead labels each record with a command name,
 * a key holder name and a key uuid, writes it as a LogDocument, and then reloads. The three filter
 * dialogs write their choices into the shared selectData object, and upDateData applies them to
 * mBackupList to fill mUpdateList, which backs the list adapter.
 */
package com.norrira.ddzm.ui.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.norrira.androidutils.dialog.Msgboxutils;
import com.norrira.androidutils.utlis.M2MStringUtils;
import com.norrira.callbacks.LogCtrlCallback;
import com.norrira.couchdb.CouchDBClient;
import com.norrira.couchdb.M2MDatabase;
import com.norrira.couchdb.norrira.LockDocument;
import com.norrira.couchdb.norrira.LogDocument;
import com.norrira.couchdb.norrira.LogDocumentQuery;
import com.norrira.ddzm.R;
import com.norrira.ddzm.ui.adapter.LogItemAdapter;
import com.norrira.ddzm.utils.app.GlobalParameter;
import com.norrira.stcontrol.M2MBLEController;
import com.norrira.stcontrol.M2MBLEController.CmdType;
import com.norrira.stcontrol.M2MBLEMessage;
import com.norrira.stcontrol.M2MLog;
import com.orhanobut.logger.Logger;
import com.umeng.analytics.MobclickAgent;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds on BleBasicControlActivity. The overrides of bluetoothConnect, timeSynced,
 * noActionDisconnect and bluetoothDisconnect first call the base class and then add their own
 * toast, dialog or progress handling.
 */
public class LoglistActivity extends BleBasicControlActivity {

    private final static String TAG = LoglistActivity.class.getSimpleName();

    /**
     * Keys into selectData. TIME_START and TIME_END hold millisecond bounds, OPERATOR holds the
     * typed operator text and TYPE holds a CmdType. Each IS_*_CHECKED flag says whether its filter
     * is currently on.
     */
    private static final String TIME_START = "timeStart";
    private static final String TIME_END = "timeEnd";
    private static final String IS_TIME_CHECKED = "isTimeChecked";
    private static final String OPERATOR = "operator";
    private static final String IS_OPERATEOR_CHECKED = "isOperatorChecked";
    private static final String TYPE = "type";
    private static final String IS_TYPE_CHECKED = "isTypeChecked";
    /**
     * Prefixes for the keys of the three name maps, with the numeric id appended, so PIN 5 becomes
     * "mkey5". getLocalData and the three lookup methods must build keys with the same prefix, or
     * every lookup falls back to the unknown-user text.
     */
    private static final String FINGER_TAG = "finger";
    private static final String RFID_TAG = "rfid";
    private static final String MKEY_TAG = "mkey";
    /**
     * Filter state. Because the field is static, it is shared by every instance of this activity
     * and outlives any one of them. onCreate resets only the three flags, so stale bounds,
     * operator or type stay stored but are ignored until their flag is set again.
     */
    private static final JSONObject selectData = new JSONObject();
    /**
     * Every stored log of the current lock, rebuilt by upDateLocalData and sorted by descending
     * mLogId. Index 0 therefore holds the highest id, which onResume passes to logRead.
     */
    private final ArrayList<M2MLog> mBackupList = new ArrayList<>();
    /**
     * The filtered subset that the adapter displays. upDateView refills this same list and
     * notifies the adapter instead of assigning a new list to the field.
     */
    private final ArrayList<M2MLog> mUpdateList = new ArrayList<>();
    /**
     * References to the most recently shown filter dialogs, kept so the dismiss helpers can close
     * them. Each show method creates a new dialog and overwrites its reference.
     */
    private Dialog opertorDialog;
    private Dialog typeDialog;
    private Dialog timeDialog;

    /**
     * Header labels and icons of the three filter buttons. Setting a filter switches its icon to
     * the dark variant and puts the choice into the label; cancelling restores the default text
     * and icon.
     */
    private TextView timeTextView;
    private TextView operateTextView;
    private TextView typeTextView;
    private ImageView timeImageView;
    private ImageView operateImageView;
    private ImageView typeImageView;
    /**
     * Assigned in showSelectTime and read by the OK listener of the same dialog.
     */
    private DatePicker datepickerStart;
    private DatePicker datepickerEnd;

    private LogItemAdapter logAdapter;
    /**
     * Name maps from a prefixed key id to a decoded comment, rebuilt by getLocalData and read by
     * getmKeyComment, getFingerComment and getRfid.
     */
    private JSONObject mkeyLogJson = new JSONObject();
    private JSONObject rfidLogJson = new JSONObject();
    private JSONObject fingerLogJson = new JSONObject();
    private ProgressBar progressBar;
    /**
     * Single click handler for the five header views that init registers, dispatching on view id.
     */
    private final OnClickListener onClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.logListBack:
                    finish();
                    break;
                case R.id.syncTime:
                    // Time sync needs a live link. When there is none, an error dialog appears
                    // instead, and its button retries the connection.
                    if (M2MBLEController.getController().isLockConnected()) {
                        showSyncTime();
                    } else {
                        showDisconnect();
                    }
                    break;
                case R.id.filterbytime:
                    showSelectTime();
                    break;
                case R.id.filterbyoperator:
                    showSelectOperater();
                    break;
                case R.id.filterbyoperation:
                    showSelectType();
                    break;

                default:
                    break;
            }
        }
    };
    /**
     * Receives log results from the BLE controller. It is added in onResume and removed in
     * onPause, so results arrive only while this screen is in the foreground.
     */
    private final LogCtrlCallback logCtrlCallback = new LogCtrlCallback() {

        @Override
        public void onLogRead(List<M2MLog> log_list) {
            Logger.t(TAG).d("debug: onLogRead invoked, log list len: " + log_list.size());
            // Logs go into the current user's database, the same one upDateLocalData later
            // queries.
            M2MDatabase db = CouchDBClient.getInstance().getDatabase(GlobalParameter.userInfo.getUserDBId());
            for (M2MLog m2MLog : log_list) {
                // A log that fails is skipped; the rest of the batch is still stored.
                try {
                    // The comment lookups rely on the name maps that getLocalData filled in
                    // onCreate. A key whose name was added after that still resolves to the
                    // unknown-user text.
                    m2MLog.mCmdComment = getCmdComment(m2MLog.mCmdType);
                    m2MLog.mKeyComment = getKeyComment(m2MLog);
                    // The document id joins the lock address and log id, so the same record read
                    // twice maps to the same document.
                    String doc_id = genLogId(M2MBLEController.getController().getLock().getAddress(), m2MLog.mLogId);
                    // Only ids in the mKey range get a computed uuid. For every other id the value
                    // is null.
                    m2MLog.mKeyUuid = getKeyUuid(m2MLog.mKeyId);
                    LogDocument logDocument = new LogDocument(db, doc_id);
                    logDocument.open(true);
                    logDocument.setLockId(M2MBLEController.getController().getLock().getAddress());
                    logDocument.setLogId(m2MLog.mLogId);
                    logDocument.setCmdType(m2MLog.getCmdID());
                    logDocument.setTimeStamp(m2MLog.mTimeStp);
                    logDocument.setKeyId(m2MLog.mKeyId);
                    // For key id 1 a fixed constant is stored in place of the uuid computed above.
                    if (1 == m2MLog.mKeyId) {
                        logDocument.setKeyUuid("00000000000000000000000000000000");
                    } else {
                        logDocument.setKeyUuid(m2MLog.mKeyUuid);
                    }

                    logDocument.setKeyComment(m2MLog.mKeyComment);
                    logDocument.setOrigLog(m2MLog.mOrigLog);
                    logDocument.setLogId(m2MLog.mLogId);
                    // Commit writes the fields, and close is called on each successful pass. If an
                    // exception occurs before it, the loop moves on to the next record.
                    logDocument.commit();
                    logDocument.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Runs once after the whole batch. Reloading from the database puts the new records
            // into the list together with the older ones and reapplies the current filters.
            dismissWaitDialog();
            upDateLocalData();

        }

        @Override
        public void onLogReadTimeout() {
            Logger.t(TAG).d("onLogReadTimeout");
            // On a timeout nothing is written, so the list keeps whatever upDateLocalData last
            // loaded.
            progressBar.setVisibility(View.INVISIBLE);
            dismissWaitDialog();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_loglist);
        // init binds the header views first; the adapter, filter reset and name maps below depend
        // on that.
        init();
        logAdapter = new LogItemAdapter(this, mUpdateList);
        // The adapter is given the lock object that is current when the activity is created.
        logAdapter.setDevice(M2MBLEController.getController().getLock());

        ListView logListView = (ListView) findViewById(R.id.logListView);
        logListView.setAdapter(logAdapter);

        try {
            // Starts every screen with all three filters off. Only the flags are reset, so stale
            // values kept in the static selectData stay unused.
            selectData.put(IS_TIME_CHECKED, false);
            selectData.put(IS_OPERATEOR_CHECKED, false);
            selectData.put(IS_TYPE_CHECKED, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The name maps are built only here, before onResume first reads logs, so onLogRead can
        // resolve names.
        getLocalData();

    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // Registered on every resume and paired with removeCallback in onPause, so the controller
        // never holds this callback while the activity is paused.
        M2MBLEController.getController().addCallback(logCtrlCallback);

        if (!M2MBLEController.getController().isLockConnected()) {
            // Starts a connection if none is up. Connect results come back through the base-class
            // hooks overridden below.
            M2MBLEController.getController().lockConnect();
        }
        // Loads stored logs before asking the lock, so mBackupList.get(0) holds the highest stored
        // log id when the read request is built.
        upDateLocalData();

        // Connection state is read again. If the link is not up yet, no read is sent on this
        // resume.
        if (M2MBLEController.getController().isLockConnected()) {
            showWaitDialog();
            // With no stored logs the read starts at 0. Otherwise it starts at the highest stored
            // id: stored ids 7, 5 and 3 sort to 7, 5, 3, so logRead(7) is sent.
            if (mBackupList.size() < 1) {
                M2MBLEController.getController().logRead(0);
            } else {
                M2MBLEController.getController().logRead(mBackupList.get(0).mLogId);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        // Unregisters the log callback so later results are not delivered to a paused activity.
        M2MBLEController.getController().removeCallback(logCtrlCallback);
    }

    /**
     * Looks up the header views and attaches the shared click handler. It must run after
     * setContentView, because each findViewById searches that layout.
     */
    private void init() {
        TextView sync = (TextView) findViewById(R.id.syncTime);
        ImageButton back = (ImageButton) findViewById(R.id.logListBack);
        LinearLayout timeCheckBtn = (LinearLayout) findViewById(R.id.filterbytime);
        LinearLayout operateCkechBtn = (LinearLayout) findViewById(R.id.filterbyoperator);
        LinearLayout typeCheckBtn = (LinearLayout) findViewById(R.id.filterbyoperation);

        sync.setOnClickListener(onClickListener);
        back.setOnClickListener(onClickListener);
        timeCheckBtn.setOnClickListener(onClickListener);
        operateCkechBtn.setOnClickListener(onClickListener);
        typeCheckBtn.setOnClickListener(onClickListener);


        timeTextView = (TextView) findViewById(R.id.filterbytimeText);
        operateTextView = (TextView) findViewById(R.id.filterbyoperatorText);
        typeTextView = (TextView) findViewById(R.id.filterbyoperationText);
        timeImageView = (ImageView) findViewById(R.id.filterbytimeImg);
        operateImageView = (ImageView) findViewById(R.id.filterbyoperatorImg);
        typeImageView = (ImageView) findViewById(R.id.filterbyoperationImg);
        progressBar = (ProgressBar) findViewById(R.id.syncprogress);
        // The progress bar is hidden on start. onLogReadTimeout and timeSynced also hide it.
        progressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Rebuilds the three name maps from the lock's document. Each run starts from fresh objects,
     * so names removed from the lock do not linger.
     */
    private void getLocalData() {
        mkeyLogJson = new JSONObject();
        rfidLogJson = new JSONObject();
        fingerLogJson = new JSONObject();
        M2MDatabase db = CouchDBClient.getInstance().getDatabase(GlobalParameter.userInfo.getUserDBId());
        LockDocument lockDocument = new LockDocument(db,
                M2MBLEController.getController().getLock().getAddress());
        // The document is opened with false and closed as soon as the three arrays have been
        // fetched. All further work uses those arrays.
        lockDocument.open(false);
        JSONArray jsonArrayMkey = lockDocument.getmKeyList();
        JSONArray jsonArrayRfid = lockDocument.getRfidList();
        JSONArray jsonArrayFinger = lockDocument.getFingerprintList();
        lockDocument.close();

        // A missing list is skipped, leaving that map empty, so later lookups fall back to the
        // unknown-user text.
        if (jsonArrayMkey != null) {
            for (int i = 0; i < jsonArrayMkey.length(); i++) {
                try {
                    JSONObject jsonObject = jsonArrayMkey.getJSONObject(i);
                    // Only mKey entries whose USABLE flag is false are mapped. An entry with
                    // USABLE true gets no name here.
                    if (!jsonObject.getBoolean("USABLE")) {
                        // Example: an entry with PIN 4 is stored under "mkey4", with its COMMENT
                        // decoded from hex to UTF-8. A bad entry only loses that one name, because
                        // the catch is inside the loop.
                        mkeyLogJson.put(MKEY_TAG + jsonObject.getInt("PIN"),
                                M2MStringUtils.hexStr2Utf8Str(jsonObject.getString("COMMENT")));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        if (jsonArrayFinger != null) {
            for (int i = 0; i < jsonArrayFinger.length(); i++) {
                try {
                    JSONObject jsonObject = jsonArrayFinger.getJSONObject(i);
                    // Fingerprint names are keyed by ID with no USABLE check. getFingerComment
                    // looks them up with the log's mFingerprintId.
                    fingerLogJson.put(FINGER_TAG + jsonObject.getInt("ID"),
                            M2MStringUtils.hexStr2Utf8Str(jsonObject.getString("COMMENT")));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        if (jsonArrayRfid != null) {
            for (int i = 0; i < jsonArrayRfid.length(); i++) {
                try {
                    JSONObject jsonObject = jsonArrayRfid.getJSONObject(i);
                    // RFID names are keyed by the FLASH field. getRfid looks them up with the
                    // log's mRfidFlash.
                    rfidLogJson.put(RFID_TAG + jsonObject.getInt("FLASH"),
                            M2MStringUtils.hexStr2Utf8Str(jsonObject.getString("COMMENT")));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // Dumps the three maps to the log for inspection; the result is not used further.
        Logger.t(TAG).json(mkeyLogJson.toString());
        Logger.t(TAG).json(rfidLogJson.toString());
        Logger.t(TAG).json(fingerLogJson.toString());

    }

    @Override
    protected void bluetoothConnect() {
        // The base class handles the connection first; this override only adds a success toast.
        super.bluetoothConnect();
        Msgboxutils.showtoast(this, getString(R.string.cn_app_device_connect_success));
    }

    @Override
    protected void timeSynced() {
        super.timeSynced();
        // Hides the progress bar and confirms the sync. The dialog's button does nothing beyond
        // closing it.
        progressBar.setVisibility(View.INVISIBLE);
        Msgboxutils.ShowRightDialog(this, null, getString(R.string.cn_lla_sync_success), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
    }

    @Override
    protected void noActionDisconnect() {
        super.noActionDisconnect();
        // After the base handling of an idle disconnect, a prompt is shown. Its positive button
        // reconnects to the lock.
        Msgboxutils.ShowPromptDialog(this, null, getString(R.string.cn_app_device_action_timeout), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                M2MBLEController.getController().lockConnect();
            }
        }, null);
    }

    @Override
    protected void bluetoothDisconnect() {
        super.bluetoothDisconnect();
        // Closes the wait dialog that onResume may have opened, because no log result can arrive
        // over a dropped link.
        dismissWaitDialog();
    }

    /**
     * Replaces the displayed rows with a copy of the given list. Callers may pass mBackupList
     * itself, which is why the items are copied into mUpdateList rather than the lists being
     * swapped.
     */
    private void upDateView(List<M2MLog> log) {
        mUpdateList.clear();
        for (M2MLog logItem : log) {
            mUpdateList.add(logItem);
        }
        // Re-sorts by descending log id. Filter results already keep that order because each
        // filter preserves input order.
        Collections.sort(mUpdateList, new LogComparator());
        logAdapter.notifyDataSetChanged();
        Logger.t(TAG).d("mUpdateList.size() : " + mUpdateList.size());
    }

    /**
     * Reloads every log for the current lock from the database and then reapplies the filters. The
     * list is cleared first so repeated calls do not add duplicates.
     */
    private void upDateLocalData() {
        mBackupList.clear();
        M2MDatabase db = CouchDBClient.getInstance().getDatabase(GlobalParameter.userInfo.getUserDBId());
        LogDocumentQuery query = new LogDocumentQuery(db);
        List<LogDocument> list = query.exec();
        for (LogDocument doc : list) {
            // Each document is opened before it is read and closed whether or not it matches the
            // lock.
            doc.open(false);
            // Keeps only documents whose lock id equals the connected lock's address. Logs stored
            // for other locks stay in the database but are not shown.
            if (M2MBLEController.getController().getLock().getAddress()
                    .equals(doc.getLockId())) {
                M2MLog log = new M2MLog(doc.getLogId(),
                        doc.getTimeStamp(),
                        doc.getKeyId(),
                        doc.getKeyUuid(),
                        doc.getKeyComment(),
                        doc.getCmdType());
                mBackupList.add(log);
            }
            doc.close();
        }

        Logger.t(TAG).d("mBackupList.size() : " + mBackupList.size());
        // The sort establishes the invariant that mBackupList.get(0) has the highest mLogId.
        Collections.sort(mBackupList, new LogComparator());
        upDateData();
    }

    /**
     * Reads the three filter flags and runs the one of eight branches that matches their
     * combination. Every branch ends by calling upDateView.
     */
    private void upDateData() {
        boolean isTimeChecked = false;
        boolean isOperatorChecked = false;
        boolean isTypeChecked = false;

        // If a flag cannot be read, it and any flags not yet read stay false, so a failure here
        // can only narrow or drop the filtering.
        try {
            isTimeChecked = selectData.getBoolean(IS_TIME_CHECKED);
            isOperatorChecked = selectData.getBoolean(IS_OPERATEOR_CHECKED);
            isTypeChecked = selectData.getBoolean(IS_TYPE_CHECKED);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // All three filters on. The bounds, operator and type were stored by the dialogs when
        // their flags were set.
        if (isOperatorChecked && isTimeChecked && isTypeChecked) {

            try {
                long timeStart = selectData.getLong(TIME_START);
                long timeend = selectData.getLong(TIME_END);
                String operate = selectData.getString(OPERATOR);
                // The stored object is cast back to CmdType, the value the type dialog put under
                // TYPE.
                M2MBLEController.CmdType type = (M2MBLEController.CmdType) selectData.get(TYPE);
                filterTime_Operater_Type(mBackupList, type, operate, timeStart, timeend);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else if (isOperatorChecked && !isTimeChecked && !isTypeChecked) {
            try {
                String operator = selectData.getString(OPERATOR);
                upDateView(filterOperater(mBackupList, operator));
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else if (!isOperatorChecked && isTimeChecked && !isTypeChecked) {
            try {
                long timeStart = selectData.getLong(TIME_START);
                long timeend = selectData.getLong(TIME_END);
                upDateView(filterTime(mBackupList, timeStart, timeend));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (!isOperatorChecked && !isTimeChecked && isTypeChecked) {
            try {
                M2MBLEController.CmdType type = (M2MBLEController.CmdType) selectData.get(TYPE);
                upDateView(filterType(mBackupList, type));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (isOperatorChecked && isTimeChecked && !isTypeChecked) {
            try {
                long timeStart = selectData.getLong(TIME_START);
                long timeend = selectData.getLong(TIME_END);
                String operate = selectData.getString(OPERATOR);
                filterTime_Operater(mBackupList, operate, timeStart, timeend);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (isOperatorChecked && !isTimeChecked && isTypeChecked) {
            try {
                String operate = selectData.getString(OPERATOR);
                M2MBLEController.CmdType type = (M2MBLEController.CmdType) selectData.get(TYPE);
                filterType_Operater(mBackupList, type, operate);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (!isOperatorChecked && isTimeChecked && isTypeChecked) {
            try {
                long timeStart = selectData.getLong(TIME_START);
                long timeend = selectData.getLong(TIME_END);
                M2MBLEController.CmdType type = (M2MBLEController.CmdType) selectData.get(TYPE);
                filterType_Time(mBackupList, type, timeStart, timeend);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // No flag set, so every stored log for the lock is shown.
            upDateView(mBackupList);
        }
    }

    /**
     * Keeps logs whose timestamp, scaled by 1000, lies inside the inclusive range [start_time,
     * end_time]. mTimeStp is compared in seconds against millisecond bounds.
     */
    private List<M2MLog> filterTime(List<M2MLog> log, long start_time, long end_time) {
        List<M2MLog> logReturn = new ArrayList<>();
        for (M2MLog logItem : log) {
            // Example: mTimeStp 1700 becomes 1,700,000 ms and passes when start_time ≤ 1,700,000 ≤
            // end_time. The L suffix makes the product a long, so large second counts do not
            // overflow int.
            if (((logItem.mTimeStp * 1000L) >= start_time) && ((logItem.mTimeStp * 1000L) <= end_time)) {
                logReturn.add(logItem);
            }
        }
        return logReturn;

    }

    /**
     * Compares enum values by identity. A log whose mCmdType is null never matches.
     */
    private List<M2MLog> filterType(List<M2MLog> log, M2MBLEController.CmdType type) {
        List<M2MLog> logReturn = new ArrayList<>();
        for (M2MLog logItem : log) {
            if (logItem.mCmdType == type) {
                logReturn.add(logItem);
            }
        }
        return logReturn;

    }

    /**
     * Case-sensitive substring match on the key comment. Example: the operator text "an" matches
     * the comments "Anna" (no, capital A) and "Joan" (yes).
     */
    private List<M2MLog> filterOperater(List<M2MLog> log, String operator) {
        List<M2MLog> logReturn = new ArrayList<>();
        for (M2MLog logItem : log) {
            if (logItem.mKeyComment.contains(operator)) {
                logReturn.add(logItem);
            }
        }

        return logReturn;
    }

    /**
     * Time first, then type. Each filter only removes items, so the order of application does not
     * change the result.
     */
    private void filterType_Time(List<M2MLog> log, M2MBLEController.CmdType type, long start_time,
            long end_time) {
        upDateView(filterType(filterTime(log, start_time, end_time), type));
    }

    /**
     * Keeps logs that match both the operator text and the command type.
     */
    private void filterType_Operater(List<M2MLog> log, M2MBLEController.CmdType type, String operator) {
        upDateView(filterType(filterOperater(log, operator), type));
    }

    /**
     * Keeps logs that match both the day range and the operator text.
     */
    private void filterTime_Operater(List<M2MLog> log, String operator, long start_time,
            long end_time) {
        upDateView(filterOperater(filterTime(log, start_time, end_time), operator));
    }

    /**
     * Applies type, time and operator filters one after another, then shows the result.
     */
    private void filterTime_Operater_Type(List<M2MLog> log, M2MBLEController.CmdType type,
            String operator, long start_time, long end_time) {
        upDateView(filterOperater(filterTime(filterType(log, type),
                start_time, end_time), operator));
    }

    /**
     * Opens the day-range picker. OK turns the two chosen days into millisecond bounds covering
     * whole days, stores them in selectData and refilters; Cancel turns the time filter off.
     */
    private void showSelectTime() {
        final LayoutInflater inflater = getLayoutInflater();
        AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.bottom_dialog);
        View editView = inflater.inflate(R.layout.timedate, null);
        builder.setView(editView);
        datepickerStart = (DatePicker) editView.findViewById(R.id.datepickerStart);
        datepickerEnd = (DatePicker) editView.findViewById(R.id.datepickerEnd);
        TextView ok = (TextView) editView.findViewById(R.id.tv_ensure);
        ok.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                int setYear_start = datepickerStart.getYear();
                // DatePicker months are 0-based, so each month value is increased by 1 before
                // formatting.
                int setMonth_start = datepickerStart.getMonth();
                int setDayOfMonth_start = datepickerStart.getDayOfMonth();

                int setYear_end = datepickerEnd.getYear();
                int setMonth_end = datepickerEnd.getMonth();
                int setDayOfMonth_end = datepickerEnd.getDayOfMonth();


                String time_start = setYear_start + "-";
                // Pads to two digits. Index 2 becomes "03", index 8 becomes "09" (8 < 9), and
                // index 9 becomes "10".
                if (setMonth_start < 9) {
                    time_start = time_start + "0" + (setMonth_start + 1) + "-";
                } else {
                    time_start = time_start + (setMonth_start + 1) + "-";
                }

                // Days are 1-based and padded below 10, so day 5 becomes "05".
                if (setDayOfMonth_start < 10) {
                    time_start = time_start + "0" + setDayOfMonth_start + " ";
                } else {
                    time_start = time_start + setDayOfMonth_start + " ";
                }

                // The start bound is the first second of the start day.
                time_start = time_start + "00:00:00";

                Logger.t(TAG).d("time_start : " + time_start);

                String time_end = setYear_end + "-";
                if (setMonth_end < 9) {
                    time_end = time_end + "0" + (setMonth_end + 1) + "-";
                } else {
                    time_end = time_end + (setMonth_end + 1) + "-";
                }

                if (setDayOfMonth_end < 10) {
                    time_end = time_end + "0" + setDayOfMonth_end + " ";
                } else {
                    time_end = time_end + setDayOfMonth_end + " ";
                }
                // The end bound is the last second of the end day, so logs from that whole day are
                // included.
                time_end = time_end + "23:59:59";
                Logger.t(TAG).d("time_end : " + time_end);

                try {
                    // SimpleDateFormat without an explicit zone parses in the device's default
                    // time zone. If parsing fails, the exception is only printed and the dialog
                    // stays open.
                    long timeStart = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time_start).getTime();
                    long timeEnd = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time_end).getTime();

                    // A start day after the end day is rejected with a toast. The dialog stays
                    // open and the stored filter is unchanged.
                    if (timeStart > timeEnd) {
                        Msgboxutils.showtoast(LoglistActivity.this, getString(R.string.cn_lla_wrong_filtertime));
                    } else {
                        // The smaller text lets the two full timestamps fit in the header label.
                        timeTextView.setTextSize(8);
                        timeTextView.setText(time_start + " ~ " + time_end);
                        timeImageView.setBackgroundResource(R.mipmap.ic_clock_dark);
                        dismissTimeDialog();
                        try {
                            selectData.put(IS_TIME_CHECKED, true);
                            // The values are stored as long milliseconds, which upDateData reads
                            // back with getLong.
                            selectData.put(TIME_START, (timeStart));
                            selectData.put(TIME_END, (timeEnd));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        upDateData();
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        });
        TextView cancel = (TextView) editView.findViewById(R.id.tv_cancel);
        cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel resets the label and icon and clears only the flag. The stored bounds
                // remain but are ignored.
                timeTextView.setText(getString(R.string.cn_lla_filterby_time));
                timeImageView.setBackgroundResource(R.mipmap.ic_clock);
                try {
                    selectData.put(IS_TIME_CHECKED, false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                upDateData();
                dismissTimeDialog();
            }
        });
        // The dialog is created from the builder and shown; the two pickers are enabled first.
        timeDialog = builder.create();
        datepickerStart.setEnabled(true);
        datepickerEnd.setEnabled(true);
        timeDialog.show();
        // Set after show. Blocking descendant focus keeps the pickers' inner text fields from
        // taking focus, so they are changed only through the pickers.
        datepickerStart.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
        datepickerEnd.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
    }

    /**
     * Closes the time dialog only if it exists and is showing, so calling it again has no effect.
     */
    private void dismissTimeDialog() {
        if (timeDialog != null && timeDialog.isShowing()) {
            timeDialog.dismiss();
        }
    }

    /**
     * Shows a centered dialog in which the user types operator text. OK stores it as a substring
     * filter; Cancel turns the operator filter off.
     */
    private void showSelectOperater() {
        opertorDialog = new Dialog(this, R.style.bottom_dialog);
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_log_edit, null);
        opertorDialog.setCanceledOnTouchOutside(false);
        opertorDialog.setContentView(view);
        opertorDialog.show();
        Window dialogWindow = opertorDialog.getWindow();
        dialogWindow.setGravity(Gravity.CENTER);
        // This later call overrides the one made before show, so touching outside the dialog
        // closes it.
        opertorDialog.setCanceledOnTouchOutside(true);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = LinearLayout.LayoutParams.WRAP_CONTENT;
        lp.height = LinearLayout.LayoutParams.WRAP_CONTENT;

        lp.alpha = 1.0f;
        // measure(0, 0) measures with no size limit in either direction. Its measured height then
        // replaces the WRAP_CONTENT height set above.
        view.measure(0, 0);
        lp.height = view.getMeasuredHeight();
        dialogWindow.setAttributes(lp);
        TextView title = (TextView) view.findViewById(R.id.title);
        title.setText(getString(R.string.cn_lla_filterby_operator));
        TextView cancel = (TextView) view.findViewById(R.id.tv_cancel);
        cancel.setClickable(true);
        cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Cancel clears only the flag; the last typed operator stays stored but is not
                    // applied.
                    selectData.put(IS_OPERATEOR_CHECKED, false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                operateTextView.setText(getString(R.string.cn_lla_filterby_operator));
                operateImageView.setBackgroundResource(R.mipmap.ic_operator);
                upDateData();
                dismissOperateDialog();
            }
        });
        final EditText edit = (EditText) view.findViewById(R.id.edit);
        TextView ok = (TextView) view.findViewById(R.id.tv_ensure);
        ok.setClickable(true);
        ok.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty input shows a toast and keeps the dialog open, so an empty string never
                // becomes the filter.
                if (edit.getText().length() < 1) {
                    Msgboxutils.showtoast(LoglistActivity.this, getString(R.string.cn_lla_input_operator));
                } else {
                    try {
                        selectData.put(IS_OPERATEOR_CHECKED, true);
                        // The text is stored as typed and matched with contains, so spaces and
                        // letter case count.
                        selectData.put(OPERATOR, edit.getText().toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    upDateData();
                    dismissOperateDialog();
                    operateTextView.setText(edit.getText().toString());
                    operateImageView.setBackgroundResource(R.mipmap.ic_operator_dark);
                }
            }
        });

    }

    /**
     * Closes the operator dialog only if it exists and is showing.
     */
    private void dismissOperateDialog() {
        if (opertorDialog != null && opertorDialog.isShowing()) {
            opertorDialog.dismiss();
        }
    }

    /**
     * Shows a dialog with radio buttons for command types. OK stores the matching CmdType as the
     * type filter; Cancel turns the type filter off.
     */
    private void showSelectType() {

        typeDialog = new Dialog(this, R.style.bottom_dialog);
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_log_type, null);
        typeDialog.setCanceledOnTouchOutside(false);
        typeDialog.setContentView(view);
        typeDialog.show();
        Window dialogWindow = typeDialog.getWindow();
        dialogWindow.setGravity(Gravity.CENTER);
        typeDialog.setCanceledOnTouchOutside(true);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // The width stays MATCH_PARENT. The height is replaced just below by the measured content
        // height.
        lp.width = LinearLayout.LayoutParams.MATCH_PARENT;
        lp.height = LinearLayout.LayoutParams.MATCH_PARENT;

        lp.alpha = 1.0f;
        view.measure(0, 0);
        lp.height = view.getMeasuredHeight();
        dialogWindow.setAttributes(lp);
        // The dialog's radio group; OK reads its checked button to choose the CmdType.
        final RadioGroup radioGroup = (RadioGroup) view.findViewById(R.id.rg_code_type);

        TextView cancel = (TextView) view.findViewById(R.id.tv_cancel);
        cancel.setClickable(true);
        cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Cancel clears only the type flag, so a later OK with a new choice overwrites
                    // the stored CmdType.
                    selectData.put(IS_TYPE_CHECKED, false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                upDateData();
                dismissTypeDialog();
                typeTextView.setText(getString(R.string.cn_lla_filterby_operatetype));
                typeImageView.setBackgroundResource(R.mipmap.ic_operation);
            }
        });

        TextView ok = (TextView) view.findViewById(R.id.tv_ensure);
        ok.setClickable(true);
        ok.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes and the icon switches to the dark variant before the checked
                // button is examined.
                dismissTypeDialog();
                typeImageView.setBackgroundResource(R.mipmap.ic_operation_dark);

                // Each radio id maps to one CmdType, and the label is taken from getCmdComment, so
                // the header text matches the text shown in list rows.
                switch (radioGroup.getCheckedRadioButtonId()) {
                    case R.id.rb_unlock:

                        try {
                            selectData.put(IS_TYPE_CHECKED, true);
                            selectData.put(TYPE, M2MBLEController.CmdType.CMDTYPE_UNLOCK);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        typeTextView.setText(getCmdComment(M2MBLEController.CmdType.CMDTYPE_UNLOCK));
                        break;
                    case R.id.rb_unalarm:
                        try {
                            selectData.put(IS_TYPE_CHECKED, true);
                            selectData.put(TYPE, M2MBLEController.CmdType.CMDTYPE_ALARMON);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        typeTextView.setText(getCmdComment(M2MBLEController.CmdType.CMDTYPE_ALARMON));
                        break;
                    case R.id.rb_alarm:
                        try {
                            selectData.put(IS_TYPE_CHECKED, true);
                            selectData.put(TYPE, M2MBLEController.CmdType.CMDTYPE_ALARMOFF);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        typeTextView.setText(getCmdComment(M2MBLEController.CmdType.CMDTYPE_ALARMOFF));
                        break;
                    case R.id.rb_on_office:
                        try {
                            selectData.put(IS_TYPE_CHECKED, true);
                            selectData.put(TYPE, M2MBLEController.CmdType.CMDTYPE_OFFICEMODE);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        typeTextView.setText(getCmdComment(M2MBLEController.CmdType.CMDTYPE_OFFICEMODE));
                        break;
                    case R.id.rb_on_home:
                        try {
                            selectData.put(IS_TYPE_CHECKED, true);
                            selectData.put(TYPE, M2MBLEController.CmdType.CMDTYPE_HOMEMODE);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        typeTextView.setText(getCmdComment(M2MBLEController.CmdType.CMDTYPE_HOMEMODE));
                        break;
                    case R.id.rb_sync_time:

                        try {
                            selectData.put(IS_TYPE_CHECKED, true);
                            selectData.put(TYPE, M2MBLEController.CmdType.CMDTYPE_SYNCTIME);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        typeTextView.setText(getCmdComment(M2MBLEController.CmdType.CMDTYPE_SYNCTIME));
                        break;
                    case R.id.rb_illegal_lock:

                        try {
                            selectData.put(IS_TYPE_CHECKED, true);
                            selectData.put(TYPE, M2MBLEController.CmdType.CMDTYPE_ILLEGAL_UNLOCK);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        typeTextView.setText(getCmdComment(M2MBLEController.CmdType.CMDTYPE_ILLEGAL_UNLOCK));
                        break;
                    case R.id.rb_illegal_operate:

                        try {
                            selectData.put(IS_TYPE_CHECKED, true);
                            selectData.put(TYPE, M2MBLEController.CmdType.CMDTYPE_ILLEGAL_TRIES);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        typeTextView.setText(getCmdComment(M2MBLEController.CmdType.CMDTYPE_ILLEGAL_TRIES));
                        break;

                    default:
                        // With no button checked, selectData is left as it was, and upDateData
                        // below reapplies whatever filters were already set.
                        break;
                }
                // Runs once after the switch, whichever branch was taken.
                upDateData();
            }
        });

    }

    private void dismissTypeDialog() {
        if (typeDialog != null && typeDialog.isShowing()) {
            typeDialog.dismiss();
        }
    }

    /**
     * Error dialog for actions that need the lock. Its button reconnects only if the link is still
     * down when pressed.
     */
    private void showDisconnect() {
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
     * Maps a command type to its display label. Any other value, including null, falls back to the
     * unlock label.
     */
    private String getCmdComment(CmdType cmd_type) {
        String cmd_desc;
        if (CmdType.CMDTYPE_UNLOCK == cmd_type) {
            cmd_desc = getString(R.string.cn_lla_unlock);
        } else if (CmdType.CMDTYPE_ALARMON == cmd_type) {
            cmd_desc = getString(R.string.cn_lla_unalarm);
        } else if (CmdType.CMDTYPE_ALARMOFF == cmd_type) {
            cmd_desc = getString(R.string.cn_lla_alarm);
        } else if (CmdType.CMDTYPE_OFFICEMODE == cmd_type) {
            cmd_desc = getString(R.string.cn_lla_on_office);
        } else if (CmdType.CMDTYPE_HOMEMODE == cmd_type) {
            cmd_desc = getString(R.string.cn_lla_on_home);
        } else if (CmdType.CMDTYPE_SYNCTIME == cmd_type) {
            cmd_desc = getString(R.string.cn_lla_sync);
        } else if (CmdType.CMDTYPE_ILLEGAL_UNLOCK == cmd_type) {
            cmd_desc = getString(R.string.cn_lla_illegal_operate);
        } else if (CmdType.CMDTYPE_ILLEGAL_TRIES == cmd_type) {
            cmd_desc = getString(R.string.cn_lla_illegal_key_tries);
        } else {
            cmd_desc = getString(R.string.cn_lla_unlock);
        }
        return cmd_desc;
    }

    /**
     * Resolves a display name from a log's key id range, using the name maps built by
     * getLocalData. Branches that give no name fall back to the unknown-user text, so the result
     * is never null.
     */
    private String getKeyComment(M2MLog log) {
        String comment = null;

        // mKey range 1 to capacity+1. Example: with an mKey capacity of 10, ids 1 to 11 land here;
        // id 1 is the admin and ids 2 to 11 are looked up by PIN.
        if ((1 <= log.mKeyId) &&
                (log.mKeyId <= M2MBLEController.getController().getLock().getmKeyCapacity() + 1)) {
            if (1 == log.mKeyId) {
                comment = getResources().getString(R.string.cn_lla_admin);
            } else {
                Logger.t(TAG).d("go to get mkey comment . id = " + log.mKeyId);
                comment = getmKeyComment(log.mKeyId);
            }
        } else if ((129 <= log.mKeyId) &&
                (log.mKeyId <= M2MBLEController.getController().getLock().getsKeyCapacity() + 129 - 1)) {
            comment = null;
        } else if (200 == log.mKeyId) {
            Logger.t(TAG).d("go to get finger comment . id = " + log.mFingerprintId);
            comment = getFingerComment(log.mFingerprintId);
        } else if (201 == log.mKeyId) {
            comment = null;
        } else if (202 == log.mKeyId) {
            Logger.t(TAG).d("go to get rfid comment . flash = " + log.mRfidFlash);
            comment = getRfid(log.mRfidFlash);
        } else if (127 == log.mKeyId) {
            comment = null;
        } else if (128 == log.mKeyId) {
            comment = null;
        }

        // Every branch that left the comment null, and every id outside the listed cases, ends
        // with the unknown-user text.
        if (comment == null) {
            comment = getResources().getString(R.string.cn_lla_unkown_user);
        }

        return comment;
    }

    /**
     * Only mKey ids get a uuid: the LTK stored for that PIN in the lock document is hashed by
     * genKeyUuid. Every other key type returns null.
     */
    private String getKeyUuid(int key_id) {
        int key_type = getKeyType(key_id);
        String uuid = null;
        if (key_type == 0) {
            byte[] ltk = getLtkByPIN(key_id);
            uuid = genKeyUuid(ltk);
        }
        return uuid;
    }

    /**
     * Reads the LTK hex string for the given PIN from the lock document and converts it to bytes.
     * The document is closed before the conversion.
     */
    private byte[] getLtkByPIN(int key_id) {
        M2MDatabase db = CouchDBClient.getInstance().getDatabase(GlobalParameter.userInfo.getUserDBId());
        LockDocument lock_doc = new LockDocument(db,
                M2MBLEController.getController().getLock().getAddress());
        lock_doc.open(false);
        JSONObject mkey = lock_doc.getmKey(key_id);

        String hex_ltk = null;
        try {
            // A key that the lock's record does not list has no LTK, so its uuid is null.
            hex_ltk = mkey == null ? null : mkey.getString("LTK");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        lock_doc.close();
        return M2MStringUtils.hexStringToByteArray(hex_ltk);
    }

    /**
     * Returns null for null input. Otherwise it returns the MD5 digest of the key bytes, rendered
     * as a hex string.
     */
    private String genKeyUuid(byte[] key_identifier) {
        if (null == key_identifier) {
            return null;
        }

        byte[] md5;
        md5 = M2MBLEMessage.getInstance().computeMD5(key_identifier);

        return M2MStringUtils.byteArrayToHexString(md5);
    }

    /**
     * Classifies a key id by the same ranges getKeyComment uses. getKeyUuid uses it to decide
     * whether a uuid is computed.
     */
    private int getKeyType(int key_id) {
        // -1: unknown, 0: mKey, 1: sKey, 2: key id 200, 3: key id 201
        int key_type = -1;
        if ((key_id >= 1) && (key_id <= M2MBLEController.getController().getLock().getmKeyCapacity() + 1)) {
            key_type = 0;
        } else if ((key_id >= 129) && (key_id <= M2MBLEController.getController().getLock().getsKeyCapacity() + 129 - 1)) {
            key_type = 1;
        } else if (200 == key_id) {
            key_type = 2;
        } else if (201 == key_id) {
            key_type = 3;
        }

        return key_type;
    }

    /**
     * Looks up "mkey" plus the PIN. A missing entry makes getString throw, which leaves data null
     * and returns the unknown-user text.
     */
    private String getmKeyComment(int pin) {
        String data = null;
        if (mkeyLogJson != null) try {
            data = mkeyLogJson.getString(MKEY_TAG + pin);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (data == null) {
            data = getResources().getString(R.string.cn_lla_unkown_user);
        }

        return data;
    }

    /**
     * Same lookup scheme as getmKeyComment, keyed by "finger" plus the fingerprint id.
     */
    private String getFingerComment(int id) {
        String data = null;
        if (fingerLogJson != null) try {
            data = fingerLogJson.getString(FINGER_TAG + id);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (data == null) {
            data = getResources().getString(R.string.cn_lla_unkown_user);
        }

        return data;
    }

    /**
     * Same lookup scheme, keyed by "rfid" plus the flash value.
     */
    private String getRfid(int flash) {
        String data = null;
        if (rfidLogJson != null) try {
            data = rfidLogJson.getString(RFID_TAG + flash);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (data == null) {
            data = getResources().getString(R.string.cn_lla_unkown_user);
        }

        return data;
    }

    /**
     * Example: lock address "X" with log id 12 gives "X_12". The lock address part is what ties a
     * document to one lock.
     */
    private String genLogId(String lock_id, int log_id) {
        return lock_id + "_" + log_id;
    }

    /**
     * Orders logs by descending mLogId, so index 0 after sorting holds the highest id.
     */
    private class LogComparator implements Comparator<M2MLog> {

        @Override
        public int compare(M2MLog arg0, M2MLog arg1) {
            // Subtracts the first id from the second. Ids 3 and 7 compare to 4, so 7 sorts ahead
            // of 3.
            return arg1.mLogId - arg0.mLogId;
        }

    }

}
