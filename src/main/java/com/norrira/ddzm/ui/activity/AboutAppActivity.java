/*
 * Shows a title bar and the app's version text, read from GlobalParameter, where DDZMApplication
 * stored it at start-up.
 */
package com.norrira.ddzm.ui.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.norrira.ddzm.R;
import com.norrira.ddzm.ui.custom.BaseTitleBar;
import com.norrira.ddzm.utils.app.GlobalParameter;

/**
 * 关于：应用名称和当前版本
 */
public class AboutAppActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_app);
        BaseTitleBar titleBar = (BaseTitleBar) findViewById(R.id.title_bar);
        titleBar.setText(getString(R.string.aaa_title));
        // Lets the title bar's back button close this screen.
        titleBar.setActivity(this);
        ((TextView) findViewById(R.id.about_app_version)).setText(
                getString(R.string.aaa_version, GlobalParameter.appVersionInfo.appInfoCurrentVersion));
    }
}
