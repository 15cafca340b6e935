package com.norrira.ddzm;

import static com.norrira.ddzm.AppHarness.*;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import com.norrira.couchdb.CouchDBClient;
import com.norrira.couchdb.norrira.LockDocument;
import com.norrira.ddzm.ui.activity.ControlActivity;
import com.norrira.ddzm.utils.app.GlobalParameter;
import com.norrira.stcontrol.LockLink;
import com.norrira.stcontrol.M2MBLEController;

import org.junit.After;
import org.junit.Before;

import standin.lock.LockStandIn;

/** Jobs 37-56 start from ControlActivity of a lock bound to the logged-in user (LockHarness). */
public abstract class KeysJobsBase {
    static final String MAC = LockHarness.MAC;
    LockHarness h;
    LockStandIn lock;
    ControlActivity control;

    @Before
    public void bindLock() throws Exception {
        h = new LockHarness();
        lock = h.lock;
        control = h.control();
    }

    @After
    public void stop() {
        h.closeAll();
        M2MBLEController.getController().lockDisconnect();
        h.server.stop();
    }

    /** Clicks a ControlActivity button and opens the screen it starts. */
    <T extends Activity> T child(int button, Class<T> type) throws Exception {
        click(control, button);
        T a = h.next(type);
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
}
