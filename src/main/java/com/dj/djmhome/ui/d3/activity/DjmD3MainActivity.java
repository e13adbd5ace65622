/*
 * Runs a timed treatment session on a BLE device. It sends the device hex command frames, rebuilds
 * the device's replies into frames for DataDispatcher, and saves the session record through
 * RecordStore. Most session changes arrive as numbered messages on uiHandler: the one-second
 * ticker, the BLE callbacks and onVerifyResult post codes there, and the handler starts, stops and
 * resets the session, counts down remainingTime and redraws the views. The click listeners, the
 * handler and the recording methods share running, mode, power, elapsedSeconds, remainingTime and
 * the two point lists. startRecording writes the record header once per verified session, and
 * stopRecording and saveProgress update that same record. Commands leave one at a time on a
 * single-thread executor, each after an 80 ms pause.
 */
package com.dj.djmhome.ui.d3.activity;

import android.content.Context;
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.dj.djmhome.R;
import com.dj.djmhome.app.BaseApplication;
import com.dj.djmhome.base.BaseDjmActivity;
import com.dj.djmhome.bluetooth.BleClient;
import com.dj.djmhome.pickerview.WheelView.WheelPicker;
import com.dj.djmhome.ui.record.bean.DjmOperationRecord;
import com.dj.djmhome.ui.record.bean.Points;
import com.dj.djmhome.ui.setting.activity.DjmSettingActivity;
import com.dj.djmhome.update.UpdateMcuUtil;
import com.google.gson.Gson;

import protocol.CommandCodes;
import protocol.DataDispatcher;

import java.util.ArrayList;
import java.util.List;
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

public class DjmD3MainActivity extends BaseDjmActivity implements EventBus.EventListener,
        BleConnectHelper.OnConnectListener {

    /**
     * Set in initPreData and cleared in onDestroy; onDisconnect shows the connect prompt only
     * while this is not null.
     */
    public static DjmD3MainActivity activeInstance = null;
    //背景组件
    public ImageView backgroundImage;
    //设备Icon组件
    public ImageView deviceIcon;
    //顶部退出文本组件
    public TextView exitOrderText;
    //设备型号文本组件
    public TextView titleCodeText;
    //治疗时间文本组件
    public TextView timeText;
    //开关组件
    public Switch runSwitch;
    //更多文本组件
    public TextView moreText;
    //开始按钮组件
    public ImageView startImage;
    //目前模式背景文本组件
    public TextView modeBgText;
    //目前模式文本组件
    public TextView modeText;
    //目前档位文本组件
    public TextView strengthValueText;
    //档位加按钮组件
    public ImageView strengthAddImage;
    //档位减按钮组件
    public ImageView strengthSubImage;
    //选择模式弹框
    private PopupWindow modePopup = null;
    /**
     * These popup views are looked up again each time showModePopup inflates a new layout, so they
     * always refer to the latest popup only.
     */
    private ImageView popupBackground;
    private WheelPicker popupWheel;
    private TextView popupConfirmText;
    private ConstraintLayout popupOutside;
    /**
     * Filled with M1 to M8 in initEvents; wheel position i stands for mode i + 1, so this order
     * must match the mode numbers sent to the device.
     */
    List<String> modeNames = new ArrayList<>();
    //跟蓝牙通信组件
    public BleClient bleClient;
    //记录的单条治疗记录
    public DjmOperationRecord operationRecord;
    //拼接起来的数据
    String pendingBuffer = "";
    public String lastCommand = null;
    //循环计时线程池
    private ScheduledExecutorService scheduler;
    /** Writes the commands one at a time, in the order they are sent. */
    private final ExecutorService commandWriter = Executors.newSingleThreadExecutor();
    //计算计时的秒数
    public int elapsedSeconds = 0;
    //是否工作中
    private boolean running;
    //mode line point
    public ArrayList<Points> recordPoints = null;
    //power line point
    public ArrayList<Points> powerPoints = null;
    //剩余治疗时间（秒）
    public int remainingTime = 0;
    //目前模式
    public int mode = 1;
    //目前档位
    public int power = 0;
    //主线程消息处理
    public Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            // The handler is bound to the main looper, so every case runs on the main thread
            // together with the click listeners; the ticker thread only posts code 1110 here.
            switch (msg.what) {
                //@描述 : 设备断开连接事件
                case 393232:
                    // The open record is closed and saved before the link state is refreshed, so a
                    // lost connection still keeps the elapsed time and points.
                    if (running) {
                        stopRecording();
                    }
                    onDeviceLost();
                    break;
                //@描述 : 设备连接成功事件
                case 393233:
                    onDeviceReady();
                    break;
                //@描述 : 查看本地存储剩余治疗时间
                case 393234:
                    Logger.log("TAG", "remaining_time   ------ SharedHelper -----  " + SharedPrefs.get("remaining_time"));
                    // Reads back the stored remaining_time as decimal seconds. onVerifyResult
                    // writes "1800" on a successful check; a verification that stores none
                    // leaves it empty, no time.
                    String remaining = SharedPrefs.get("remaining_time");
                    remainingTime = TextUtils.isEmpty(remaining) ? 0 : Integer.parseInt(remaining);
                    refreshTimeText();

                    // Setting record_isupload to "false" makes the next startRecording write a
                    // fresh record header; with elapsedSeconds at 0 and new record and point
                    // lists, the verified session starts from second zero.
                    SharedPrefs.put("record_isupload","false");
                    SharedPrefs.put("record_cid", ""); // no record of this session on the server yet
                    elapsedSeconds = 0;
                    operationRecord = new DjmOperationRecord();
                    recordPoints = new ArrayList<>();
                    powerPoints = new ArrayList<>();
                    break;
                //@描述 : 开始在当前设备上使用
                case 393217:
                    // The start button and handleStartToggle only send D3_START; running turns
                    // true only here, through startRecording, so time is counted from the arrival
                    // of this message and not from the tap.
                    if (!running) {
                        startRecording();
                        // Resends the current power, which stopRecording left at 0. The point it
                        // adds matches the one startRecording just stored at the same second and
                        // value, so the duplicate check drops it.
                        sendPowerCommand();
                        // A switch turned on while idle sent nothing; its state is applied here
                        // when the session starts.
                        if (runSwitch.isChecked()) {
                            sendHex(CommandCodes.D3_SWITCH_ON);
                        }
                    }
                    break;
                //@描述 : 停止在当前设备上使用
                case 393221:
                    if (running) {
                        stopRecording();
                    }
                    break;
                //@描述 : 刷新档位显示
                case 393222:
                    // Both 393222 and 393223 only redraw power from the field and, during a
                    // session, log it as a chart point; neither changes power itself.
                    refreshPowerText();
                    if (running) {
                        recordPowerPoint();
                    }
                    break;
                //@描述 : 刷新档位显示
                case 393223:
                    refreshPowerText();
                    if (running) {
                        recordPowerPoint();
                    }
                    break;
                //@描述 : 刷新标题文本
                case 393240:
                    try {
                        //改变标题文本的内容
                        deviceIcon.setImageResource(R.drawable.djm_home_w7_operation_device_icon);
                        titleCodeText.setText("W7");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                //@描述 : 重新搜索蓝牙
                case 393235:
                    restartScan();
                    break;
                //@描述 : 每隔一秒发送事件
                case 1110:
                    //在工作中
                    if (running) {
                        //剩余时间大于0
                        if (remainingTime > 0) {
                            //每隔3秒播放一次工作中的声音
                            if (elapsedSeconds % 3 == 0) {
                                // The test runs before elapsedSeconds is raised, so the sound
                                // plays on the ticks where it was 0, 3, 6 and so on, once every
                                // third counted second.
                                try {
                                    BaseApplication.soundPool.play(BaseApplication.workingSoundId, 1.f, 1.f, 0, 0, 1.f);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            // Both counters move together, so elapsedSeconds plus remainingTime
                            // stays equal to the time set at the last reset. Example: 1800 s
                            // verified, after 600 ticks elapsedSeconds is 600 and remainingTime
                            // 1200.
                            elapsedSeconds++;
                            remainingTime--;

                            // saveProgress is called once per counted second, so its tickCount
                            // counts running seconds only and not paused time.
                            saveProgress();
                            //刷新剩余时间文本
                            refreshTimeText();
                        }
                        // Reaching zero ends the session by itself. stopRecording saves the
                        // record, and RecordStore.completeRecord then receives the finished record.
                        if (remainingTime <= 0 && running) {
                            // Example: with remainingTime 1, this tick lowers it to 0 and the same
                            // tick then stops the session. A session that case 393217 starts while
                            // remainingTime is already 0 skips the counting branch and is stopped
                            // on its first tick.
                            stopRecording();
                            ToastUtil.show(DjmD3MainActivity.this, getString(R.string.the_physical_therapy_has_been_completed));
                            RecordStore.completeRecord(DjmD3MainActivity.this, operationRecord);
                        }
                    }
                    break;
                //@描述 : 切换启动状态
                case 393220:
                    //处理开始按钮的事件
                    handleStartToggle();
                    break;
            }
        }
    };

    //处理点击开始按钮触发的事件
    private void handleStartToggle() {
        //蓝牙已经连接
        if (bleClient.isConnected()) {
            //在工作中
            if (running) {
                //结束运行中
                stopRecording();
            } else {
                //剩余治疗时间等于0
                if (remainingTime <= 0) {
                    //请先确认核验耗材正确性后再开始
                    ToastUtil.show(DjmD3MainActivity.this, getString(R.string.Please_verify_the_consumables_before_starting));
                } else {
                    //发送模式设置命令
                    sendModeCommand();
                    // The mode frame is queued before D3_START, and sendHex keeps a single queue,
                    // so the device receives them in this order.
                    sendHex(CommandCodes.D3_START);
                }
            }
        } else {
            // Without a connection, a scan in progress only gets a toast; otherwise the connect
            // prompt opens so a new search can start.
            if (bleClient.isScanning()) {
                ToastUtil.show(DjmD3MainActivity.this, getString(R.string.connecting));
            } else {
                BleConnectHelper.show(this);
            }
        }
    }

    //数据处理记录下模式改变的时间点
    private void recordModePoint() {
        //已经记录了点
        if (recordPoints.size() >= 1) {
            //这个点是否重复
            if (mode == recordPoints.get(recordPoints.size() - 1).getY() && elapsedSeconds == recordPoints.get(recordPoints.size() - 1).getX()) {
                // A point is skipped only when both the mode and the second match the last point.
                // Example: last point (15, 2); a call at second 15 with mode 2 returns here, and a
                // call at second 16 with mode 2 adds (16, 2).
                return;
            }
        }
        //创建图表数据类
        Points points = new Points();
        //插入数据
        points.setX(elapsedSeconds);
        // x is the session second and y the mode, which gives a step series of mode over running
        // time; recordPoints must already exist, as initEvents and case 393234 ensure.
        points.setY(mode);
        //添加进图表数据类
        recordPoints.add(points);
    }

    //数据处理记录下强度改变的时间点
    private void recordPowerPoint() {
        //获取目前档位
        int mPower = power;
        //已经记录了点
        if (powerPoints.size() >= 1) {
            //这个点是否重复
            if (mPower == powerPoints.get(powerPoints.size() - 1).getY() && elapsedSeconds == powerPoints.get(powerPoints.size() - 1).getX()) {
                // Same duplicate rule as recordModePoint: the same power at a later second is
                // still added, so every stop and start leaves a point.
                return;
            }
        }
        //创建图表数据类
        Points points = new Points();
        //插入数据
        points.setX(elapsedSeconds);
        // y holds the power value at second x; the list is later stored as JSON in the record's
        // power history.
        points.setY(mPower);
        //添加进图表数据类
        powerPoints.add(points);
    }

    //发送模式设置命令
    private void sendModeCommand() {
        try {
            // The fallback "01" is kept only if toHexString throws; modes from the wheel are 1 to
            // 8 and give a single hex digit.
            String modeHex = "01";
            try {
                modeHex = Integer.toHexString(mode).toUpperCase();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // A one-digit hex value is padded to a full byte, e.g. mode 8 gives "08"; a value of
            // 16 or more already has two digits and is used unchanged.
            String modeByte = "0" + modeHex;
            if (modeHex.length() != 1) {
                modeByte = modeHex;
            }

            // The digits are appended without a space. sendHex strips all spaces, so mode 3
            // becomes "06006132020403" before FrameChecker.buildFrame.
            String body = "06 00 61 32 02 04" + modeByte;
            sendHex(FrameChecker.buildFrame(body));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    //发送档位设置命令
    private void sendPowerCommand() {
        try {

            String powerHex = "00";
            try {
                powerHex = Integer.toHexString(power).toUpperCase();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Same padding as the mode frame; the plus and minus buttons keep power in 0 to 50, so
            // 10 gives "0A" and 50 gives "32".
            String powerByte = "0" + powerHex;
            if (powerHex.length() != 1) {
                powerByte = powerHex;
            }
            // Only the last fixed byte differs from the mode frame (02 here, 04 there). Example:
            // power 10 makes the body "06 00 61 32 02 020A".
            String body = "06 00 61 32 02 02" + powerByte;
            sendHex(FrameChecker.buildFrame(body));

            // The new power is logged as a chart point only during a session; power sent while
            // idle leaves no point.
            if (running) {
                recordPowerPoint();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    //更新模式文本
    private void refreshModeText() {
        // Uses the same "M" plus number form as the wheel entries in modeNames.
        modeText.setText("M" + mode);
    }

    //更新档位文本
    private void refreshPowerText() {
        strengthValueText.setText(String.valueOf(power));
    }

    //更新剩余时间文本
    private void refreshTimeText() {
        //剩余时间不能为负
        if (remainingTime < 0) {
            // The clamped value is written back to the field, so later checks such as
            // remainingTime > 0 see 0 and not a negative count.
            remainingTime = 0;
        }
        timeText.setText(TimeFormatter.format(remainingTime));
    }

    //显示模式选择弹框
    private void showModePopup() {
        int checkIndex = 0;
        try {
            // mode counts from 1 and wheel positions from 0, so mode 3 selects position 2; a mode
            // of 0 or less falls back to the first entry.
            if (mode > 0) {
                checkIndex = mode - 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            //弹窗渲染布局
            View popView = LayoutInflater.from(this)
                    .inflate(R.layout.djm_d3_operation_pop_mode_choice, null);
            //关闭已显示的弹窗
            if (modePopup != null && modePopup.isShowing()) {
                // Only one popup is kept: a popup that is still showing is closed before the new
                // one replaces it.
                modePopup.dismiss();
                modePopup = null;
            }
            //创建Popup
            modePopup = new PopupWindow(this);
            //加载渲染布局
            modePopup.setContentView(popView);
            //设置透明的背景颜色
            ColorDrawable dw = new ColorDrawable(getResources().getColor(R.color.DJM_C_00000000));
            //设置Popup背景颜色
            modePopup.setBackgroundDrawable(dw);
            //查找弹窗组件
            popupOutside = popView.findViewById(R.id.djm_operation_pop_mode_choice_outside);
            popupBackground = popView.findViewById(R.id.djm_operation_pop_mode_choice_iv_bg);
            popupWheel = popView.findViewById(R.id.djm_operation_pop_WheelPicker);
            popupConfirmText = popView.findViewById(R.id.djm_operation_program_pop_tv_confirm);

            // The wheel wraps around, shows five rows and starts on the current mode; modeNames is
            // filled in initEvents.
            popupWheel.setData(modeNames);
            popupWheel.setVisibleItemCount(5);
            popupWheel.setIndicator(true);
            popupWheel.setCyclic(true);
            popupWheel.setSelectedItemPosition(checkIndex);

            //拦截背景图片的点击，避免关闭弹窗
            popupBackground.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });

            //点击确定文本的事件
            popupConfirmText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Example: position 2 selects M3. mode becomes 3, the label updates and the
                    // mode frame is sent at once. The popup only opens while idle, so no chart
                    // point is logged here.
                    mode = popupWheel.getCurrentItemPosition() + 1;
                    //更新模式
                    refreshModeText();

                    //发送模式指令
                    sendModeCommand();

                    //关闭弹窗
                    if (modePopup != null && modePopup.isShowing()) {
                        modePopup.dismiss();
                        modePopup = null;
                    }
                }
            });

            //popup黑色透明部分点击事件处理
            popupOutside.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //关闭弹窗
                    if (modePopup != null && modePopup.isShowing()) {
                        modePopup.dismiss();
                        modePopup = null;
                    }
                }
            });
            //设置popup的宽度
            modePopup.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
            //设置popup的高度
            modePopup.setHeight(WindowManager.LayoutParams.MATCH_PARENT);
            //从底部弹出popup
            modePopup.showAtLocation(popView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        } catch (Resources.NotFoundException e) {
            // Only a missing resource is caught here; any other exception from building the popup
            // goes back to the click listener.
            e.printStackTrace();
        }

    }

    //启动循环计时器
    private void startTicker() {
        // Called once from initEvents. The task only posts code 1110, so all tick work runs on the
        // main thread, and the first tick comes one second after this call.
        scheduler = Executors.newScheduledThreadPool(10);
        scheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                uiHandler.sendEmptyMessage(1110);
            }
        }, 1, 1, TimeUnit.SECONDS);
    }

    //开始记录数据
    private void startRecording() {
        // The button image switches to the stop state and the opening power and mode points are
        // stored at the current second before the header check.
        startImage.setBackgroundResource(R.drawable.btn_stop_sel);
        //标记为运行中
        running = true;
        //开始记录强度
        recordPowerPoint();
        //开始记录模式
        recordModePoint();

        // record_isupload keeps the header write to once per verified session. Pausing and
        // restarting only updates the same record through RecordStore.updateRecord in stopRecording and
        // saveProgress.
        if ("false".equalsIgnoreCase(SharedPrefs.get("record_isupload"))) {
            // The header values are read from SharedPrefs at this moment; time is elapsedSeconds
            // at the first start of the session, which is 0 right after a reset.
            operationRecord.setCustomerID(SharedPrefs.get("client_id"));// id
            operationRecord.setOrdernumber(SharedPrefs.get("verification"));// 核验编码
            operationRecord.setOptionname(SharedPrefs.get("op_name"));// 项目名称
            operationRecord.setOpid(SharedPrefs.get("opid"));// 项目id
            operationRecord.setClientname(SharedPrefs.get("client_name"));// 姓名
            operationRecord.setShopid(SharedPrefs.get("shopid"));// 门店id
            operationRecord.setNumber(SharedPrefs.get("consumable_number"));// 耗材编号
            operationRecord.setTime(String.valueOf(elapsedSeconds));// 设备运行时间
            operationRecord.setDate(String.valueOf(System.currentTimeMillis()));// 当前操作时机
            operationRecord.setMode(String.valueOf(mode));// 模式
            operationRecord.setPower(String.valueOf(power));// 档位
            // The lists already hold the opening points added just above, so the saved header
            // carries them as JSON.
            operationRecord.setRecord(new Gson().toJson(recordPoints));// 模式变化
            operationRecord.setPowerRecord(new Gson().toJson(powerPoints));// 档位变化
            operationRecord.setDeviceid(SharedPrefs.get("device_id"));
            operationRecord.setDevicecode(SharedPrefs.get("device_code"));
            RecordStore.saveRecord(this, operationRecord);
            SharedPrefs.put("record_isupload","true");
        }
    }

    //结束记录数据
    private void stopRecording() {
        //记录结束的强度
        recordPowerPoint();
        //记录结束的模式
        recordModePoint();
        //存储数据
        operationRecord.setCid(SharedPrefs.get("record_cid"));// 记录id
        operationRecord.setTime(String.valueOf(elapsedSeconds));// 设备运行时间
        operationRecord.setMode(String.valueOf(mode));// 模式
        operationRecord.setPower(String.valueOf(power));// 档位
        operationRecord.setRecord(new Gson().toJson(recordPoints));// 模式变化
        operationRecord.setPowerRecord(new Gson().toJson(powerPoints));// 强度变化
        // record_cid is read again on every update, so whatever id is stored for the session by
        // then goes with it; right after a reset it is an empty string.
        RecordStore.updateRecord(this, operationRecord);
        // After saving, the button returns to start and running turns false. Power is reset to 0,
        // so case 393217 sends 0 at the next start and the level must be raised again.
        startImage.setBackgroundResource(R.drawable.btn_start_sel);
        //引用改变变量
        running = false;
        //改变强度
        power = 0;
        //更新界面中的变化
        refreshPowerText();
        //告诉设备关闭工作状态
        sendHex(CommandCodes.D3_STOP);
    }

    /**
     * Counts calls to saveProgress over the whole activity life; only its remainder by 20 is used.
     */
    private int tickCount = 0;

    //每20次计时保存一次数据至本地存储
    private void saveProgress() {
        Logger.log("TAG", "typeTime------" + tickCount);
        // tickCount is never reset, so the 20-tick rhythm carries across sessions. For example, a
        // save can fall 5 ticks into a new session.
        tickCount++;
        // Example: calls 20, 40 and 60 save. If call 40 comes with remainingTime 15, nothing is
        // saved, and the final state is left to stopRecording at the end of the session.
        if (tickCount % 20 == 0) {
            //小于20秒就不存储了
            if (remainingTime < 20) {
                return;
            }
            //存储当前数据
            operationRecord.setCid(SharedPrefs.get("record_cid"));// 记录id
            // Only cid, time and the point lists are updated here; mode and power are set on the
            // record only by startRecording and stopRecording.
            operationRecord.setTime(String.valueOf(elapsedSeconds));// 设备运行时间
            operationRecord.setRecord(new Gson().toJson(recordPoints));// 模式变化
            operationRecord.setPowerRecord(new Gson().toJson(powerPoints));// 强度变化
            RecordStore.updateRecord(this, operationRecord);
        }
    }

    //发送字节数据
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    private synchronized void writeBytes(byte[] bytes) {
        try {
            //休眠
            try {
                // The pause comes before each write. writeBytes is only called from the single
                // command thread and is synchronized, so two writes are always at least 80 ms
                // apart.
                Thread.sleep(80);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            //BLE未初始化的话直接退出
            if (bleClient != null) {
                //发送协议数据
                bleClient.writeData(bytes);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * @描述 : 开始搜索蓝牙设备
     */
    public void connectBle() {
        //初始化工作状态
        running = false;
        //初始化Ble工具类
        bleClient = new BleClient();
        //注册事件
        bleClient.init(this);
        //设置蓝牙名称
        bleClient.setBluetoothName(SharedPrefs.get("device_code"));
        //初始化UUID服务信息
        bleClient.initUUID();

        //监听设备状态
        bleClient.setOnBleListener(new BleClient.OnBleListener() {
            @Override
            public void onResponse(byte[] data) {
                try {
                    // AppState.markerReceived is set when a packet holds this pattern and cleared
                    // only in onDisconnect.
                    if (HexUtil.bytesToHex(data).trim().replace(" ", "").contains("55504752")) {
                        //收到该标识数据时设置状态标志
                        AppState.markerReceived = true;
                    }

                    Logger.log("test", HexUtil.bytesToHex(data) + "----onrespone");
                    // Each raw packet also goes to UpdateMcuUtil before frame assembly; a failure
                    // there is caught, so the assembly below still runs.
                    UpdateMcuUtil.getInstance().onDataReceivedFromBLE(data);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                String receivedMessage = "";
                String hexData = HexUtil.bytesToHex(data).trim();
                Logger.log("TAG", "  收到蓝牙消息  " + hexData);

                // Spaces are removed so that the "55AA" marker search and split below work on one
                // unbroken hex string.
                receivedMessage = hexData.replace(" ", "");
                try {
                    if (receivedMessage.contains("55AA")) {
                        // Text before the first marker is the tail of the buffered frame. If the
                        // packet starts with a marker, strs[0] is empty. The limit -1 keeps
                        // trailing empty strings, so a packet ending in "55AA" ends with an empty
                        // piece: the start of a frame still to come.
                        String[] strs = receivedMessage.split("55AA", -1);
                        if (strs.length > 0) {
                            String str = strs[0];
                            //首段不为空时与缓存的数据拼接
                            if (!TextUtils.isEmpty(str)) {
                                // The buffered piece plus this leading tail form one frame again.
                                // Example: pendingBuffer "0102" and packet "0355AA0405" give strs
                                // ["03", "0405"] and dataStr "55AA010203", which splits into ["",
                                // "010203"], so the frame "55AA010203" goes out.
                                String dataStr = "55AA" + pendingBuffer + str;
                                pendingBuffer = "";
                                Logger.log("TAG", "拼接起来的数据 ------ " + dataStr);
                                String[] dataStrs = dataStr.split("55AA");
                                if (dataStrs.length == 2) {
                                    DataDispatcher.dispatch("55AA" + dataStrs[1]);
                                } else if (dataStrs.length == 3) {
                                    // A length of 3 occurs when the joined text holds one more
                                    // marker; each of its two bodies goes out as a frame of its
                                    // own.
                                    DataDispatcher.dispatch("55AA" + dataStrs[1]);
                                    DataDispatcher.dispatch("55AA" + dataStrs[2]);
                                }
                            }
                            // Every piece after a marker is dispatched with the marker put back,
                            // the last one included. In the example, "0405" goes out as
                            // "55AA0405", and it is also buffered below if FrameChecker finds it
                            // incomplete.
                            for (int i = 1; i < strs.length; i++) {
                                Logger.log("strs[" + i + "]", strs[i]);
                                DataDispatcher.dispatch("55AA" + strs[i]);
                            }

                            //最后一段不完整则缓存起来
                            if (!FrameChecker.isComplete("55AA" + strs[strs.length - 1])) {
                                // The buffered text is stored without its marker; the marker is
                                // added back when the text is joined with the next packet.
                                pendingBuffer = strs[strs.length - 1];
                            } else {
                                pendingBuffer = "";
                            }
                        }
                    } else {
                        // A packet without a marker continues the buffered frame: it is appended
                        // and the whole is tested. Example: pending "0102" and packet "03" are
                        // tested as "55AA010203", and nothing is dispatched until FrameChecker
                        // reports the frame complete.
                        pendingBuffer += receivedMessage;
                        receivedMessage = "55AA" + pendingBuffer;
                        if (FrameChecker.isComplete(receivedMessage)) {
                            DataDispatcher.dispatch(receivedMessage);
                            pendingBuffer = "";
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onConnected() {
                BleConnectHelper.dismiss();
                Logger.log("TAG", "---连接成功");
                //保存设备id到本地存储
                SharedPrefs.put("device_id", bleClient.getDeviceAddress().replace(":", "").toUpperCase());
                ToastUtil.show(DjmD3MainActivity.this, getString(R.string.Bluetooth_connection_success));
                // Posted before the delayed queries below, so the handler runs onDeviceReady
                // before any of them is queued.
                uiHandler.sendEmptyMessage(393233);
                // The four start-up commands are spread 100 ms apart. sendHex queues them on the
                // command thread, so they go out in this order.
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sendHex(CommandCodes.D3_QUERY_VERSION);
                    }
                }, 500);
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sendHex(CommandCodes.D3_QUERY_POWER);
                    }
                }, 600);
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sendHex(CommandCodes.D3_QUERY_MODE);
                    }
                }, 700);
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sendHex(CommandCodes.D3_QUERY_SWITCH);
                    }
                }, 800);

                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The guide shows 700 ms after the last query is queued.
                        ConnectGuide.show(DjmD3MainActivity.this);
                    }
                }, 1500);
                try {
                    // 通知设置界面状态
                    if (DjmSettingActivity.instance != null) {
                        // When the settings screen is open, it receives the same code, 393233,
                        // from here.
                        DjmSettingActivity.instance.messageHandler.sendEmptyMessage(393233);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onDisconnect() {
                // 连接断开
                if (activeInstance != null) {
                    // The connect prompt reopens only while this activity is alive.
                    BleConnectHelper.show(activeInstance);
                }
                Logger.log("TAG", "---已断开");
                // The marker flag, device_id and software_version are cleared on every disconnect;
                // device_id is written again in onConnected.
                AppState.markerReceived = false;
                SharedPrefs.put("device_id","");
                SharedPrefs.put("software_version","");
                // Code 393232 stops a running session through the handler, so the record is saved
                // on the main thread.
                uiHandler.sendEmptyMessage(393232);
                try {
                    // 通知设置界面状态
                    if (DjmSettingActivity.instance != null) {
                        DjmSettingActivity.instance.messageHandler.sendEmptyMessage(393232);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onScanOvertime() {
                // A scan timeout is only logged; no new scan is started here.
                Logger.log("TAG", "---连接超时");
            }
        });
        //开始搜索蓝牙
        bleClient.startScan();
    }

    /**
     * @描述 : 发送16进制字符串的命令数据
     */
    public void sendHex(String data) {
        // After onDestroy shuts down commandWriter, execute throws RejectedExecutionException.
        // This catch takes it, so any later send is dropped.
        try {
            // The sends go out one at a time on the command thread, so the main thread never
            // waits on the 80 ms sleep in writeBytes.
            commandWriter.execute(new Runnable() {
                @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
                @Override
                public void run() {
                    // Spaces are removed inside the task, so callers may pass spaced or unspaced
                    // hex.
                    String hex = data.replace(" ", "");
                    Logger.log("写入串口数据", hex);
                    byte[] bytes = HexUtil.hexToBytes(hex);
                    //发送协议数据
                    writeBytes(bytes);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * @描述 : 重新搜索蓝牙
     */
    @Override
    public void restartScan() {
        // bleClient is created in connectBle, which initEvents calls.
        bleClient.startScan();
    }

    /**
     * @描述 : 绑定上下文context的事件
     */
    @Override
    public void onCheckPermissions(Context context) {
        checkPermissionsAndVerify(context);
    }

    /**
     * @描述 : 保持常亮
     */
    @Override
    public void keepScreenOn() {
        super.keepScreenOn();
        // The base behavior runs first, and the screen is then kept on while this activity shows.
        ScreenHelper.setKeepScreenOn(this, true);
    }

    /**
     * @描述 : 初始化组件事件
     */
    @Override
    public void initEvents() {
        super.initEvents();
        //注册蓝牙连接回调
        BleConnectHelper.setOnConnectListener(this);

        AppState.resetFlag = false;
        // Stored records are synced here at screen start and again in onDestroy.
        RecordStore.syncRecords(this);

        // With AppState.defaultTimeEnabled set, the screen opens with 30 minutes (1800 s). Otherwise a verification
        // must set the time first.
        if(AppState.defaultTimeEnabled){
            remainingTime = 30 * 60;
        }else{
            remainingTime = 0;
        }

        //更新计时器文本
        refreshTimeText();
        //更新档位文本
        refreshPowerText();
        //更新模式文本
        refreshModeText();
        //生成模式数据列表

        for (int i = 1; i <= 8; i++) {
            // Each entry is "M" plus the mode number, matching the label refreshModeText shows.
            modeNames.add("M" + i);
        }
        //启动Handler计时器
        startTicker();
        //计算时间当前记录秒数值
        elapsedSeconds = 0;
        //实例存储本地数据类
        operationRecord = new DjmOperationRecord();
        //生产模式变化数据点集合
        recordPoints = new ArrayList<>();
        //生产强度变化数据点集合
        powerPoints = new ArrayList<>();
        // connectBle runs last, after the record and point lists exist, so a session started by a
        // device message finds them ready.
        connectBle();
    }

    /**
     * @描述 : 初始化组件数据包含的事件
     */
    @Override
    public void initData() {
        super.initData();
        //注册其他Activity传递过来的事件
        EventBus.getInstance().register(this);
        /**
         * @描述 : 退出训练页的监听事件
         */
        exitOrderText.setOnClickListener(new View.OnClickListener() {
            // Stops and saves first, even when no session runs. The exit dialog opens only if
            // remainingTime is above 0; with none left the activity finishes at once.
            @Override
            public void onClick(View v) {
                //停止数据保存
                stopRecording();
                //判断剩余时间大于0
                if (remainingTime > 0) {
                    //弹出退出弹框
                    ExitDialog.show(DjmD3MainActivity.this);
                } else {
                    //当前页面结束生命周期
                    finish();
                }
            }
        });

        /**
         * @描述 : 打开设置页的监听事件
         */
        moreText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //打开设置页
                startActivity(new Intent(DjmD3MainActivity.this, DjmSettingActivity.class));
            }
        });

        /***
         * @描述 : 调节强度增加监听事件
         */
        strengthAddImage.setOnClickListener(new View.OnClickListener() {
            // Power changes only during a session and is sent at once. The upper limit is 50 and
            // reaching it shows a toast; e.g. at 50, a further + keeps 50 and resends it.
            @Override
            public void onClick(View v) {
                //运行中才可以改变
                if (running) {
                    //强度加1
                    power++;
                    //归拢强度范围
                    if (power > 50) {
                        power = 50;
                        ToastUtil.show(DjmD3MainActivity.this, getString(R.string.It_is_already_the_maximum_value));
                    }
                    //刷新新的强度数值
                    refreshPowerText();
                    //发送强度改变的命令到设备
                    sendPowerCommand();
                } else {
                    ToastUtil.show(DjmD3MainActivity.this, getString(R.string.Please_adjust_the_gear_after_starting));
                }
            }
        });

        /***
         * @描述 : 调节强度减少监听事件
         */
        strengthSubImage.setOnClickListener(new View.OnClickListener() {
            // The lower limit is 0 and reaching it shows no toast; at 0, a further − keeps 0 and
            // resends it.
            @Override
            public void onClick(View v) {
                //运行中才可以改变
                if (running) {
                    power--;
                    //归拢强度范围
                    if (power < 0) {
                        power = 0;
                    }
                    //刷新新的强度数值
                    refreshPowerText();
                    //发送强度改变的命令到设备
                    sendPowerCommand();
                } else {
                    ToastUtil.show(DjmD3MainActivity.this, getString(R.string.Please_adjust_the_gear_after_starting));
                }
            }
        });

        /***
         * @描述 : 选择模式监听事件
         */
        modeBgText.setOnClickListener(new View.OnClickListener() {
            // The mode is fixed during a session; changing it needs a pause, and the popup sends
            // the chosen mode right away.
            @Override
            public void onClick(View v) {
                //运行中不可以改变
                if (running) {
                    ToastUtil.show(DjmD3MainActivity.this, getString(R.string.Please_pause_before_adjusting_the_mode));
                } else {
                    //打开模式选择弹框
                    showModePopup();
                }
            }
        });

        /**
         * @描述 : 开关切换监听事件
         */
        runSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean enable) {
                // Switching on while idle sends nothing. case 393217 sends D3_SWITCH_ON at the
                // next start. Switching off always sends D3_SWITCH_OFF.
                if (enable) {
                    if (running) {
                        //运行中才发送开启命令
                        sendHex(CommandCodes.D3_SWITCH_ON);
                    }
                } else {
                    //发送关闭命令
                    sendHex(CommandCodes.D3_SWITCH_OFF);
                }
            }
        });

        /**
         * @描述 : 点击开始结束按钮监听事件
         */
        startImage.setOnClickListener(new View.OnClickListener() {
            // Same flow as handleStartToggle, except that with no time left it calls applyLocale
            // instead of showing a toast, and ClickGuard ignores quick repeat taps.
            @Override
            public void onClick(View v) {
                //蓝牙是否已连接
                if (bleClient.isConnected()) {
                    //在运行中
                    if (running) {
                        //停止运行
                        stopRecording();
                    } else {
                        //剩余时间已用完
                        if (remainingTime <= 0) {
                            //是否快速点击
                            if (ClickGuard.isFastClick()) {
                                return;
                            }
                            //验证设备
                            DjmD3MainActivity.this.applyLocale(DjmD3MainActivity.this);
                        } else {
                            //发送模式设置命令
                            sendModeCommand();
                            //告诉设备运行了
                            sendHex(CommandCodes.D3_START);
                        }
                    }
                } else {
                    if (bleClient.isScanning()) {
                        ToastUtil.show(DjmD3MainActivity.this, getString(R.string.connecting));
                    } else {
                        BleConnectHelper.show(DjmD3MainActivity.this);
                    }
                }
            }
        });
    }

    /**
     * @描述 : 绑定该Activity的XML
     */
    @Override
    public int getLayoutId() {
        return R.layout.djm_d3_activity_main;
    }

    /**
     * @描述 : 初始化组件
     */
    @Override
    public void initPreData() {
        super.initPreData();

        // activeInstance is set before the views are found, so onDisconnect can use it from here
        // on.
        activeInstance = this;
        //初始化背景组件
        backgroundImage = findViewById(R.id.djm_d3_operation_iv_bg);
        //初始化设备Icon组件
        deviceIcon = findViewById(R.id.djm_d3_operation_iv_device_icon);
        //初始化顶部退出文本组件
        exitOrderText = findViewById(R.id.djm_d3_operation_tv_exit_order);
        //初始化设备型号文本组件
        titleCodeText = findViewById(R.id.djm_d3_operation_tv_title_code);
        //初始化治疗时间文本组件
        timeText = findViewById(R.id.djm_d3_operation_tv_time);
        //初始化开关组件
        runSwitch = findViewById(R.id.djm_d3_operation_switch);
        //初始化更多文本组件
        moreText = findViewById(R.id.djm_d3_operation_tv_title_more);
        //初始化开始按钮组件
        startImage = findViewById(R.id.djm_d3_operation_iv_start);
        //初始化目前模式背景文本组件
        modeBgText = findViewById(R.id.djm_d3_operation_tv_mode_bg);
        //初始化目前模式文本组件
        modeText = findViewById(R.id.djm_d3_operation_tv_mode_text);
        //初始化目前档位文本组件
        strengthValueText = findViewById(R.id.djm_d3_operation_tv_strength_value);
        //初始化档位加按钮组件
        strengthAddImage = findViewById(R.id.djm_d3_operation_iv_strength_add);
        //初始化档位减按钮组件
        strengthSubImage = findViewById(R.id.djm_d3_operation_iv_strength_sub);

        //刷新设备链接状态
        onDeviceLost();

        // The W7 title change is posted to the handler and not applied here, so it runs after this
        // method returns, once the views are found.
        try {
            //设备型号为W7
            if ("W7".equals(SharedPrefs.get("device_code"))) {
                //更新设备型号
                uiHandler.sendEmptyMessage(393240);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent orderIntent) {
        super.onActivityResult(requestCode, resultCode, orderIntent);
        // Only this request and result pair leads to the check callback. It passes code 1, so
        // onVerifyResult keeps the stored remaining_time and only resets the session from it.
        if (requestCode == 16 && resultCode == 17) {
            onVerifyResult(1);
        }

    }

    @Override
    public void onBackPressed() {
        //判断当前剩余时间
        if (remainingTime > 0) {
            //打开退出弹框
            ExitDialog.show(this);
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        try {
            // Saves the session before the client closes, and lets the stop it sends go out first.
            // After destroy, no ticks or device events update the record.
            stopRecording();
            RecordStore.syncRecords(this);

            ExitDialog.dismiss();
            LoadingDialog.dismiss();
            BleConnectHelper.dismiss();
            try {
                commandWriter.shutdown();
                // Stops new sends, then waits up to 1 s for queued ones. At 80 ms per write, about
                // 12 commands fit in that time, the D3_STOP from stopRecording among them, before
                // the client closes.
                commandWriter.awaitTermination(1, TimeUnit.SECONDS);
                if (bleClient != null) {
                    bleClient.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            EventBus.getInstance().unregister(this);
            // Cleared after unregistering, so disconnect callbacks from here on no longer open the
            // connect prompt.
            activeInstance = null;

            if (scheduler != null) {
                // Ends the one-second ticks; no later tick message is posted from here on.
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
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            //蓝牙权限
            case 1911:
                //权限允许
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    bleClient.startScan();
                } else {
                    //拒绝权限
                    ToastUtil.show(this, getString(R.string.please_open_bluetooth_permission));
                }
                break;
            //定位权限
            case 2184:
                //权限允许
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    bleClient.startScan();
                } else {
                    //拒绝权限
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
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // TRIM_MEMORY_UI_HIDDEN is reported when all of the app's UI moves to the background.
        if (level == TRIM_MEMORY_UI_HIDDEN) {
            if (AppState.stopOnBackground) {
                // The session stops on UI hide only when AppState.stopOnBackground is set. Otherwise it keeps
                // counting in the background.
                if (running) {
                    stopRecording();
                }
            }
        }
    }

    /**
     * @描述 : 打开页面身份校验码回调
     */
    @Override
    protected void onVerifyResult(int code) {
        // Code 0 stores 1800 s (30 minutes) as the new remaining_time; any other code keeps the
        // value already stored.
        super.onVerifyResult(code);
        //是否操作正常
        if (code == 0) {
            //保存新的核验时长
            SharedPrefs.put("remaining_time","1800");
        }
        // In both cases the handler then reloads the time and resets the record state on the main
        // thread, after this method returns.
        uiHandler.sendEmptyMessage(393234);
    }

    //设备已断开连接
    private void onDeviceLost() {
    }

    //设备已链接
    private void onDeviceReady() {
    }
}
