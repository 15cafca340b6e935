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
 * 询问框：标题、消息、确定和取消按钮。每个按钮先调用其监听（可为空），再关闭对话框
 */
public class M2MPromptDialog extends Dialog {
    public M2MPromptDialog(Context context, int theme) {
        super(context, theme);
    }

    public M2MPromptDialog(Context context) {
        super(context);
    }

    public static class Builder {
        private Context context;
        private String title;
        private String message;
        private String positiveButtonText;
        private String negativeButtonText;
        private DialogInterface.OnClickListener positiveButtonClickListener;
        private DialogInterface.OnClickListener negativeButtonClickListener;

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

        public Builder setNegativeButton(int negativeButtonText, DialogInterface.OnClickListener negative) {
            this.negativeButtonText = (String) context.getText(negativeButtonText);
            this.negativeButtonClickListener = negative;
            return this;
        }

        private void bindButton(final Dialog dialog, Button button, String text,
                                final DialogInterface.OnClickListener listener, final int which) {
            button.setText(text);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) listener.onClick(dialog, which);
                    dialog.dismiss();
                }
            });
        }

        public M2MPromptDialog create() {
            final M2MPromptDialog dialog = new M2MPromptDialog(context, R.style.alert_dialog);
            View layout = LayoutInflater.from(context).inflate(R.layout.dialog_prompt, null);
            ((TextView) layout.findViewById(R.id.tv_title)).setText(title);
            ((TextView) layout.findViewById(R.id.message)).setText(message);
            bindButton(dialog, (Button) layout.findViewById(R.id.btn_ensure_datasync), positiveButtonText,
                    positiveButtonClickListener, BUTTON_POSITIVE);
            bindButton(dialog, (Button) layout.findViewById(R.id.btn_cancel_datasync), negativeButtonText,
                    negativeButtonClickListener, BUTTON_NEGATIVE);
            dialog.setContentView(layout);
            return dialog;
        }
    }
}
