/*
 * Shows the help layout, keeps the screen on while it is open, and closes itself when the return
 * text is tapped.
 */
package com.dj.djmhome.ui.choose;

import android.view.View;
import android.widget.TextView;

import com.dj.djmhome.R;
import com.dj.djmhome.base.BaseDjmActivity;

import util.ScreenHelper;

public class HelpActivity extends BaseDjmActivity {


    private TextView returnText;

    @Override
    public void keepScreenOn() {
        ScreenHelper.setKeepScreenOn(this, true);
    }

    @Override
    public int getLayoutId() {
        return R.layout.djm_activity_help;
    }

    @Override
    public void initData() {
        // returnText is assigned in initPreData, which must have run before this.
        returnText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }



    @Override
    public void initPreData() {
        super.initPreData();
        // The only view this screen looks up; the click handler set in initData depends on it.
        returnText = findViewById(R.id.djm_activity_help_tv_return);
    }
}
