package com.norrira.androidutils.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.norrira.androidutils.R;

/**
 * 错误提示框：标题、消息和一个确定按钮。确定按钮先调用其监听，再关闭对话框
 */
public class M2MErrorDialog extends Dialog {
    public M2MErrorDialog(Context context, int theme) {
        super(context, theme);
    }

    public M2MErrorDialog(Context context) {
        super(context);
    }

    public static class Builder {
        protected Context context;
        private String title;
        private String message;
        private String positiveButtonText;
        private DialogInterface.OnClickListener positiveButtonClickListener;

        public Builder(Context context, int mydialogstyle) {
            this.context = context;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setTitle(int title) {
            this.title = (String) context.getText(title);
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setPositiveButton(int positiveButtonText, DialogInterface.OnClickListener positive) {
            this.positiveButtonText = (String) context.getText(positiveButtonText);
            this.positiveButtonClickListener = positive;
            return this;
        }

        public M2MErrorDialog create() {
            return fill(new M2MErrorDialog(context, R.style.alert_dialog), R.layout.dialog_error);
        }

        /** Puts title, message and the OK button into the layout and sets it on the dialog. */
        protected <T extends Dialog> T fill(final T dialog, int layoutId) {
            View layout = LayoutInflater.from(context).inflate(layoutId, null);
            ((TextView) layout.findViewById(R.id.tv_title)).setText(title);
            ((TextView) layout.findViewById(R.id.message)).setText(message);
            Button positive = layout.findViewById(R.id.btn_ensure_datasync);
            positive.setText(positiveButtonText);
            positive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (positiveButtonClickListener != null)
                        positiveButtonClickListener.onClick(dialog, BUTTON_POSITIVE);
                    dialog.dismiss();
                }
            });
            dialog.setContentView(layout);
            return dialog;
        }
    }
}
