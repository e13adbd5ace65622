/*
 * Runs the control screen for one Bluetooth LE therapy device. It scans for the device named by
 * the stored device code and rebuilds notification packets into 55AA frames for Dm1ResponseParser.
 * It sends hex commands through a single writer thread that keeps them in order. A one-second
 * scheduled tick posts to the main-thread handler, which counts remainingTime down and elapsedTime
 * up and ends the session when no time is left. BLE callbacks, onVerifyResult and the tick all
 * drive the session through handler message codes. Each session's DjmOperationRecord, with its
 * list of (second, power level) points, is saved at start and updated through RecordStore on stop
 * and every 20 ticks.
 */
package com.dj.djmhome.ui.dm1.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.dj.djmhome.R;
import com.dj.djmhome.app.BaseApplication;
import com.dj.djmhome.base.BaseDjmActivity;
import com.dj.djmhome.bluetooth.BleClient;
import com.dj.djmhome.ui.record.bean.DjmOperationRecord;
import com.dj.djmhome.ui.record.bean.Points;
import com.dj.djmhome.ui.setting.activity.DjmSettingActivity;
import com.dj.djmhome.update.UpdateMcuUtil;
import com.google.gson.Gson;

import app.command.Dm1Commands;
import app.command.Dm1ResponseParser;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import storage.RecordStore;

import dialog.BleConnectHelper;
import dialog.ExitDialog;
import dialog.LoadingDialog;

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

import state.AppState;

public class DjmDm1MainActivity extends BaseDjmActivity implements EventBus.EventListener, BleConnectHelper.OnConnectListener {

    public ImageView bgImage, strengthAdd, strengthSub;
    public TextView timeText, moreText;
    public ProgressBar gearProgress;
    public ImageView startImage;


    public TextView exitText, titleCode;
    public ImageView deviceIcon;

    /**
     * Created by startTimer, which initEvents calls once, and shut down in onDestroy.
     */
    private ScheduledExecutorService timer;
    /** Writes the commands one at a time, in the order they are sent. */
    private final ExecutorService commandWriter = Executors.newSingleThreadExecutor();
    /**
     * True between startTherapy and stopTherapy. The tick, the strength buttons and the start
     * button all branch on it, and all of them run on the main thread.
     */
    private boolean running;//是否正在运行
    public BleClient bleClient;


    /**
     * Hex of an incomplete frame carried from one onResponse call to the next, stored without its
     * leading 55AA header.
     */
    String oldHex = "";

    /**
     * Set in initPreData and cleared in onDestroy, so onDisconnect shows the connect dialog only
     * while this screen exists.
     */
    public static DjmDm1MainActivity instance;

    public DjmOperationRecord operationRecord;

    public String recordCid = null;


    public int elapsedTime = 0;//正在理疗的运行时间
    /**
     * Each point has x = elapsedTime in seconds and y = powerLevel. Gson serializes the list into
     * the record's power record on start, on stop and on each periodic update.
     */
    public ArrayList<Points> powerPoints = null;


    /**
     * Seconds left in the session. It is 1800 when AppState.defaultTimeEnabled is set, otherwise
     * it comes from the stored remaining_time in case 393234. It drops by one per tick only while
     * running.
     */
    public int remainingTime = 0;
    /**
     * Counts running ticks that had time left. It is never reset, so tickRecord persists on every
     * 20th tick over the screen's whole life.
     */
    private int tickCount = 0;
    /**
     * Kept in 0..3 by the strength buttons and shown on the bar as powerLevel * 10.
     */
    public int powerLevel = 0;
    public int lastProgress = 0;

    @Override
    public int getLayoutId() {
        return R.layout.djm_dm1_activity_main;
    }

    /**
     * Builds a new BleClient for the stored device code, registers the callbacks and starts
     * scanning at once. running is cleared because no device is connected yet.
     */
    public void initBle() {
        running = false;
        bleClient = new BleClient();
        bleClient.init(this);

        bleClient.setBluetoothName(SharedPrefs.get("device_code"));

        bleClient.initUUID();
        bleClient.setOnBleListener(new BleClient.OnBleListener() {
            @Override
            public void onConnected() {
                BleConnectHelper.dismiss();
                Logger.log("TAG", "---连接成功");
                // The device id is stored without colons and in upper case, and cleared to empty
                // in onDisconnect.
                SharedPrefs.put("device_id", bleClient.getDeviceAddress().replace(":", "").toUpperCase());
                ToastUtil.show(DjmDm1MainActivity.this, getString(R.string.Bluetooth_connection_success));
                handler.sendEmptyMessage(393233);

                // The version, gear and battery queries are posted at 500, 800 and 1000 ms, so
                // they reach the writer queue in that order. Each write then waits a further 80 ms
                // in writeBytes. The connect guide follows at 1500 ms.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        DjmDm1MainActivity.this.sendHex(Dm1Commands.queryVersionCommand);
                    }
                },500);


                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        DjmDm1MainActivity.this.sendHex(Dm1Commands.queryGearCommand);
                    }
                },800);




                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        DjmDm1MainActivity.this.sendHex(Dm1Commands.queryBatteryCommand);
                    }
                },1000);

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ConnectGuide.show(DjmDm1MainActivity.this);
                    }
                },1500);


                try {
                    // DjmSettingActivity.instance is null unless that screen exists. If it does,
                    // it gets the same message code through its own handler, and any exception
                    // there is caught so the connect path goes on.
                    DjmSettingActivity djmSettingActivity = DjmSettingActivity.instance;
                    if (djmSettingActivity != null) {
                        djmSettingActivity.messageHandler.sendEmptyMessage(393233);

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
                // Clears the marker flag and the stored device id and software version, so no
                // value from the lost device remains.
                AppState.markerReceived = false;
                SharedPrefs.put("device_id", "");
                SharedPrefs.put("software_version", "");


                // Case 393232 stops a running session, which saves its record, before calling
                // resetViews.
                handler.sendEmptyMessage(393232);
                try {
                    DjmSettingActivity djmSettingActivity = DjmSettingActivity.instance;
                    if (djmSettingActivity != null) {
                        djmSettingActivity.messageHandler.sendEmptyMessage(393232);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onResponse(byte[] data) {


                try {
                    String packetHex = HexUtil.bytesToHex(data).trim().replace(" ", "");

                    // Any packet that contains this hex sequence sets the flag. Only onDisconnect
                    // clears it.
                    if (packetHex.contains("55504752")) {
                        AppState.markerReceived = true;
                    }

                    Logger.log("test", HexUtil.bytesToHex(data) + "----onrespone");
                    // Each raw packet also goes to UpdateMcuUtil before frame parsing. Its
                    // exceptions are caught, so frame parsing below still runs.
                    UpdateMcuUtil.getInstance().onDataReceivedFromBLE(data);

                } catch (Exception e) {
                    e.printStackTrace();
                }

                String hex = HexUtil.bytesToHex(data).trim();
                Logger.log("TAG", "  收到蓝牙消息  " + hex);
                hex = hex.replace(" ", "");


                try {

                    // Each "55AA" starts a frame, so splitting on it gives one segment per frame.
                    // The limit -1 keeps trailing empty segments: a packet ending in "55AA" ends
                    // with an empty one, the start of a frame still to come.
                    if (hex.contains("55AA")) {
                        String[] strs = hex.split("55AA", -1);

                        if (strs.length > 0) {


                            String firstPiece = strs[0];


                            // data before the first header completes the previously buffered frame
                            if (!TextUtils.isEmpty(firstPiece)) {
                                // Example: oldHex "0102" and packet "030455AA0607" give strs
                                // ["0304", "0607"]. joined is "55AA01020304", which splits into
                                // ["", "01020304"] and is parsed as "55AA01020304". The loop then
                                // parses "55AA0607". If nothing is buffered, data before the first
                                // header is still parsed on its own as a frame.
                                String joined = "55AA" + oldHex + firstPiece;
                                oldHex = "";
                                Logger.log("TAG", "拼接起来的数据 ------ " + joined);
                                // Length 2 means the buffered data held no header of its own.
                                // Length 3 means it held one, which gives two frames. A joined
                                // string with more headers than that is not parsed at all.
                                String[] joinedPieces = joined.split("55AA");
                                if (joinedPieces.length == 2) {
                                    Dm1ResponseParser.handleResponse("55AA" + joinedPieces[1]);
                                } else if (joinedPieces.length == 3) {
                                    Dm1ResponseParser.handleResponse("55AA" + joinedPieces[1]);
                                    Dm1ResponseParser.handleResponse("55AA" + joinedPieces[2]);
                                }

                            }

                            // Every segment after a header goes to the parser, the last one
                            // included. Whether the last one is also buffered is decided below.
                            for (int i = 1; i < strs.length; i++) {
                                String str = strs[i];
                                Logger.log("strs[" +i + "]", str);
                                Dm1ResponseParser.handleResponse("55AA" + str);
                            }

                            // keep an incomplete last frame for the next packet
                            String hexData = "55AA" + strs[strs.length - 1];
                            // Only a last segment that FrameChecker rejects is buffered. It is
                            // stored without its header, because the rebuild above puts "55AA"
                            // back in front. A whole one leaves nothing buffered.
                            if (!FrameChecker.isComplete(hexData)) {
                                oldHex = strs[strs.length - 1];
                            } else {
                                oldHex = "";
                            }

                        }

                    } else {
                        // A packet with no header is a continuation. Example: oldHex "0102" and
                        // packet "0304" are checked as "55AA01020304", parsed once FrameChecker
                        // accepts it, and the buffer is emptied after that.
                        oldHex += hex;
                        String hexData = "55AA" + oldHex;

                        //处理信息
                        if (FrameChecker.isComplete(hexData)) {
                            Dm1ResponseParser.handleResponse(hexData);
                            oldHex = "";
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
    public void onCheckPermissions(Context context) {
        checkPermissionsAndVerify(context);
    }

    @Override
    public void keepScreenOn() {
        super.keepScreenOn();
        ScreenHelper.setKeepScreenOn(this, true);
    }


    /**
     * The timer starts before initBle creates bleClient, so early ticks can arrive first. The tick
     * only reaches bleClient through sendHex, and writeBytes checks it for null.
     */
    @Override
    public void initEvents() {
        super.initEvents();

        BleConnectHelper.setOnConnectListener(this);

        AppState.operationPending = false;


        // Stored records are synced when the screen opens and again in onDestroy.
        RecordStore.syncRecords(this);


        if (AppState.defaultTimeEnabled) {
            // 30 * 60 = 1800 seconds, the same value onVerifyResult stores when the status is 0.
            remainingTime = 30 * 60;
        } else {
            remainingTime = 0;
        }
        updateTimeText();
        updateProgress();
        startTimer();

        elapsedTime = 0;
        operationRecord = new DjmOperationRecord();
        powerPoints = new ArrayList<>();

        initBle();
    }

    /**
     * Runs from handler case 393235 and relies on initBle having created bleClient.
     */
    @Override
    public void restartScan() {
        bleClient.startScan();
    }


    @Override
    public void initData() {
        super.initData();

        // Registered here and unregistered in onDestroy.
        EventBus.getInstance().register(this);


        exitText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Exit sends the stop command and runs stopTherapy whether or not a session is
                // running, so the record is updated with the current time and points. With time
                // left ExitDialog asks first, otherwise the screen closes.
                DjmDm1MainActivity.this.sendHex(Dm1Commands.stopCommandAlt);
                stopTherapy();


                if (remainingTime > 0) {
                    ExitDialog.show(DjmDm1MainActivity.this);
                } else {
                    finish();
                }
            }
        });

        moreText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                Intent intent = new Intent(DjmDm1MainActivity.this, DjmSettingActivity.class);
                startActivity(intent);


            }
        });
        strengthAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!bleClient.isConnected()) {
                    ToastUtil.show(DjmDm1MainActivity.this, getString(R.string.Bluetooth_unconnected_tips));
                    return;
                }


                // Power changes only while running. Example: at level 3, add makes 4, which is
                // clamped back to 3 with a toast, and level 3 is still sent again.
                if (running) {

                    powerLevel++;
                    if (powerLevel > 3) {
                        powerLevel = 3;
                        ToastUtil.show(DjmDm1MainActivity.this, getString(R.string.It_is_already_the_maximum_value));
                    }

                    //更新ui
                    updateProgress();
                    sendPowerCommand();

                    return;
                }

                ToastUtil.show(DjmDm1MainActivity.this, getString(R.string.Please_adjust_after_starting));

            }
        });
        strengthSub.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!bleClient.isConnected()) {
                    ToastUtil.show(DjmDm1MainActivity.this, getString(R.string.Bluetooth_unconnected_tips));
                    return;
                }
                if (running) {


                    // At level 0, sub keeps 0 and still sends the command, with no toast.
                    powerLevel--;
                    if (powerLevel < 0) {
                        powerLevel = 0;

                    }

                    //更新ui
                    updateProgress();
                    sendPowerCommand();

                    return;
                }
                ToastUtil.show(DjmDm1MainActivity.this, getString(R.string.Please_adjust_after_starting));

            }
        });
        startImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // When connected and running, a click stops the session at once. With time left,
                // the click only sends the start command. startTherapy itself runs in handler case
                // 393217.
                if (bleClient.isConnected()) {
                    if (running) {
                        DjmDm1MainActivity.this.sendHex(Dm1Commands.stopCommandAlt);
                        stopTherapy();

                        return;
                    } else {
                        if (remainingTime > 0) {
                            DjmDm1MainActivity.this.sendHex(Dm1Commands.startCommandAlt);
                            return;
                        } else {


                            // With no time left, repeated fast clicks are dropped before
                            // applyLocale runs.
                            if (ClickGuard.isFastClick()) {
                                return;
                            }

                            applyLocale(DjmDm1MainActivity.this);


                        }
                    }
                } else {
                    // When not connected, a scan in progress only shows a toast. Otherwise the
                    // connect dialog opens.
                    if (bleClient.isScanning()) {
                        ToastUtil.show(DjmDm1MainActivity.this, getString(R.string.connecting));
                        return;
                    } else {


                        BleConnectHelper.show(DjmDm1MainActivity.this);

                    }


                }


            }
        });

    }


    /**
     * Example: if the last point is (12, 2), a call at second 12 with level 2 adds nothing, but
     * level 3 adds (12, 3). One second can therefore hold two points with different levels.
     */
    private void addPowerPoint() {

        // skip duplicates of the last recorded point
        if (powerPoints.size() >= 1) {
            if (powerLevel == powerPoints.get(powerPoints.size() - 1).getY()
                    && elapsedTime == powerPoints.get(powerPoints.size() - 1).getX()) {
                return;
            }
        }

        Points points = new Points();
        points.setX(elapsedTime);
        points.setY(powerLevel);
        powerPoints.add(points);

    }

    /**
     * The level becomes two upper-case hex digits. Example: level 3 gives "3", padded to "03", so
     * the payload is "06 00 21 31 02 0603". FrameChecker.buildFrame turns the payload into the
     * frame that is sent. A point is recorded only while running.
     */
    private void sendPowerCommand() {


        try {
            int level = powerLevel;
            String levelStr = "00";


            try {
                levelStr = Integer.toHexString(level).toUpperCase();
            } catch (Exception e) {
                e.printStackTrace();
            }

            String hex = "06 00 21 31 02 06";
            if (levelStr.length() == 1) {
                hex = hex + "0" + levelStr;
            } else {
                hex = hex + levelStr;
            }

            String command = FrameChecker.buildFrame(hex);
            sendHex(command);

            if (running) {
                addPowerPoint();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void initPreData() {
        super.initPreData();

        // instance is set before any view is bound, so onDisconnect can show the connect dialog
        // from this point on.
        instance = this;

        bgImage = findViewById(R.id.djm_dm1_operation_iv_bg);
        exitText = findViewById(R.id.djm_dm1_operation_tv_exit_order);
        titleCode = findViewById(R.id.djm_dm1_operation_tv_title_code);
        deviceIcon = findViewById(R.id.djm_dm1_operation_iv_device_icon);
        timeText = findViewById(R.id.djm_dm1_operation_tv_time);
        moreText = findViewById(R.id.djm_dm1_operation_tv_title_more);
        startImage = findViewById(R.id.djm_dm1_operation_iv_start);
        gearProgress = findViewById(R.id.djm_dm1_main_progressbar_gear);
        strengthAdd = findViewById(R.id.djm_dm1_operation_iv_strength_add);
        strengthSub = findViewById(R.id.djm_dm1_operation_iv_strength_sub);

        resetViews();


        try {
            String deviceCode = SharedPrefs.get("device_code");
            // Only this exact device code posts 393240, which swaps the device icon and the title
            // text.
            if ("DHJ01-3".equals(deviceCode)) {
                handler.sendEmptyMessage(393240);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * The pool has ten threads, but the task only posts message 1110. All tick work therefore runs
     * on the main thread, with the first tick one second after start.
     */
    private void startTimer() {

        timer = Executors.newScheduledThreadPool(10);
        timer.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                handler.sendEmptyMessage(1110);
            }
        }, 1, 1, TimeUnit.SECONDS);


    }

    /**
     * A new record is saved only while record_isupload is "false", which case 393234 sets. It then
     * becomes "true", so a later restart in the same session only updates the record through
     * stopTherapy and tickRecord. The saved record holds the elapsed time, a millisecond
     * timestamp, the power level and the points as JSON.
     */
    private void startTherapy() {
        startImage.setBackgroundResource(R.drawable.btn_stop_sel);
        running = true;
        addPowerPoint();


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
            operationRecord.setPower(String.valueOf(powerLevel));
            Gson gson = new Gson();
            String json = gson.toJson(powerPoints);
            operationRecord.setPowerRecord(json);
            operationRecord.setDeviceid(SharedPrefs.get("device_id"));
            operationRecord.setDevicecode(SharedPrefs.get("device_code"));

            /**
             * 存储开始记录
             */
            RecordStore.saveRecord(this, operationRecord);

            SharedPrefs.put("record_isupload", "true");
        }


    }

    /**
     * Adds a final point and writes record_cid, elapsed time, power level and points into the
     * record through RecordStore.updateRecord. It then turns the button back to start and clears
     * running. It does all this even when no session is running, as onDestroy and the exit button
     * call it without checking.
     */
    private void stopTherapy() {
        addPowerPoint();
        operationRecord.setCid(SharedPrefs.get("record_cid"));
        operationRecord.setTime(String.valueOf(elapsedTime));
        operationRecord.setPower(String.valueOf(powerLevel));
        Gson gson = new Gson();
        String json = gson.toJson(powerPoints);
        operationRecord.setPowerRecord(json);


        RecordStore.updateRecord(DjmDm1MainActivity.this, operationRecord);


        startImage.setBackgroundResource(R.drawable.btn_start_sel);
        running = false;
    }


    private void updateProgress() {


        try {

            // Levels 0..3 map to progress 0, 10, 20 and 30.
            int gearNumber = powerLevel * 10;
            gearProgress.setProgress(gearNumber);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateTimeText() {
        // remainingTime is in seconds and TimeFormatter formats it for display.
        timeText.setText(TimeFormatter.format(remainingTime));
    }

    private void resetViews() {
    }

    private void resetSession() {


    }

    /**
     * Each call queues the write on the command thread, so calls reach writeBytes in call order.
     * Spaces are stripped first, so a command may mix spaced and unspaced hex.
     */
    public void sendHex(final String hex) {

        try {
            commandWriter.execute(new Runnable() {
                @Override
                @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
                public void run() {


                    // Example: "06 00 21" becomes "060021" before hexToBytes.
                    String cleanHex = hex.replace(" ", "");

                    Logger.log("写入串口数据", cleanHex);
                    byte[] sendBytes = HexUtil.hexToBytes(cleanHex);

                    writeBytes(sendBytes);

                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * synchronized plus the 80 ms sleep keeps every write at least 80 ms after the previous one
     * finished.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    private synchronized void writeBytes(byte[] bytes) {


        try {
            // An interrupt, such as one during shutdown, only cuts the wait short. The write below
            // is still attempted.
            Thread.sleep(80);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        try {
            if (bleClient != null) {
                bleClient.writeData(bytes);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Runs once per tick that had time left.
     */
    private void tickRecord() {
        Logger.log("TAG", "typeTime------" + tickCount);

        tickCount++;

        // periodically persist the running record
        if (tickCount % 20 == 0) {


            // Under 20 seconds left the periodic update is skipped. The stop at zero writes the
            // record then.
            if (remainingTime < 20) {
                return;
            }

            operationRecord.setCid(SharedPrefs.get("record_cid"));
            operationRecord.setTime(String.valueOf(elapsedTime));
            Gson gson = new Gson();
            String json = gson.toJson(powerPoints);
            operationRecord.setPowerRecord(json);

            RecordStore.updateRecord(DjmDm1MainActivity.this, operationRecord);

        }
    }

    /**
     * Built on the main looper, so every case runs on the UI thread, whether it was posted from
     * the timer thread, BLE callbacks or onVerifyResult.
     */
    public Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case 1110:

                    if (running) {

                        if (remainingTime > 0) {
                            // The test uses elapsedTime before the increment, so the sound plays
                            // at seconds 0, 3, 6 and so on, which is every third tick.
                            if (elapsedTime % 3 == 0) {
                                try {
                                    BaseApplication.soundPool.play(BaseApplication.workingSoundId, 1, 1, 0, 0, 1);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                            elapsedTime++;
                            remainingTime--;

                            tickRecord();

                            updateTimeText();
                        }

                    }
                    // This check runs on every tick, but it acts only when a session is running.
                    // It then sends stop, closes the record, shows a toast and marks the record
                    // complete.
                    if (remainingTime <= 0) {
                        if (running) {


                            DjmDm1MainActivity.this.sendHex(Dm1Commands.stopCommandAlt);

                            stopTherapy();


                            ToastUtil.show(DjmDm1MainActivity.this, getString(R.string.the_physical_therapy_has_been_completed));


                            RecordStore.completeRecord(DjmDm1MainActivity.this, operationRecord);

                        }
                    }


                    break;

                // Starts the session and sends the current power level to the device. The message
                // is ignored if a session is already running.
                case 393217:
                    if (!running) {
                        startTherapy();
                        sendPowerCommand();

                    }
                    break;
                // Stops the local session only, with no stop command sent to the device.
                case 393221:
                    if (running) {
                        stopTherapy();
                    }
                    break;
                // Redraws the bar from powerLevel and records a point while running.
                case 393222:
                    updateProgress();


                    //将当前的状态记录到图标
                    if (running) {
                        addPowerPoint();
                    }
                    break;
                case 393232:
                    if (running) {
                        stopTherapy();
                    }
                    resetViews();

                    break;
                case 393233:
                    resetSession();
                    break;
                // This opens a new session. Clearing record_isupload makes the next startTherapy
                // save a fresh record once. remaining_time must hold a decimal integer here (empty
                // is no time), or parseInt throws on the main thread.
                case 393234:
                    //启动f开始计时并记录，但不发送启动
                    Logger.log("TAG", "remaining_time" + "   ------ SharedHelper -----  " + SharedPrefs.get("remaining_time"));
                    String remaining = SharedPrefs.get("remaining_time");
                    remainingTime = TextUtils.isEmpty(remaining) ? 0 : Integer.parseInt(remaining);
                    updateTimeText();


                    SharedPrefs.put("record_isupload", "false");
                    SharedPrefs.put("record_cid", ""); // no record of this session on the server yet
                    // Clears the elapsed time and replaces the record and points, so nothing from
                    // the previous session carries into the new one.
                    elapsedTime = 0;
                    operationRecord = new DjmOperationRecord();
                    powerPoints = new ArrayList<>();

                    break;

                case 393240:
                    try {
                        deviceIcon.setImageResource(R.drawable.djm_dhj013_device_image);
                        titleCode.setText("DHJ01-3");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    break;

                case 393235:
                    restartScan();
                    break;

            }

        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request 0x10 with result 0x11 counts as verification status 1, which posts 393234
        // without changing the stored remaining_time.
        if (requestCode == 0x10) {
            if (resultCode == 0x11) {
                onVerifyResult(1);
            }
        }
    }

    @Override
    public void onBackPressed() {


        // Same choice as the exit button, but no stop command is sent here.
        if (remainingTime > 0) {
            ExitDialog.show(this);
        } else {

            finish();

        }

    }


    @Override
    protected void onDestroy() {

        try {
            // All cleanup shares one try, so an exception in an early step skips the later ones,
            // while super.onDestroy always runs.
            stopTherapy();
            RecordStore.syncRecords(this);
            ExitDialog.dismiss();
            LoadingDialog.dismiss();
            BleConnectHelper.dismiss();
            try {
                // Waits up to one second for queued commands to be written before the BLE client
                // is closed.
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
            if (timer != null) {
                timer.shutdown();
                timer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Codes 1911 and 2184 both restart scanning when permission is granted. They differ only
        // in the toast shown on denial.
        switch (requestCode) {
            case 1911:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    bleClient.startScan();

                } else {

                    ToastUtil.show(this, getString(R.string.please_open_bluetooth_permission));
                    //请打开蓝牙权限
                }
                break;
            case 2184:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    bleClient.startScan();
                } else {
                    ToastUtil.show(this, getString(R.string.no_location_permissions));
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }


    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);


        // TRIM_MEMORY_UI_HIDDEN comes when the app's UI is no longer visible. A running session is
        // stopped then only if AppState.stopOnBackground is set.
        if (level == TRIM_MEMORY_UI_HIDDEN) {

            if (AppState.stopOnBackground) {
                if (running) {
                    sendHex(Dm1Commands.stopCommandAlt);
                    stopTherapy();
                }
            }

        }

    }

    @Override
    protected void onVerifyResult(int status) {
        super.onVerifyResult(status);


        // Status 0 stores 1800 seconds. Every status then posts 393234, which opens a new session
        // with whatever remaining_time is stored.
        if (status == 0) {

            SharedPrefs.put("remaining_time", "1800");
        }

        handler.sendEmptyMessage(393234);
    }
}
