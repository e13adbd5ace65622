/*
 * Runs a two-handle treatment session driven over Bluetooth: a countdown, per-handle power and
 * mode, temperature readouts, and a session record kept on the phone. Clicks, device frames and a
 * one-second timer all end up on the main-thread handler, which changes the shared fields
 * `working`, `remainingTime`, `elapsedTime`, power, mode and temperature. Outgoing hex frames pass
 * through `sendCommand`, which queues them on a single writer thread. Incoming packets are rebuilt
 * into frames in `onResponse` before `FrameDispatcher` gets them. `startWork`, the timer tick and
 * `stopWork` save the record in that order: `saveRecord` once, then `updateRecord`, and
 * `completeRecord` when the time runs out.
 */
package com.dj.djmhome.ui.cbsf.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.dj.djmhome.R;
import com.dj.djmhome.app.BaseApplication;
import com.dj.djmhome.base.BaseDjmActivity;
import com.dj.djmhome.bluetooth.BleClient;
import com.dj.djmhome.ui.cbsf.widget.CbsfEnergyControlView;
import com.dj.djmhome.ui.record.bean.ABPoints;
import com.dj.djmhome.ui.record.bean.DjmOperationRecord;
import com.dj.djmhome.ui.record.bean.NewPoints;
import com.dj.djmhome.ui.setting.activity.DjmSettingActivity;
import com.dj.djmhome.update.UpdateMcuUtil;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import protocol.FrameDispatcher;

import storage.RecordStore;

import dialog.BleConnectHelper;
import dialog.ExitDialog;
import dialog.LoadingDialog;

import util.FrameChecker;
import util.ConnectGuide;
import util.Logger;
import util.EventBus;
import util.ClickGuard;
import util.ScreenHelper;
import util.HexUtil;
import util.SharedPrefs;
import util.TimeFormatter;
import util.ToastUtil;

import state.AppState;

/**
 * The activity is the screen, the Bluetooth connection owner and the session controller at once.
 * `BleConnectHelper` calls back into it, and its static fields are read and written from outside.
 */
public class DjmCbsfMainActivity extends BaseDjmActivity  implements EventBus.EventListener, BleConnectHelper.OnConnectListener{
    /**
     * Set in `initPreData` and cleared in `onDestroy`. `onDisconnect` reads it so the connect
     * dialog is shown only while this screen exists.
     */
    public static DjmCbsfMainActivity instance = null;
    
    public BleClient bleClient = null;
    
    public static boolean flag = false;
    /**
     * Temperatures written from outside the activity. The 393218 message copies A and B into
     * `tempA`/`tempB` and shows all four in the test panel.
     */
    public static int tempValueA = 0;
    public static int tempValueB = 0;
    public static int tempValueC = 0;
    public static int tempValueD = 0;
    /**
     * Hex text, with spaces and the leading 55AA removed, of a frame whose end has not arrived
     * yet. `onResponse` joins it with the next packet.
     */
    String receiveBuffer = "";

    public String extraText = null;

    /**
     * The session record. It is rebuilt in `initEvents` and on the 393234 message, filled by
     * `startWork`, and rewritten by `stopWork` and `saveProgress`.
     */
    public DjmOperationRecord record = null;
    /**
     * Seconds of actual work. It grows only on timer ticks while `working` with time left, and is
     * the x value of every recorded point.
     */
    public int elapsedTime = 0;
    /**
     * Step charts of (x=`elapsedTime`, y1=handle A, y2=handle B). Each record method appends to
     * its list or moves the x of the last point. The lists are turned into JSON whole each time
     * the record is saved.
     */
    public ArrayList<NewPoints> powerRecords = null;
    public ArrayList<NewPoints> modeRecords = null;
    public ArrayList<NewPoints> tempRecords = null;

    /**
     * Created by `startTimer` and shut down in `onDestroy`. Its only job is to post message 1110
     * to `handler` once a second.
     */
    private ScheduledExecutorService scheduler = null;
    /** Writes the commands one at a time, in the order they are sent. */
    private final ExecutorService commandWriter = Executors.newSingleThreadExecutor();



    public ImageView bgImage;
    public TextView exitOrderText;
    public TextView titleCodeText;
    public TextView timeText;
    public RadioGroup modeGroup;
    public RadioButton modeRadio1;
    public RadioButton modeRadio2;
    public TextView moreText;
    public ImageView startImage;
    private CheckBox handle01Check;
    private CheckBox handle02Check;
    private CbsfEnergyControlView energyControlView;

    private ImageView handle01Icon;
    private ImageView handle02Icon;
    private AnimationDrawable frameAnimation;

    private RelativeLayout testLayout;
    private TextView tempText1;
    private TextView tempText2;
    private TextView tempText3;
    private TextView tempText4;




    // 能量
    private int powerA = 0;
    /**
     * Power per handle. `sendPower` writes it as hex, and `updatePowerUi` animates a handle icon
     * while the value is above zero.
     */
    private int powerB = 0;
    // 模式
    private int modeA = 1;
    /**
     * Only 2 picks the second mode frame in `sendMode`. Any other value is treated as mode 1.
     */
    private int modeB = 1;
    private int tempA = 0;
    private int tempB = 0;

    /**
     * 1 or 2. This is the handle the energy control shows and edits. The two checkboxes mirror it.
     */
    private int selectedHandle = 1;

    /**
     * Set only by `startWork` and cleared by `stopWork` and `initBle`. It controls ticking,
     * recording, the start/stop button and the mode lock.
     */
    private boolean working;
    /**
     * Seconds left. The tick lowers it, and `stopWork` runs when it reaches zero. While it is
     * above zero, back or exit opens `ExitDialog` instead of finishing.
     */
    public int remainingTime = 0;
    /**
     * Counts `saveProgress` calls. It is never reset, so the 20-tick save rhythm carries on across
     * sessions.
     */
    private int tickCount = 0;
    private boolean panelVisible = false;
    /**
     * Clicks on the time text. The first click in a burst schedules a reset three seconds later.
     */
    private int clickCount = 0;

    @Override
    protected void onVerifyResult(int result) {
        // A result of 0 stores 1200 seconds before the 393234 message reads the value back. Any
        // other result leaves whatever `remaining_time` already holds.
        super.onVerifyResult(result);
        if (result == 0) {
            SharedPrefs.put("remaining_time","1200");
        }
        Message msg = handler.obtainMessage();
        // `sendMessage` queues the message behind any pending UI work rather than running it here.
        // The reset of the session fields therefore happens on the main thread.
        msg.what = 393234;
        handler.sendMessage(msg);
    }

    /**
     * Bound to the main looper, so every branch runs on the UI thread. Callers on the BLE callback
     * and timer threads post here instead of touching views or counters themselves.
     */
    public Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {

            if (msg.what == 393250) {
                SharedPrefs.get("software_version");
            } else if (msg.what == 393217) {
                // The device's ready message starts a session only when idle. The current mode and
                // both powers are pushed first so the hardware matches the screen, then
                // `startWork` flips the local state.
                if (!working) {
                    // 修改模式
                    sendMode();
                    // 修改能量
                    sendPower(1);
                    sendPower(2);
                    // 本地更新
                    startWork();
                }
            } else if (msg.what == 393218) {
                // 温度更新
                tempA = tempValueA;
                tempB = tempValueB;
                if (working) {
                    recordTempPoint();
                }
                tempText1.setText("A点温度："+ tempValueA+ "℃");
                tempText2.setText("B点温度："+ tempValueB+ "℃");
                tempText3.setText("C点温度："+ tempValueC+ "℃");
                tempText4.setText("D点温度："+ tempValueD+ "℃");
            } else if (msg.what == 393233) {
                // 蓝牙连接成功
                showConnectedUi();
            } else if (msg.what == 393232) {
                // 蓝牙断开
                if (working) {
                    // A drop in the connection while working closes the session through
                    // `stopWork`, which also records the final points and saves the record.
                    stopWork();
                }
                updateConnectionUi();
            } else if (msg.what == 393235) {
                // 蓝牙重新扫描
                restartScan();
            } else if (msg.what == 393234) {
                // 验证成功
                // 定时器
                Logger.log("TAG", "remaining_time   ------ SharedHelper -----  " + SharedPrefs.get("remaining_time"));
                // parseInt throws if remaining_time is not a number, so it must have been stored
                // before this message arrives; empty (a verification that stores none) is no time.
                String remaining = SharedPrefs.get("remaining_time");
                // Example: with "1200" stored (a 0 result in `onVerifyResult`), the countdown
                // shows 20 minutes.
                remainingTime = TextUtils.isEmpty(remaining) ? 0 : Integer.parseInt(remaining);
                updateTimeText();
                // 运行状态
                SharedPrefs.put("record_isupload", "false");
                SharedPrefs.put("record_cid", ""); // no record of this session on the server yet
                // 各项数据记录
                elapsedTime = 0;
                record = new DjmOperationRecord();
                powerRecords = new ArrayList<>();
                modeRecords = new ArrayList<>();
                tempRecords = new ArrayList<>();
            }else if (msg.what == 1110) {
                // 定时器
                if (working) {
                    if (remainingTime > 0) {
                        // The check runs before the increment, so the sound plays at elapsed 0, 3,
                        // 6 and so on, which is every third working second.
                        if (elapsedTime % 3 == 0){
                            try {
                                BaseApplication.soundPool.play(BaseApplication.workingSoundId, 1.0f, 1.0f, 0, 0, 1.0f);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // 更新各项数据记录
                        elapsedTime++;
                        // Both counters move together, once per tick, and only while time is left.
                        remainingTime--;
                        // 每隔20秒，更新断电恢复历史记录
                        saveProgress();
                        // 显示时间
                        updateTimeText();
                    }
                    // Checked after the decrement, so a tick that takes `remainingTime` from 1 to
                    // 0 stops the session in that same tick. `completeRecord` runs only on this
                    // natural end, not on a manual stop.
                    if (remainingTime <= 0 && working) {
                        stopWork();
                        ToastUtil.show(DjmCbsfMainActivity.this, getString(R.string.the_physical_therapy_has_been_completed));
                        // 数据上传
                        RecordStore.completeRecord(BaseApplication.getInstance().getApplicationContext(), record);
                    }
                }
            } else if (msg.what == 262145) {
                // Each fault message with a stop ends any running session before its toast. The
                // two "back to normal" messages only toast.
                if (working) {
                    stopWork();
                }
                ToastUtil.show(DjmCbsfMainActivity.this, "交流电异常");
            }else if (msg.what == 262146) {
                if (working) {
                    stopWork();
                }
                ToastUtil.show(DjmCbsfMainActivity.this, "输出电压异常");
            }else if (msg.what == 262147) {
                if (working) {
                    stopWork();
                }
                ToastUtil.show(DjmCbsfMainActivity.this, "A手柄温度异常");
            }else if (msg.what == 4194354) {
                if (working) {
                    stopWork();
                }
                ToastUtil.show(DjmCbsfMainActivity.this, "B手柄温度异常");
            }else if (msg.what == 262148) {
                if (working) {
                    stopWork();
                }
                ToastUtil.show(DjmCbsfMainActivity.this, "冷却电机异常");
            }else if (msg.what == 262149) {
                if (working) {
                    stopWork();
                }
                ToastUtil.show(DjmCbsfMainActivity.this, "能量调节异常");
            }else if (msg.what == 262150) {
                ToastUtil.show(DjmCbsfMainActivity.this, "手柄A温度恢复正常");
            }else if (msg.what == 4194402) {
                ToastUtil.show(DjmCbsfMainActivity.this, "手柄B温度恢复正常");
            }else if (msg.what == 262151) {
                if (working) {
                    stopWork();
                }
                ToastUtil.show(DjmCbsfMainActivity.this, "命令发送异常");
            }
        }
    };

    // 记录值的改变过程
    private void recordModePoint() {
        // Mode points: the same values at the same x are skipped. The same values at a new x add
        // another point, unlike power and temperature, which move the last x instead. New values
        // add a step point holding the old values at the current x, but only once the list has two
        // or more points, and then the new point. Example: [(0,1,1),(5,1,1)] with a change to
        // (2,2) at t=10 becomes ...,(10,1,1),(10,2,2).
        if (modeRecords.size() >= 1) {
            if (modeA == modeRecords.get(modeRecords.size() - 1).getY1() && modeB == modeRecords.get(modeRecords.size() - 1).getY2()) {
                if (elapsedTime == modeRecords.get(modeRecords.size() - 1).getX()) {
                    return;
                }
            } else if (modeRecords.size() > 1) {
                NewPoints item = new NewPoints();
                item.setX(elapsedTime);
                item.setY1(modeRecords.get(modeRecords.size() - 1).getY1());
                item.setY2(modeRecords.get(modeRecords.size() - 1).getY2());
                modeRecords.add(item);
            }
        }
        NewPoints item = new NewPoints();
        item.setX(elapsedTime);
        item.setY1(modeA);
        item.setY2(modeB);
        modeRecords.add(item);
    }

    private void recordPowerPoint() {
        // The equality check and the step point both need at least two points. With zero or one
        // point, a new point is always appended, even if it repeats. Example: start at t=0 gives
        // (0,a,b), the same values at t=3 append (3,a,b), and the same values at t=7 then move
        // that last x to 7.
        if (powerRecords.size() > 1) {
            if (powerA == powerRecords.get(powerRecords.size() - 1).getY1() && powerB == powerRecords.get(powerRecords.size() - 1).getY2()) {
                if (elapsedTime == powerRecords.get(powerRecords.size() - 1).getX()) {
                    return;
                }
                // Unchanged values only move the last point's x forward, so a flat stretch keeps a
                // single closing point.
                powerRecords.get(powerRecords.size() - 1).setX(elapsedTime);
                return;
            } else if (powerRecords.size() > 1) {
                NewPoints newPoint = new NewPoints();
                newPoint.setX(elapsedTime);
                newPoint.setY1(powerRecords.get(powerRecords.size() - 1).getY1());
                newPoint.setY2(powerRecords.get(powerRecords.size() - 1).getY2());
                powerRecords.add(newPoint);
            }
        }
        NewPoints newPoint = new NewPoints();
        newPoint.setX(elapsedTime);
        newPoint.setY1(powerA);
        newPoint.setY2(powerB);
        powerRecords.add(newPoint);
    }

    private void recordTempPoint() {
        // The equality check runs from the first point, and matching values move the last x. The
        // extra step point at the old values is added only when there are two or more points.
        if (tempRecords.size() >= 1) {
            if (tempA == tempRecords.get(tempRecords.size() - 1).getY1() && tempB == tempRecords.get(tempRecords.size() - 1).getY2()) {
                if (elapsedTime == tempRecords.get(tempRecords.size() - 1).getX()) {
                    return;
                }
                tempRecords.get(tempRecords.size() - 1).setX(elapsedTime);
                return;
            } else if (tempRecords.size() > 1) {
                NewPoints newPoint = new NewPoints();
                newPoint.setX(elapsedTime);
                newPoint.setY1(tempRecords.get(tempRecords.size() - 1).getY1());
                newPoint.setY2(tempRecords.get(tempRecords.size() - 1).getY2());
                tempRecords.add(newPoint);
            }
        }
        NewPoints newPoint = new NewPoints();
        newPoint.setX(elapsedTime);
        newPoint.setY1(tempA);
        newPoint.setY2(tempB);
        tempRecords.add(newPoint);
    }

    // 改变能量 手动
    private void sendPower(int handle) {
        if (handle == 1) {
            // Power becomes uppercase hex, padded to two digits only when it has one. Example: 10
            // becomes "0A" and 26 becomes "1A". Values of 256 or more give three digits, unpadded.
            String value = Integer.toHexString(powerA).toUpperCase();
            // The string after the spaces selects handle A with "0A" and handle B with "0B" (next
            // branch). The result of `FrameChecker.buildFrame` is what gets queued.
            sendCommand(FrameChecker.buildFrame("07 00 0D 31 02 100A" + (value.length() == 1 ? "0" + value : value)));
        } else if (handle == 2) {
            String value = Integer.toHexString(powerB).toUpperCase();
            sendCommand(FrameChecker.buildFrame("07 00 0D 31 02 100B" + (value.length() == 1 ? "0" + value : value)));
        }
    }

    // 改变模式
    private void sendMode() {
        try {
            if (modeA == 2) {
                // Unlike power, the mode frames are sent as fixed, complete strings: one frame for
                // handle A and then one for handle B. The single writer thread keeps that order.
                sendCommand("55 AA 08 00 0D 31 02 06 0A 00 02 5A 6D");
            } else {
                sendCommand("55 AA 08 00 0D 31 02 06 0A 00 01 5B 2D");
            }
            if (modeB == 2) {
                sendCommand("55 AA 08 00 0D 31 02 06 0B 00 02 9A 3C");
            } else {
                sendCommand("55 AA 08 00 0D 31 02 06 0B 00 01 9B 7C");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 操作界面
    @Override
    public int getLayoutId() {
        return R.layout.djm_cbsf_activity_main;
    }

    @Override
    public void initPreData() {
        super.initPreData();
        // `instance` is set before the views are looked up, so outside code can reach the activity
        // as soon as setup starts.
        instance = this;
        bgImage = findViewById(R.id.djm_cbsf_operation_iv_bg);
        exitOrderText = findViewById(R.id.djm_cbsf_operation_tv_exit_order);
        titleCodeText = findViewById(R.id.djm_cbsf_operation_tv_title_code);
        timeText = findViewById(R.id.djm_cbsf_operation_tv_time);
        modeGroup = findViewById(R.id.djm_cbsf_operation_rg);
        modeRadio1 = findViewById(R.id.djm_cbsf_operation_rb01);
        modeRadio2 = findViewById(R.id.djm_cbsf_operation_rb02);
        moreText = findViewById(R.id.djm_cbsf_operation_tv_title_more);
        startImage = findViewById(R.id.djm_cbsf_operation_iv_start);
        handle01Check = findViewById(R.id.djm_main_cbsf_work_handle01_cb);
        handle02Check = findViewById(R.id.djm_main_cbsf_work_handle02_cb);
        energyControlView = findViewById(R.id.djm_operation_cbsf_cbsfControlView);

        handle01Icon = findViewById(R.id.djm_operation_cbsf_iv_handle01_icon);

        handle02Icon = findViewById(R.id.djm_operation_cbsf_iv_handle02_icon);

        testLayout = findViewById(R.id.rl_test_show);
        tempText1 = findViewById(R.id.tv_test_tem_01);
        tempText2 = findViewById(R.id.tv_test_tem_02);
        tempText3 = findViewById(R.id.tv_test_tem_03);
        tempText4 = findViewById(R.id.tv_test_tem_04);

        // Runs after all `findViewById` calls because the connection UI uses the views found here.
        updateConnectionUi();
    }

    @Override
    public void initData() {
        super.initData();
        // Registered here and unregistered in `onDestroy`. That pairing keeps the bus from holding
        // the activity after it is gone.
        EventBus.getInstance().register(this);
        exitOrderText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // `stopWork` runs whether or not a session is active. Leaving therefore always
                // saves the record and sends the stop frame before the dialog or `finish`.
                stopWork();
                if (remainingTime > 0) {
                    ExitDialog.show(DjmCbsfMainActivity.this);
                } else {
                    finish();
                }
            }
        });
        moreText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(DjmCbsfMainActivity.this, DjmSettingActivity.class));
            }
        });
        // 连续点击5次切换温度测试面板
        timeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.log("TAG"," clickCount: " + clickCount);
                // Only the first click of a burst schedules the reset. Example: five clicks within
                // three seconds toggle the panel, while four clicks and a pause start the count
                // over.
                if(clickCount==0){
                    // The click runs on the main thread, so this `Handler` posts the reset to the
                    // main looper as well.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            clickCount = 0;
                        }
                    }, 3000);
                }
                clickCount++;

                if (clickCount >= 5) {
                    clickCount = 0;
                    if(panelVisible){
                        panelVisible = false;
                        testLayout.setVisibility(View.GONE);
                    }else {
                        panelVisible = true;
                        testLayout.setVisibility(View.VISIBLE);
                    }
                }

            }
        });
        // 模式选择
        modeRadio1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // While working, the mode fields stay as they are. `updateModeUi` below still runs
                // and re-checks the radio button for the current mode, which undoes the selection
                // the click made.
                if (working) {
                    ToastUtil.show(DjmCbsfMainActivity.this, getString(R.string.Please_pause_before_switching_modes));
                } else {
                    if (modeA != 1) {
                        modeA = 1;
                    }
                    if (modeB != 1) {
                        modeB = 1;
                    }
                }
                updateModeUi();
                // The mode frames go out only when idle, which matches the lock above. A running
                // session never gets a mode change.
                if (!working) {
                    sendMode();
                }
            }
        });
        // 模式选择
        modeRadio2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (working) {
                    ToastUtil.show(DjmCbsfMainActivity.this, getString(R.string.Please_pause_before_switching_modes));
                } else {
                    if (modeA != 2) {
                        modeA = 2;
                    }
                    if (modeB != 2) {
                        modeB = 2;
                    }
                }
                updateModeUi();
                if (!working) {
                    sendMode();
                }
            }
        });
        // 开关按钮
        startImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no time left, the button does not start anything. After the fast-click
                // guard it only calls `applyLocale`.
                if (bleClient.isConnected()) {
                    if (working) {
                        stopWork();
                    } else {
                        if (remainingTime <= 0) {
                            if (ClickGuard.isFastClick()) return;
                            applyLocale(DjmCbsfMainActivity.this);
                        }else{
                            // 开始
                            sendCommand("55 AA 06 00 0D 31 02 02 01 5D 3F");
                        }
                    }
                } else {
                    // When disconnected, a scan in progress gets a toast. Otherwise the connect
                    // dialog opens.
                    if (bleClient.isScanning()) {
                        ToastUtil.show(DjmCbsfMainActivity.this, getString(R.string.connecting));
                    } else {
                        BleConnectHelper.show(DjmCbsfMainActivity.this);
                    }
                }
            }
        });
        // A - B 选择
        handle01Check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Selecting a handle changes which power the control shows and which handle the
                // next drag edits. Power itself is not changed.
                if (selectedHandle != 1) {
                    selectedHandle = 1;
                }
                updatePowerUi();
            }
        });
        handle02Check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectedHandle != 2) {
                    selectedHandle = 2;
                }
                updatePowerUi();
            }
        });
        // 手动能量调整
        energyControlView.setOnPowerChangeListener(new CbsfEnergyControlView.OnPowerChangeListener() {
            @Override
            public void onPowerChange(int power) {
                // The value is stored and recorded only when it changed. `sendPower` and
                // `updatePowerUi` run every time, so the same value is sent to the device again.
                if (selectedHandle == 1) {
                    if (power != powerA) {
                        powerA = power;
                        // Points are recorded only while working. Changes made while idle show up
                        // as the first point written by `startWork`.
                        if (working) {
                            recordPowerPoint();
                        }
                    }
                    sendPower(1);
                    updatePowerUi();
                } else {
                    if (power != powerB) {
                        powerB = power;
                        if (working) {
                            recordPowerPoint();
                        }
                    }
                    sendPower(2);
                    updatePowerUi();
                }
            }
        });
    }

    @Override
    public void initEvents() {
        super.initEvents();
        // Session setup follows. Its order matters: the timer starts before the record lists
        // exist, and that is harmless only because ticks do nothing until `working` is set.
        BleConnectHelper.setOnConnectListener(this);
        // The session starts from scratch: 1200 seconds only if AppState.defaultTimeEnabled is set,
        // otherwise 0. Power is 0 on both handles, mode is 1, and the record lists are empty.
        AppState.pendingRestore = false;
        // `syncRecords` is called on the way in, as it is in `onDestroy`.
        RecordStore.syncRecords(DjmCbsfMainActivity.this);
        // 赋值时间
        if (AppState.defaultTimeEnabled) {
            remainingTime = 20*60;
        } else {
            remainingTime = 0;
        }
        updateTimeText();
        // 能量
        powerA = 0;
        powerB = 0;
        selectedHandle = 1;
        updatePowerUi();
        // 模式
        modeA = 1;
        modeB = 1;
        updateModeUi();
        // 定时器
        startTimer();
        // 操作记录
        elapsedTime = 0;
        record = new DjmOperationRecord();
        powerRecords = new ArrayList<>();
        modeRecords = new ArrayList<>();
        tempRecords = new ArrayList<>();
        // 初始化蓝牙
        initBle();
    }

    // 修改模式界面
    private void updateModeUi() {
        try {
            // Any mode other than 1 checks the second radio button, the same fallback `sendMode`
            // uses.
            if (modeA == 1) {
                modeGroup.check(R.id.djm_cbsf_operation_rb01);
            } else {
                modeGroup.check(R.id.djm_cbsf_operation_rb02);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 修改能量界面
    private void updatePowerUi() {
        // A handle icon animates only while working with power above zero. Every other case shows
        // the still drawable.
        if (working) {
            if (powerA > 0) {
                // Each call loads a new `AnimationDrawable` and starts it. `frameAnimation` keeps
                // only the last one loaded.
                frameAnimation = (AnimationDrawable) getResources().getDrawable(R.drawable.frame_anim);
                handle01Icon.setBackground(frameAnimation);
                frameAnimation.start();
            }else{
                handle01Icon.setBackground(getResources().getDrawable(R.drawable.normal));
            }
            if (powerB > 0) {
                frameAnimation = (AnimationDrawable) getResources().getDrawable(R.drawable.frame_anim);
                handle02Icon.setBackground(frameAnimation);
                frameAnimation.start();
            }else{
                handle02Icon.setBackground(getResources().getDrawable(R.drawable.normal));
            }
        }else{
            handle01Icon.setBackground(getResources().getDrawable(R.drawable.normal));
            handle02Icon.setBackground(getResources().getDrawable(R.drawable.normal));
        }
        // The energy control always shows the selected handle's power, and exactly one checkbox is
        // checked.
        if (selectedHandle == 1) {
            energyControlView.setPower(powerA);
            handle01Check.setChecked(true);
            handle02Check.setChecked(false);
        } else {
            energyControlView.setPower(powerB);
            handle01Check.setChecked(false);
            handle02Check.setChecked(true);
        }
    }

    // 时间变化
    private void updateTimeText() {
        timeText.setText(TimeFormatter.format(remainingTime));
    }

    // 定时器
    private void startTimer() {
        // `scheduleAtFixedRate` fires once a second after a one-second delay. The task only posts
        // 1110, so all counting happens on the main thread.
        scheduler = Executors.newScheduledThreadPool(10);
        scheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                handler.sendEmptyMessage(1110);
            }
        }, 1, 1, TimeUnit.SECONDS);
    }

    // 开始 - 本地
    private void startWork() {
        startImage.setBackgroundResource(R.drawable.djm_ls01_operation_stop_icon);
        // `working` is set before `updatePowerUi` and the record calls, so the icons animate and
        // the first points are written at the current `elapsedTime`.
        working = true;
        updatePowerUi();
        // 记录
        recordPowerPoint();
        recordTempPoint();
        recordModePoint();
        // 记录缓存
        if ("false".equalsIgnoreCase(SharedPrefs.get("record_isupload"))) {
            record.setCustomerID(SharedPrefs.get("client_id"));
            record.setOrdernumber(SharedPrefs.get("verification"));
            record.setOptionname(SharedPrefs.get("op_name"));
            record.setOpid(SharedPrefs.get("opid"));
            record.setClientname(SharedPrefs.get("client_name"));
            record.setShopid(SharedPrefs.get("shopid"));
            record.setNumber(SharedPrefs.get("consumable_number"));
            record.setTime("" + elapsedTime);
            // The date is epoch milliseconds written as text.
            record.setDate("" + System.currentTimeMillis());
            record.setMode(new Gson().toJson(new ABPoints(modeA, modeB)));
            record.setPower(new Gson().toJson(new ABPoints(powerA, powerB)));
            record.setTemperature(new Gson().toJson(new ABPoints(tempA, tempB)));
            record.setRecord(new Gson().toJson(modeRecords));
            record.setPowerRecord(new Gson().toJson(powerRecords));
            record.setTemperatureRecord(new Gson().toJson(tempRecords));

            record.setDeviceid(SharedPrefs.get("device_id"));
            record.setDevicecode(SharedPrefs.get("device_code"));

            RecordStore.saveRecord(this, record);
            SharedPrefs.put("record_isupload", "true");
        }
    }

    // 停止 关闭所有项目
    private void stopWork() {
        // The final points are recorded before the JSON is built, so the saved record ends at the
        // stop time.
        recordPowerPoint();
        recordTempPoint();
        recordModePoint();
        // The record is updated using the `record_cid` stored in SharedPrefs, which is empty until
        // something stores a value.
        record.setCid(SharedPrefs.get("record_cid"));
        record.setTime(elapsedTime + "");
        record.setMode(new Gson().toJson(new ABPoints(modeA, modeB)));
        record.setPower(new Gson().toJson(new ABPoints(powerA, powerB)));
        record.setTemperature(new Gson().toJson(new ABPoints(tempA, tempB)));

        record.setRecord(new Gson().toJson(modeRecords));
        record.setPowerRecord(new Gson().toJson(powerRecords));
        record.setTemperatureRecord(new Gson().toJson(tempRecords));
        RecordStore.updateRecord(this, record);
        // The start icon shows its connected or plain form depending on the link state at stop
        // time.
        if ((bleClient != null) && bleClient.isConnected()) {
            startImage.setBackgroundResource(R.drawable.djm_ls01_operation_start_icon);
        } else {
            startImage.setBackgroundResource(R.drawable.djm_ls01_operation_start_icon_nor);
        }
        working = false;
        updatePowerUi();
        // 停止
        sendCommand("55 AA 06 00 0D 31 02 02 00 9D FE");
    }

    // 断电恢复 保存记录
    private void saveProgress() {
        Logger.log("TAG", "typeTime------" + tickCount);
        // The counter moves before the check, so saves fall on calls 20, 40, 60 and so on.
        // Example: `tickCount` 19 becomes 20 and, with 500 seconds left, the record is updated.
        tickCount++;
        if ((tickCount) % 20 == 0) {
            // The save is skipped in the last 20 seconds, which the finishing path in the tick
            // handler covers.
            if (remainingTime < 20) {
                return;
            }
            record.setCid(SharedPrefs.get("record_cid"));
            record.setTime(elapsedTime + "");
            record.setMode(new Gson().toJson(new ABPoints(modeA, modeB)));
            record.setPower(new Gson().toJson(new ABPoints(powerA, powerB)));
            record.setTemperature(new Gson().toJson(new ABPoints(tempA, tempB)));
            record.setRecord(new Gson().toJson(modeRecords));
            record.setPowerRecord(new Gson().toJson(powerRecords));
            record.setTemperatureRecord(new Gson().toJson(tempRecords));
            RecordStore.updateRecord(this, record);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 16 with result 17 counts as a verification. It passes 1, so
        // `onVerifyResult` does not store the 1200-second default.
        if (requestCode == 16) {
            if (resultCode == 17) {
                onVerifyResult(1);
            }
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    private synchronized void writeData(byte[] data) {
        try {                   //延时
            Thread.sleep(80);
        } catch (InterruptedException e2) {
            e2.printStackTrace();
        }

        try {


            // A null client means the frame is dropped without any error.
            if (bleClient != null) {
                bleClient.writeData(data);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 写入串口数据
    public void sendCommand(final String val) {
        try {
            // Spaces are removed and the hex is converted on the writer thread, so the caller
            // never blocks. After `onDestroy` shuts the executor down, `execute` throws
            // `RejectedExecutionException`, which this catch swallows, so late sends are dropped.
            commandWriter.execute(new Runnable() {
                @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
                @Override
                public void run() {
                    String changedVal = val.replace(" ", "");
                    Logger.log("写入串口数据", changedVal);
                    byte[] bytes = HexUtil.hexToBytes(changedVal);
                    writeData(bytes);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // Back matches the exit button, except that `stopWork` is not called first.
        if (remainingTime > 0) {
            ExitDialog.show(this);
        } else {
            finish();
        }
    }

    @Override
    public void onCheckPermissions(Context context) {
        checkPermissionsAndVerify(context);
    }

    private void showConnectedUi() {
    }

    private void updateConnectionUi() {
    }

    @Override
    public void restartScan() {
        // `bleClient` is created in `initBle`, so this depends on `initEvents` having run.
        bleClient.startScan();
    }

    @Override
    public void keepScreenOn() {
        super.keepScreenOn();
        ScreenHelper.setKeepScreenOn(this, true);
    }

    // 蓝牙连接
    public void initBle() {
        // `working` is cleared before the client is created, so the first callbacks see an idle
        // session.
        working = false;
        bleClient = new BleClient();
        bleClient.init(this);
        // The device is matched by the stored device code, and by a second fixed name.
        bleClient.setBluetoothName(SharedPrefs.get("device_code"));
        bleClient.setSecondBluetoothName("DWF08-1");
        bleClient.initUUID();
        bleClient.setOnBleListener(new BleClient.OnBleListener() {

            @Override
            public void onConnected() {
                BleConnectHelper.dismiss();
                Logger.log("TAG", "---连接成功");
                // 缓存地址
                SharedPrefs.put("device_id", bleClient.getDeviceAddress().replace(":", "").toUpperCase());
                ToastUtil.show(DjmCbsfMainActivity.this, getString(R.string.Bluetooth_connection_success));
                // The connected UI is updated through `handler` because this callback is not
                // guaranteed to be on the main thread.
                Message msg = handler.obtainMessage();
                msg.what = 393233;
                handler.sendMessage(msg);

                // 延时发送指令
                handler.postDelayed(new Runnable() {
                    public void run() {
                        sendCommand("55 AA 05 00 0D 33 02 18 87 F3");
                    }
                }, 500);

                handler.postDelayed(new Runnable() {
                    public void run() {
                        sendCommand("55 AA 05 00 0D 33 02 08 4B F2");
                    }
                }, 700);
                handler.postDelayed(new Runnable() {
                    public void run() {
                        ConnectGuide.show(DjmCbsfMainActivity.this);
                    }
                }, 1500);
                // 修改设置界面 ui
                try {
                    // `DjmSettingActivity` gets the same connection message code when it exists,
                    // so both screens stay in step.
                    DjmSettingActivity settingActivity = DjmSettingActivity.instance;
                    if (settingActivity != null) {
                        Message message = settingActivity.messageHandler.obtainMessage();
                        message.what = 393233;
                        settingActivity.messageHandler.sendMessage(message);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onDisconnect() {
                // `instance` is read once into a local, so a concurrent `onDestroy` clearing it
                // cannot cause a null dereference between the check and the call.
                DjmCbsfMainActivity activity = instance;
                if (activity != null) {
                    BleConnectHelper.show(activity);
                }
                Logger.log("TAG", "---已断开");
                AppState.isDwf08Upgrade = false;
                // Clearing the device id and software version means the next connection has to
                // store them again.
                SharedPrefs.put("device_id", "");
                SharedPrefs.put("software_version", "");
                Message msg = handler.obtainMessage();
                msg.what = 393232;
                handler.sendMessage(msg);
                try {
                    DjmSettingActivity settingActivity = DjmSettingActivity.instance;
                    if (settingActivity != null) {
                        Message message = settingActivity.messageHandler.obtainMessage();
                        message.what = 393232;
                        settingActivity.messageHandler.sendMessage(message);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


            @Override
            public void onResponse(byte[] data) {

                try {
                    String packetHex = HexUtil.bytesToHex(data).trim().replace(" ", "");
                    // When the packet contains this marker, `AppState.isDwf08Upgrade` is set to
                    // true. Every packet also goes to the MCU update helper before frame parsing.
                    if (packetHex.contains("55504752")) {
                        AppState.isDwf08Upgrade = true;
                    }
                    Logger.log("test", HexUtil.bytesToHex(data) + "----onrespone");
                    UpdateMcuUtil.getInstance().onDataReceivedFromBLE(data);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                String strData = HexUtil.bytesToHex(data).trim();
                Logger.log("TAG", "  收到蓝牙消息  " + strData);
                strData = strData.replace(" ", "");// 去空格
                try {
                    if (strData.contains("55AA")) {
                        // Frames start with 55AA. The limit -1 keeps trailing empty pieces, so a
                        // packet ending in a header ends with an empty piece: a frame to come.
                        String[] strs = strData.split("55AA", -1);
                        if (strs.length > 0) {
                            String first = strs[0];
                            // 与上次未完成的数据拼接
                            if (!TextUtils.isEmpty(first)) {
                                // A non-empty first piece is the tail of a frame whose start was
                                // saved in `receiveBuffer`. They are joined under one header and
                                // split again without -1. Index 0 is then the empty text before
                                // that header, so a length of 2 is one frame and 3 is two frames.
                                // Other lengths dispatch nothing.
                                String rev_cmd = "55AA" + receiveBuffer + first;
                                receiveBuffer = "";
                                Logger.log("TAG", "拼接起来的数据 ------ " + rev_cmd);
                                String cmd_strs[] = rev_cmd.split("55AA");
                                if (cmd_strs.length == 2) {
                                    String tmp_cmd = "55AA" + cmd_strs[1];
                                    FrameDispatcher.dispatch(tmp_cmd);
                                } else if (cmd_strs.length == 3) {
                                    String tmp_cmd1 = "55AA" + cmd_strs[1];
                                    String tmp_cmd2 = "55AA" + cmd_strs[2];
                                    FrameDispatcher.dispatch(tmp_cmd1);
                                    FrameDispatcher.dispatch(tmp_cmd2);
                                }
                            }
                            // Every piece after a header is dispatched, including the last one,
                            // even when it is incomplete or empty.
                            for (int i = 1; i < strs.length; i++) {
                                Logger.log("strs[" + i + "]", strs[i]);
                                FrameDispatcher.dispatch("55AA" + strs[i]);
                            }
                            // 最后一帧不完整时缓存
                            String last = "55AA" + strs[strs.length - 1];
                            if (!FrameChecker.isComplete(last)) {
                                receiveBuffer = strs[strs.length - 1];
                            } else {
                                receiveBuffer = "";
                            }
                        }
                    } else {


                        // A packet with no header continues the saved frame. It is dispatched, and
                        // the buffer cleared, only once the joined text is complete.
                        receiveBuffer += strData;
                        String rev_cmd = "55AA" + receiveBuffer;
                        if (FrameChecker.isComplete(rev_cmd)) {
                            FrameDispatcher.dispatch(rev_cmd);
                            receiveBuffer = "";
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onScanOvertime() {
                Logger.log("TAG", "---连接超时");
            }
        });
        bleClient.startScan();
    }

    // 权限相关
    @Override
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Both permission codes start the scan only when the first result is granted.
            // Otherwise they show a toast naming the missing permission.
            case 2184:
                // 位置权限
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    bleClient.startScan();
                } else {
                    ToastUtil.show(DjmCbsfMainActivity.this, getString(R.string.no_location_permissions));
                }
                break;
            case 1911:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    bleClient.startScan();
                } else {
                    ToastUtil.show(DjmCbsfMainActivity.this, getString(R.string.please_open_bluetooth_permission));
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    // 内存释放
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // A running session stops on TRIM_MEMORY_UI_HIDDEN only when
        // AppState.stopOnBackground is set.
        if (level == TRIM_MEMORY_UI_HIDDEN) {
            // Both `AppState.stopOnBackground` and `working` are checked, so an idle session is
            // never stopped from here.
            if (AppState.stopOnBackground) {
                if (working) {
                    stopWork();
                }
            }
        }

    }

    // 内存释放
    @Override
    protected void onDestroy() {
        try {
            // The final record update comes before uploadPending so the upload sees the latest
            // values, and the stop it sends goes out before the link closes. The scheduler is shut
            // down afterwards so no more ticks arrive.
            stopWork();
            RecordStore.syncRecords(this);
            ExitDialog.dismiss();
            LoadingDialog.dismiss();
            BleConnectHelper.dismiss();
            try {
                commandWriter.shutdown();
                // Waiting up to one second gives queued frames, including the stop frame from
                // `stopWork`, time to be written before the client closes. Each write waits 80 ms.
                commandWriter.awaitTermination(1, TimeUnit.SECONDS);
                if (bleClient != null) {
                    bleClient.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            EventBus.getInstance().unregister(this);
            // `instance` is cleared here, so `onDisconnect` callbacks after this point no longer
            // open the connect dialog.
            instance = null;
            if (scheduler != null) {
                scheduler.shutdown();
                scheduler = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

}
