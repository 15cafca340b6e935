/*
 * Read-only list of the fingerprints stored for the controller's current lock. It shares the
 * manage screen's layout but hides the add and reset buttons and sets no row click listener, so
 * back is the only action. The list is read from the LockDocument once, in onCreate, and no BLE
 * commands or callbacks are involved.
 */
package com.norrira.ddzm.ui.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.getbase.floatingactionbutton.AddFloatingActionButton;
import com.norrira.androidutils.utlis.M2MStringUtils;
import com.norrira.couchdb.CouchDBClient;
import com.norrira.couchdb.norrira.LockDocument;
import com.norrira.ddzm.R;
import com.norrira.ddzm.ui.adapter.FingerPrintItemAdapter;
import com.norrira.ddzm.utils.app.GlobalParameter;
import com.norrira.ddzm.utils.item.FingerPrintItem;
import com.norrira.stcontrol.M2MBLEController;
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

public class FingerPrintManageInfoActivity extends AppCompatActivity {

    private static final  String TAG = FingerPrintManageInfoActivity.class.getSimpleName();

    /**
     * Built from the user's database and the current lock's address, the same key the manage
     * screen uses, so both screens show the same records.
     */
    private LockDocument lockDocument;
    private final List<FingerPrintItem> fingerPrintItems = new ArrayList<>();

    private FingerPrintItemAdapter fingerPrintItemAdapter;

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

        AddFloatingActionButton occupyButton = (AddFloatingActionButton) findViewById(R.id.occupy_mkey);
        // INVISIBLE rather than GONE, so the hidden controls still take up their space and the
        // shared layout keeps its shape.
        occupyButton.setVisibility(View.INVISIBLE);
        Button reSet = (Button) findViewById(R.id.reset_mkey_button);
        reSet.setVisibility(View.INVISIBLE);

        ImageButton back = (ImageButton) findViewById(R.id.back);
        back.setOnClickListener(onClickListener);
    }
    private final View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            switch (v.getId()) {

                case R.id.back:
                    finish();
                    break;

                default:

                    break;
            }
        }
    };

    /**
     * Same rebuild as on the manage screen: each entry's hex COMMENT is decoded into the name, and
     * an entry missing ID or COMMENT is skipped.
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
                        FingerPrintItem fingerPrintItem = new FingerPrintItem(M2MStringUtils.hexStr2Utf8Str(jsonObject.getString("COMMENT")),
                                jsonObject.getInt("ID"));
                        fingerPrintItems.add(fingerPrintItem);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            // runOnUiThread runs the refresh at once when already on the UI thread and posts it
            // otherwise.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fingerPrintItemAdapter.notifyDataSetChanged();
                }
            });
        }
        lockDocument.close();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mkey_manage);
        init();
        lockDocument = new LockDocument(
                CouchDBClient.getInstance().getDatabase(GlobalParameter.userInfo.getUserDBId()),
                M2MBLEController.getController().getLock().getAddress());
        // The list is loaded only here and not in onResume, so changes made elsewhere do not
        // appear until the activity is created again.
        updateView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this); // 统计时长
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
