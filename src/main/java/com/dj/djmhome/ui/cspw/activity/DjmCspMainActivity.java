/*
 * Runs a treatment session on a Bluetooth LE device. The class scans and connects, rebuilds
 * incoming notification packets into frames that start with 55AA for FrameDispatcher, and queues
 * hex commands on a single-thread writer. A main-looper Handler is the hub. BLE callbacks, the
 * one-second ticker, this class and any code holding the public handler post numbered messages to
 * it that start or stop the session, apply power and time, load a new time quota, or reset. A
 * quota comes from an HTTP check that stores remaining_time in SharedPrefs before message 393234
 * reads it. The session's operationRecord and its mode and power point lists are saved on start,
 * updated every 20 ticks and on stop, and synced through RecordStore.
 */
package com.dj.djmhome.ui.cspw.activity;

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

import protocol.BleCommand;
import protocol.FrameDispatcher;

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
import util.ToastUtil;

import error.ErrorMessageFormatter;

import state.AppState;

/**
 *
 * 主页面
 */

public class DjmCspMainActivity extends BaseDjmActivity implements EventBus.EventListener, BleConnectHelper.OnConnectListener {
    /**
     * Set in initPreData and cleared in onDestroy. onDisconnect shows the connect dialog only
     * while this is non-null.
     */
    public static DjmCspMainActivity instance;
    public ImageView bgImage;
    public TextView exitOrderText;
    public TextView timesText;
    public TextView mode00Text;
    public TextView mode01Text;
    public TextView mode02Text;
    public TextView moreText;
    public ImageView startButton;
    public ProgressBar gearProgress;

    public ImageView strengthAddButton;
    public ImageView strengthSubButton;
    /**
     * Created by startBleConnection, which initEvents calls. The click handlers, restartScan and
     * the permission results call it with no null check.
     */
    public BleClient bleClient;
    /**
     * True between startSession and stopSession. It gates the sound ticks, point recording,
     * periodic saves and the strength buttons.
     */
    private boolean running;

    public DjmOperationRecord operationRecord;

    /**
     * gear, mode and remaining are only read here: by messages 393219, 393221 and 393220, and by
     * onBackPressed. This class assigns none of them after these initialisers, so each message
     * acts on whatever value was stored before it arrived.
     */
    public int gear = 0;
    public int mode = 0;
    public int remaining = 0;

    /**
     * Hex with no spaces and no leading 55AA header, holding a frame cut off at the end of an
     * earlier packet. It is joined to the start of the next packet.
     */
    String pendingData = "";

    /**
     * Made by startTicker and shut down in onDestroy.
     */
    private ScheduledExecutorService scheduler;
    /** Writes the commands one at a time, in the order they are sent. */
    private final ExecutorService commandWriter = Executors.newSingleThreadExecutor();
    public String lastData = null;
    /**
     * Counts ticks while running, and is reset when a new quota loads. Every third tick plays the
     * working sound.
     */
    public int tickCount = 0;
    /**
     * Points whose X is elapsed seconds and whose Y is the mode (recordPoints) or the power
     * (powerPoints). Both are written as JSON into operationRecord. They must be non-null before
     * any point is recorded; initEvents and message 393234 create them.
     */
    public ArrayList<Points> recordPoints = null;
    public ArrayList<Points> powerPoints = null;

    /**
     * elapsed is set only by message 393220 and the quota and reset paths. totalTime is the quota
     * in seconds: 300 by default when AppState.defaultTimeEnabled, otherwise loaded from
     * remaining_time.
     */
    private int elapsed = 0;
    private int totalTime = 0;
    /**
     * Counts running ticks for saveRecordPeriodically. It is only incremented, so every 20th
     * running tick triggers a save.
     */
    private int recordTickCount = 0;

    /**
     * -1 means no mode is chosen. The start button will not send START until this is 0, 1 or 2.
     */
    private int selectedMode = -1;
    /**
     * Kept between 0 and 10 by the strength buttons. Message 393219 copies gear into it unclamped.
     */
    public int power = 0;

    /**
     * Synchronized, and sleeps 80 ms before every write. Because commandWriter runs commands one
     * after another, consecutive writes are at least 80 ms apart. An interrupted sleep still
     * writes. A null client skips the write, and write errors are only printed.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    private synchronized void writeBleData(byte[] data) {
        try {
            Thread.sleep(80);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        try {
            if (bleClient != null) {
                bleClient.writeData(data);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Bound to the main looper, so every case runs on the UI thread and may touch views. The
     * ticker thread and the BLE callbacks reach the UI only by posting here.
     */
    public Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                // Posted each second by startTicker. While running it plays the sound on ticks 0,
                // 3, 6 and so on, then counts the tick. It does not change elapsed.
                case 1110:
                    if (DjmCspMainActivity.this.running) {
                        if (DjmCspMainActivity.this.tickCount % 3 == 0) {
                            try {
                                BaseApplication.soundPool.play(BaseApplication.workingSoundId, 1.0F, 1.0F, 0, 0, 1.0F);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        DjmCspMainActivity.this.tickCount++;
                        DjmCspMainActivity.this.saveRecordPeriodically();
                    }

                    break;
                // Starts the session only if it is not already running. It then resends the
                // current power and the selected mode. startSession records the first points
                // before the power command is queued. With selectedMode -1 no mode command is
                // sent.
                case 393217:
                    if (!DjmCspMainActivity.this.running) {
                        DjmCspMainActivity.this.startSession();
                        DjmCspMainActivity.this.sendPowerCommand();
                        switch (DjmCspMainActivity.this.selectedMode) {
                            case 0:
                                DjmCspMainActivity.this.sendCommand(BleCommand.MODE_0);
                                break;
                            case 1:
                                DjmCspMainActivity.this.sendCommand(BleCommand.MODE_1);
                                break;
                            case 2:
                                DjmCspMainActivity.this.sendCommand(BleCommand.MODE_2);
                        }
                    }

                    break;
                // Stops the session without sending STOP to the device.
                case 393218:
                    if (DjmCspMainActivity.this.running) {
                        DjmCspMainActivity.this.stopSession();
                    }

                    break;
                // Applies a power level taken from gear. For example, gear 4 sets power 4 and
                // progress 40, and adds a power point while running.
                case 393219:
                    Logger.log("TAG", "档位:" + gear);
                    power = gear;
                    updateProgress();
                    if (running){
                        recordPowerPoint();
                    }
                    break;
                // Derives elapsed from the remaining time. With totalTime 300 and remaining 120,
                // elapsed is 180. With remaining 400 the result is -100, which is out of range, so
                // elapsed becomes 300.
                case 393220:
                    elapsed = totalTime - remaining;
                    if (elapsed > totalTime || elapsed < 0) {
                        elapsed = totalTime;

                    }
                    updateTimeText();
                    // On the last second of a running session, the session is stopped before
                    // totalTime and elapsed are zeroed, so stopSession writes the final elapsed
                    // into the record. Zero time is then sent to the device and the record is
                    // marked complete.
                    if (DjmCspMainActivity.this.remaining <= 0 && DjmCspMainActivity.this.running) {
                        DjmCspMainActivity.this.sendCommand(BleCommand.STOP);
                        DjmCspMainActivity.this.stopSession();
                        ToastUtil.show(DjmCspMainActivity.this, getString(R.string.the_physical_therapy_has_been_completed));
                        totalTime = 0;
                        elapsed = 0;
                        updateTimeText();
                        sendTimeCommand(totalTime);
                        RecordStore.completeRecord(DjmCspMainActivity.this, DjmCspMainActivity.this.operationRecord);

                    }
                    break;
                case 393221:
                    Logger.log("TAG", "模式:" + mode);
                    break;
                // Posted by onDisconnect. A running session is closed, and its record is updated,
                // before the reset.
                case 393232://停止运行
                    if (DjmCspMainActivity.this.running) {
                        DjmCspMainActivity.this.stopSession();
                    }
                    resetState();
                    break;
                // Posted by onConnected. With no quota left, the server is asked for one with
                // isNormallyEnter false, so a failed check does not call applyLocale.
                case 393233://连接成功回调
                    resetDisplay();//重置界面
                    if (totalTime <= 0) {//检测配额
                        checkDeviceCount(false);
                    }
                    break;
                // Loads a new quota. remaining_time must hold a decimal integer or be empty (a
                // verification that stores none: no time), because Integer.parseInt throws on
                // non-numeric text. Setting
                // record_isupload to "false" makes the next startSession insert a new record. The
                // record and point lists are replaced here.
                case 393234:
                    Logger.log("TAG", "remaining_time" + "   ------ SharedHelper -----  " + SharedPrefs.get("remaining_time"));
                    // This local String shadows the int field remaining.
                    String remaining = SharedPrefs.get("remaining_time");
                    totalTime = TextUtils.isEmpty(remaining) ? 0 : Integer.parseInt(remaining);
                    elapsed = 0;
                    // Sends the full quota, because elapsed was just zeroed.
                    sendTimeCommand(DjmCspMainActivity.this.totalTime);
                    updateTimeText();

                    SharedPrefs.put("record_isupload", "false");
                    SharedPrefs.put("record_cid", ""); // no record of this session on the server yet
                    DjmCspMainActivity.this.tickCount = 0;
                    DjmCspMainActivity.this.operationRecord = new DjmOperationRecord();

                    DjmCspMainActivity.this.recordPoints = new ArrayList<Points>();
                    DjmCspMainActivity.this.powerPoints = new ArrayList<Points>();
                    break;
                case 393235:
                    restartScan();
                    break;

            }
        }
    };

    /**
     * Builds a new BleClient on each call. It matches the saved device_code or a fixed second
     * name, wires the listener, and then scans.
     */
    public void startBleConnection() {
        running = false;
        bleClient = new BleClient();
        bleClient.init(this);
        bleClient.setBluetoothName(SharedPrefs.get("device_code"));
        bleClient.setSecondBluetoothName("MR-Q2W");
        bleClient.initUUID();
        bleClient.setOnBleListener(new BleClient.OnBleListener() {
            @Override
            public void onResponse(byte[] data) {
                try {
                    String packetHex = HexUtil.bytesToHex(data).trim();
                    // Every packet is checked for a fixed marker that sets AppState.mcuUpdateFlag,
                    // and every packet is handed to UpdateMcuUtil before frame parsing. Errors
                    // there do not stop the parsing below.
                    if (packetHex.replace(" ", "").contains("55504752")) {
                        AppState.mcuUpdateFlag = true;

                    }
                    Logger.log("test", HexUtil.bytesToHex(data) + "----onrespone");
                    UpdateMcuUtil.getInstance().onDataReceivedFromBLE(data);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Frames begin with the 55AA header, so the packet's hex (spaces removed) is split
                // on it. For packet hex "AABB55AA010255AA03" the pieces are "AABB", "0102" and
                // "03". The limit -1 keeps trailing empty pieces: a packet ending in "55AA" ends
                // with an empty piece, the start of a frame still to come.
                String strhex = HexUtil.bytesToHex(data).trim();
                Logger.log("TAG", "  收到蓝牙消息  " + strhex);
                strhex = strhex.replace(" ", "");
                try {
                    if (strhex.contains("55AA")) {
                        String[] strs = strhex.split("55AA", -1);
                        if (strs.length > 0) {
                            String first = strs[0];
                            // A non-empty first piece is the tail of a frame begun in an earlier
                            // packet. With pendingData "0102" and first "03", joined is
                            // "55AA010203", which splits into "" and "010203", so "55AA010203" is
                            // dispatched. If the join holds one more 55AA, two frames are
                            // dispatched; further pieces are not.
                            if (!TextUtils.isEmpty(first)) {
                                // join the leftover of the previous packet with the head of this one
                                String joined = "55AA" + pendingData + first;
                                pendingData = "";
                                Logger.log("TAG", "拼接起来的数据 ------ " + joined);
                                // No limit here, so trailing empty pieces are dropped. Index 0 is
                                // always empty because joined starts with 55AA.
                                String[] strArray = joined.split("55AA");
                                if (strArray.length == 2) {
                                    FrameDispatcher.dispatch("55AA" + strArray[1]);
                                } else if (strArray.length == 3) {
                                    FrameDispatcher.dispatch("55AA" + strArray[1]);
                                    FrameDispatcher.dispatch("55AA" + strArray[2]);
                                }
                            }

                            // Every piece after the first is dispatched, including the last one
                            // while it is still incomplete. Its text is kept below and dispatched
                            // again after joining with the next packet.
                            for (int i = 1; i < strs.length; i++) {

                                Logger.log("strs[" + i + "]", strs[i]);
                                FrameDispatcher.dispatch("55AA" + strs[i]);

                            }

                            // keep an incomplete last frame for the next packet
                            if (!FrameChecker.isComplete("55AA" + strs[strs.length - 1])) {
                                pendingData = strs[strs.length - 1];

                            } else {
                                pendingData = "";
                            }
                        }
                    } else {
                        // A packet without a header is appended to the pending frame, and
                        // dispatched only once FrameChecker reports the frame complete.
                        pendingData += strhex;
                        if (FrameChecker.isComplete("55AA" + pendingData)) {
                            FrameDispatcher.dispatch("55AA" + pendingData);
                            pendingData = "";
                        }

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
                AppState.mcuUpdateFlag = false;
                SharedPrefs.put("device_id", "");
                SharedPrefs.put("software_version", "");
                DjmCspMainActivity.this.handler.sendEmptyMessage(393232);
                try {
                    if (DjmSettingActivity.instance != null) {
                        DjmSettingActivity.instance.messageHandler.sendEmptyMessage(393232);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }


            }

            @Override
            public void onConnected() {
                BleConnectHelper.dismiss();
                Logger.log("TAG", "---连接成功");
                SharedPrefs.put("device_id", bleClient.getDeviceAddress().replace(":", "").toUpperCase());
                ToastUtil.show(DjmCspMainActivity.this, getString(R.string.Bluetooth_connection_success));
                DjmCspMainActivity.this.handler.sendEmptyMessage(393233);
                DjmCspMainActivity.this.handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sendCommand(BleCommand.HANDSHAKE);
                    }

                }, 500);
                DjmCspMainActivity.this.handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Sends the time still left. It is the whole quota when no session has
                        // run.
                        sendTimeCommand(totalTime-elapsed);
                    }
                }, 700);
                DjmCspMainActivity.this.handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sendCommand(BleCommand.QUERY_STATUS);
                        sendCommand(BleCommand.QUERY_VERSION);

                    }

                }, 900);

                DjmCspMainActivity.this.handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ConnectGuide.show(DjmCspMainActivity.this);
                    }

                }, 1500);

                try {
                    if (DjmSettingActivity.instance != null) {
                        DjmSettingActivity.instance.messageHandler.sendEmptyMessage(393233);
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
     * isNormallyEnter is true from the start button and false after a connection. It only changes
     * whether applyLocale runs on failure. The request needs both a token and a device id; without
     * either, the dialog is just dismissed. The JSON body carries the device id, and each timeout
     * is 8 seconds.
     */
    private void checkDeviceCount(boolean isNormallyEnter) {
        LoadingDialog.show(this, "");
        String token = SharedPrefs.get("token");
        String device_id = SharedPrefs.get("device_id");
        if (!TextUtils.isEmpty(token)&&!TextUtils.isEmpty(device_id)){
            Logger.debug("----------------------------- connectCheckDev");
            OkHttpUtils.postString().url("https://service.example/openapi/device/getConLimitNum").mediaType(MediaType.parse("application/json;charset=utf-8")).addHeader("token", token).addHeader("Accept-Language", String.valueOf(0)).content(new Gson().toJson(new ConnectCheckDevString(device_id))).build().readTimeOut(8000L).connTimeOut(8000L).writeTimeOut(8000L).execute(new StringCallback() {
                @Override
                public void onError(Call call, Exception e, int id) {
                    LoadingDialog.dismiss();
                    if (e instanceof SocketTimeoutException) {
                        ToastUtil.show(DjmCspMainActivity.this, getString(R.string.djm_renew_connection_timed_out));
                    } else {
                        ToastUtil.show(DjmCspMainActivity.this, getString(R.string.djm_renew_server_exception));
                    }

                }

                @Override
                public void onResponse(String response, int id) {
                    LoadingDialog.dismiss();
                    Logger.log("checkDeviceCount", " ------------------ onResponse:" + response);

                    try {
                        CheckDeviceCountBean cddb = new Gson().fromJson(response, CheckDeviceCountBean.class);
                        // Code "0" with a positive available count stores the quota fields and
                        // posts 393234, which reads them on the main thread. An empty count is
                        // treated as 0. Non-numeric text throws and lands in the outer catch.
                        if ("0".equals(cddb.getCode())) {
                            int availNumber = 0;
                            if(!TextUtils.isEmpty(cddb.getData().getAvailNumber())) {
                                availNumber = Integer.parseInt(cddb.getData().getAvailNumber());
                            }
                            if(availNumber > 0) {
                                SharedPrefs.put("remaining_time", cddb.getData().getRemaintime());
                                // startSession copies this value into the record's order number.
                                SharedPrefs.put("verification", "test");
                                SharedPrefs.put("consumable_number", cddb.getData().getConsumableNumber());
                                SharedPrefs.put("consumable_number_code", cddb.getData().getConsumabletypeNum());
                                DjmCspMainActivity.this.handler.sendEmptyMessage(393234);
                            } else {
                                if (isNormallyEnter)
                                    applyLocale(DjmCspMainActivity.this);
                            }
                        } else {
                            // Code -1001 shows the formatted message, opens login, queues STOP,
                            // closes the session record and finishes this screen.
                            if ("-1001".equals(cddb.getCode())) {
                                try {
                                    ToastUtil.show(DjmCspMainActivity.this, ErrorMessageFormatter.format(DjmCspMainActivity.this, cddb.getCode(), cddb.getMsg()));
                                    DjmCspMainActivity.this.startActivity(new Intent(DjmCspMainActivity.this, LoginActivity.class));
                                    DjmCspMainActivity.this.sendCommand(BleCommand.STOP);
                                    DjmCspMainActivity.this.stopSession();
                                    DjmCspMainActivity.this.finish();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                if (isNormallyEnter) {
                                    applyLocale(DjmCspMainActivity.this);
                                }
                            }

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (isNormallyEnter) {
                            applyLocale(DjmCspMainActivity.this);
                        }
                    }
                }
            });

        } else {
            LoadingDialog.dismiss();
        }

    }

    /**
     * Spaces are stripped before hex decoding. Each call queues the write on the command thread, so
     * the write happens after this method returns.
     */
    public void sendCommand(String command) {
        try {
            // After commandWriter is shut down, execute throws RejectedExecutionException, which
            // is caught and printed here.
            commandWriter.execute(new Runnable() {
                @Override
                @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
                public void run() {
                    String hex = command.replace(" ", "");
                    Logger.log("写入串口数据", hex);
                    byte[] buf = HexUtil.hexToBytes(hex);
                    writeBleData(buf);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Power goes out as two upper-case hex digits: power 10 gives "A", which is padded to "0A" and
     * appended to the body. FrameChecker.buildFrame wraps the body, and sendCommand strips the
     * spaces.
     */
    private void sendPowerCommand() {
        try {
            String hex = "00";
            try {
                hex = Integer.toHexString(this.power).toUpperCase();
            } catch (Exception e) {
                e.printStackTrace();
            }

            String param = hex.length() == 1 ? "0" + hex : hex;
            String frameBody = "06 00 12 31 02 05" + param;
            sendCommand(FrameChecker.buildFrame(frameBody));
            if (running) {
                recordPowerPoint();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * A point is added when the list is empty, when the mode differs from the last point's Y, or
     * when tickCount differs from the last point's X. The new point stores elapsed, not tickCount,
     * as X.
     */
    private void recordModePoint() {
        if (this.recordPoints.size() < 1 || this.selectedMode != this.recordPoints.get(this.recordPoints.size() - 1).getY() || this.tickCount != this.recordPoints.get(this.recordPoints.size() - 1).getX()) {
            Points point = new Points();
            point.setX(this.elapsed);
            point.setY(this.selectedMode);
            this.recordPoints.add(point);
        }
    }

    /**
     * Same rule as recordModePoint, using power as Y.
     */
    private void recordPowerPoint() {
        if (this.powerPoints.size() < 1 || this.power != this.powerPoints.get(this.powerPoints.size() - 1).getY() || this.tickCount != this.powerPoints.get(this.powerPoints.size() - 1).getX()) {
            Points point = new Points();
            point.setX(this.elapsed);
            point.setY(this.power);
            this.powerPoints.add(point);
        }
    }

    /**
     * The time in seconds is padded to four hex digits, so 300 gives "12C", which becomes "012C"
     * before it is appended to the body.
     */
    private void sendTimeCommand(int time) {
        try {
            String hex = "0000";
            try {
                hex = Integer.toHexString(time).toUpperCase();
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (hex.length() == 1) {
                hex = "000" + hex;
            } else if (hex.length() == 2) {
                hex = "00" + hex;
            } else if (hex.length() == 3) {
                hex = "0" + hex;
            }

            String frameBody = "07 00 12 32 02 06" + hex;
            sendCommand(FrameChecker.buildFrame(frameBody));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Clears all three backgrounds first, so only the selected mode stays highlighted. With -1
     * none is highlighted. A mode point is added only while running.
     */
    private void updateModeButtons() {
        mode00Text.setBackgroundResource(R.drawable.djm_csp_mode_bg_nor);
        mode01Text.setBackgroundResource(R.drawable.djm_csp_mode_bg_nor);
        mode02Text.setBackgroundResource(R.drawable.djm_csp_mode_bg_nor);
        switch (selectedMode) {
            case 0:
                mode00Text.setBackgroundResource(R.drawable.djm_csp_mode_bg_sel);
                break;
            case 1:
                mode01Text.setBackgroundResource(R.drawable.djm_csp_mode_bg_sel);
                break;
            case 2:
                mode02Text.setBackgroundResource(R.drawable.djm_csp_mode_bg_sel);
                break;
            default:
                break;
        }

        if (running) {
            recordModePoint();
        }

    }

    /**
     * Scales power by ten: power 7 sets progress 70.
     */
    private void updateProgress() {
        try {
            gearProgress.setProgress(power * 10);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows elapsed over quota, for example "180/300".
     */
    private void updateTimeText() {
        timesText.setText(elapsed + "/" + totalTime);
    }

    private void resetDisplay() {
    }

    private void resetState() {
    }



    /**
     * Posts 1110 every second after a one-second delay. The pool thread only posts, so all the
     * work stays on the main looper.
     */
    private void startTicker() {
        this.scheduler = Executors.newScheduledThreadPool(10);
        this.scheduler.scheduleAtFixedRate(new Runnable() {
            public void run() {
                DjmCspMainActivity.this.handler.sendEmptyMessage(1110);
            }
        }, 1L, 1L, TimeUnit.SECONDS);
    }

    /**
     * Sets running and records the opening points before the lists are serialised. The record is
     * filled from SharedPrefs and saved only while record_isupload is "false", which message
     * 393234 sets. Marking it "true" makes later starts on the same quota keep using this record.
     */
    private void startSession() {
        startButton.setBackgroundResource(R.drawable.btn_stop_sel);
        running = true;
        recordPowerPoint();
        recordModePoint();
        if ("false".equalsIgnoreCase(SharedPrefs.get("record_isupload"))) {
            operationRecord.setCustomerID(SharedPrefs.get("client_id"));
            operationRecord.setOrdernumber(SharedPrefs.get("verification"));
            operationRecord.setOptionname(SharedPrefs.get("op_name"));
            operationRecord.setOpid(SharedPrefs.get("opid"));
            operationRecord.setClientname(SharedPrefs.get("client_name"));
            operationRecord.setShopid(SharedPrefs.get("shopid"));
            operationRecord.setNumber(SharedPrefs.get("consumable_number"));
            operationRecord.setTime(String.valueOf(elapsed));
            operationRecord.setDate(String.valueOf(System.currentTimeMillis()));
            operationRecord.setMode(String.valueOf(selectedMode));
            operationRecord.setPower(String.valueOf(power));
            operationRecord.setRecord(new Gson().toJson(recordPoints));
            operationRecord.setPowerRecord(new Gson().toJson(powerPoints));
            operationRecord.setDeviceid(SharedPrefs.get("device_id"));
            operationRecord.setDevicecode(SharedPrefs.get("device_code"));
            RecordStore.saveRecord(this, operationRecord);
            SharedPrefs.put("record_isupload", "true");
        }

    }

    /**
     * Does not check running. The exit button, the -1001 reply and onDestroy call it in any state.
     * It records the closing points, copies record_cid and the current time, mode and power, then
     * updates the stored record.
     */
    private void stopSession() {
        recordPowerPoint();
        recordModePoint();
        operationRecord.setCid(SharedPrefs.get("record_cid"));
        operationRecord.setTime(String.valueOf(elapsed));
        operationRecord.setMode(String.valueOf(selectedMode));
        operationRecord.setPower(String.valueOf(power));
        operationRecord.setRecord(new Gson().toJson(recordPoints));
        operationRecord.setPowerRecord(new Gson().toJson(powerPoints));
        RecordStore.updateRecord(this, operationRecord);
        startButton.setBackgroundResource(R.drawable.btn_start_sel);
        running = false;
    }

    /**
     * Called on each running tick. On every 20th call the record is updated, unless elapsed is
     * non-zero and already equals the stored time. For example, elapsed 40 with a stored "40"
     * skips the update.
     */
    private void saveRecordPeriodically() {
        Logger.log("TAG", "typeTime------" + recordTickCount);

        ++recordTickCount;
        if (recordTickCount % 20 == 0) {
            if (String.valueOf(elapsed).equalsIgnoreCase(operationRecord.getTime()) && elapsed != 0) {
                return;
            }

            operationRecord.setCid(SharedPrefs.get("record_cid"));
            operationRecord.setTime(String.valueOf(elapsed));
            operationRecord.setRecord(new Gson().toJson(recordPoints));
            operationRecord.setPowerRecord(new Gson().toJson(powerPoints));
            RecordStore.updateRecord(this, operationRecord);
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.djm_csp_activity_main;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void keepScreenOn() {
        super.keepScreenOn();
        ScreenHelper.setKeepScreenOn(this, true);
    }

    @Override
    public void initPreData() {
        super.initPreData();
        instance = this;
        bgImage = findViewById(R.id.djm_csp_operation_iv_bg);
        exitOrderText = findViewById(R.id.djm_csp_operation_tv_exit_order);
        timesText = findViewById(R.id.tv_times);
        mode00Text = findViewById(R.id.djm_csp_operation_tv_mode00);
        mode01Text = findViewById(R.id.djm_csp_operation_tv_mode01);
        mode02Text = findViewById(R.id.djm_csp_operation_tv_mode02);
        moreText = findViewById(R.id.djm_csp_operation_tv_title_more);
        startButton = findViewById(R.id.djm_csp_operation_iv_start);
        gearProgress = findViewById(R.id.djm_csp_main_progressbar_gear);

        strengthAddButton = findViewById(R.id.djm_csp_operation_iv_strength_add);
        strengthSubButton = findViewById(R.id.djm_csp_operation_iv_strength_sub);
        resetState();
    }

    @Override
    public void initEvents() {
        super.initEvents();
        BleConnectHelper.setOnConnectListener(this);
        AppState.resetFlag = false;

        RecordStore.syncRecords(this);

        if (AppState.defaultTimeEnabled) {
            totalTime = 300;
        } else {
            totalTime = 0;
        }

        elapsed = 0;
        updateTimeText();
        updateProgress();
        startTicker();
        tickCount = 0;
        operationRecord = new DjmOperationRecord();
        recordPoints = new ArrayList<>();
        powerPoints = new ArrayList<>();
        startBleConnection();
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
    public void initData() {
        super.initData();
        EventBus.getInstance().register(this);
        exitOrderText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Queues STOP and closes the session record first. The exit dialog shows only
                // while a quota remains.
                DjmCspMainActivity.this.sendCommand(BleCommand.STOP);

                stopSession();
                if (DjmCspMainActivity.this.totalTime > 0) {
                    ExitDialog.show(DjmCspMainActivity.this);
                } else {
                    DjmCspMainActivity.this.finish();
                }
            }
        });
        moreText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DjmCspMainActivity.this, DjmSettingActivity.class);
                startActivity(intent);
            }
        });

        strengthAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Adjusts power only when connected and running. Values above 10 are clamped back
                // to 10 with a toast, and the new power is still sent.
                if (DjmCspMainActivity.this.bleClient.isConnected()) {
                    if (running) {
                        power++;
                        if (power > 10) {
                            power = 10;
                            ToastUtil.show(DjmCspMainActivity.this, getString(R.string.It_is_already_the_maximum_value));
                        }
                        updateProgress();
                        sendPowerCommand();
                    } else {
                        ToastUtil.show(DjmCspMainActivity.this, getString(R.string.Please_adjust_after_starting));
                    }
                } else {
                    ToastUtil.show(DjmCspMainActivity.this, getString(R.string.Bluetooth_unconnected_tips));
                }
            }
        });
        strengthSubButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clamps at 0 silently, then sends the power.
                if (DjmCspMainActivity.this.bleClient.isConnected()) {
                    if (running) {
                        power--;
                        if (power < 0) {
                            power = 0;
                        }
                        updateProgress();
                        sendPowerCommand();
                    } else {
                        ToastUtil.show(DjmCspMainActivity.this, getString(R.string.Please_adjust_after_starting));
                    }
                } else {
                    ToastUtil.show(DjmCspMainActivity.this, getString(R.string.Bluetooth_unconnected_tips));
                }
            }
        });
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order: a running session is stopped; with no quota, a server check
                // runs, with repeated fast clicks ignored; with no mode, a toast is shown;
                // otherwise only START is queued. running is set when message 393217 is handled,
                // not here.
                if(DjmCspMainActivity.this.bleClient.isConnected()){
                    if(DjmCspMainActivity.this.running){
                        DjmCspMainActivity.this.sendCommand(BleCommand.STOP);
                        DjmCspMainActivity.this.stopSession();
                    } else if(totalTime <= 0) {
                        if (ClickGuard.isFastClick()) return;
                        checkDeviceCount(true);
                    } else if(DjmCspMainActivity.this.selectedMode == -1){
                        ToastUtil.show(DjmCspMainActivity.this.getApplicationContext(), DjmCspMainActivity.this.getString(R.string.please_select_mode));
                    } else {
                        DjmCspMainActivity.this.sendCommand(BleCommand.START);
                    }
                } else if(DjmCspMainActivity.this.bleClient.isScanning()){
                    ToastUtil.show(DjmCspMainActivity.this, DjmCspMainActivity.this.getString(R.string.connecting));

                } else {
                    BleConnectHelper.show(DjmCspMainActivity.this);
                }
            }
        });
        // The mode command is sent only on a change, but the buttons refresh, and a point may be
        // recorded, on every click.
        mode00Text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(selectedMode != 0){
                    selectedMode = 0;
                    DjmCspMainActivity.this.sendCommand(BleCommand.MODE_0);

                }
                updateModeButtons();
            }
        });
        mode01Text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedMode != 1) {
                    selectedMode = 1;
                    DjmCspMainActivity.this.sendCommand(BleCommand.MODE_1);
                }
                updateModeButtons();
            }
        });
        mode02Text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(selectedMode != 2){
                    selectedMode = 2;
                    DjmCspMainActivity.this.sendCommand(BleCommand.MODE_2);
                }
                updateModeButtons();
            }
        });

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 16 returning result 17 counts as a verification with result 1.
        if (requestCode == 16 && resultCode == 17) {
            onVerifyResult(1);
        }

    }

    @Override
    public void onBackPressed() {
        // Uses the device-reported remaining field, while the exit button uses totalTime.
        if (remaining > 0) {
            ExitDialog.show(this);
        } else {
            finish();
        }

    }

    @Override
    protected void onDestroy() {
        try {
            stopSession();
            RecordStore.syncRecords(this);
            ExitDialog.dismiss();
            LoadingDialog.dismiss();
            BleConnectHelper.dismiss();
            try {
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
            if (this.scheduler != null) {
                this.scheduler.shutdown();
                this.scheduler = null;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDestroy();
    }

    @Override
    protected void onVerifyResult(int result) {
        super.onVerifyResult(result);
        if (0 == result) {
            SharedPrefs.put("remaining_time", "300");
        }

        handler.sendEmptyMessage(393234);
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Both codes 1911 and 2184 start a scan when the first result is granted; otherwise they
        // show a toast naming the missing permission.
        switch (requestCode) {
            case 1911:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    bleClient.startScan();


                } else {
                    ToastUtil.show(this, getString(R.string.please_open_bluetooth_permission));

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
                break;
        }

    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // A running session stops on hide only when AppState.stopOnBackground is set.
        if (level == TRIM_MEMORY_UI_HIDDEN && AppState.stopOnBackground && running) {
            sendCommand(BleCommand.STOP);
            stopSession();

        }

    }
}
