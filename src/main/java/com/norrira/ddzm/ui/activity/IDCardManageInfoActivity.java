/*
 * Reads the connected lock's document once in onCreate and turns each entry of its RFID list into
 * a CardItem with a decoded name and a slot number. It then shows the count and the list.
 */
package com.norrira.ddzm.ui.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;
import android.widget.TextView;

import com.norrira.androidutils.utlis.M2MStringUtils;
import com.norrira.couchdb.CouchDBClient;
import com.norrira.couchdb.norrira.LockDocument;
import com.norrira.ddzm.R;
import com.norrira.ddzm.ui.adapter.CardItemAdapter;
import com.norrira.ddzm.ui.custom.BaseTitleBar;
import com.norrira.ddzm.utils.app.GlobalParameter;
import com.norrira.ddzm.utils.item.CardItem;
import com.norrira.stcontrol.M2MBLEController;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 门卡列表（只读）
 * The ID cards stored in the current lock's document, as FingerPrintManageInfoActivity lists the
 * fingerprints: nothing here changes the lock or the document.
 */
public class IDCardManageInfoActivity extends AppCompatActivity {

    private final List<CardItem> cardItems = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_idcard_manage_info);
        BaseTitleBar titleBar = (BaseTitleBar) findViewById(R.id.title_bar);
        titleBar.setText(getString(R.string.idia_title));
        titleBar.setActivity(this);

        // The lock document is found by the address of the lock the BLE controller holds, in the
        // current user's database.
        LockDocument lockDocument = new LockDocument(
                CouchDBClient.getInstance().getDatabase(GlobalParameter.userInfo.getUserDBId()),
                M2MBLEController.getController().getLock().getAddress());
        lockDocument.open(false);
        JSONArray jsonArray = lockDocument.getRfidList();
        // Closed straight after reading; only the JSONArray is used afterwards.
        lockDocument.close();
        // A null list leaves cardItems empty, so the screen shows a total of 0.
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    // A JSONException from a missing or mistyped key drops only that entry, and
                    // the loop goes on with the next one.
                    JSONObject jsonObject = (JSONObject) jsonArray.get(i);
                    // COMMENT is stored hex-encoded; the slot number (FLASH) is the card's ID.
                    cardItems.add(new CardItem(M2MStringUtils.hexStr2Utf8Str(jsonObject.getString("COMMENT")),
                            jsonObject.getInt("FLASH"), R.mipmap.id_added));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        ((TextView) findViewById(R.id.idcard_info_total)).setText(getString(R.string.idia_total, cardItems.size()));
        ((ListView) findViewById(R.id.idcard_info_list)).setAdapter(new CardItemAdapter(this, R.layout.card_item, cardItems));
    }
}
