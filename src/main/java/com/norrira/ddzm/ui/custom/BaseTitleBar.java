/*
 * A title bar inflated from base_title_bar into itself, holding a back button and a title text. A
 * screen finds it, then calls setText and setActivity. Until setActivity is called the back button
 * does nothing.
 */
package com.norrira.ddzm.ui.custom;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norrira.ddzm.R;

/**
 * 标题栏：返回按钮（title_bar_back）和标题文字
 * The back button finishes the activity given to setActivity. A screen may replace its click
 * listener by finding title_bar_back itself.
 */
public class BaseTitleBar extends LinearLayout {
    private ImageButton mBackButton;
    private TextView mTitleText;
    /**
     * The screen to finish on back; null until setActivity.
     */
    private Activity mActivity;

    public BaseTitleBar(Context context) {
        this(context, null);
    }

    public BaseTitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attached to this view (true), so the two children below can be found directly on it.
        LayoutInflater.from(context).inflate(R.layout.base_title_bar, this, true);
        mBackButton = (ImageButton) findViewById(R.id.title_bar_back);
        mTitleText = (TextView) findViewById(R.id.title_bar_text);
        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mActivity != null) {
                    mActivity.finish();
                }
            }
        });
    }

    public void setActivity(Activity activity) {
        mActivity = activity;
    }

    public void setText(String title) {
        mTitleText.setText(title);
    }

    /**
     * 隐藏返回按钮
     */
    public void setBackInvivsable() {
        // INVISIBLE, not GONE, so the button keeps its space and the title does not shift.
        mBackButton.setVisibility(View.INVISIBLE);
    }
}
