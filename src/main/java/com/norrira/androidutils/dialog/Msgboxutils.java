/*
 * Convenience helpers for four dialog kinds that share one pattern. Each builds the matching M2M
 * dialog Builder with the alert_dialog style, sets the given title or a default one, sets the
 * message only when given, adds an OK button bound to the caller's listener, then creates the
 * dialog, allows cancelling by touching outside it and shows it. Only the prompt dialog also adds
 * a cancel button. showtoast shows a short toast at the bottom of the screen using a custom
 * layout.
 */
package com.norrira.androidutils.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.norrira.androidutils.R;

public class Msgboxutils {

    public static void ShowPromptDialog(Context context, String title, String content,
                                        DialogInterface.OnClickListener positive, DialogInterface.OnClickListener negative) {
        M2MPromptDialog.Builder dialog = new M2MPromptDialog.Builder(context, R.style.alert_dialog);
        // A null title falls back to the androidutils_dialog_default_title resource, so a title is
        // always set.
        if (title != null) {
            dialog.setTitle(title);
        } else
            dialog.setTitle(R.string.androidutils_dialog_default_title);
        // A null content leaves the builder's message unset, so the dialog shows whatever its
        // layout provides by default.
        if (content != null) {
            dialog.setMessage(content);
        }
        dialog.setPositiveButton(R.string.cn_ok, positive);
        dialog.setNegativeButton(R.string.cn_cancel, negative);
        M2MPromptDialog msgbox = dialog.create();
        msgbox.setCanceledOnTouchOutside(true);
        msgbox.show();

    }

    public static void ShowErrorDialog(Context context, String title, String content,
                                       DialogInterface.OnClickListener positive) {
        M2MErrorDialog.Builder dialog = new M2MErrorDialog.Builder(context, R.style.alert_dialog);
        if (title != null)
            dialog.setTitle(title);
        else
            dialog.setTitle(R.string.androidutils_dialog_default_title);
        if (content != null)
            dialog.setMessage(content);
        dialog.setPositiveButton(R.string.cn_ok, positive);
        M2MErrorDialog msgbox = dialog.create();
        msgbox.setCanceledOnTouchOutside(true);
        msgbox.show();
    }

    public static void ShowRightDialog(Context context, String title, String content,
                                       DialogInterface.OnClickListener positive) {
        M2MRightDialog.Builder dialog = new M2MRightDialog.Builder(context, R.style.alert_dialog);
        if (title != null)
            dialog.setTitle(title);
        else
            dialog.setTitle(R.string.androidutils_dialog_default_title);
        // For M2MRightDialog, leaving the message unset keeps the inflated ll_content children as
        // they are.
        if (content != null)
            dialog.setMessage(content);
        // A null positive listener is allowed: M2MRightDialog still dismisses on click, because
        // its default-dismiss flag starts true.
        dialog.setPositiveButton(R.string.cn_ok, positive);
        M2MRightDialog msgbox = dialog.create();
        msgbox.setCanceledOnTouchOutside(true);
        msgbox.show();

    }

    public static void ShowGeneralDialog(Context context, String title, String content,
                                         DialogInterface.OnClickListener positive) {
        M2MGeneralDialog.Builder dialog = new M2MGeneralDialog.Builder(context, R.style.alert_dialog);
        if (title != null)
            dialog.setTitle(title);
        else
            dialog.setTitle(R.string.androidutils_dialog_default_title);
        if (content != null)
            dialog.setMessage(content);
        dialog.setPositiveButton(R.string.cn_ok, positive);
        M2MGeneralDialog msgbox = dialog.create();
        msgbox.setCanceledOnTouchOutside(true);
        msgbox.show();

    }

    public static void showtoast(Context context, String content) {
        // The view is inflated with no parent and used directly as the toast's view; toast_text
        // must exist in toast_transparent.
        View view = LayoutInflater.from(context).inflate(R.layout.toast_transparent, null);
        TextView textView = view.findViewById(R.id.toast_text);
        textView.setText(content);

        Toast toast = new Toast(context);
        toast.setDuration(Toast.LENGTH_SHORT);
        // The toast is centred at the bottom with zero x and y offsets.
        toast.setGravity(Gravity.BOTTOM, 0, 0);
        toast.setView(view);
        toast.show();
    }
}
