package com.norrira.androidutils.SweetAlert;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 提示框：标题（可无）、内容和确定按钮。
 * The confirm button calls the OnSweetClickListener if one is set, which then decides whether to
 * dismiss; without one it just dismisses. The views are built in code and use the framework ids
 * android.R.id.title, android.R.id.message and android.R.id.button1.
 */
public class SweetAlertDialog extends Dialog {

    public interface OnSweetClickListener {
        void onClick(SweetAlertDialog sweetAlertDialog);
    }

    private TextView mTitleView;
    private TextView mContentView;
    private Button mConfirmButton;
    private OnSweetClickListener mConfirmClickListener;

    public SweetAlertDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(padding, padding, padding, padding);
        mTitleView = new TextView(context);
        mTitleView.setId(android.R.id.title);
        mTitleView.setTextSize(20);
        mTitleView.setVisibility(View.GONE);
        mContentView = new TextView(context);
        mContentView.setId(android.R.id.message);
        mContentView.setPadding(0, padding, 0, padding);
        mConfirmButton = new Button(context);
        mConfirmButton.setId(android.R.id.button1);
        mConfirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mConfirmClickListener != null) {
                    mConfirmClickListener.onClick(SweetAlertDialog.this);
                } else {
                    dismiss();
                }
            }
        });
        root.addView(mTitleView);
        root.addView(mContentView);
        root.addView(mConfirmButton);
        setContentView(root);
    }

    public SweetAlertDialog setTitleText(String text) {
        mTitleView.setText(text);
        mTitleView.setVisibility(text == null ? View.GONE : View.VISIBLE);
        return this;
    }

    public SweetAlertDialog setContentText(String text) {
        mContentView.setText(text);
        return this;
    }

    public SweetAlertDialog setConfirmText(String text) {
        mConfirmButton.setText(text);
        return this;
    }

    public SweetAlertDialog setConfirmClickListener(OnSweetClickListener listener) {
        mConfirmClickListener = listener;
        return this;
    }
}
