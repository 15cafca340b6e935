/*
 * Shows the signed-in user's Bluetooth locks as a list built from the local user database, lets
 * the user open the configured common lock with one button, and manages per-lock settings (common
 * lock, fast unlock, rename, delete) from a bottom sheet. upDateLocalData rebuilds two parallel
 * lists from the config and lock documents: deviceItems feeds the adapter and deviceItemsData
 * feeds the BLE controller. It runs on resume, after every replication outcome, on data-update
 * callbacks and after each settings change. Opening a lock takes two steps: the click sets
 * isUnLocking and asks the controller to connect, then bluetoothConnect sends the unlock, and
 * lockStateChanged or bluetoothDisconnect clears the flag. The drawer leads to account screens,
 * logout and an update check that can download and launch the installer for a new package.
 */
package com.norrira.ddzm.ui.activity;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.norrira.androidutils.dialog.Msgboxutils;
import com.norrira.androidutils.utlis.M2MStringUtils;
import com.norrira.api2.UserService;
import com.norrira.callbacks.FingerprintCtrlCallback;
import com.norrira.couchdb.CouchDBClient;
import com.norrira.couchdb.M2MDatabase;
import com.norrira.couchdb.M2MReplicator;
import com.norrira.couchdb.norrira.ConfigDocument;
import com.norrira.couchdb.norrira.LockDocument;
import com.norrira.couchdb.norrira.LockDocumentQuery;
import com.norrira.couchdb.norrira.LogDocument;
import com.norrira.couchdb.norrira.LogDocumentQuery;
import com.norrira.ddzm.R;
import com.norrira.ddzm.service.FastOpenLockService;
import com.norrira.ddzm.ui.adapter.DeviceItemAdapter;
import com.norrira.ddzm.utils.app.GlobalParameter;
import com.norrira.ddzm.utils.app.ServerParameter;
import com.norrira.ddzm.utils.callback.ClickCallBack;
import com.norrira.ddzm.utils.db.LSTO;
import com.norrira.ddzm.utils.item.DeviceItem;
import com.norrira.stcontrol.M2MBLEController;
import com.norrira.stcontrol.M2MBLEDevice;
import com.norrira.stcontrol.M2MLock;
import com.orhanobut.logger.Logger;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MyDevicesActivity extends MKeyBasicManageActivity {

    private static final String TAG = MyDevicesActivity.class.getSimpleName();
    /**
     * Lock type value kept by upDateLocalData; lock documents of any other type get no row in the
     * list.
     */
    private static final int SLOCK_FC2_TYPE = 12;

    private FloatingActionsMenu floatingActionsMenu;
    private FloatingActionButton addDeviceBluetooth, addDeviceQR, addDeviceRemote;
    /**
     * Shared handler for the lock button, the floating add buttons and the drawer entries. Every
     * click first collapses the floating menu, closes the drawer and drops any live lock
     * connection, so each action starts with the controller disconnected.
     */
    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (floatingActionsMenu.isExpanded()) {
                floatingActionsMenu.toggle();
            }

            DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
            drawer.closeDrawer(GravityCompat.START);

            if (M2MBLEController.getController().isLockConnected()) {
                M2MBLEController.getController().lockDisconnect();
            }

            switch (v.getId()) {

                case R.id.lock:
                    // positionOflockCommon stays -1 when no listed lock matches the config's
                    // common lock (see upDateLocalData), and that case shows the no-device error
                    // instead.
                    if (positionOflockCommon >= 0) {
                        // isUnLocking blocks a second connect while an unlock is still running;
                        // lockStateChanged clears it when the motor reports off, and
                        // bluetoothDisconnect clears it on any disconnect.
                        if (isUnLocking) {
                            Msgboxutils.showtoast(MyDevicesActivity.this, getString(R.string.cn_mkma_unlocking));
                        } else {
                            if (M2MBLEController.getController() != null) {
                                // A lock whose PIN is not 1 and whose address is not in this
                                // per-user set from LSTO is offered for removal instead of being
                                // opened.
                                Set<String> reseiveSet = LSTO.getInstance().getAppLatestReceiveMkeyList(GlobalParameter.userInfo.userId);
                                // Reading deviceItemsData and deviceItems at the same index is
                                // valid only because upDateLocalData appends to both lists
                                // together, so one index names the same lock in each.
                                if (deviceItemsData.get(positionOflockCommon).getPIN() != 1 && !reseiveSet.contains(deviceItemsData.get(positionOflockCommon).getAddress())) {
                                    Msgboxutils.ShowPromptDialog(MyDevicesActivity.this, null, getString(R.string.cn_mda_del_mkey_select),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    userRemoveMKey(deviceItemsData.get(positionOflockCommon).getAddress());
                                                }
                                            }, null);
                                } else if (deviceItems.get(positionOflockCommon).endTime != 0 &&
                                        deviceItems.get(positionOflockCommon).endTime < System.currentTimeMillis() / 1000) {
                                    //终端用户过期
                                    Msgboxutils.ShowPromptDialog(MyDevicesActivity.this, null, getString(R.string.cn_mda_outtime_select),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    userRemoveMKey(deviceItemsData.get(positionOflockCommon).getAddress());
                                                }
                                            }, null);
                                } else {
                                    // The flag is set before lockConnect so that bluetoothConnect
                                    // knows to send unLock once the link is up.
                                    isUnLocking = true;
                                    M2MBLEController.getController().setLock(deviceItemsData.get(positionOflockCommon));
                                    M2MBLEController.getController().lockConnect();
                                }
                            }
                        }
                    } else {
                        Msgboxutils.ShowErrorDialog(MyDevicesActivity.this, null, getString(R.string.cn_mda_no_device),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                });
                    }
                    break;
                case R.id.action_add_bluetooth:
                    if (floatingActionsMenu.isExpanded()) {
                        floatingActionsMenu.toggle();
                    }
                    Intent addDevice = new Intent(MyDevicesActivity.this, AddNewActivity.class);
                    startActivity(addDevice);
                    break;
                case R.id.action_remote_key:
                    if (floatingActionsMenu.isExpanded()) {
                        floatingActionsMenu.toggle();
                    }
                    // A remote key needs a bound phone; without one, the user is offered the
                    // bind-phone screen instead.
                    if (GlobalParameter.userInfo.phone != null && !GlobalParameter.userInfo.phone.isEmpty()) {
                        getMKeyList(false, false);
                    } else {
                        Msgboxutils.ShowPromptDialog(MyDevicesActivity.this, getString(R.string.cn_mda_3rd_bind_phone),
                                getString(R.string.cn_mda_3rd_bind_phone_info), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        startActivity(new Intent(MyDevicesActivity.this, BindPhoneActivity.class));
                                    }
                                }, null);
                    }
                    break;
                case R.id.nav_phone:
                    startActivity(new Intent(MyDevicesActivity.this, BindPhoneActivity.class));
                    break;
                case R.id.nav_password:
                    startActivity(new Intent(MyDevicesActivity.this, ModifyPWActivity.class));
                    break;
                case R.id.nav_gesture:
                    startActivity(new Intent(MyDevicesActivity.this, PatternSettingActivity.class));
                    break;
                case R.id.nav_help:
                    startActivity(new Intent(MyDevicesActivity.this, UseHelpActivity.class));
                    break;
                case R.id.nav_about:
                    startActivity(new Intent(MyDevicesActivity.this, AboutAppActivity.class));
                    break;
                case R.id.nav_update:
                    // false marks a manual check, so the "already latest" and network-error
                    // dialogs are shown as well as the new-version prompt.
                    checkUpdate(false);
                    break;
                case R.id.nav_exit:
                    userLogout();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Row action the adapter calls with a list position. It applies the same two removal checks as
     * the lock button, using the row's userId and deviceMac. When both checks pass it hands the
     * lock to the controller and opens ControlActivity rather than connecting here.
     */
    private ClickCallBack clickCallBack = new ClickCallBack() {

        @Override
        public void onClick(int position) {
            if (floatingActionsMenu.isExpanded()) {
                floatingActionsMenu.toggle();
            }
            if (M2MBLEController.getController() != null) {
                if (M2MBLEController.getController().isLockConnected() == true) {
                    M2MBLEController.getController().lockDisconnect();
                }

                final Set<String> reseiveSet = LSTO.getInstance().getAppLatestReceiveMkeyList(GlobalParameter.userInfo.userId);
                // userId of the row plays the same role here as getPIN() does in the lock-button
                // path.
                if (deviceItems.get(position).userId != 1 && !reseiveSet.contains(deviceItems.get(position).deviceMac)) {
                    Msgboxutils.ShowPromptDialog(MyDevicesActivity.this, null, getString(R.string.cn_mda_del_mkey_select),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    userRemoveMKey(deviceItems.get(position).deviceMac);
                                }
                            }, null);
                } else if (deviceItems.get(position).endTime != 0 &&
                        deviceItems.get(position).endTime < System.currentTimeMillis() / 1000) {
                    //终端用户过期
                    Msgboxutils.ShowPromptDialog(MyDevicesActivity.this, null, getString(R.string.cn_mda_outtime_select),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    userRemoveMKey(deviceItems.get(position).deviceMac);
                                }
                            }, null);
                } else {
                    // setLock runs before the activity starts, so the chosen lock is already set
                    // on the shared controller when ControlActivity is created.
                    M2MBLEController.getController().setLock(deviceItemsData.get(position));
                    startActivity(new Intent(MyDevicesActivity.this, ControlActivity.class));

                }
            }
        }
    };

    /**
     * Row tap that opens the settings sheet. The lock is set on the controller first because the
     * rename dialog later finds its document through the controller's current lock address.
     */
    private ClickCallBack itemclickCallBack = new ClickCallBack() {

        @Override
        public void onClick(int position) {
            if (floatingActionsMenu.isExpanded()) {
                floatingActionsMenu.toggle();
            }
            if (M2MBLEController.getController().isLockConnected() == true) {
                M2MBLEController.getController().lockDisconnect();
            }
            M2MBLEController.getController().setLock(deviceItemsData.get(position));
            showBottomDialog(position);
        }
    };

    /**
     * Row models for the adapter; the adapter holds this same list, so it is cleared and refilled
     * in place and never replaced.
     */
    private final List<DeviceItem> deviceItems = new ArrayList<>();
    /**
     * Lock objects for the controller, kept at the same length and order as deviceItems.
     */
    private final List<M2MLock> deviceItemsData = new ArrayList<>();
    /**
     * Lock addresses with fast unlock on, mirrored from the config document; the sheet edits it
     * and writes the whole list back.
     */
    private final List<String> fastUnlockList = new ArrayList<>();
    private DeviceItemAdapter deviceItemAdapter;
    /**
     * Index in deviceItemsData of the config's common lock, or -1 when there is none.
     */
    private int positionOflockCommon = -1;
    private TextView mPhone;
    private ListView areaView;

    private ImageButton mLockButton;
    private boolean isUnLocking = false;
    /**
     * When set and no unlock is pending, bluetoothConnect starts a fingerprint reset;
     * onFactoryReset and a failed reset clear it.
     */
    private boolean isFactorying;
    /**
     * user_db and syncCallback are kept so onResume can reattach the callback that onPause
     * removes.
     */
    private M2MDatabase user_db;
    private M2MReplicator.CBLReplicationCallback syncCallback;

    @Override
    protected void mKeyDataUpdate() {
        super.mKeyDataUpdate();
        upDateLocalData();
    }

    @Override
    protected void bleScanListUpDate(List<M2MBLEDevice> scanList) {
        super.bleScanListUpDate(scanList);
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Every flag is cleared first, so a lock missing from this scan shows as not
                // discovered, and a null or empty scan leaves all rows undiscovered.
                for (int i = 0; i < deviceItems.size(); i++) {
                    deviceItems.get(i).isDiacovered = false;
                }
                if (scanList != null && scanList.size() > 0) {
                    // Scanned addresses go into a set so each row needs one lookup. Example: a
                    // scan with A and B against rows A and C marks A discovered and C not.
                    Set<String> scanMacSet = new HashSet<String>();
                    for (M2MBLEDevice m2MBLEDevice : scanList) {
                        scanMacSet.add(m2MBLEDevice.getAddress());
                    }
                    for (int i = 0; i < deviceItems.size(); i++) {
                        if (scanMacSet.contains(deviceItems.get(i).deviceMac)) {
                            deviceItems.get(i).isDiacovered = true;
                        }
                    }
                }
                deviceItemAdapter.notifyDataSetChanged();
            }
        });

    }

    /**
     * Rebuilds every list and the common-lock index from the database. Clearing first keeps
     * repeated calls from adding duplicate rows.
     */
    private void upDateLocalData() {
        deviceItems.clear();
        deviceItemsData.clear();
        fastUnlockList.clear();
        positionOflockCommon = -1;
        // The config document and the database share the user's DB id.
        M2MDatabase db = CouchDBClient.getInstance().getDatabase(GlobalParameter.userInfo.getUserDBId());
        ConfigDocument configDocument = new ConfigDocument(db, GlobalParameter.userInfo.getUserDBId());
        // open(false) is used wherever a document is only read; the write paths call open(true)
        // and then commit.
        configDocument.open(false);
        List<String> listFast = configDocument.getFastUnlockList();
        // The fast-open service follows the config on every refresh: a null or empty list stops
        // it, and any entry starts it.
        if (listFast == null) {
            FastOpenLockService.stopFastOpenLock(this);
            Logger.t(TAG).d("configDocument.getFastUnlockList() == null");
        } else if (listFast.size() == 0) {
            FastOpenLockService.stopFastOpenLock(this);
            Logger.t(TAG).d("configDocument.getFastUnlockList().size() == 0");
        } else {
            FastOpenLockService.startFastOpenLock(getApplicationContext());
            // The JSON object is built only for the log line, with each address as both key and
            // value; a failed put is printed and skipped.
            org.json.JSONObject jsonObject = new JSONObject();
            for (String mac : listFast) {
                try {
                    jsonObject.put(mac, mac);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Skips duplicate addresses in the stored list.
                if (!fastUnlockList.contains(mac)) {
                    fastUnlockList.add(mac);
                }
            }
            Logger.t(TAG).json(jsonObject.toString());
        }
        String commonLock = configDocument.getCommonLock();
        if (commonLock == null) {
            Logger.t(TAG).d("configDocument.getCommonLock() == null");
        } else {
            Logger.t(TAG).d("configDocument.getCommonLock() == " + commonLock);
        }
        configDocument.close();
        for (LockDocument doc : new LockDocumentQuery(db).exec()) {
            doc.open(false);
            boolean isFastUnlock = fastUnlockList.contains(doc.getLockId()) ? true : false;
            boolean isCommonLock = false;
            if (commonLock != null && commonLock.equals(doc.getLockId())) {
                isCommonLock = true;
            }
            if (doc.getLockType() == SLOCK_FC2_TYPE) {
                // A key id other than 1 takes its name and end time from the first entry of the
                // key list, with COMMENT hex-decoded to UTF-8 and AUTH_END in seconds. An empty
                // list or a JSON error leaves that lock out entirely. Key id 1 uses the lock
                // comment and endTime 0, so it never expires.
                if (doc.getUsermKeyId() != 1) {
                    JSONArray mKeyJSONArray = doc.getmKeyList();
                    if (mKeyJSONArray != null && mKeyJSONArray.length() > 0) {
                        Logger.t(TAG).json(mKeyJSONArray.toString());
                        try {
                            JSONObject mKeyJSONObject = mKeyJSONArray.getJSONObject(0);
                            final String comment = M2MStringUtils.hexStr2Utf8Str(mKeyJSONObject.getString("COMMENT"));
                            final long endTime = mKeyJSONObject.getLong("AUTH_END");
                            DeviceItem deviceItem = new DeviceItem(comment, doc.getLockId(), isCommonLock,
                                    isFastUnlock, false, endTime, doc.getUsermKeyId());
                            M2MLock lock = new M2MLock(doc.getLockId(), comment, doc.getLockType(), doc.getUsermKeyId(), doc.getUsermKeyLTK());
                            // Both lists are appended only after all parsing succeeded, which
                            // keeps them in step.
                            deviceItemsData.add(lock);
                            deviceItems.add(deviceItem);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                } else {
                    DeviceItem deviceItem = new DeviceItem(doc.getLockComment(), doc.getLockId(), isCommonLock,
                            isFastUnlock, false, 0, doc.getUsermKeyId());
                    M2MLock lock = new M2MLock(doc.getLockId(), doc.getLockComment(), doc.getLockType(), doc.getUsermKeyId(), doc.getUsermKeyLTK());
                    deviceItemsData.add(lock);
                    deviceItems.add(deviceItem);
                }
            }
            doc.close();
        }

        // The first lock whose address equals the common lock wins; the index stays -1 if the
        // common lock is unset or not among the listed locks.
        for (int i = 0; i < deviceItemsData.size(); i++) {
            if (commonLock != null && deviceItemsData.get(i).getAddress().equals(commonLock)) {
                positionOflockCommon = i;
                break;
            }

        }

        deviceItemAdapter.notifyDataSetChanged();
    }

    /**
     * Looks up the views and binds their listeners. It must run after setContentView.
     * floatingActionsMenu is assigned last, but the listeners that read it fire only on later user
     * input.
     */
    private void init() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        mLockButton = (ImageButton) findViewById(R.id.lock);
        mLockButton.setOnClickListener(mClickListener);

        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        final DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

        // Both drawer callbacks collapse the floating menu. The drawer entries are looked up and
        // rebound each time the drawer opens.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            public void onDrawerClosed(View view) {
                if (floatingActionsMenu.isExpanded()) {
                    floatingActionsMenu.toggle();
                }
                super.onDrawerClosed(view);
            }

            public void onDrawerOpened(View drawerView) {
                if (floatingActionsMenu.isExpanded()) {
                    floatingActionsMenu.toggle();
                }
                super.onDrawerOpened(drawerView);

                TextView nav_phone = (TextView) findViewById(R.id.nav_phone);
                TextView nav_password = (TextView) findViewById(R.id.nav_password);
                TextView nav_gesture = (TextView) findViewById(R.id.nav_gesture);
                TextView nav_about = (TextView) findViewById(R.id.nav_about);
                TextView nav_update = (TextView) findViewById(R.id.nav_update);
                TextView nav_help = (TextView) findViewById(R.id.nav_help);
                TextView nav_exit = (TextView) findViewById(R.id.nav_exit);
                // only account type 0 can change its password
                if (GlobalParameter.userInfo.mUserType != 0) {
                    nav_password.setVisibility(View.GONE);
                }
                nav_phone.setOnClickListener(mClickListener);
                nav_password.setOnClickListener(mClickListener);
                nav_gesture.setOnClickListener(mClickListener);
                nav_about.setOnClickListener(mClickListener);
                nav_update.setOnClickListener(mClickListener);
                nav_help.setOnClickListener(mClickListener);
                nav_exit.setOnClickListener(mClickListener);

                mPhone = (TextView) findViewById(R.id.myDevicePhone);
                // The drawer label shows the bound phone if there is one. Otherwise user types 1
                // and 2 get their own strings, and any other type keeps the layout text.
                if (GlobalParameter.userInfo.phone != null && !GlobalParameter.userInfo.phone.isEmpty()) {
                    mPhone.setText(GlobalParameter.userInfo.phone);
                } else if (GlobalParameter.userInfo.mUserType == 1) {
                    mPhone.setText(R.string.cn_wx);
                } else if (GlobalParameter.userInfo.mUserType == 2) {
                    mPhone.setText(R.string.cn_wb);
                }

            }
        };

        // syncState makes the toolbar icon match the drawer's current state.
        drawer.setDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);

        // The adapter gets the deviceItems reference itself, so changes to that list appear after
        // notifyDataSetChanged.
        deviceItemAdapter = new DeviceItemAdapter(this, deviceItems, clickCallBack, itemclickCallBack);
        areaView = (ListView) findViewById(R.id.area_list);
        areaView.setAdapter(deviceItemAdapter);

        addDeviceBluetooth = (FloatingActionButton) findViewById(R.id.action_add_bluetooth);
        addDeviceBluetooth.setOnClickListener(mClickListener);
        addDeviceQR = (FloatingActionButton) findViewById(R.id.action_qr_key);
        addDeviceQR.setOnClickListener(mClickListener);
        addDeviceRemote = (FloatingActionButton) findViewById(R.id.action_remote_key);
        addDeviceRemote.setOnClickListener(mClickListener);

        floatingActionsMenu = (FloatingActionsMenu) findViewById(R.id.multiple_actions);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Order matters: setContentView must come before init, and init must come before any use
        // of floatingActionsMenu.
        setContentView(R.layout.activity_my_devices);
        init();
        if (floatingActionsMenu.isExpanded()) {
            floatingActionsMenu.toggle();
        }

        // When LSTO reports this version code and key as pending, the numbered progress dialog is
        // shown for the coming sync, and the same version and key are then passed to
        // setAppDefalutFuction.
        if (LSTO.getInstance().getAppDefalutFunction(GlobalParameter.appVersionInfo.appInfoCurrentVCode, "sync_user_info")) {
            showNumProgressDialog();
            setNumProgressTitle(getString(R.string.cn_ada_data_alarm_info));
            LSTO.getInstance().setAppDefalutFuction(GlobalParameter.appVersionInfo.appInfoCurrentVCode, "sync_user_info");
        }
        // Replication is set up with the user token and a URL built from the user id, and then a
        // sync is started.
        user_db = CouchDBClient.getInstance().getDatabase(GlobalParameter.userInfo.getUserDBId());
        user_db.setupReplication(GlobalParameter.userInfo.userToken, null,
                M2MDatabase.genNorriRaReplicatinUrl(null, 0, GlobalParameter.userInfo.userId, true), null);
        user_db.sync(GlobalParameter.userInfo.userToken);
        // Finish, timeout and failure all close the progress dialog and reload the list, so the
        // screen falls back to local data whatever the sync outcome.
        syncCallback = new M2MReplicator.CBLReplicationCallback() {
            @Override
            public void onReplicationFinished() {
                Logger.t(TAG).d("onReplicationFinished");
                dismissNumProgressDialog();
                upDateLocalData();
            }

            @Override
            public void onReplicationTimeout() {
                Logger.t(TAG).d("onReplicationTimeout");
                dismissNumProgressDialog();
                upDateLocalData();
            }

            @Override
            public void onReplicationFailed() {
                Logger.t(TAG).d("onReplicationFailed");
                dismissNumProgressDialog();
                upDateLocalData();
            }

            @Override
            public void onProgress(int progress) {
                Logger.t(TAG).d(" database update onProgress : " + progress);
                // Feeds each replication progress value to the numbered progress dialog.
                setmNumProgress(progress);
            }
        };
        user_db.setSyncCallback(syncCallback);

        // Users without a bound phone are prompted to bind one on every creation of this screen.
        if (GlobalParameter.userInfo.phone == null || GlobalParameter.userInfo.phone.isEmpty()) {
            Msgboxutils.ShowPromptDialog(MyDevicesActivity.this, getString(R.string.cn_mda_3rd_bind_phone),
                    getString(R.string.cn_mda_3rd_bind_phone_info), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startActivity(new Intent(MyDevicesActivity.this, BindPhoneActivity.class));
                        }
                    }, null);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        M2MBLEController.getController().removeCallback(fingerprintCtrlCallback);

        if (user_db != null) {
            user_db.removeSyncCallback();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        M2MBLEController.getController().addCallback(fingerprintCtrlCallback);
        if (user_db != null) {
            user_db.setSyncCallback(syncCallback);
        }
        // Any lock left connected, for example by another screen, is dropped before the list is
        // rebuilt.
        if (M2MBLEController.getController().isLockConnected() == true) {
            M2MBLEController.getController().lockDisconnect();
        }
        upDateLocalData();
        if (floatingActionsMenu.isExpanded()) {
            floatingActionsMenu.toggle();
        }
        // The extra is removed before the click so a later resume won't open the lock again.
        // performClick goes through the lock-button path, which targets the common lock.
        if (getIntent().getBooleanExtra("auto_open_lock", false)) {
            getIntent().removeExtra("auto_open_lock");
            mLockButton.performClick();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // a download still running keeps its completion receiver registered until here
        if (mDownloadManager != null) {
            unregisterReceiver(mDownloadCompleteReceiver);
        }
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.my_devices, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_search) {
            // The search item is consumed with no further action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void lockStateChanged(M2MLock lock) {
        super.lockStateChanged(lock);
        if (lock.mMotorOn) {
            mLockButton.setImageResource(R.mipmap.lock_open);
        } else {
            isUnLocking = false;
            mLockButton.setImageResource(R.mipmap.lock_button);
            if (M2MBLEController.getController().isLockConnected() == true) {
                M2MBLEController.getController().lockDisconnect();
            }
        }
    }

    @Override
    protected void bluetoothConnect() {
        super.bluetoothConnect();

        if (isUnLocking) {
            M2MBLEController.getController().unLock();
        } else if (isFactorying) {
            M2MBLEController.getController().fingerprintReset();
        }
    }

    @Override
    protected void onFactoryReset(boolean isSuccess) {
        // On success, the lock document and every log document of the controller's current lock
        // are deleted, then a confirmation is shown.
        super.onFactoryReset(isSuccess);
        isFactorying = false;
        dismissWaitDialog();
        // The connection is dropped before any documents are deleted.
        if (M2MBLEController.getController().isLockConnected() == true) {
            M2MBLEController.getController().lockDisconnect();
        }
        if (isSuccess) {
            super.delelockDocument(M2MBLEController.getController().getLock().getAddress());

            Set<String> logSet = new HashSet<>();

            M2MDatabase db = CouchDBClient.getInstance().getDatabase(GlobalParameter.userInfo.getUserDBId());
            LogDocumentQuery query = new LogDocumentQuery(db);
            List<LogDocument> list = query.exec();
            for (LogDocument doc : list) {
                doc.open(false);
                if (M2MBLEController.getController().getLock().getAddress().equals(doc.getLockId())) {
                    // Log document ids are built as lockId + "_" + logId; for example lock "AA"
                    // and log 7 give "AA_7". The set removes duplicates before deletion.
                    logSet.add(doc.getLockId() + "_" + doc.getLogId());
                }
                doc.close();
            }

            for (String log_id : logSet) {
                super.delelockDocument(log_id);
            }

            Msgboxutils.ShowRightDialog(MyDevicesActivity.this, null, getString(R.string.cn_mkma_user_del_success),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
        } else {
            Msgboxutils.ShowErrorDialog(MyDevicesActivity.this, null, getString(R.string.cn_mkma_user_del_error),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
        }
    }

    @Override
    protected void bluetoothDisconnect() {
        super.bluetoothDisconnect();
        dismissWaitDialog();
        isUnLocking = false;
        mLockButton.setImageResource(R.mipmap.lock_button);
    }

    private Dialog mBottomDialog;

    /**
     * Builds the settings sheet for one row. The single configDocument created here is shared by
     * both toggles, and each toggle opens it for writing, changes it, commits and closes it.
     */
    private void showBottomDialog(final int position) {
        mBottomDialog = new Dialog(this, R.style.bottom_dialog);
        View bottomView = LayoutInflater.from(this).inflate(R.layout.dialog_device_edit, null);
        mBottomDialog.setContentView(bottomView);
        mBottomDialog.show();
        Window dialogWindow = mBottomDialog.getWindow();
        dialogWindow.setGravity(Gravity.BOTTOM);
        dialogWindow.setWindowAnimations(R.style.bottom_dialogstyle);
        mBottomDialog.setCanceledOnTouchOutside(true);//点击外部消失
        android.view.WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // Width spans the screen. The MATCH_PARENT height is replaced below by the content's
        // measured height.
        lp.width = getResources().getDisplayMetrics().widthPixels;  //宽全屏
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        lp.alpha = 1.0f; //设置本身透明度
        // measure(0, 0) passes unspecified specs, so the measured height is the layout's natural
        // height.
        bottomView.measure(0, 0);
        lp.height = bottomView.getMeasuredHeight();
        dialogWindow.setAttributes(lp);
        final ConfigDocument configDocument = new ConfigDocument(CouchDBClient.getInstance().getDatabase(GlobalParameter.userInfo.getUserDBId()),
                GlobalParameter.userInfo.getUserDBId());
        TextView name = (TextView) bottomView.findViewById(R.id.tv_dev_name);
        name.setText(deviceItems.get(position).deviceName);
        TextView mac = (TextView) bottomView.findViewById(R.id.tv_dev_id);
        mac.setText(deviceItems.get(position).deviceMac);

        final ImageView main = (ImageView) bottomView.findViewById(R.id.img_dev_main);
        // The icons show the row's flags as they were when the sheet opened.
        if (deviceItems.get(position).iscommonTag == true) {
            main.setImageResource(R.mipmap.common_switch_on);
        } else {
            main.setImageResource(R.mipmap.common_switch_off);
        }
        main.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The sheet closes first. Each toggle then ends with upDateLocalData so the rows,
                // the fast list and positionOflockCommon follow the new config.
                dismissBottomDialog();
                if (deviceItems.get(position).iscommonTag == false) {
                    configDocument.open(true);
                    // The config holds one common-lock address, so setting this row replaces any
                    // earlier choice, and deleteCommonLock clears it.
                    configDocument.setCommonLock(deviceItems.get(position).deviceMac);
                    configDocument.commit();
                    configDocument.close();
                } else {
                    configDocument.open(true);
                    configDocument.deleteCommonLock();
                    configDocument.commit();
                    configDocument.close();
                }
                upDateLocalData();
            }
        });

        final ImageView fast = (ImageView) bottomView.findViewById(R.id.img_dev_fast);
        if (deviceItems.get(position).isQuickTag == true) {
            fast.setImageResource(R.mipmap.quick_switch_on);
        } else {
            fast.setImageResource(R.mipmap.quick_switch_off);
        }
        fast.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismissBottomDialog();
                if (deviceItems.get(position).isQuickTag == false) {
                    // The address is added only if absent, and then the whole list is written to
                    // the config.
                    if (fastUnlockList != null && !fastUnlockList.contains(deviceItems.get(position).deviceMac)) {
                        fastUnlockList.add(deviceItems.get(position).deviceMac);
                        configDocument.open(true);
                        configDocument.setFastUnlockList(fastUnlockList);
                        configDocument.commit();
                        configDocument.close();
                    }
                } else {
                    if (fastUnlockList != null) {
                        // Finds the row's address in the list and removes it by index before
                        // writing the list back.
                        int location = -1;
                        for (int i = 0; i < fastUnlockList.size(); i++) {
                            if (fastUnlockList.get(i).equals(deviceItems.get(position).deviceMac)) {
                                location = i;
                                break;
                            }
                        }
                        fastUnlockList.remove(location);
                        configDocument.open(true);
                        configDocument.setFastUnlockList(fastUnlockList);
                        configDocument.commit();
                        configDocument.close();
                    }
                }
                // Rebuilding the list also starts or stops the fast-open service to match the new
                // list.
                upDateLocalData();
            }
        });

        ImageView editName = (ImageView) bottomView.findViewById(R.id.img_dev_edit);
        editName.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismissBottomDialog();
                // The rename dialog acts on the controller's current lock, which itemclickCallBack
                // set for this row.
                showEditNameDialog();
            }
        });

        ImageView dele = (ImageView) bottomView.findViewById(R.id.img_dev_del);
        dele.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismissBottomDialog();
                // The confirmation text shows the row's name and address on separate lines.
                String title = getString(R.string.cn_mda_del) + "\n"
                        + deviceItems.get(position).deviceName
                        + "\n" + deviceItems.get(position).deviceMac;
                Msgboxutils.ShowPromptDialog(MyDevicesActivity.this, null, title,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                M2MDatabase db;
                                LockDocument lockDocument;
                                db = CouchDBClient.getInstance().getDatabase(GlobalParameter.userInfo.getUserDBId());
                                lockDocument = new LockDocument(db, deviceItems.get(position).deviceMac);
                                lockDocument.open(false);
                                // Key id 1 opens DeviceSetActivity, any id above 1 goes to
                                // userRemoveMKey, and lower values do nothing.
                                int usermKeyId = lockDocument.getUsermKeyId();
                                lockDocument.getmKeyList();
                                lockDocument.close();

                                if (usermKeyId == 1) {

                                    startActivity(new Intent(MyDevicesActivity.this, DeviceSetActivity.class));
                                } else if (usermKeyId > 1) {
                                    userRemoveMKey(deviceItems.get(position).deviceMac);
                                }
                            }
                        }, null);
            }
        });
    }

    /**
     * Safe to call when the sheet was never created or is already dismissed.
     */
    private void dismissBottomDialog() {
        if (mBottomDialog != null && mBottomDialog.isShowing()) {
            mBottomDialog.dismiss();
        }
    }

    private Dialog editNameDialog;

    /**
     * Centered dialog that an outside touch does not close, so only the confirm button closes it.
     */
    private void showEditNameDialog() {
        editNameDialog = new Dialog(this, R.style.bottom_dialog);
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_edit_name, null);
        editNameDialog.setContentView(view);
        editNameDialog.show();
        Window dialogWindow = editNameDialog.getWindow();
        dialogWindow.setGravity(Gravity.CENTER);
        editNameDialog.setCanceledOnTouchOutside(false);
        android.view.WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.alpha = 1.0f; //设置本身透明度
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
                // An empty name shows a toast and keeps the dialog open.
                if (edit.getText().length() < 1) {
                    Msgboxutils.showtoast(MyDevicesActivity.this, getString(R.string.cn_fpma_edit_name));
                } else {
                    dismissEditNameDialog();
                    M2MDatabase db;
                    LockDocument lockDocument;
                    db = CouchDBClient.getInstance().getDatabase(GlobalParameter.userInfo.getUserDBId());
                    lockDocument = new LockDocument(db, M2MBLEController.getController().getLock().getAddress());
                    lockDocument.open(false);
                    // For a key id other than 1, the name is also stored in the key list: all
                    // entries are removed and one is re-added from the first entry's PIN, LTK and
                    // auth window with the new comment. A JSON error is printed and that step is
                    // skipped.
                    if (lockDocument.getUsermKeyId() != 1) {
                        JSONArray mKeyJSONArray = lockDocument.getmKeyList();
                        if (mKeyJSONArray != null && mKeyJSONArray.length() > 0) {
                            try {
                                JSONObject mKeyJSONObject = mKeyJSONArray.getJSONObject(0);
                                lockDocument.removeAllmKey();
                                lockDocument.addmKey(mKeyJSONObject.getInt("PIN"),
                                        M2MStringUtils.hexStringToByteArray(mKeyJSONObject.getString("LTK")),
                                        false, edit.getText().toString(),
                                        mKeyJSONObject.getLong("AUTH_START"), mKeyJSONObject.getLong("AUTH_END"),
                                        "123");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // The lock comment is set for every key id, and upDateLocalData then shows the
                    // new name.
                    lockDocument.setLockComment(edit.getText().toString());
                    lockDocument.commit();
                    lockDocument.close();
                    upDateLocalData();
                }
            }
        });
    }

    private void dismissEditNameDialog() {
        if (editNameDialog != null && editNameDialog.isShowing()) {
            editNameDialog.dismiss();
        }
    }


    /**
     * Registered in onResume and removed in onPause; only the reset result is handled.
     */
    private final FingerprintCtrlCallback fingerprintCtrlCallback = new FingerprintCtrlCallback() {

        @Override
        public void onFingerprintAdd(boolean isSuccess, int tag, int fpid) {

        }

        @Override
        public void onFingerprintDel(boolean isSuccess, int fpid) {

        }

        @Override
        public void onFingerprintReset(boolean isSuccess, int fpid) {
            // On success the stored fingerprint list is cleared and committed before the
            // controller is asked to reset the device.
            if (isSuccess) {
                LockDocument lockDocument = new LockDocument(
                        CouchDBClient.getInstance().getDatabase(GlobalParameter.userInfo.getUserDBId()),
                        M2MBLEController.getController().getLock().getAddress());
                lockDocument.open(false);
                lockDocument.removeFingerprintList();
                lockDocument.commit();
                lockDocument.close();
                M2MBLEController.getController().resetDevice();

            } else {
                //删除失败
                isFactorying = false;
                dismissWaitDialog();
                Msgboxutils.ShowErrorDialog(MyDevicesActivity.this, null, getString(R.string.cn_mkma_user_del_error),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
            }

        }
    };


    /**
     * Asks the server for the latest version. isAutoCheck true hides the "already latest" and
     * error dialogs and leaves only the new-version prompt. Example: with the current version code
     * 20, a reply with code 0 and version_code 21 prompts, and 20 reports "latest".
     */
    private void checkUpdate(final boolean isAutoCheck) {
        UserService.checkUpdate(ServerParameter.API_BASE, false, GlobalParameter.appVersionInfo.appInfoPackageName,
                new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        try {
                            // A response with no body makes this throw, and the catch below
                            // handles it the same as "no update".
                            String resData = response.body().string();

                            JSONObject jsonResult = new JSONObject(resData);
                            Logger.t(TAG).json(jsonResult.toString());

                            // All five fields are read before code is checked, so a missing field
                            // throws JSONException and is treated as "no update".
                            int code = jsonResult.getInt("code");
                            final int version_code = jsonResult.getInt("version_code");
                            final String version_name = jsonResult.getString("version_name");
                            final String link = jsonResult.getString("link");
                            String desc = jsonResult.getString("desc");
                            if (code == 0) {
                                //有更新链接
                                if (version_code > GlobalParameter.appVersionInfo.appInfoCurrentVCode) {
                                    Msgboxutils.ShowPromptDialog(MyDevicesActivity.this,
                                            getString(R.string.cn_mda_new_version),
                                            String.format("%s\n%s", version_name, desc),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // Only the confirm button starts the download.
                                                    downloadAPP(link, "sanhe_latest.apk");
                                                }
                                            },
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {

                                                }
                                            });
                                } else {
                                    if (!isAutoCheck) {
                                        Msgboxutils.ShowRightDialog(MyDevicesActivity.this, null,
                                                getString(R.string.cn_mda_is_new_version),
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {

                                                    }
                                                });
                                    }
                                }
                            } else {
                                if (!isAutoCheck) {
                                    Msgboxutils.ShowRightDialog(MyDevicesActivity.this, null,
                                            getString(R.string.cn_mda_is_new_version),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {

                                                }
                                            });
                                }
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            Logger.t(TAG).e(TAG, e);
                            if (!isAutoCheck) {
                                Msgboxutils.ShowRightDialog(MyDevicesActivity.this, null,
                                        getString(R.string.cn_mda_is_new_version),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {

                                            }
                                        });
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        t.printStackTrace();
                        Logger.t(TAG).e(TAG, t);
                        // A network failure shows an error dialog only on a manual check.
                        if (!isAutoCheck) {
                            Msgboxutils.ShowErrorDialog(MyDevicesActivity.this, null, getString(R.string.network_inavailable),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    });
                        }
                    }
                });
    }

    /**
     * Id returned by enqueue, which the receiver compares with each completed download.
     */
    private long mDownloadRef = 0;
    /**
     * Set by downloadAPP and reset to null once the completed download is handled, so it is
     * non-null only while a download is pending.
     */
    private DownloadManager mDownloadManager = null;

    private void downloadAPP(String link, String fileName) {
        // The receiver is registered before enqueue so the completion broadcast can't arrive
        // unheard. The file goes to the public Downloads folder under fileName.
        registerReceiver(mDownloadCompleteReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        mDownloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        Uri uri = Uri.parse(link);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setDescription("Downloading...").setTitle(fileName);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
        request.setVisibleInDownloadsUi(true);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        mDownloadRef = mDownloadManager.enqueue(request);

        Msgboxutils.showtoast(this, getString(R.string.cn_mda_update_download));
    }

    /**
     * Completions of other downloads are ignored by the id check; on a match the receiver
     * unregisters itself.
     */
    private BroadcastReceiver mDownloadCompleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                long downloadID = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);

                if (mDownloadRef == downloadID) {
                    ctx.unregisterReceiver(mDownloadCompleteReceiver);
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(mDownloadRef);
                    Cursor cur = mDownloadManager.query(query);

                    // The status is read only if the query returns a row; only a successful
                    // download launches the installer, and the cursor is closed in every case.
                    if (cur.moveToFirst()) {
                        int columnIndex = cur.getColumnIndex(DownloadManager.COLUMN_STATUS);
                        int status = cur.getInt(columnIndex);

                        if (status == DownloadManager.STATUS_SUCCESSFUL) {
                            // open the downloaded package with the system installer
                            Intent installIntent = new Intent(Intent.ACTION_VIEW);
                            // NEW_TASK allows the activity start through the receiver's context.
                            installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            installIntent.setDataAndType(mDownloadManager.getUriForDownloadedFile(mDownloadRef),
                                    "application/vnd.android.package-archive");
                            ctx.startActivity(installIntent);
                        }
                    }
                    cur.close();
                    mDownloadManager = null;
                }
            }
        }
    };

}
