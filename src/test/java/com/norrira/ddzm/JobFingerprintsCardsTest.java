/*
 * Adds two fingerprints and two ID cards through the admin screens, then checks the lock's own
 * slot lists, the on-screen rows and the read-only screen's rows against each other. After that it
 * renames one entry, deletes one and resets all. Lock replies are awaited with LockLink.idle(1000)
 * rather than a poll, so each step assumes the lock answers within one second of link time. Row
 * texts have the form "name ID : slot" and are ordered by name, as the rename of Thumb to Left
 * thumb moving it below Index shows.
 */
package com.norrira.ddzm;

import static com.norrira.ddzm.AppHarness.*;
import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.norrira.ddzm.ui.activity.FingerPrintManageActivity;
import com.norrira.ddzm.ui.activity.FingerPrintManageInfoActivity;
import com.norrira.ddzm.ui.activity.IDCardManageActivity;
import com.norrira.ddzm.ui.activity.IDCardManageInfoActivity;
import com.norrira.stcontrol.LockLink;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 43-52: fingerprints and ID cards of a bound lock, on the admin and the read-only screens. */
@RunWith(RobolectricTestRunner.class)
public class JobFingerprintsCardsTest extends KeysJobsBase {

    /** Names the entry whose rename dialog shows; an empty name is refused first. */
    private static void name(Activity a, String name) {
        // Confirming an empty name must give the edit-name toast. The dialog stays open, so the
        // real name goes into the same one.
        typeDialog(R.id.edit, "");
        clickDialog(R.id.tv_ensure);
        assertEquals(a.getString(R.string.cn_fpma_edit_name), toast());
        typeDialog(R.id.edit, name);
        clickDialog(R.id.tv_ensure);
    }

    @Test
    public void job43to47_fingerprints() throws Exception {
        FingerPrintManageActivity fp = child(R.id.fingerprint_button, FingerPrintManageActivity.class);
        for (String finger : new String[]{"Thumb", "Index"}) {
            // Each enrolment takes the next free slot on the lock: 1, then 2.
            click(fp, R.id.occupy_mkey);
            clickDialog(R.id.tv_ensure);
            LockLink.idle(1000);
            name(fp, finger);
        }
        assertEquals("[1, 2]", lock.fingerprintIds().toString());
        assertEquals("Thumb ID : 1\nIndex ID : 2", rows(fp, R.id.mkey_list));
        // The read-only screen must list exactly the same rows as the admin screen.
        assertEquals(rows(fp, R.id.mkey_list), readOnly(R.id.lookup_fingerprint, FingerPrintManageInfoActivity.class, R.id.mkey_list));
        tap(fp, R.id.mkey_list, 0);
        clickDialog(R.id.img_dev_edit);
        name(fp, "Left thumb");
        assertEquals("Index ID : 2\nLeft thumb ID : 1", rows(fp, R.id.mkey_list));
        tap(fp, R.id.mkey_list, 0);
        clickDialog(R.id.img_dev_del);
        // Pressing OK without idling the main looper, unlike ok(), leaves the deletion reply
        // pending while another row is tapped.
        dialog().findViewById(com.norrira.androidutils.R.id.btn_ensure_datasync).performClick(); // OK
        tap(fp, R.id.mkey_list, 1); // another row tapped before the lock answers
        LockLink.idle(1000);
        // That tap changes nothing: the deletion still reports success, and only slot 1 is left.
        assertEquals(fp.getString(R.string.cn_fpma_success_del), dialogMessage());
        assertEquals("[1]", lock.fingerprintIds().toString());
        assertEquals("Left thumb ID : 1", rows(fp, R.id.mkey_list));
        // A reset empties the lock's list and the screen's list alike.
        click(fp, R.id.reset_mkey_button);
        ok();
        LockLink.idle(1000);
        assertEquals(fp.getString(R.string.cn_fpma_success_reset), dialogMessage());
        assertEquals("[]", lock.fingerprintIds().toString());
        assertEquals("", rows(fp, R.id.mkey_list));
    }

    @Test
    public void job48to52_idCards() throws Exception {
        IDCardManageActivity cards = child(R.id.card_button, IDCardManageActivity.class);
        for (String card : new String[]{"Anna", "Ben"}) {
            // A card enrolment is confirmed with the app dialog's OK, not the tv_ensure of the
            // fingerprint dialog.
            click(cards, R.id.add_id_card);
            ok();
            LockLink.idle(1000);
            name(cards, card);
        }
        assertEquals("[1, 2]", lock.cardSlots().toString());
        assertEquals("Anna ID : 1\nBen ID : 2", rows(cards, R.id.id_card_list));
        assertEquals(rows(cards, R.id.id_card_list), readOnly(R.id.lookup_rfid, IDCardManageInfoActivity.class, R.id.idcard_info_list));
        tap(cards, R.id.id_card_list, 0);
        clickDialog(R.id.img_dev_edit);
        name(cards, "Anna K");
        // Anna K still sorts first after the rename, so row 1 is Ben's card.
        tap(cards, R.id.id_card_list, 1);
        clickDialog(R.id.img_dev_del);
        ok();
        LockLink.idle(1000);
        assertEquals(cards.getString(R.string.cn_idma_del_success), dialogMessage());
        assertEquals("[1]", lock.cardSlots().toString());
        assertEquals("Anna K ID : 1", rows(cards, R.id.id_card_list));
        click(cards, R.id.reset_button);
        ok();
        LockLink.idle(1000);
        assertEquals(cards.getString(R.string.cn_idma_reset_success), dialogMessage());
        assertEquals("[]", lock.cardSlots().toString());
        assertEquals("", rows(cards, R.id.id_card_list));
    }
}
