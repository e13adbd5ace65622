/*
 * Runs one treatment session on a device reached over Bluetooth LE. A scheduled thread posts
 * message 1110 to uiHandler once a second. The main thread then counts remainingTime down, adds to
 * saveCount by gear, and writes the counters to SharedPrefs so initEvents can restore them on the
 * next start. Commands queue on commandWriter and go out one at a time through writeBleBytes;
 * replies are split into frames on their 55AA header in onResponse and passed to
 * LubawzResponseParser. uiHandler is public and most state changes go through its numbered
 * messages. Before the first start of a session the record is uploaded by saveRecord, and only its
 * success sends the start command.
 */
package com.dj.djmhome.ui.lubawz.activity;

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
import com.dj.djmhome.ui.record.bean.SaveRecordMsg;
import com.dj.djmhome.ui.setting.activity.DjmSettingActivity;
import com.dj.djmhome.update.UpdateMcuUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import exittip.ExitTipDialog;

import okhttp3.Call;
import okhttp3.MediaType;

import protocol.CommandCodes;
import protocol.LubawzResponseParser;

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
import util.RecordCache;
import util.ScreenHelper;
import util.SharedPrefs;
import util.TimeFormatter;
import util.ToastUtil;

import error.ErrorMessageFormatter;

import state.AppState;

/**
 * 主操作界面
 *
 * 功能：默认档位/强度增减/能量时间记录/开始/停止/复位/倒计时
 */
public class DjmLubawzMainActivity extends BaseDjmActivity implements EventBus.EventListener, BleConnectHelper.OnConnectListener{

    /**
     * Set in initPreData and cleared in onDestroy; onDisconnect shows the connect dialog only
     * while it is non-null.
     */
    public  static DjmLubawzMainActivity  instance;
    /**
     * True from a 393217 message (startTherapy) until stopTherapy. The 1110 tick does nothing
     * while it is false, so the countdown pauses without stopping the timer.
     */
    private boolean therapyRunning;

    /**
     * Created in initBle, which initEvents calls last; writeBleBytes skips the write while it is
     * null.
     */
    public BleClient bleClient;
    
    /**
     * Copied into gear by message 393221.
     */
    public int defaultGear = 0;
    /**
     * Read only by message 393222, where it picks the power icon.
     */
    public int powerLevel = 0;
    /**
     * Hex with spaces removed and without its leading 55AA: the part of a frame still waiting for
     * the rest of its bytes in onResponse.
     */
    String pendingFrame = "";  //未粘包成帧的帧

    public String nullString=null;

    /**
     * Session record. It is replaced by a new object on reset (393234, initEvents) or by the
     * restored snapshot, and written to RecordStore by the checkpoint and by stopTherapy.
     */
    public DjmOperationRecord operationRecord;
    /**
     * Seconds of treatment run so far; used as the x value of each power point and sent as the
     * record's time.
     */
    public int saveStep=0;

    /**
     * The add and subtract buttons keep it from 1 to 6, while message 393220 wraps 6 back to 1.
     */
    public int gear = 1;

    /**
     * Grows on each running tick by an amount chosen by gear, and is sent as the record's program
     * value.
     */
    public int saveCount = 0;

    /**
     * Gear history as (saveStep, gear) points, serialized to JSON into the record's powerRecord;
     * null until initEvents creates it.
     */
    public ArrayList<Points> powerPoints=null;
    /** 剩余时间（秒） */
    public int remainingTime = 0;

    /**
     * Created by startTimer; shut down and nulled in onDestroy.
     */
    private ScheduledExecutorService scheduler;
    /** Writes the commands one at a time, in the order they are sent. */
    private final ExecutorService commandWriter = Executors.newSingleThreadExecutor();

    public ImageView iconBackground;

    public TextView exitOrderButton;

    public TextView titleCodeText;

    public ImageView deviceIcon;

    public TextView timeText;

    public TextView countText;

    public TextView moreButton;

    public ImageView startButton;

    public ImageView endButton;

    public ProgressBar gearProgressBar;

    public ImageView strengthAddButton;

    public ImageView strengthSubButton;

    public ImageView powerIcon;

    /** 1110：每秒递增能量步数、能量计数，递减剩余秒数并刷新 UI; 6785296：记录上传成功后发送开始指令 */
    public Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1110) {
                if (therapyRunning) {
                    if (remainingTime>0){
                        // saveStep is tested before it is incremented, so the working sound plays
                        // on steps 0, 3, 6 and so on: once every three seconds. A playback failure
                        // is caught and never stops the countdown.
                        if (saveStep%3==0){
                            try {
                                //将sourceId对应的资源文件添加到播放队列
                                BaseApplication.soundPool.play(BaseApplication.workingSoundId,
                                        1,
                                        1,
                                        0,//优先级，0表示低优先级
                                        0,//音频重复次数，0表示不重复，-1表示循环
                                        1//播放速度，1是正常
                                );
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                        saveStep++;
                        remainingTime--;

                        // Per-second amount by gear: at gear 3, ten ticks add 10 × 8029 = 80290. A
                        // gear outside 1 to 6 adds nothing.
                        switch (gear){
                            case 1:
                                saveCount+= 7161;
                                break;
                            case 2:
                                saveCount+= 7595;
                                break;
                            case 3:
                                saveCount+= 8029;
                                break;
                            case 4:
                                saveCount+= 8246;
                                break;
                            case 5:
                                saveCount+= 8680;
                                break;
                            case 6:
                                saveCount+= 8897;
                                break;
                        }
                        // Runs after the counters change, so a checkpoint saves this second's
                        // values.
                        saveProgressCheckpoint();
                        updateDisplay();
                        // The three counters are stored every second; initEvents reads them back
                        // when the activity starts again without the default time.
                        SharedPrefs.putInt("djm_lubawz_save_time", saveStep);
                        SharedPrefs.putInt("djm_lubawz_remaining_time", remainingTime);
                        SharedPrefs.putInt("djm_lubawz_save_count",saveCount);
                    }else {
                        // Time ran out while running: the device is told to stop, the local
                        // session is closed and the record is completed.
                        sendCommand(CommandCodes.LUBAWZ_STOP);
                        stopTherapy();

                        ToastUtil.show(DjmLubawzMainActivity.this, getString(R.string.the_physical_therapy_has_been_completed));
                        RecordStore.completeRecord(DjmLubawzMainActivity.this, operationRecord);
                        SharedPrefs.putInt("djm_lubawz_save_time", saveStep);
                        SharedPrefs.putInt("djm_lubawz_remaining_time", remainingTime);
                        SharedPrefs.putInt("djm_lubawz_save_count",saveCount);
                        // Clearing the saved record id and snapshot means the next start uploads a
                        // new record and initEvents has nothing to restore.
                        SharedPrefs.put("djm_lubawz_record_id","");
                        SharedPrefs.put("djm_lubawz_record_date","");
                    }
                }
                
            } else if (msg.what == 6785296) {
                // Posted by saveRecord once the server has given the record an id, so the device
                // starts only after the upload succeeds.
                sendCommand(CommandCodes.LUBAWZ_START);  //开始命令
            } else if (msg.what == 393217) {
                //开始
                if (!therapyRunning) {
                    // startTherapy only sets local state; the gear command follows so the device
                    // runs at the gear shown. The addPowerPoint inside sendGearCommand skips the
                    // point startTherapy has just added, since neither saveStep nor gear has
                    // changed.
                    startTherapy();
                    sendGearCommand();   //按档次开始疗程
                }

            } else if (msg.what == 393219) {
                //开始/停止
                if (therapyRunning) {
                    // Toggle: a running session is stopped on both sides. Otherwise start is sent
                    // if time remains; with no time, applyLocale is called behind the rapid-click
                    // guard.
                    sendCommand(CommandCodes.LUBAWZ_STOP);
                    stopTherapy();
                    
                } else {
                    if (remainingTime > 0){
                        sendCommand(CommandCodes.LUBAWZ_START);

                    }else {
                        if (ClickGuard.isFastClick()) return;
                        applyLocale(DjmLubawzMainActivity.this);
                    }
                }
                
            } else if (msg.what == 393220) {
                //增加档位
                if (therapyRunning) {
                    // Wraps from 6 back to 1, unlike the on-screen add button, which stops at 6.
                    if (++gear > 6) gear = 1;
                    updateGearProgress();
                    sendGearCommand();
                } else {
                    ToastUtil.show(DjmLubawzMainActivity.this, "请开始后重试");
                }
                
            } else if (msg.what == 393221) {
                //默认档次
                gear = defaultGear;
                // The progress bar follows gear, but no gear command is sent here.
                updateGearProgress();
                
            } else if (msg.what == 393222) {
                // powerLevel 1 to 4 selects its own icon; 0, negative or higher values fall to the
                // default and show the fourth image.
                try{
                    //更新主界面的功率
                    switch (powerLevel){
                        case 1:
                            powerIcon.setImageResource(R.drawable.djm_lubawz_operation_power_icon_01);
                            break;
                        case 2:
                            powerIcon.setImageResource(R.drawable.djm_lubawz_operation_power_icon_02);
                            break;
                        case 3:
                            powerIcon.setImageResource(R.drawable.djm_lubawz_operation_power_icon_03);
                            break;
                        case 4:
                            powerIcon.setImageResource(R.drawable.djm_lubawz_operation_power_icon_04);
                            break;
                        default:
                            powerIcon.setImageResource(R.drawable.djm_lubawz_operation_power_icon_04);
                            break;
                    }

                }catch (Exception e) {
                    e.printStackTrace();
                }
                
            } else if (msg.what == 393232) {
                //蓝牙断开
                if (therapyRunning) stopTherapy();
                // A running session has been stopped and saved locally, but no stop command is
                // sent because the link is gone.
                clearStatusView();
                
            } else if (msg.what == 393233) {
                //蓝牙连接
                initViewState();
                // With no time left, a connection triggers a server check with fromStartButton
                // false. A zero count or unknown code then changes nothing beyond closing the
                // loading dialog.
                if (remainingTime <= 0) checkDeviceCount(false);
                
            } else if (msg.what == 393234) {
                //载入剩余时间并重置记录
                Logger.log("TAG","remaining_time   ------ SharedHelper -----  "+SharedPrefs.get("remaining_time"));
                // The stored string must be a decimal integer, or empty (a verification that
                // stores none: no time). A non-numeric value throws NumberFormatException here,
                // before any reset happens.
                String remaining = SharedPrefs.get("remaining_time");
                remainingTime = TextUtils.isEmpty(remaining) ? 0 : Integer.parseInt(remaining);

                updateDisplay();
                // Everything below starts a fresh session: a new record that is not uploaded.
                // Because djm_lubawz_record_id is cleared too, the next start press goes through
                // saveRecord.
                SharedPrefs.put("record_isupload","false");
                SharedPrefs.put("record_cid", ""); // no record of this session on the server yet
                saveStep=0;
                saveCount=0;
                operationRecord = new DjmOperationRecord();
                powerPoints = new ArrayList<>();
                SharedPrefs.putInt("djm_lubawz_save_time", saveStep);
                SharedPrefs.putInt("djm_lubawz_remaining_time", remainingTime);
                SharedPrefs.putInt("djm_lubawz_save_count",saveCount);
                SharedPrefs.put("djm_lubawz_record_id","");
                SharedPrefs.put("djm_lubawz_record_date","");
                
            } else if (msg.what == 393235) {
                //重新扫描
                restartScan();//扫描
            }
        }
    };

    /**
     * Asks the server how many connections remain for this device. Nothing is sent (and the loading
     * dialog goes) when the token or device id is empty, and device_id is cleared on disconnect. Only a "0" code with a
     * positive availNumber stores the new remaining time and triggers message 393234; an empty
     * availNumber counts as 0.
     */
    private void checkDeviceCount(boolean fromStartButton) {
        // Shown first, so both branches and both callbacks dismiss it.
        LoadingDialog.show(this, "");
        String token = SharedPrefs.get("token");
        String deviceId = SharedPrefs.get("device_id");
        if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(deviceId)) {
            Logger.debug("----------------------------- connectCheckDev");
            // The request body is the device id as JSON. All three timeouts are 8 seconds, and a
            // timeout gets its own message in onError.
            OkHttpUtils.postString().url("https://server.example/openapi/device/getConLimitNum")
                    .mediaType(MediaType.parse("application/json;charset=utf-8")).addHeader("token", token)
                    .addHeader("Accept-Language", "0")
                    .content(new Gson().toJson(new ConnectCheckDevString(deviceId))).build().readTimeOut(8000L)
                    .connTimeOut(8000L).writeTimeOut(8000L).execute(new StringCallback() {
                @Override
                public void onError(Call call, Exception e, int id) {
                    LoadingDialog.dismiss();
                    if (e instanceof SocketTimeoutException) {
                        ToastUtil.show(DjmLubawzMainActivity.this, getString(R.string.djm_renew_connection_timed_out));
                    } else {
                        ToastUtil.show(DjmLubawzMainActivity.this, getString(R.string.djm_renew_server_exception));
                    }
                }

                @Override
                public void onResponse(String response, int id) {
                    LoadingDialog.dismiss();
                    Logger.log("checkDeviceCount", " ------------------ onResponse:" + response);
                    try {
                        CheckDeviceCountBean bean = new Gson().fromJson(response, CheckDeviceCountBean.class);
                        // On code "0" with time available, the remaining time, the consumable data
                        // and a fixed verification value are stored. Message 393234 then resets
                        // the session around that time.
                        if ("0".equals(bean.getCode())) {
                            String availNumber = bean.getData().getAvailNumber();
                            if ((!TextUtils.isEmpty(availNumber) ? Integer.parseInt(availNumber) : 0) > 0) {
                                SharedPrefs.put("remaining_time", bean.getData().getRemaintime());
                                SharedPrefs.put("verification", "test");
                                SharedPrefs.put("consumable_number", bean.getData().getConsumableNumber());
                                SharedPrefs.put("consumable_number_code", bean.getData().getConsumabletypeNum());
                                uiHandler.sendEmptyMessage(393234);
                            } else if (fromStartButton) {
                                applyLocale(DjmLubawzMainActivity.this);
                            }
                        } else if ("-1001".equals(bean.getCode())) {
                            // -1001 sends the user to LoginActivity, stops the device and the
                            // local session, and closes this screen.
                            try {
                                ToastUtil.show(DjmLubawzMainActivity.this, ErrorMessageFormatter.format(DjmLubawzMainActivity.this,
                                        bean.getCode(), bean.getMsg()));
                                startActivity(new Intent(DjmLubawzMainActivity.this, LoginActivity.class));
                                sendCommand(CommandCodes.LUBAWZ_STOP);
                                stopTherapy();
                                finish();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else if (fromStartButton) {
                            // Any other code, and any parse failure below, calls applyLocale only
                            // when the check came from the start button.
                            applyLocale(DjmLubawzMainActivity.this);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (fromStartButton) {
                            applyLocale(DjmLubawzMainActivity.this);
                        }
                    }
                }
            });
        } else {
            LoadingDialog.dismiss();
        }
    }

    /**
     * Called only from message 393217; records the first power point of the run at the current
     * saveStep and gear.
     */
    private void startTherapy() {
        startButton.setBackgroundResource(R.drawable.btn_stop_sel);
        therapyRunning = true;
        addPowerPoint();
    }

    /**
     * Uploads the record as form parameters. On success the server's id is stored in record_cid
     * and djm_lubawz_record_id, the record goes to RecordCache, and message 6785296 sends the
     * start command. A failed or unsuccessful save shows a toast, and the device is not started.
     */
    private void saveRecord(DjmOperationRecord operationRecord) {
        Logger.log("操作记录", "鹿巴荟 第一次上传操作记录到服务器");
        try {
            Logger.log("TAG",
                    "----- saveRecord2DB --------------- 鹿巴荟 第一次上传操作记录到服务器，并存本地临时表 -------------------------- ");
            // An empty end tag is sent as "0".
            if (TextUtils.isEmpty(operationRecord.getLogEndTag())) {
                operationRecord.setLogEndTag("0");
            }
            Logger.log("TAG", "----- _id --------------- 本地主键id -------------------------- " + operationRecord.get_id());
            Logger.log("TAG", "----- cid --------------- 日志id（不能为空）------------------- " + operationRecord.getCid());
            Logger.log("TAG", "----- customerID -------- 客户ID（不能为空）------------------- " + operationRecord.getCustomerID());
            Logger.log("TAG", "----- ordernumber ------- 订单消费码（不能为空）--------------- " + operationRecord.getOrdernumber());
            Logger.log("TAG", "----- optionname -------- 操作师名称（不能为空）--------------- " + operationRecord.getOptionname());
            Logger.log("TAG", "----- opid -------------- 操作师ID（不能为空）----------------- " + operationRecord.getOpid());
            Logger.log("TAG", "----- clientname -------- 客户姓名（不能为空）----------------- " + operationRecord.getClientname());
            Logger.log("TAG", "----- shopid ------------ 门店id（不能为空）------------------- " + operationRecord.getShopid());
            Logger.log("TAG", "----- number ------------ 耗材编号（不能为空）----------------- " + operationRecord.getNumber());
            Logger.log("TAG", "----- probeid ----------- 探头Id ------------------------------ " + operationRecord.getProbeid());
            Logger.log("TAG", "----- time -------------- 操作时长 ---------------------------- " + operationRecord.getTime());
            Logger.log("TAG", "----- date -------------- 日期 -------------------------------- " + operationRecord.getDate());
            Logger.log("TAG", "----- power ------------- 能量选择 ---------------------------- " + operationRecord.getPower());
            Logger.log("TAG", "----- temperature ------- 温度 -------------------------------- " + operationRecord.getTemperature());
            Logger.log("TAG", "----- temperatureRecord - 温度记录 ---------------------------- "
                    + operationRecord.getTemperatureRecord());
            Logger.log("TAG", "----- deviceid ---------- 设备Id（不能为空）------------------- " + operationRecord.getDeviceid());
            Logger.log("TAG", "----- devicecode -------- 设备\u78a5码（不能为空）----------------- "
                    + operationRecord.getDevicecode());
            Logger.log("TAG", "----- record ------------ 日志记录 ---------------------------- " + operationRecord.getRecord());
            Logger.log("TAG", "----- project ----------- 0 冶，1 消 -------------------------- " + operationRecord.getProject());
            Logger.log("TAG", "----- level ------------- 档位 -------------------------------- " + operationRecord.getLevel());
            Logger.log("TAG", "----- vacuo ------------- 真空度 ------------------------------ " + operationRecord.getVacuo());
            Logger.log("TAG", "----- location ---------- 部位 -------------------------------- " + operationRecord.getLocation());
            Logger.log("TAG", "----- powerRecord ------- 能量记录 ---------------------------- "
                    + operationRecord.getPowerRecord());
            Logger.log("TAG", "----- cycle ------------- 能量周期 ---------------------------- " + operationRecord.getCycle());
            Logger.log("TAG", "----- mode -------------- 模式 -------------------------------- " + operationRecord.getMode());
            Logger.log("TAG", "----- remark ------------ 备注 -------------------------------- " + operationRecord.getRemark());
            Logger.log("TAG", "----- program ----------- 程序 -------------------------------- " + operationRecord.getProgram());
            Logger.log("TAG", "----- pressureRecord ---- 压力记录 ---------------------------- "
                    + operationRecord.getPressureRecord());
            Logger.log("TAG", "----- puissance --------- 功率 -------------------------------- " + operationRecord.getPuissance());
            Logger.log("TAG", "----- LogTag ------------ 是否是同一个订单操作（传时间戳）----- "
                    + operationRecord.getLogTag());
            Logger.log("TAG", "----- LogEndTag --------- 该次订单操作是否结束（0-否 1-是）---- "
                    + operationRecord.getLogEndTag());
            OkHttpUtils.post().url("https://server.example/record/newSaveGestationRecord")
                    .addParams("customerID", operationRecord.getCustomerID()).addParams("ordernumber", operationRecord.getOrdernumber())
                    .addParams("optionname", operationRecord.getOptionname()).addParams("opid", operationRecord.getOpid())
                    .addParams("clientname", operationRecord.getClientname()).addParams("shopid", operationRecord.getShopid())
                    .addParams("number", operationRecord.getNumber()).addParams("probeid", operationRecord.getProbeid())
                    .addParams("time", operationRecord.getTime()).addParams("date", operationRecord.getDate())
                    .addParams("power", operationRecord.getPower())
                    .addParams("temperature", operationRecord.getTemperature())
                    .addParams("temperatureRecord", operationRecord.getTemperatureRecord())
                    .addParams("deviceid", operationRecord.getDeviceid())
                    .addParams("devicecode", operationRecord.getDevicecode()).addParams("record", operationRecord.getRecord())
                    .addParams("project", operationRecord.getProject()).addParams("level", operationRecord.getLevel())
                    .addParams("vacuo", operationRecord.getVacuo()).addParams("location", operationRecord.getLocation())
                    .addParams("powerRecord", operationRecord.getPowerRecord()).addParams("cycle", operationRecord.getCycle())
                    .addParams("mode", operationRecord.getMode()).addParams("remark", operationRecord.getRemark())
                    .addParams("program", operationRecord.getProgram())
                    .addParams("pressureRecord", operationRecord.getPressureRecord())
                    .addParams("puissance", operationRecord.getPuissance()).addParams("LogTag", operationRecord.getLogTag())
                    .addParams("LogEndTag", operationRecord.getLogEndTag()).build().connTimeOut(8000L).readTimeOut(8000L)
                    .writeTimeOut(8000L).execute(new StringCallback() {
                @Override
                public void onError(Call call, Exception e, int id) {
                    Logger.log("TAG", "record-------onError----------" + e);
                    ToastUtil.show(DjmLubawzMainActivity.this, "保存失败");
                }

                @Override
                public void onResponse(String response, int id) {
                    Logger.log("TAG", "record-------onResponse----------" + response);
                    try {
                        SaveRecordMsg msg = new Gson().fromJson(response, SaveRecordMsg.class);
                        if (msg.isSuccess()) {
                            // With the id stored under djm_lubawz_record_id, later start presses
                            // in the same session send the start command directly.
                            SharedPrefs.put("record_cid", msg.getData().getGestationRecordId());
                            operationRecord.setCid(SharedPrefs.get("record_cid"));
                            Logger.log("TAG", operationRecord.getCid());
                            SharedPrefs.put("djm_lubawz_record_id", operationRecord.getCid());
                            new RecordCache().add(operationRecord);
                            uiHandler.sendEmptyMessage(6785296);
                        } else {
                            ToastUtil.show(DjmLubawzMainActivity.this, "保存失败");
                        }
                        Logger.log("TAG", msg.getMessages());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void clearStatusView() {
    }

    private void initViewState() {
    }

    /** 档位或时间变化时追加一个能量记录点 */
    private void addPowerPoint() {
        // A point equal to the last one is skipped. For example, with last point (12, 3) and now
        // saveStep 12 and gear 3, nothing is added. powerPoints must not be null.
        if (powerPoints.size() >= 1) {
            Points last = powerPoints.get(powerPoints.size() - 1);
            if (gear == last.getY() && saveStep == last.getX()) {
                return;
            }
        }
        Points points = new Points();
        points.setX(saveStep);
        points.setY(gear);
        powerPoints.add(points);
    }

    /**
     * Appends gear as two hex digits to the fixed frame body before FrameChecker.buildFrame: gear
     * 3 gives "...02 06" followed by "03". A point is added only while running, so gear changes
     * before start are sent but not recorded.
     */
    private void sendGearCommand() {
        try {
            // Kept only if the conversion throws.
            String hex = "00";
            try {
                hex = Integer.toHexString(gear).toUpperCase();
            } catch (Exception e) {
                e.printStackTrace();
            }
            sendCommand(FrameChecker.buildFrame("06 00 67 31 02 06" + (hex.length() == 1 ? "0" + hex : hex)));
            if (therapyRunning) {
                addPowerPoint();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The method is synchronized and the sleep is inside it, so writes never overlap and are at
     * least 80 ms apart. They come from the command thread, in the order sent.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    private synchronized void writeBleBytes(byte[] bytes) {
        try {
            Thread.sleep(80L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        try {
            // Without a client the bytes are dropped, after the same wait.
            if (bleClient != null) {
                bleClient.writeData(bytes);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 每20秒保存一次进度，用于异常退出后恢复 */
    private void saveProgressCheckpoint() {
        // tickCounter grows on every running second. Each twentieth tick (20, 40, ...) writes a
        // snapshot, unless fewer than 20 seconds remain. The snapshot goes to RecordStore and, as
        // JSON, to djm_lubawz_record_date, which initEvents restores.
        Logger.log("TAG", "typeTime------" + tickCounter);
        if (++tickCounter % 20 == 0) {
            if (remainingTime < 20) {
                return;
            }
            operationRecord.setCid(SharedPrefs.get("record_cid"));
            operationRecord.setTime(String.valueOf(saveStep));
            operationRecord.setPower(String.valueOf(gear));
            operationRecord.setProgram(String.valueOf(saveCount));
            operationRecord.setPowerRecord(new Gson().toJson(powerPoints));
            RecordStore.updateRecord(this, operationRecord);
            SharedPrefs.put("djm_lubawz_record_date", new Gson().toJson(operationRecord));
        }
    }

    /**
     * Gear 1 to 6 maps to progress 0 to 50 in steps of 10; gear 4 gives 30.
     */
    private void updateGearProgress() {
        try {
            gearProgressBar.setProgress((gear - 1) * 10);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The end button is shown only while time remains; at 0 it is hidden.
     */
    private void updateDisplay() {
        timeText.setText(TimeFormatter.format(remainingTime));
        if (remainingTime > 0) {
            endButton.setVisibility(View.VISIBLE);
        } else {
            endButton.setVisibility(View.GONE);
        }
        try {
            countText.setText("" + saveCount);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The scheduled thread only posts message 1110, so all counting and view work runs on the main
     * thread. The first tick comes one second after the call, then one per second.
     */
    private void startTimer() {
        scheduler = Executors.newScheduledThreadPool(10);
        scheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                uiHandler.sendEmptyMessage(1110);
            }
        }, 1L, 1L, TimeUnit.SECONDS);
    }

    /**
     * Adds a final point, then writes the record's id, time, gear, counter and power history to
     * RecordStore before marking the session stopped. It sends no stop command; callers that must
     * stop the device send it first.
     */
    private void stopTherapy() {
        addPowerPoint();
        operationRecord.setCid(SharedPrefs.get("record_cid"));
        operationRecord.setTime(String.valueOf(saveStep));
        operationRecord.setPower(String.valueOf(gear));
        operationRecord.setProgram(String.valueOf(saveCount));
        operationRecord.setPowerRecord(new Gson().toJson(powerPoints));
        RecordStore.updateRecord(this, operationRecord);
        startButton.setBackgroundResource(R.drawable.btn_start_sel);
        therapyRunning = false;
    }

    @Override
    public int getLayoutId() {
        return R.layout.djm_lubawz_activity_main;
    }

    /**
     * Counts running ticks for the 20-second period of saveProgressCheckpoint.
     */
    private int tickCounter = 0;


    @Override
    protected void onVerifyResult(int result) {
        super.onVerifyResult(result);
        if (result == 0) SharedPrefs.put("remaining_time", "1800");
        uiHandler.sendEmptyMessage(393234);
    }


    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Stops the device and the session when the UI is hidden, but only if
        // AppState.stopOnBackground is set.
        if (level == TRIM_MEMORY_UI_HIDDEN && AppState.stopOnBackground && therapyRunning) {
            sendCommand(CommandCodes.LUBAWZ_STOP);
            stopTherapy();
        }
    }


    /**
     * The commands go out one at a time on a thread of their own, so the 80 ms wait in
     * writeBleBytes never blocks the UI. Spaces are removed before the hex string is turned into
     * bytes.
     */
    public void sendCommand(String command) {
        // execute throws once commandWriter has been shut down in onDestroy; that exception is
        // caught and the command is dropped.
        try {
            commandWriter.execute(new Runnable() {
                @Override
                @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
                public void run() {
                    String hexStr = command.replace(" ", "");
                    Logger.log("写入串口数据", hexStr);
                    byte[] bytes = HexUtil.hexToBytes(hexStr);
                    writeBleBytes(bytes);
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
    protected void onDestroy() {
        try {
            // stopTherapy runs even when nothing is running, so the latest counters reach
            // RecordStore before syncRecords.
            stopTherapy();
            RecordStore.syncRecords(DjmLubawzMainActivity.this);
            ExitDialog.dismiss();
            LoadingDialog.dismiss();
            BleConnectHelper.dismiss();
            try {
                // The writer gets up to one second to finish queued commands, such as a stop,
                // before the Bluetooth client is closed.
                commandWriter.shutdown();
                commandWriter.awaitTermination(1, TimeUnit.SECONDS);
                if (bleClient != null) bleClient.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            EventBus.getInstance().unregister(this);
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


    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public void onRequestPermissionsResult(int requestCode,  @NonNull String[] permissions,  @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Both request codes start scanning once the first permission is granted, and show their
        // own toast otherwise.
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
    protected void onResume() {
        super.onResume();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 16 answered with result 17 is handled as verification result 1, which reloads
        // the stored time without setting 1800.
        if (requestCode == 16 && resultCode == 17) {
            onVerifyResult(1);
        }
    }


    @Override
    public void onBackPressed() {
        // With time left, back asks through ExitDialog instead of leaving.
        if (remainingTime > 0) {
            ExitDialog.show(this);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void initPreData() {
        super.initPreData();
        // Set before any view lookup; cleared only in onDestroy.
        instance = this;
        iconBackground = findViewById(R.id.djm_lubawz_operation_iv_bg);
        exitOrderButton = findViewById(R.id.djm_lubawz_operation_tv_exit_order);
        titleCodeText = findViewById(R.id.djm_lubawz_operation_tv_title_code);
        deviceIcon = findViewById(R.id.djm_lubawz_operation_iv_device_icon);
        timeText = findViewById(R.id.djm_lubawz_operation_tv_time);
        countText = findViewById(R.id.djm_lubawz_operation_tv_count);
        moreButton = findViewById(R.id.djm_lubawz_operation_tv_title_more);
        startButton = findViewById(R.id.djm_lubawz_operation_iv_start);
        endButton = findViewById(R.id.djm_lubawz_operation_iv_end);
        gearProgressBar = findViewById(R.id.djm_lubawz_main_progressbar_gear);
        strengthAddButton = findViewById(R.id.djm_lubawz_operation_iv_strength_add);
        strengthSubButton = findViewById(R.id.djm_lubawz_operation_iv_strength_sub);
        powerIcon = findViewById(R.id.djm_lubawz_operation_iv_power);
        clearStatusView();
    }


    public void initBle() {
        // Starts stopped; the client scans for the name stored as device_code.
        therapyRunning = false;
        bleClient = new BleClient();
        bleClient.init(this);
        bleClient.setBluetoothName(SharedPrefs.get("device_code"));

        bleClient.initUUID();
        bleClient.setOnBleListener(new BleClient.OnBleListener() {
            @Override
            public void onConnected() {
                BleConnectHelper.dismiss();
                Logger.log("TAG", "---连接成功");


                // The MAC address without colons, in capitals: AA:bb:CC:dd:EE:ff becomes
                // AABBCCDDEEFF. checkDeviceCount needs it, and onDisconnect clears it.
                String device_id = bleClient.getDeviceAddress().replace(":", "").toUpperCase();

                SharedPrefs.put("device_id", device_id);
                ToastUtil.show(DjmLubawzMainActivity.this, getString(R.string.Bluetooth_connection_success));
                // Posted with no delay, so the main thread handles it before any of the delayed
                // commands below.
                uiHandler.sendEmptyMessage(393233);


                //连接成功后依次发送指令
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sendCommand(CommandCodes.LUBAWZ_QUERY_VERSION);

                    }
                }, 500);
                // The delays of 500, 800, 1000 and 1500 ms space the status query, the gear, the
                // second status query and the guide.
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sendGearCommand();

                    }
                }, 800);
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sendCommand(CommandCodes.LUBAWZ_QUERY_GEAR);

                    }
                }, 1000);
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ConnectGuide.show(DjmLubawzMainActivity.this);
                    }
                },1500);


                try {
                    // The settings screen, if open, receives the same connect code.
                    DjmSettingActivity settingActivity = DjmSettingActivity.instance;
                    if (settingActivity!=null){
                        settingActivity.messageHandler.sendEmptyMessage(393233);//蓝牙连接成功，发一条消息给DjmSettingActivity
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }

            }

            @Override
            public void onDisconnect() {
                // The handler below clears the upgrade flag, device id and software version, then
                // posts 393232 so the main thread stops any running session.
                if (instance != null) BleConnectHelper.show(instance);
                Logger.log("TAG", "---已断开");
                AppState.isLbwzUpgrade = false;
                SharedPrefs.put("device_id", "");
                SharedPrefs.put("software_version", "");
                uiHandler.sendEmptyMessage(393232);
                
                try {
                    DjmSettingActivity settingActivity = DjmSettingActivity.instance;
                    if (settingActivity!=null){
                        settingActivity.messageHandler.sendEmptyMessage(393232);//蓝牙断开，发一条消息给DjmSettingActivity
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onResponse(byte[] value) {
                try{
                    // A packet containing this hex marker sets the upgrade flag. Every packet is
                    // also passed to UpdateMcuUtil before frame parsing.
                    if (HexUtil.bytesToHex(value).trim().replace(" ","").contains("55504752")){
                        AppState.isLbwzUpgrade = true;
                    }
                    Logger.log("test",HexUtil.bytesToHex(value)+"----onrespone");
                    UpdateMcuUtil.getInstance().onDataReceivedFromBLE(value);
                }catch (Exception e){
                    e.printStackTrace();
                }

                String msg = HexUtil.bytesToHex(value).trim();
                Logger.log("TAG", "  收到蓝牙消息  " + msg);
                String hexStr = msg.replace(" ", "");
                try{
                    // Frames start with "55AA". Splitting on it leaves the tail of an earlier
                    // frame in strs[0] and one frame in each later element. The limit -1 keeps a
                    // trailing empty element: a packet ending in the header waits for its frame.
                    if(hexStr.contains("55AA")){
                        String[] strs = hexStr.split("55AA", -1);
                        if (strs.length>0){
                            // A non-empty strs[0] finishes the frame held in pendingFrame.
                            // Example: pendingFrame "0102" and packet "030455AA0506" give strs
                            // ["0304", "0506"]. pre is "55AA01020304", which splits into two
                            // pieces, so "55AA01020304" is parsed. If the joined text holds a
                            // second header, both frames are parsed.
                            if (!TextUtils.isEmpty(strs[0])){
                                String pre = "55AA"+pendingFrame+strs[0]; //拼接上次残留的数据
                                pendingFrame = "";

                                Logger.log("TAG","拼接起来的数据 ------ "+pre);
                                String[] strs_pre = pre.split("55AA");
                                if (strs_pre.length==2){//一帧被分成两段
                                    LubawzResponseParser.processResponse("55AA"+strs_pre[1]);
                                }else if (strs_pre.length==3){//拼接后包含两帧
                                    LubawzResponseParser.processResponse("55AA"+strs_pre[1]);
                                    LubawzResponseParser.processResponse("55AA"+strs_pre[2]);
                                }

                            }

                            // Every frame after a header is parsed here, the last one included.
                            for (int i = 1; i < strs.length; i++) {//从1开始，去除第0个元素，避免第0个元素又拼接了
                                Logger.log("strs["+i+"]",strs[i]);
                                LubawzResponseParser.processResponse("55AA"+strs[i]);
                            }
                            // If FrameChecker finds the last frame incomplete, its body waits in
                            // pendingFrame for the next packet. In the example, "55AA0506" is the
                            // frame tested.
                            if (!FrameChecker.isComplete("55AA"+strs[strs.length-1])){
                                pendingFrame = strs[strs.length-1];
                            } else {
                                pendingFrame = "";
                            }
                        }
                    }else {//中间连包的帧
                        // A packet without a header is appended to the pending body, and the whole
                        // is parsed once it is complete. Until then pendingFrame keeps growing.
                        pendingFrame = pendingFrame+hexStr;
                        String pre = "55AA"+pendingFrame;
                        if (FrameChecker.isComplete(pre)){
                            LubawzResponseParser.processResponse(pre);
                            pendingFrame = "";
                        }
                    }
                }catch (Exception e){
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

    // ========================== 页面初始化 ==========================
    @Override
    public void initData() {
        super.initData();
        // onDestroy unregisters this listener.
        EventBus.getInstance().register(this);

        exitOrderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops the device and the session first, then shows ExitDialog if time is left,
                // or finishes.
                sendCommand(CommandCodes.LUBAWZ_STOP);
                stopTherapy();
                if (remainingTime > 0) {
                    ExitDialog.show(DjmLubawzMainActivity.this);
                } else finish();
            }
        });

        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(DjmLubawzMainActivity.this, DjmSettingActivity.class));
            }
        });

        strengthAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops at 6 with a toast. The gear command is sent even when the value did not
                // change or no session runs.
                if (++gear > 6) {
                    gear = 6;
                    ToastUtil.show(DjmLubawzMainActivity.this, getString(R.string.It_is_already_the_maximum_value));
                }
                updateGearProgress();
                sendGearCommand();
            }
        });

        strengthSubButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops at 1 with a toast; as with add, the gear is sent again at the limit.
                if (--gear < 1) {
                    gear = 1;
                    ToastUtil.show(DjmLubawzMainActivity.this, getString(R.string.It_is_already_the_minimum_value));
                }
                updateGearProgress();
                sendGearCommand();
            }
        });

        //开始或停止按钮
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //当前蓝牙已连接
                if (bleClient.isConnected()){
                    // Connected: stop if running. With no time, ask the server. With time and no
                    // uploaded record, fill the record and upload it; the start follows from
                    // 6785296. With a record id, start at once. therapyRunning itself turns true
                    // only when a 393217 message arrives.
                    if (therapyRunning) {
                        //正在疗程中
                        sendCommand(CommandCodes.LUBAWZ_STOP);
                        stopTherapy();

                    }else {
                        if (remainingTime <= 0) {

                            // Keeps rapid taps from sending repeated server checks.
                            if (ClickGuard.isFastClick()) return;
                            checkDeviceCount(true);

                        } else {
                            String recordId = SharedPrefs.get("djm_lubawz_record_id");
                            if (TextUtils.isEmpty(recordId)){
                                // consumable_number and verification are the values
                                // checkDeviceCount stored; the other fields come from SharedPrefs
                                // as they stand.
                                operationRecord.setCustomerID(SharedPrefs.get("client_id"));//客户ID
                                operationRecord.setOrdernumber(SharedPrefs.get("verification"));//核销码
                                operationRecord.setOptionname(SharedPrefs.get("op_name"));//操作师姓名
                                operationRecord.setOpid(SharedPrefs.get("opid")); //操作师id

                                operationRecord.setClientname(SharedPrefs.get("client_name"));//客户姓名

                                operationRecord.setShopid(SharedPrefs.get("shopid"));//门店id

                                operationRecord.setNumber(SharedPrefs.get("consumable_number")); //耗材编号

                                operationRecord.setTime(String.valueOf(saveStep));

                                // Current time in milliseconds.
                                operationRecord.setDate(String.valueOf(System.currentTimeMillis()));
                                operationRecord.setPower(String.valueOf(gear));
                                operationRecord.setProgram(String.valueOf(saveCount));

                                operationRecord.setPowerRecord(new Gson().toJson(powerPoints));

                                operationRecord.setDeviceid(SharedPrefs.get("device_id"));
                                operationRecord.setDevicecode(SharedPrefs.get("device_code"));

                                saveRecord(operationRecord);

                            }else{
                                sendCommand(CommandCodes.LUBAWZ_START);

                            }
                        }
                    }

                //当前蓝牙未连接
                }else{
                    // 当前设备正在扫描，显示正在连接
                    if (bleClient.isScanning()) {
                        // Not connected: a scan in progress only shows a toast; otherwise the
                        // connect dialog opens.
                        ToastUtil.show(DjmLubawzMainActivity.this,  getString(R.string.connecting));
                    } else {
                        // 当前设备无连接、未在扫描
                        BleConnectHelper.show(DjmLubawzMainActivity.this);
                    }
                }

            }
        });

        //结束按钮
        endButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The device is stopped before the dialog, so cancelling leaves the session paused
                // with its time kept.
                sendCommand(CommandCodes.LUBAWZ_STOP);
                stopTherapy(); //先停疗再提示
                ExitTipDialog.Builder builder = new ExitTipDialog.Builder(DjmLubawzMainActivity.this);
                ExitTipDialog dialog = builder.build();
                builder.confirmButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Confirm ends the session: counters are zeroed, the record is completed,
                        // and the saved progress is cleared so nothing is restored.
                        saveStep=0;
                        remainingTime=0;
                        saveCount=0;

                        updateDisplay();

                        RecordStore.completeRecord(DjmLubawzMainActivity.this, operationRecord);
                        SharedPrefs.putInt("djm_lubawz_save_time", saveStep);
                        SharedPrefs.putInt("djm_lubawz_remaining_time", remainingTime);
                        SharedPrefs.putInt("djm_lubawz_save_count",saveCount);
                        SharedPrefs.put("djm_lubawz_record_id","");
                        SharedPrefs.put("djm_lubawz_record_date","");

                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });
    }

    @Override
    public void initEvents() {
        super.initEvents();
        BleConnectHelper.setOnConnectListener(this);
        // Resets the exit flag and syncs stored records before the session state is set up.
        AppState.pendingExit = false;
        RecordStore.syncRecords(DjmLubawzMainActivity.this);
        // operationRecord and powerPoints exist before startTimer and initBle, since ticks,
        // stopTherapy and addPowerPoint use them.
        saveStep = 0;
        operationRecord = new DjmOperationRecord();
        powerPoints = new ArrayList<>();
        // With default time on, every start gets 1800 seconds and saved progress is not restored.
        if (AppState.defaultTimeEnabled) {
            remainingTime = 1800;
        } else {
            remainingTime = 0;
            try{
                // Otherwise the counters saved on each tick are read back.
                saveStep = SharedPrefs.getInt("djm_lubawz_save_time");
                remainingTime = SharedPrefs.getInt("djm_lubawz_remaining_time");
                saveCount = SharedPrefs.getInt("djm_lubawz_save_count");
                String snapshot = SharedPrefs.get("djm_lubawz_record_date");
                // A saved snapshot replaces the record, restores record_cid from the saved record
                // id, and rebuilds powerPoints from the record's powerRecord JSON. A resumed
                // session thus keeps its server id and its gear history.
                if (!TextUtils.isEmpty(snapshot)){
                    try {
                        Gson gson = new Gson();
                        DjmOperationRecord bean = gson.fromJson(snapshot, DjmOperationRecord.class);
                        operationRecord = bean;
                        SharedPrefs.put("record_cid", SharedPrefs.get("djm_lubawz_record_id"));
                        powerPoints = new Gson().fromJson(bean.getPowerRecord(),new TypeToken<List<Points>>(){}.getType());
                        Logger.log("TAG","------------------------------- s = "+snapshot);
                        Logger.log("TAG","------------------ remaining_time = "+remainingTime);
                        Logger.log("TAG","------------------------ saveStep = "+saveStep);
                        Logger.log("TAG","--------------------------- count = "+saveCount);
                        RecordStore.restore(DjmLubawzMainActivity.this, operationRecord);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }


            }catch (Exception e){
                e.printStackTrace();
            }

        }

        // The display and progress bar show the loaded values before the timer and Bluetooth
        // start.
        updateDisplay();
        updateGearProgress();
        startTimer();
        initBle();

    }


}
