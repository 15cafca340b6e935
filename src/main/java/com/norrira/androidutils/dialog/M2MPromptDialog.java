package com.norrira.androidutils.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

import com.norrira.androidutils.R;

/**
 * 询问框：标题、消息、确定和取消按钮。每个按钮先调用其监听（可为空），再关闭对话框
 */
public class M2MPromptDialog extends M2MErrorDialog {
    public M2MPromptDialog(Context context, int theme) {
        super(context, theme);
    }

    public M2MPromptDialog(Context context) {
        super(context);
    }

    /** The error dialog's builder (title, message, OK) with a cancel button added. */
    public static class Builder extends M2MErrorDialog.Builder {
        private String negativeButtonText;
        private DialogInterface.OnClickListener negativeButtonClickListener;

        public Builder(Context context, int mydialogstyle) {
            super(context, mydialogstyle);
        }

        public Builder setNegativeButton(int negativeButtonText, DialogInterface.OnClickListener negative) {
            this.negativeButtonText = (String) context.getText(negativeButtonText);
            this.negativeButtonClickListener = negative;
            return this;
        }

        @Override
        public M2MPromptDialog create() {
            final M2MPromptDialog dialog = fill(new M2MPromptDialog(context, R.style.alert_dialog), R.layout.dialog_prompt);
            Button negative = dialog.findViewById(R.id.btn_cancel_datasync);
            negative.setText(negativeButtonText);
            negative.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (negativeButtonClickListener != null)
                        negativeButtonClickListener.onClick(dialog, BUTTON_NEGATIVE);
                    dialog.dismiss();
                }
            });
            return dialog;
        }
    }
}
