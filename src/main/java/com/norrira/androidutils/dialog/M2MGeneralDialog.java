package com.norrira.androidutils.dialog;

import android.content.Context;

import com.norrira.androidutils.R;

/**
 * 普通提示框：标题、消息和一个确定按钮。确定按钮先调用其监听，再关闭对话框
 */
public class M2MGeneralDialog extends M2MErrorDialog {
    public M2MGeneralDialog(Context context, int theme) {
        super(context, theme);
    }

    public M2MGeneralDialog(Context context) {
        super(context);
    }

    public static class Builder extends M2MErrorDialog.Builder {
        public Builder(Context context, int mydialogstyle) {
            super(context, mydialogstyle);
        }

        @Override
        public M2MGeneralDialog create() {
            return fill(new M2MGeneralDialog(context, R.style.alert_dialog), R.layout.dialog_general);
        }
    }
}
