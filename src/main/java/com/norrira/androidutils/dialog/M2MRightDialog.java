/*
 * A Dialog subclass whose nested Builder collects a title, a message, button texts and listeners,
 * and an optional custom content view. Builder.create() inflates the dialog_right layout into a
 * dialog styled with alert_dialog and wires up those values. Setters return the builder so calls
 * can be chained, and create() must come after them because it copies the title and message into
 * the views once. The click handler created in create() reads the positive listener and the
 * dismiss flag from the builder at click time, not at build time.
 */
package com.norrira.androidutils.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norrira.androidutils.R;

public class M2MRightDialog extends Dialog {
    public M2MRightDialog(Context context, int theme) {
        super(context, theme);
    }

    public M2MRightDialog(Context context) {
        super(context);
    }

    public Button getButton(int whichButton) {
        return null;
    }

    /**
     * Holds every value until create() runs; no dialog exists before that call.
     */
    public static class Builder {
        private Context context;
        private String title;
        private String message;
        private String negativeButtonText;
        private String positiveButtonText;
        private View contentView;
        private DialogInterface.OnClickListener
                positiveButtonClickListener;
        private DialogInterface.OnClickListener mNegativeButtonClickListener;
        /**
         * When true, the positive button closes the dialog after its listener returns;
         * enableDefaultDismissBehaviorWhenClicked changes it.
         */
        private boolean mDefaultDismiss = true;


        /**
         * The context is kept to resolve resource ids in the int overloads and to inflate the
         * layout in create().
         */
        public Builder(Context context,int mydialogstyle) {
            this.context = context;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setMessage(int message) {
            // getText returns a CharSequence that is cast to String, so the resource must be plain
            // unstyled text.
            this.message = (String) context.getText(message);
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

        /**
         * Set a custom view as the dialog content
         *
         * @return this builder
         */
        public Builder setContentView(View v) {
            this.contentView = v;
            return this;
        }

        public Builder setPositiveButton(int positiveButtonText,
                                         DialogInterface.OnClickListener positive) {
            this.positiveButtonText = (String) context
                    .getText(positiveButtonText);
            this.positiveButtonClickListener = positive;
            return this;
        }

        public Builder setPositiveButton(String positiveButtonText,
                                         DialogInterface.OnClickListener listener) {
            this.positiveButtonText = positiveButtonText;
            this.positiveButtonClickListener = listener;
            return this;
        }

        public Builder setNegativeButton(int negativeButtonText,
                                         DialogInterface.OnClickListener negtive) {
            // The same plain-text requirement applies here, because the CharSequence from getText
            // is cast to String.
            this.negativeButtonText = (String) context
                    .getText(negativeButtonText);
            this.mNegativeButtonClickListener = negtive;
            // Unlike the String overload, this one replaces a null listener with one that only
            // dismisses, so the field is never null after this call.
            if (mNegativeButtonClickListener==null) mNegativeButtonClickListener=new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            };
            return this;
        }

        public Builder setNegativeButton(String negativeButtonText,
                                         DialogInterface.OnClickListener listener) {
            this.negativeButtonText = negativeButtonText;
            this.mNegativeButtonClickListener = listener;
            return this;
        }

    /**
     * 单击按钮时是否默认销毁对话框
     *
     * @param enable
     */
    public void enableDefaultDismissBehaviorWhenClicked(boolean enable) {
        // The click handler reads this field when the button is pressed, so calling this even
        // after create() still changes whether the dialog closes.
        mDefaultDismiss = enable;
    }

    /**
     * Create the custom dialog
     */
    public M2MRightDialog create() {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // instantiate the dialog with the custom Theme
        final M2MRightDialog dialog = new M2MRightDialog(context,
                R.style.alert_dialog);
        // The layout is inflated with no parent, so its root layout params are not applied; the
        // explicit WRAP_CONTENT params on the next call size it instead.
        View layout = inflater.inflate(R.layout.dialog_right, null);
        dialog.addContentView(layout, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        ((TextView) layout.findViewById(R.id.tv_title)).setText(title);

        // set the confirm button
        if (positiveButtonText != null) {
            ((Button) layout.findViewById(R.id.btn_ensure_datasync))
                    .setText(positiveButtonText);
            ((Button) layout.findViewById(R.id.btn_ensure_datasync))
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The listener may be null, and it is read when the button is clicked.
                            // The dialog is passed as the DialogInterface, together with the
                            // BUTTON_POSITIVE constant that the enclosing Dialog subclass
                            // inherits.
                            if (positiveButtonClickListener != null)
                                positiveButtonClickListener.onClick(dialog, BUTTON_POSITIVE);
                            // The dismiss runs after the listener, so the listener still sees the
                            // dialog showing.
                            if (mDefaultDismiss) dialog.dismiss();

                        }
                    });
        } else {
            // if no confirm button text, the button is left visible
            layout.findViewById(R.id.btn_ensure_datasync).setVisibility(
                    View.VISIBLE);
        }
        // set the content message
        if (message != null) {
            ((TextView) layout.findViewById(R.id.message)).setText(message);
        } else if (contentView != null) {
            // if no message set
            // add the contentView to the dialog body
            ((LinearLayout) layout.findViewById(R.id.ll_content))
                    .removeAllViews();
            ((LinearLayout) layout.findViewById(R.id.ll_content))
                    .addView(contentView,
                            new ViewGroup.LayoutParams(
                                    ViewGroup.LayoutParams.FILL_PARENT,
                                    ViewGroup.LayoutParams.FILL_PARENT));
        }
        dialog.setContentView(layout);
        return dialog;
    }
    }



}
