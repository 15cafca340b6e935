package com.norrira.ddzm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.norrira.couchdb.CouchDBClient;
import com.norrira.couchdb.norrira.LockDocument;
import com.norrira.ddzm.ui.activity.AddDeviceActivity;
import com.norrira.ddzm.ui.activity.AddNewActivity;
import com.norrira.ddzm.ui.activity.ControlActivity;
import com.norrira.ddzm.ui.activity.MyDevicesActivity;
import com.norrira.ddzm.utils.app.GlobalParameter;
import com.norrira.ddzm.utils.app.ServerParameter;
import com.norrira.stcontrol.LockLink;
import com.norrira.stcontrol.M2MBLEController;

import android.os.Looper;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Deque;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import standin.ApiServer;
import standin.lock.LockStandIn;

/**
 * What the lock job tests share: the API stand-in with a logged-in user, a new lock stand-in in
 * Bluetooth range (LockLink), the lock bound through the real screens (job 27), the control screen.
 */
public final class LockHarness {
    public static final String MAC = "C0:FF:EE:00:00:27";
    public static final String NAME = "Front door";
    public static final String PHONE = "13900000027";
    public final Application app = RuntimeEnvironment.getApplication();
    public final ApiServer server;
    public final String token;
    public final LockStandIn lock = new LockStandIn(MAC, "Door", 12);
    public final LockLink link;
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();

    /** Fresh SDK singletons, the API stand-in, the user logged in, the lock in range. */
    public LockHarness() throws Exception {
        phone(app.getFilesDir());
        server = AppHarness.startServer();
        token = AppHarness.loginUser(server, PHONE, "secret1", "");
        link = new LockLink(app, lock);
    }

    /**
     * The controller and the database client are singletons that outlive a test's application;
     * they are made anew here, the database kept in dir (another dir = another phone of the user).
     */
    public void phone(final File dir) {
        Map<String, ?> dbs = ReflectionHelpers.getField(CouchDBClient.getInstance(), "mDatabases");
        for (String name : dbs.keySet().toArray(new String[0])) {
            CouchDBClient.getInstance().closeDatabase(name);
        }
        CouchDBClient.getInstance().init(new ContextWrapper(app) {
            @Override
            public Context getApplicationContext() {
                return this;
            }

            @Override
            public File getFilesDir() {
                return dir;
            }
        });
        ReflectionHelpers.setStaticField(M2MBLEController.class, "Instance", null);
        M2MBLEController.init(app);
    }

    /** Runs the main looper (its clock 50 ms a step) and waits for replies until cond holds (~10 s). */
    public static void until(Callable<Boolean> cond) throws Exception {
        for (int i = 0; i < 200; i++) {
            if (Boolean.TRUE.equals(cond.call())) {
                return;
            }
            LockLink.idle(50);
            Thread.sleep(10);
        }
        throw new AssertionError("timed out; dialog: " + AppHarness.dialogText() + "; toast: " + AppHarness.toast());
    }

    /** Waits until the showing dialog's text contains text; returns it. */
    public static String untilDialog(final String text) throws Exception {
        until(() -> AppHarness.dialogText().contains(text));
        return AppHarness.dialogText();
    }

    /**
     * Opens a screen over the current one, which pauses and stops as on a phone (Robolectric leaves
     * it resumed, its lock callbacks still registered).
     */
    public <T extends Activity> T open(Class<T> type, Intent intent) {
        if (!stack.isEmpty()) {
            stack.peek().pause().stop();
        }
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        stack.push(c);
        shadowOf(Looper.getMainLooper()).idle();
        return c.get();
    }

    /** Opens the screen the current one started. */
    public <T extends Activity> T next(Class<T> type) {
        return open(type, AppHarness.nextIntent(stack.peek().get(), type));
    }

    /** The current screen closes (finished, or the back key): it is destroyed, the one below resumes. */
    public Activity back() {
        stack.pop().pause().stop().destroy();
        stack.peek().restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        return stack.peek().get();
    }

    /** Switches the phone's Bluetooth off (false) or on (true). */
    public void bluetooth(boolean on) {
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(on);
    }

    /** Destroys every open screen (the user leaves the app). */
    public void closeAll() {
        while (!stack.isEmpty()) {
            stack.pop().pause().stop().destroy();
        }
    }

    /** This phone's record of the bound lock. */
    public LockDocument doc() {
        return new LockDocument(CouchDBClient.getInstance().getDatabase(GlobalParameter.userInfo.getUserDBId()), MAC);
    }

    public MyDevicesActivity main() {
        return open(MyDevicesActivity.class, new Intent(app, MyDevicesActivity.class));
    }

    /** Row pos of a list as the screen draws it. */
    public static View row(Activity a, int list, int pos) {
        ListView l = (ListView) a.findViewById(list);
        return l.getAdapter().getView(pos, null, l);
    }

    /** Job 27 through the screens: FAB, the scanned row, name and admin password, OK on success. */
    public AddDeviceActivity bind(MyDevicesActivity main, String name, String password) throws Exception {
        AppHarness.click(main, R.id.action_add_bluetooth);
        final AddNewActivity scan = next(AddNewActivity.class);
        final ListView rows = (ListView) scan.findViewById(R.id.list_item_scaned);
        until(() -> rows.getAdapter().getCount() > 0);
        shadowOf(rows).performItemClick(0);
        AddDeviceActivity add = next(AddDeviceActivity.class);
        AppHarness.type(add, R.id.et_dev_name, name);
        AppHarness.type(add, R.id.et_dev_pwd, password);
        AppHarness.click(add, R.id.btn_add);
        return add;
    }

    /** The lock list with the lock bound through the screens (job 27), back on it. */
    public MyDevicesActivity bound() throws Exception {
        AddDeviceActivity add = bind(main(), NAME, "admin");
        untilDialog(add.getString(R.string.cn_ana_add_device_success));
        AppHarness.ok();
        back();
        return (MyDevicesActivity) back();
    }

    /** A bound lock and its control screen, connected (job 21). */
    public ControlActivity control() throws Exception {
        row(bound(), R.id.area_list, 0).findViewById(R.id.bluetooth_button).performClick();
        final ControlActivity control = next(ControlActivity.class);
        until(() -> M2MBLEController.getController().isLockConnected()
                && AppHarness.text(control, R.id.lock_status).length() > 0);
        return control;
    }

    /** The user's database on the sync server as _all_docs lists it. */
    public String serverDocs() throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://" + ServerParameter.API_BASE + "/db"
                + GlobalParameter.userInfo.userId + "/_all_docs?include_docs=true").openConnection();
        c.setRequestProperty("Cookie", "AuthSession=" + token);
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
            return s.useDelimiter("\\A").next();
        }
    }
}
