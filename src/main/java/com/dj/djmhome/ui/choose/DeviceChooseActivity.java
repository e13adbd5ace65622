/*
 * Hosts a two-page pager, a device-choice page and a user-information page, with two check boxes
 * acting as tabs. initPreData looks up the views, initData fills the adapter and picks the start
 * page and visible controls, and initEvents wires the tabs and the return text. pageIndex is the
 * shared state: each tab click sets it, and updatePageState maps it onto the checked box and the
 * pager item. For the two application variants tested in initData, only the user page and a return
 * text that closes the screen are shown.
 */
package com.dj.djmhome.ui.choose;

import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dj.djmhome.R;
import com.dj.djmhome.app.BaseApplication;
import com.dj.djmhome.base.BaseDjmActivity;
import com.dj.djmhome.base.BaseDjmMainPagerAdapter;
import com.dj.djmhome.ui.choose.fragment.DeviceChooseFragment;
import com.dj.djmhome.ui.choose.fragment.UserInfoFragment;
import com.dj.djmhome.ui.widget.DjmMainViewPager;

import java.util.ArrayList;

import util.Logger;
import util.ScreenHelper;

public class DeviceChooseActivity extends BaseDjmActivity {


    private TextView returnText;
    private CheckBox deviceCheckBox;
    private CheckBox userCheckBox;
    private RelativeLayout lineLayout;

    private DjmMainViewPager viewPager;

    private ArrayList<Fragment> fragments = new ArrayList<>();

    /**
     * 1-based page number: 1 is the device page (pager item 0), 2 the user page (item 1).
     */
    private int pageIndex = 1;

    @Override
    public void keepScreenOn() {
        ScreenHelper.setKeepScreenOn(this, true);
    }

    @Override
    public int getLayoutId() {
        return R.layout.djm_activity_device_choose;
    }

    @Override
    public void initData() {
        // Uses the views looked up in initPreData, so that method has to run first.
        super.initData();
        // Adapter positions follow this order, which updatePageState relies on.
        fragments.add(new DeviceChooseFragment());
        fragments.add(new UserInfoFragment());
        viewPager.setAdapter(new BaseDjmMainPagerAdapter(getSupportFragmentManager(),fragments));
        if (BaseApplication.isTyLdm() || BaseApplication.isDrWater()){
            //只显示用户界面和返回按钮
            pageIndex = 2;
            returnText.setVisibility(View.VISIBLE);
            lineLayout.setVisibility(View.GONE);
            deviceCheckBox.setVisibility(View.GONE);
            userCheckBox.setVisibility(View.GONE);
        }else {
            pageIndex = 1;
            returnText.setVisibility(View.GONE);
            lineLayout.setVisibility(View.VISIBLE);
            deviceCheckBox.setVisibility(View.VISIBLE);
            userCheckBox.setVisibility(View.VISIBLE);
        }
        updatePageState();
    }

    @Override
    public void initEvents() {
        super.initEvents();
        deviceCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pageIndex != 1){
                    pageIndex = 1;
                }
                // Runs even when the page is already current, because clicking a checked box
                // unchecks it and this restores the check.
                updatePageState();
            }
        });
        userCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pageIndex != 2){
                    pageIndex = 2;
                }
                updatePageState();
            }
        });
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
        viewPager = findViewById(R.id.djm_activity_device_choose_viewpager);
        deviceCheckBox = findViewById(R.id.djm_activity_device_choose_cb_device);
        userCheckBox = findViewById(R.id.djm_activity_device_choose_cb_user);
        lineLayout = findViewById(R.id.djm_activity_device_choose_rl_line);
        returnText = findViewById(R.id.djm_activity_device_choose_tv_return);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void updatePageState() {
        // Clearing both first makes the boxes act as a radio pair; an index other than 1 or 2
        // leaves both unchecked and the page unchanged.
        deviceCheckBox.setChecked(false);
        userCheckBox.setChecked(false);
        Logger.log("TAG","          pageNow = "+ pageIndex);
        switch (pageIndex){
            case 1:{
                deviceCheckBox.setChecked(true);
                // false switches the page without the scroll animation.
                viewPager.setCurrentItem(0,false);
                break;
            }
            case 2:{
                userCheckBox.setChecked(true);
                viewPager.setCurrentItem(1,false);
                break;
            }
            default:break;

        }

    }

}
