/*
 * Static helpers that show a SweetAlertDialog with a message, an optional title and a confirm
 * button labelled from androidutils_dialog_ok. The dialog can be cancelled with back or by
 * touching outside it. The resource-id overloads look up their strings on the activity and
 * delegate to the String overloads, which decide whether anything is shown at all.
 */
package com.norrira.androidutils.dialog;

import android.app.Activity;

import com.norrira.androidutils.R;
import com.norrira.androidutils.SweetAlert.SweetAlertDialog;

public class M2MSweetDialog {

    public static void showBasicAlert(Activity activity, String msg, final SweetAlertDialog.OnSweetClickListener onSweetClickListener) {
        // A null activity or message skips the dialog silently; no exception or return value tells
        // the caller.
        if (activity != null && msg != null) {
            SweetAlertDialog sd = new SweetAlertDialog(activity);
            sd.setContentText(msg);
            sd.setConfirmText(activity.getResources().getString(R.string.androidutils_dialog_ok));
            sd.setCancelable(true);
            // With no listener, none is set, so the confirm button keeps SweetAlertDialog's own
            // default behaviour.
            if (onSweetClickListener != null) {
                sd.setConfirmClickListener(onSweetClickListener);
            }
            sd.setCanceledOnTouchOutside(true);
            sd.show();
        }
    }

    public static void showBasicAlert(Activity activity, String title, String msg, final SweetAlertDialog.OnSweetClickListener onSweetClickListener) {
        // The title is required too: a null title shows nothing, so use the two-argument form for
        // untitled alerts.
        if (activity != null && msg != null && title != null) {
            SweetAlertDialog sd = new SweetAlertDialog(activity);
            sd.setContentText(msg);
            sd.setTitleText(title);
            sd.setConfirmText(activity.getResources().getString(R.string.androidutils_dialog_ok));
            sd.setCancelable(true);
            if (onSweetClickListener != null) {
                sd.setConfirmClickListener(onSweetClickListener);
            }
            sd.setCanceledOnTouchOutside(true);
            sd.show();
        }
    }

    public static void showBasicAlert(Activity activity, int msg_id, final SweetAlertDialog.OnSweetClickListener onSweetClickListener) {
        if (activity != null) {
            // getString returns a non-null string or throws Resources.NotFoundException for an
            // unknown id, so only the activity check can skip the dialog here.
            String msg = activity.getResources().getString(msg_id);
            showBasicAlert(activity, msg, onSweetClickListener);
        }
    }

    public static void showBasicAlert(Activity activity, int title_id, int msg_id, final SweetAlertDialog.OnSweetClickListener onSweetClickListener) {
        if (activity != null) {
            String title = activity.getResources().getString(title_id);
            String msg = activity.getResources().getString(msg_id);
            showBasicAlert(activity, title, msg, onSweetClickListener);
        }
    }
}
