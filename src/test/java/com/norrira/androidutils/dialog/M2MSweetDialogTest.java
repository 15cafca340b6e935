/*
 * Runs two Robolectric dialog checks in a blank activity: the basic sweet alert's title, message,
 * button text and click path, then the OK dialog from Msgboxutils closing without a listener. Each
 * finds its dialog through ShadowDialog.getLatestDialog, so it must read it right after the call
 * that shows it.
 */
package com.norrira.androidutils.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import com.norrira.androidutils.R;
import com.norrira.androidutils.SweetAlert.SweetAlertDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Job 62: a sweet alert shows its title and message, and its button calls the listener; the app's OK dialog closes. */
@RunWith(RobolectricTestRunner.class)
public class M2MSweetDialogTest {

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheAlertAndItsButtonCallsTheListener() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Records the dialog handed to the listener; the listener also dismisses it, which the
        // final isShowing check expects.
        final List<SweetAlertDialog> clicked = new ArrayList<>();
        M2MSweetDialog.showBasicAlert(activity, "Lock", "The door is open", new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                clicked.add(sweetAlertDialog);
                sweetAlertDialog.dismiss();
            }
        });

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Lock", text(dialog, android.R.id.title));
        assertEquals("The door is open", text(dialog, android.R.id.message));
        // The button label is compared with the library's OK string resource rather than a
        // literal.
        assertEquals(activity.getString(R.string.androidutils_dialog_ok), text(dialog, android.R.id.button1));
        dialog.findViewById(android.R.id.button1).performClick();
        // A one-element list equal to the shown dialog proves the listener ran exactly once, with
        // that same dialog.
        assertEquals(Collections.singletonList(dialog), clicked);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void theRightDialogClosesOnOkWithoutAListener() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Null listener and null second argument; the ensure button must still close the dialog.
        Msgboxutils.ShowRightDialog(activity, null, "Saved", null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_ensure_datasync).performClick();
        assertFalse(dialog.isShowing());
    }
}
