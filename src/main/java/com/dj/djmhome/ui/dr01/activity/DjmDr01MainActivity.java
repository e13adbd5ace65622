/*
 * Runs the control screen for a Bluetooth therapy device: it connects over BLE, sends hex command
 * frames, rebuilds the device's reply frames, and counts down a session while recording strength
 * and temperature points. A main-thread Handler applies message codes from the one-second timer,
 * the BLE listener, the server check and other senders, so the counters, the running flag, the
 * record and the point lists are changed on the main thread. Commands are turned into bytes and
 * written on a single background thread, in the order they were sent. initPreData binds the views,
 * initData wires the buttons, and initEvents creates the record and lists before starting the
 * timer and the scan. The handler and the record methods expect those lists to exist.
 */
package com.dj.djmhome.ui.dr01.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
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

import protocol.FrameDispatcher;

import okhttp3.Call;
import okhttp3.MediaType;

import storage.RecordStore;

import dialog.ExitDialog;
import dialog.LoadingDialog;
import dialog.BleConnectHelper;

import util.ConnectGuide;
import util.FrameChecker;
import util.Logger;
import util.EventBus;
import util.ClickGuard;
import util.ScreenHelper;
import util.HexUtil;
import util.SharedPrefs;
import util.TimeFormatter;
import util.ToastUtil;

import error.ErrorMessageFormatter;

import state.AppState;

/**
 * Serves as its own EventBus listener and as the connect helper's listener, so the helper can ask
 * it to rescan or check permissions.
 */
public class DjmDr01MainActivity extends BaseDjmActivity implements EventBus.EventListener, BleConnectHelper.OnConnectListener {
    /**
     * Set in initPreData and cleared in onDestroy. onDisconnect shows the connect helper only
     * while this is non-null, so no dialog opens on a destroyed screen.
     */
    public static DjmDr01MainActivity instance;
    public ImageView backgroundView;
    public TextView exitOrderText;
    public TextView titleCodeText;
    public TextView titleModeText;
    public TextView timeText;
    public TextView temperatureText;
    public TextView titleMoreText;
    public TextView offlineText;
    public ImageView startButton;
    public TextView strengthValueText;
    public ImageView strengthAddButton;
    public ImageView strengthSubButton;
    /**
     * True from startTherapy until stopTherapy. While it is false, the timer does not count down,
     * the strength buttons refuse changes and no points are recorded.
     */
    private boolean running;
    public BleClient bleClient;
    public DjmOperationRecord operationRecord;
    /**
     * Created by startTimer and shut down in onDestroy. It only posts tick messages and does no
     * other work.
     */
    private ScheduledExecutorService timerExecutor;
    /** Writes the commands one at a time, in the order they are sent. */
    private final ExecutorService commandWriter = Executors.newSingleThreadExecutor();
    /**
     * Hex text with no spaces and no leading 55AA header. It holds the start of a frame that has
     * not fully arrived, and onResponse joins the next chunk to it.
     */
    String pendingData = "";
    public String deviceStatus = null;
    /**
     * Seconds counted while running. It is the x value of every recorded point and is reset to 0
     * by initEvents and by message 393234.
     */
    public int elapsedSeconds = 0; //计时器的默认值
    /**
     * Points are (elapsed seconds, temperature) pairs. They stay null until initEvents or message
     * 393234 creates the list.
     */
    public ArrayList<Points> temperatureRecords = null;
    /**
     * Points are (elapsed seconds, strength level) pairs, created at the same moments as the
     * temperature list.
     */
    public ArrayList<Points> powerRecords = null;
    /**
     * This class only reads the value, when message 393225 arrives and when a point or record is
     * written.
     */
    public int temperature = 25; // 默认温度
    /**
     * Counts down once per tick while running. A value of 0 or less means no time is left, which
     * makes the start button ask the server instead of starting.
     */
    public int remainingSeconds = 0;//剩余时间的默认值
    /**
     * Counts every tick that took a second off, and every 20th one triggers a record update.
     */
    private int recordTickCount = 0; // 记录计时器的次数

    public int unusedCounter = 0;
    /**
     * The buttons keep it between 0 and 10. It is sent to the device as a two-digit hex byte.
     */
    public int strengthLevel = 0;//力度的默认值

    /**
     * 主线程消息处理（计时、蓝牙状态、温度和力度更新）
     */
    public Handler messageHandler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            // Each case reacts to one message code. Because the Handler runs on the main Looper,
            // the view updates and the shared counters here never race with the timer thread.
            switch (msg.what) {
                // Arrives once a second. The countdown, the sound and the saving happen only while
                // running with time left. The sound check runs before the increment, so it plays
                // at elapsed 0, 3, 6 and so on.
                case 1110: //计时
                    if (running) {
                        if (remainingSeconds > 0) {
                            //启动运行提示音
                            if (elapsedSeconds % 3 == 0) {
                                try {
                                    BaseApplication.soundPool.play(BaseApplication.workingSoundId, 1, 1, 0, 0, 1);
                                } catch (Exception exception) {
                                    exception.printStackTrace();
                                }
                            }
                            // Elapsed time goes up before saveRecordPeriodically and
                            // updateRemainingText, so both see the new second.
                            elapsedSeconds = elapsedSeconds + 1;
                            remainingSeconds = remainingSeconds - 1;
                            //每记录20次存储一次数据
                            saveRecordPeriodically();
                            updateRemainingText();
                        }
                        // The same tick that brings the time to zero ends the session. With 1
                        // second left, remainingSeconds drops to 0 and the stop command is sent.
                        // stopTherapy then writes the final values before completeRecord closes
                        // the record.
                        if (remainingSeconds <= 0) {
                            if (running) {
                                //发送停止运行命令
                                sendHexCommand("55 AA 06 00 11 31 02 02 00 5F 2F");
                                stopTherapy();
                                //因为时间不足导致课程结束
                                ToastUtil.show(DjmDr01MainActivity.this, getString(R.string.the_physical_therapy_has_been_completed));
                                //记录治疗的记录
                                RecordStore.completeRecord(DjmDr01MainActivity.this, operationRecord);
                            }
                        }
                    }
                    break;
                // Start only takes effect when not already running. startTherapy sets running
                // first, so the point sendStrengthCommand tries to add is skipped as a duplicate
                // of the one startTherapy just recorded.
                case 393217: //开始治疗
                    if (!running) {
                        startTherapy();
                        sendStrengthCommand();
                    }
                    break;
                case 393221: //停止治疗
                    if (running) {
                        stopTherapy();
                    }
                    break;
                // The text is always updated. A point is added only during a session.
                case 393222://变力度
                    updateStrengthText();
                    if (running) {
                        recordPowerPoint();//记录力度改变情况
                    }
                    break;
                // Thresholds: below 40 the text is black. 40 and 41 turn it red and show the
                // optimum toast. Exactly 42 shows the high-temperature toast, and above 42 it is
                // red with no toast. For example, 41 gives red and "optimum", while 43 gives red
                // only.
                case 393225: // 温度更新
                    temperatureText.setText(temperature + "℃");
                    if (temperature >= 40) {
                        //矫正drawable大小
                        Drawable tem = getResources().getDrawable(R.drawable.djm_dr01_tem_icon);
                        tem.setBounds(0, 0, tem.getMinimumWidth(), tem.getMinimumHeight());
                        temperatureText.setCompoundDrawables(tem, null, null, null);
                        //设置字体颜色为红色
                        temperatureText.setTextColor(getResources().getColor(R.color.DJM_C_FFAC2C23));
                        if (temperature >= 42) {
                            //高温状态
                            if (temperature == 42) {
                                ToastUtil.show(DjmDr01MainActivity.this, getString(R.string.High_Temperature));
                            }
                        } else {
                            //最佳工作状态
                            ToastUtil.show(DjmDr01MainActivity.this, getString(R.string.Optimum_Temperature));
                        }
                    } else {
                        //矫正drawable大小
                        Drawable tem = getResources().getDrawable(R.drawable.djm_dr01_tem_icon);
                        tem.setBounds(0, 0, tem.getMinimumWidth(), tem.getMinimumHeight());
                        temperatureText.setCompoundDrawables(tem, null, null, null);
                        //设置字体颜色为默认
                        temperatureText.setTextColor(getResources().getColor(R.color.DJM_C_FF000000));
                    }

                    //记录温度更改情况
                    if (running) {
                        recordTemperaturePoint();
                    }
                    break;
                // A disconnect ends a running session, which writes the record, and then switches
                // to the offline look.
                case 393232:
                    //断开连接
                    if (running) {
                        stopTherapy();
                    }
                    //设置设备的在线/离线状态
                    showOfflineLayout();
                    break;
                // After connecting with no time left, the server is asked for remaining uses with
                // false, so an empty or failed answer does not open the verification flow.
                case 393233:
                    //连接成功
                    showActiveLayout();
                    //剩余时间不足时向服务器查询可用次数
                    if (remainingSeconds <= 0) checkConnectionLimit(false);
                    break;
                case 393234:
                    //验证成功
                    Logger.log("TAG", "remaining_time   ------ " + "SharedHelper" + " -----  " + SharedPrefs.get("remaining_time"));
                    // checkConnectionLimit or onVerifyResult writes remaining_time before this
                    // message is sent; a verification that stores none leaves it empty, no time.
                    String remaining = SharedPrefs.get("remaining_time");
                    remainingSeconds = TextUtils.isEmpty(remaining) ? 0 : Integer.parseInt(remaining);
                    updateRemainingText();
                    // Marks this session as not yet saved. The next startTherapy then creates and
                    // stores a new record instead of updating the last one.
                    SharedPrefs.put("record_isupload", "false");
                    SharedPrefs.put("record_cid", ""); // no record of this session on the server yet
                    elapsedSeconds = 0;
                    // A new record and new empty lists start the session's charts at elapsed 0.
                    operationRecord = new DjmOperationRecord();
                    temperatureRecords = new ArrayList<>();
                    powerRecords = new ArrayList<>();
                    break;
                // Starts another BLE scan with the existing client.
                case 393235: //重新扫描蓝牙
                    restartScan();
                    break;
            }
        }
    };

    /**
     * Posts the device id with the saved token and reads the available use count. A positive count
     * stores the remaining time and consumable data, then sends 393234. A -1001 code sends the
     * user to login and closes the screen. showLoadingDialog decides whether a zero count, another
     * code or a bad reply falls back to checkPermissionsAndVerify.
     */
    private void checkConnectionLimit(boolean showLoadingDialog) {
        LoadingDialog.show(this, "");
        String token = SharedPrefs.get("token");
        String deviceid = SharedPrefs.get("device_id");
        // Without a token or a device id no request is made. The dialog opened just above is
        // closed again.
        if (TextUtils.isEmpty(token) || TextUtils.isEmpty(deviceid)) {
            LoadingDialog.dismiss();
            return;
        }
        Logger.debug("----------------------------- connectCheckDev");
        OkHttpUtils
                .postString()
                .url("https://api.example/openapi/device/getConLimitNum")
                .mediaType(MediaType.parse("application/json;charset=utf-8"))
                .addHeader("token", token)
                .addHeader("Accept-Language", "0")
                .content(new Gson().toJson(new ConnectCheckDevString(deviceid))).build()
                .readTimeOut(8 * 1000).connTimeOut(8 * 1000)
                .writeTimeOut(8 * 1000).execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                LoadingDialog.dismiss();
                if (e instanceof SocketTimeoutException) {
                    ToastUtil.show(DjmDr01MainActivity.this, getString(R.string.djm_renew_connection_timed_out));
                } else {
                    ToastUtil.show(DjmDr01MainActivity.this, getString(R.string.djm_renew_server_exception));
                }
            }

            @Override
            public void onResponse(String response, int id) {
                LoadingDialog.dismiss();
                Logger.log("checkDeviceCount", " ------------------ onResponse:" + response);
                try {
                    CheckDeviceCountBean bean = new Gson().fromJson(response, CheckDeviceCountBean.class);
                    // Only code "0" counts as success. The use count is then read as text, and an
                    // empty value counts as zero.
                    if ("0".equals(bean.getCode())) {
                        //获取可用次数
                        String availNumber = bean.getData().getAvailNumber();
                        //可用次数默认为0
                        int num = 0;
                        //判空
                        if (!TextUtils.isEmpty(availNumber)) {
                            //格式化为int类型
                            num = Integer.parseInt(availNumber);
                        }
                        // For example, an availNumber of "3" parses to 3 and stores the values.
                        // "0" or an empty value falls through to the fallback when it is allowed.
                        if (num > 0) {
                            SharedPrefs.put("remaining_time", bean.getData().getRemaintime());
                            // This fixed value is later written into the record as its order
                            // number by startTherapy.
                            SharedPrefs.put("verification", "test");
                            SharedPrefs.put("consumable_number", bean.getData().getConsumableNumber());
                            SharedPrefs.put("consumable_number_code", bean.getData().getConsumabletypeNum());
                            // Sent after the four values are stored, because case 393234 reads
                            // remaining_time back from SharedPrefs.
                            messageHandler.sendEmptyMessage(393234);
                        } else {
                            if (showLoadingDialog) checkPermissionsAndVerify(DjmDr01MainActivity.this);
                        }
                    } else if ("-1001".equals(bean.getCode())) {
                        try {
                            ToastUtil.show(DjmDr01MainActivity.this, ErrorMessageFormatter.format(DjmDr01MainActivity.this, bean.getCode(), bean.getMsg()));
                            startActivity(new Intent(DjmDr01MainActivity.this, LoginActivity.class));
                            //发送停止运行命令
                            sendHexCommand("55 AA 06 00 11 31 02 02 00 5F 2F");
                            stopTherapy();
                            finish();
                            return;
                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }
                    } else if (showLoadingDialog) {
                        checkPermissionsAndVerify(DjmDr01MainActivity.this);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (showLoadingDialog) checkPermissionsAndVerify(DjmDr01MainActivity.this);
                }
            }
        });
    }


    /**
     * Adds the current (elapsedSeconds, strengthLevel) pair unless it equals the last point. If
     * the last point is (5, 3) and the state is still second 5 at strength 3, nothing is added,
     * while strength 4 adds (5, 4).
     */
    private void recordPowerPoint() {
        if (powerRecords.size() >= 1) {
            if (strengthLevel == powerRecords.get(powerRecords.size() - 1).getY() && elapsedSeconds == powerRecords.get(powerRecords.size() - 1).getX()) {
                return;
            }
        }
        Points points = new Points();
        points.setX(elapsedSeconds);
        points.setY(strengthLevel);
        powerRecords.add(points);
    }

    /**
     * Same rule as recordPowerPoint, with temperature as the y value. Repeated temperature
     * messages within the same second and value add no point.
     */
    private void recordTemperaturePoint() {
        if (temperatureRecords.size() >= 1) {
            if (temperature == temperatureRecords.get(temperatureRecords.size() - 1).getY() && elapsedSeconds == temperatureRecords.get(temperatureRecords.size() - 1).getX()) {
                return;
            }
        }
        Points points = new Points();
        points.setX(elapsedSeconds);
        points.setY(temperature);
        temperatureRecords.add(points);
    }

    /**
     * Builds the strength command from the level in hex and sends it. The body is "06 00 11 31 02
     * 05" plus the level byte, and FrameChecker.buildFrame turns it into the frame to write.
     */
    private void sendStrengthCommand() {
        try {
            String strengthHex = "00";
            try {
                strengthHex = Integer.toHexString(strengthLevel).toUpperCase();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Pads to two hex digits: level 10 gives "a", which becomes "A" and then "0A". Level 3
            // gives "03".
            if (strengthHex.length() == 1) {
                strengthHex = "0" + strengthHex;
            }
            String strengthCommand = "06 00 11 31 02 05" + strengthHex;
            String command = FrameChecker.buildFrame(strengthCommand);
            sendHexCommand(command);
            // Only a running session keeps a strength point. Otherwise the command is just sent.
            if (running) recordPowerPoint();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 运行页面
     */
    private void showActiveLayout() {
        // Connected look: keeps the screen on, swaps to dark title icons and the active
        // background, and shows the time, temperature and strength controls. showOfflineLayout
        // reverses each of these steps.
        ScreenHelper.setKeepScreenOn(this, true);
        // 显示在线布局
        Drawable icon_1 = getResources().getDrawable(R.drawable.djm_title_ls01_operation_return_black);
        Drawable icon_2 = getResources().getDrawable(R.drawable.djm_title_more_black);
        // The icons get their own minimum size as bounds so setCompoundDrawables can draw them.
        icon_1.setBounds(0, 0, icon_1.getMinimumWidth(), icon_1.getMinimumHeight());
        icon_2.setBounds(0, 0, icon_2.getMinimumWidth(), icon_2.getMinimumHeight());
        //dr01 背景图
        backgroundView.setBackgroundResource(R.drawable.shape_ls01_operation_on_bg);
        exitOrderText.setCompoundDrawables(icon_1, null, null, null);
        titleMoreText.setCompoundDrawables(null, null, icon_2, null);

        //设备code 名称
        titleCodeText.setTextColor(getResources().getColor(R.color.ls01_code_ble_connected));
        //状态提示 设备在线
        titleModeText.setTextColor(getResources().getColor(R.color.DJM_C_939393));
        titleModeText.setText(" ");
        //设备状态
        offlineText.setVisibility(View.GONE);//设备状态
        timeText.setVisibility(View.VISIBLE);//剩余时间
        temperatureText.setVisibility(View.VISIBLE);//温度
        strengthValueText.setVisibility(View.VISIBLE);//强度
        strengthAddButton.setVisibility(View.VISIBLE);// 强度 +
        strengthSubButton.setVisibility(View.VISIBLE);// 强度 -
        startButton.setBackgroundResource(R.drawable.djm_ls01_operation_start_icon);//开始按钮
    }

    /**
     * 离线页面
     */
    private void showOfflineLayout() {
        // Offline look: lets the screen turn off, uses white icons and the offline background,
        // shows the offline notice and hides every control except the inactive start button.
        ScreenHelper.setKeepScreenOn(this, false);
        //模式为离线状态
        Drawable icon_1 = getResources().getDrawable(R.drawable.djm_title_ls01_operation_return_white);
        Drawable icon_2 = getResources().getDrawable(R.drawable.djm_title_more_white);
        icon_1.setBounds(0, 0, icon_1.getMinimumWidth(), icon_1.getMinimumHeight());
        icon_2.setBounds(0, 0, icon_2.getMinimumWidth(), icon_2.getMinimumHeight());
        //dr01 背景图
        backgroundView.setBackgroundResource(R.drawable.shape_ls01_operation_off_bg);
        exitOrderText.setCompoundDrawables(icon_1, null, null, null);
        titleMoreText.setCompoundDrawables(null, null, icon_2, null);
        //设备code 名称
        titleCodeText.setTextColor(getResources().getColor(R.color.DJM_C_FFFFFF));
        //状态提示 设备离线
        titleModeText.setTextColor(getResources().getColor(R.color.DJM_C_FFA53D));
        titleModeText.setText(R.string.Device_offline);
        //设备状态
        offlineText.setVisibility(View.VISIBLE);//设备状态
        timeText.setVisibility(View.GONE);//剩余时间
        temperatureText.setVisibility(View.GONE);//温度
        strengthValueText.setVisibility(View.GONE);//强度
        strengthAddButton.setVisibility(View.GONE);// 强度 +
        strengthSubButton.setVisibility(View.GONE);// 强度 -
        startButton.setBackgroundResource(R.drawable.djm_ls01_operation_start_icon_nor);//开始按钮

    }

    /**
     * 更新强度
     */
    private void updateStrengthText() {
        strengthValueText.setText(String.valueOf(strengthLevel));
    }

    /**
     * 更新剩余时间
     */
    private void updateRemainingText() {
        timeText.setText(TimeFormatter.format(remainingSeconds));
    }

    /**
     * 开始计时器
     */
    private void startTimer() {
        // Posts tick code 1110 every second, starting one second after the call. The work itself
        // runs in messageHandler on the main thread, not on the pool.
        timerExecutor = Executors.newScheduledThreadPool(10);
        timerExecutor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                    messageHandler.sendEmptyMessage(1110);
            }
        }, 1, 1, TimeUnit.SECONDS);
    }

    /**
     * Marks the session as running and records the first strength and temperature points at the
     * current second. Only the first start after a verification stores a new record, filled from
     * SharedPrefs and the current values. Later starts in the same session rely on stopTherapy and
     * the periodic save to update it.
     */
    private void startTherapy() {
        startButton.setBackgroundResource(R.drawable.djm_ls01_operation_stop_icon);
        running = true;
        recordPowerPoint();
        recordTemperaturePoint();
        //本次记录尚未存储时新建记录
        if ("false".equalsIgnoreCase(SharedPrefs.get("record_isupload"))) {
            operationRecord.setCustomerID(SharedPrefs.get("client_id"));
            operationRecord.setOrdernumber(SharedPrefs.get("verification"));
            operationRecord.setOptionname(SharedPrefs.get("op_name"));
            operationRecord.setOpid(SharedPrefs.get("opid"));
            operationRecord.setClientname(SharedPrefs.get("client_name"));
            operationRecord.setShopid(SharedPrefs.get("shopid"));
            operationRecord.setNumber(SharedPrefs.get("consumable_number"));
            // Right after verification elapsedSeconds is 0, so a new record starts with a duration
            // of "0". The start time is the current epoch milliseconds.
            operationRecord.setTime(String.valueOf(elapsedSeconds));//持续时间
            operationRecord.setDate(String.valueOf(System.currentTimeMillis()));//开始时间
            operationRecord.setTemperature(String.valueOf(temperature));//温度
            operationRecord.setPower(String.valueOf(strengthLevel));//功率
            operationRecord.setTemperatureRecord(new Gson().toJson(temperatureRecords));//温度折线
            operationRecord.setPowerRecord(new Gson().toJson(powerRecords));//功率折线
            operationRecord.setDeviceid(SharedPrefs.get("device_id"));//设备id
            operationRecord.setDevicecode(SharedPrefs.get("device_code"));//设备code
            //记录存储
            RecordStore.saveRecord(this, operationRecord);
            SharedPrefs.put("record_isupload", "true");
        }

    }


    /**
     * Adds the closing points, copies the current duration, readings and both point lists into the
     * record, and updates it in RecordStore. The start button shows the active icon only while the
     * client reports a connection. The exit button, disconnects, logout, the end of time,
     * background trimming and onDestroy all use this method.
     */
    private void stopTherapy() {
        //保存结束时间和运行时长信息
        recordPowerPoint();//记录力度改变情况
        recordTemperaturePoint();//记录温度改变情况
        // Takes whatever record id is stored under record_cid. Case 393234 empties it for each new
        // session.
        operationRecord.setCid(SharedPrefs.get("record_cid"));//当前的记录ID
        operationRecord.setTime(String.valueOf(elapsedSeconds));//持续时间
        operationRecord.setTemperature(String.valueOf(temperature));//温度
        operationRecord.setPower(String.valueOf(strengthLevel));//功率
        operationRecord.setTemperatureRecord(new Gson().toJson(temperatureRecords));//温度折线
        operationRecord.setPowerRecord(new Gson().toJson(powerRecords));//功率折线
        RecordStore.updateRecord(this, operationRecord);
        if (bleClient != null && bleClient.isConnected()) {
            startButton.setBackgroundResource(R.drawable.djm_ls01_operation_start_icon);
        } else {
            startButton.setBackgroundResource(R.drawable.djm_ls01_operation_start_icon_nor);
        }
        running = false;
    }


    /**
     * Every 20th counting tick (20, 40, 60 ...) writes the duration and point lists into the
     * record. The write is skipped when fewer than 20 seconds remain. For example, at tick 40 with
     * 15 seconds left nothing is saved, and the stopTherapy call at zero writes the final state.
     */
    private void saveRecordPeriodically() {
        Logger.log("TAG","typeTime------"+recordTickCount);
        if (++recordTickCount % 20 == 0) {
            if (remainingSeconds < 20) {
                return;
            }
            //记录存储
            operationRecord.setCid(SharedPrefs.get("record_cid"));//当前的记录ID
            operationRecord.setTime(String.valueOf(elapsedSeconds));//持续时间
            operationRecord.setTemperatureRecord(new Gson().toJson(temperatureRecords));//温度折线
            operationRecord.setPowerRecord(new Gson().toJson(powerRecords));//功率折线
            RecordStore.updateRecord(this,operationRecord);
        }
    }

    /**
     * synchronized plus the 80 ms sleep spaces writes at least 80 ms apart. sendHexCommand queues
     * them on the command thread in the order sent, so the three commands sent after connecting go
     * out one by one.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    private synchronized void writeBleData(byte[] data) {
        try {
            Thread.sleep(80);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        try {
            //发送字节码指令
            if (bleClient != null) {
                bleClient.writeData(data);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets the running flag and builds a new client. It matches the device by the saved device
     * code or by the second name, sets up the UUIDs and listener, and starts scanning right away.
     */
    public void initBleClient() {
        running = false;
        bleClient = new BleClient();
        bleClient.init(this);
        bleClient.setBluetoothName(SharedPrefs.get("device_code"));
        bleClient.setSecondBluetoothName("Dr-01");
        bleClient.initUUID();
        bleClient.setOnBleListener(new BleClient.OnBleListener() {
            @Override
            public void onConnected() {
                // On connect the MAC address is stored without colons, in upper case, as the
                // device id: "12:34:56:78:9a:bc" becomes "123456789ABC". checkConnectionLimit
                // later sends this id to the server.
                BleConnectHelper.dismiss();
                Logger.log("TAG", "---连接成功");
                SharedPrefs.put("device_id", bleClient.getDeviceAddress().replace(":", "").toUpperCase());
                ToastUtil.show(DjmDr01MainActivity.this, getString(R.string.Bluetooth_connection_success));
                // The connected message is handled before the delayed tasks below, so the layout
                // and the server check come first.
                messageHandler.sendEmptyMessage(393233);
                messageHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Posted 500 ms after connecting. The command thread writes these three in
                        // the order they are listed.
                        sendHexCommand("55 AA 05 00 11 33 02 18 17 F4");
                        sendHexCommand("55 AA 05 00 11 33 02 09 1B 34");
                        sendHexCommand("55 AA 05 00 11 33 02 06 1F 74");
                    }
                }, 500);

                messageHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The connection guide appears 1.5 seconds after connecting, after the
                        // three commands were queued.
                        ConnectGuide.show(DjmDr01MainActivity.this);
                    }
                }, 1500);

                //通知设置页面设备已连接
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
                AppState.isDr01Upgrade = false;
                SharedPrefs.put("device_id", "");
                SharedPrefs.put("software_version", "");
                messageHandler.sendEmptyMessage(393232);
                //通知设置页面设备已断开
                try {
                    if (DjmSettingActivity.instance != null) {
                        DjmSettingActivity.instance.messageHandler.sendEmptyMessage(393232);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onResponse(byte[] bytes) {
                try {
                    // Any chunk containing this marker sets the upgrade flag. Every raw chunk also
                    // goes to UpdateMcuUtil before the frames are rebuilt.
                    if (HexUtil.bytesToHex(bytes).trim().replace(" ", "").contains("55504752")) {
                        AppState.isDr01Upgrade = true;
                    }
                    Logger.log("test", HexUtil.bytesToHex(bytes) + "----onrespone");
                    UpdateMcuUtil.getInstance().onDataReceivedFromBLE(bytes);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The reply is turned into hex with the spaces removed and split on the 55AA
                // header. The -1 limit keeps trailing empty pieces, so a chunk ending in a bare
                // header still counts.
                String receiveStr = HexUtil.bytesToHex(bytes).trim();
                Logger.log("TAG", "  收到蓝牙消息  " + receiveStr);
                String hexStr = receiveStr.replace(" ", "");//接收到的数据
                try {
                    //判断接收到的数据是否同时存在 蓝牙头
                    if (hexStr.contains("55AA")) {
                        String[] strs = hexStr.split("55AA", -1);
                        if (strs.length > 0) {
                            String first = strs[0];
                            //第一个包头之前的数据与上次未完成的数据拼接
                            if (!TextUtils.isEmpty(first)) {
                                String data = "55AA" + pendingData + first;
                                pendingData = "";
                                Logger.log("TAG", "拼接起来的数据 ------ " + data);
                                String[] dataStrs = data.split("55AA");
                                if (dataStrs.length == 2) {
                                    FrameDispatcher.dispatch("55AA" + dataStrs[1]);
                                } else if (dataStrs.length == 3) {
                                    FrameDispatcher.dispatch("55AA" + dataStrs[1]);
                                    FrameDispatcher.dispatch("55AA" + dataStrs[2]);
                                }
                            }
                            // Each piece after a header is dispatched with 55AA put back in front
                            // of it.
                            for (int i = 1; i < strs.length; i++) {
                                //0位一般为空
                                Logger.log("strs[" + i + "]", strs[i]);
                                FrameDispatcher.dispatch("55AA" + strs[i]);
                            }
                            //最后一包不完整时保留，等待下次数据拼接
                            if (!FrameChecker.isComplete("55AA" + strs[strs.length - 1])) {
                                pendingData = strs[strs.length - 1];
                            } else {
                                pendingData = "";
                            }
                        }
                    } else {
                        // A chunk with no header continues the pending frame. It is dispatched
                        // once the joined text forms a complete frame.
                        pendingData += hexStr;
                        String cmd = "55AA" + pendingData;
                        if (FrameChecker.isComplete(cmd)) {
                            FrameDispatcher.dispatch(cmd);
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


    public void sendHexCommand(final String command) {
        // After onDestroy shuts the executor down, execute throws RejectedExecutionException. The
        // catch below prints it, so commands sent that late are not written.
        try {
            // The commands go out on one thread of their own, so the 80 ms wait in writeBleData
            // never blocks the main thread that calls this.
            commandWriter.execute(new Runnable() {
                @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
                @Override
                public void run() {
                    // Spaces are removed before conversion, so "55 AA 06 ..." becomes "55AA06..."
                    // and then one byte for every two hex digits.
                    String finalData = command;
                    finalData = finalData.replace(" ", "");
                    Logger.log("写入串口数据", finalData);
                    byte[] bsBuffer = HexUtil.hexToBytes(finalData);
                    writeBleData(bsBuffer);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void restartScan() {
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

    @Override
    public void initEvents() {
        super.initEvents();
        BleConnectHelper.setOnConnectListener(this);
        AppState.sessionFlag = false;
        RecordStore.syncRecords(this);
        if (AppState.defaultTimeEnabled){
            //设置剩余时间为 30分钟
            remainingSeconds = 30 * 60;
        } else {
            remainingSeconds = 0;
        }
        updateRemainingText();
        updateStrengthText();
        startTimer();
        elapsedSeconds = 0;
        operationRecord = new DjmOperationRecord();
        temperatureRecords = new ArrayList<>();
        powerRecords = new ArrayList<>();
        initBleClient();
    }

    @Override
    public void initData() {
        super.initData();
        EventBus.getInstance().register(this);
        //退出
        exitOrderText.setOnClickListener(new View.OnClickListener() {
            // Exit always sends the stop command and closes the session first. It then asks
            // through ExitDialog when time is left, and otherwise closes the screen.
            @Override
            public void onClick(View v) {
                //发送停止运行命令
                sendHexCommand("55 AA 06 00 11 31 02 02 00 5F 2F");
                stopTherapy();
                //判断是否使用中，是的话跳到弹框停止提示
                if(remainingSeconds>0){
                    ExitDialog.show(DjmDr01MainActivity.this);
                }else {
                    finish();
                }
            }
        });
        //设置
        titleMoreText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(DjmDr01MainActivity.this, DjmSettingActivity.class));
            }
        });

        //强度+
        strengthAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Raising strength needs a connection and a running session. At 10, one more press
                // makes 11, which is set back to 10 with a toast, and 10 is sent again.
                if (bleClient.isConnected()) {
                    if (running) {
                        strengthLevel++;
                        if (strengthLevel > 10) {
                            strengthLevel = 10;
                            ToastUtil.show(DjmDr01MainActivity.this, getString(R.string.It_is_already_the_maximum_value));
                        }
                        updateStrengthText();
                        sendStrengthCommand();
                    } else {
                        ToastUtil.show(DjmDr01MainActivity.this, getString(R.string.Please_adjust_after_starting));
                    }
                } else {
                    ToastUtil.show(DjmDr01MainActivity.this, getString(R.string.Bluetooth_unconnected_tips));
                }
            }
        });

        //强度-
        strengthSubButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Lowering below 0 is set back to 0 without a toast, and 0 is still sent.
                if (bleClient.isConnected()) {
                    if (running) {
                        strengthLevel--;
                        if (strengthLevel < 0) {
                            strengthLevel = 0;
                        }
                        updateStrengthText();
                        sendStrengthCommand();
                    } else {
                        ToastUtil.show(DjmDr01MainActivity.this, getString(R.string.Please_adjust_after_starting));
                    }
                } else {
                    ToastUtil.show(DjmDr01MainActivity.this, getString(R.string.Bluetooth_unconnected_tips));
                }

            }
        });


        //开始
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When connected and running, this stops the session. When not running with time
                // left, it sends only the run command. startTherapy runs only when message 393217
                // arrives, so running stays false until then. With no time left, ClickGuard blocks
                // quick repeat presses, and the server is asked with the fallback allowed.
                if (bleClient.isConnected()) {
                    //运行状态
                    if (running) {
                        //发送停止运行命令
                        sendHexCommand("55 AA 06 00 11 31 02 02 00 5F 2F");
                        stopTherapy();
                    } else {
                        if (remainingSeconds > 0) {
                            //发送运行命令
                            sendHexCommand("55 AA 06 00 11 31 02 02 01 9F EE");
                        } else {
                            if (ClickGuard.isFastClick()) {
                                return;
                            }
                            checkConnectionLimit(true);
                        }

                    }
                } else {
                    //连接状态
                    if(bleClient.isScanning()){
                        ToastUtil.show(DjmDr01MainActivity.this, getString(R.string.connecting));
                    } else {
                        BleConnectHelper.show(DjmDr01MainActivity.this);
                    }
                }
            }
        });
    }

    @Override
    public void initPreData() {
        super.initPreData();
        instance = this;
        backgroundView = findViewById(R.id.djm_dr01_operation_iv_bg);
        exitOrderText = findViewById(R.id.djm_dr01_operation_tv_exit_order);
        titleCodeText = findViewById(R.id.djm_dr01_operation_tv_title_code);
        titleModeText = findViewById(R.id.djm_dr01_operation_tv_title_mode);
        timeText = findViewById(R.id.djm_dr01_operation_tv_time);
        temperatureText = findViewById(R.id.djm_dr01_operation_tv_tem);
        titleMoreText = findViewById(R.id.djm_dr01_operation_tv_title_more);
        offlineText = findViewById(R.id.djm_dr01_operation_tv_off);
        startButton = findViewById(R.id.djm_dr01_operation_iv_start);
        strengthValueText = findViewById(R.id.djm_dr01_operation_tv_strength_value);
        strengthAddButton = findViewById(R.id.djm_dr01_operation_iv_strength_add);
        strengthSubButton = findViewById(R.id.djm_dr01_operation_iv_strength_sub);
        //初始化显示离线状态
        showOfflineLayout();
        //设备code
        titleCodeText.setText(SharedPrefs.get("device_code"));
    }

    @Override
    public int getLayoutId() {
        return R.layout.djm_dr01_activity_main;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 16 && resultCode == 17) {
            onVerifyResult(1);
        }
    }

    @Override
    public void onBackPressed() {
        //判断是否使用中，是的话跳到弹框停止提示
        if(remainingSeconds>0){
            ExitDialog.show(this);
        }else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Writes the session's final state and syncs the records before the dialogs are closed. No
        // stop command is sent on this path.
        try {
            stopTherapy();
            RecordStore.syncRecords(this);
            ExitDialog.dismiss();
            LoadingDialog.dismiss();
            BleConnectHelper.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            try {
                // The commands sent above go out before the link closes.
                commandWriter.shutdown();
                // Waits up to one second for queued commands. Each write sleeps 80 ms, so about 12
                // queued writes can finish before the client is closed.
                commandWriter.awaitTermination(1, TimeUnit.SECONDS);
                if (bleClient != null) {
                    bleClient.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            EventBus.getInstance().unregister(this);
            instance = null;
            // Stopping the timer ends the tick messages. The Handler itself is not cleared here.
            if (timerExecutor != null) {
                timerExecutor.shutdown();
                timerExecutor = null;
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
        // Both permission codes restart the scan when the first result is granted, and show their
        // own toast when it is denied.
        switch (requestCode) {
            //手机弹出的请求蓝牙权限
            case 1911:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    bleClient.startScan();
                else {
                    ToastUtil.show(this, getString(R.string.please_open_bluetooth_permission));
                }
                break;
            //请求位置权限
            case 2184:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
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
        // TRIM_MEMORY_UI_HIDDEN arrives when the app's UI is no longer visible. When
        // AppState.stopOnBackground is set, a running session is stopped and the stop command is
        // sent.
        if (level == TRIM_MEMORY_UI_HIDDEN && AppState.stopOnBackground) {
            if (running) {
                //发送停止运行命令
                sendHexCommand("55 AA 06 00 11 31 02 02 00 5F 2F");
                stopTherapy();
            }

        }
    }

    @Override
    protected void onVerifyResult(int result) {
        super.onVerifyResult(result);
        if (result == 0) {
            SharedPrefs.put("remaining_time", "1800");
        }
        messageHandler.sendEmptyMessage(393234);
    }


}
