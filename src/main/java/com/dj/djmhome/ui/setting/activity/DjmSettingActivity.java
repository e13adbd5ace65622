/*
 * Shows the settings screen for a connected device. It fills rows for device name, code, id,
 * firmware version and app version from SharedPrefs, and wires each row to a popup, dialog, web
 * page or update check. initPreData binds the views and publishes the activity through the static
 * instance. initData then attaches click handlers that use those views, and onResume rereads the
 * stored values each time the screen returns. Other code can push later changes through
 * messageHandler, which rereads the same SharedPrefs keys on the main thread.
 */
package com.dj.djmhome.ui.setting.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.dj.djmhome.R;
import com.dj.djmhome.app.BaseApplication;
import com.dj.djmhome.base.BaseDjmActivity;
import com.dj.djmhome.ui.cbsf.activity.DjmCbsfMainActivity;
import com.dj.djmhome.ui.dr01.activity.DjmDr01MainActivity;
import com.dj.djmhome.ui.ls02.activity.DjmLs02MainActivity;
import com.dj.djmhome.ui.lubawz.activity.DjmLubawzMainActivity;
import com.dj.djmhome.ui.ms01.activity.DjmMs01MainActivity;
import com.dj.djmhome.update.UpdateAppUtil;
import com.dj.djmhome.update.UpdateMcuUtil;
import com.tencent.bugly.beta.Beta;

import state.AppState;
import dialog.DeviceIdDialog;
import app.ls02.protocol.Ls02Commands;
import util.AppVersionUtil;
import util.Logger;
import util.ScreenHelper;
import util.SharedPrefs;
import util.ToastUtil;

public class DjmSettingActivity extends BaseDjmActivity {
    public TextView exit_tv;
    public TextView title_tv;

    public RelativeLayout device_name_Rl;
    public RelativeLayout line_01_rl;
    public RelativeLayout line_02_rl;
    public RelativeLayout line_03_rl;
    public RelativeLayout line_04_rl;

    public TextView device_name_tv;
    public TextView device_code_tv;
    public TextView device_id_tv;

    public RelativeLayout care_tips_Rl;

    public RelativeLayout app_version_Rl;
    public TextView app_version_tv;

    public RelativeLayout device_version_Rl;
    public TextView device_version_tv;


    private TextView ICP_Tv;

    /**
     * Non-null only while a rename popup exists. Every dismiss path sets it back to null, and
     * showRenameDevicePopup dismisses a showing one before building the next.
     */
    private PopupWindow renamePopup = null;
    public ConstraintLayout renamePopupOutside;
    public ImageView renamePopup_bg;
    public EditText deviceName_et;

    public TextView renamePopupConfirm_tv;

    /**
     * Follows the same lifecycle as renamePopup, for the care tips popup.
     */
    private PopupWindow careTipsPopup = null;
    public ConstraintLayout careTipsOutside;
    public ImageView careTips_bg;

    /**
     * Assigned at the start of initPreData and cleared in onDestroy, so it is non-null only
     * between those calls. Any code reaching the activity through it has to check for null first.
     */
    public static DjmSettingActivity instance;

    /**
     * Bound to the main looper, so a message sent from any thread updates the views on the UI
     * thread. Each branch catches its own exceptions, so a message arriving before the views are
     * bound is only logged.
     */
    public Handler messageHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // 393232: reset device id and version, 393233: refresh device id, 393250: refresh device version
            if (msg.what == 393232) {
                try {
                    device_version_tv.setText(DjmSettingActivity.this.getString(R.string.Not_obtained));
                    device_id_tv.setText(" ");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (msg.what == 393233) {
                try {
                    String device_id_str = SharedPrefs.get("device_id");
                    // Like onResume, an empty or missing id is shown as a single space rather than
                    // left as earlier text.
                    if (TextUtils.isEmpty(device_id_str)) {
                        device_id_str = " ";
                    }
                    device_id_tv.setText(device_id_str);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (msg.what == 393250) {
                try {
                    String software_version_str = SharedPrefs.get("software_version");
                    // Unlike onResume, an empty version is written as it is, so the row goes blank
                    // instead of showing the Not_obtained string.
                    device_version_tv.setText(software_version_str);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    @Override
    public void keepScreenOn() {
        super.keepScreenOn();
        // Adds the keep-screen-on flag after the base behaviour has run.
        ScreenHelper.setKeepScreenOn(this, true);
    }

    @Override
    public void initEvents() {
        super.initEvents();

    }

    @Override
    public void initData() {
        super.initData();
        // Every listener here uses fields bound in initPreData, so initPreData must have run
        // before this method; otherwise these calls throw NullPointerException.
        exit_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ICP_Tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(DjmSettingActivity.this, IcpWebActivity.class));
            }
        });
        device_name_Rl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRenameDevicePopup();
            }
        });
        care_tips_Rl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCareTipsPopup();
            }
        });
        device_id_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String device_id_str = SharedPrefs.get("device_id");
                // The dialog opens only when a device id has been stored; with an empty or missing
                // id a The_device_not_connet toast is shown instead.
                if (!TextUtils.isEmpty(device_id_str)) {
                    DeviceIdDialog customDialog = new DeviceIdDialog.Builder(DjmSettingActivity.this)
                            .create();
                    customDialog.show();
                } else {
                    ToastUtil.show(DjmSettingActivity.this, getString(R.string.The_device_not_connet));
                }
            }
        });
        app_version_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts both the Bugly upgrade check and the app's own UpdateAppUtil request. If
                // the first call throws, the second is skipped, and the exception is only logged.
                try {
                    Beta.checkUpgrade(false, false);
                    UpdateAppUtil.getInstance().requestApp(DjmSettingActivity.this, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        device_version_Rl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The firmware path runs only while AppState.debugMode is set; otherwise a tap on
                // this row does nothing.
                if (AppState.debugMode) {
                    String deviceCode = SharedPrefs.get("device_code");
                    // Stored under "software_version", the same value device_version_tv shows.
                    String firmwareVersion = SharedPrefs.get("software_version");
                    Logger.debug("deviceCode--------------------" + deviceCode);
                    Logger.debug("firmwareVersion--------------------" + firmwareVersion);
                    // Each case reaches that model's main activity through its static field and
                    // goes on only when both the activity and its bleClient are non-null. A stored
                    // version is passed straight to UpdateMcuUtil. An empty one falls back to
                    // "0.0" only while that model's upgrade flag is set. Example: deviceCode
                    // "Dr-01", firmwareVersion "" and AppState.isDr01Upgrade true give
                    // request(this, "Dr-01", "0.0", client, "MAJOR.bin", true). A code matching no
                    // case does nothing.
                    switch (deviceCode) {
                        case "LS02":
                            Logger.debug("Ls02--------------------" + deviceCode);
                            Logger.debug("DjmLs02MainActivity.djmLs02MainActivity.bleClient--------------------" + (DjmLs02MainActivity.instance == null ? null : DjmLs02MainActivity.instance.bleClient));
                            if (DjmLs02MainActivity.instance != null && DjmLs02MainActivity.instance.bleClient != null) {
                                if (TextUtils.isEmpty(firmwareVersion)) {
                                    Logger.debug("AppConfig.is_LS02_UPGR = " + AppState.upgrading);
                                    // With no stored version, LS02 either starts the update from
                                    // "0.0" while AppState.upgrading is set, or sends
                                    // Ls02Commands.queryVersion to the device. The other models do
                                    // nothing in that second case.
                                    if (AppState.upgrading) {
                                        UpdateMcuUtil.getInstance().request(DjmSettingActivity.this,
                                                deviceCode, "0.0", DjmLs02MainActivity.instance.bleClient, "MAJOR.bin",
                                                true);
                                    } else {
                                        try {
                                            DjmLs02MainActivity.instance.sendCommand(Ls02Commands.queryVersion);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }

                                } else {
                                    UpdateMcuUtil.getInstance().request(DjmSettingActivity.this,
                                            deviceCode, firmwareVersion, DjmLs02MainActivity.instance.bleClient, "MAJOR.bin",
                                            true);
                                }
                            }
                            break;
                        case "DWF08-1":
                            Logger.debug("DWF08-1--------------------" + deviceCode);
                            Logger.debug("DjmCbsfMainActivity.djmCbsfMainActivity.bleClient--------------------" + (DjmCbsfMainActivity.instance == null ? null : DjmCbsfMainActivity.instance.bleClient));

                            if (!(DjmCbsfMainActivity.instance == null || DjmCbsfMainActivity.instance.bleClient == null)) {
                                if (TextUtils.isEmpty(firmwareVersion)) {
                                    Logger.debug("AppConfig.is_DWF08_1_UPGR = " + AppState.isDwf08Upgrade);
                                    if (AppState.isDwf08Upgrade) {
                                        UpdateMcuUtil.getInstance().request(DjmSettingActivity.this,
                                                deviceCode, "0.0", DjmCbsfMainActivity.instance.bleClient, "MAJOR.bin",
                                                true);
                                    }
                                } else {
                                    UpdateMcuUtil.getInstance().request(DjmSettingActivity.this,
                                            deviceCode, firmwareVersion, DjmCbsfMainActivity.instance.bleClient, "MAJOR.bin",
                                            true);
                                }
                            }
                            break;
                        case "Dr-01":
                            Logger.debug("DjmDr01MainActivity.djmDr01MainActivity.bleClient--------------------" + (DjmDr01MainActivity.instance == null ? null : DjmDr01MainActivity.instance.bleClient));
                            if (!(DjmDr01MainActivity.instance == null || DjmDr01MainActivity.instance.bleClient == null)) {
                                if (TextUtils.isEmpty(firmwareVersion)) {
                                    Logger.debug("AppConfig.is_Dr_01_UPGR = " + AppState.isDr01Upgrade);
                                    if (AppState.isDr01Upgrade) {
                                        UpdateMcuUtil.getInstance().request(DjmSettingActivity.this,
                                                deviceCode, "0.0", DjmDr01MainActivity.instance.bleClient, "MAJOR.bin",
                                                true);
                                    }
                                } else {
                                    UpdateMcuUtil.getInstance().request(DjmSettingActivity.this,
                                            deviceCode, firmwareVersion, DjmDr01MainActivity.instance.bleClient, "MAJOR.bin",
                                            true);
                                }
                            }
                            break;
                        case "MS-01":
                            // This model's activity is reached through activeInstance rather than
                            // the instance field the other cases use.
                            Logger.debug("DjmMs01MainActivity.djmMs01MainActivity.bleClient--------------------" + (DjmMs01MainActivity.activeInstance == null ? null : DjmMs01MainActivity.activeInstance.bleClient));
                            if (!(DjmMs01MainActivity.activeInstance == null || DjmMs01MainActivity.activeInstance.bleClient == null)) {
                                if (TextUtils.isEmpty(firmwareVersion)) {
                                    Logger.debug("AppConfig.is_Ms_01_UPGR = " + AppState.isMs01Upgrade);
                                    if (AppState.isMs01Upgrade) {
                                        UpdateMcuUtil.getInstance().request(DjmSettingActivity.this,
                                                deviceCode, "0.0", DjmMs01MainActivity.activeInstance.bleClient, "MAJOR.bin",
                                                true);
                                    }
                                } else {
                                    UpdateMcuUtil.getInstance().request(DjmSettingActivity.this,
                                            deviceCode, firmwareVersion, DjmMs01MainActivity.activeInstance.bleClient, "MAJOR.bin",
                                            true);
                                }
                            }
                            break;
                        case "JY2024-10-01":
                            Logger.debug("DjmLubawzMainActivity.djmLubawzMainActivity.bleClient--------------------" + (DjmLubawzMainActivity.instance == null ? null : DjmLubawzMainActivity.instance.bleClient));
                            if (!(DjmLubawzMainActivity.instance == null || DjmLubawzMainActivity.instance.bleClient == null)) {
                                if (TextUtils.isEmpty(firmwareVersion)) {
                                    Logger.debug("AppConfig.is_LBWZ_UPGR = " + AppState.isLbwzUpgrade);
                                    if (AppState.isLbwzUpgrade) {
                                        UpdateMcuUtil.getInstance().request(DjmSettingActivity.this,
                                                deviceCode, "0.0", DjmLubawzMainActivity.instance.bleClient, "MAJOR.bin",
                                                true);
                                    }
                                } else {
                                    UpdateMcuUtil.getInstance().request(DjmSettingActivity.this,
                                            deviceCode, firmwareVersion, DjmLubawzMainActivity.instance.bleClient, "MAJOR.bin",
                                            true);
                                }
                            }
                            break;
                    }
                }
            }
        });
    }

    @Override
    public void initPreData() {
        super.initPreData();

        // Published before any view is looked up, so code that reaches the activity this early can
        // still find null view fields.
        instance = this;

        exit_tv = findViewById(R.id.djm_activity_setting_tv_exit_order);
        title_tv = findViewById(R.id.djm_activity_setting_tv_title);
        device_name_Rl = findViewById(R.id.djm_activity_setting_rl_device_name_bg);
        line_01_rl = findViewById(R.id.djm_activity_setting_rl_line_01);
        line_02_rl = findViewById(R.id.djm_activity_setting_rl_line_02);
        line_03_rl = findViewById(R.id.djm_activity_setting_rl_line_03);
        line_04_rl = findViewById(R.id.djm_activity_setting_rl_line_04);
        device_name_tv = findViewById(R.id.djm_activity_setting_tv_device_name);
        device_code_tv = findViewById(R.id.djm_activity_setting_tv_device_code);
        device_id_tv = findViewById(R.id.djm_activity_setting_tv_device_id);
        care_tips_Rl = findViewById(R.id.djm_activity_setting_rl_care_tips_bg);
        app_version_Rl = findViewById(R.id.djm_activity_setting_rl_app_version_bg);
        app_version_tv = findViewById(R.id.djm_activity_setting_tv_app_version);
        device_version_Rl = findViewById(R.id.djm_activity_setting_rl_device_version_bg);
        device_version_tv = findViewById(R.id.djm_activity_setting_tv_device_version);

        ICP_Tv = findViewById(R.id.about_tv_ICP_string);
        // The ICP resource text replaces the layout's own text only when it is non-empty. A lookup
        // failure is caught and logged, leaving the layout text in place.
        try {
            String icp_str = getResources().getString(R.string.icp_app_string);
            if (!TextUtils.isEmpty(icp_str)) {
                ICP_Tv.setText(icp_str);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onDestroy() {
        // Cleared before super.onDestroy so the static field stops holding the finished activity.
        instance = null;
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the screen, so the id, version and code changed while another
        // screen was in front appear here. An empty id shows one space, an empty version shows the
        // Not_obtained string, and the device code is shown exactly as stored. Any exception stops
        // the remaining rows from updating and is only logged.
        try {
            String device_id_str = SharedPrefs.get("device_id");
            if (TextUtils.isEmpty(device_id_str)) {
                device_id_str = " ";
            }
            device_id_tv.setText(device_id_str);

            String software_version_str = SharedPrefs.get("software_version");
            if (TextUtils.isEmpty(software_version_str)) {
                software_version_str = getString(R.string.Not_obtained);
            }
            device_version_tv.setText(software_version_str);

            String app_version_name = AppVersionUtil.getVersionName(BaseApplication.getInstance().getApplicationContext());
            app_version_tv.setText(app_version_name);

            String deviceCode = SharedPrefs.get("device_code");
            device_code_tv.setText(deviceCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.djm_activity_setting;
    }

    /**
     * Inflates a fresh rename layout on each call and shows it at full screen size over the
     * activity. Only Resources.NotFoundException is caught; any other failure reaches the click
     * handler that called it.
     */
    private void showRenameDevicePopup() {
        try {
            // 利用layoutInflater获得View
            LayoutInflater inflater = LayoutInflater.from(DjmSettingActivity.this);
            View view = inflater.inflate(R.layout.djm_ls01_operation_pop_rename_device, null);

            // A popup still showing from an earlier call is dismissed first, so at most one rename
            // popup is on screen. One that exists but is no longer showing is simply replaced.
            if (renamePopup != null) {
                if (renamePopup.isShowing()) {
                    renamePopup.dismiss();
                    renamePopup = null;
                }
            }

            // A new PopupWindow is built each time rather than reused, because the field may
            // already have been cleared by a dismiss.
            renamePopup = new PopupWindow(DjmSettingActivity.this);

            renamePopup.setContentView(view);//显示的布局，还可以通过设置一个View

            ColorDrawable dw = new ColorDrawable(getResources().getColor(R.color.DJM_C_00000000));
            renamePopup.setBackgroundDrawable(dw);

            renamePopup.setFocusable(true);//设置可获得焦点  一点设置可点击外部关闭Popupwindow，就必须在这个地方设置为true

            renamePopupOutside = view.findViewById(R.id.djm_operation_pop_rename_device_outside);
            renamePopup_bg = view.findViewById(R.id.djm_operation_pop_rename_device_iv_bg);

            deviceName_et = view.findViewById(R.id.djm_operation_pop_rename_device_et);
            renamePopupConfirm_tv = view.findViewById(R.id.djm_operation_pop_rename_device_tv_confirm);

            // The empty listener makes the panel image consume its own taps, so they are not taken
            // as taps on the outside layer that closes the popup.
            renamePopup_bg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });

            // Confirm dismisses the popup and clears renamePopup the same way the outside layer
            // does.
            renamePopupConfirm_tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (renamePopup != null) {
                        if (renamePopup.isShowing()) {
                            renamePopup.dismiss();
                            renamePopup = null;
                        }
                    }
                }
            });

            renamePopupOutside.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (renamePopup != null) {
                        if (renamePopup.isShowing()) {
                            renamePopup.dismiss();
                            renamePopup = null;
                        }
                    }
                }
            });

            //设置嵌入式视图的高度和宽度。为展示嵌入视图，PopupWindow的高度和宽度必须显式或隐式的是偶设置。
            renamePopup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            // Matching the parent in both directions lets the outside layer cover the whole
            // window, so a tap anywhere off the panel reaches its dismiss listener.
            renamePopup.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);

            renamePopup.showAtLocation(view, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the care tips popup the same way as showRenameDevicePopup, except that setFocusable
     * is never called, so this popup keeps PopupWindow's default of not taking focus.
     */
    private void showCareTipsPopup() {
        try {
            // 利用layoutInflater获得View
            LayoutInflater inflater = LayoutInflater.from(DjmSettingActivity.this);
            View view = inflater.inflate(R.layout.djm_ls01_operation_pop_care_tips, null);

            if (careTipsPopup != null) {
                if (careTipsPopup.isShowing()) {
                    careTipsPopup.dismiss();
                    careTipsPopup = null;
                }
            }

            careTipsPopup = new PopupWindow(DjmSettingActivity.this);

            careTipsPopup.setContentView(view);//显示的布局，还可以通过设置一个View

            ColorDrawable dw = new ColorDrawable(getResources().getColor(R.color.DJM_C_00000000));
            careTipsPopup.setBackgroundDrawable(dw);

            careTipsOutside = view.findViewById(R.id.djm_operation_pop_care_tips_outside);
            careTips_bg = view.findViewById(R.id.djm_operation_pop_care_tips_iv_bg);

            careTips_bg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });

            // The outside layer is the only place in this class that dismisses the care tips
            // popup. Taps on the panel image are swallowed by the empty listener above.
            careTipsOutside.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (careTipsPopup != null) {
                        if (careTipsPopup.isShowing()) {
                            careTipsPopup.dismiss();
                            careTipsPopup = null;
                        }
                    }
                }
            });

            //设置嵌入式视图的高度和宽度。为展示嵌入视图，PopupWindow的高度和宽度必须显式或隐式的是偶设置。
            careTipsPopup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            careTipsPopup.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);

            careTipsPopup.showAtLocation(view, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }
}
