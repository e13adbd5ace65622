/*
 * Runs a timed Bluetooth session with one device: it connects through BleClient, turns incoming
 * byte chunks back into 55AA-prefixed hex frames for FrameDispatcher, and counts the paid time
 * down while recording temperature and power curves. Nearly all state changes go through
 * messageHandler on the main looper: a once-a-second tick (1110) drives the countdown, and
 * numbered messages start, stop, reset or reload a session. The state they share includes running,
 * remainingTime, elapsedTime, power, temperature, operationRecord and the two point lists.
 * Outgoing commands are queued on one single-thread executor and spaced by a sleep. A server check
 * (checkConnectLimit) stores the remaining time in SharedPrefs, and message 393234 then loads it
 * and creates a fresh record. The record objects must exist before startSession, stopSession or
 * the tick touch them; initEvents creates them first.
 */
package com.dj.djmhome.ui.mrq1h.activity;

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
import com.dj.djmhome.ui.bean.CheckDeviceCountBean;
import com.dj.djmhome.ui.bean.ConnectCheckDevString;
import com.dj.djmhome.ui.login.LoginActivity;
import com.dj.djmhome.ui.record.bean.DjmOperationRecord;
import com.dj.djmhome.ui.record.bean.Points;
import com.dj.djmhome.ui.setting.activity.DjmSettingActivity;
import com.dj.djmhome.update.UpdateMcuUtil;
import com.google.gson.Gson;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;

import protocol.FrameDispatcher;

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

import error.ErrorMessageFormatter;

import state.AppState;

/**
 * As an EventBus listener and a BleConnectHelper connect listener, the activity is registered in
 * initData and initEvents and unregistered from EventBus in onDestroy.
 */
public class DjmMrq1hMainActivity extends BaseDjmActivity implements EventBus.EventListener, BleConnectHelper.OnConnectListener {

    /**
     *本界面的实例
     */
    public static DjmMrq1hMainActivity instance;

    /**
     *界面各个控件
     */
    public ImageView backgroundView;
    /**
     * All views are looked up in initPreData; the handler, the click listeners and the update
     * helpers use them directly, with no null checks.
     */
    public TextView  exitOrderText;
    public TextView  titleCodeText;
    public TextView  timeText;
    public ImageView temperatureIcon;
    public TextView temperatureText;
    public TextView moreText;
    public ImageView startButton;
    public ProgressBar gearProgress;
    public ImageView strengthAddButton;
    public ImageView strengthSubButton;

    /**
     *用于操作蓝牙
     */
    public BleClient bleClient;

    /**
     * 用于存储记录数据
     */
    public DjmOperationRecord operationRecord;

    /**
     * 是否正在工作
     */
    private boolean running = false;
    /**
     * 用于计时器计时
     */
    private ScheduledExecutorService timerExecutor;
    /** Writes the commands one at a time, in the order they are sent. */
    private final ExecutorService commandWriter = Executors.newSingleThreadExecutor();

    /**
     *用于接收数据
     */
    String pendingData = "";


    public String recordId = null;

    /**
     * 每隔1秒自加一次
     */
    public int elapsedTime = 0;

    /**
     * 储存温度和功率曲线的数据
     */
    public ArrayList<Points> temperatureRecords = null;
    /**
     * Each list holds (elapsedTime, value) points. Both start null, are created in initEvents and
     * are replaced on message 393234. Points are added at session start and stop and, while
     * running, whenever power or temperature changes.
     */
    public ArrayList<Points> powerRecords = null;

    /**
     *记录当前温度值
     */
    public int temperature = 25;

    /**
     *记录当前剩余时间秒数
     */
    public int remainingTime = 0;

    /**
     *每隔一秒进行自增，每20次更新一次记录数据
     */
    private int recordTickCount = 0;

    public int idleCounter = 0;

    /**
     *当前输出强度0-10P
     */
    public int power = 0;

    /**
     *更新UI计时器任务的Handler
     */
    public Handler messageHandler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            // 1110 is the tick that startTimer posts every second. It does nothing unless a
            // session is running.
            if (msg.what == 1110) {

                if (running) {
                    // The countdown lowers remainingTime by one per tick and raises elapsedTime by
                    // one. Example: remainingTime 2700 lasts 2700 ticks, which is 45 minutes.
                    if (remainingTime > 0) {

                        // The test runs before elapsedTime is incremented, so the sound plays on
                        // the ticks where elapsedTime is 0, 3, 6 and so on: once every third
                        // second.
                        if (elapsedTime % 3 == 0) {
                            try{
                                BaseApplication.soundPool.play(BaseApplication.workingSoundId, 1, 1, 0, 0, 1);
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }

                        elapsedTime++;
                        remainingTime--;
                        saveRecordPeriodically();
                        updateTimeText();
                    }

                    // This is a separate check rather than an else, so the tick that reaches zero
                    // ends the session at once. A session that starts with no time left also ends
                    // on its first tick.
                    if (remainingTime <= 0){
                        // The frame sent here is the one the start button sends before
                        // stopSession. stopSession writes the final record state, and
                        // completeRecord then runs on that state.
                        sendCommand("55 AA 06 00 11 31 02 02 00 5F 2F");//time is finished ,send stop command
                        stopSession();
                        ToastUtil.show(DjmMrq1hMainActivity.this,getString(R.string.the_physical_therapy_has_been_completed));
                        RecordStore.completeRecord(DjmMrq1hMainActivity.this, operationRecord);
                    }

                }
            }else if (msg.what == 393217){//工作
                // 393217 starts a session only if none is running, then sends the current power
                // level. The power point it adds is skipped, because startSession has just added
                // one with the same second and value.
                if (!running){
                    startSession();
                    sendPowerCommand();
                }
            }else if (msg.what == 393221){//完成
                if (running){
                    stopSession();
                }
            }else if (msg.what == 393222){//功率改变
                // 393222 refreshes the gear bar from power. While running, it also adds a power
                // point unless the last point has the same second and value.
                updateGearProgress();
                if (running){
                    addPowerPoint();
                }
            }else if (msg.what == 393225){//温度改变
                temperatureText.setText(temperature + "℃");
                // Below 40 the normal icon is shown. At 40 or 41 the warm icon and the optimum
                // toast appear. From 42 up the warm icon stays, and the high-temperature toast
                // appears only at exactly 42. Example: 45 shows the warm icon with no toast.
                if (temperature >= 40) {
                    temperatureIcon.setImageResource(R.drawable.android_temperature_warming);
                    if(temperature >= 42 ) {
                        if (temperature == 42){
                            ToastUtil.show(DjmMrq1hMainActivity.this, getString(R.string.High_Temperature));
                        }
                    }else{
                        ToastUtil.show(DjmMrq1hMainActivity.this,getString(R.string.Optimum_Temperature));
                    }
                }else{
                    temperatureIcon.setImageResource(R.drawable.android_temperature_nor);
                }
                if (running) {
                    addTemperaturePoint();
                }
            }else if(msg.what == 393232){
                if(running){
                    stopSession();
                }
                resetDisplay();
            }else if(msg.what == 393233){
                // 393233 comes from onConnected. With no time left, the server is asked with the
                // direct flag off, so a zero count leaves everything as it is.
                resetRecordState();
                if(remainingTime <= 0) {
                    checkConnectLimit(false);
                }
            }else if(msg.what == 393234){
                Logger.log("TAG", "remaining_time   ------ SharedHelper -----  " + SharedPrefs.get("remaining_time"));
                // remaining_time must hold an integer string here, because parseInt throws on a
                // non-numeric value; empty (a verification that stores none) is no time. It is
                // written by checkConnectLimit or onVerifyResult before this message is sent.
                String remaining = SharedPrefs.get("remaining_time");
                remainingTime = TextUtils.isEmpty(remaining) ? 0 : Integer.parseInt(remaining);
                updateTimeText();
                // Marks a new session. startSession writes the new record once while this flag is
                // "false", then sets it to "true".
                SharedPrefs.put("record_isupload", "false");
                SharedPrefs.put("record_cid", ""); // no record of this session on the server yet
                elapsedTime = 0;
                // Replaces the record and the curves, so a later startSession saves a new record
                // instead of updating the previous one.
                operationRecord = new DjmOperationRecord();
                temperatureRecords = new ArrayList<>();
                powerRecords = new ArrayList<>();
            }else if(msg.what == 393235){
                // 393235 only restarts the BLE scan.
                restartScan();
            }
        }
    };

    private void resetDisplay() {}

    private void resetRecordState() {}

    /**
     *检测是否超过连接限制，并打开连接的情况
     */
    private void checkConnectLimit(boolean isDirectlyConnect)
    {
        // Every server check shows the loading dialog. Both callbacks dismiss it, or the missing
        // token or device id does.
        LoadingDialog.show(this, "");
        // device_id is set in onConnected and cleared in onDisconnect, so without a connection the
        // check ends here and the dialog is dismissed.
        String token = SharedPrefs.get("token");
        String deivce_code = SharedPrefs.get("device_id");
        if (TextUtils.isEmpty(token) || TextUtils.isEmpty(deivce_code)) {
            LoadingDialog.dismiss();
            return;
        }
        Logger.debug("----------------------------- connectCheckDev");
        String url = "https://api.device-service.example/openapi/device/getConLimitNum";
        // Posts the device id as JSON with the token header. Reads, writes and connects each time
        // out after 8 seconds.
        OkHttpUtils
                .postString()
                .url(url)
                .mediaType(MediaType.parse("application/json;charset=utf-8"))
                .addHeader("token", token)
                .addHeader("Accept-Language", "0")
                .content(new Gson().toJson(new ConnectCheckDevString(deivce_code)))
                .build()
                .readTimeOut(8 * 1000)
                .writeTimeOut(8 * 1000)
                .connTimeOut(8 * 1000)
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int i) {
                        LoadingDialog.dismiss();
                        // A timeout gets its own message. Every other failure gets the
                        // server-exception message.
                        if (e instanceof SocketTimeoutException) {
                            ToastUtil.show(DjmMrq1hMainActivity.this, getString(R.string.djm_renew_connection_timed_out));
                        } else {
                            ToastUtil.show(DjmMrq1hMainActivity.this, getString(R.string.djm_renew_server_exception));
                        }
                    }

                    @Override
                    public void onResponse(String response, int i) {
                        LoadingDialog.dismiss();
                        Logger.log("checkDeviceCount", " ------------------ onResponse:" + response);
                        try {
                            CheckDeviceCountBean bean = new Gson().fromJson(response, CheckDeviceCountBean.class);
                            // Code "0" is success. A missing or empty availNumber counts as 0, and
                            // a non-numeric one throws into the outer catch.
                            if ("0".equals(bean.getCode())) {
                                //成功
                                String avail_number = bean.getData().getAvailNumber();
                                int count = 0;
                                if (!TextUtils.isEmpty(avail_number)) {
                                    count = Integer.parseInt(avail_number);
                                }
                                // With a positive count, the server's remaining time and
                                // consumable values are stored as received, and 393234 loads
                                // remaining_time into the countdown. Example: a remaintime of
                                // "1800" becomes a 30:00 countdown, if TimeFormatter shows minutes
                                // and seconds.
                                if (count > 0) {
                                    //打开连接
                                    SharedPrefs.put("remaining_time",bean.getData().getRemaintime());
                                    // startSession copies verification into the record's order
                                    // number.
                                    SharedPrefs.put("verification","test");
                                    SharedPrefs.put("consumable_number",bean.getData().getConsumableNumber());
                                    SharedPrefs.put("consumable_number_code", bean.getData().getConsumabletypeNum());
                                    messageHandler.sendEmptyMessage(393234);
                                } else if(isDirectlyConnect) {
                                    applyLocale(DjmMrq1hMainActivity.this);
                                }
                            }else if("-1001".equals(bean.getCode())){
                                try{
                                    ToastUtil.show(DjmMrq1hMainActivity.this,ErrorMessageFormatter.format(DjmMrq1hMainActivity.this,bean.getCode(),bean.getMsg()));
                                    startActivity(new Intent(DjmMrq1hMainActivity.this,LoginActivity.class));
                                    sendCommand("55 AA 06 00 11 31 02 02 00 5F 2F");
                                    stopSession();
                                    finish();
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                            }else  if (isDirectlyConnect) {
                                applyLocale(DjmMrq1hMainActivity.this);
                            }
                        } catch (Exception exception) {
                            exception.printStackTrace();
                            if (isDirectlyConnect) {
                                applyLocale(DjmMrq1hMainActivity.this);
                            }
                        }
                    }
                });
    }

    /**
     * 仅当数据与上一个点不同时才添加新的点
     */
    private void addPowerPoint(){
        // Only an exact repeat of the last point is skipped: the same second and the same value.
        // Example: if the last point is (5,3), power 3 at second 5 is skipped, but power 4 at
        // second 5 or power 3 at second 6 is added. powerRecords must not be null.
        if(powerRecords.size() >= 1){
            if (power == powerRecords.get(powerRecords.size() - 1).getY() && elapsedTime == powerRecords.get(powerRecords.size() - 1).getX()){
                return;
            }
        }

        Points point = new Points();
        point.setX(elapsedTime);
        point.setY(power);
        powerRecords.add(point);
    }

    private void addTemperaturePoint(){
        if(temperatureRecords.size() >= 1){
            // Uses the same rule as addPowerPoint: a point is skipped only when both its second
            // and its temperature equal the last point's.
            if (temperature == temperatureRecords.get(temperatureRecords.size() - 1).getY() && elapsedTime == temperatureRecords.get(temperatureRecords.size() - 1).getX()){
                return;
            }
        }

        Points point = new Points();
        point.setX(elapsedTime);
        point.setY(temperature);
        temperatureRecords.add(point);
    }

    private void sendPowerCommand() {
        try {
            // Power becomes upper-case hex padded to two digits: 3 gives "03" and 10 gives "0A".
            // It is appended to a fixed payload and passed to FrameChecker.buildFrame.
            String hex_str = "00";
            try {
                hex_str = Integer.toHexString(power).toUpperCase();
            } catch (Exception e) {
                e.printStackTrace();
            }
            sendCommand(FrameChecker.buildFrame("06 00 11 31 02 05" + (hex_str.length() == 1 ? "0" + hex_str : hex_str)));
            if (running) {
                addPowerPoint();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 更新档位进度条
     */
    private void updateGearProgress() {
        try {
            // Progress is ten times the power, so power 7 sets the bar to 70.
            gearProgress.setProgress(power * 10);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 只是更新即可
     */
    private void updateTimeText() {
        timeText.setText(TimeFormatter.format(remainingTime));
    }

    /**
     * 使用线程池启动每秒一次的计时器
     */
    private void startTimer() {

        // Posts tick 1110 every second, starting one second from now. The work runs in
        // handleMessage on the main looper, not on the executor thread. initEvents is the only
        // caller, so one timer exists per screen.
        timerExecutor = Executors.newScheduledThreadPool(10);
        timerExecutor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                messageHandler.sendEmptyMessage(1110);
            }
        }, 1, 1, TimeUnit.SECONDS);
    }

    /**
     * 开始干活
     */
    private void startSession() {
        startButton.setBackgroundResource(R.drawable.btn_stop_sel);
        // The opening points are added at the current second before the record is filled, so the
        // saved curves always hold at least one point each.
        running = true;
        addPowerPoint();
        addTemperaturePoint();

        // Only the first start after message 393234 creates and saves a record. Later starts in
        // the same session skip this block, and stopSession and the periodic save update that
        // record.
        if("false".equalsIgnoreCase(SharedPrefs.get("record_isupload"))){
            operationRecord.setCustomerID(SharedPrefs.get("client_id"));
            operationRecord.setOrdernumber(SharedPrefs.get("verification"));
            operationRecord.setOptionname(SharedPrefs.get("op_name"));
            operationRecord.setOpid(SharedPrefs.get("opid"));
            operationRecord.setClientname(SharedPrefs.get("client_name"));
            operationRecord.setShopid(SharedPrefs.get("shopid"));
            operationRecord.setNumber(SharedPrefs.get("consumable_number"));
            operationRecord.setTime(String.valueOf(elapsedTime));
            operationRecord.setDate(String.valueOf(System.currentTimeMillis()));
            operationRecord.setTemperature(String.valueOf(temperature));
            operationRecord.setPower(String.valueOf(power));
            operationRecord.setTemperatureRecord(new Gson().toJson(temperatureRecords));
            operationRecord.setPowerRecord(new Gson().toJson(powerRecords));
            operationRecord.setDeviceid(SharedPrefs.get("device_id"));
            operationRecord.setDevicecode(SharedPrefs.get("device_code"));
            RecordStore.saveRecord(this, operationRecord);
            SharedPrefs.put("record_isupload", "true");
        }
    }

    /**
     * Callers include onDestroy, the exit button, disconnect and the -1001 path, whether or not a
     * session is running. Each call appends closing points and updates the record, so
     * operationRecord and both lists must not be null.
     */
    private void stopSession() {
        addPowerPoint();
        addTemperaturePoint();

        // The cid is read from prefs on every update and is empty after 393234 until some other
        // code stores one.
        operationRecord.setCid(SharedPrefs.get("record_cid"));
        operationRecord.setTime(String.valueOf(elapsedTime));
        operationRecord.setTemperature(String.valueOf(temperature));
        operationRecord.setPower(String.valueOf(power));
        operationRecord.setTemperatureRecord(new Gson().toJson(temperatureRecords));
        operationRecord.setPowerRecord(new Gson().toJson(powerRecords));
        RecordStore.updateRecord(this, operationRecord);
        startButton.setBackgroundResource(R.drawable.btn_start_sel);
        running = false;
    }

    /**
     * 每20次更新一次记录数据，而且仅当剩余的时间不少于20秒的时候
     */
    private void saveRecordPeriodically() {

        Logger.log("TAG","typeTime------" + recordTickCount);
        // recordTickCount counts countdown ticks across sessions and is never reset. A save happens every
        // 20th tick, unless fewer than 20 seconds remain. Example: tick 40 with 15 s left is
        // skipped, and stopSession writes the final state.
        recordTickCount++;
        if (recordTickCount % 20 == 0) {
            if (remainingTime < 20){
                return;
            }

            // Only the time and the two curves are refreshed here. The current temperature and
            // power fields are written by stopSession.
            operationRecord.setCid(SharedPrefs.get("record_cid"));
            operationRecord.setTime(String.valueOf(elapsedTime));
            operationRecord.setTemperatureRecord(new Gson().toJson(temperatureRecords));
            operationRecord.setPowerRecord(new Gson().toJson(powerRecords));
            RecordStore.updateRecord(this, operationRecord);
        }
    }

    /**
     * 写入蓝牙数据
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    private synchronized void writeBleData(byte[] data) {
        try {
            // Sleeps 80 ms before each write. The method is synchronized and is called only from
            // the commandWriter thread, so writes are at least 80 ms apart. Failures from
            // writeData are printed and dropped.
            Thread.sleep(10 * 8);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        try {
            if(bleClient!=null){
                bleClient.writeData(data);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 初始化蓝牙并连接
     */
    public void initBle() {
        // Each call builds a new BleClient that scans for the name stored as device_code.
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
                // device_id is the device address without colons, in upper case:
                // "12:34:56:ab:cd:ef" becomes "123456ABCDEF". checkConnectLimit sends this value
                // to the server.
                SharedPrefs.put("device_id",
                        bleClient.getDeviceAddress().replace(":", "").toUpperCase());
                ToastUtil.show(DjmMrq1hMainActivity.this, getString(R.string.Bluetooth_connection_success));
                // Message 393233 is handled before the three frames below, which are sent 500 ms
                // later.
                messageHandler.sendEmptyMessage(393233);
                messageHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // These three fixed frames are queued in this order on commandWriter, and
                        // each waits for the 80 ms sleep.
                        sendCommand("55 AA 05 00 11 33 02 18 17 F4");
                        sendCommand("55 AA 05 00 11 33 02 09 1B 34");
                        sendCommand("55 AA 05 00 11 33 02 06 1F 74");
                    }
                }, 500);

                messageHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The connection guide appears 1.5 seconds after the connection.
                        ConnectGuide.show(DjmMrq1hMainActivity.this);
                    }
                }, 1500);

                try{
                    //连接成功后需要通知设置界面同步更改UI
                    if(DjmSettingActivity.instance != null){
                        DjmSettingActivity.instance.messageHandler.sendEmptyMessage(393233);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onDisconnect() {
                // instance is null after onDestroy, so a disconnect that arrives late shows no
                // dialog.
                if (DjmMrq1hMainActivity.instance != null){
                    BleConnectHelper.show(DjmMrq1hMainActivity.instance);
                }               Logger.log("TAG", "---已断开");
                // Clearing device_id makes checkConnectLimit stop early until the next connection.
                AppState.upgradeResponse = false;
                SharedPrefs.put("device_id", "");
                SharedPrefs.put("software_version", "");
                messageHandler.sendEmptyMessage(393232);
                try{
                    //断开链接后需要通知设置界面同步更改UI
                    if(DjmSettingActivity.instance!=null){
                        DjmSettingActivity.instance.messageHandler.sendEmptyMessage(393232);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onResponse(byte[] data) {
                try {
                    // Spaces are removed and the whole chunk is searched for a fixed hex marker.
                    // When it is found, AppState.upgradeResponse is set, and onDisconnect clears
                    // it. Every chunk also goes to UpdateMcuUtil before the frame parsing below.
                    if(HexUtil.bytesToHex(data).trim().replace(" ","").contains("55504752"))
                    {
                        AppState.upgradeResponse = true;
                    }
                    // 增加处理mcu板升级代码
                    Logger.log("test", HexUtil.bytesToHex(data) + "----onrespone");
                    UpdateMcuUtil.getInstance().onDataReceivedFromBLE(data);
                }catch (Exception e) {
                    e.printStackTrace();
                }

                String dataStr = HexUtil.bytesToHex(data).trim();
                Logger.log("TAG","  收到蓝牙消息  " + dataStr);
                dataStr = dataStr.replace(" ","");
                try {
                    // Frames begin with 55AA. pendingData keeps the tail of a frame cut across
                    // chunks, without its 55AA prefix. Example: with pending "0500" and chunk
                    // "11AB55AA0600CD", the pieces are "11AB" and "0600CD". The first piece
                    // finishes the pending frame, and the second is dispatched as its own frame.
                    if (dataStr.contains("55AA")) {
                        // The limit -1 keeps trailing empty strings: a chunk ending in "55AA"
                        // leaves an empty last piece, the start of a frame still to come.
                        String[] strs = dataStr.split("55AA", -1);
                        if (strs.length > 0) {
                            // Text before the first 55AA belongs to the pending frame. The joined
                            // text is split again because it may hold one or two frames, and only
                            // those two counts are dispatched.
                            if (!TextUtils.isEmpty(strs[0])) {
                                String totalData = "55AA" + pendingData + strs[0];
                                pendingData = "";
                                Logger.log("TAG","拼接起来的数据 ------ " + totalData);

                                String[] splitStrs = totalData.split("55AA");//split成数组
                                if ( splitStrs.length == 2) {
                                    FrameDispatcher.dispatch("55AA" + splitStrs[1]);
                                } else if (splitStrs.length == 3) {
                                    FrameDispatcher.dispatch("55AA" + splitStrs[1]);
                                    FrameDispatcher.dispatch("55AA" + splitStrs[2]);
                                }
                            }
                            // Each piece after a 55AA is dispatched as a frame. The last piece is
                            // also kept in pendingData when FrameChecker finds it incomplete.
                            for (int i = 1; i < strs.length; i++) {
                                Logger.log("strs[" + i + "]", strs[i]);
                                FrameDispatcher.dispatch("55AA" + strs[i]);
                            }
                            //判断最后一个str是否能到组成一个完整的命令
                            if (!FrameChecker.isComplete("55AA" + strs[strs.length - 1])) {
                                pendingData = strs[strs.length - 1];
                            } else {
                                pendingData = "";
                            }
                        }
                    } else {
                        // A chunk with no 55AA continues the pending frame. The frame is
                        // dispatched and cleared once FrameChecker finds the prefixed text
                        // complete.
                        pendingData = pendingData + dataStr;
                        //判断pendingData是否能到组成一个完整的命令
                        String pendingDatatemp = "55AA" + pendingData;
                        if (FrameChecker.isComplete(pendingDatatemp)) {
                            FrameDispatcher.dispatch(pendingDatatemp);
                            pendingData = "";
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onScanOvertime() {
                // A scan timeout is only logged; the start button's path offers reconnection.
                Logger.log("TAG","---连接超时");
            }

        });
        bleClient.startScan();
    }

    /**
     * 写入串口数据
     */
    public void sendCommand(String command) {
        try {
            // The commands go out on one thread of their own, so the sleep in writeBleData never
            // blocks the main thread.
            commandWriter.execute(new Runnable() {
                @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
                @Override
                public void run() {
                    // The command text loses its spaces and is parsed as hex. Building the bytes
                    // and writing them both happen on the commandWriter thread, in the order the
                    // calls were queued.
                    String dataHex = command.replace(" ", "");
                    Logger.log("写入串口数据", dataHex);
                    byte[] data = HexUtil.hexToBytes(dataHex);
                    writeBleData(data);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 开始扫描蓝牙设备
     */
    @Override
    public void restartScan() {
        // Needs bleClient, which initBle creates.
        bleClient.startScan();
    }

    @Override
    public void onCheckPermissions(Context context) {
        checkPermissionsAndVerify(context);
    }

    @Override
    public int getLayoutId() {
        return R.layout.djm_mrq1h_activity_main;
    }

    @Override
    public void keepScreenOn() {
        super.keepScreenOn();
        // Keeps the screen awake during treatment by setting it through ScreenHelper as well as
        // the base class.
        ScreenHelper.setKeepScreenOn(this, true);
    }

    @Override
    public void initEvents() {
        super.initEvents();
        BleConnectHelper.setOnConnectListener(this);
        // Clears the shared state flag and syncs stored records before the session state is set
        // up.
        AppState.stateFlag = false;
        RecordStore.syncRecords(this);
        // In default-time mode the countdown starts at 15 minutes (900 s) without a server check.
        // Otherwise it starts at zero, and the first start asks the server.
        if(AppState.defaultTimeEnabled){
            remainingTime = 15 * 60;
        }else{
            remainingTime = 0;
        }

        updateTimeText();
        updateGearProgress();
        // The timer's first tick comes one second later. The tick touches operationRecord only
        // while running, which needs a session start after the objects below are created.
        startTimer();
        elapsedTime = 0;
        operationRecord = new DjmOperationRecord();
        temperatureRecords = new ArrayList<>();
        powerRecords = new ArrayList<>();
        //初始化蓝牙，启动扫描
        initBle();
    }

    @Override
    public void initData() {
        super.initData();
        // Registered here and unregistered in onDestroy.
        EventBus.getInstance().register(this);
        exitOrderText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the same frame as a user stop and closes the record before deciding. With
                // time left, the exit dialog asks; otherwise the screen finishes.
                sendCommand("55 AA 06 00 11 31 02 02 00 5F 2F");
                stopSession();
                if (remainingTime > 0){
                    ExitDialog.show(DjmMrq1hMainActivity.this);
                }else{
                    finish();
                }
            }
        });
        moreText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //settings
                startActivity(new Intent(DjmMrq1hMainActivity.this, DjmSettingActivity.class));
            }
        });
        strengthAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Changing power needs a connection and a running session. The upper clamp is 10:
                // a press at 10 makes 11, goes back to 10, shows the maximum toast, and still
                // re-sends level 10.
                if(bleClient.isConnected()) {
                    if(running){
                        power++;
                        if (power > 10) {
                            power = 10;
                            ToastUtil.show(DjmMrq1hMainActivity.this,getString(R.string.It_is_already_the_maximum_value));
                        }
                        updateGearProgress();
                        sendPowerCommand();
                    }else{
                        ToastUtil.show(DjmMrq1hMainActivity.this,getString(R.string.Please_adjust_after_starting));
                    }

                }else{
                    ToastUtil.show(DjmMrq1hMainActivity.this,getString(R.string.Bluetooth_unconnected_tips));
                }
            }
        });
        strengthSubButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(bleClient.isConnected()) {
                    if(running){
                        // The lower clamp at 0 is silent, and level 0 is still re-sent.
                        power--;
                        if (power < 0) {
                            power = 0;
                        }
                        updateGearProgress();
                        sendPowerCommand();
                    }else{
                        ToastUtil.show(DjmMrq1hMainActivity.this,getString(R.string.Please_adjust_after_starting));
                    }

                }else{
                    ToastUtil.show(DjmMrq1hMainActivity.this,getString(R.string.Bluetooth_unconnected_tips));
                }
            }
        });
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(bleClient.isConnected()) {
                    // When running, the button stops the session: it sends the stop frame first,
                    // then stopSession writes the record.
                    if (running){
                        sendCommand("55 AA 06 00 11 31 02 02 00 5F 2F");
                        stopSession();
                    }else{
                        if(remainingTime > 0) {
                            // With time left, only the start frame is sent. startSession is not
                            // called here; in this code it runs on message 393217.
                            sendCommand("55 AA 06 00 11 31 02 02 01 9F EE");
                        }else{
                            // With no time left, a quick repeat click is ignored, and then the
                            // server is asked with the direct flag set.
                            if(ClickGuard.isFastClick())
                                return;
                            checkConnectLimit(true);
                        }
                    }
                }else{
                    // While disconnected, a scan already in progress only shows a toast. Otherwise
                    // the connect dialog opens.
                    if(bleClient.isScanning()){
                        ToastUtil.show(DjmMrq1hMainActivity.this,getString(R.string.connecting));
                    }else{
                        BleConnectHelper.show(DjmMrq1hMainActivity.this);
                    }
                }
            }
        });
    }

    @Override
    public void initPreData() {
        super.initPreData();
        // The static instance lets other screens and the disconnect callback reach this activity.
        // onDestroy clears it.
        instance = this;
        backgroundView = findViewById(R.id.djm_mrq1h_operation_iv_bg);
        exitOrderText = findViewById(R.id.djm_mrq1h_operation_tv_exit_order);
        titleCodeText = findViewById(R.id.djm_mrq1h_operation_tv_title_code);
        timeText = findViewById(R.id.djm_mrq1h_operation_tv_time);
        temperatureIcon = findViewById(R.id.djm_mrq1h_operation_iv_tem_icon);
        temperatureText = findViewById(R.id.djm_mrq1h_operation_tv_tem);
        moreText = findViewById(R.id.djm_mrq1h_operation_tv_title_more);
        startButton = findViewById(R.id.djm_mrq1h_operation_iv_start);
        gearProgress = findViewById(R.id.djm_mrq1h_main_progressbar_gear);
        strengthAddButton = findViewById(R.id.djm_mrq1h_operation_iv_strength_add);
        strengthSubButton = findViewById(R.id.djm_mrq1h_operation_iv_strength_sub);

        // resetDisplay is called once the views are found.
        resetDisplay();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // requestCode 16 with resultCode 17 counts as passed verification. It is passed on as
        // onVerifyResult(1), which keeps the stored remaining_time.
        if (requestCode == 16 && resultCode == 17) {
            //验证成功
            onVerifyResult(1);
        }
    }

    @Override
    public void onBackPressed() {
        // Uses the same rule as the exit button, but sends no frame and does not call stopSession
        // before the dialog or finish.
        if (remainingTime > 0){
            ExitDialog.show(DjmMrq1hMainActivity.this);
        }else{
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        try {
            // stopSession runs first, so the record has its final state before syncRecords.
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
                // Commands already queued may run for up to one second before the BLE client is
                // closed.
                commandWriter.shutdown();
                commandWriter.awaitTermination(1, TimeUnit.SECONDS);
                if ( bleClient != null) {
                    bleClient.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            EventBus.getInstance().unregister(this);

            // Once instance is null, the disconnect callback and other screens no longer see this
            // activity.
            instance = null;
            if (timerExecutor != null) {
                // Ends the ticks. Any tick already queued on the looper may still be handled.
                timerExecutor.shutdown();
                timerExecutor = null;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                      @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // For both request codes a grant restarts the scan. A denial shows the location message
        // for 2184 or the Bluetooth message for 1911.
        switch (requestCode) {
            case 2184:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //启动扫描蓝牙
                        bleClient.startScan();
                } else {
                    ToastUtil.show(this,getString(R.string.no_location_permissions));
                }
                break;
            case 1911:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    bleClient.startScan();
                } else {
                    ToastUtil.show(this,getString(R.string.please_open_bluetooth_permission));
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // When the UI is hidden and AppState.stopOnBackground is set, a running session is stopped
        // the same way the start button stops it.
        if (level==TRIM_MEMORY_UI_HIDDEN) {
            if (AppState.stopOnBackground) {
                if(running){
                    sendCommand("55 AA 06 00 11 31 02 02 00 5F 2F");
                    stopSession();
                }
            }
        }
    }

    @Override
    protected void onVerifyResult(int result) {
        super.onVerifyResult(result);
        // Result 0 stores 2700 s (45 minutes) as remaining_time. For any result, 393234 then loads
        // remaining_time and starts a fresh record.
        if (result == 0) {
            SharedPrefs.put("remaining_time","2700");
        }
        messageHandler.sendEmptyMessage(393234);
    }
}
