/*
 * Robolectric tests of the mobile-key screens of a lock that KeysJobsBase has already bound: the
 * admin shares a key with a second account, and the tests check the key lists, the receiver's lock
 * list, changing the end date, renaming, revoking and resetting. Each test calls share() first,
 * because it sets the keys field that the other helpers read their strings from. asReceiver() logs
 * the receiver in on this phone, so the steps after it act as that user. Expected end dates are
 * built by until() from today's calendar instead of being fixed text.
 */
package com.norrira.ddzm;

import static com.norrira.ddzm.AppHarness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.DatePicker;

import com.norrira.androidutils.utlis.M2MStringUtils;
import com.norrira.couchdb.norrira.LockDocument;
import com.norrira.ddzm.ui.activity.ControlActivity;
import com.norrira.ddzm.ui.activity.LoglistActivity;
import com.norrira.ddzm.ui.activity.MKeyManageActivity;
import com.norrira.ddzm.ui.activity.MKeyManageInfoActivity;
import com.norrira.ddzm.ui.activity.MyDevicesActivity;
import com.norrira.stcontrol.LockLink;
import com.norrira.stcontrol.M2MBLEController;
import com.norrira.stcontrol.M2MLock;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/** Jobs 37-42: mobile keys of a bound lock shared with a second account's phone. */
@RunWith(RobolectricTestRunner.class)
public class JobMobileKeysTest extends KeysJobsBase {
    /**
     * The receiver's phone number, used with the password "secret2" by share(), asReceiver() and
     * the direct API calls in job 37.
     */
    static final String RECEIVER = "13900000002";
    MKeyManageActivity keys;

    /**
     * Today's date and time moved by whole days; a negative count gives a past day, which job 39
     * uses to trigger the date check.
     */
    static Calendar day(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, days);
        return c;
    }

    /** "valid until" and the end of that day, as the date dialog makes it. */
    String until(int days) throws Exception {
        // Builds the end of the chosen day: for example day(7) is formatted to its date, "
        // 23:59:59" is added, it is parsed back to milliseconds and formatted by
        // GetFormatDateString, so the expected text matches the app's own formatting of that
        // moment.
        String end = new SimpleDateFormat("yyyy-MM-dd").format(day(days).getTime()) + " 23:59:59";
        return keys.getString(R.string.cn_mkma_limit_time) + M2MStringUtils.GetFormatDateString(
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(end).getTime());
    }

    static void pickDate(int days) {
        Calendar c = day(days);
        ((DatePicker) dialog().findViewById(R.id.datepicker)).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        clickDialog(R.id.tv_ensure);
    }

    /** Job 38's path: shares a key with RECEIVER from the admin screen, timed to the end of today or permanent. */
    void share(String name, boolean timed) throws Exception {
        register(h.server, RECEIVER, "secret2", "b@example.com");
        keys = child(R.id.mkey_button, MKeyManageActivity.class);
        settle(200);
        // Twenty free keys before the share and 19 after it, so exactly one key is taken.
        assertEquals("20/20", text(keys, R.id.mkey_num));
        click(keys, R.id.occupy_mkey);
        clickDialog(R.id.tv_ensure);
        typeDialog(R.id.edit_name, name);
        clickDialog(R.id.tv_ensure);
        // After the name is confirmed, an empty phone field is refused with this toast before the
        // number is typed.
        assertEquals(keys.getString(R.string.cn_mkma_edit_phone), toast());
        typeDialog(R.id.edit_phone, RECEIVER);
        clickDialog(R.id.tv_ensure);
        // The radio choice decides whether a date dialog follows: only the timed share goes on to
        // pick today as the end date.
        clickDialog(timed ? R.id.rb_sms : R.id.rb_email);
        clickDialog(R.id.tv_ensure);
        if (timed) {
            pickDate(0);
        }
        // The allocation finishes asynchronously, so the test polls for the success dialog instead
        // of checking straight away.
        waitFor(() -> keys.getString(R.string.cn_mkma_allocate_success).equals(dialogMessage()));
        ok();
        assertEquals("19/20", text(keys, R.id.mkey_num));
    }

    /** The receiver logs in on this phone and fetches its keys on the lock list (job 19). */
    MyDevicesActivity asReceiver() throws Exception {
        // Drops the admin's Bluetooth link before the user switch, so the receiver's tap on the
        // lock starts its own connection.
        M2MBLEController.getController().lockDisconnect();
        loginUser(h.server, RECEIVER, "secret2", "");
        MyDevicesActivity home = h.main();
        click(home, R.id.action_remote_key);
        // The remote-key action fetches the receiver's shared keys, and the success dialog marks
        // the point where the list holds them.
        waitFor(() -> home.getString(R.string.cn_mda_get_remote_success).equals(dialogMessage()));
        ok();
        return home;
    }

    /** Taps the lock's Bluetooth button on the receiver's lock list. */
    static void openLock(MyDevicesActivity home) {
        LockHarness.row(home, R.id.area_list, 0).findViewById(R.id.bluetooth_button).performClick();
        LockLink.idle(10);
    }

    JSONObject sharedKey() throws Exception {
        LockDocument d = h.doc();
        d.open(false);
        JSONArray list = d.getmKeyList();
        d.close();
        // Takes the last entry of the phone's stored key list as the key share() just added; job
        // 42 keeps its PIN and LTK.
        return list.getJSONObject(list.length() - 1);
    }

    @Test
    public void job37_listsTheSharedKeysOnTheAdminAndReadOnlyScreens() throws Exception {
        share("Guest", true);
        assertEquals("Guest " + until(0), rows(keys, R.id.mkey_list));
        assertEquals((lock.mobileKeyIds().size() - 1) + "/20", text(keys, R.id.mkey_num));
        JSONObject login = post("0.2/users/login", new JSONObject().put("phone", RECEIVER).put("password", "secret2"), null);
        // The receiver removes the key through the API directly, using the userid and token that
        // its login returned.
        post("0.3/remotekey/user_remove_key", new JSONObject().put("userid", login.getString("userid"))
                .put("device_mac", MAC), login.getString("user_token"));
        assertEquals("Guest " + until(0), readOnly(R.id.lookup_mkey, MKeyManageInfoActivity.class, R.id.mkey_list));
        // The read-only screen above still shows the plain row, while the admin list later adds
        // the user-deleted marker after the date.
        waitFor(() -> rows(keys, R.id.mkey_list).equals("Guest " + until(0) + keys.getString(R.string.cn_mkma_user_del)));
    }

    @Test
    public void job38_sharesATimedKeyThatTheReceiverUnlocksWith() throws Exception {
        share("Guest", true);
        MyDevicesActivity home = asReceiver();
        // The receiver's row reads: open label, key name, MAC, two spaces, then the end date.
        assertEquals(keys.getString(R.string.item_open) + " Guest " + MAC + "  " + until(0), rows(home, R.id.area_list));
        openLock(home);
        ControlActivity door = h.next(ControlActivity.class);
        // Gives the Bluetooth connection time to settle before the unlock tap, and again before
        // the status is read.
        LockLink.idle(1000);
        click(door, R.id.control_lock);
        LockLink.idle(1000);
        assertEquals(door.getString(R.string.lock_status_unlocked), text(door, R.id.lock_status));

        // job 33 on the receiver's phone: the log holds the admin's entries too (the lock's clock set when bound)
        click(door, R.id.log_button);
        String log = rows(h.next(LoglistActivity.class), R.id.logListView);
        assertTrue(log, log.contains(door.getString(R.string.cn_lla_admin) + ":" + door.getString(R.string.cn_lla_sync_time)));
        assertTrue(log, log.contains(":" + door.getString(R.string.cn_lla_unlock)));
    }

    @Test
    public void job39_changesTheEndDateTheReceiverSees() throws Exception {
        share("Guest", true);
        tap(keys, R.id.mkey_list, 0);
        clickDialog(R.id.tv_dev_send_remote);
        // Yesterday is refused with a toast and the row keeps today's date; a date seven days
        // ahead is then accepted.
        pickDate(-1);
        assertEquals(keys.getString(R.string.cn_mkma_limit_time_area), toast());
        assertEquals("Guest " + until(0), rows(keys, R.id.mkey_list));
        pickDate(7);
        waitFor(() -> keys.getString(R.string.cn_mkma_change_time_success).equals(dialogMessage()));
        ok();
        assertEquals("Guest " + until(7), rows(keys, R.id.mkey_list));
        // The receiver sees the new date only after fetching its keys again.
        assertEquals(keys.getString(R.string.item_open) + " Guest " + MAC + "  " + until(7), rows(asReceiver(), R.id.area_list));
    }

    @Test
    public void job40_renamesASharedKey() throws Exception {
        share("Guest", false);
        // A permanent key shows the limit label followed by a fixed text instead of a date.
        String forever = keys.getString(R.string.cn_mkma_limit_time) + keys.getString(R.string.cn_mkma_limit_time_);
        tap(keys, R.id.mkey_list, 0);
        clickDialog(R.id.tv_dev_edit);
        // Confirming an empty name is refused with a toast and leaves the row unchanged.
        clickDialog(R.id.tv_ensure);
        assertEquals(keys.getString(R.string.cn_fpma_edit_name), toast());
        assertEquals("Guest " + forever, rows(keys, R.id.mkey_list));
        typeDialog(R.id.edit, "Nanny");
        clickDialog(R.id.tv_ensure);
        assertEquals("Nanny " + forever, rows(keys, R.id.mkey_list));
    }

    @Test
    public void job41_revokesAKeyFromTheReadOnlyScreen() throws Exception {
        share("Guest", true);
        String row = keys.getString(R.string.item_open) + " Guest " + MAC;
        assertEquals(row + "  " + until(0), rows(asReceiver(), R.id.area_list));
        // Logs the admin back in, and back() leaves the receiver's lock list.
        loginUser(h.server, LockHarness.PHONE, "secret1", "");
        h.back();
        Activity info = readOnlyScreen(R.id.lookup_mkey, MKeyManageInfoActivity.class);
        // With the network off, deleting shows the unavailable dialog and the row stays; the same
        // steps then succeed once the network is back.
        network(false);
        tap(info, R.id.mkey_list, 0);
        clickDialog(R.id.tv_dev_del);
        assertEquals(info.getString(R.string.network_inavailable), dialogMessage());
        ok();
        assertEquals("Guest " + until(0), rows(info, R.id.mkey_list));
        network(true);
        tap(info, R.id.mkey_list, 0);
        clickDialog(R.id.tv_dev_del);
        waitFor(() -> info.getString(R.string.cn_mkma_allocate_change_delete_success).equals(dialogMessage()));
        assertEquals("", rows(info, R.id.mkey_list));
        MyDevicesActivity home = asReceiver();
        // The receiver's row now carries the deleted-key marker, and tapping its Bluetooth button
        // shows a dialog instead of connecting.
        assertEquals(row + keys.getString(R.string.cn_mda_del_mkey), rows(home, R.id.area_list));
        openLock(home);
        assertEquals(keys.getString(R.string.cn_mda_del_mkey_select), dialogMessage());
    }

    @Test
    public void job42_resetsAllMobileKeysOnTheLock() throws Exception {
        share("Guest", true);
        JSONObject key = sharedKey();
        // A reset while a key is still shared is refused with this alarm and the counter stays at
        // 19/20; once the key is deleted and the counter is back to 20/20, the reset goes ahead.
        click(keys, R.id.reset_mkey_button);
        assertEquals(keys.getString(R.string.cn_mda_del_alarm), dialogMessage());
        ok();
        assertEquals("19/20", text(keys, R.id.mkey_num));
        tap(keys, R.id.mkey_list, 0);
        clickDialog(R.id.tv_dev_del);
        waitFor(() -> keys.getString(R.string.cn_mkma_allocate_change_delete_success).equals(dialogMessage()));
        ok();
        assertEquals("20/20", text(keys, R.id.mkey_num));
        click(keys, R.id.reset_mkey_button);
        ok();
        LockLink.idle(2000);
        assertEquals(keys.getString(R.string.cn_mkma_reset_mkey), dialogMessage());
        assertEquals("20/20", text(keys, R.id.mkey_num));
        M2MBLEController.getController().lockDisconnect();
        // Reconnects as the old key holder with its PIN and LTK, and expects the reset lock to
        // refuse the connection.
        M2MBLEController.getController().setLock(new M2MLock(MAC, "Door", 12, key.getInt("PIN"), M2MStringUtils.hexStringToByteArray(key.getString("LTK"))));
        M2MBLEController.getController().lockConnect();
        LockLink.idle(1000);
        assertFalse(M2MBLEController.getController().isLockConnected());
    }
}
