/*
 * A settings screen for the user's unlock pattern. A switch shows whether the pattern is enabled
 * for the current user ID, and a modify button is shown only while it is enabled. Both buttons
 * open LockPatternActivity with a "mode" extra and the same "from" tag. The switch sends "cancel"
 * or "create" depending on the stored state, and modify sends "change". The state is reread from
 * LSTO on each resume, so the screen reflects what the pattern screen changed after returning.
 */
package com.norrira.ddzm.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.norrira.ddzm.R;
import com.norrira.ddzm.ui.custom.BaseTitleBar;
import com.norrira.ddzm.utils.app.GlobalParameter;
import com.norrira.ddzm.utils.db.LSTO;
import com.umeng.analytics.MobclickAgent;

public class PatternSettingActivity extends BasicActivity {
    private static final String TAG = "PatternSettingActivity";
    private BaseTitleBar titleBar;
    private ImageButton switchBn;
    private ImageButton modifyBn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pattern_setting);
        init();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // Enabled shows the first switch image and the modify button. Disabled uses INVISIBLE,
        // which hides the button but keeps its space in the layout.
        if (LSTO.getInstance().getUserPattern(GlobalParameter.userInfo.userId).patternEnable
                ) {
            switchBn.setBackgroundResource(R.mipmap.ic_set_switch_off);
            modifyBn.setVisibility(View.VISIBLE);
        } else {
            switchBn.setBackgroundResource(R.mipmap.ic_set_switch_on_off);
            modifyBn.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    private void init() {
        titleBar =  (BaseTitleBar) findViewById(R.id.title_bar);
        titleBar.setText(getString(R.string.psa_setting));
        titleBar.setActivity(PatternSettingActivity.this);
        switchBn = (ImageButton) findViewById(R.id.pattern_setting_switch);
        switchBn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptSwitch();
            }
        });
        modifyBn = (ImageButton) findViewById(R.id.pattern_setting_modify);
        modifyBn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptModify();
            }
        });
    }

    private void attemptSwitch() {
        // The switch acts as a toggle: an enabled pattern opens the pattern screen in cancel mode,
        // and a disabled one opens it in create mode.
        if (LSTO.getInstance().getUserPattern(GlobalParameter.userInfo.userId).patternEnable) {
            Intent intent = new Intent(PatternSettingActivity.this, LockPatternActivity.class);
            intent.putExtra("mode", "cancel");
            intent.putExtra("from", "from settings");
            startActivity(intent);
        } else {
            Intent intent = new Intent(PatternSettingActivity.this, LockPatternActivity.class);
            intent.putExtra("mode", "create");
            intent.putExtra("from", "from settings");
            startActivity(intent);
        }
    }

    private void attemptModify() {
        // Modify is reachable only while the button is visible, which onResume ties to an enabled
        // pattern.
        Intent intent = new Intent(PatternSettingActivity.this, LockPatternActivity.class);
        intent.putExtra("mode", "change");
        intent.putExtra("from", "from settings");
        startActivity(intent);
    }
}
