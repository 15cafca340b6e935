package com.norrira.ddzm;

import static com.norrira.ddzm.LockHarness.MAC;
import static com.norrira.ddzm.LockHarness.NAME;
import static com.norrira.ddzm.LockHarness.row;
import static com.norrira.ddzm.LockHarness.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.norrira.couchdb.CouchDBClient;
import com.norrira.couchdb.norrira.LockDocument;
import com.norrira.ddzm.ui.activity.AddDeviceActivity;
import com.norrira.ddzm.ui.activity.MyDevicesActivity;
import com.norrira.ddzm.utils.app.GlobalParameter;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 18-27 and 58: the lock list of MyDevicesActivity, against the lock stand-in and the sync server. */
@RunWith(RobolectricTestRunner.class)
public class JobLockListTest {
    private LockHarness h;

    @Before
    public void setUp() throws Exception {
        h = new LockHarness();
    }

    @After
    public void tearDown() {
        h.closeAll();
        h.server.stop();
    }

    private static String rowText(MyDevicesActivity main, int pos) {
        View r = row(main, R.id.area_list, pos);
        return ((TextView) r.findViewById(R.id.device_name)).getText() + " " + ((TextView) r.findViewById(R.id.device_mac)).getText();
    }

    /** Job 27 (scan, name, admin password bind the lock) and job 18 (the list, on a second phone after sync). */
    @Test
    public void job27BindsTheScannedLockAndJob18ShowsItOnASecondPhone() throws Exception {
        MyDevicesActivity main = h.main();
        AddDeviceActivity add = h.bind(main, "", "admin");
        assertEquals(add.getString(R.string.cn_ada_device_name), AppHarness.error(add, R.id.et_dev_name));
        AppHarness.type(add, R.id.et_dev_name, NAME);
        AppHarness.type(add, R.id.et_dev_pwd, "wrong");
        AppHarness.click(add, R.id.btn_add);
        LockHarness.untilDialog(add.getString(R.string.cn_ana_add_device_error_pw));
        LockHarness.ok();
        AppHarness.type(add, R.id.et_dev_pwd, "admin");
        AppHarness.click(add, R.id.btn_add);
        LockHarness.untilDialog(add.getString(R.string.cn_ana_add_device_success));
        LockHarness.ok();
        assertTrue(add.isFinishing());
        h.back();
        main = (MyDevicesActivity) h.back();

        LockDocument doc = new LockDocument(CouchDBClient.getInstance().getDatabase(GlobalParameter.userInfo.getUserDBId()), MAC);
        doc.open(false);
        assertEquals(1, doc.getUsermKeyId());
        assertEquals(10, doc.getCombinationList().length());
        assertTrue(doc.getmKeyList().length() > 0);
        doc.close();
        assertEquals(NAME + " " + MAC + main.getString(R.string.cn_mda_master_device), rowText(main, 0));
        until(() -> h.serverDocs().contains(MAC));

        // the same user on a second phone: the list comes from the sync server
        h.closeAll();
        h.phone(new File(h.app.getFilesDir(), "phone2"));
        final MyDevicesActivity second = h.main();
        final ListView list = (ListView) second.findViewById(R.id.area_list);
        until(() -> list.getAdapter().getCount() == 1);
        assertEquals(NAME + " " + MAC + main.getString(R.string.cn_mda_master_device), rowText(second, 0));
    }
}
