/*
 * Runs one treatment session on a Bluetooth device from a single screen. It connects through
 * BleClient, rebuilds "55AA"-led frames from incoming packets for FrameDispatcher, and writes hex
 * commands back in order on one writer thread. A one-second scheduled task posts MSG_TICK to
 * uiHandler on the main looper. Each tick counts down remainingSeconds, steps through mode 1's
 * table, refreshes the time and glass icon, and ends the session at zero. Other uiHandler messages
 * drive starting, stopping, cool/heat, intensity, the 600-second delayed-tip countdown and a new
 * verification, all sharing isRunning, isAwaitingDelay and isDelayReady. initData reads views that
 * initPreData binds, so the views must be bound before initData runs.
 */
package com.dj.djmhome.ui.ms01.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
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
import com.dj.djmhome.ui.ms01.widget.Ms01ModeProgressView;
import com.dj.djmhome.ui.record.bean.DjmOperationRecord;
import com.dj.djmhome.ui.setting.activity.DjmSettingActivity;
import com.dj.djmhome.update.UpdateMcuUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import app.ui.delayedtip.DelayedTipDialog;
import dialog.BleConnectHelper;
import dialog.ExitDialog;
import dialog.LoadingDialog;
import modes.ModeStep;
import modes.ModeTable;
import protocol.CommandCodes;
import protocol.FrameDispatcher;
import storage.RecordStore;
import state.AppState;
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
 * Screen for one session: holds the countdown, step, pressure and record state, and funnels timer,
 * Bluetooth and verification events through uiHandler so that the state and views change on the
 * main thread.
 */
public class DjmMs01MainActivity extends BaseDjmActivity
        implements EventBus.EventListener, BleConnectHelper.OnConnectListener, DelayedTipDialog.DelayedTipListener {

    /**
     * Posted once a second by the task from startTimer; every case below is chosen by msg.what in
     * uiHandler.
     */
    public static final int MSG_TICK = 1110;
    public static final int MSG_START = 393217;
    public static final int MSG_STOP = 393218;
    public static final int MSG_COLD = 393219;
    public static final int MSG_HOT = 393220;
    public static final int MSG_INTENSITY = 393221;
    public static final int MSG_AIRPUMP = 393222;
    public static final int MSG_NO_AIRPUMP = 393223;
    public static final int MSG_AIRPUMP_START = 393224;
    /**
     * These two values equal the literals 393232 and 393233 that the Bluetooth callbacks also send
     * to the settings screen's messageHandler.
     */
    public static final int MSG_BLE_DISCONNECT = 393232;
    public static final int MSG_BLE_CONNECTED = 393233;
    public static final int MSG_SWITCH_MODE = 393234;
    public static final int MSG_REFRESH = 393235;

    /**
     * Created in startTimer; shut down and set to null in onDestroy.
     */
    private ScheduledExecutorService timerExecutor;
    /** Writes the commands one at a time, in the order they are sent. */
    private final ExecutorService commandWriter = Executors.newSingleThreadExecutor();
    /**
     * True between startSession and stopSession. The tick counts the session down only while this
     * is true and no delayed tip is pending.
     */
    private boolean isRunning;
    /**
     * Set by onConnect when a START goes out with a fresh 600-second countdown. While it is true,
     * ticks serve that countdown instead of the session, and MSG_STOP is ignored.
     */
    private boolean isAwaitingDelay;
    /**
     * Set when MSG_START arrives during the delay. Only then does the tick decrement
     * countdownSeconds; before that the countdown stands still.
     */
    private boolean isDelayReady;
    /**
     * Changed only by MSG_COLD and MSG_HOT. The cool/hot button sends the opposite command, and
     * the icon flips only when the device reports back.
     */
    private boolean isCooling;

    /**
     * Set in initPreData and cleared in onDestroy. The Bluetooth callbacks and
     * DelayedTipDialog.getInstance use it to reach the live screen.
     */
    public static DjmMs01MainActivity activeInstance;

    /**
     * Intensity copied into intensityLevel when MSG_INTENSITY arrives.
     */
    public static int reportedIntensity = 1;
    /**
     * Static, so they can be written from outside the activity. They are read only by MSG_AIRPUMP,
     * which builds the test text when testMode is on.
     */
    public static int testPressure1;
    public static int testPressure2;
    public static int testPressure3;
    public static int testPressure4;
    public static int testPressure5;
    public static int testPressure6;
    public static int testCount;
    public static int testLevel;
    public static int testStatus;
    public static int testTemperature;

    /**
     * Built, configured and set scanning in initBle. The start button and the permission results
     * call it without a null check, so initBle must have run first.
     */
    public BleClient bleClient;

    // Views
    public ImageView bgImage;
    public TextView exitOrderText;
    public TextView titleCodeText;
    public TextView timeText;
    public TextView moreTitleText;
    public ImageView startImage;
    public ImageView glassIcon;
    public TextView modeBgText;
    public TextView modeText;
    public ImageView modeIcon;
    public Ms01ModeProgressView stepProgress;
    public TextView takt1Text;
    public TextView takt2Text;
    public TextView takt3Text;
    public TextView takt4Text;
    public TextView pressureBgText;
    public TextView pressureSubText;
    public TextView pressureAddText;
    public ImageView coolHotImage;
    // Mode popup
    private PopupWindow modePopup = null;
    private ConstraintLayout popupOutside;
    private ImageView popupBgImage;
    private WheelPicker modeWheelPicker;
    private TextView popupConfirmText;
    private TextView testText;

    // State
    public DjmOperationRecord operationRecord;
    /**
     * Filled once in initData with two names. Index selectedMode - 1 gives the mode's label, and
     * the same list feeds the wheel picker.
     */
    List<String> modeNames = new ArrayList<>();
    /**
     * Hex text of a frame whose start has arrived but whose end has not, kept without its leading
     * "55AA" and carried from one onResponse call to the next.
     */
    String pendingData = "";
    public String lastCode = null;

    /**
     * Seconds this session has run. It is reset when a new verification arrives and is written
     * into the record at start, stop and periodic saves.
     */
    public int elapsedSeconds = 0;
    /**
     * Time granted at the start. totalSeconds - remainingSeconds is the time used: it decides the
     * pressure boost and the glass icon, and any time used blocks a mode change.
     */
    public int totalSeconds = 0;
    public int remainingSeconds = 0;
    /**
     * Counts running ticks and is never reset. Every 20th tick lets tickRecord save.
     */
    private int tickCount = 0;
    /**
     * The drawable last given to glassIcon, so the image changes only when the fill level does.
     */
    private int currentIconRes;

    /**
     * 1-based. Mode 1 walks the step table; mode 2 shows the four intensity buttons instead.
     */
    public int selectedMode = 1;
    /**
     * 1-based index into steps. stepCountdown below holds the seconds left in that step.
     */
    public int stepIndex = 1;
    public int stepCountdown = 0;
    /**
     * Assigned from ModeTable.steps only when selectedMode is 1. Every path still reads steps[0],
     * which is why initData applies mode 1 before anything else uses it.
     */
    public ModeStep[] steps;

    /**
     * 1 to 4, matching takt1Text to takt4Text. For mode 2, sendModeCommand turns it into LEVEL_1
     * to LEVEL_4.
     */
    public int intensityLevel = 1;
    /**
     * Raw level from 0 to 40, shown as pressureLevel - 20. The default 20 shows 0, and 21, set for
     * listed consumables, shows 1.
     */
    public int pressureLevel = 20;
    /**
     * Set back to 140 on every sendTargetPressure, so the stored value never changes the frame.
     */
    public int targetPressure = 140;
    /**
     * Seconds left on the delayed tip. onConnect sets it to 600 when it arms the delay.
     */
    public int countdownSeconds = 600;

    /**
     * Toggled by five quick taps on the time text. On connect it decides whether TEST_ON or
     * TEST_OFF is sent.
     */
    private boolean testMode = false;

    /**
     * Taps on timeText inside the current three-second window.
     */
    private int tapCount = 0;
    private boolean isConsumableCoded = false;

    // --- Handler ---
    public Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // A tick serves exactly one of two cases: the delayed-tip countdown if one is
                // pending, otherwise the session if one is running. When neither holds, it does
                // nothing.
                case MSG_TICK:
                    if (isAwaitingDelay) {
                        // Until MSG_START marks the delay ready, ticks leave countdownSeconds
                        // alone. Once it reaches 0, STOP goes out and both flags clear, so the
                        // next tick is back to session handling.
                        if (isDelayReady) {
                            if (--countdownSeconds <= 0) {
                                countdownSeconds = 0;
                                sendCommand(CommandCodes.STOP);
                                isAwaitingDelay = false;
                                isDelayReady = false;
                                try {
                                    DelayedTipDialog.getInstance(activeInstance).dismiss();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            // Runs every ready tick, including the one that reaches 0, so the
                            // dialog's last text is the formatted 0.
                            try {
                                DelayedTipDialog.getInstance(activeInstance).setContent(TimeFormatter.format(countdownSeconds));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else if (isRunning) {
                        if (remainingSeconds > 0) {
                            // Checked before the increment, so the working sound plays on the
                            // first running tick and then every third one, at elapsed 0, 3, 6 and
                            // so on.
                            if (elapsedSeconds % 3 == 0) {
                                try {
                                    BaseApplication.soundPool.play(BaseApplication.workingSoundId, 1.0f, 1.0f, 0, 0, 1.0f);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            // Both counters move together, so elapsedSeconds + remainingSeconds
                            // stays fixed within a session that started at elapsed 0.
                            elapsedSeconds++;
                            remainingSeconds--;
                            // updateProgressDisplay also sends the remaining time to the device,
                            // so the device hears the new value every second.
                            tickRecord();
                            updateProgressDisplay();

                            // Example: with 576 granted, the tick that brings remaining to 573
                            // resends the pressure. Time used is now 3, so sendPressureLevel drops
                            // the +5 boost it applied at the start.
                            if (totalSeconds - remainingSeconds == 3) {
                                sendPressureLevel();
                            }
                            // The tick that takes remaining from 1 to 0 ends the session: STOP,
                            // record completion, and a reset to step 1 with its full duration.
                            if (remainingSeconds <= 0) {
                                if (isRunning) {
                                    sendCommand(CommandCodes.STOP);
                                    stopSession();
                                    ToastUtil.show(DjmMs01MainActivity.this, getString(R.string.the_physical_therapy_has_been_completed));
                                    RecordStore.completeRecord(DjmMs01MainActivity.this, operationRecord);
                                    remainingSeconds = 0;
                                    totalSeconds = 0;
                                    stepIndex = 1;
                                    stepCountdown = steps[0].getDuration();
                                    updateStepView();
                                }
                                // After a normal end isAwaitingDelay is false, so the delayed-tip
                                // dialog opens with this activity as its listener.
                                // dialogKeyListener keeps a single back press from closing it.
                                if (!isAwaitingDelay) {
                                    try {
                                        DelayedTipDialog.setOnDelayedListener(activeInstance);
                                        DelayedTipDialog.getInstance(activeInstance).setContent(getResources().getString(R.string.djm_ls02_operation_delayed_tip_content));
                                        DelayedTipDialog.getInstance(activeInstance).setOnKeyListener(DjmMs01MainActivity.this.dialogKeyListener);
                                        DelayedTipDialog.getInstance(activeInstance).show();
                                    } catch (Resources.NotFoundException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            // Only a running mode 1 steps through the table (the tick that ends the
                            // session leaves step 1's time whole). After the last step it wraps to
                            // step 1 without the tip sound.
                            if (selectedMode == 1 && isRunning && --stepCountdown <= 0) {
                                if (++stepIndex > steps.length) {
                                    stepIndex = 1;
                                } else {
                                    try {
                                        BaseApplication.soundPool.play(BaseApplication.tipsSoundId, 1.0f, 1.0f, 0, 0, 1.0f);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                // Example with three steps: at step 3 the countdown reaches 0,
                                // ++stepIndex gives 4, which is past 3, so it wraps to 1 and
                                // reloads steps[0]'s duration.
                                stepCountdown = steps[stepIndex - 1].getDuration();
                                updateStepView();
                            }
                        } else {
                            sendCommand(CommandCodes.STOP);
                            stopSession();
                            ToastUtil.show(DjmMs01MainActivity.this, getString(R.string.the_physical_therapy_has_been_completed));
                            RecordStore.completeRecord(DjmMs01MainActivity.this, operationRecord);
                            remainingSeconds = 0;
                            totalSeconds = 0;
                            stepIndex = 1;
                            stepCountdown = steps[0].getDuration();
                            updateStepView();
                        }
                    }
                    break;

                case MSG_BLE_CONNECTED:
                    onDeviceConnected();
                    break;

                // Losing the link cancels any pending delayed tip and stops a running session;
                // stopSession saves the record before isRunning clears.
                case MSG_BLE_DISCONNECT:
                    if (isAwaitingDelay) {
                        isAwaitingDelay = false;
                        isDelayReady = false;
                        try {
                            DelayedTipDialog.getInstance(activeInstance).dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (isRunning) {
                        stopSession();
                    }
                    updateConnectionState();
                    break;

                // Only the device's report flips isCooling; the button itself never changes it.
                case MSG_COLD:
                    isCooling = true;
                    updateCoolHotIcon();
                    break;

                case MSG_HOT:
                    isCooling = false;
                    updateCoolHotIcon();
                    break;

                case MSG_NO_AIRPUMP:
                    ToastUtil.show(DjmMs01MainActivity.this, getString(R.string.djm_ms01_Air_pump_not_started));
                    break;

                case MSG_AIRPUMP_START:
                    ToastUtil.show(DjmMs01MainActivity.this, getString(R.string.djm_ms01_Starting_the_air_pump));
                    break;

                // A new verification result: it loads the granted seconds, picks the pressure from
                // the consumable code, clears the delay flags, and begins a fresh record. Setting
                // record_isupload to "false" lets the next startSession save that record.
                case MSG_SWITCH_MODE:
                    Logger.log("TAG", "remaining_time   ------ SharedHelper -----  " + SharedPrefs.get("remaining_time"));
                    String remainingTimeStr = SharedPrefs.get("remaining_time");
                    // remaining_time must hold a decimal integer here, because this parse sits
                    // outside the try; empty (a verification that stores none) is no time.
                    remainingSeconds = TextUtils.isEmpty(remainingTimeStr) ? 0 : Integer.parseInt(remainingTimeStr);
                    try {
                        // A code in this list sets pressureLevel 21 (shown as 1) and reapplies the
                        // current mode. An empty or unlisted code sets 20 (shown as 0).
                        List<String> codedConsumables = Arrays.asList("DDF5", "8385");
                        String consumableCode = SharedPrefs.get("consumable_number_code");
                        if (TextUtils.isEmpty(consumableCode)) {
                            isConsumableCoded = false;
                            pressureLevel = 20;
                        } else if (codedConsumables.contains(consumableCode)) {
                            isConsumableCoded = true;
                            pressureLevel = 21;
                            applyMode();
                        } else {
                            isConsumableCoded = false;
                            pressureLevel = 20;
                        }
                        updatePressureText();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    isAwaitingDelay = false;
                    isDelayReady = false;
                    // Making total equal remaining means no time is used yet, so the mode button
                    // works again until the session starts counting.
                    totalSeconds = remainingSeconds;
                    updateProgressDisplay();
                    SharedPrefs.put("record_isupload", "false");
                    SharedPrefs.put("record_cid", ""); // no record of this session on the server yet
                    elapsedSeconds = 0;
                    operationRecord = new DjmOperationRecord();
                    break;

                // During a delay, MSG_START only marks the countdown ready and cancels the tip.
                // Otherwise, when stopped, it starts the session and refreshes the steps. It then
                // sends the intensity for mode 2, the pressure (boosted, since no time is used
                // yet) and the target pressure.
                case MSG_START:
                    if (isAwaitingDelay) {
                        isDelayReady = true;
                        try {
                            DelayedTipDialog.getInstance(activeInstance).onCancelTip();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (!isRunning) {
                        startSession();
                        updateStepView();
                        // startSession has already set isRunning, which sendModeCommand requires
                        // before it sends anything.
                        if (selectedMode == 2) {
                            sendModeCommand();
                        }
                        sendPressureLevel();
                        sendTargetPressure();
                    }
                    break;

                case MSG_INTENSITY:
                    // The level is taken from the static reportedIntensity, so that field must be
                    // set before this message is posted.
                    intensityLevel = reportedIntensity;
                    updateModeButtons();
                    break;

                case MSG_STOP:
                    // Ignored while a delayed tip is pending, so a device stop cannot end the
                    // countdown early.
                    if (!isAwaitingDelay && isRunning) {
                        stopSession();
                    }
                    break;

                case MSG_AIRPUMP:
                    // Builds ten lines from the static test fields, pressures in kPa and
                    // temperature in degrees Celsius, and shows them only while testMode is on.
                    if (testMode) {
                        String testInfo = getString(R.string.djm_ms01_test_text01) + testPressure1 + "Kpa\n"
                                + getString(R.string.djm_ms01_test_text02) + testPressure2 + "Kpa\n"
                                + getString(R.string.djm_ms01_test_text03) + testPressure3 + "Kpa\n"
                                + getString(R.string.djm_ms01_test_text04) + testPressure4 + "Kpa\n"
                                + getString(R.string.djm_ms01_test_text05) + testPressure5 + "Kpa\n"
                                + getString(R.string.djm_ms01_test_text06) + testPressure6 + "Kpa\n"
                                + getString(R.string.djm_ms01_test_text07) + testCount + "\n"
                                + getString(R.string.djm_ms01_test_text08) + testLevel + "\n"
                                + getString(R.string.djm_ms01_test_text09) + testStatus + "\n"
                                + getString(R.string.djm_ms01_test_text10) + testTemperature + "℃";
                        testText.setText(testInfo);
                    }
                    break;

                case MSG_REFRESH:
                    restartScan();
                    break;
            }
        }
    };

    // --- Dialog Key Listener ---
    public final DialogInterface.OnKeyListener dialogKeyListener = new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            return keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0;
        }
    };

    // --- Delayed tip listener ---
    @Override
    public void onConnect() {
        if (isAwaitingDelay) {
            sendCommand(CommandCodes.START);
        } else {
            countdownSeconds = 600;
            isAwaitingDelay = true;
            sendCommand(CommandCodes.START);
        }
    }

    /**
     * Creates a new client, names the two device names it may match (the stored device_code and
     * "MS-01"), installs the callbacks, and starts scanning.
     */
    public void initBle() {
        isRunning = false;
        bleClient = new BleClient();
        bleClient.init(this);
        bleClient.setBluetoothName(SharedPrefs.get("device_code"));
        bleClient.setSecondBluetoothName("MS-01");
        bleClient.initUUID();
        bleClient.setOnBleListener(new BleClient.OnBleListener() {
            @Override
            public void onConnected() {
                BleConnectHelper.dismiss();
                Logger.log("TAG", "---连接成功");
                // Stores the address without colons and in upper case, so "12:ab" becomes "12AB".
                SharedPrefs.put("device_id", bleClient.getDeviceAddress().replace(":", "").toUpperCase());
                ToastUtil.show(DjmMs01MainActivity.this, getString(R.string.Bluetooth_connection_success));
                uiHandler.sendEmptyMessage(MSG_BLE_CONNECTED);

                // The queries go out 500, 700 and 1000 ms after the connect, keeping their order.
                // Each also waits 80 ms in writeBleData on the writer thread. The connect guide
                // follows at 1500 ms.
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sendCommand(CommandCodes.QUERY_VERSION);
                    }
                }, 500);
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sendCommand(CommandCodes.QUERY_COOL_HEAT);
                    }
                }, 700);
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (testMode) {
                            sendCommand(CommandCodes.TEST_ON);
                        } else {
                            sendCommand(CommandCodes.TEST_OFF);
                        }
                    }
                }, 1000);
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ConnectGuide.show(DjmMs01MainActivity.this);
                    }
                }, 1500);
                try {
                    DjmSettingActivity settingActivity = DjmSettingActivity.instance;
                    if (settingActivity != null) {
                        settingActivity.messageHandler.sendEmptyMessage(393233);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onDisconnect() {
                // Shows the connect helper again, drops test mode and its text, and clears the
                // stored device id and version before the handler stops any session.
                if (activeInstance != null) {
                    BleConnectHelper.show(activeInstance);
                }
                Logger.log("TAG", "---已断开");
                AppState.isMs01Upgrade = false;
                testMode = false;
                testText.setVisibility(View.GONE);
                SharedPrefs.put("device_id", "");
                SharedPrefs.put("software_version", "");
                // The handler runs MSG_BLE_DISCONNECT on the main looper.
                uiHandler.sendEmptyMessage(MSG_BLE_DISCONNECT);
                try {
                    DjmSettingActivity settingActivity = DjmSettingActivity.instance;
                    if (settingActivity != null) {
                        settingActivity.messageHandler.sendEmptyMessage(393232);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onResponse(byte[] data) {
                try {
                    if (HexUtil.bytesToHex(data).trim().replace(" ", "").contains("55504752")) {
                        AppState.isMs01Upgrade = true;
                    }
                    Logger.log("test", HexUtil.bytesToHex(data) + "----onrespone");
                    UpdateMcuUtil.getInstance().onDataReceivedFromBLE(data);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                String rawHex = HexUtil.bytesToHex(data).trim();
                Logger.log("TAG", "  收到蓝牙消息  " + rawHex);
                String cleanHex = rawHex.replace(" ", "");
                try {
                    // Example: the packet "55AA0102" splits into "" and "0102". The empty first
                    // piece skips the join, "55AA0102" is dispatched, and if FrameChecker finds it
                    // incomplete, "0102" waits in pendingData.
                    if (cleanHex.contains("55AA")) {
                        // The limit -1 keeps trailing empty pieces, so a packet ending in "55AA"
                        // ends with an empty one: the start of a frame still to come.
                        String[] frames = cleanHex.split("55AA", -1);
                        if (frames.length > 0) {
                            // Bytes before the first marker finish the pending frame. The join is
                            // split again without a limit, so trailing empties drop and the parts
                            // are a leading "" plus one or two frames. For example, "55AAxx55AAyy"
                            // gives three parts, and both frames are dispatched.
                            if (!TextUtils.isEmpty(frames[0])) {
                                String assembledFrame = "55AA" + pendingData + frames[0];
                                pendingData = "";
                                Logger.log("TAG", "拼接起来的数据 ------ " + assembledFrame);
                                String[] assembledParts = assembledFrame.split("55AA");
                                if (assembledParts.length == 2) {
                                    FrameDispatcher.dispatch("55AA" + assembledParts[1]);
                                } else if (assembledParts.length == 3) {
                                    FrameDispatcher.dispatch("55AA" + assembledParts[1]);
                                    FrameDispatcher.dispatch("55AA" + assembledParts[2]);
                                }
                            }
                            // Each piece after a marker is dispatched with "55AA" put back in
                            // front, the last one included.
                            for (int i = 1; i < frames.length; i++) {
                                Logger.log("strs[" + i + "]", frames[i]);
                                FrameDispatcher.dispatch("55AA" + frames[i]);
                            }
                            // If the packet ends with "55AA", the last piece is empty, so only
                            // "55AA" is checked and an empty pendingData starts the next frame.
                            if (!FrameChecker.isComplete("55AA" + frames[frames.length - 1])) {
                                pendingData = frames[frames.length - 1];
                            } else {
                                pendingData = "";
                            }
                        }
                    } else {
                        // A packet without a marker continues the pending frame. It is dispatched
                        // once the accumulated text forms a complete frame.
                        pendingData += cleanHex;
                        String candidate = "55AA" + pendingData;
                        if (FrameChecker.isComplete(candidate)) {
                            FrameDispatcher.dispatch(candidate);
                            pendingData = "";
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

    @Override
    public void restartScan() {
        bleClient.startScan();
    }

    @Override
    public void onCheckPermissions(Context context) {
        checkPermissionsAndVerify(context);
    }

    /**
     * Each command is written on the command thread, in the order sent, so the 80 ms pause in
     * writeBleData never blocks the main looper. Spaces in hexData are removed before conversion.
     */
    public void sendCommand(String hexData) {
        // After onDestroy shuts commandWriter down, execute throws RejectedExecutionException. The
        // catch here swallows it, so late commands are dropped.
        try {
            commandWriter.execute(new Runnable() {
                @Override
                @RequiresApi(api = 18)
                public void run() {
                    String cleaned = hexData.replace(" ", "");
                    Logger.log("写入串口数据", cleaned);
                    byte[] bytes = HexUtil.hexToBytes(cleaned);
                    writeBleData(bytes);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * synchronized makes writes one at a time, each after an 80 ms pause.
     */
    @RequiresApi(api = 18)
    private synchronized void writeBleData(byte[] data) {
        try {
            Thread.sleep(80);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        try {
            BleClient client = bleClient;
            if (client != null) {
                client.writeData(data);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCancelClicked() {
        // Declining the delayed tip stops the device and clears both delay flags, so the next tick
        // handles the session again.
        try {
            sendCommand(CommandCodes.STOP);
            isAwaitingDelay = false;
            isDelayReady = false;
            DelayedTipDialog.getInstance(activeInstance).dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // --- Lifecycle ---
    @Override
    public void keepScreenOn() {
        super.keepScreenOn();
        ScreenHelper.setKeepScreenOn(this, true);
    }

    @Override
    public void initData() {
        super.initData();
        BleConnectHelper.setOnConnectListener(this);
        AppState.isPaused = false;
        RecordStore.syncRecords(this);
        // With no default time, the session stays at 0 until onVerifyResult posts MSG_SWITCH_MODE
        // with the stored time.
        if (AppState.defaultTimeEnabled) {
            remainingSeconds = 576;
        } else {
            remainingSeconds = 0;
        }
        isAwaitingDelay = false;
        isDelayReady = false;
        totalSeconds = remainingSeconds;
        // Preset to the empty icon, so updateProgressDisplay only sets the image when the level
        // differs from it.
        currentIconRes = R.drawable.djm_ls02_operation_yao_ping_icon_00;
        updateProgressDisplay();
        modeNames.add(getString(R.string.djm_ls02_mode_01));
        modeNames.add(getString(R.string.djm_ls02_mode_custom));
        selectedMode = 1;
        applyMode();
        intensityLevel = 1;
        updateModeButtons();
        isCooling = true;
        updateCoolHotIcon();
        pressureLevel = 20;
        updatePressureText();
        startTimer();
        elapsedSeconds = 0;
        operationRecord = new DjmOperationRecord();
        initBle();
    }

    @Override
    public void initEvents() {
        super.initEvents();
        EventBus.getInstance().register(this);
        // Exit stops the device and saves the session first. With time left it asks through
        // ExitDialog; otherwise it closes the screen.
        exitOrderText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendCommand(CommandCodes.STOP);
                stopSession();
                if (remainingSeconds > 0) {
                    ExitDialog.show(DjmMs01MainActivity.this);
                } else {
                    finish();
                }
            }
        });
        moreTitleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(DjmMs01MainActivity.this, DjmSettingActivity.class));
            }
        });
        // Each of the four buttons selects its intensity and repaints the buttons. The command
        // goes out at once only while running; otherwise MSG_START sends it for mode 2.
        takt1Text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (intensityLevel != 1) {
                    intensityLevel = 1;
                }
                updateModeButtons();
                if (isRunning) {
                    sendModeCommand();
                }
            }
        });
        takt2Text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (intensityLevel != 2) {
                    intensityLevel = 2;
                }
                updateModeButtons();
                if (isRunning) {
                    sendModeCommand();
                }
            }
        });
        takt3Text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (intensityLevel != 3) {
                    intensityLevel = 3;
                }
                updateModeButtons();
                if (isRunning) {
                    sendModeCommand();
                }
            }
        });
        takt4Text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (intensityLevel != 4) {
                    intensityLevel = 4;
                }
                updateModeButtons();
                if (isRunning) {
                    sendModeCommand();
                }
            }
        });
        coolHotImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the opposite of the current state; the icon waits for MSG_COLD or MSG_HOT.
                if (isCooling) {
                    sendCommand(CommandCodes.HEAT);
                } else {
                    sendCommand(CommandCodes.COOL);
                }
            }
        });
        timeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.log("TAG", " clickCount: " + tapCount);
                // The first tap schedules a reset of tapCount three seconds later, so five taps
                // within that window toggle test mode. Example: taps at 0, 0.5, 1, 1.5 and 2 s
                // reach 5 and toggle.
                if (tapCount == 0) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            tapCount = 0;
                        }
                    }, 3000);
                }
                tapCount++;
                if (tapCount >= 5) {
                    tapCount = 0;
                    if (testMode) {
                        testMode = false;
                        testText.setVisibility(View.GONE);
                        sendCommand(CommandCodes.TEST_OFF);
                    } else {
                        testMode = true;
                        testText.setVisibility(View.VISIBLE);
                        sendCommand(CommandCodes.TEST_ON);
                    }
                }
            }
        });
        modeBgText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mode can be changed only while stopped and before any time is used
                // (remaining equals total).
                if (isRunning) {
                    ToastUtil.show(DjmMs01MainActivity.this, getString(R.string.Please_pause_before_adjusting_the_mode));
                } else if (remainingSeconds < totalSeconds) {
                    ToastUtil.show(DjmMs01MainActivity.this, getString(R.string.ls02_Cannot_switch_modes));
                } else {
                    showModePopup();
                }
            }
        });
        pressureSubText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pressure stays within 0 to 40, shown as -20 to 20. Each press sends the level at
                // once, even when no session is running.
                if (--pressureLevel < 0) {
                    pressureLevel = 0;
                }
                updatePressureText();
                sendPressureLevel();
            }
        });
        pressureAddText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (++pressureLevel > 40) {
                    pressureLevel = 40;
                }
                updatePressureText();
                sendPressureLevel();
            }
        });
        startImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When connected, it stops a running session, asks applyLocale when no time is
                // left (guarded against fast repeat clicks), or sends START. The session itself
                // begins only in the MSG_START case of uiHandler. When not connected, it reports
                // an ongoing scan or shows the connect helper.
                if (bleClient.isConnected()) {
                    if (isRunning) {
                        sendCommand(CommandCodes.STOP);
                        stopSession();
                    } else if (remainingSeconds <= 0) {
                        if (ClickGuard.isFastClick()) {
                            return;
                        }
                        DjmMs01MainActivity.this.applyLocale(DjmMs01MainActivity.this);
                    } else {
                        sendCommand(CommandCodes.START);
                    }
                } else if (bleClient.isScanning()) {
                    ToastUtil.show(DjmMs01MainActivity.this, getString(R.string.connecting));
                } else {
                    BleConnectHelper.show(DjmMs01MainActivity.this);
                }
            }
        });
    }

    @Override
    public void initPreData() {
        // Publishes activeInstance before any view exists, then binds every view that the handler
        // and helpers write to.
        super.initPreData();
        activeInstance = this;
        bgImage = findViewById(R.id.djm_ms01_operation_iv_bg);
        exitOrderText = findViewById(R.id.djm_ms01_operation_tv_exit_order);
        titleCodeText = findViewById(R.id.djm_ms01_operation_tv_title_code);
        timeText = findViewById(R.id.djm_ms01_operation_tv_time);
        moreTitleText = findViewById(R.id.djm_ms01_operation_tv_title_more);
        startImage = findViewById(R.id.djm_ms01_operation_iv_start);
        modeBgText = findViewById(R.id.djm_ms01_operation_tv_mode_bg);
        modeText = findViewById(R.id.djm_ms01_operation_tv_mode_text);
        glassIcon = findViewById(R.id.djm_ms01_operation_iv_glass_icon);
        modeIcon = findViewById(R.id.djm_ms01_operation_iv_mode_icon);
        stepProgress = findViewById(R.id.djm_ms01_operation_step_progress);
        takt1Text = findViewById(R.id.djm_ms01_operation_tv_takt01);
        takt2Text = findViewById(R.id.djm_ms01_operation_tv_takt02);
        takt3Text = findViewById(R.id.djm_ms01_operation_tv_takt03);
        takt4Text = findViewById(R.id.djm_ms01_operation_tv_takt04);
        pressureBgText = findViewById(R.id.djm_ms01_operation_tv_pressure_bg);
        pressureSubText = findViewById(R.id.djm_ms01_operation_tv_pressure_sub);
        pressureAddText = findViewById(R.id.djm_ms01_operation_tv_pressure_add);
        coolHotImage = findViewById(R.id.djm_ms01_operation_iv_cool_and_hot);
        testText = findViewById(R.id.djm_ms01_operation_tv_test);
        updateConnectionState();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 16 answered with result 17 counts, and it is passed on as verify result 1.
        if (requestCode == 16 && resultCode == 17) {
            onVerifyResult(1);
        }
    }

    @Override
    public void onBackPressed() {
        // Same rule as the exit button: with time left, ExitDialog asks first.
        if (remainingSeconds > 0) {
            ExitDialog.show(this);
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // stopSession saves the record before the dialogs close and before the records sync.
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
                // Queued commands get up to one second to finish writing before the client closes;
                // after this, sendCommand drops new commands.
                commandWriter.shutdown();
                commandWriter.awaitTermination(1, TimeUnit.SECONDS);
                if (bleClient != null) {
                    bleClient.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            EventBus.getInstance().unregister(this);
            activeInstance = null;
            if (timerExecutor != null) {
                timerExecutor.shutdown();
                timerExecutor = null;
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        super.onDestroy();
    }

    @RequiresApi(api = 18)
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // For either of the two request codes, a first result of PERMISSION_GRANTED (0) starts the
        // scan; otherwise a toast names the missing permission. Other codes go to super.
        if (requestCode != 1911) {
            if (requestCode != 2184) {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            } else if (grantResults.length > 0 && grantResults[0] == 0) {
                bleClient.startScan();
            } else {
                ToastUtil.show(this, getString(R.string.no_location_permissions));
            }
        } else if (grantResults.length > 0 && grantResults[0] == 0) {
            bleClient.startScan();
        } else {
            ToastUtil.show(this, getString(R.string.please_open_bluetooth_permission));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // 20 is TRIM_MEMORY_UI_HIDDEN. When the UI is hidden, a running session stops only if
        // AppState.stopOnBackground is set, but a pending delayed tip is always cancelled with
        // STOP.
        if (level == 20) {
            if (AppState.stopOnBackground && isRunning) {
                sendCommand(CommandCodes.STOP);
                stopSession();
            }
            if (isAwaitingDelay) {
                try {
                    sendCommand(CommandCodes.STOP);
                    isAwaitingDelay = false;
                    isDelayReady = false;
                    DelayedTipDialog.getInstance(activeInstance).dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Result 0 grants 576 seconds. Every result then posts MSG_SWITCH_MODE,
     * which reads remaining_time.
     */
    @Override
    protected void onVerifyResult(int result) {
        super.onVerifyResult(result);
        // Other results leave the stored remaining_time as it is.
        if (result == 0) {
            SharedPrefs.put("remaining_time", "576");
        }
        uiHandler.sendEmptyMessage(MSG_SWITCH_MODE);
    }

    // --- Private helpers ---

    private void sendTargetPressure() {
        // Pads to four hex digits: 140 is "8C", which becomes "008C". It is appended to the fixed
        // prefix, and FrameChecker.buildFrame completes the frame.
        try {
            targetPressure = 140;
            String hex = Integer.toHexString(targetPressure).toUpperCase();
            if (hex.length() == 1) {
                hex = "000" + hex;
            } else if (hex.length() == 2) {
                hex = "00" + hex;
            } else if (hex.length() == 3) {
                hex = "0" + hex;
            }
            sendCommand(FrameChecker.buildFrame("07 00 0D 31 02 05" + hex));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds 5 while under 3 seconds have been used, capped at 40, then pads to two hex digits.
     * Example: level 20 at the start sends 25 ("19"), and after the third tick sends 20 ("14").
     */
    private void sendPressureLevel() {
        try {
            int level = pressureLevel;
            // Boost the level during the first seconds of a session
            if (totalSeconds - remainingSeconds < 3) {
                level += 5;
            }
            if (level > 40) {
                level = 40;
            }
            String hex = Integer.toHexString(level).toUpperCase();
            if (hex.length() == 1) {
                hex = "0" + hex;
            }
            sendCommand(FrameChecker.buildFrame("06 00 0D 31 02 06" + hex));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends only while running. Any level outside 1 to 4 sends nothing.
     */
    private void sendModeCommand() {
        try {
            if (isRunning) {
                switch (intensityLevel) {
                    case 1:
                        sendCommand(CommandCodes.LEVEL_1);
                        break;
                    case 2:
                        sendCommand(CommandCodes.LEVEL_2);
                        break;
                    case 3:
                        sendCommand(CommandCodes.LEVEL_3);
                        break;
                    case 4:
                        sendCommand(CommandCodes.LEVEL_4);
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called from updateProgressDisplay on every refresh. Example: 576 seconds is "240", padded to
     * "0240".
     */
    private void sendRemainingTime() {
        try {
            String hex = Integer.toHexString(remainingSeconds).toUpperCase();
            if (hex.length() == 1) {
                hex = "000" + hex;
            } else if (hex.length() == 2) {
                hex = "00" + hex;
            } else if (hex.length() == 3) {
                hex = "0" + hex;
            }
            sendCommand(FrameChecker.buildFrame("07 00 0D 31 02 0E" + hex));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the state the device last reported, not the command last sent.
     */
    private void updateCoolHotIcon() {
        try {
            if (isCooling) {
                coolHotImage.setImageResource(R.drawable.djm_ls02_cool);
            } else {
                coolHotImage.setImageResource(R.drawable.djm_ls02_hot);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A failed name lookup or missing steps is caught, and the step view still refreshes. For mode
     * 2, steps keeps the table set earlier, so steps[0] still resolves.
     */
    private void applyMode() {
        try {
            modeText.setText(modeNames.get(selectedMode - 1));
            stepIndex = 1;
            if (selectedMode == 1) {
                steps = ModeTable.steps;
            }
            stepCountdown = steps[0].getDuration();
        } catch (Exception e) {
            e.printStackTrace();
        }
        updateStepView();
    }

    /**
     * Mode 2 shows the four intensity buttons; other modes show step progress and the current
     * step's icon. While stopped at step 1 the progress shows 0. Every call also sends LEVEL_1 or
     * PRESSURE_HOLD by the step's kind, so each refresh writes to the device.
     */
    private void updateStepView() {
        try {
            if (selectedMode == 2) {
                modeIcon.setImageResource(R.drawable.djm_ls02_operation_step_custom_body);
                stepProgress.setVisibility(View.GONE);
                takt1Text.setVisibility(View.VISIBLE);
                takt2Text.setVisibility(View.VISIBLE);
                takt3Text.setVisibility(View.VISIBLE);
                takt4Text.setVisibility(View.VISIBLE);
            } else {
                stepProgress.setVisibility(View.VISIBLE);
                takt1Text.setVisibility(View.GONE);
                takt2Text.setVisibility(View.GONE);
                takt3Text.setVisibility(View.GONE);
                takt4Text.setVisibility(View.GONE);
                if (isRunning) {
                    stepProgress.setProgress(stepIndex, steps.length, selectedMode);
                } else if (stepIndex == 1) {
                    stepProgress.setProgress(0, steps.length, selectedMode);
                } else {
                    stepProgress.setProgress(stepIndex, steps.length, selectedMode);
                }
                modeIcon.setImageResource(steps[stepIndex - 1].getIconRes());
                if (steps[stepIndex - 1].getKind() == 1) {
                    sendCommand(CommandCodes.LEVEL_1);
                } else {
                    sendCommand(CommandCodes.PRESSURE_HOLD);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the level offset by 20, so raw 0 to 40 reads as -20 to 20.
     */
    private void updatePressureText() {
        String text = String.valueOf(pressureLevel - 20);
        pressureBgText.setText(text);
    }

    /**
     * Resets all four buttons to the normal look, then highlights the one matching intensityLevel.
     * A level outside 1 to 4 leaves none highlighted.
     */
    private void updateModeButtons() {
        try {
            takt1Text.setBackgroundResource(R.drawable.djm_ls02_mode_bg_nor);
            takt2Text.setBackgroundResource(R.drawable.djm_ls02_mode_bg_nor);
            takt3Text.setBackgroundResource(R.drawable.djm_ls02_mode_bg_nor);
            takt4Text.setBackgroundResource(R.drawable.djm_ls02_mode_bg_nor);
            takt1Text.setTextColor(getResources().getColor(R.color.DJM_C_FF666666));
            takt2Text.setTextColor(getResources().getColor(R.color.DJM_C_FF666666));
            takt3Text.setTextColor(getResources().getColor(R.color.DJM_C_FF666666));
            takt4Text.setTextColor(getResources().getColor(R.color.DJM_C_FF666666));
            switch (intensityLevel) {
                case 1:
                    takt1Text.setBackgroundResource(R.drawable.djm_ls02_mode_bg_sel);
                    takt1Text.setTextColor(getResources().getColor(R.color.DJM_C_000000));
                    break;
                case 2:
                    takt2Text.setBackgroundResource(R.drawable.djm_ls02_mode_bg_sel);
                    takt2Text.setTextColor(getResources().getColor(R.color.DJM_C_000000));
                    break;
                case 3:
                    takt3Text.setBackgroundResource(R.drawable.djm_ls02_mode_bg_sel);
                    takt3Text.setTextColor(getResources().getColor(R.color.DJM_C_000000));
                    break;
                case 4:
                    takt4Text.setBackgroundResource(R.drawable.djm_ls02_mode_bg_sel);
                    takt4Text.setTextColor(getResources().getColor(R.color.DJM_C_000000));
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The glass fills in ten bands of totalSeconds / 10. Example: 576 gives 57, so remaining 520
     * (at least 513) shows icon 10, remaining 30 shows icon 1, and 0 shows icon 0. A total of 0,
     * or under 10 (such as 5, where 5 / 10 is 0), falls back to bands of 30.
     */
    private void updateProgressDisplay() {
        try {
            timeText.setText(TimeFormatter.format(remainingSeconds));
        } catch (Exception e) {
            e.printStackTrace();
        }
        sendRemainingTime();
        try {
            int interval = 30;
            if (totalSeconds > 0) {
                interval = totalSeconds / 10;
            }
            if (interval == 0) {
                interval = 30;
            }
            int iconRes;
            if (remainingSeconds >= interval * 9) {
                iconRes = R.drawable.djm_ls02_operation_yao_ping_icon_10;
            } else if (remainingSeconds >= interval * 8) {
                iconRes = R.drawable.djm_ls02_operation_yao_ping_icon_09;
            } else if (remainingSeconds >= interval * 7) {
                iconRes = R.drawable.djm_ls02_operation_yao_ping_icon_08;
            } else if (remainingSeconds >= interval * 6) {
                iconRes = R.drawable.djm_ls02_operation_yao_ping_icon_07;
            } else if (remainingSeconds >= interval * 5) {
                iconRes = R.drawable.djm_ls02_operation_yao_ping_icon_06;
            } else if (remainingSeconds >= interval * 4) {
                iconRes = R.drawable.djm_ls02_operation_yao_ping_icon_05;
            } else if (remainingSeconds >= interval * 3) {
                iconRes = R.drawable.djm_ls02_operation_yao_ping_icon_04;
            } else if (remainingSeconds >= interval * 2) {
                iconRes = R.drawable.djm_ls02_operation_yao_ping_icon_03;
            } else if (remainingSeconds >= interval) {
                iconRes = R.drawable.djm_ls02_operation_yao_ping_icon_02;
            } else if (remainingSeconds > 0) {
                iconRes = R.drawable.djm_ls02_operation_yao_ping_icon_01;
            } else {
                iconRes = R.drawable.djm_ls02_operation_yao_ping_icon_00;
            }
            // Guards the first call if initData has not preset the icon yet.
            if (currentIconRes == 0) {
                currentIconRes = R.drawable.djm_ls02_operation_yao_ping_icon_00;
            }
            if (currentIconRes != iconRes) {
                currentIconRes = iconRes;
                glassIcon.setImageResource(iconRes);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showModePopup() {
        // The wheel opens on the current mode's position; a selectedMode of 0 or less opens on the
        // first item.
        int idx = 0;
        try {
            if (selectedMode > 0) {
                idx = selectedMode - 1;
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        try {
            View popupView = LayoutInflater.from(this).inflate(R.layout.djm_ms01_operation_pop_mode_choice, null);
            PopupWindow popupWindow = modePopup;
            // A popup still on screen is dismissed before a new one replaces it.
            if (popupWindow != null && popupWindow.isShowing()) {
                modePopup.dismiss();
                modePopup = null;
            }
            modePopup = new PopupWindow(this);
            modePopup.setContentView(popupView);
            ColorDrawable colorDrawable = new ColorDrawable(getResources().getColor(R.color.DJM_C_00000000));
            modePopup.setBackgroundDrawable(colorDrawable);
            popupOutside = popupView.findViewById(R.id.djm_operation_pop_mode_choice_outside);
            popupBgImage = popupView.findViewById(R.id.djm_operation_pop_mode_choice_iv_bg);
            modeWheelPicker = popupView.findViewById(R.id.djm_operation_pop_WheelPicker);
            popupConfirmText = popupView.findViewById(R.id.djm_operation_program_pop_tv_confirm);
            modeWheelPicker.setData(modeNames);
            modeWheelPicker.setVisibleItemCount(3);
            modeWheelPicker.setIndicator(true);
            modeWheelPicker.setCyclic(false);
            modeWheelPicker.setSelectedItemPosition(idx);
            // The empty listener makes the background image consume its own clicks.
            popupBgImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            popupConfirmText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The wheel position is 0-based and modes are 1-based, so position 1 selects
                    // mode 2.
                    selectedMode = modeWheelPicker.getCurrentItemPosition() + 1;
                    applyMode();
                    if (modePopup != null && modePopup.isShowing()) {
                        modePopup.dismiss();
                        modePopup = null;
                    }
                }
            });
            popupOutside.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (modePopup != null && modePopup.isShowing()) {
                        modePopup.dismiss();
                        modePopup = null;
                    }
                }
            });
            // -1 is MATCH_PARENT, so the popup covers the whole window and its outside area can
            // catch taps.
            modePopup.setWidth(-1);
            modePopup.setHeight(-1);
            modePopup.showAtLocation(popupView, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, 0, 0);
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }

    private void startTimer() {
        // The first tick comes one second after the start and then once a second. The task only
        // posts MSG_TICK, so all tick work runs on the main thread.
        timerExecutor = Executors.newScheduledThreadPool(10);
        timerExecutor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                uiHandler.sendEmptyMessage(MSG_TICK);
            }
        }, 1, 1, TimeUnit.SECONDS);
    }

    private void startSession() {
        // The record is filled and saved only while record_isupload is "false". Flipping it to
        // "true" means resuming after a pause reuses the same record instead of saving a new one.
        startImage.setBackgroundResource(R.drawable.btn_stop_sel);
        isRunning = true;
        if ("false".equalsIgnoreCase(SharedPrefs.get("record_isupload"))) {
            operationRecord.setCustomerID(SharedPrefs.get("client_id"));
            operationRecord.setOrdernumber(SharedPrefs.get("verification"));
            operationRecord.setOptionname(SharedPrefs.get("op_name"));
            operationRecord.setOpid(SharedPrefs.get("opid"));
            operationRecord.setClientname(SharedPrefs.get("client_name"));
            operationRecord.setShopid(SharedPrefs.get("shopid"));
            operationRecord.setNumber(SharedPrefs.get("consumable_number"));
            operationRecord.setTime(String.valueOf(elapsedSeconds));
            operationRecord.setDate(String.valueOf(System.currentTimeMillis()));
            operationRecord.setMode(String.valueOf(selectedMode));
            operationRecord.setDeviceid(SharedPrefs.get("device_id"));
            operationRecord.setDevicecode(SharedPrefs.get("device_code"));
            RecordStore.saveRecord(this, operationRecord);
            SharedPrefs.put("record_isupload", "true");
        }
    }

    private void stopSession() {
        // Every stop updates the saved record with the server id, elapsed time and mode.
        // operationRecord must not be null, which initData ensures.
        operationRecord.setCid(SharedPrefs.get("record_cid"));
        operationRecord.setTime(String.valueOf(elapsedSeconds));
        operationRecord.setMode(String.valueOf(selectedMode));
        RecordStore.updateRecord(this, operationRecord);
        startImage.setBackgroundResource(R.drawable.btn_start_sel);
        isRunning = false;
    }

    /**
     * Saves on every 20th running tick, at ticks 20, 40 and so on. It skips the save once under 20
     * seconds remain, leaving the last write to the stop and completion paths.
     */
    private void tickRecord() {
        Logger.log("TAG", "typeTime" + "------" + tickCount);
        tickCount++;
        if (tickCount % 20 == 0) {
            if (remainingSeconds < 20) {
                return;
            }
            operationRecord.setCid(SharedPrefs.get("record_cid"));
            operationRecord.setTime(String.valueOf(elapsedSeconds));
            RecordStore.updateRecord(this, operationRecord);
        }
    }

    private void onDeviceConnected() {
    }

    private void updateConnectionState() {
    }

    @Override
    public int getLayoutId() {
        return R.layout.djm_ms01_activity_main;
    }
}
