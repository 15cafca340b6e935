package com.norrira.ddzm;

import static com.norrira.ddzm.AppHarness.*;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.norrira.ddzm.ui.activity.ControlActivity;
import com.norrira.ddzm.ui.activity.DeviceSetActivity;
import com.norrira.stcontrol.LockLink;
import com.norrira.stcontrol.M2MBLEController;

import org.junit.After;
import org.junit.Before;

import standin.lock.LockStandIn;

/** Jobs 28-32 and 37-56 start from ControlActivity of a lock bound to the logged-in user (LockHarness). */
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

    /** Opens a read-only list screen from DeviceSetActivity. */
    <T extends Activity> T readOnlyScreen(int button, Class<T> type) {
        click(h.open(DeviceSetActivity.class, new Intent()), button);
        return h.next(type);
    }

    /** The read-only list's rows, opened from DeviceSetActivity, which both close again. */
    String readOnly(int button, Class<? extends Activity> type, int list) {
        String rows = rows(readOnlyScreen(button, type), list);
        h.back();
        h.back();
        return rows;
    }

    /** The rows a list shows, one line each, its texts joined by spaces. */
    static String rows(Activity a, int list) {
        ListView l = a.findViewById(list);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < l.getAdapter().getCount(); i++) {
            sb.append(i == 0 ? "" : "\n").append(String.join(" ", visibleTexts(LockHarness.row(a, list, i))));
        }
        return sb.toString();
    }

    /** Taps a list row. */
    static void tap(Activity a, int list, int row) {
        ListView l = a.findViewById(list);
        l.performItemClick(LockHarness.row(a, list, row), row, row);
        LockLink.idle(10);
    }

    /** Types into an EditText of the showing dialog. */
    static void typeDialog(int id, String text) {
        ((TextView) dialog().findViewById(id)).setText(text);
    }
}
