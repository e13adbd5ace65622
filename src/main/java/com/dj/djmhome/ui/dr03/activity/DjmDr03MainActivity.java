/*
 * Runs a timed treatment session against a Bluetooth device and keeps a record of it. BleClient
 * connects, commands go out as hex strings on one writer thread, and incoming packets are split at
 * the "55AA" marker into frames for ResponseParser. A scheduled task posts message 1110 to the
 * main-thread handler once a second. While a session runs, that message counts remainingTime down
 * and elapsedSeconds up. Available time is stored under "remaining_time" by checkConnectLimit or
 * onVerifyResult and loaded by message 393234, which also starts a fresh record. RecordStore saves
 * the record once at start, updates it every 20 ticks and again at stop; initEvents relies on the
 * views found in initPreData.
 */
package com.dj.djmhome.ui.dr03.activity;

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
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.dj.djmhome.R;
import com.dj.djmhome.app.BaseApplication;
import com.dj.djmhome.base.BaseDjmActivity;
import com.dj.djmhome.bluetooth.BleClient;
import com.dj.djmhome.ui.bean.CheckDeviceCountBean;
import com.dj.djmhome.ui.bean.ConnectCheckDevString;
import com.dj.djmhome.ui.cbsf.widget.CbsfEnergyControlView;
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

import storage.RecordStore;

import dialog.BleConnectHelper;
import dialog.ExitDialog;
import dialog.LoadingDialog;

import util.ClickGuard;
import util.FrameChecker;
import util.ConnectGuide;
import util.EventBus;
import util.HexUtil;
import util.Logger;
import util.ScreenHelper;
import util.SharedPrefs;
import util.TimeFormatter;
import util.ToastUtil;

import error.ErrorMessageFormatter;

import protocol.Dr03Commands;
import protocol.ResponseParser;

import state.AppState;

/**
 * 描 述：物理治疗 - 操作界面
 */
public class DjmDr03MainActivity extends BaseDjmActivity implements EventBus.EventListener, BleConnectHelper.OnConnectListener {
    /**
     * Set in initPreData and cleared in onDestroy; onDisconnect shows the connect helper only
     * while this is non-null.
     */
    public static DjmDr03MainActivity instance;

    /***背景图*/
    public ImageView bgImage;
    /***退出订单文字按钮*/
    public TextView exitOrderText;
    /***标题文字*/
    public TextView titleCodeText;
    /***时间显示文字*/
    public TextView timeText;
    /***点击更多设置*/
    public TextView moreText;
    /***蓝牙连接状态图标*/
    public ImageView bleIcon;
    /***模式显示图标*/
    public ImageView modeIcon;
    /***选择模式组*/
    public RadioGroup modeGroup;
    /***选择项目组*/
    public RadioGroup projectGroup;
    /***项目：身体模式显示文字*/
    public TextView modeBodyText;
    /***开始按钮*/
    public ImageView startButton;
    /***能量值选择控件*/
    public CbsfEnergyControlView energyControlView;

    /***蓝牙通讯客户端*/
    public BleClient bleClient;
    /***订单记录对象*/
    public DjmOperationRecord operationRecord;
    /***计时器*/
    private ScheduledExecutorService scheduler;
    /** Writes the commands one at a time, in the order they are sent. */
    private final ExecutorService commandWriter = Executors.newSingleThreadExecutor();
    /**
     * True between startSession and stopSession; the tick handler counts time only while it is
     * set, and message 393217 starts a session only while it is clear.
     */
    private boolean isRunning;
    /***未拼接完整的蓝牙数据*/
    String pendingData = "";
    /***能量值*/
    private int power;
    /***剩余时间（秒）*/
    public int remainingTime;
    public String selectedName = null;
    /***计时器计时秒数*/
    public int elapsedSeconds = 0;
    /***能量记录集合*/
    public ArrayList<Points> powerRecords = null;
    /***计时次数*/
    private int recordTickCount = 0;

    /**
     * Bound to the main looper, so ticks from the scheduler thread and BLE callbacks all change
     * the session fields on the UI thread, one message at a time.
     */
    public Handler handler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                /*倒计时*/
                case 1110:
                    // The ticker posts 1110 every second for the whole life of the activity;
                    // outside a session the message does nothing.
                    if (isRunning) {
                        if (remainingTime > 0) {
                            //播放工作中声音
                            try {
                                // Checked before the increment, so the sound plays on the first
                                // tick (elapsedSeconds 0) and then every third second: 3, 6, 9 and
                                // so on.
                                if (elapsedSeconds % 3 == 0) {
                                    BaseApplication.soundPool.play(BaseApplication.workingSoundId, 1f, 1f, 0, 0, 1f);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            elapsedSeconds++;
                            remainingTime--;
                            // Runs after both counters change, so a periodic save stores the
                            // updated elapsed time.
                            saveRecordPeriodically();
                            updateTimeText();
                        }

                        // Tested after the decrement, so the tick that takes remainingTime from 1
                        // to 0 also ends the session, saves it and marks the record complete in
                        // RecordStore.
                        if (remainingTime <= 0 && isRunning) {
                            stopSession();
                            ToastUtil.show(DjmDr03MainActivity.this, getString(R.string.the_physical_therapy_has_been_completed));
                            //保存订单完成
                            RecordStore.completeRecord(BaseApplication.getInstance()
                                    .getApplicationContext(), operationRecord);
                        }
                    }

                    break;

                /*开始工作*/
                case 393217:
                    // Sends the current power before starting, so the device runs at the level
                    // already chosen on the energy bar; a repeat 393217 during a session is
                    // ignored.
                    if (!isRunning) {
                        sendPowerCommand();
                        startSession();
                    }
                    break;

                /*蓝牙已断开*/
                case 393232:
                    // stopSession saves the elapsed time and power points before the icon switches
                    // to disconnected.
                    if (isRunning) {
                        stopSession();
                    }
                    showBleDisconnected();
                    break;

                /*蓝牙连接成功*/
                case 393233:
                    showBleConnected();
                    // With no time left after a connect, the server is asked for available uses
                    // without a popup (showPopup false).
                    if(remainingTime <= 0){
                        checkConnectLimit(false);
                    }
                    break;
                /*可用时长已更新*/
                case 393234:
                    Logger.log("TAG", "remaining_time   ------ SharedHelper -----  " + SharedPrefs.get("remaining_time"));
                    // An empty stored value (a verification that stores none) is no time; a
                    // non-numeric one makes parseInt throw here.
                    String remaining = SharedPrefs.get("remaining_time");
                    remainingTime = TextUtils.isEmpty(remaining) ? 0 : Integer.parseInt(remaining);
                    updateTimeText();
                    // Clearing the flag lets the next startSession save a new record instead of
                    // reusing the old one.
                    SharedPrefs.put("record_isupload", "false");
                    SharedPrefs.put("record_cid", ""); // no record of this session on the server yet
                    // Elapsed time, record and power points start over, so a newly granted time
                    // block gets its own record.
                    elapsedSeconds = 0;
                    operationRecord = new DjmOperationRecord();
                    powerRecords = new ArrayList<>();
                    break;

                /*重新扫描设备*/
                case 393235:
                    restartScan();
                    break;

                /*读取软件版本号*/
                case 393250:
                    SharedPrefs.get("software_version");
                    break;
                default:
                    break;
            }
        }
    };



    /**
     * 方法描述：查询设备可用次数
     * @param showPopup 验证不通过时是否弹窗
     */
    private void checkConnectLimit(boolean showPopup) {
        // Shown before the token and device id are checked; the request callbacks dismiss it, or
        // the missing token or device id does.
        LoadingDialog.show(this, "");
        // device_id is written in onConnected, so the request is sent only after a device has
        // connected at least once and a token is stored.
        String token = SharedPrefs.get("token");
        String deviceId = SharedPrefs.get("device_id");
        if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(deviceId)) {
            Logger.debug("----------------------------- connectCheckDev");
            // Posts the device id as JSON with 8-second read, connect and write timeouts; both
            // callbacks dismiss the loading dialog first.
            OkHttpUtils.postString()
                    .url("https://device-api.example/openapi/device/getConLimitNum")
                    .mediaType(MediaType.parse("application/json;charset=utf-8"))
                    .addHeader("token", token)
                    .addHeader("Accept-Language", "0")
                    .content(new Gson().toJson(new ConnectCheckDevString(deviceId)))
                    .build()
                    .readTimeOut(8000).connTimeOut(8000).writeTimeOut(8000)
                    .execute(new StringCallback() {
                        @Override
                        public void onError(Call call, Exception e, int id) {
                            LoadingDialog.dismiss();
                            // A timeout gets its own message; any other transport error shows the
                            // general server error.
                            if (e instanceof SocketTimeoutException) {
                                ToastUtil.show(DjmDr03MainActivity.this,getString(R.string.djm_renew_connection_timed_out));
                            } else {
                                ToastUtil.show(DjmDr03MainActivity.this,getString(R.string.djm_renew_server_exception));

                            }
                        }

                        @Override
                        public void onResponse(String response, int id) {
                            LoadingDialog.dismiss();
                            Logger.log("checkDeviceCount", " ------------------ onResponse:" + response);
                            try {

                                Gson gson = new Gson();
                                CheckDeviceCountBean bean = gson.fromJson(response, CheckDeviceCountBean.class);
                                // Code "0" is success; "-1001" sends the user to login; any other
                                // code counts as a failure.
                                if ("0".equals(bean.getCode())) {

                                    String msg1 = bean.getData().getAvailNumber();
                                    // Starts at -1, so an empty count is treated as no uses left;
                                    // a non-numeric count makes parseInt throw into the outer
                                    // catch.
                                    int availNumber = -1;
                                    if(!TextUtils.isEmpty(msg1)){
                                        availNumber = Integer.parseInt(msg1);
                                    }
                                    // Only a positive count stores the new time and consumable
                                    // fields and posts 393234, which loads remaining_time into the
                                    // countdown.
                                    if(availNumber > 0){
                                        SharedPrefs.put("remaining_time", bean.getData().getRemaintime());
                                        SharedPrefs.put("verification", "test");
                                        SharedPrefs.put("consumable_number", bean.getData().getConsumableNumber());
                                        SharedPrefs.put("consumable_number_code", bean.getData().getConsumabletypeNum());
                                        handler.sendEmptyMessage(393234);

                                    }else{
                                        // A failed check calls applyLocale only when the user
                                        // pressed start (showPopup true); the silent check after
                                        // connecting does nothing more.
                                        if(showPopup){
                                            applyLocale(DjmDr03MainActivity.this);

                                        }
                                    }

                                } else if ("-1001".equals(bean.getCode())) {
                                    // Opens the login screen, sends STOP to the device, saves and
                                    // stops any session, then closes this activity.
                                    try {
                                        ToastUtil.show(DjmDr03MainActivity.this,ErrorMessageFormatter.format(DjmDr03MainActivity.this, bean.getCode(), bean.getMsg()));
                                        //跳转登录页面
                                        startActivity(new Intent(DjmDr03MainActivity.this,
                                                LoginActivity.class));
                                        sendCommand(Dr03Commands.STOP);
                                        stopSession();
                                        finish();
                                    }catch (Exception e){
                                        e.printStackTrace();
                                    }
                                }else{
                                    if(showPopup){
                                        applyLocale(DjmDr03MainActivity.this);
                                    }
                                }

                            } catch (Exception e) {
                                // A malformed body, or a null data object, lands here and is
                                // handled like a failed check.
                                e.printStackTrace();
                                if(showPopup){
                                    applyLocale(DjmDr03MainActivity.this);
                                }
                            }
                        }
                    });
        } else {
            // Without a token or device id no request is made, so the dialog shown above is
            // dismissed here.
            LoadingDialog.dismiss();
        }
    }

    /**
     * 方法描述：更新记录点
     */
    private void recordPowerPoint() {
        // Merges runs of the same power. With points (0,3),(10,5) and power 5 at 20 s, the last
        // point moves to (20,5) and nothing is added. With only one point, a new point is always
        // added: (0,3) and power 3 at 5 s give (0,3),(5,3).
        if (powerRecords.size() > 1) {
            if (power == powerRecords.get(powerRecords.size() - 1).getY()) {
                if (elapsedSeconds != powerRecords.get(powerRecords.size() - 1).getX()) {
                    powerRecords.get(powerRecords.size() - 1).setX(elapsedSeconds);
                }
                return;
            }
        }
        Points powerRecord = new Points();
        powerRecord.setX(elapsedSeconds);
        powerRecord.setY(power);
        powerRecords.add(powerRecord);
    }

    /**
     * 方法描述：发送能量值命令
     * 说明：06 00 02 31 02 05 后接两位十六进制能量值*/
    private void sendPowerCommand() {
        // Pads to two hex digits: power 10 gives "a", then "A", then "0A".
        String hexPower = Integer.toHexString(power).toUpperCase();
        //凑足两位数
        if (hexPower.length() == 1) {
            hexPower = "0" + hexPower;
        }
        // sendCommand removes the spaces, so power 10 ends up as the plain hex string
        // "0600023102050A" before FrameChecker.buildFrame wraps it.
        String commandCode = "06 00 02 31 02 05" + hexPower;
        sendCommand(FrameChecker.buildFrame(commandCode));
    }

    /**
     * 方法描述：显示蓝牙已连接
     * */
    private void showBleConnected() {
        bleIcon.setImageResource(R.drawable.djm_dr03_operation_ble_icon_sel);
    }

    /**
     * 方法描述：显示蓝牙已断开
     * */
    private void showBleDisconnected() {
        bleIcon.setImageResource(R.drawable.djm_dr03_operation_ble_icon_nor);
    }

    /**
     * 方法描述：更新时间文字
     * */
    private void updateTimeText() {
        try {
            // TimeFormatter turns the remaining seconds into display text; a failure is logged and
            // leaves the old text on screen.
            String strTime = TimeFormatter.format(remainingTime);
            timeText.setText(strTime);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 方法描述：开启定时器
     * */
    private void startTicker() {
        // Only one task is scheduled, and each run just posts 1110, so the counting itself happens
        // on the main thread.
        scheduler = Executors.newScheduledThreadPool(10);
        // First tick after one second, then one every second; the scheduler is shut down only in
        // onDestroy.
        scheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                handler.sendEmptyMessage(1110);
            }
        }, 1, 1, TimeUnit.SECONDS);
    }

    /**
     * 方法描述：开始计时
     * */
    private void startSession() {
        startButton.setBackgroundResource(R.drawable.djm_dr03_operation_stop_icon);

        // Set before recordPowerPoint, so the starting power is saved as the first point of the
        // session.
        isRunning = true;
        //标记当前的点位
        recordPowerPoint();
        // The full record is saved only on the first start after 393234 clears the flag; a restart
        // after a pause in the same session leaves the stored record to later updates.
        if ("false".equalsIgnoreCase(SharedPrefs.get("record_isupload"))) {
            // 客户ID
            operationRecord.setCustomerID(SharedPrefs.get("client_id"));
            // 订单编号
            operationRecord.setOrdernumber(SharedPrefs.get("verification"));
            // 操作名称
            operationRecord.setOptionname(SharedPrefs.get("op_name"));
            // 操作ID
            operationRecord.setOpid(SharedPrefs.get("opid"));
            // 客户名称
            operationRecord.setClientname(SharedPrefs.get("client_name"));

            // 门店ID
            operationRecord.setShopid(SharedPrefs.get("shopid"));
            // 耗材编码
            operationRecord.setNumber(SharedPrefs.get("consumable_number"));
            // 已计时秒数
            operationRecord.setTime(String.valueOf(elapsedSeconds));
            // 操作时的时间戳
            operationRecord.setDate(String.valueOf(System.currentTimeMillis()));
            // 能量值
            operationRecord.setPower(String.valueOf(power));
            // The points are serialized as JSON of the current list; later updates overwrite this
            // field with the longer list.
            operationRecord.setPowerRecord(new Gson().toJson(powerRecords));
            // 设备ID
            operationRecord.setDeviceid(SharedPrefs.get("device_id"));
            // 设备编码
            operationRecord.setDevicecode(SharedPrefs.get("device_code"));
            //保存记录
            RecordStore.saveRecord(DjmDr03MainActivity.this, operationRecord);
            //更改是否上传的标志
            SharedPrefs.put("record_isupload", "true");
        }
    }

    /**
     * 方法描述：停止计时
     * */
    private void stopSession() {
        //保存当前点位
        recordPowerPoint();
        // Closing point, time, power and point list are written into the same record object and
        // passed to RecordStore.updateRecord.
        operationRecord.setCid(SharedPrefs.get("record_cid"));
        operationRecord.setTime(String.valueOf(elapsedSeconds));
        operationRecord.setPower(String.valueOf(power));
        operationRecord.setPowerRecord(new Gson().toJson(powerRecords));
        //更新记录
        RecordStore.updateRecord(DjmDr03MainActivity.this, operationRecord);

        // stopSession also runs when no session is active (exit button, onDestroy), and each call
        // still updates the record and sends STOP.
        startButton.setBackgroundResource(R.drawable.djm_dr03_operation_start_icon);
        isRunning = false;
        sendCommand(Dr03Commands.STOP);
    }

    /**
     * 方法描述：定时保存记录
     * */
    private void saveRecordPeriodically() {

        Logger.log("TAG", "typeTime------" + recordTickCount);
        // The counter is never reset, so it counts running ticks across sessions; every 20th tick
        // updates the record.
        if (++recordTickCount % 20 == 0) {
            // Skipped when fewer than 20 seconds remain: at tick 60 with 15 s left nothing is
            // saved, and stopSession writes the final values when the time runs out.
            if (remainingTime < 20) {
                return;
            }
            operationRecord.setCid(SharedPrefs.get("record_cid"));
            operationRecord.setTime(String.valueOf(elapsedSeconds));
            operationRecord.setPower(String.valueOf(power));
            operationRecord.setPowerRecord(new Gson().toJson(powerRecords));
            //更新记录
            RecordStore.updateRecord(DjmDr03MainActivity.this, operationRecord);

        }
    }

    /**
     * 方法描述：写入蓝牙数据
     * @param payload 数据
     * */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    synchronized private void writeBleData(byte[] payload) {
        try {
            // Sleeps 80 ms before each write; since all writes come from the single writer thread,
            // back-to-back commands reach the device at least 80 ms apart.
            Thread.sleep(80);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        try {
            // A write before initBle has created the client is dropped without error.
            if (bleClient != null) {
                bleClient.writeData(payload);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 方法描述：初始化蓝牙并开始扫描蓝牙设备
     * */
    public void initBle() {
        isRunning = false;
        // Creates a new client and scans for devices with the name stored under "device_code" or
        // the second name "Dr-03".
        bleClient = new BleClient();
        bleClient.init(this);
        bleClient.setBluetoothName(SharedPrefs.get("device_code"));
        bleClient.setSecondBluetoothName("Dr-03");
        bleClient.initUUID();

        bleClient.setOnBleListener(new BleClient.OnBleListener() {
            @Override
            public void onConnected() {
                BleConnectHelper.dismiss();
                Logger.log("TAG", "---连接成功");
                // Stores the MAC address without colons and in upper case, for example
                // "AA:BB:CC:DD:EE:FF" becomes "AABBCCDDEEFF"; checkConnectLimit and the records
                // read this id.
                SharedPrefs.put("device_id", bleClient.getDeviceAddress().replace(":", "").toUpperCase());
                ToastUtil.show(DjmDr03MainActivity.this, getString(R.string.Bluetooth_connection_success));
                // The UI update goes through the handler; the init command follows 500 ms later
                // and the connect guide after 1500 ms, so they run in that order.
                handler.sendEmptyMessage(393233);
                //延时发送连接后的命令
                handler.postDelayed(new Runnable() {
                    public void run() {
                        sendCommand(Dr03Commands.CONNECT_INIT);
                    }
                }, 500);
                //延时执行连接后的检查
                handler.postDelayed(new Runnable() {
                    public void run() {
                        ConnectGuide.show(DjmDr03MainActivity.this);
                    }
                }, 1500);
                try {
                    // Lets an open settings screen show the same connection state through its own
                    // handler.
                    if (DjmSettingActivity.instance != null) {
                        DjmSettingActivity.instance.messageHandler.sendEmptyMessage(393233);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onDisconnect() {
                if (null != DjmDr03MainActivity.instance) {
                    BleConnectHelper.show(DjmDr03MainActivity.instance);
                }
                Logger.log("TAG", "---已断开");
                // Clears the upgrade flag, device id and software version, so a later connect
                // starts from a clean state.
                AppState.mcuUpgradeFlag=false;
                SharedPrefs.put("device_id", "");
                SharedPrefs.put("software_version","");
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
            public void onResponse(byte[] response) {
                try{
                    // The raw packet is passed to UpdateMcuUtil before the frame parsing below; a
                    // packet that contains the marker sets the MCU upgrade flag.
                    String packetHex=HexUtil.bytesToHex(response).trim().replace(" ","");
                    if(packetHex.contains("55504752")){
                        AppState.mcuUpgradeFlag=true;
                    }
                    Logger.log("test",HexUtil.bytesToHex(response)+"----onrespone");
                    UpdateMcuUtil.getInstance().onDataReceivedFromBLE(response);
                }catch(Exception e){
                    e.printStackTrace();
                }
                String data = HexUtil.bytesToHex(response).trim();
                Logger.log("TAG","  收到蓝牙消息  " +data);
                data = data.replace(" ", "");
                String[] strs = null;
                try {
                    if (data.contains("55AA")) {
                        // The -1 limit keeps trailing empty pieces. Data "55AA0102" gives ["",
                        // "0102"]; the empty first piece is skipped and the loop parses
                        // "55AA0102".
                        strs = data.split("55AA", -1);
                        if (strs.length > 0) {
                            String first = strs[0];
                            if (!TextUtils.isEmpty(first)) {
                                // A leading piece finishes the frame held in pendingData. With
                                // pendingData "0304" and data "050655AA0708", the joined text
                                // "55AA03040506" splits into two parts and "55AA03040506" is
                                // parsed.
                                String temp = "55AA" + pendingData + first;
                                pendingData = "";
                                Logger.log("TAG", "拼接起来的数据 ------ " + temp);
                                String[] newStrs = temp.split("55AA");
                                if (newStrs.length == 2) {
                                    String str = "55AA" + newStrs[1];
                                    ResponseParser.parse(str);

                                } else if (newStrs.length == 3) {
                                    String str = "55AA" + newStrs[1];
                                    ResponseParser.parse(str);
                                    String str2 = "55AA" + newStrs[2];
                                    ResponseParser.parse(str2);
                                }
                            }
                            // Every piece after the first is parsed as its own frame with the
                            // marker put back in front.
                            for (int i = 1; i < strs.length; i++) {
                                Logger.log("strs[" + i + "]", strs[i]);
                                String str = "55AA" + strs[i];
                                ResponseParser.parse(str);
                            }

                            // A last piece that does not form a valid frame is kept in pendingData
                            // for the next packet; a packet ending in "55AA" keeps an empty one.
                            String last = "55AA" + strs[strs.length - 1];
                            if (!util.FrameChecker.isComplete(last)) {
                                pendingData = strs[strs.length - 1];
                            } else {
                                pendingData = "";
                            }

                        }
                    } else {
                        // A packet with no marker continues the pending frame; the accumulated
                        // text is parsed only once FrameChecker.isComplete accepts it, then
                        // cleared.
                        pendingData = pendingData + data;
                        String temp = "55AA" + pendingData;
                        if (util.FrameChecker.isComplete(temp)) {
                            ResponseParser.parse(temp);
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

    /**
     * 方法描述：发送命令
     * @param command 命令
     * */
    public void sendCommand(String command) {
        try {
            // The commands go out on one thread of their own, so the pause in writeBleData never
            // blocks the UI thread.
            commandWriter.execute(new Runnable() {
                @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
                public void run() {
                    // Commands may contain spaces; they are removed before the hex text is turned
                    // into bytes.
                    String mCommand = command.replace(" ", "");
                    Logger.log("写入串口数据", mCommand);
                    byte[] data = HexUtil.hexToBytes(mCommand);
                    writeBleData(data);
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 方法描述：重新扫描设备
     * */
    @Override
    public void restartScan() {
      // Assumes initBle has already created bleClient.
      bleClient.startScan();
    }

    @Override
    public void onCheckPermissions(Context context) {
        // Passes the permission check to checkPermissionsAndVerify in the base class.
        checkPermissionsAndVerify(context);
    }

    /**
     * 方法描述：屏幕保持不熄灭
     * */
    @Override
    public void keepScreenOn() {
        super.keepScreenOn();
        // Runs the base behaviour first, then asks ScreenHelper to keep the screen on for this
        // activity.
        ScreenHelper.setKeepScreenOn(this,true);
    }

    @Override
    public void initEvents() {
        super.initEvents();
        // This activity receives the connect helper's callbacks, such as restartScan.
        BleConnectHelper.setOnConnectListener(this);
        AppState.operationFlag = false;

        // Syncs stored records with RecordStore each time the screen opens, as onDestroy does when
        // it closes.
        RecordStore.syncRecords(this);

        // The default is 15*60 = 900 seconds when AppState.defaultTimeEnabled is set; otherwise no
        // time until a check or verification grants some.
        if (AppState.defaultTimeEnabled) {
            remainingTime = 15*60;
        }else{
            remainingTime = 0;
        }
        updateTimeText();
        //能量值归零
        power = 0;
        // The ticker runs from now on, but it counts only while a session is active.
        startTicker();
        elapsedSeconds = 0;
        operationRecord = new DjmOperationRecord();
        powerRecords = new ArrayList<>();
        // BLE is started last, so connect and disconnect messages find the record and point list
        // already created.
        initBle();

    }

    @Override
    public void initData() {
        super.initData();
        // Registered for the life of the activity; onDestroy unregisters it.
        EventBus.getInstance().register(this);
        exitOrderText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The session is saved and STOP is sent before either the confirm dialog or
                // finish.
                stopSession();
               if(remainingTime > 0){
                   //弹出退出确认提示框
                   ExitDialog.show(DjmDr03MainActivity.this);
               }else{
                   finish();
               }
            }
        });

        moreText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(DjmDr03MainActivity.this, DjmSettingActivity.class));

            }
        });

        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While connected, a running session is stopped. With time left, START is only
                // sent to the device; startSession runs when message 393217 arrives.
                if (bleClient.isConnected()) {
                    if (isRunning) {
                        stopSession();
                    } else {
                        // With no time left, a fast double tap is ignored and the server is asked
                        // for more time with popups enabled.
                        if (remainingTime <= 0) {
                            //处理双击事件
                            if (ClickGuard.isFastClick()) return;
                            checkConnectLimit(true);
                        }else{
                            sendCommand(Dr03Commands.START);

                        }

                    }

                }else{
                    // While not connected, a scan in progress only shows a toast; otherwise the
                    // connect helper opens.
                    if(bleClient.isScanning()){
                        ToastUtil.show(DjmDr03MainActivity.this,getString(R.string.connecting));
                    }else{
                        BleConnectHelper.show(DjmDr03MainActivity.this);
                        
                    }

                }

            }
        });

        //能量棒：步长变化监听
        energyControlView.setOnPowerChangeListener(new CbsfEnergyControlView.OnPowerChangeListener() {
            @Override
            public void onPowerChange(int steps) {

                // A new point is recorded only for a changed power during a session; the power
                // command is sent on every callback, even when the value did not change.
                if (steps != power) {
                    power = steps;
                    if (isRunning) {
                        //标记当前的点位
                        recordPowerPoint();
                    }
                }
                sendPowerCommand();
            }
        });


        modeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Each mode button sets its own step image; an id that matches no case leaves the
                // icon unchanged.
                switch (checkedId) {
                    //模式：01（下巴）
                    case R.id.djm_dr03_operation_rb_mode01:
                        try {
                            modeIcon.setImageResource(R.drawable.djm_dr03_operation_step_chin);
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                        break;
                    //模式：02（鼻唇沟）
                    case R.id.djm_dr03_operation_rb_mode02:
                        try {
                            modeIcon.setImageResource(R.drawable.djm_dr03_operation_step_nasolabial);
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                        break;
                    //模式：03（颧骨）
                    case R.id.djm_dr03_operation_rb_mode03:
                        try {
                            modeIcon.setImageResource(R.drawable.djm_dr03_operation_step_cheekbone);
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                        break;
                    //模式：04（眼部）
                    case R.id.djm_dr03_operation_rb_mode04:
                        try {
                            modeIcon.setImageResource(R.drawable.djm_dr03_operation_step_eye);
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                        break;
                    //模式：05（前额）
                    case R.id.djm_dr03_operation_rb_mode05:
                        try {
                            modeIcon.setImageResource(R.drawable.djm_dr03_operation_step_forehead);
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                        break;
                }
            }
        });

        projectGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch(checkedId){
                    //项目：选择美容脸部
                    case R.id.djm_dr03_operation_rb_project01:
                        // The face project shows the mode group again and puts back the icon of
                        // the checked mode; if no mode is checked, the id is -1 and the icon stays
                        // as it was.
                        try {
                            modeBodyText.setVisibility(View.GONE);
                            modeGroup.setVisibility(View.VISIBLE);
                            try {
                                switch (modeGroup.getCheckedRadioButtonId()) {
                                    //模式：01（下巴）
                                    case R.id.djm_dr03_operation_rb_mode01:
                                        modeIcon.setImageResource(R.drawable.djm_dr03_operation_step_chin);
                                        break;
                                    //模式：02（鼻唇沟）
                                    case R.id.djm_dr03_operation_rb_mode02:
                                        modeIcon.setImageResource(R.drawable.djm_dr03_operation_step_nasolabial);
                                        break;
                                    //模式：03（颧骨）
                                    case R.id.djm_dr03_operation_rb_mode03:
                                        modeIcon.setImageResource(R.drawable.djm_dr03_operation_step_cheekbone);
                                        break;
                                    //模式：04（眼部）
                                    case R.id.djm_dr03_operation_rb_mode04:
                                        modeIcon.setImageResource(R.drawable.djm_dr03_operation_step_eye);
                                        break;
                                    //模式：05（前额）
                                    case R.id.djm_dr03_operation_rb_mode05:
                                        modeIcon.setImageResource(R.drawable.djm_dr03_operation_step_forehead);
                                        break;
                                }
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }

                        break;
                    //项目：选择美容身体
                    case R.id.djm_dr03_operation_rb_project02:
                        try {
                            // The body project hides the mode group and shows a single fixed body
                            // image.
                            modeBodyText.setVisibility(View.VISIBLE);
                            modeGroup.setVisibility(View.GONE);
                            //切换图标
                            modeIcon.setImageResource(R.drawable.djm_dr03_operation_step_body_muscle);
                        }catch (Exception e){
                            e.printStackTrace();
                        }

                        break;
                }
            }
        });
    }


    /**
     * 方法描述：初始化页面控件
     * */
    @Override
    public void initPreData() {
        super.initPreData();
        // Set before any listener or BLE callback can read it.
        instance = this;
        bgImage = findViewById(R.id.djm_dr03_operation_iv_bg);
        exitOrderText = findViewById(R.id.djm_dr03_operation_tv_exit_order);
        titleCodeText = findViewById(R.id.djm_dr03_operation_tv_title_code);
        timeText = findViewById(R.id.djm_dr03_operation_tv_time);
        moreText = findViewById(R.id.djm_dr03_operation_tv_title_more);
        startButton = findViewById(R.id.djm_dr03_operation_iv_start);
        energyControlView = findViewById(R.id.djm_operation_dr03_dr03ControlView);
        modeIcon = findViewById(R.id.djm_dr03_operation_iv_mode_icon);
        bleIcon = findViewById(R.id.djm_dr03_operation_iv_ble_icon);
        modeGroup = findViewById(R.id.djm_dr03_operation_rg_mode);
        projectGroup = findViewById(R.id.djm_dr03_operation_rg_project);
        modeBodyText = findViewById(R.id.djm_dr03_operation_tv_mode_body);

        //隐藏项目选择
        projectGroup.setVisibility(View.GONE);

        // The screen starts with the disconnected icon until onConnected posts 393233.
        showBleDisconnected();



    }



    /**
     * 方法描述：页面返回结果处理
     * */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 16 with result code 17 counts as a passed verification;
        // onVerifyResult(1) then loads the stored time without overwriting it.
        if (requestCode == 16 && resultCode == 17) {
            onVerifyResult(1);
        }

    }

    @Override
    public void onBackPressed() {
        // The same rule as the exit button: confirm while time is left, otherwise close at once.
        // Unlike the exit button, this does not stop the session first.
        if(remainingTime > 0){
            //弹出退出确认提示框
            ExitDialog.show(this);
        }else{
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        try {
            // stopSession runs before the client is closed; the STOP it sends goes out on the
            // command thread, which is let finish before the close.
            stopSession();
            // Syncs records after the final save above, so the closing values are included.
            RecordStore.syncRecords(this);
            ExitDialog.dismiss();
            LoadingDialog.dismiss();
            BleConnectHelper.dismiss();
            try {
                commandWriter.shutdown();
                // Waits up to one second for queued commands such as STOP to be written before the
                // client is closed.
                commandWriter.awaitTermination(1, TimeUnit.SECONDS);
                if(bleClient!=null) {
                    bleClient.close();
                }
            }catch (Exception e){
                e.printStackTrace();
            }
            EventBus.getInstance().unregister(this);
            // Cleared so onDisconnect no longer shows a dialog on this destroyed activity.
            instance = null;
            if (scheduler != null) {
                // Shutting the scheduler down ends the once-a-second ticks.
                scheduler.shutdown();
                scheduler = null;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * 方法描述：权限状态回调
     * @param requestCode 权限请求码
     * @param permissions 请求的权限
     * @param grantResults 权限验证结果
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1911:
                // Both permission requests start the scan only when the first result is granted; a
                // denial shows a toast specific to that request.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    bleClient.startScan();
                }else{
                    ToastUtil.show(DjmDr03MainActivity.this,  getString(R.string.please_open_bluetooth_permission));
                }
                break;
            case 2184:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    bleClient.startScan();
                }else{
                    ToastUtil.show(DjmDr03MainActivity.this,  getString(R.string.no_location_permissions));
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.djm_dr03_activity_main;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // When the UI is hidden and AppState.stopOnBackground is set, a running session is stopped
        // and saved.
        if(TRIM_MEMORY_UI_HIDDEN == level){
            if(AppState.stopOnBackground){
                if(isRunning){
                    stopSession();
                }
            }
        }
    }

    /**
     * 方法描述：验证结果回调
     * @param result 验证结果
     */
    @Override
    protected void onVerifyResult(int result) {
        super.onVerifyResult(result);
        if(result == 0){
            // Result 0 stores 900 seconds; any other result keeps whatever time is already stored,
            // and message 393234 then loads it.
            SharedPrefs.put("remaining_time", "900");
        }
        handler.sendEmptyMessage(393234);

    }

}
