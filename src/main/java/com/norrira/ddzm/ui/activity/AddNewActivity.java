/*
 * Lists nearby BLE locks of chip type 12 whose addresses are not yet stored in the user's lock
 * database, and starts adding one when it is tapped. onResume rebuilds the set of stored lock ids
 * from the database, and bleScanListUpDate filters each scan against that set into the adapter's
 * list. A tap builds an M2MLock, hands it to the BLE controller and opens AddDeviceActivity.
 * Meanwhile three image views spin as a scanning indicator.
 */
package com.norrira.ddzm.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.norrira.couchdb.CouchDBClient;
import com.norrira.couchdb.M2MDatabase;
import com.norrira.couchdb.norrira.LockDocument;
import com.norrira.couchdb.norrira.LockDocumentQuery;
import com.norrira.ddzm.R;
import com.norrira.ddzm.ui.adapter.ScanItemAdapter;
import com.norrira.ddzm.ui.custom.BaseTitleBar;
import com.norrira.ddzm.utils.app.GlobalParameter;
import com.norrira.stcontrol.M2MBLEController;
import com.norrira.stcontrol.M2MBLEDevice;
import com.norrira.stcontrol.M2MLock;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 添加新设备activity
 */
public class AddNewActivity extends BleActivity {
    private static final String TAG = AddNewActivity.class.getSimpleName();

    /**
     * Toggled by taps on the outer scan image and reset by onResume and onPause; in this class it
     * only decides whether the next tap stops or starts the spinning images.
     */
    private boolean mScanState = true;//开启自旋转状态

    private Animation mCircleRotateAnim;//自旋转动画
    private Animation mCircleRotateInerAnim;//自旋转动画
    private Animation mCircleRotateArcAnim;//自旋转动画

    private ImageView mScanImage2;
    private ImageView mScanImage3;
    private ImageView mScanImage4;

    private BaseTitleBar titleBar; //标题栏

    private ScanItemAdapter scanAdapter;//扫描适配器
    private ListView scanView;

    /**
     * Backing list of ScanItemAdapter. It is changed only on the UI thread, each change is
     * followed by notifyDataSetChanged, and tap positions index into it directly.
     */
    private final List<M2MBLEDevice> deviceScanItems = new ArrayList<>();//添加新的设备列表

    /**
     * Lock ids read from the user's database in upDateLocalData; scan results whose address is in
     * this set are left out of the list.
     */
    private final Set<String> mac_address = new HashSet<>();//从前保存的的设备列表


    /**
     * 扫描列表中只显示此芯片类型的锁
     */
    private static final int SLOCK_FC2_TYPE = 12;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_new);
        init();
        scanAdapter = new ScanItemAdapter(this, deviceScanItems);
        scanView = (ListView) findViewById(R.id.list_item_scaned);
        scanView.setAdapter(scanAdapter);
        scanView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The lock is built from the tapped device's address, release name and type, read
                // from deviceScanItems at the clicked position.
                M2MLock lock = new M2MLock(deviceScanItems.get(position).getAddress(),
                        deviceScanItems.get(position).getReleaseName(), deviceScanItems.get(position).getType(), 1, "admin");
                if (M2MBLEController.getController() != null) {
                    M2MBLEController.getController().setLock(lock);
                }
                // The Intent carries no extras; the chosen lock is handed over only through the
                // controller set above.
                Intent intent = new Intent(AddNewActivity.this, AddDeviceActivity.class);
                AddNewActivity.this.startActivity(intent);
            }
        });


    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // Any open lock connection is dropped whenever this screen comes back to the front.
        if (M2MBLEController.getController().isLockConnected()) {
            M2MBLEController.getController().lockDisconnect();
        }
        mScanState = true;
        startAnimation();
        // Rebuilt on every resume, so a lock stored while another screen was on top is filtered
        // out of the next scan update.
        upDateLocalData();
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        mScanState = false;
        stopAnimation();
    }


    @Override
    protected void bleScanListUpDate(final List<M2MBLEDevice> scanList) {
        super.bleScanListUpDate(scanList);

        // Posted to the UI thread because the adapter's backing list is cleared, refilled and
        // notified here.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A null or empty scan keeps the previous items on screen; otherwise the list is
                // replaced. For example, a scan of devices with types 12, 12 and 7, where one
                // type-12 address is already stored, leaves one item.
                if (scanList != null && scanList.size() > 0) {
                    deviceScanItems.clear();
                    for (M2MBLEDevice device : scanList) {
                        if (device.getType() == SLOCK_FC2_TYPE) {
                            if (!mac_address.contains(device.getAddress())) {
                                deviceScanItems.add(device);
                            }
                        }
                    }
                }
                scanAdapter.notifyDataSetChanged();
            }
        });

    }

    /**
     * 更新从数据库中获取的数据
     */
    private void upDateLocalData() {
        // Cleared first so ids of locks removed from the database stop hiding their devices.
        mac_address.clear();
        M2MDatabase db = CouchDBClient.getInstance().getDatabase(GlobalParameter.userInfo.getUserDBId());
        LockDocumentQuery query = new LockDocumentQuery(db);
        List<LockDocument> list = query.exec();
        if (list != null) {
            for (LockDocument doc : list) {
                // Each document is opened only to read its lock id and is closed again before the
                // next one.
                doc.open(false);
                mac_address.add(doc.getLockId());
                doc.close();
            }
        }
    }

    /**
     * Must run after setContentView, since every view here comes from the inflated layout.
     */
    private void init() {
        titleBar = (BaseTitleBar) findViewById(R.id.title_bar);
        titleBar.setText(getString(R.string.cn_ana_title));
        titleBar.setActivity(this);
        titleBar.setBackgroundColor(getResources().getColor(R.color.blue_light));

        mScanImage2 = (ImageView) findViewById(R.id.Img_scan2);
        mScanImage3 = (ImageView) findViewById(R.id.Img_scan3);
        mScanImage4 = (ImageView) findViewById(R.id.Img_scan4);

        mScanImage3.setOnClickListener(mClickListener);

        // One linear interpolator is shared so all three rings turn at constant speed instead of
        // easing in and out.
        LinearInterpolator lin = new LinearInterpolator();

        mCircleRotateAnim = AnimationUtils.loadAnimation(this, R.anim.anim_circle_rotate);
        mCircleRotateAnim.setInterpolator(lin);

        mCircleRotateInerAnim = AnimationUtils.loadAnimation(this, R.anim.anim_circle_rotate_inner);
        mCircleRotateInerAnim.setInterpolator(lin);

        mCircleRotateArcAnim = AnimationUtils.loadAnimation(this, R.anim.anim_circle_rotate_arc);
        mCircleRotateArcAnim.setInterpolator(lin);
    }

    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (mScanState) {
                mScanState = false;
                stopAnimation();
            } else if (!mScanState) {
                mScanState = true;
                startAnimation();
            }

        }
    };

    /**
     * 旋转动画
     */
    private void startAnimation() {
        // Each image gets its own animation resource: the outer rotation on image 3, the inner one
        // on image 2 and the arc on image 4.
        mScanImage3.startAnimation(mCircleRotateAnim);
        mScanImage2.startAnimation(mCircleRotateInerAnim);
        mScanImage4.startAnimation(mCircleRotateArcAnim);
    }

    /**
     * 停止旋转动画
     */
    private void stopAnimation() {
        mScanImage3.clearAnimation();
        mScanImage2.clearAnimation();
        mScanImage4.clearAnimation();
    }

}
