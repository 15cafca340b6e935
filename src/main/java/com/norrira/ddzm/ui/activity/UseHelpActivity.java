/*
 * Shows the activity_use_help layout under a title bar whose back button closes the screen; no
 * state is read or changed.
 */
package com.norrira.ddzm.ui.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.norrira.ddzm.R;
import com.norrira.ddzm.ui.custom.BaseTitleBar;

/**
 * 使用帮助：显示帮助文字
 */
public class UseHelpActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_use_help);
        BaseTitleBar titleBar = (BaseTitleBar) findViewById(R.id.title_bar);
        titleBar.setText(getString(R.string.uha_title));
        titleBar.setActivity(this);
    }
}
