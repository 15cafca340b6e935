package com.norrira.ddzm;

import static com.norrira.ddzm.AppHarness.*;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.norrira.couchdb.CouchDBClient;
import com.norrira.couchdb.norrira.LockDocument;
import com.norrira.ddzm.ui.activity.AddDeviceActivity;
import com.norrira.ddzm.ui.activity.ControlActivity;
import com.norrira.ddzm.utils.app.GlobalParameter;
import com.norrira.stcontrol.LockLink;
import com.norrira.stcontrol.M2MBLEController;
import com.norrira.stcontrol.M2MBLEMessage;
import com.norrira.stcontrol.M2MLock;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import standin.ApiServer;
import standin.lock.LockStandIn;

/** Jobs 37-56 start from ControlActivity of a lock bound to the logged-in user. */
public abstract class KeysJobsBase {
    static final String MAC = LockHarness.MAC;
    ApiServer server;
    LockStandIn lock;
    ActivityController<ControlActivity> control;

    @Before
    public void bindLock() throws Exception {
        LockHarness h = new LockHarness();
        server = h.server;
        lock = h.lock;
        M2MBLEController.getController().setLock(new M2MLock(MAC, "Door", 12, 1, "admin"));
        ActivityController<AddDeviceActivity> c = Robolectric.buildActivity(AddDeviceActivity.class).setup();
        AddDeviceActivity add = c.get();
        type(add, R.id.et_dev_name, "Door");
        type(add, R.id.et_dev_pwd, "admin");
        click(add, R.id.btn_add);
        for (int i = 0; i < 50 && !add.getString(R.string.cn_ana_add_device_success).equals(dialogMessage()); i++) {
            LockLink.idle(200);
            settle(20);
        }
        ok();
        c.pause().stop().destroy();
        M2MBLEController.getController().lockDisconnect();
        M2MBLEController.getController().setLock(new M2MLock(MAC, "Door", 12, 1,
                M2MBLEMessage.getInstance().DKGen(GlobalParameter.userInfo.userId)));
        control = Robolectric.buildActivity(ControlActivity.class).setup();
        LockLink.idle(1000);
    }

    @After
    public void stop() {
        M2MBLEController.getController().lockDisconnect();
        server.stop();
    }

    /** Clicks a ControlActivity button and opens the screen it starts (ControlActivity pauses). */
    <T extends Activity> ActivityController<T> child(int button, Class<T> type) throws Exception {
        click(control.get(), button);
        Intent i = nextIntent(control.get(), type);
        control.pause();
        ActivityController<T> a = Robolectric.buildActivity(type, i).setup();
        LockLink.idle(1000);
        return a;
    }

    LockDocument doc() {
        return new LockDocument(CouchDBClient.getInstance().getDatabase(GlobalParameter.userInfo.getUserDBId()), MAC);
    }

    /** The rows a list shows, one line each, its texts joined by spaces. */
    static String rows(Activity a, int list) {
        ListView l = a.findViewById(list);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < l.getAdapter().getCount(); i++) {
            sb.append(i == 0 ? "" : "\n").append(String.join(" ", visibleTexts(l.getAdapter().getView(i, null, l))));
        }
        return sb.toString();
    }

    /** Taps a list row. */
    static void tap(Activity a, int list, int row) {
        ListView l = a.findViewById(list);
        l.performItemClick(l.getAdapter().getView(row, null, l), row, row);
        LockLink.idle(10);
    }

    /** Types into an EditText of the showing dialog. */
    static void typeDialog(int id, String text) {
        ((TextView) dialog().findViewById(id)).setText(text);
    }

    static String dialogMessage() { // TEMP until AppHarness has it
        android.app.Dialog d = dialog();
        TextView m = d == null ? null : (TextView) d.findViewById(R.id.message);
        return m == null ? null : m.getText().toString();
    }

    static String toast() {
        return LockHarness.toast();
    }

    static void ok() {
        LockHarness.ok();
    }
}
