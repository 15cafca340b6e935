/*
 * Drives one lock's control screen, held in control, through connect, unlock, alarm, disconnect
 * and Bluetooth off, then through the firmware screen and the log list. Every click is followed by
 * a poll with until or untilDialog, because the lock's and the server's answers arrive
 * asynchronously, and asserting right after a click would race them. The log test builds its
 * history in order: two alarm toggles, an unlock by a second mobile key, an admin unlock, then a
 * clock sync. Its later row counts therefore depend on every earlier step. Expected texts are
 * resolved from the app's own string resources through s, so they match whatever the screens load.
 */
package com.norrira.ddzm;

import static com.norrira.ddzm.AppHarness.click;
import static com.norrira.ddzm.AppHarness.text;
import static com.norrira.ddzm.LockHarness.NAME;
import static com.norrira.ddzm.AppHarness.ok;
import static com.norrira.ddzm.LockHarness.until;
import static com.norrira.ddzm.LockHarness.untilDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.norrira.androidutils.utlis.M2MStringUtils;
import com.norrira.couchdb.CouchDBClient;
import com.norrira.couchdb.norrira.LockDocument;
import com.norrira.couchdb.norrira.LogDocument;
import com.norrira.couchdb.norrira.LogDocumentQuery;
import com.norrira.ddzm.ui.activity.LoglistActivity;
import com.norrira.ddzm.utils.app.GlobalParameter;
import com.norrira.ddzm.ui.activity.FirmWareUpgradeActivity;
import com.norrira.stcontrol.LockLink;
import com.norrira.stcontrol.M2MBLEController;
import com.norrira.stcontrol.M2MBLEProtocol;
import com.norrira.stcontrol.M2MLock;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 28-32: one lock's control screen against the lock stand-in. */
@RunWith(RobolectricTestRunner.class)
public class JobControlTest extends KeysJobsBase {

    /**
     * Reads the text of the view with this id inside one list row, such as a log row, so cells can
     * be compared as plain strings.
     */
    private static String cell(View v, int id) {
        return String.valueOf(((TextView) v.findViewById(id)).getText());
    }

    /** Switches the alarm on, then off, each time until the screen shows it. */
    private void alarmOnThenOff() throws Exception {
        // ImgLeft serves as the alarm indicator here: it is VISIBLE once the alarm is on and
        // INVISIBLE (not GONE) once it is off. Waiting for each state means the second command is
        // only sent after the first one's effect is on screen. Each toggle also leaves its own log
        // entry, which the per-type filters count later.
        click(control, R.id.control_alarm);
        until(() -> control.findViewById(R.id.ImgLeft).getVisibility() == View.VISIBLE);
        click(control, R.id.control_alarm);
        until(() -> control.findViewById(R.id.ImgLeft).getVisibility() == View.INVISIBLE);
    }

    /**
     * Resolves a string resource through the control activity, so the expected text is the same
     * one the screen itself shows.
     */
    private String s(int id) {
        return control.getString(id);
    }

    /** Jobs 28-30: connect and see the state, unlock, alarm on and off, disconnect; Bluetooth off. */
    @Test
    public void jobs28to30ConnectUnlockAlarmDisconnect() throws Exception {
        // On entry the screen shows the lock's name, MAC, locked state and a 90% charge.
        assertEquals(NAME, text(control, R.id.control_bar_title));
        assertEquals(MAC, text(control, R.id.admin_device_mac));
        assertEquals(s(R.string.lock_status_locked), text(control, R.id.lock_status));
        assertEquals("90%", text(control, R.id.charge_status));
        // While a link is up, the connection view shows cn_disconnect, the action a click would
        // take. The click below flips it to cn_connect and leaves the controller unconnected.
        assertEquals(s(R.string.cn_disconnect), text(control, R.id.tv_connection_info));

        // The status text only changes when the lock reports the unlock back, hence the poll
        // instead of an immediate assertion.
        click(control, R.id.control_lock);
        until(() -> text(control, R.id.lock_status).equals(s(R.string.lock_status_unlocked)));
        alarmOnThenOff();

        // Clicking the connection view drops the link; the label and the controller must agree
        // afterwards.
        click(control, R.id.tv_connection_info);
        until(() -> text(control, R.id.tv_connection_info).equals(s(R.string.cn_connect)));
        assertFalse(M2MBLEController.getController().isLockConnected());
        // An unlock without a link is refused with a dialog. Its text, split on newlines, must
        // have the message as its second line, not its first.
        click(control, R.id.control_lock);
        assertEquals(s(R.string.cn_disconnect_mes), untilDialog(s(R.string.cn_disconnect_mes)).split("\n")[1]);
        ok();

        // With Bluetooth off, a reconnect attempt shows the device-disabled dialog instead of
        // connecting.
        h.bluetooth(false);
        click(control, R.id.tv_connection_info);
        untilDialog(s(R.string.cn_app_device_disabled));
    }

    /** Job 29: back to the lock list at once after an unlock; the lock opened and no timeout shows later. */
    @Test
    public void job29UnlockThenBackAtOnceLeavesNoTimeout() throws Exception {
        // Unlike AppHarness.click, this does not idle the main looper, so the unlock is in flight
        // when the screen is left.
        control.findViewById(R.id.control_lock).performClick(); // the lock's answer still on its way
        h.back();
        // 12 s of link time pass, long enough for a timeout started by that unlock to fire; a
        // dialog showing afterwards would be that timeout reported by the screen already left.
        LockLink.idle(12000);
        assertEquals(null, AppHarness.dialog());
        // The byte after OFF_LOG_KEY holds the command type. It is masked with 0xff so it compares
        // as an unsigned value with LOG_CMD_UNLOCK.
        byte[] newest = h.lock.logRecord(50);
        assertEquals(M2MBLEProtocol.LOG_CMD_UNLOCK, newest[M2MBLEProtocol.OFF_LOG_KEY + 1] & 0xff);
    }

    /** Job 32: the firmware screen shows the lock's version, then the server's; none published is an error. */
    @Test
    public void job32ShowsTheLocksFirmwareAgainstTheServers() throws Exception {
        // The settings button opens the firmware screen, which must show the lock's version 0.12
        // through the fwa_lock_version format.
        click(control, R.id.settings_button);
        final FirmWareUpgradeActivity fw = h.next(FirmWareUpgradeActivity.class);
        assertEquals(fw.getString(R.string.fwa_lock_version, "0.12"), text(fw, R.id.firmware_lock_version));
        // With no firmware published, the check button's own text turns into the server's error
        // message.
        click(fw, R.id.firmware_check_button);
        until(() -> text(fw, R.id.firmware_check_button).equals("no firmware for this lock"));
        LockLink.idle(3000);
        // A newer version 0.13 with a one-byte image and a description is published, then checked
        // again.
        h.server.publishFirmware("12", "0.13", "faster unlock", new byte[]{1});
        click(fw, R.id.firmware_check_button);
        // The server version is formatted through fwa_server_version. The description view joins
        // the fwa_has_new line and the published text with a newline.
        until(() -> text(fw, R.id.firmware_server_version).equals(fw.getString(R.string.fwa_server_version, "0.13")));
        assertEquals(fw.getString(R.string.fwa_has_new, "0.13") + "\nfaster unlock", text(fw, R.id.firmware_desc));
    }

    /**
     * Counts the adapter's rows, which reflect the active filter, not everything stored.
     */
    private static int rows(LoglistActivity log) {
        return ((ListView) log.findViewById(R.id.logListView)).getAdapter().getCount();
    }

    /**
     * Sets a DatePicker in the showing dialog. Calendar.MONTH is zero-based, as updateDate
     * expects, so the fields pass through unchanged.
     */
    private static void pick(int picker, Calendar day) {
        ((DatePicker) AppHarness.dialog().findViewById(picker)).updateDate(day.get(Calendar.YEAR),
                day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
    }

    /** Jobs 33-36 and 31: the log read from the lock is stored and shown, the clock set, three filters. */
    @Test
    public void jobs33to36ReadTheLogAndFilterItJob31SetsTheClock() throws Exception {
        // Two alarm entries first, so each alarm-type filter below has exactly one row to keep.
        alarmOnThenOff();
        // another phone opens the lock with mobile key 2 (its key was read when the lock was bound)
        M2MBLEController ctl = M2MBLEController.getController();
        // Keeps the admin's lock object so it can be restored after the second key's session.
        M2MLock admin = ctl.getLock();
        // Drops the screen's link first, so the controller can connect as the other key.
        click(control, R.id.tv_connection_info);
        LockDocument doc = h.doc();
        doc.open(false);
        // The lock document keeps the mobile keys read at binding. Key 2's LTK hex is turned into
        // bytes to build an M2MLock that acts as that key.
        ctl.setLock(new M2MLock(MAC, NAME, 12, 2, M2MStringUtils.hexStringToByteArray(doc.getmKey(2).getString("LTK"))));
        doc.close();
        ctl.lockConnect();
        until(ctl::isLockConnected);
        // The control screen reports this unlock too, and the poll waits for it before the link is
        // dropped.
        ctl.unLock();
        until(() -> text(control, R.id.lock_status).equals(s(R.string.lock_status_unlocked)));
        // Restores the admin and reconnects from the screen; cn_disconnect on the toggle means
        // connected again.
        ctl.lockDisconnect();
        ctl.setLock(admin);
        click(control, R.id.tv_connection_info);
        until(() -> text(control, R.id.tv_connection_info).equals(s(R.string.cn_disconnect)));

        // The admin's own unlock becomes the newest log entry.
        click(control, R.id.control_lock);
        until(() -> text(control, R.id.lock_status).equals(s(R.string.lock_status_unlocked)));
        // Opening the log list reads the log from the lock. The poll waits until all 5 rows have
        // been read and shown.
        click(control, R.id.log_button);
        final LoglistActivity log = h.next(LoglistActivity.class);
        until(() -> rows(log) == 5);
        // Row 0, the newest, is the admin's unlock. Its key column reads admin, not a uuid.
        View unlock = LockHarness.row(log, R.id.logListView, 0);
        assertEquals(s(R.string.cn_lla_admin) + ":" + s(R.string.cn_lla_unlock), cell(unlock, R.id.log_desc));
        assertEquals("admin", cell(unlock, R.id.tv_key_uuid));
        // Row 1 is key 2's unlock. It shows as an unknown user, and its key column holds 32 hex
        // digits instead of a name.
        View byKey = LockHarness.row(log, R.id.logListView, 1);
        assertEquals(s(R.string.cn_lla_unkown_user) + ":" + s(R.string.cn_lla_unlock), cell(byKey, R.id.log_desc));
        assertTrue(cell(byKey, R.id.tv_key_uuid).matches("[0-9A-Fa-f]{32}"));
        // The same 5 entries are also stored as log documents in the user's database, not only
        // shown.
        assertEquals(5, new LogDocumentQuery(CouchDBClient.getInstance().getDatabase(
                GlobalParameter.userInfo.getUserDBId())).exec().size());

        // Setting the lock's clock asks for confirmation first, then reports success, each in its
        // own dialog.
        click(log, R.id.syncTime);
        untilDialog(s(R.string.cn_lla_show_sync_time));
        ok();
        untilDialog(s(R.string.cn_lla_sync_success));
        ok();

        // An empty operator is refused with a toast while the dialog stays open, so the same
        // dialog takes the text next.
        click(log, R.id.filterbyoperator);
        AppHarness.clickDialog(R.id.tv_ensure);
        assertEquals(s(R.string.cn_lla_input_operator), AppHarness.toast());
        ((EditText) AppHarness.dialog().findViewById(R.id.edit)).setText("nobody");
        AppHarness.clickDialog(R.id.tv_ensure);
        // No entry has that operator, so the list is empty.
        assertEquals(0, rows(log));
        // Cancel on the filter dialog clears the filter, bringing back all 5 rows.
        click(log, R.id.filterbyoperator);
        AppHarness.clickDialog(R.id.tv_cancel);
        assertEquals(5, rows(log));

        // Exactly one row matches the sync-time operation type.
        click(log, R.id.filterbyoperation);
        ((RadioButton) AppHarness.dialog().findViewById(R.id.rb_sync_time)).setChecked(true);
        AppHarness.clickDialog(R.id.tv_ensure);
        assertEquals(1, rows(log));
        click(log, R.id.filterbyoperation);
        AppHarness.clickDialog(R.id.tv_cancel);
        // the alarm switched on, then off: each type's filter keeps its one row, labelled as it happened
        int[] types = {R.id.rb_unalarm, R.id.rb_alarm};
        // types and labels pair by index: each radio button's filter must keep one row, labelled
        // with the admin label, a colon and the label at the same index.
        String[] labels = {"开启报警", "关闭报警"};
        for (int i = 0; i < 2; i++) {
            click(log, R.id.filterbyoperation);
            ((RadioButton) AppHarness.dialog().findViewById(types[i])).setChecked(true);
            AppHarness.clickDialog(R.id.tv_ensure);
            assertEquals(1, rows(log));
            assertEquals(s(R.string.cn_lla_admin) + ":" + labels[i], cell(LockHarness.row(log, R.id.logListView, 0), R.id.log_desc));
            // Each pass cancels its filter, so the next type starts from all rows.
            click(log, R.id.filterbyoperation);
            AppHarness.clickDialog(R.id.tv_cancel);
        }

        Calendar today = Calendar.getInstance();
        Calendar tomorrow = Calendar.getInstance();
        // Calendar.add rolls month and year over as needed, so tomorrow is always the next
        // calendar day.
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        click(log, R.id.filterbytime);
        // A start date after the end date is refused with a toast.
        pick(R.id.datepickerStart, tomorrow);
        pick(R.id.datepickerEnd, today);
        AppHarness.clickDialog(R.id.tv_ensure);
        assertEquals(s(R.string.cn_lla_wrong_filtertime), AppHarness.toast());
        // The refused dialog is still open, so only the end date is changed. No entry is dated
        // tomorrow, so 0 rows remain.
        pick(R.id.datepickerEnd, tomorrow);
        AppHarness.clickDialog(R.id.tv_ensure);
        assertEquals(0, rows(log));
        // Today to today covers every entry made during the test: all 5 rows again.
        click(log, R.id.filterbytime);
        pick(R.id.datepickerStart, today);
        pick(R.id.datepickerEnd, today);
        AppHarness.clickDialog(R.id.tv_ensure);
        assertEquals(5, rows(log));

        // later, Bluetooth off: the stored log still shows, and the clock cannot be set
        h.back();
        // Disconnect first, then Bluetooth off, so the log screen opens with no link possible.
        click(control, R.id.tv_connection_info);
        h.bluetooth(false);
        // a smart key's unlock, read by another phone and synced here
        LogDocument smart = new LogDocument(CouchDBClient.getInstance().getDatabase(GlobalParameter.userInfo.getUserDBId()), MAC + "_1000");
        smart.open(true);
        smart.setLockId(MAC);
        smart.setLogId(1000);
        smart.setCmdType(M2MBLEProtocol.LOG_CMD_UNLOCK);
        // The timestamp is stored in seconds, hence the division by 1000.
        smart.setTimeStamp(System.currentTimeMillis() / 1000);
        smart.setKeyId(129);
        smart.setKeyComment(s(R.string.cn_lla_unkown_user));
        smart.setOrigLog(new byte[16]);
        smart.commit();
        smart.close();
        // The log screen warns that Bluetooth is off, yet lists the 5 stored rows plus the added
        // entry: 6.
        click(control, R.id.log_button);
        LoglistActivity offline = h.next(LoglistActivity.class);
        untilDialog(s(R.string.cn_app_device_disabled));
        ok();
        assertEquals(6, rows(offline));
        // its row, drawn into a row that showed the admin's icon, shows no icon of another entry
        ListView list = (ListView) offline.findViewById(R.id.logListView);
        // Row 1 is rendered fresh, then passed as the recycled view for row 0, the added entry.
        // The assertion requires the image left from row 1 to be cleared.
        View reused = list.getAdapter().getView(0, list.getAdapter().getView(1, null, list), list);
        assertEquals(null, ((ImageView) reused.findViewById(R.id.log_image)).getDrawable());
        // Setting the clock without a link is refused with the disconnect dialog.
        click(offline, R.id.syncTime);
        untilDialog(s(R.string.cn_fpma_disconnect));
    }
}
