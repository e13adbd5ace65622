/*
 * Runs one LS02 treatment screen around a Handler on the main looper. A scheduler thread posts a
 * tick every second, BLE notifications are rebuilt into frames and handed to FrameParser, and
 * device state changes and verification results arrive as numbered messages that the same Handler
 * turns into session changes. Outgoing commands go through sendCommand onto a single writer
 * thread, and writeToBle sleeps 80 ms before each write. running, the two delayed flags,
 * remainingTime, totalTime, modeType and currentProgram are shared by the tick, the device
 * messages and the click listeners. A session starts only when the device reports that it is on;
 * its record is saved at start, updated while running and on pause, and completed when time runs
 * out.
 */
package com.dj.djmhome.ui.ls02.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.dj.djmhome.R;
import com.dj.djmhome.app.BaseApplication;
import com.dj.djmhome.base.BaseDjmActivity;
import com.dj.djmhome.bluetooth.BleClient;
import com.dj.djmhome.pickerview.WheelView.WheelPicker;
import com.dj.djmhome.ui.ls02.widget.Ls02ModeProgressView;
import com.dj.djmhome.ui.record.bean.DjmOperationRecord;
import com.dj.djmhome.ui.setting.activity.DjmSettingActivity;
import com.dj.djmhome.update.UpdateMcuUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import state.AppState;

import dialog.BleConnectHelper;
import dialog.ExitDialog;
import dialog.LoadingDialog;

import program.ProgramStep;
import program.ProgramTables;

import app.ls02.protocol.FrameParser;
import app.ls02.protocol.Ls02Commands;

import storage.RecordStore;

import app.ui.delayedtip.DelayedTipDialog;

import util.ClickGuard;
import util.ConnectGuide;
import util.EventBus;
import util.FrameChecker;
import util.HexUtil;
import util.Logger;
import util.ScreenHelper;
import util.SharedPrefs;
import util.TimeFormatter;
import util.ToastUtil;

/**
 * 物理治疗仪（LS02）主操作设备页。
 * <p>
 * 负责：蓝牙连接与指令下发、程序/自定义模式切换、档位与压力调节、倒计时与延时状态机、
 * 测试数据展示（压力/温度）、以及校验与操作记录。
 */
public class DjmLs02MainActivity extends BaseDjmActivity implements
        EventBus.EventListener, BleConnectHelper.OnConnectListener, DelayedTipDialog.DelayedTipListener {

    /**
     * Set in initPreData and cleared in onDestroy. DelayedTipDialog.getInstance and the disconnect
     * callback are given this reference, so it is null before the screen is built and after it is
     * destroyed.
     */
    public static DjmLs02MainActivity instance = null;

    /** 默认档位、测试数据（压力/温度）与程序类型常量（默认/A/B/C/D） */
    public static int DEFAULT_TAKT = 1, pressure, temperature;
    /**
     * currentProgram holds one of these values. The verification message maps the consumable
     * handles "6" to "9" onto A to D. Any other handle, or none, gives the default program.
     */
    public static int MODE_TYPE_DEFAULT = 1, MODE_TYPE_A = 5, MODE_TYPE_B = 6, MODE_TYPE_C = 7, MODE_TYPE_D = 8;


    public ImageView ivBackground;
    // 顶部栏
    public TextView tvExitOrder, tvTitleCode, tvTime, tvTitleMore;
    // 操作区：开始与剩余时间
    public ImageView ivStart;
    // 模式与步骤指示（图标+文案+配色）
    public TextView tvModeBg, tvModeText;
    public ImageView ivGlassIcon, ivModeIcon;
    /**
     * Shown only in program mode for programs other than C and D. It gets 0 as its progress while
     * the first step has not started yet.
     */
    public Ls02ModeProgressView stepProgress;
    // 阶梯档位
    public TextView tvTakt01, tvTakt02, tvTakt03, tvTakt04;
    // 压力调节（数值/加减）
    public TextView tvPressureBg, tvPressureSub, tvPressureAdd;
    // 测试态显示（开启时查询数据）
    private TextView tvTest;
    // 冷热切换图标
    public ImageView ivCoolAndHot;
    /**
     * At most one mode popup exists at a time. showModePopup dismisses a showing one before it
     * builds a new one, and every dismiss path sets this back to null.
     */
    private PopupWindow popupWindow = null;
    // 模式选择弹窗控件
    private ImageView ivPopupBg;
    /**
     * These three controls and the two fields beside them are looked up again from the newly
     * inflated layout each time the popup is shown.
     */
    private WheelPicker wheelPicker;
    private TextView tvPopupConfirm;
    private ConstraintLayout popupOutside;
    // 蓝牙客户端封装
    public BleClient bleClient;
    /**
     * Created by startTimer and shut down in onDestroy. Its only task is the repeating one-second
     * tick.
     */
    private ScheduledExecutorService scheduler;
    /** Writes the commands one at a time, in the order they are sent. */
    private final ExecutorService commandWriter = Executors.newSingleThreadExecutor();
    /**
     * True between startSession and stopSession. The tick counts time down only while this is set,
     * and sendTaktCommand sends nothing while it is clear.
     */
    private boolean running;
    // 延时阶段：pending 标记处于延时阶段，confirmed 标记设备已开启、开始倒计时
    private boolean delayedPending, delayedConfirmed;
    /**
     * Tapping the icon only sends a command. This flag, and with it the icon, changes only when
     * the device reports cool (393219) or heat (393220).
     */
    private boolean coolMode;
    /**
     * The resource last applied to ivGlassIcon. Comparing against it means setImageResource runs
     * only when the level changes.
     */
    private int glassIconRes;

    // 程序步骤
    public ProgramStep[] programSteps;
    /**
     * Replaced in initEvents and on each verification result. startSession fills and saves it,
     * recordTick and stopSession update it, and the end of the time completes it.
     */
    public DjmOperationRecord operationRecord;

    // 模式菜单选项文本
    List<String> modeNames = new ArrayList<>();
    // 通用粘包缓冲
    String pendingData = "";
    public String remark = null;
    // 执行时间与剩余时间（秒）
    public int elapsedTime = 0, totalTime = 0, remainingTime = 0;
    private int tickCount = 0;
    // 当前模式类型与程序类型
    public int modeType = 1, currentProgram = DjmLs02MainActivity.MODE_TYPE_DEFAULT;
    // 步骤索引与倒计时（秒）
    public int stepIndex = 1, stepCountdown = 0;
    // 当前档位（1/阶梯01~04）
    public int taktMode = 1;
    // 压力（范围 0~20，显示值为减去 10 后的结果）
    public int pressureValue = 10;
    /**
     * Toggled by five quick taps on the time text. While it is set, message 393222 writes the
     * latest pressure and temperature into tvTest.
     */
    private boolean testMode = false;
    /**
     * Counts taps on the time text. The first tap of a burst schedules a reset to zero after 3
     * seconds.
     */
    private int clickCount = 0;
    // 延时倒计时（秒）
    public int countdownSeconds = 300;

    /**
     * 处理每秒计时消息与设备状态消息。
     */
    public Handler handler = new Handler(Looper.getMainLooper()) {
        // All branches run on the main looper, so the session fields they change are never written
        // at the same moment as by the click listeners. The timer thread only posts message 1110.
        @Override
        public void handleMessage(Message msg) {
            // The one-second tick. The delayed phase is checked first, so while it is pending the
            // normal countdown and step advance are paused.
            if (msg.what == 1110) {
                if (delayedPending) { // 延时阶段
                    if (delayedConfirmed) { // 设备开启后才倒计时
                        // The pre-decrement counts the current tick. From 300, the countdown
                        // reaches 0 on the 300th confirmed tick. Reaching zero turns the device
                        // off, leaves the delayed phase, and lets checkFinished go back to the
                        // default program if no time is left.
                        if (--countdownSeconds <= 0) { // 时间到
                            countdownSeconds = 0;
                            sendCommand(Ls02Commands.modeSetAltOff);
                            delayedPending = false;
                            delayedConfirmed = false;
                            try {
                                DelayedTipDialog.getInstance(instance).dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            checkFinished();
                        }
                        // Runs on every confirmed tick, including the last one. The dialog content
                        // is therefore refreshed even after the dismiss above, using the clamped
                        // value 0.
                        try {
                            DelayedTipDialog.getInstance(instance).setContent(TimeFormatter.format(countdownSeconds));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else if (running) { // 正在运行
                    if (remainingTime > 0) { // 仍有剩余时间
                        // The check uses elapsedTime before the increment below, so the working
                        // sound plays on the ticks where elapsed is 0, 3, 6 and so on.
                        if (elapsedTime % 3 == 0) {
                            try {
                                BaseApplication.soundPool.play(BaseApplication.workingSoundId, 1, 1, 0, 0, 1);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // The counters move before recordTick and updateTimeAndGlass. The saved
                        // time and the shown time then both include this second.
                        elapsedTime++;
                        remainingTime--;
                        recordTick();
                        updateTimeAndGlass();
                        // Reached on the tick that uses the last second. The device is turned off
                        // and the record completed. The delayed-phase offer is then shown, and the
                        // step logic below still runs on this same tick.
                        if (remainingTime <= 0) { // 到达结束
                            if (running) {
                                sendCommand(Ls02Commands.modeSetAltOff);
                                stopSession();
                                ToastUtil.show(DjmLs02MainActivity.this, getString(R.string.the_physical_therapy_has_been_completed));
                                RecordStore.completeRecord(DjmLs02MainActivity.this, operationRecord);
                                remainingTime = 0;
                                totalTime = 0;
                            }
                            // The listener and the back-key filter are set before show, so the
                            // dialog's buttons and the back key are handled as soon as it appears.
                            if (!delayedPending) {
                                try {
                                    DelayedTipDialog.setOnDelayedListener(instance);
                                    DelayedTipDialog.getInstance(instance).setContent(getResources().getString(R.string.djm_ls02_operation_delayed_tip_content));
                                    DelayedTipDialog.getInstance(instance).setOnKeyListener(keyListener);
                                    DelayedTipDialog.getInstance(instance).show();
                                } catch (Resources.NotFoundException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        // Each running second lowers the step countdown. When it hits 0, the index
                        // moves on and the countdown reloads from the new step's duration. With
                        // three steps, index 1 becomes 2 with the tip sound, and index 3 becomes
                        // 4, which wraps to 1 silently.
                        if (modeType == 1) { // 程序模式推进步骤
                            stepCountdown--;
                            if (stepCountdown <= 0) {
                                if (++stepIndex > programSteps.length) {
                                    stepIndex = 1;
                                } else {
                                    try {
                                        BaseApplication.soundPool.play(BaseApplication.tipsSoundId, 1, 1, 0, 0, 1);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                stepCountdown = programSteps[stepIndex - 1].getDuration();
                                updateStepView();
                            }
                        }
                    } else {
                        // Reached when a tick finds the session running with no time left. It ends
                        // the session in the same way, and also rewinds the program to its first
                        // step and redraws it.
                        sendCommand(Ls02Commands.modeSetAltOff);
                        stopSession();
                        ToastUtil.show(DjmLs02MainActivity.this, getString(R.string.the_physical_therapy_has_been_completed));
                        RecordStore.completeRecord(DjmLs02MainActivity.this, operationRecord);
                        remainingTime = 0;
                        totalTime = 0;
                        stepIndex = 1;
                        stepCountdown = programSteps[stepIndex - 1].getDuration();
                        updateStepView();
                    }
                }
            } else if (msg.what == 393217) { // 设备开启
                // While the delayed phase is pending, a device-on report only starts its countdown
                // and closes the tip. Otherwise it starts a normal session if one is not already
                // running.
                if (delayedPending) {
                    delayedConfirmed = true;
                    try {
                        DelayedTipDialog.getInstance(instance).onCancelTip();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (!running) {
                    // startSession runs before updateStepView so that running is already true.
                    // sendTaktCommand inside updateStepView then really sends the step's takt for
                    // the stepped programs. Custom mode and programs C/D send the takt the user
                    // picked instead, and pressure is re-sent in every case.
                    startSession();
                    updateStepView();
                    // 根据模式设置档位/压力
                    if (modeType == 2) {
                        sendTaktCommand();
                    } else {
                        if (currentProgram == MODE_TYPE_C || currentProgram == MODE_TYPE_D) {
                            sendTaktCommand();
                        }
                    }
                    sendPressureCommand();
                }
            } else if (msg.what == 393218) { // 设备暂停
                // A pause report is ignored during the delayed phase, so it cannot stop a session
                // that is not running there.
                if (!delayedPending) {
                    if (running) {
                        stopSession();
                    }
                }
            } else if (msg.what == 393219) { // 制冷切换
                // Cool and heat reports from the device are the only places where coolMode and its
                // icon change.
                coolMode = true;
                updateCoolHotIcon();
            } else if (msg.what == 393220) { // 加热切换
                coolMode = false;
                updateCoolHotIcon();
            } else if (msg.what == 393221) { // 档位01
                // Only the highlighted button changes here; no takt command is sent back.
                taktMode = DEFAULT_TAKT;
                updateModeButtons();
            } else if (msg.what == 393222) { // 测试数据刷新
                // pressure and temperature are the static fields declared at the top of the class.
                // This branch only formats and shows them.
                if (testMode) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(getString(R.string.djm_ms01_test_text01)).append(pressure)
                            .append("Kpa").append("\n")
                            .append(getString(R.string.djm_ms01_test_text10)).append(temperature)
                            .append("℃");
                    tvTest.setText(sb.toString());
                }
            } else if (msg.what == 393232) { // 断开连接
                // A disconnect ends the delayed phase and any running session. remainingTime and
                // totalTime are kept, so the time is still there after a reconnect.
                if (delayedPending) {
                    delayedPending = false;
                    delayedConfirmed = false;
                    try {
                        DelayedTipDialog.getInstance(instance).dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (running) {
                    stopSession();
                }
                resetUi();
            } else if (msg.what == 393233) { // 已连接
                onConnectedUi();
            } else if (msg.what == 393234) { // 校验返回时间
                Logger.log("TAG", "remaining_time   ------ SharedHelper -----  " + SharedPrefs.get("remaining_time"));
                // Precondition: remaining_time holds a decimal integer string, or is empty (a
                // verification that stores none: no time). This parse is outside the try block.
                // totalTime is set equal to it, which the mode button uses to tell that no time
                // has been used yet.
                String remaining = SharedPrefs.get("remaining_time");
                remainingTime = TextUtils.isEmpty(remaining) ? 0 : Integer.parseInt(remaining);
                delayedPending = false;
                delayedConfirmed = false;
                totalTime = remainingTime;
                updateTimeAndGlass();
                try {
                    // Handles "7", "8" and "9" also reset pressure and send it at once. For
                    // example, "7" sets pressure 0, shown as -10, and "9" sets 10, shown as 0.
                    // Handles A to D force program mode; the default branch keeps whatever
                    // modeType was already set.
                    String h = SharedPrefs.get("consumable_number_handle");
                    if (TextUtils.isEmpty(h)) {
                        currentProgram = MODE_TYPE_DEFAULT;
                    } else {
                        if ("6".equals(h)) {
                            currentProgram = MODE_TYPE_A;
                            modeType = 1;
                        } else if ("7".equals(h)) {
                            currentProgram = MODE_TYPE_B;
                            pressureValue = 0;
                            updatePressureText();
                            sendPressureCommand();
                            modeType = 1;
                        } else if ("8".contains(h)) {
                            currentProgram = MODE_TYPE_C;
                            pressureValue = 0;
                            updatePressureText();
                            sendPressureCommand();
                            modeType = 1;
                        } else if ("9".contains(h)) {
                            currentProgram = MODE_TYPE_D;
                            pressureValue = 10;
                            updatePressureText();
                            sendPressureCommand();
                            modeType = 1;
                        } else {
                            currentProgram = MODE_TYPE_DEFAULT;
                        }
                    }
                    // Reloads the steps for the chosen program. In custom mode, only the mode text
                    // and the step index are reset.
                    loadModeSteps();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Marking the record as not uploaded makes the next startSession fill and save a
                // new record once. The elapsed counter and record object are reset to match.
                SharedPrefs.put("record_isupload", "false");
                SharedPrefs.put("record_cid", ""); // no record of this session on the server yet
                elapsedTime = 0;
                operationRecord = new DjmOperationRecord();
            } else if (msg.what == 393235) { // 触发重新扫描
                // Delegates to restartScan, which starts a new BLE scan.
                restartScan();
            }
        }
    };

    /**
     * Consumes back-key events with a repeat count of zero, which covers the down and up of a
     * single press. The delayed tip dialog it is set on cannot then be closed with back.
     */
    public final DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            return keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0;
        }
    };

    @Override
    public int getLayoutId() {
        return R.layout.djm_ls02_activity_main;
    }

    /**
     * Sets instance and binds every view. initEvents and the click listeners in initData use these
     * views, so they depend on this having run.
     */
    @Override
    public void initPreData() {
        super.initPreData();
        instance = this;

        ivBackground = findViewById(R.id.djm_ls02_operation_iv_bg);
        tvExitOrder = findViewById(R.id.djm_ls02_operation_tv_exit_order);
        tvTitleCode = findViewById(R.id.djm_ls02_operation_tv_title_code);
        tvTime = findViewById(R.id.djm_ls02_operation_tv_time);
        tvTitleMore = findViewById(R.id.djm_ls02_operation_tv_title_more);

        ivStart = findViewById(R.id.djm_ls02_operation_iv_start);

        tvModeBg = findViewById(R.id.djm_ls02_operation_tv_mode_bg);
        tvModeText = findViewById(R.id.djm_ls02_operation_tv_mode_text);
        ivGlassIcon = findViewById(R.id.djm_ls02_operation_iv_glass_icon);

        ivModeIcon = findViewById(R.id.djm_ls02_operation_iv_mode_icon);
        stepProgress = findViewById(R.id.djm_ls02_operation_step_progress);
        tvTakt01 = findViewById(R.id.djm_ls02_operation_tv_takt01);
        tvTakt02 = findViewById(R.id.djm_ls02_operation_tv_takt02);
        tvTakt03 = findViewById(R.id.djm_ls02_operation_tv_takt03);
        tvTakt04 = findViewById(R.id.djm_ls02_operation_tv_takt04);

        tvPressureBg = findViewById(R.id.djm_ls02_operation_tv_pressure_bg);
        tvPressureSub = findViewById(R.id.djm_ls02_operation_tv_pressure_sub);
        tvPressureAdd = findViewById(R.id.djm_ls02_operation_tv_pressure_add);
        tvTest = findViewById(R.id.djm_ls02_operation_tv_test);

        ivCoolAndHot = findViewById(R.id.djm_ls02_operation_iv_cool_and_hot);

        resetUi();
    }

    /**
     * glassIconRes is set to the empty-glass resource before the first updateTimeAndGlass call.
     * With zero time, no image call is made. modeNames is filled before loadModeSteps because that
     * method indexes it with modeType - 1.
     */
    @Override
    public void initEvents() {
        super.initEvents();
        BleConnectHelper.setOnConnectListener(this);
        AppState.isDeviceOnceConnected = false;

        RecordStore.syncRecords(this);
        // In debug mode a preset time is available without verification. Otherwise there is no
        // time until message 393234 arrives.
        remainingTime = AppState.debugMode ? 456 : 0;

        delayedPending = false;
        delayedConfirmed = false;
        // totalTime equal to remainingTime means that no time has been used yet, which is what the
        // mode button checks for.
        totalTime = remainingTime;
        glassIconRes = R.drawable.djm_ls02_operation_yao_ping_icon_00;
        updateTimeAndGlass();

        // Index 0 is program mode and index 1 is custom mode. modeType is always the index plus
        // one, as the popup's confirm handler also assumes.
        modeNames.add(getString(R.string.djm_ls02_mode_01));
        modeNames.add(getString(R.string.djm_ls02_mode_custom));
        modeType = 1;
        currentProgram = MODE_TYPE_DEFAULT;
        loadModeSteps();

        taktMode = 1;
        updateModeButtons();

        coolMode = true;
        updateCoolHotIcon();

        pressureValue = 10;
        updatePressureText();

        // The tick starts before BLE so the timer runs from the moment the screen opens. It
        // changes nothing until a session or the delayed phase begins.
        startTimer();

        elapsedTime = 0;
        operationRecord = new DjmOperationRecord();

        initBle();
    }

    @Override
    public void initData() {
        super.initData();

        EventBus.getInstance().register(this);

        // The device is turned off and the record updated before the choice is made, even when no
        // session is running. With time left, ExitDialog asks first; otherwise the screen closes.
        tvExitOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendCommand(Ls02Commands.modeSetAltOff);
                stopSession();

                if (remainingTime > 0) {
                    ExitDialog.show(DjmLs02MainActivity.this);
                } else {
                    finish();
                }
            }
        });

        tvTitleMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DjmLs02MainActivity.this, DjmSettingActivity.class);
                startActivity(intent);
            }
        });

        // Each takt button selects its level and redraws the highlight. While paused nothing is
        // sent; the selection goes out when the device reports it is on, in custom mode or
        // programs C and D.
        tvTakt01.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (taktMode != 1) {
                    taktMode = 1;
                }
                updateModeButtons();
                if (running) {
                    sendTaktCommand();
                }
            }
        });

        tvTakt02.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (taktMode != 2) {
                    taktMode = 2;
                }
                updateModeButtons();
                if (running) {
                    sendTaktCommand();
                }
            }
        });

        tvTakt03.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (taktMode != 3) {
                    taktMode = 3;
                }
                updateModeButtons();
                if (running) {
                    sendTaktCommand();
                }
            }
        });

        tvTakt04.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (taktMode != 4) {
                    taktMode = 4;
                }
                updateModeButtons();
                if (running) {
                    sendTaktCommand();
                }
            }
        });

        // Asks the device for the opposite of the reported state. The icon waits for the device's
        // cool or heat report.
        ivCoolAndHot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (coolMode) {
                    sendCommand(Ls02Commands.heatAltOn);
                } else {
                    sendCommand(Ls02Commands.coolAltOn);
                }
            }
        });

        // Modes can be switched only while paused, before any time is used and on the default
        // program. For example, with a total of 456, one used second leaves 455, which is less
        // than 456, so the switch is refused.
        tvModeBg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (running) {
                    ToastUtil.show(DjmLs02MainActivity.this, getString(R.string.Please_pause_before_adjusting_the_mode));
                } else {
                    if (remainingTime < totalTime || currentProgram == MODE_TYPE_A || currentProgram == MODE_TYPE_B || currentProgram == MODE_TYPE_C || currentProgram == MODE_TYPE_D) {
                        ToastUtil.show(DjmLs02MainActivity.this, getString(R.string.ls02_Cannot_switch_modes));
                        return;
                    }
                    showModePopup();
                }
            }
        });

        // pressureValue is clamped to 0..20, shown as -10..10. The command is sent on every tap,
        // including taps at a bound where the value did not change.
        tvPressureSub.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pressureValue--;
                if (pressureValue < 0) {
                    pressureValue = 0;
                }
                updatePressureText();
                sendPressureCommand();
            }
        });

        tvPressureAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pressureValue++;
                if (pressureValue > 20) {
                    pressureValue = 20;
                }
                updatePressureText();
                sendPressureCommand();
            }
        });

        // A no-argument Handler uses the looper of the current thread, here the main one. Five
        // taps within the 3 seconds after the first tap toggle test mode and send the matching
        // command.
        tvTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.log("TAG", " clickCount: " + clickCount);
                if (clickCount == 0) {
                    new android.os.Handler().postDelayed(new Runnable() {
                        public void run() {
                            clickCount = 0;
                        }
                    }, 3000);
                }
                clickCount++;

                if (clickCount >= 5) {
                    clickCount = 0;
                    if (testMode) {
                        testMode = false;
                        tvTest.setVisibility(View.GONE);
                        sendCommand(Ls02Commands.testModeOff);
                    } else {
                        testMode = true;
                        tvTest.setVisibility(View.VISIBLE);
                        sendCommand(Ls02Commands.testModeOn);
                    }
                }
            }
        });

        // When connected, a tap pauses a running session. With time left, a tap only asks the
        // device to start; the session itself begins on the device-on report. With no time left, a
        // tap calls applyLocale, which ClickGuard shields from repeated taps.
        ivStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bleClient.isConnected()) {
                    if (running) {
                        sendCommand(Ls02Commands.modeSetAltOff);
                        stopSession();
                    } else {
                        if (remainingTime <= 0) {
                            if (ClickGuard.isFastClick()) {
                                return;
                            }
                            applyLocale(DjmLs02MainActivity.this);
                        } else {
                            sendCommand(Ls02Commands.modeSetAltOn);
                        }
                    }
                } else {
                    // When not connected, an ongoing scan gets a toast; otherwise the connect
                    // helper dialog opens.
                    if (bleClient.isScanning()) {
                        ToastUtil.show(DjmLs02MainActivity.this, getString(R.string.connecting));

                    } else {
                        BleConnectHelper.show(DjmLs02MainActivity.this);
                    }
                }
            }
        });
    }

    @Override
    public void keepScreenOn() {
        super.keepScreenOn();
        ScreenHelper.setKeepScreenOn(this, true);
    }

    private void resetUi() {
    }

    private void onConnectedUi() {
    }

    /**
     * 按当前档位下发档位指令（仅运行中）。
     */
    private void sendTaktCommand() {
        // A takt outside 1 to 4 sends nothing, and any exception is logged instead of thrown.
        try {
            if (running) {
                switch (taktMode) {
                    case 1:
                        sendCommand(Ls02Commands.taktAltOne);
                        break;
                    case 2:
                        sendCommand(Ls02Commands.taktAltTwo);
                        break;
                    case 3:
                        sendCommand(Ls02Commands.taktAltThree);
                        break;
                    case 4:
                        sendCommand(Ls02Commands.taktAltFour);
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sent whether or not a session is running. The device therefore learns the new pressure as
     * soon as it is chosen.
     */
    private void sendPressureCommand() {
        try {
            // Two upper-case hex digits: 10 becomes "0A", 15 becomes "0F" and 20 becomes "14".
            // This byte follows the fixed prefix passed to FrameChecker.buildFrame.
            String hex = Integer.toHexString(pressureValue).toUpperCase();
            if (hex.length() == 1) {
                hex = "0" + hex;
            }
            sendCommand(FrameChecker.buildFrame("06 00 11 31 02 04" + hex));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called when the delayed phase ends. With no time left in program mode, it goes back to the
     * default program and pressure 10, shown as 0. Custom mode keeps its settings.
     */
    private void checkFinished() {
        if (remainingTime <= 0 && modeType != 2) {
            modeType = 1;
            currentProgram = MODE_TYPE_DEFAULT;
            loadModeSteps();
            pressureValue = 10;
            updatePressureText();
            sendPressureCommand();
        }
    }

    private void updateCoolHotIcon() {
        try {
            if (coolMode) {
                ivCoolAndHot.setImageResource(R.drawable.djm_ls02_cool);
            } else {
                ivCoolAndHot.setImageResource(R.drawable.djm_ls02_hot);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only program mode swaps programSteps. Custom mode keeps the previous array and reloads the
     * countdown from its first step. Any exception is logged, and updateStepView still runs.
     */
    private void loadModeSteps() {
        try {
            tvModeText.setText(modeNames.get(modeType - 1));
            stepIndex = 1;
            if (modeType == 1) {
                if (currentProgram == MODE_TYPE_A) {
                    programSteps = ProgramTables.modeASteps;
                } else if (currentProgram == MODE_TYPE_B) {
                    programSteps = ProgramTables.modeBSteps;
                } else if (currentProgram == MODE_TYPE_C) {
                    programSteps = ProgramTables.modeCSteps;
                } else if (currentProgram == MODE_TYPE_D) {
                    programSteps = ProgramTables.modeDSteps;
                } else {
                    programSteps = ProgramTables.defaultSteps;
                }
            }
            stepCountdown = programSteps[stepIndex - 1].getDuration();
        } catch (Exception e) {
            e.printStackTrace();
        }
        updateStepView();
    }

    /**
     * Custom mode and programs C and D show the takt buttons and leave the takt to the user. The
     * other programs show the progress view and take the takt from the current step.
     */
    private void updateStepView() {
        try {
            if (modeType == 2) {
                ivModeIcon.setImageResource(R.drawable.djm_ls02_operation_step_custom_body);
                stepProgress.setVisibility(View.GONE);

                tvTakt01.setVisibility(View.VISIBLE);
                tvTakt02.setVisibility(View.VISIBLE);
                tvTakt03.setVisibility(View.VISIBLE);
                tvTakt04.setVisibility(View.VISIBLE);
            } else {
                ivModeIcon.setImageResource(programSteps[stepIndex - 1].getIconRes());
                int newTaktMode = programSteps[stepIndex - 1].getTaktMode();

                if (currentProgram == MODE_TYPE_C || currentProgram == MODE_TYPE_D) {
                    stepProgress.setVisibility(View.GONE);

                    tvTakt01.setVisibility(View.VISIBLE);
                    tvTakt02.setVisibility(View.VISIBLE);
                    tvTakt03.setVisibility(View.VISIBLE);
                    tvTakt04.setVisibility(View.VISIBLE);
                } else {
                    stepProgress.setVisibility(View.VISIBLE);

                    tvTakt01.setVisibility(View.GONE);
                    tvTakt02.setVisibility(View.GONE);
                    tvTakt03.setVisibility(View.GONE);
                    tvTakt04.setVisibility(View.GONE);

                    // Paused on step 1 shows 0, so an unstarted program shows no progress. Paused
                    // on step 3 of 5 still shows 3.
                    if (running) {
                        stepProgress.updateProgress(stepIndex, programSteps.length, modeType, currentProgram);
                    } else {
                        if (stepIndex == 1) {
                            stepProgress.updateProgress(0, programSteps.length, modeType, currentProgram);
                        } else {
                            stepProgress.updateProgress(stepIndex, programSteps.length, modeType, currentProgram);
                        }
                    }

                    // The step's takt overrides any earlier choice and is sent only if a session
                    // is running.
                    taktMode = newTaktMode;
                    sendTaktCommand();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows pressure centred on zero: 0 is shown as -10, 10 as 0 and 15 as 5.
     */
    private void updatePressureText() {
        int displayPressure = pressureValue - 10;
        tvPressureBg.setText(String.valueOf(displayPressure));
    }

    /**
     * Clears all four buttons, then highlights the one matching taktMode. Any other value leaves
     * all four unhighlighted.
     */
    private void updateModeButtons() {
        try {
            tvTakt01.setBackgroundResource(R.drawable.djm_ls02_mode_bg_nor);
            tvTakt02.setBackgroundResource(R.drawable.djm_ls02_mode_bg_nor);
            tvTakt03.setBackgroundResource(R.drawable.djm_ls02_mode_bg_nor);
            tvTakt04.setBackgroundResource(R.drawable.djm_ls02_mode_bg_nor);
            tvTakt01.setTextColor(getResources().getColor(R.color.DJM_C_FF666666));
            tvTakt02.setTextColor(getResources().getColor(R.color.DJM_C_FF666666));
            tvTakt03.setTextColor(getResources().getColor(R.color.DJM_C_FF666666));
            tvTakt04.setTextColor(getResources().getColor(R.color.DJM_C_FF666666));
            switch (taktMode) {
                case 1:
                    tvTakt01.setBackgroundResource(R.drawable.djm_ls02_mode_bg_sel);
                    tvTakt01.setTextColor(getResources().getColor(R.color.DJM_C_000000));
                    break;
                case 2:
                    tvTakt02.setBackgroundResource(R.drawable.djm_ls02_mode_bg_sel);
                    tvTakt02.setTextColor(getResources().getColor(R.color.DJM_C_000000));
                    break;
                case 3:
                    tvTakt03.setBackgroundResource(R.drawable.djm_ls02_mode_bg_sel);
                    tvTakt03.setTextColor(getResources().getColor(R.color.DJM_C_000000));
                    break;
                case 4:
                    tvTakt04.setBackgroundResource(R.drawable.djm_ls02_mode_bg_sel);
                    tvTakt04.setTextColor(getResources().getColor(R.color.DJM_C_000000));
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Always shows the remaining time first; the glass image is then chosen in its own try block.
     */
    private void updateTimeAndGlass() {

        try {
            tvTime.setText(TimeFormatter.format(remainingTime));
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // The glass is split into ten buckets of totalTime / 10 seconds each. When totalTime
            // is 0, or under 10 so that the division gives 0, 45 is used.
            int total = (totalTime > 0) ? totalTime / 10 : 45;
            if (total == 0) {
                total = 45;
            }
            int iconRes;
            // With totalTime 456, the bucket is 45. Then 410 left (≥ 405) gives icon 10, 400 left
            // (≥ 360) gives icon 09, 30 left gives icon 01, and 0 gives icon 00.
            if (remainingTime >= total * 9) {
                iconRes = R.drawable.djm_ls02_operation_yao_ping_icon_10;
            } else if (remainingTime >= total * 8) {
                iconRes = R.drawable.djm_ls02_operation_yao_ping_icon_09;
            } else if (remainingTime >= total * 7) {
                iconRes = R.drawable.djm_ls02_operation_yao_ping_icon_08;
            } else if (remainingTime >= total * 6) {
                iconRes = R.drawable.djm_ls02_operation_yao_ping_icon_07;
            } else if (remainingTime >= total * 5) {
                iconRes = R.drawable.djm_ls02_operation_yao_ping_icon_06;
            } else if (remainingTime >= total * 4) {
                iconRes = R.drawable.djm_ls02_operation_yao_ping_icon_05;
            } else if (remainingTime >= total * 3) {
                iconRes = R.drawable.djm_ls02_operation_yao_ping_icon_04;
            } else if (remainingTime >= total * 2) {
                iconRes = R.drawable.djm_ls02_operation_yao_ping_icon_03;
            } else if (remainingTime >= total) {
                iconRes = R.drawable.djm_ls02_operation_yao_ping_icon_02;
            } else if (remainingTime > 0) {
                iconRes = R.drawable.djm_ls02_operation_yao_ping_icon_01;
            } else {
                iconRes = R.drawable.djm_ls02_operation_yao_ping_icon_00;
            }

            // A value of 0 means no resource has been recorded yet, so it is treated as the empty
            // glass.
            if (glassIconRes == 0) {
                glassIconRes = R.drawable.djm_ls02_operation_yao_ping_icon_00;
            }
            if (glassIconRes != iconRes) {
                glassIconRes = iconRes;
                ivGlassIcon.setImageResource(iconRes);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The wheel starts on the current mode, and confirming stores the wheel position plus one as
     * modeType. A new window is built on each call.
     */
    private void showModePopup() {
        int current = 0;
        try {
            if (modeType > 0) {
                current = modeType - 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // The window is sized to the full screen with a transparent background, so the outside
            // area in the layout covers everything behind it.
            View contentView = LayoutInflater.from(this).inflate(R.layout.djm_ls02_operation_pop_mode_choice, null);
            if (popupWindow != null && popupWindow.isShowing()) {
                popupWindow.dismiss();
                popupWindow = null;
            }
            popupWindow = new PopupWindow(this);
            popupWindow.setContentView(contentView);
            
            ColorDrawable drawable = new ColorDrawable(getResources().getColor(R.color.DJM_C_00000000));
            popupWindow.setBackgroundDrawable(drawable);
            
            popupOutside = contentView.findViewById(R.id.djm_operation_pop_mode_choice_outside);
            ivPopupBg = contentView.findViewById(R.id.djm_operation_pop_mode_choice_iv_bg);
            wheelPicker = contentView.findViewById(R.id.djm_operation_pop_WheelPicker);
            tvPopupConfirm = contentView.findViewById(R.id.djm_operation_program_pop_tv_confirm);
            wheelPicker.setData(modeNames);
            wheelPicker.setVisibleItemCount(3);
            wheelPicker.setIndicator(true);
            wheelPicker.setCyclic(false);
            wheelPicker.setSelectedItemPosition(current);
            // This empty click handler makes the background take taps itself, so a tap on it does
            // not dismiss the popup.
            ivPopupBg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            tvPopupConfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    modeType = wheelPicker.getCurrentItemPosition() + 1;
                    loadModeSteps();
                    if (popupWindow != null && popupWindow.isShowing()) {
                        popupWindow.dismiss();
                        popupWindow = null;
                    }
                }
            });
            popupOutside.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (popupWindow != null && popupWindow.isShowing()) {
                        popupWindow.dismiss();
                        popupWindow = null;
                    }
                }
            });
            popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            popupWindow.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
            popupWindow.showAtLocation(contentView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts after one second and repeats every second at a fixed rate. The runnable only posts
     * 1110, so the whole tick runs on the main thread.
     */
    private void startTimer() {
        scheduler = Executors.newScheduledThreadPool(10);
        scheduler.scheduleAtFixedRate(new Runnable() {
            public void run() {
                handler.sendEmptyMessage(1110);
            }
        }, 1, 1, TimeUnit.SECONDS);
    }

    /**
     * Sets running and shows the stop image before the record step.
     */
    private void startSession() {
        ivStart.setBackgroundResource(R.drawable.btn_stop_sel);
        running = true;

        // The flag is "false" only after a verification result. The record is filled and saved on
        // the first start after that, and the flag then turns to "true", so later resumes only
        // update the same record.
        if ("false".equalsIgnoreCase(SharedPrefs.get("record_isupload"))) {
            operationRecord.setCustomerID(SharedPrefs.get("client_id"));
            operationRecord.setOrdernumber(SharedPrefs.get("verification"));
            operationRecord.setOptionname(SharedPrefs.get("op_name"));
            operationRecord.setOpid(SharedPrefs.get("opid"));
            operationRecord.setClientname(SharedPrefs.get("client_name"));
            operationRecord.setShopid(SharedPrefs.get("shopid"));

            operationRecord.setNumber(SharedPrefs.get("consumable_number"));
            operationRecord.setTime(String.valueOf(elapsedTime));
            operationRecord.setDate(String.valueOf(System.currentTimeMillis()));
            operationRecord.setMode(String.valueOf(modeType));
            operationRecord.setDeviceid(SharedPrefs.get("device_id"));
            operationRecord.setDevicecode(SharedPrefs.get("device_code"));

            RecordStore.saveRecord(DjmLs02MainActivity.this, operationRecord);
            SharedPrefs.put("record_isupload", "true");
        }
    }

    /**
     * Stores the current elapsed time and mode under the saved cid. Exit and onDestroy call this
     * even when nothing is running.
     */
    private void stopSession() {
        operationRecord.setCid(SharedPrefs.get("record_cid"));
        operationRecord.setTime(String.valueOf(elapsedTime));
        operationRecord.setMode(String.valueOf(modeType));
        RecordStore.updateRecord(DjmLs02MainActivity.this, operationRecord);
        ivStart.setBackgroundResource(R.drawable.btn_start_sel);
        running = false;
    }

    /**
     * This saves elapsed time every 20 ticks. tickCount is never reset, so it counts across
     * sessions. Under 20 s left, the save is skipped and the completion path records instead.
     */
    private void recordTick() {
        Logger.log("TAG", "typeTime------" + tickCount);
        tickCount++;
        if (tickCount % 20 == 0) {
            if (remainingTime < 20) return;
            operationRecord.setCid(SharedPrefs.get("record_cid"));
            operationRecord.setTime(String.valueOf(elapsedTime));
            RecordStore.updateRecord(DjmLs02MainActivity.this, operationRecord);
        }
    }

    /**
     * synchronized, plus the single writer thread, lets only one write run at a time.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    private synchronized void writeToBle(byte[] message) {
        try {
            // The 80 ms sleep before each write spaces commands that are queued back to back. An
            // interrupted sleep still goes on to write.
            Thread.sleep(80);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        try {
            if (bleClient != null) {
                bleClient.writeData(message);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 进入延时阶段：下发启动指令，首次进入时重置 300 秒倒计时，并保证压力不低于 15。
     */
    @Override
    public void onConnect() {
        // A repeat call during the delayed phase sends the on command again without resetting the
        // countdown. The countdown itself waits until message 393217 sets delayedConfirmed.
        if (delayedPending) {
            sendCommand(Ls02Commands.modeSetAltOn);
            // Programs B, C and D keep the pressure that verification set for them. Only the other
            // programs get the minimum and have pressure sent.
            if (currentProgram != MODE_TYPE_B && currentProgram != MODE_TYPE_C && currentProgram != MODE_TYPE_D) {
                if (pressureValue < 15) { //减去10之后是5
                    pressureValue = 15;
                }
                updatePressureText();
                sendPressureCommand();
            }
        } else {
            countdownSeconds = 300;
            delayedPending = true;
            sendCommand(Ls02Commands.modeSetAltOn);
            if (currentProgram != MODE_TYPE_B && currentProgram != MODE_TYPE_C && currentProgram != MODE_TYPE_D) {
                if (pressureValue < 15) { //减去10之后是5
                    pressureValue = 15;
                }
                updatePressureText();
                sendPressureCommand();
            }
        }
    }

    /**
     * 初始化与蓝牙交互的逻辑，包括UUID设置和连接管理。
     */
    public void initBle() {
        // running is cleared and a new client is made each time this runs. The scan starts at the
        // end, once the listener is in place.
        running = false;
        bleClient = new BleClient();
        bleClient.init(DjmLs02MainActivity.this);
        // The client is given two names to scan for: the stored device code, and the fixed name
        // set on the next line.
        bleClient.setBluetoothName(SharedPrefs.get("device_code"));
        bleClient.setSecondBluetoothName("LS02");
        bleClient.initUUID();
        bleClient.setOnBleListener(new BleClient.OnBleListener() {
            @Override
            public void onConnected() {
                BleConnectHelper.dismiss();
                Logger.log("TAG", "---连接成功");
                // The address is saved without colons and in upper case.
                SharedPrefs.put("device_id", bleClient.getDeviceAddress().replace(":", "").toUpperCase());
                ToastUtil.show(DjmLs02MainActivity.this, getString(R.string.Bluetooth_connection_success));
                handler.sendEmptyMessage(393233);

                // The version query at 700 ms and the cool/heat query at 1000 ms are skipped while
                // an upgrade is running. The connect guide opens at 1500 ms in any case.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!AppState.upgrading) {
                            sendCommand(Ls02Commands.queryVersion);
                        }
                    }
                }, 700);

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!AppState.upgrading) {
                            sendCommand(Ls02Commands.queryCoolHeat);
                        }
                    }
                }, 1000);

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ConnectGuide.show(DjmLs02MainActivity.this);
                    }
                }, 1500);
                // The settings screen, if it is open, receives the same connected code.
                try {
                    if (DjmSettingActivity.instance != null) {
                        DjmSettingActivity.instance.messageHandler.sendEmptyMessage(393233);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onDisconnect() {
                if (instance != null) {
                    BleConnectHelper.show(instance);
                }
                Logger.log("TAG", "---已断开");
                // Clears the upgrade flag, so sendCommand accepts commands again after a
                // disconnect. The stored device id and software version are cleared.
                AppState.upgrading = false;
                SharedPrefs.put("device_id", "");
                SharedPrefs.put("software_version", "");
                handler.sendEmptyMessage(393232);
                try {
                    if (DjmSettingActivity.instance != null) {
                        DjmSettingActivity.instance.messageHandler.sendEmptyMessage(393232);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onScanOvertime() {
                Logger.log("TAG", "---连接超时");
            }

            @Override
            public void onResponse(byte[] data) {
                try {
                    // A notification containing this fixed hex sequence sets the upgrade flag,
                    // which makes sendCommand drop every command.
                    if (HexUtil.bytesToHex(data).trim().replace(" ", "").contains("55504752")) {
                        AppState.upgrading = true;
                    }
                    Logger.log("test", HexUtil.bytesToHex(data) + "----onrespone");
                    // Every notification goes to the MCU update helper before frame parsing.
                    UpdateMcuUtil.getInstance().onDataReceivedFromBLE(data);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Spaces are removed so that the 55AA marker can be matched across byte
                // boundaries.
                String bResponse = HexUtil.bytesToHex(data).trim();
                Logger.log("TAG", "  收到蓝牙消息  " + bResponse);
                bResponse = bResponse.replace(" ", "");
                try {
                    // Frames start with the 55AA marker, and a notification may hold several
                    // frames or a piece of one. strs[0] is text before the first marker, so it
                    // belongs to the frame kept in pendingData. For example, with pendingData
                    // "0611" and a chunk "2233" + "55AA0102", "55AA06112233" is parsed first and
                    // then "55AA0102". The limit -1 keeps trailing empty pieces (a chunk ending
                    // in a marker ends with an empty one), and an empty strs[0] means the chunk
                    // began with a marker.
                    if (bResponse.contains("55AA")) {
                        String[] strs = bResponse.split("55AA", -1);

                        if (strs.length > 0) {

                            String str = strs[0];
                            if (!TextUtils.isEmpty(str)) {
                                str = "55AA" + pendingData + str;
                                pendingData = "";
                                Logger.log("TAG", "拼接起来的数据 ------ " + str);
                                // The joined text starts with the marker, so splitting gives an
                                // empty first piece. Length 2 is one frame; length 3 happens when
                                // the marker also occurs inside the joined text.
                                String[] pstrs = str.split("55AA");
                                if (pstrs.length == 2) {
                                    FrameParser.parseFrame("55AA" + pstrs[1]);
                                } else if (pstrs.length == 3) {
                                    FrameParser.parseFrame("55AA" + pstrs[1]);
                                    FrameParser.parseFrame("55AA" + pstrs[2]);
                                }
                            }

                            for (int i = 1; i < strs.length; i++) {
                                Logger.log("strs[" + i + "]", strs[i]);
                                FrameParser.parseFrame("55AA" + strs[i]);
                            }

                            // Only the last piece can be cut off. When it is incomplete, it is
                            // kept without its marker and joined to the next notification.
                            if (!FrameChecker.isComplete("55AA" + strs[strs.length - 1])) {
                                pendingData = strs[strs.length - 1];
                            } else {
                                pendingData = "";
                            }
                        }
                    } else {
                        // A chunk without a marker continues the pending frame, which is parsed
                        // and cleared once FrameChecker reports it complete.
                        pendingData = pendingData + bResponse;
                        String pendingMsg = "55AA" + pendingData;
                        if (FrameChecker.isComplete(pendingMsg)) {
                            FrameParser.parseFrame(pendingMsg);
                            pendingData = "";
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        bleClient.startScan();
    }

    /**
     * Status 0 stores a fixed remaining time. Other statuses leave remaining_time as the
     * verification left it. Both then post 393234, which reads it on the main thread.
     */
    @Override
    protected void onVerifyResult(int status) {
        super.onVerifyResult(status);
        if (status == 0) {
            SharedPrefs.put("remaining_time", "456");
        }
        handler.sendEmptyMessage(393234);
    }

    @Override
    public void restartScan() {
        bleClient.startScan();
    }

    @Override
    public void onCheckPermissions(Context context) {
        checkPermissionsAndVerify(context);
    }

    /**
     * Spaces are removed and the hex is turned into bytes on the writer thread. For example, "55
     * AA 01" becomes three bytes. After onDestroy shuts the writer down, execute throws, and the
     * catch below logs it.
     */
    public void sendCommand(final String command) {
        // While an upgrade is running, commands are dropped, not queued.
        if (!AppState.upgrading) {
            try {
                commandWriter.execute(new Runnable() {
                    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
                    @Override
                    public void run() {
                        String finalCommand = command.replace(" ", "");
                        Logger.log("写入串口数据", finalCommand);
                        byte[] bytes = HexUtil.hexToBytes(finalCommand);
                        writeToBle(bytes);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same choice as the exit button, but no off command is sent and the record is not updated
     * first.
     */
    @Override
    public void onBackPressed() {
        if (remainingTime > 0) {
            ExitDialog.show(DjmLs02MainActivity.this);
        } else {
            finish();
        }
    }

    /**
     * This request and result code pair runs the verification path with status 1, so the stored
     * remaining time is used as it is.
     */
    @Override
    public void onActivityResult(int paramInt1, int paramInt2, Intent paramIntent) {
        super.onActivityResult(paramInt1, paramInt2, paramIntent);
        if (paramInt1 == 16 && paramInt2 == 17) {
            onVerifyResult(1);
        }
    }

    /**
     * Records the final state and syncs before the client closes.
     */
    @Override
    protected void onDestroy() {
        try {
            stopSession();
            RecordStore.syncRecords(this);
            ExitDialog.dismiss();
            LoadingDialog.dismiss();
            BleConnectHelper.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            try {
                // Waits up to one second so that commands already queued can be written before the
                // client is closed.
                commandWriter.shutdown();
                commandWriter.awaitTermination(1, TimeUnit.SECONDS);
                if (bleClient != null) {
                    bleClient.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            EventBus.getInstance().unregister(this);
            instance = null;

            // Stopping the scheduler ends the tick; instance was cleared just before.
            if (scheduler != null) {
                scheduler.shutdown();
                scheduler = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Both request codes start a scan when granted and differ only in the toast shown on
        // denial. Other codes reach super a second time.
        switch (requestCode) {
            case 2184:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    bleClient.startScan();
                } else {
                    ToastUtil.show(this, getString(R.string.no_location_permissions));
                }
                break;
            case 1911:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    bleClient.startScan();
                } else {
                    ToastUtil.show(this, getString(R.string.please_open_bluetooth_permission));
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Only when the UI is hidden and AppState.stopOnBackground is set. A running session is
        // stopped, and a delayed phase is ended as a cancel would end it.
        if (level == TRIM_MEMORY_UI_HIDDEN && AppState.stopOnBackground) {
            if (running) {
                sendCommand(Ls02Commands.modeSetAltOff);
                stopSession();
            }
            if (delayedPending) {
                try {
                    sendCommand(Ls02Commands.modeSetAltOff);
                    delayedPending = false;
                    delayedConfirmed = false;
                    DelayedTipDialog.getInstance(instance).dismiss();
                    checkFinished();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Turns the device off, leaves the delayed phase and closes the tip. checkFinished then goes
     * back to the default program if no time is left.
     */
    @Override
    public void onCancelClicked() {
        try {
            sendCommand(Ls02Commands.modeSetAltOff);
            delayedPending = false;
            delayedConfirmed = false;
            DelayedTipDialog.getInstance(instance).dismiss();
            checkFinished();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
