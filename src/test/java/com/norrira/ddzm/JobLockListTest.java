/*
 * Exercises the lock list of MyDevicesActivity with a new LockHarness per test, so bound locks and
 * server documents are built inside each test. The tests cover binding a scanned lock and seeing
 * it on a second phone after sync, unbinding, and the row's action sheet (rename, main lock, fast
 * unlock) with the fast-open service's notification. They also cover fetching and removing shared
 * keys, and the scan screen's Bluetooth and location prompts. Answers from the lock and the
 * servers arrive asynchronously, so most steps poll with until or untilDialog instead of asserting
 * at once.
 */
package com.norrira.ddzm;

import static com.norrira.ddzm.LockHarness.MAC;
import static com.norrira.ddzm.LockHarness.NAME;
import static com.norrira.ddzm.LockHarness.row;
import static com.norrira.ddzm.LockHarness.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.provider.Settings;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.norrira.couchdb.norrira.LockDocument;
import com.norrira.ddzm.ui.activity.AboutAppActivity;
import com.norrira.ddzm.ui.activity.AddDeviceActivity;
import com.norrira.ddzm.ui.activity.AddNewActivity;
import com.norrira.ddzm.ui.activity.DeviceSetActivity;
import com.norrira.ddzm.ui.activity.MyDevicesActivity;
import com.norrira.ddzm.service.FastOpenLockService;
import com.norrira.ddzm.utils.app.GlobalParameter;
import com.norrira.stcontrol.M2MBLEController;

import com.norrira.androidutils.utlis.MD5Util;
import com.norrira.stcontrol.M2MBLEMessage;

import java.io.File;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** Jobs 18-27 and 58: the lock list of MyDevicesActivity, against the lock stand-in and the sync server. */
@RunWith(RobolectricTestRunner.class)
public class JobLockListTest {
    /**
     * Replaced before every test; tearDown closes what it opened and stops its server, so no state
     * crosses tests.
     */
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

    /**
     * Joins a row's name and MAC with a space. Suffixes the app appends to the MAC view, such as
     * the master-device or revoked marks, are part of that text.
     */
    private static String rowText(MyDevicesActivity main, int pos) {
        View r = row(main, R.id.area_list, pos);
        return ((TextView) r.findViewById(R.id.device_name)).getText() + " " + ((TextView) r.findViewById(R.id.device_mac)).getText();
    }

    /** Job 27 (scan, name, admin password bind the lock) and job 18 (the list, on a second phone after sync). */
    @Test
    public void job27BindsTheScannedLockAndJob18ShowsItOnASecondPhone() throws Exception {
        // Binding with an empty name is refused with an error on the name field, before anything
        // is sent to the lock.
        MyDevicesActivity main = h.main();
        AddDeviceActivity add = h.bind(main, "", "admin");
        assertEquals(add.getString(R.string.cn_ada_device_name), AppHarness.error(add, R.id.et_dev_name));
        AppHarness.type(add, R.id.et_dev_name, NAME);
        // A wrong admin password is refused with an error dialog, and the same screen then takes
        // the right one.
        AppHarness.type(add, R.id.et_dev_pwd, "wrong");
        AppHarness.click(add, R.id.btn_add);
        LockHarness.untilDialog(add.getString(R.string.cn_ana_add_device_error_pw));
        AppHarness.ok();
        AppHarness.type(add, R.id.et_dev_pwd, "admin");
        AppHarness.click(add, R.id.btn_add);
        LockHarness.untilDialog(add.getString(R.string.cn_ana_add_device_success));
        AppHarness.ok();
        // On success the add screen finishes; two backs return to the list.
        assertTrue(add.isFinishing());
        h.back();
        main = (MyDevicesActivity) h.back();

        // The lock document records the admin as mobile key 1, ten combinations and at least one
        // mobile key.
        LockDocument doc = h.doc();
        doc.open(false);
        assertEquals(1, doc.getUsermKeyId());
        assertEquals(10, doc.getCombinationList().length());
        assertTrue(doc.getmKeyList().length() > 0);
        doc.close();
        // The bound lock is marked as the master device after its MAC.
        assertEquals(NAME + " " + MAC + main.getString(R.string.cn_mda_master_device), rowText(main, 0));
        until(() -> h.serverDocs().contains(MAC));

        // the same user on a second phone: the list comes from the sync server
        h.closeAll();
        h.phone(new File(h.app.getFilesDir(), "phone2"));
        // its first start: the first sync shows its progress
        h.app.getSharedPreferences("app_defalut_function", Context.MODE_PRIVATE).edit().clear().commit();
        final MyDevicesActivity second;
        // Everything in this block runs before the sync answer arrives. The progress dialog must
        // already show, and a visit to About and back must not lose the answer.
        synchronized (h.server) { // the sync server answers late: the user looks at About and comes back meanwhile
            second = h.main();
            assertTrue(AppHarness.dialog() != null);
            AppHarness.drawer(second, R.id.nav_about);
            h.next(AboutAppActivity.class);
            h.back();
        }
        final ListView list = (ListView) second.findViewById(R.id.area_list);
        // The list is complete only once the row is there and the progress dialog has closed.
        until(() -> list.getAdapter().getCount() == 1 && AppHarness.dialog() == null);
        assertEquals(NAME + " " + MAC + main.getString(R.string.cn_mda_master_device), rowText(second, 0));
        // the lock is in range: its Bluetooth icon is coloured
        until(() -> shadowOf(row(second, R.id.area_list, 0).findViewById(R.id.bluetooth_image).getBackground())
                .getCreatedFromResId() == R.mipmap.bluetooh);
    }

    /** Job 26: unbinding resets the lock to its factory state and erases its records here and on the server. */
    @Test
    public void job26UnbindResetsTheLockAndErasesItsRecords() throws Exception {
        // The unbind starts only once the bound lock has reached the server, so erasing it there
        // can be checked.
        MyDevicesActivity main = h.bound();
        until(() -> h.serverDocs().contains(MAC));
        // Tapping the row opens its sheet. Delete asks for confirmation, with the name and the MAC
        // on lines of their own.
        row(main, R.id.area_list, 0).findViewById(R.id.item).performClick();
        AppHarness.clickDialog(R.id.img_dev_del);
        LockHarness.untilDialog(main.getString(R.string.cn_mda_del) + "\n" + NAME + "\n" + MAC);
        AppHarness.ok();
        final DeviceSetActivity set = h.next(DeviceSetActivity.class);
        // With Bluetooth off the unbind fails, and the server document is left present and not
        // marked deleted.
        h.bluetooth(false);
        AppHarness.click(set, R.id.submit_button);
        LockHarness.untilDialog(set.getString(R.string.cn_app_device_disabled));
        AppHarness.ok();
        assertTrue(h.serverDocs().contains(MAC) && !h.serverDocs().contains("deleted"));

        // With Bluetooth on the unbind succeeds and the settings screen finishes.
        h.bluetooth(true);
        AppHarness.click(set, R.id.submit_button);
        LockHarness.untilDialog(set.getString(R.string.cn_mkma_user_del_success));
        AppHarness.ok();
        assertTrue(set.isFinishing());
        main = (MyDevicesActivity) h.back();
        // The row is gone here at once; on the server, the document is marked deleted rather than
        // removed.
        assertEquals(0, ((ListView) main.findViewById(R.id.area_list)).getAdapter().getCount());
        until(() -> h.serverDocs().contains("\"deleted\":true"));

        // the lock is new again: it shows in the scan and binds with the factory admin password
        AddDeviceActivity add = h.bind(main, NAME, "admin");
        LockHarness.untilDialog(add.getString(R.string.cn_ana_add_device_success));
    }

    /**
     * Opens row 0's sheet and clicks one control in it; every sheet action in this class goes to
     * the first row.
     */
    private void sheet(MyDevicesActivity main, int control) {
        row(main, R.id.area_list, 0).findViewById(R.id.item).performClick();
        AppHarness.clickDialog(control);
    }

    /**
     * Whether a marker view of row 0, such as the main-lock or fast-unlock tag, shows.
     */
    private static boolean tag(MyDevicesActivity main, int id) {
        return row(main, R.id.area_list, 0).findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Unlocks through the toolbar button's path and waits until the lock reported the unlock. */
    private void unlocked() throws Exception {
        // Waits for a lock state change and then for the link to drop, which the toolbar unlock
        // does after unlocking. Clearing the events lets the next call wait for a fresh change.
        until(() -> h.link.events.contains("onLockStateChanged") && !M2MBLEController.getController().isLockConnected());
        h.link.events.clear();
    }

    /**
     * Jobs 20 and 23-25 (unlock the main lock with the toolbar button, main lock, fast-unlock list, rename) and
     * job 58 (the fast-open service's notification unlocks the main lock).
     */
    @Test
    public void jobs20And23to25TheSheetAndJob58QuickOpensTheMainLock() throws Exception {
        final MyDevicesActivity main = h.bound();
        M2MBLEController.getController().addCallback(h.link.recorder());
        // No main lock is chosen yet, so the toolbar button refuses to unlock.
        AppHarness.click(main, R.id.lock);
        LockHarness.untilDialog(main.getString(R.string.cn_mda_no_device));
        AppHarness.ok();

        // The rename is refused while the name is empty, then the new name shows in the row.
        sheet(main, R.id.img_dev_edit);
        AppHarness.clickDialog(R.id.tv_ensure);
        assertEquals(main.getString(R.string.cn_fpma_edit_name), AppHarness.toast());
        ((EditText) AppHarness.dialog().findViewById(R.id.edit)).setText("Back door");
        AppHarness.clickDialog(R.id.tv_ensure);
        assertTrue(rowText(main, 0).startsWith("Back door " + MAC));

        // Making it the main lock sets its tag, and the toolbar button now unlocks it.
        sheet(main, R.id.img_dev_main);
        assertTrue(tag(main, R.id.common_tag));
        h.link.events.clear();
        AppHarness.click(main, R.id.lock);
        unlocked();

        Application app = h.app;
        // Clearing the started services makes the next read return the service that turning on
        // fast unlock starts.
        shadowOf(app).clearStartedServices();
        sheet(main, R.id.img_dev_fast);
        assertTrue(tag(main, R.id.quick_tag));
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(FastOpenLockService.class.getName(), service.getComponent().getClassName());
        // Starting the service posts its notification. Sending that notification's content intent
        // starts the list with auto_open_lock set.
        ServiceController<FastOpenLockService> fast = Robolectric.buildService(FastOpenLockService.class, service).create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(nm).getAllNotifications().get(0).contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent quick = shadowOf(app).getNextStartedActivity();
        assertTrue(quick.getBooleanExtra("auto_open_lock", false));
        // Opening that list unlocks the main lock without a click.
        h.open(MyDevicesActivity.class, quick);
        unlocked();

        h.back();
        // Drains every earlier stop, so the next read returns only the stop caused by turning fast
        // unlock off.
        while (shadowOf(app).getNextStoppedService() != null) {
            continue;
        }
        sheet(main, R.id.img_dev_fast);
        assertFalse(tag(main, R.id.quick_tag));
        assertEquals(FastOpenLockService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Destroying the service leaves no notification behind.
        fast.destroy();
        assertEquals(0, shadowOf(nm).size());
    }

    /** Job 19 (fetch the keys others shared with me) and job 22 (remove one its owner revoked). */
    @Test
    public void job19FetchesKeysSharedWithMeAndJob22RemovesARevokedOne() throws Exception {
        // Another user, who owns a key for this lock, allocates it to this phone. The key record
        // is encrypted for the MAC, and its MD5 is sent alongside it.
        AppHarness.register(h.server, "13900000019", "secret2", "owner@example.com");
        JSONObject owner = AppHarness.post("0.2/users/login", new JSONObject().put("phone", "13900000019")
                .put("password", "secret2"), null);
        String data = M2MBLEMessage.getInstance().encryptmKey(MAC, "Gate^" + MAC + "^00112233445566778899AABBCCDDEEFF^2^-1^12");
        JSONObject key = new JSONObject().put("userid", owner.getString("userid")).put("recv_phone", LockHarness.PHONE)
                .put("mkey_data", data).put("mkey_md5", MD5Util.getMD5String(data)).put("device_mac", MAC)
                .put("comment", "").put("from_time", 0).put("to_time", 0);
        assertEquals(0, AppHarness.post("0.3/remotekey/admin_allocate_key", key, owner.getString("user_token")).getInt("code"));

        MyDevicesActivity main = h.main();
        // With no phone number on the account, fetching remote keys asks to bind a phone; cancel
        // leaves it at that.
        GlobalParameter.userInfo.phone = "";
        AppHarness.click(main, R.id.action_remote_key);
        LockHarness.untilDialog(main.getString(R.string.cn_mda_3rd_bind_phone));
        AppHarness.clickDialog(R.id.btn_cancel_datasync);
        GlobalParameter.userInfo.phone = LockHarness.PHONE;
        // With the phone restored, the fetch succeeds, and the row shows the key's name with the
        // limited-time suffix.
        AppHarness.click(main, R.id.action_remote_key);
        LockHarness.untilDialog(main.getString(R.string.cn_mda_get_remote_success));
        AppHarness.ok();
        assertEquals("Gate " + MAC + "  " + main.getString(R.string.cn_mkma_limit_time)
                + main.getString(R.string.cn_mkma_limit_time_), rowText(main, 0));

        // the owner takes the key back: the next visit marks it, and its Bluetooth button offers to remove it
        key.put("recv_uids", new JSONArray().put(GlobalParameter.userInfo.userId));
        AppHarness.post("0.3/remotekey/admin_remove_key", key, owner.getString("user_token"));
        // A fresh list marks the revoked key after its MAC.
        final MyDevicesActivity again = h.main();
        until(() -> rowText(again, 0).endsWith(again.getString(R.string.cn_mda_del_mkey)));
        // Its Bluetooth button offers removal, and confirming leaves the list empty.
        row(again, R.id.area_list, 0).findViewById(R.id.bluetooth_button).performClick();
        LockHarness.untilDialog(again.getString(R.string.cn_mda_del_mkey_select));
        AppHarness.ok();
        LockHarness.untilDialog(again.getString(R.string.cn_mda_del_success));
        assertEquals(0, ((ListView) again.findViewById(R.id.area_list)).getAdapter().getCount());
    }

    /** Takes the location permission from the app, or gives it back (Robolectric grants all its app asks for). */
    private void location(String from, String to) {
        // Renames the entry in the package's requested-permissions array, so the app no longer
        // holds the permission named by from. indexOf gives -1 when from is absent, and the store
        // then throws.
        String[] asked = shadowOf(h.app.getPackageManager()).getInternalMutablePackageInfo(h.app.getPackageName()).requestedPermissions;
        asked[Arrays.asList(asked).indexOf(from)] = to;
    }

    /** Job 57: Bluetooth screens ask for the location permission, then for Bluetooth on and the permission granted. */
    @Test
    public void job57BluetoothScreensAskForBluetoothAndLocation() throws Exception {
        // Of two opens of the scan screen, the first requests no permission and the second asks
        // for coarse location.
        Intent scan = new Intent(h.app, AddNewActivity.class);
        assertEquals(null, shadowOf(h.open(AddNewActivity.class, scan)).getLastRequestedPermission());
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION,
                shadowOf(h.open(AddNewActivity.class, scan)).getLastRequestedPermission().requestedPermissions[0]);

        // With Bluetooth off, the scan screen shows a toast and asks the system to enable
        // Bluetooth.
        h.bluetooth(false);
        AddNewActivity off = h.open(AddNewActivity.class, scan);
        assertEquals(off.getString(R.string.cn_app_device_disabled), AppHarness.toast());
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(off).getNextStartedActivityForResult().intent.getAction());

        h.bluetooth(true);
        // Without the permission, a dialog explains it. OK opens the app's details settings and
        // leaves a toast.
        location(Manifest.permission.ACCESS_COARSE_LOCATION, "taken");
        AddNewActivity denied = h.open(AddNewActivity.class, scan);
        LockHarness.untilDialog(denied.getString(R.string.cn_ba_check_locate_permission));
        AppHarness.ok();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(denied).getNextStartedActivity().getAction());
        assertEquals(denied.getString(R.string.cn_ba_toast_locate_permission), AppHarness.toast());

        // With the permission restored, the scan screen opens with no dialog.
        location("taken", Manifest.permission.ACCESS_COARSE_LOCATION);
        h.open(AddNewActivity.class, scan);
        assertEquals(null, AppHarness.dialog());
    }
}
