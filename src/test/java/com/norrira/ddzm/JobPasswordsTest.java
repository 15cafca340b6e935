package com.norrira.ddzm;

import static com.norrira.ddzm.AppHarness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.norrira.couchdb.norrira.LockDocument;
import com.norrira.ddzm.ui.activity.DeviceSetActivity;
import com.norrira.ddzm.ui.activity.PasswordManageActivity;
import com.norrira.stcontrol.LockLink;
import com.norrira.stcontrol.M2MBLEController;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 53-56: the keypad passwords of a bound lock, from ControlActivity's password button. */
@RunWith(RobolectricTestRunner.class)
public class JobPasswordsTest extends KeysJobsBase {
    PasswordManageActivity screen;

    @Before
    public void openPasswords() throws Exception {
        screen = child(R.id.password_button, PasswordManageActivity.class);
    }

    private JSONArray stored() {
        // Opens the document again on each call, so every read sees the stored list as it stands
        // after the latest step.
        LockDocument doc = h.doc();
        doc.open(false);
        JSONArray list = doc.getCombinationList();
        doc.close();
        return list;
    }

    @Test
    public void job53_countsTheStoredOneTimePasswords() throws Exception {
        // Ten one-time passwords stored, and the same count shown on the screen.
        assertEquals("10 10", stored().length() + " " + text(screen, R.id.tv_num_pwd));
    }

    @Test
    public void job54_sendsTheFirstOneTimePasswordBySms() throws Exception {
        String first = stored().getJSONObject(0).getString("PWD");
        click(screen, R.id.ll_send_pwd);
        // The first tap on send shows this dialog, and confirming with no receiver entered gives a
        // toast; neither step uses up a password, so the stored list still holds 10.
        assertEquals(screen.getString(R.string.pma_error_send_message), dialogMessage());
        ok();
        clickDialog(R.id.tv_ensure);
        assertEquals(screen.getString(R.string.pma_pw_view_send_receiver), toast());
        assertEquals(10, stored().length());
        typeDialog(R.id.edit, "13900000002");
        clickDialog(R.id.tv_ensure);
        Intent sms = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO + " smsto:13900000002 " + first,
                sms.getAction() + " " + sms.getData() + " " + sms.getStringExtra("sms_body"));
        // Sending uses up the first password: the list drops to 9, and the lock still accepts the
        // password that was sent.
        assertEquals(9, stored().length());
        assertTrue(lock.enterCombination(first));
    }

    /** Asks for new one-time passwords and confirms, the lock's answer still on its way. */
    private void confirmRegeneration() {
        click(screen, R.id.ll_update_pwd);
        // Confirms in the data-sync dialog from the utility library; the lock's reply is still
        // pending when this returns.
        dialog().findViewById(com.norrira.androidutils.R.id.btn_ensure_datasync).performClick();
    }

    @Test
    public void job55_regeneratesTheOneTimePasswordsOnTheLock() throws Exception {
        String old = stored().getJSONObject(0).getString("PWD");
        View section = screen.findViewById(R.id.ll_onetime_pwd);
        confirmRegeneration();
        // With the link dropped mid-request, the section stays visible, the next tap reports the
        // disconnect, and the stored passwords do not change.
        M2MBLEController.getController().lockDisconnect(); // before the lock answers
        assertEquals(View.VISIBLE, section.getVisibility());
        click(screen, R.id.ll_update_pwd);
        assertEquals(screen.getString(R.string.cta_disconnect), dialogMessage());
        ok();
        LockLink.idle(1000);
        assertEquals(old, stored().getJSONObject(0).getString("PWD"));
        confirmRegeneration();
        // Pausing and resuming the screen while the reply is pending makes the next tap show the
        // reset error; after idling, the reply arrives and reports success.
        h.open(DeviceSetActivity.class, new Intent()); // the screen pauses before the lock answers
        h.back();
        assertEquals(View.VISIBLE, section.getVisibility());
        click(screen, R.id.ll_update_pwd);
        assertEquals(screen.getString(R.string.pma_error_reset_message), dialogMessage());
        ok();
        LockLink.idle(1000);
        assertEquals(screen.getString(R.string.pma_success_generate_repo), dialogMessage());
        assertEquals("10", text(screen, R.id.tv_num_pwd));
        // The lock now rejects the old first password and accepts the tenth new one, so the lock
        // and the stored list hold the same new set.
        assertFalse(lock.enterCombination(old));
        assertTrue(lock.enterCombination(stored().getJSONObject(9).getString("PWD")));
    }

    @Test
    public void job56_setsTheSixCharacterPermanentPassword() throws Exception {
        // Five digits are refused with the format toast; six digits are applied, and the lock then
        // accepts them.
        type(screen, R.id.et_new_pwd, "12345");
        click(screen, R.id.btn_apply);
        assertEquals(screen.getString(R.string.pma_passwd_format_incorrect), toast());
        type(screen, R.id.et_new_pwd, "123456");
        click(screen, R.id.btn_apply);
        LockLink.idle(1000);
        assertEquals(screen.getString(R.string.pma_apply_ok) + "\n" + screen.getString(R.string.pma_remember_passwd), dialogMessage());
        assertTrue(lock.enterCombination("123456"));
    }
}
