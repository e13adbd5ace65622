package com.dj.djmhome.ui.ls01.activity;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.dj.djmhome.R;
import com.dj.djmhome.app.BaseApplication;
import com.dj.djmhome.base.BaseDjmActivity;
import com.dj.djmhome.bluetooth.BleClient;
import com.dj.djmhome.ui.bean.CheckDeviceCountBean;
import com.dj.djmhome.ui.bean.ConnectCheckDevString;
import com.dj.djmhome.ui.choose.DeviceChooseActivity;
import com.dj.djmhome.ui.login.LoginActivity;
import com.dj.djmhome.ui.ls01.bean.EnergyLS01;
import com.dj.djmhome.ui.ls01.bean.EnergyMeterLs01;
import com.dj.djmhome.ui.ls01.bean.GetDeviceTypeData;
import com.dj.djmhome.ui.record.bean.DjmOperationRecord;
import com.dj.djmhome.ui.record.bean.LS01Points;
import com.dj.djmhome.ui.setting.activity.IcpWebActivity;
import com.dj.djmhome.update.UpdateMcuUtil;
import com.google.gson.Gson;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import ble.BleCommands;
import ble.PacketQueue;

import dialog.PasswordDialog;
import dialog.ProgramDialog;

import dialog.DeviceIdDialog;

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

import util.AppVersionUtil;
import util.ClickGuard;
import util.ConnectGuide;
import util.EventBus;
import util.FrameChecker;
import util.FrequencyFormatter;
import util.HexUtil;
import util.Logger;
import util.ScreenHelper;
import util.SharedPrefs;
import util.StrengthConverter;
import util.TimeFormatter;
import util.ToastUtil;

import error.ErrorMessageFormatter;

import state.AppState;

/**
 * The activity receives EventBus events and BleConnectHelper connect callbacks. initData registers
 * it with EventBus and onDestroy unregisters it. initEvents installs it as the BleConnectHelper
 * listener.
 */
public class DjmLS01MainActivity extends BaseDjmActivity implements EventBus.EventListener, BleConnectHelper.OnConnectListener {

    /**
     * Set in initPreData and cleared in onDestroy. onDisconnect reads it, so the connect dialog is
     * shown only while an instance of this screen still exists.
     */
    public  static DjmLS01MainActivity instance;      //单例
    public ConstraintLayout settingBgLayout ;       //设置背景
    public ImageView titleBgImage ;                 //顶部背景
    public TextView exitButton ;                    //退出按钮
    public TextView titleCodeText ;                 //型号
    public TextView titleMoreText ;                 //更多
    public TextView titleConnectStateText ;         //连接状态文本
    public TextView modeTitleText ;                 //模式标题
    public TextView choiceModeText ;                //模式选择标题
    public ImageView deviceIconImage ;              //设备图像
    public TextView programText ;                   //程序编号文本
    public TextView programOffText ;                //程序未开启文本
    public TextView strength3mValueText ;           //3M 强度值
    public ImageView strength3mAddImage ;           //3M 加
    public ImageView strength3mSubImage ;           //3M 减
    public RelativeLayout strength3mUnitLayout ;    //3M 强度单位布局

    public TextView strength10mValueText ;          //10M 强度值
    public ImageView strength10mAddImage ;          //10M 加
    public ImageView strength10mSubImage ;          //10M 减
    public RelativeLayout strength10mUnitLayout ;   //10M 强度单位布局
    public ImageView programIconImage ;             //程序运行图标
    public TextView programInfoText ;               //程序信息显示
    public ImageView startButton ;                  //开始按钮
    public ImageView disinfectButton ;              //消毒按钮
    public ImageView endButton ;                    //结束按钮
    public ImageView timeControlButton ;            //时间控制按钮
    public TextView settingExitButton ;             //设置退出按钮
    public TextView settingTitle ;                  //设置标题
    public RelativeLayout deviceNameLayout ;        //设备名称布局
    public TextView deviceNameText ;                //设备名称
    public TextView appVersionText ;                //APP版本
    public TextView deviceCodeText ;                //设备编码
    public TextView deviceIdText ;                  //设备ID
    public RelativeLayout line01Layout ;            //线条
    public RelativeLayout line011Layout ;           //线条
    public RelativeLayout line02Layout ;            //线条
    public RelativeLayout line03Layout ;            //线条
    public RelativeLayout line04Layout ;            //线条
    public RelativeLayout line05Layout ;            //线条
    public RelativeLayout line06Layout ;            //线条
    public RelativeLayout modeBgLayout ;            //模式背景
    public TextView modeText ;                      //模式文本
    public RelativeLayout handleHzLayout ;          //手柄频率
    public TextView handleHzLabel ;                 //手柄频率编辑文本
    public RelativeLayout disinfectLayout ;         //消毒背景
    public Switch disinfectSwitch ;                 //消毒开关
    public RelativeLayout careTipsLayout ;          //保养提示布局
    public RelativeLayout versionLayout ;           //软件版本布局
    public TextView versionText ;                   //软件版本文本

    public ConstraintLayout moreOutsideLayout ;     //更多外边空间
    public ImageView moreBgImage ;                  //更多弹出背景
    public ImageView peopleInfoBgImage ;            //用户信息设置
    public ImageView setBgImage ;                   //设置
    private TextView icpText;                       //icp显示

    public ConstraintLayout programOutsideLayout;
    public ImageView programBgImage ;               //程序背景
    public ImageView programBgImage01 ;             //程序1背景
    public ImageView programBgImage02 ;             //程序2背景
    public ImageView programBgImage03 ;             //程序3背景
    public ImageView programBgImage04 ;             //程序4背景
    public ImageView programBgImage05 ;             //程序5背景
    public ImageView programBgImage06 ;             //程序6背景
    public ImageView programBgImage07 ;             //程序7背景
    public ImageView programBgImage08 ;             //程序8背景
    public ImageView programBgImage09 ;             //程序9背景
    public ImageView programBgImage10 ;             //程序10背景
    public TextView programText01 ;                 //程序1文本
    public TextView programText02 ;                 //程序2文本
    public TextView programText03 ;                 //程序3文本
    public TextView programText04 ;                 //程序4文本
    public TextView programText05 ;                 //程序5文本
    public TextView programText06 ;                 //程序6文本
    public TextView programText07 ;                 //程序7文本
    public TextView programText08 ;                 //程序8文本
    public TextView programText09 ;                 //程序9文本
    public TextView programText10 ;                 //程序10文本
    public TextView programConfirmButton ;          //程序确认

    public ConstraintLayout renameOutsideLayout;
    public ImageView renameBgImage ;                //重命名设备背景
    public EditText renameInput ;                   //重命名输入框
    public TextView renameConfirmButton ;           //重命名确认按钮

    public ConstraintLayout frequencyOutsideLayout;
    public ImageView frequencyBgImage ;             //设置频率背景
    public EditText frequency3mInput ;              //频率设置 3M
    public EditText frequency10mInput ;             //频率设置 10M
    public TextView frequencyConfirmButton ;        //频率设置确认按钮
    public TextView frequencyCancelButton ;         //频率设置取消按钮

    public ConstraintLayout modeOutsideLayout;
    public ImageView modeBgImage ;                  //模式背景
    public CheckBox modeCheckBox01 ;                //模式选择01
    public CheckBox modeCheckBox02 ;                //模式选择02
    public TextView modeConfirmButton ;             //模式选择确定

    public ConstraintLayout careOutsideLayout;
    public ImageView careBgImage ;                  //保养提示背景

    public ConstraintLayout timeControlOutsideLayout;
    public ImageView timeBgImage ;                  //时间控制背景
    public TextView timeControl3mText ;             //3m时间控制文本
    public SeekBar timeSeek3m ;                     //3m时间控制
    public TextView timeControl10mText ;            //10m时间控制文本
    public SeekBar timeSeek10m ;                     //10m时间控制

    private PopupWindow programPopup = null;        //程序弹窗
    private PopupWindow renamePopup = null;         //重命名设备
    private PopupWindow frequencyPopup = null;      //频率设置
    private PopupWindow modeChoicePopup = null;     //模式选择
    private PopupWindow carePopup = null;           //保养提示
    private PopupWindow timeControlPopup = null;    //时间控制

    /**
     * Starts as a single space. TextUtils.isEmpty does not count a single space as empty, so
     * before any connection the strength buttons fall through to the final else branch and step by
     * 1. onConnected replaces it with the connected device name, and the disconnect message puts
     * the single space back.
     */
    private String deviceCode = " ";                //设备型号
    /**
     * Prefix of the program-mode info line. initEvents and applyProgram set it to the left-face
     * text, and tickSegment switches it to the right-face text at the half-way point of the
     * program.
     */
    public String hintText ;                        //提示文本
    /**
     * Hex text, with spaces removed, of a frame whose start has arrived without its end.
     * onResponse joins it to the next chunk and clears it once that frame is complete.
     */
    String pendingData = "";                        // 缓存上一次未组成完整帧的数据
    public String pendingName = null;
    public BleClient bleClient ;                      //蓝牙客户端
    /**
     * Counts up once per tick while therapy runs. It is the x value of every recorded point and
     * the time written into the operation record. initEvents and message 393234 reset it to 0.
     */
    public int elapsedSeconds = 0;                    // 已进行时间（秒）
    /**
     * Points for the current session. initEvents and message 393234 replace it with a new empty
     * list. recordPoint appends to it, and the record methods serialize it with Gson, so it must
     * be non-null before any session starts.
     */
    public ArrayList<LS01Points> records = null;      //坐标记录
    /**
     * Length of the granted session, captured when time is loaded. While remainingSeconds is below
     * it, a session has started: mode and program changes are refused and the end button is shown.
     * Every end-of-session path sets it back to 0.
     */
    public int totalSeconds = 0;                      // 总时长
    /**
     * Seconds of granted time left, counted down by the 1110 tick only while therapyRunning is
     * true. When it is zero or less, the start button asks the server for time instead of sending
     * START.
     */
    public int remainingSeconds = 0;                  // 剩余秒数
    /**
     * True between startTherapy and stopTherapy. Only the device-start message 393217 calls
     * startTherapy, so pressing the start button alone never sets it.
     */
    private boolean therapyRunning;                   // 是否正在运行治疗
    /**
     * Never reset, so saveRecordPeriodically saves on every twentieth call it counts over the
     * whole life of the activity, not per session.
     */
    private int tickCounter = 0;                      // 用于定时存储

    /**
     * Follows the device's reports. Only messages 393222 and 393223 change it, and the disinfect
     * button sends the command opposite to its current value.
     */
    private boolean disinfectOn;                      // 消毒是否开启

    /**
     * Message 393344 sets it to 0 and the other special-config messages set it to 1 or 2.
     * fetchSpecialConfig shows its loading dialog only while it is 0.
     */
    private int deviceStage = 0;                       // 设备配置阶段（0/1/2）
    //模式 0 智能 1 自定义
    private int workMode = 1;
    //模式选择弹窗
    private int pendingMode = 1;
    //程序 -1为未开启 0-9 程序1 程序10
    private int programIndex = -1;

    /**
     * Program index picked in the popup but not yet confirmed. It is seeded from programIndex each
     * time the popup opens, and the confirm button copies it back only while no session has
     * started.
     */
    private int pendingProgram = -1;

    /**
     * Segment table of the confirmed program, set by applyProgram. tickSegment walks it with
     * segmentIndex, so it must be set before a program-mode session counts down.
     */
    private EnergyLS01[] currentProgram = null;   //当前程序

    /**
     * Position in currentProgram. applyProgram resets it to 0, and so does tickSegment when it
     * moves past the last segment.
     */
    public int segmentIndex = 0;                    // 当前运行程序段索引
    /**
     * Seconds left in the whole program. It starts as the sum of all segment times and drops by
     * one per tick. Reaching 0 ends the session.
     */
    public int segmentRemaining = 0;            // 程序剩余总时间
    /**
     * Starts at half the program length, using integer division. When tickSegment counts it down
     * to 0, the tip sound plays, the hint switches to the right face, and the counter is set to
     * the remaining program time, so it cannot fire again before the program ends. Example: a 600
     * s program fires at the 300th tick.
     */
    public int faceSwitchCounter = 0;              // 换面提示用（左右脸交替）

    /**
     * Seconds left in the current segment. When it reaches 0, tickSegment loads the next segment's
     * values and sends them to the device.
     */
    public int segmentTime = 0;                    // 当前程序段剩余时间（从time递减）

    /**
     * Raw strength value that is sent to the device. Every handler clamps it to 0..20, and
     * refreshStrength3m converts it only for display.
     */
    private int strength3m = 0;            // 3M强度
    private int strength10m = 0;           // 10M强度
    /**
     * Sent as one hex byte by sendParamCommand. Program segments and the time-control seek bar set
     * it, and every custom-mode redraw resets it to 1.
     */
    private int conversionTime3m = 1;      // 3M频率转换时间(ms)
    private int conversionTime10m = 1;     // 10M频率转换时间(ms)

    /**
     * Created by startTimer and shut down in onDestroy. Its task only posts message 1110 once per
     * second.
     */
    private ScheduledExecutorService timerExecutor ;   //倒计时线程池
    /** Writes the commands one at a time, in the order they are sent. */
    private final ExecutorService commandWriter = Executors.newSingleThreadExecutor();
    /**
     * Record of the current session. initEvents and message 393234 create it, startTherapy saves
     * it, and saveRecordPeriodically and stopTherapy update it.
     */
    public DjmOperationRecord operationRecord ;         // 记录器

    /**
     * Static fields. The frequency popup prefills its two inputs from them only when they are
     * non-zero.
     */
    public static int savedFrequency3m; // 3M 频率
    public static int savedFrequency10m; // 10M 频率

    /**
     * Bound to the main looper, so each case below changes views and session state on the UI
     * thread. The timer only posts code 1110 here. The codes 393345 and 393346 only change
     * deviceStage.
     */
    public Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1110: // 每秒计时
                    // Ticks do nothing unless therapy is running, so pausing freezes both
                    // remainingSeconds and elapsedSeconds.
                    if (therapyRunning) {
                        if (remainingSeconds > 0) {
                            // The working sound plays when elapsedSeconds, read before it is
                            // incremented, is a multiple of 3. That is at 0, 3, 6 … seconds of run
                            // time.
                            if (elapsedSeconds % 3 == 0) {
                                try {
                                    BaseApplication.soundPool.play(BaseApplication.workingSoundId, 1, 1, 0,0, 1);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            // Each tick moves one second from remaining to elapsed. Example: with
                            // 1800 s granted, the first tick leaves elapsed 1 and remaining 1799.
                            elapsedSeconds++;
                            remainingSeconds--;
                            saveRecordPeriodically();
                            // After the first tick, remaining stays below total until the session
                            // is closed, so the end button becomes visible and stays visible.
                            if (remainingSeconds < totalSeconds) {
                                if (endButton.getVisibility() == View.GONE) {
                                    endButton.setVisibility(View.VISIBLE);
                                }
                            }
                            // In program mode the display and the end of the session are handed to
                            // tickSegment. It can set remainingSeconds to 0 before the plain
                            // countdown runs out, once the program's segments are used up.
                            if (workMode == 0) { //智能模式
                                tickSegment();
                            } else {
                                // Custom-mode time has run out. The times are zeroed and the view
                                // redrawn here, and the completion block below then stops the
                                // device on the same tick.
                                if (remainingSeconds <= 0) {
                                    remainingSeconds = 0;
                                    totalSeconds = 0;
                                    refreshModeView();
                                    endButton.setVisibility(View.GONE);
                                }
                                programInfoText.setText(TimeFormatter.format(remainingSeconds));
                            }
                        }
                        // Completion path shared by both modes. STOP is queued first, then
                        // stopTherapy writes the final points into the record, and
                        // RecordStore.completeRecord closes it.
                        if (remainingSeconds <= 0 && therapyRunning) {
                            remainingSeconds = 0;
                            totalSeconds = 0;
                            refreshModeView();
                            endButton.setVisibility(View.GONE);
                            sendCommand(BleCommands.STOP);
                            stopTherapy();
                            ToastUtil.show(DjmLS01MainActivity.this, getString(R.string.the_physical_therapy_has_been_completed));
                            RecordStore.completeRecord(DjmLS01MainActivity.this, operationRecord);
                        }
                    }
                    break;
                case 393217: // 设备开始
                    // The start button only sends START, so the running state changes here, when
                    // the device reports that it started. If no time is left, the device is told
                    // to stop again. sendParamCommand runs after startTherapy so the current
                    // settings reach the device. Its recordPoint call adds nothing, because it
                    // matches the point startTherapy just added.
                    if (!therapyRunning) {
                        if (remainingSeconds <= 0) {
                            sendCommand(BleCommands.STOP);
                        } else {
                            startTherapy();
                            sendParamCommand();
                        }
                    }
                    break;
                case 393224: // 设备停止
                    // The device stopped by itself, so only the local state and the record are
                    // closed. No STOP is sent back.
                    if (therapyRunning) {
                        stopTherapy();
                    }
                    break;
                case 393219: // 连接异常
                    // Reported connection problem: warn the user, and close the session record if
                    // therapy was running.
                    ToastUtil.show(DjmLS01MainActivity.this, getString(R.string.djm_ls01_please_check_the_connection_status));
                    if (therapyRunning) {
                        stopTherapy();
                    }
                    break;
                case 393220: // 强度加
                    // These device-side step messages act only in custom mode. Every branch moves
                    // both outputs by 5, whatever the device code, and the results are clamped to
                    // 0..20. Example: 18 + 5 = 23 is held at 20. Unlike the on-screen buttons,
                    // they send the parameters even when therapy is not running.
                    if (workMode != 0) {
                        if (TextUtils.isEmpty(deviceCode)) {
                            strength3m = strength3m + 5;
                            strength10m = strength10m + 5;
                        } else {
                            if (deviceCode.equalsIgnoreCase("Dr-02")) {
                                strength3m = strength3m + 5;
                                strength10m = strength10m + 5;
                            } else if (deviceCode.equalsIgnoreCase("Dr-02-1")) {
                                strength3m = strength3m + 5;
                                strength10m = strength10m + 5;
                            } else if (deviceCode.equalsIgnoreCase("Dr-02-2")) {
                                strength3m = strength3m + 5;
                                strength10m = strength10m + 5;
                            } else if (deviceCode.equalsIgnoreCase("Dr-02-B")) {
                                strength3m = strength3m + 5;
                                strength10m = strength10m + 5;
                            } else {
                                strength3m = strength3m + 5;
                                strength10m = strength10m + 5;
                            }
                        }

                        if (strength3m > 20) {
                            strength3m = 20;
                        }
                        if (strength10m > 20) {
                            strength10m = 20;
                        }
                        refreshStrength3m();
                        refreshStrength10m();
                        sendParamCommand();
                    }
                    break;
                case 393221: // 强度减
                    // Mirror of the step-up message. Both values drop by 5 and stop at 0, so 3 - 5
                    // = -2 becomes 0. Both displays are redrawn and the parameters are sent.
                    if (workMode != 0) {
                        if (TextUtils.isEmpty(deviceCode)) {
                            strength3m = strength3m - 5;
                            strength10m = strength10m - 5;
                        } else {
                            if (deviceCode.equalsIgnoreCase("Dr-02")) {
                                strength3m = strength3m - 5;
                                strength10m = strength10m - 5;
                            } else if (deviceCode.equalsIgnoreCase("Dr-02-1")) {
                                strength3m = strength3m - 5;
                                strength10m = strength10m - 5;
                            } else if (deviceCode.equalsIgnoreCase("Dr-02-2")) {
                                strength3m = strength3m - 5;
                                strength10m = strength10m - 5;
                            } else if (deviceCode.equalsIgnoreCase("Dr-02-B")) {
                                strength3m = strength3m - 5;
                                strength10m = strength10m - 5;
                            } else {
                                strength3m = strength3m - 5;
                                strength10m = strength10m - 5;
                            }
                        }

                        if (strength3m < 0) {
                            strength3m = 0;
                        }
                        if (strength10m < 0) {
                            strength10m = 0;
                        }

                        refreshStrength3m();
                        refreshStrength10m();
                        sendParamCommand();
                    }
                    break;
                case 393222: // 消毒开启
                    // Only the device's report changes the stored flag and the icon. The button
                    // and the settings switch just send commands.
                    disinfectOn = true;
                    disinfectButton.setImageResource(R.drawable.djm_dr02_disinfect_on);
                    break;
                case 393223: // 消毒关闭
                    disinfectOn = false;
                    disinfectButton.setImageResource(R.drawable.djm_dr02_disinfect_off);
                    break;
                case 393344: // 获取特殊配置
                    // Starts the special-configuration request at stage 0, the only stage at which
                    // fetchSpecialConfig shows its loading dialog.
                    deviceStage = 0;
                    fetchSpecialConfig();
                    break;
                case 393345:
                    deviceStage = 1;
                    break;
                case 393346:
                    deviceStage = 2;
                    break;
                // fetchSpecialConfig posts this code when the server answers "1". The stage moves
                // to 1 and the first special-config command goes out. Code 393348 does the same
                // for "2".
                case 393347:
                    deviceStage = 1;
                    sendCommand(BleCommands.SPECIAL_CONF_1);
                    break;
                case 393348:
                    deviceStage = 2;
                    sendCommand(BleCommands.SPECIAL_CONF_2);
                    break;
                case 393232: // 蓝牙断开
                    // The code is reset before the labels are filled. So for flavors without a
                    // fixed label, the device-code text shows the single space, not the name of
                    // the device that just disconnected.
                    DjmLS01MainActivity.this.deviceCode=" ";
                    if (therapyRunning) {
                        stopTherapy();
                    }

                    // Label updates are wrapped in try, so a failure in one of them still lets
                    // showDisconnectedState run below.
                    try {
                        versionText.setText(R.string.Not_obtained);
                        if (BaseApplication.isTyLdm()) {
                            deviceCodeText.setText("TY-LDM");
                        } else if(BaseApplication.isDjmps2()){
                            deviceCodeText.setText("LS01");
                        }else{
                            deviceCodeText.setText(deviceCode);
                        }
                        deviceIdText.setText(" ");  //清空设备ID
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    showDisconnectedState();
                    break;
                case 393233: // 蓝牙已连接
                    showConnectedState();

                    // After a connection with no time left, the server is asked with isOutControl
                    // false. A refusal then shows nothing beyond the loading dialog.
                    if(remainingSeconds <= 0){
                        checkConnectLimit(false);
                    }
                    break;
                case 393234: // 初始化治疗数据
                    Logger.log("TAG","remaining_time   ------ SharedHelper -----  " + SharedPrefs.get("remaining_time"));
                    // Loads the time stored by checkConnectLimit or onVerifyResult. An empty value
                    // gives 0 seconds. Example: a stored "1800" gives remaining 1800 and total
                    // 1800, which also marks the session as not yet started.
                    String remaining = SharedPrefs.get("remaining_time"); // empty: a verification that stores none
                    remainingSeconds = TextUtils.isEmpty(remaining) ? 0 : Integer.parseInt(remaining);
                    totalSeconds = remainingSeconds;
                    if (workMode == 1) {
                        programInfoText.setText(TimeFormatter.format(remainingSeconds));
                    }
                    // Marks the session record as not yet saved and clears its server id. The next
                    // startTherapy then saves a fresh record instead of updating the previous
                    // session's.
                    SharedPrefs.put("record_isupload", "false");
                    SharedPrefs.put("record_cid", ""); // no record of this session on the server yet
                    elapsedSeconds = 0;
                    // A new record object and point list begin the new session, so later updates
                    // no longer touch the previous record object.
                    operationRecord = new DjmOperationRecord();
                    records = new ArrayList<>();
                    break;
                case 393235:
                    // 重新扫描
                    restartScan();
                    break;
                case 393250: // 软件版本
                    try {
                        String softwareVersion = SharedPrefs.get("software_version");
                        versionText.setText(softwareVersion);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };

    @Override
    public void initPreData() {
        // The base class runs first, then the static instance is published before any view is
        // bound.
        super.initPreData();

        instance = this;

        // Views are looked up once. Popup views are bound later, each time their popup is built.
        settingBgLayout = findViewById(R.id.djm_ls01_fragment_setting_rl_bg);
        titleBgImage = findViewById(R.id.djm_ls01_operation_iv_bg);
        exitButton = findViewById(R.id.djm_ls01_operation_tv_exit_order);
        titleCodeText = findViewById(R.id.djm_ls01_operation_tv_title_code);
        titleMoreText = findViewById(R.id.djm_ls01_operation_tv_title_more);
        titleConnectStateText = findViewById(R.id.djm_ls01_operation_tv_title_connect_state);
        modeTitleText = findViewById(R.id.djm_ls01_operation_tv_title_mode);
        choiceModeText = findViewById(R.id.djm_ls01_operation_tv_choice_mode);
        deviceIconImage = findViewById(R.id.djm_ls01_operation_iv_device_icon);
        programText = findViewById(R.id.djm_ls01_operation_tv_program);
        programOffText = findViewById(R.id.djm_ls01_operation_tv_program_off);
        strength3mValueText = findViewById(R.id.djm_ls01_operation_tv_strength_3m_value);
        strength3mAddImage = findViewById(R.id.djm_ls01_operation_iv_strength_3m_add);
        strength3mSubImage = findViewById(R.id.djm_ls01_operation_iv_strength_3m_sub);
        strength3mUnitLayout = findViewById(R.id.djm_ls01_operation_rl_strength_3m_unit);
        strength10mValueText = findViewById(R.id.djm_ls01_operation_tv_strength_10m_value);
        strength10mAddImage = findViewById(R.id.djm_ls01_operation_iv_strength_10m_add);
        strength10mSubImage = findViewById(R.id.djm_ls01_operation_iv_strength_10m_sub);
        strength10mUnitLayout = findViewById(R.id.djm_ls01_operation_rl_strength_10m_unit);
        programIconImage = findViewById(R.id.djm_ls01_operation_iv_program_icon);
        programInfoText = findViewById(R.id.djm_ls01_operation_tv_program_info);
        startButton = findViewById(R.id.djm_ls01_operation_iv_start);
        disinfectButton = findViewById(R.id.djm_ls01_operation_iv_disinfect);
        endButton = findViewById(R.id.djm_ls01_operation_iv_end);
        timeControlButton = findViewById(R.id.djm_ls01_operation_iv_time_control);
        settingExitButton = findViewById(R.id.djm_ls01_setting_tv_exit_order);
        settingTitle = findViewById(R.id.djm_ls01_setting_tv_title);
        deviceNameLayout = findViewById(R.id.djm_ls01_setting_rl_device_name_bg);
        deviceNameText = findViewById(R.id.djm_ls01_setting_tv_device_name);
        appVersionText = findViewById(R.id.djm_ls01_setting_tv_app_version);
        deviceCodeText = findViewById(R.id.djm_ls01_setting_rl_device_code);
        deviceIdText = findViewById(R.id.djm_ls01_setting_tv_device_id);
        line01Layout = findViewById(R.id.djm_ls01_setting_rl_line_01);
        line011Layout = findViewById(R.id.djm_ls01_setting_rl_line_01_1);
        line02Layout = findViewById(R.id.djm_ls01_setting_rl_line_02);
        line03Layout = findViewById(R.id.djm_ls01_setting_rl_line_03);
        line04Layout = findViewById(R.id.djm_ls01_setting_rl_line_04);
        line05Layout = findViewById(R.id.djm_ls01_setting_rl_line_05);
        line06Layout = findViewById(R.id.djm_ls01_setting_rl_line_06);
        modeBgLayout = findViewById(R.id.djm_ls01_setting_rl_mode_bg);
        modeText = findViewById(R.id.djm_ls01_setting_tv_mode);
        handleHzLayout = findViewById(R.id.djm_ls01_setting_rl_handle_hz_bg);
        handleHzLabel = findViewById(R.id.djm_ls01_setting_tv_handle_hz);
        disinfectLayout = findViewById(R.id.djm_ls01_setting_rl_disinfect_bg);
        disinfectSwitch = findViewById(R.id.djm_ls01_setting_switch_disinfect);
        careTipsLayout = findViewById(R.id.djm_ls01_setting_rl_care_tips_bg);
        versionLayout = findViewById(R.id.djm_ls01_setting_rl_device_version_bg);
        versionText = findViewById(R.id.djm_ls01_setting_tv_device_version);

        moreOutsideLayout = findViewById(R.id.djm_operation_pop_more_split_outside);
        moreBgImage = findViewById(R.id.djm_operation_pop_more_split_iv_bg);
        peopleInfoBgImage = findViewById(R.id.djm_operation_pop_more_split_iv_people_info_bg);
        setBgImage = findViewById(R.id.djm_operation_pop_more_split_iv_set_bg);
        icpText = findViewById(R.id.about_tv_ICP_string);

        //显示icp
        try {
            // The ICP line is filled only when the string resource is non-empty. A failed lookup
            // is caught so it cannot stop the rest of the setup.
            String icpHintText = getResources().getString(R.string.icp_app_string);
            if (!TextUtils.isEmpty(icpHintText)) {
                icpText.setText(icpHintText);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        //按设备版本隐藏部分设置项
        if (BaseApplication.isTyLdm()) {
            deviceNameLayout.setVisibility(View.GONE);
            line01Layout.setVisibility(View.GONE);
            disinfectLayout.setVisibility(View.GONE);
            line04Layout.setVisibility(View.GONE);
            disinfectButton.setVisibility(View.GONE);
            exitButton.setVisibility(View.GONE);
        }

        // The flavor blocks run one after another. If more than one flavor check were true, the
        // visibility set by the later block would win for the views both blocks touch.
        if (BaseApplication.isDrWater()) {
            deviceNameLayout.setVisibility(View.GONE);
            line01Layout.setVisibility(View.GONE);
            disinfectLayout.setVisibility(View.GONE);
            line04Layout.setVisibility(View.GONE);
            disinfectButton.setVisibility(View.VISIBLE);
            exitButton.setVisibility(View.GONE);
        }

        if (BaseApplication.isDr02BFlavor()) {
            deviceNameLayout.setVisibility(View.GONE);
            line01Layout.setVisibility(View.GONE);
            disinfectLayout.setVisibility(View.GONE);
            line04Layout.setVisibility(View.GONE);
            disinfectButton.setVisibility(View.VISIBLE);
            exitButton.setVisibility(View.VISIBLE);
        }

        if (BaseApplication.isDjmps2()) {
            deviceNameLayout.setVisibility(View.GONE);
            line01Layout.setVisibility(View.GONE);
            disinfectButton.setVisibility(View.GONE);
            exitButton.setVisibility(View.VISIBLE);
        }

        // The screen always starts in the disconnected look with the settings overlay hidden.
        // showConnectedState switches it over once a device connects.
        showDisconnectedState();
        settingBgLayout.setVisibility(View.GONE);

        //显示设备型号
        titleCodeText.setText(SharedPrefs.get("device_code"));
        //软件版本赋值
        appVersionText.setText(AppVersionUtil.getVersionName(BaseApplication.getInstance().getApplicationContext()));
    }

    @Override
    public int getLayoutId() {
        return R.layout.djm_ls01_activity_main;
    }

    @Override
    public void keepScreenOn() {
        super.keepScreenOn();
        // Base behaviour runs first, then ScreenHelper sets the keep-screen-on flag.
        ScreenHelper.setKeepScreenOn(this, true);
    }

    @Override
    public void initEvents() {
        super.initEvents();
        // Order matters: listener and flags first, then pending records are synced, then the time
        // is set. The timer and the record objects are created before initBle starts scanning, so
        // any reply after connecting finds them in place.
        BleConnectHelper.setOnConnectListener(this);
        AppState.resetFlag = false;
        RecordStore.syncRecords(this);
        // With defaultTimeEnabled, a 30-minute session (1800 s) is available at once. Otherwise
        // the server check or the verification result must grant time first.
        if (AppState.defaultTimeEnabled) {
            remainingSeconds = 1800;
        } else {
            remainingSeconds = 0;
        }
        totalSeconds = remainingSeconds;
        endButton.setVisibility(View.GONE);
        // The first tick is posted one second later and is handled on the main thread after this
        // method has returned. By then operationRecord and records are allocated, so the tick
        // handler never sees them null.
        startTimer();
        elapsedSeconds = 0;
        operationRecord = new DjmOperationRecord();
        records = new ArrayList<>();
        hintText = getResources().getString(R.string.Please_operate_the_left_face);
        refreshStrength3m();
        refreshStrength10m();
        initBle();
    }

    @Override
    public void initData() {
        super.initData();

        EventBus.getInstance().register(this);

        //退出
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Exit always queues STOP and updates the record, even if nothing was running. It
                // then asks before leaving when time is left, and finishes at once otherwise.
                sendCommand(BleCommands.STOP);
                stopTherapy();
                if (remainingSeconds > 0) {
                    ExitDialog.show(DjmLS01MainActivity.this);
                } else {
                    finish();
                }
            }
        });

        settingExitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Status bar icons: dark while connected, except on two flavors that keep light
                // icons; light whenever disconnected. This matches what showConnectedState and
                // showDisconnectedState set.
                settingBgLayout.setVisibility(View.GONE);
                //连接状态改变状态栏
                if (bleClient != null && bleClient.isConnected()) {
                    if (BaseApplication.isTyLdm()||BaseApplication.isDrWater()) {
                        ScreenHelper.setStatusBarDark(DjmLS01MainActivity.this, false);
                    } else {
                        ScreenHelper.setStatusBarDark(DjmLS01MainActivity.this, true);
                    }
                } else {
                    ScreenHelper.setStatusBarDark(DjmLS01MainActivity.this, false);
                }
            }
        });

        titleMoreText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Two flavors open the "more" menu, and the others open the settings overlay
                // directly. Both darken the status bar icons to match the light panel.
                if (BaseApplication.isTyLdm()||BaseApplication.isDrWater()) {
                    moreOutsideLayout.setVisibility(View.VISIBLE);
                    ScreenHelper.setStatusBarDark(DjmLS01MainActivity.this, true);
                } else {
                    settingBgLayout.setVisibility(View.VISIBLE);
                    ScreenHelper.setStatusBarDark(DjmLS01MainActivity.this, true);
                }
            }
        });

        //拦截设置背景点击
        settingBgLayout.setOnClickListener(new View.OnClickListener() {
            // The empty listener consumes taps on the overlay, so the controls underneath do not
            // react while settings are open.
            @Override
            public void onClick(View v) {

            }
        });

        icpText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(DjmLS01MainActivity.this, IcpWebActivity.class));
            }
        });

        //模式选择
        choiceModeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both the choose text and the program label open the same program list.
                showProgramPopup();
            }
        });
        //程序选择
        programText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProgramPopup();
            }
        });

        //3M强度加
        strength3mAddImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Custom mode only. The step depends on the device code: 5 for the four codes
                // listed, and 1 for an empty or any other code. Example: with an unknown code 19 +
                // 1 = 20; with a listed code 18 + 5 = 23, held at 20. The new value is sent only
                // while therapy runs; otherwise it goes out when the device-start message calls
                // sendParamCommand.
                if (workMode != 0) { //自定义模式

                    if (TextUtils.isEmpty(deviceCode)) {
                        strength3m = strength3m + 1;
                    } else {
                        if (deviceCode.equalsIgnoreCase("Dr-02")) {
                            strength3m = strength3m + 5;
                        } else if (deviceCode.equalsIgnoreCase("Dr-02-1")) {
                            strength3m = strength3m + 5;
                        } else if (deviceCode.equalsIgnoreCase("Dr-02-2")) {
                            strength3m = strength3m + 5;
                        } else if (deviceCode.equalsIgnoreCase("Dr-02-B")) {
                            strength3m = strength3m + 5;
                        } else {
                            strength3m = strength3m + 1;
                        }
                    }

                    if (strength3m >= 20) {
                        strength3m = 20;
                    }
                    refreshStrength3m();
                    if (therapyRunning) {
                        sendParamCommand();
                    }
                }
            }
        });
        //3M强度减
        strength3mSubImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same stepping rule downward, clamped at 0. Example: a listed code at 3 steps to
                // -2 and is held at 0.
                if (workMode != 0) { //自定义模式
                    if (TextUtils.isEmpty(deviceCode)) {
                        strength3m = strength3m - 1;
                    } else {
                        if (deviceCode.equalsIgnoreCase("Dr-02")) {
                            strength3m = strength3m - 5;
                        } else if (deviceCode.equalsIgnoreCase("Dr-02-1")) {
                            strength3m = strength3m - 5;
                        } else if (deviceCode.equalsIgnoreCase("Dr-02-2")) {
                            strength3m = strength3m - 5;
                        } else if (deviceCode.equalsIgnoreCase("Dr-02-B")) {
                            strength3m = strength3m - 5;
                        } else {
                            strength3m = strength3m - 1;
                        }
                    }

                    if (strength3m <= 0) {
                        strength3m = 0;
                    }
                    refreshStrength3m();
                    if (therapyRunning) {
                        sendParamCommand();
                    }
                }
            }
        });

        //10M强度加
        strength10mAddImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The 10M output uses the same code-dependent step of 5 or 1 and the same 0..20
                // clamp as the 3M buttons.
                if (workMode != 0) { //自定义模式

                    if (TextUtils.isEmpty(deviceCode)) {
                        strength10m = strength10m + 1;
                    } else {
                        if (deviceCode.equalsIgnoreCase("Dr-02")) {
                            strength10m = strength10m + 5;
                        } else if (deviceCode.equalsIgnoreCase("Dr-02-1")) {
                            strength10m = strength10m + 5;
                        } else if (deviceCode.equalsIgnoreCase("Dr-02-2")) {
                            strength10m = strength10m + 5;
                        } else if (deviceCode.equalsIgnoreCase("Dr-02-B")) {
                            strength10m = strength10m + 5;
                        } else {
                            strength10m = strength10m + 1;
                        }
                    }

                    if (strength10m >= 20) {
                        strength10m = 20;
                    }
                    refreshStrength10m();
                    if (therapyRunning) {
                        sendParamCommand();
                    }
                }
            }
        });
        //10M强度减
        strength10mSubImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Downward 10M step, held at 0. It is sent only while therapy runs.
                if (workMode != 0) { //自定义模式

                    if (TextUtils.isEmpty(deviceCode)) {
                        strength10m = strength10m - 1;
                    } else {
                        if (deviceCode.equalsIgnoreCase("Dr-02")) {
                            strength10m = strength10m - 5;
                        } else if (deviceCode.equalsIgnoreCase("Dr-02-1")) {
                            strength10m = strength10m - 5;
                        } else if (deviceCode.equalsIgnoreCase("Dr-02-2")) {
                            strength10m = strength10m - 5;
                        } else if (deviceCode.equalsIgnoreCase("Dr-02-B")) {
                            strength10m = strength10m - 5;
                        } else {
                            strength10m = strength10m - 1;
                        }
                    }

                    if (strength10m <= 0) {
                        strength10m = 0;
                    }
                    refreshStrength10m();
                    if (therapyRunning) {
                        sendParamCommand();
                    }
                }
            }
        });

        //重命名
        deviceNameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRenamePopup();
            }
        });

        //模式选择弹窗
        modeBgLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showModePopup();
            }
        });

        //设备ID点击
        deviceIdText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The ID dialog opens only after a connection. onConnected saves device_id and
                // onDisconnect clears it, so while disconnected this shows a toast instead.
                if (!TextUtils.isEmpty(SharedPrefs.get("device_id"))) {
                    new DeviceIdDialog.Builder(DjmLS01MainActivity.this).create().show();
                } else {
                    ToastUtil.show(DjmLS01MainActivity.this, getString(R.string.The_device_not_connet));
                }
            }
        });

        handleHzLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Frequency settings sit behind a password dialog. The builder's confirm button is
                // replaced so the check below decides whether the dialog closes.
                final PasswordDialog.PasswordDialogBuilder builder = new PasswordDialog.PasswordDialogBuilder(DjmLS01MainActivity.this);
                final PasswordDialog dialog = builder.build();
                // 密码校验通过后打开频率设置
                builder.confirmButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Compares the trimmed entry, ignoring case, with a fixed code. A match
                        // opens the frequency popup and then closes the dialog. Otherwise a toast
                        // is shown and the dialog stays open.
                        if ("123456#".equalsIgnoreCase(builder.passwordEdit.getText().toString().trim())) {
                            showFrequencyPopup();

                            dialog.dismiss();
                        } else {
                            ToastUtil.show(DjmLS01MainActivity.this, getString(R.string.djm_ls01_please_enter_the_correct_password));
                        }
                    }
                });
                dialog.show();
            }
        });

        disinfectSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Every checked change sends the matching command. disinfectOn and the button icon
                // change only when the device reports back with 393222 or 393223.
                if (isChecked) {
                    sendCommand(BleCommands.DISINFECT_ON);
                } else {
                    sendCommand(BleCommands.DISINFECT_OFF);
                }
            }
        });

        //点击保养提示弹窗
        careTipsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCarePopup();
            }
        });

        timeControlButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimeControlPopup();
            }
        });

        // Consumes taps on the menu card, so they do not reach moreOutsideLayout, whose listener
        // closes the menu.
        moreBgImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        // Tapping outside the menu closes it and restores the status bar look for the current
        // connection state.
        moreOutsideLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //连接状态改变状态栏
                if (bleClient != null && bleClient.isConnected()) {
                    if (BaseApplication.isTyLdm()||BaseApplication.isDrWater()) {
                        ScreenHelper.setStatusBarDark(DjmLS01MainActivity.this, false);
                    } else {
                        ScreenHelper.setStatusBarDark(DjmLS01MainActivity.this, true);
                    }
                } else {
                    ScreenHelper.setStatusBarDark(DjmLS01MainActivity.this, false);
                }
                moreOutsideLayout.setVisibility(View.GONE);
            }
        });

        peopleInfoBgImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the device choice screen, then closes the menu and restores the status bar
                // as the outside tap does.
                startActivity(new Intent(DjmLS01MainActivity.this, DeviceChooseActivity.class));
                if (bleClient != null && bleClient.isConnected()) {
                    if (BaseApplication.isTyLdm()||BaseApplication.isDrWater()) {
                        ScreenHelper.setStatusBarDark(DjmLS01MainActivity.this, false);
                    } else {
                        ScreenHelper.setStatusBarDark(DjmLS01MainActivity.this, true);
                    }
                } else {
                    ScreenHelper.setStatusBarDark(DjmLS01MainActivity.this, false);
                }
                moreOutsideLayout.setVisibility(View.GONE);
            }
        });

        setBgImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    settingBgLayout.setVisibility(View.VISIBLE);
                    ScreenHelper.setStatusBarDark(DjmLS01MainActivity.this, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                moreOutsideLayout.setVisibility(View.GONE);
            }
        });

        //开始
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When connected, a press either stops a running session at once (STOP plus
                // stopTherapy) or sends START. The running state is then set by message 393217
                // when the device reports back.
                if (bleClient.isConnected()) {
                    if (therapyRunning) {
                        sendCommand(BleCommands.STOP);
                        stopTherapy();
                    } else {
                        //剩余时间不足时校验可用次数
                        if (remainingSeconds <= 0) {
                            // With no time left, the press becomes a user-started server check.
                            // ClickGuard drops rapid repeats so only one request goes out.
                            if (ClickGuard.isFastClick()) {
                                return;
                            }
                            checkConnectLimit(true);
                            return;
                        }

                        //智能模式未选择程序
                        if (workMode == 0) {
                            // Mode 0 needs a confirmed program before START. programIndex stays -1
                            // until the program popup's confirm button sets it.
                            if (programIndex == -1) {
                                ToastUtil.show(DjmLS01MainActivity.this, getString(R.string.please_choose_therapy_project));
                                return;
                            }
                            sendCommand(BleCommands.START);
                        } else {
                            sendCommand(BleCommands.START);
                        }
                    }
                } else {
                    // Not connected: a scan in progress only shows a toast, otherwise the connect
                    // dialog opens.
                    if (bleClient.isScanning()) {
                        ToastUtil.show(DjmLS01MainActivity.this, getString(R.string.connecting));
                    } else {
                        BleConnectHelper.show(DjmLS01MainActivity.this);
                    }
                }
            }
        });
        disinfectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Disinfection cannot be toggled while therapy runs. Otherwise the command sent is
                // the opposite of the state the device last reported.
                if (therapyRunning) {
                    ToastUtil.show(DjmLS01MainActivity.this, getString(R.string.Please_pause_before_starting_disinfection));
                    return;
                }

                if (disinfectOn) {
                    sendCommand(BleCommands.DISINFECT_OFF);
                } else {
                    sendCommand(BleCommands.DISINFECT_ON);
                }
            }
        });

        endButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ending asks for confirmation. Only the confirm button below changes anything;
                // cancelling leaves the session as it is.
                final ProgramDialog.ProgramDialogBuilder builder = new ProgramDialog.ProgramDialogBuilder(DjmLS01MainActivity.this);
                final ProgramDialog dialog = builder.build();
                // 确认结束治疗
                builder.confirmButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // A running session is stopped first, so its last point and elapsed time
                        // are in the record before completeRecord closes it.
                        if (therapyRunning) {
                            sendCommand(BleCommands.STOP);
                            stopTherapy();
                        }
                        RecordStore.completeRecord(DjmLS01MainActivity.this, operationRecord);
                        dialog.dismiss();
                        // Zeroing both times resets the "session started" test, so the mode and
                        // program can change again and the next start press asks the server.
                        remainingSeconds = 0;
                        totalSeconds = 0;
                        endButton.setVisibility(View.GONE);
                        refreshModeView();
                    }
                });
                dialog.show();
            }
        });

        //软件版本
        versionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A firmware update starts only when upgradeEnabled is set.
                if (!AppState.upgradeEnabled) {
                    return;
                }

                String firmwareVersion = SharedPrefs.get("software_version");
                Logger.debug("deviceCode--------------------" + deviceCode);
                Logger.debug("firmwareVersion--------------------" + firmwareVersion);
                // With no stored version, the request goes out with "0.0", and only once a device
                // reply has set upgradeReady. Otherwise it uses the version the device reported.
                if (TextUtils.isEmpty(firmwareVersion)) {
                    Logger.debug("AppConfig.is_LS01_UPGR = " + AppState.upgradeReady);
                    if (AppState.upgradeReady) {
                        UpdateMcuUtil.getInstance().request(DjmLS01MainActivity.this, deviceCode, "0.0", bleClient, "MAJOR.bin", true);
                    }
                } else {
                    UpdateMcuUtil.getInstance().request(DjmLS01MainActivity.this, deviceCode, firmwareVersion, bleClient, "MAJOR.bin", true);
                }
            }
        });

        //模式标题点击
        modeTitleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles between modes 0 and 1 while connected. It is refused once time has been
                // used, like the mode popup.
                if (bleClient != null && bleClient.isConnected()) {
                    //治疗时间未走完不能切换模式
                    if (remainingSeconds < totalSeconds) {
                        ToastUtil.show(DjmLS01MainActivity.this, getString(R.string.Cannot_switch_modes));
                        return;
                    }
                    if (workMode == 0) {
                        workMode = 1;
                    } else {
                        workMode = 0;
                    }
                    refreshModeView();
                } else {
                    if (bleClient.isScanning()) {
                        ToastUtil.show(DjmLS01MainActivity.this, getString(R.string.connecting));
                    } else {
                        BleConnectHelper.show(DjmLS01MainActivity.this);
                    }
                }
            }
        });

    }

    @Override
    public void onCheckPermissions(Context context) {
        // Permission checking and verification are delegated to checkPermissionsAndVerify.
        checkPermissionsAndVerify(context);
    }

    @Override
    protected void onVerifyResult(int code) {
        // Result code 0 stores a default of 1800 s. Any code then posts 393234, which loads
        // whatever time is stored, so a non-zero code reuses the previous value or gets 0.
        super.onVerifyResult(code);
        if (0 == code) {
            SharedPrefs.put("remaining_time", "1800");
        }
        uiHandler.sendEmptyMessage(393234);
    }

    private void checkConnectLimit(boolean isOutControl) {
        // The loading dialog opens first. Without a token or a device id the check ends silently,
        // which happens before any device has connected.
        LoadingDialog.show(this, "");
        String token = SharedPrefs.get("token");
        String deviceId = SharedPrefs.get("device_id");
        if (TextUtils.isEmpty(token) || TextUtils.isEmpty(deviceId)) {
            LoadingDialog.dismiss();
            return;
        }
        Logger.debug("----------------------------- connectCheckDev");
        // Posts the device id as Gson JSON, with the token header and 8-second timeouts. Every
        // callback path dismisses the loading dialog first.
        OkHttpUtils
                .postString()
                .url("https://api.example/openapi/device/getConLimitNum")
                .mediaType(MediaType.parse("application/json;charset=utf-8"))
                .addHeader("token", token)
                .addHeader("Accept-Language", "0")
                .content(new Gson().toJson(new ConnectCheckDevString(deviceId)))
                .build()
                .readTimeOut(8000)
                .connTimeOut(8000)
                .writeTimeOut(8000)
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        LoadingDialog.dismiss();
                        // A socket timeout gets its own message. Any other failure shows the
                        // server-exception text.
                        if (e instanceof SocketTimeoutException) { //超时
                            ToastUtil.show(DjmLS01MainActivity.this, getString(R.string.djm_renew_connection_timed_out));
                        } else {
                            ToastUtil.show(DjmLS01MainActivity.this, getString(R.string.djm_renew_server_exception));
                        }
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        LoadingDialog.dismiss();
                        Logger.log("checkDeviceCount", " ------------------ onResponse:" + response);
                        try {
                            CheckDeviceCountBean checkCountBean = new Gson().fromJson(response, CheckDeviceCountBean.class);
                            // Code "0" with an available count above 0 stores the returned time
                            // and consumable data, and 393234 loads them. An empty count is
                            // treated as 0. Example: "3" stores the returned remaining time; "0"
                            // stores nothing.
                            if ("0".equals(checkCountBean.getCode())) {
                                String num = checkCountBean.getData().getAvailNumber();
                                int avail_number;
                                if (TextUtils.isEmpty(num)) {
                                    avail_number = 0;
                                } else {
                                    avail_number = Integer.parseInt(num);
                                }
                                if (avail_number > 0) {
                                    SharedPrefs.put("remaining_time", checkCountBean.getData().getRemaintime());
                                    SharedPrefs.put("verification", "test");
                                    SharedPrefs.put("consumable_number", checkCountBean.getData().getConsumableNumber());
                                    SharedPrefs.put("consumable_number_code", checkCountBean.getData().getConsumabletypeNum());
                                    uiHandler.sendEmptyMessage(393234);
                                } else {
                                    // With nothing left, only a user-started check (isOutControl
                                    // true) goes on to applyLocale. The automatic check after
                                    // connecting stays silent.
                                    if (isOutControl) {
                                        applyLocale(DjmLS01MainActivity.this);
                                    }
                                }
                            } else if ("-1001".equals(checkCountBean.getCode())) {
                                // Code "-1001" shows the formatted server message, opens the login
                                // screen, stops the device and the record, and closes this screen.
                                try {
                                    ToastUtil.show(DjmLS01MainActivity.this, ErrorMessageFormatter.format(DjmLS01MainActivity.this, checkCountBean.getCode(), checkCountBean.getMsg()));
                                    //跳转登录页
                                    startActivity(new Intent(DjmLS01MainActivity.this, LoginActivity.class));
                                    sendCommand(BleCommands.STOP);
                                    stopTherapy();
                                    finish();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                if (isOutControl) {
                                    applyLocale(DjmLS01MainActivity.this);
                                }
                            }
                        } catch (Exception e) {
                            // A response that fails to parse is handled like a refusal:
                            // applyLocale runs only for user-started checks.
                            e.printStackTrace();
                            if (isOutControl) {
                                applyLocale(DjmLS01MainActivity.this);
                            }
                        }
                    }
                });
    }

    /**
     * Sums getTime() over the half-open range from startIndex up to but not including endIndex.
     * Equal bounds give 0. Example: segment times 60, 120 and 60 over 0..3 sum to 240.
     */
    private int sumSegmentTime(EnergyLS01[] program, int startIndex, int endIndex) {
        int sum = 0;
        for (int i = startIndex; i < endIndex; i++) {
            sum += program[i].getTime();
        }
        return sum;
    }

    private void recordPoint() {
        // Skips the point when all five values match the last one. Repeated calls in the same
        // second with unchanged settings add one point, while a settings change in the same second
        // adds a second point with the same x. records must not be null here.
        if (records.size() >= 1) {
            if (conversionTime3m == records.get(records.size() - 1).getY1() &&
                    strength3m == records.get(records.size() - 1).getY2() &&
                    conversionTime10m == records.get(records.size() - 1).getY3() &&
                    strength10m == records.get(records.size() - 1).getY4() &&
                    elapsedSeconds == records.get(records.size() - 1).getX()) {
                return;
            }
        }
        LS01Points points = new LS01Points();
        points.setX(elapsedSeconds);
        //T3M
        points.setY1(conversionTime3m);
        //T3S
        points.setY2(strength3m);
        //T10M
        points.setY3(conversionTime10m);
        //T10S
        points.setY4(strength10m);
        records.add(points);
    }

    private void sendParamCommand() {
        // The "00" defaults are kept only if a conversion below fails.
        String T3M = "00";
        String T3S = "00";
        String T10M = "00";
        String T10S = "00";
        try {
            // Each value becomes upper-case hex. Example: strength 20 becomes "14" and conversion
            // time 1 becomes "01".
            T3M = Integer.toHexString(conversionTime3m).toUpperCase();
            T3S = Integer.toHexString(strength3m).toUpperCase();
            T10M = Integer.toHexString(conversionTime10m).toUpperCase();
            T10S = Integer.toHexString(strength10m).toUpperCase();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Single hex digits get a leading zero so each value fills one byte. Example: 1
            // becomes "01" and 12 ("C") becomes "0C".
            if (T3M.length() == 1) {
                T3M = "0" + T3M;
            }
            if (T3S.length() == 1) {
                T3S = "0" + T3S;
            }
            if (T10M.length() == 1) {
                T10M = "0" + T10M;
            }
            if (T10S.length() == 1) {
                T10S = "0" + T10S;
            }
            // The fixed prefix plus the four bytes is handed to FrameChecker.buildFrame and
            // queued. Example: times 1 and strengths 20 append "01140114" to the prefix.
            String body = "09 00 0B 31 02 11" + T3M + T3S + T10M + T10S;
            sendCommand(FrameChecker.buildFrame(body));
            // Points are added only during a session, so changes made while stopped never reach
            // the record.
            if (therapyRunning) {
                recordPoint();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 显示连接状态（恢复控件）
     */
    private void showConnectedState() {
        //连接状态改变状态栏
        if (BaseApplication.isTyLdm()||BaseApplication.isDrWater()) {
            // Connected look: dark status bar icons, except on the two flavors that keep light
            // ones.
            ScreenHelper.setStatusBarDark(this, false);
        } else {
            ScreenHelper.setStatusBarDark(this, true);
        }

        // setCompoundDrawables draws nothing without bounds, so each drawable is sized to its
        // minimum width and height first.
        Drawable drawable = getResources().getDrawable(R.drawable.djm_title_ls01_operation_return_black);
        Drawable drawable2 = getResources().getDrawable(R.drawable.djm_title_more_black);

        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        drawable2.setBounds(0, 0, drawable2.getMinimumWidth(), drawable2.getMinimumHeight());

        titleBgImage.setBackgroundResource(R.drawable.shape_ls01_operation_on_bg);
        exitButton.setCompoundDrawables(drawable, null, null, null);
        titleMoreText.setCompoundDrawables(null, null, drawable2, null);
        titleCodeText.setTextColor(getResources().getColor(R.color.ls01_code_ble_connected));

        modeTitleText.setVisibility(View.VISIBLE);
        titleConnectStateText.setVisibility(View.GONE);
        choiceModeText.setVisibility(View.VISIBLE);
        deviceIconImage.setImageResource(R.drawable.djm_ls01_operation_device_icon_connected);
        deviceIconImage.setVisibility(View.VISIBLE);
        programOffText.setVisibility(View.GONE);

        startButton.setBackgroundResource(R.drawable.djm_ls01_operation_start_icon);
        if (BaseApplication.isDrWater() || BaseApplication.isDr02BFlavor()) {
            //消毒按钮
            disinfectButton.setVisibility(View.VISIBLE);
        }
        // Ends with the strength and mode redraws, so the controls for the current mode replace
        // the disconnected placeholders.
        refreshStrength3m();
        refreshStrength10m();
        refreshModeView();
    }

    /**
     * 显示断开状态（隐藏控件）
     */
    private void showDisconnectedState() {
        // Disconnected look: light icons and the "not connected" text, with every strength,
        // program and time control hidden.
        ScreenHelper.setStatusBarDark(this, false);

        Drawable drawable = getResources().getDrawable(R.drawable.djm_title_ls01_operation_return_white);
        Drawable drawable2 = getResources().getDrawable(R.drawable.djm_title_more_white);

        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        drawable2.setBounds(0, 0, drawable2.getMinimumWidth(), drawable2.getMinimumHeight());

        titleBgImage.setBackgroundResource(R.drawable.shape_ls01_operation_off_bg);
        exitButton.setCompoundDrawables(drawable, null, null, null);
        titleMoreText.setCompoundDrawables(null, null, drawable2, null);
        titleCodeText.setTextColor(getResources().getColor(R.color.DJM_C_FFFFFF));

        //连接状态隐藏
        modeTitleText.setVisibility(View.GONE);
        titleConnectStateText.setVisibility(View.VISIBLE);
        choiceModeText.setVisibility(View.GONE);
        deviceIconImage.setImageResource(R.drawable.djm_ls01_operation_device_icon);
        deviceIconImage.setVisibility(View.VISIBLE);
        programOffText.setVisibility(View.VISIBLE);
        programText.setVisibility(View.GONE);
        strength3mValueText.setVisibility(View.GONE);
        strength3mAddImage.setVisibility(View.GONE);
        strength3mSubImage.setVisibility(View.GONE);
        strength3mUnitLayout.setVisibility(View.GONE);

        strength10mValueText.setVisibility(View.GONE);
        strength10mAddImage.setVisibility(View.GONE);
        strength10mSubImage.setVisibility(View.GONE);
        strength10mUnitLayout.setVisibility(View.GONE);

        programIconImage.setVisibility(View.GONE);
        programInfoText.setVisibility(View.GONE);
        timeControlButton.setVisibility(View.GONE);
        startButton.setBackgroundResource(R.drawable.djm_ls01_operation_start_icon_nor);
        // On the two flavors that show disinfect and end buttons, both are hidden while
        // disconnected and showConnectedState brings back only the disinfect button.
        if (BaseApplication.isDrWater() || BaseApplication.isDr02BFlavor()) {
            //消毒按钮
            disinfectButton.setVisibility(View.GONE);
            //结束按钮
            endButton.setVisibility(View.GONE);
        }
    }

    /**
     * 刷新模式
     */
    private void refreshModeView() {
        // Does nothing while disconnected, so the disconnected look set by showDisconnectedState
        // stays in place.
        if (!bleClient.isConnected()){
            return;
        }

        // Mode 0 hides the manual controls. If a program is already confirmed, applyProgram
        // redraws its label and values.
        if (workMode == 0) {  //智能模式
            modeTitleText.setText(R.string.Intelligent_mode);
            modeText.setText(R.string.Intelligent_mode);
            choiceModeText.setVisibility(View.VISIBLE);
            deviceIconImage.setVisibility(View.VISIBLE);

            strength3mValueText.setVisibility(View.GONE);
            strength3mAddImage.setVisibility(View.GONE);
            strength3mSubImage.setVisibility(View.GONE);
            strength3mUnitLayout.setVisibility(View.GONE);

            strength10mValueText.setVisibility(View.GONE);
            strength10mAddImage.setVisibility(View.GONE);
            strength10mSubImage.setVisibility(View.GONE);
            strength10mUnitLayout.setVisibility(View.GONE);
            programIconImage.setVisibility(View.GONE);
            programInfoText.setVisibility(View.GONE);
            timeControlButton.setVisibility(View.GONE);
            // Without a confirmed program, the choose text and device icon stay visible for the
            // user to open the program list.
            if (programIndex != -1) {
                applyProgram();
            }
        } else {  //自定义模式
            modeTitleText.setText(R.string.Custom_Mode);
            modeText.setText(R.string.Custom_Mode);
            programText.setVisibility(View.GONE);
            choiceModeText.setVisibility(View.GONE);
            deviceIconImage.setVisibility(View.GONE);

            strength3mValueText.setVisibility(View.VISIBLE);
            strength3mAddImage.setVisibility(View.VISIBLE);
            strength3mAddImage.setImageResource(R.drawable.djm_ls01_operation_btn_add);
            strength3mSubImage.setVisibility(View.VISIBLE);
            strength3mSubImage.setImageResource(R.drawable.djm_ls01_operation_btn_sub);
            strength3mUnitLayout.setVisibility(View.VISIBLE);

            strength10mValueText.setVisibility(View.VISIBLE);
            strength10mAddImage.setVisibility(View.VISIBLE);
            strength10mAddImage.setImageResource(R.drawable.djm_ls01_operation_btn_add);
            strength10mSubImage.setVisibility(View.VISIBLE);
            strength10mSubImage.setImageResource(R.drawable.djm_ls01_operation_btn_sub);
            strength10mUnitLayout.setVisibility(View.VISIBLE);

            programIconImage.setImageResource(R.drawable.djm_ls01_operation_program_custom_image);
            programIconImage.setVisibility(View.VISIBLE);
            programInfoText.setVisibility(View.VISIBLE);

            {//初始化频率值
                // Every custom-mode redraw resets both conversion times to 1 and both strengths to
                // 0. This includes the redraws after a mode change, at the end of each session and
                // on connect.
                conversionTime3m = 1;
                strength3m = 0;
                conversionTime10m = 1;
                strength10m = 0;

                refreshStrength3m();
                refreshStrength10m();
            }

            // Negative time is brought back to 0 and the end button hidden before the countdown
            // text is shown.
            if (remainingSeconds < 0) {
                remainingSeconds = 0;
                totalSeconds = 0;
                endButton.setVisibility(View.GONE);
            }
            programInfoText.setText(TimeFormatter.format(remainingSeconds));
            timeControlButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 应用已选程序
     */
    private void applyProgram() {
        try {
            // Maps index 0..9 to one of ten program tables and labels. Any other index leaves
            // currentProgram and the label as they were.
            int index = programIndex;
            if (index != -1) {
                switch (index) {
                    case 0:
                        programText.setText(R.string.djm_ls01_program_text_01);
                        currentProgram = EnergyMeterLs01.Program0;
                        break;
                    case 1:
                        programText.setText(R.string.djm_ls01_program_text_02);
                        currentProgram = EnergyMeterLs01.Program1;
                        break;
                    case 2:
                        programText.setText(R.string.djm_ls01_program_text_03);
                        currentProgram = EnergyMeterLs01.Program2;
                        break;
                    case 3:
                        programText.setText(R.string.djm_ls01_program_text_04);
                        currentProgram = EnergyMeterLs01.Program3;
                        break;
                    case 4:
                        programText.setText(R.string.djm_ls01_program_text_05);
                        currentProgram = EnergyMeterLs01.Program4;
                        break;
                    case 5:
                        programText.setText(R.string.djm_ls01_program_text_06);
                        currentProgram = EnergyMeterLs01.Program5;
                        break;
                    case 6:
                        programText.setText(R.string.djm_ls01_program_text_07);
                        currentProgram = EnergyMeterLs01.Program6;
                        break;
                    case 7:
                        programText.setText(R.string.djm_ls01_program_text_08);
                        currentProgram = EnergyMeterLs01.Program7;
                        break;
                    case 8:
                        programText.setText(R.string.djm_ls01_program_text_09);
                        currentProgram = EnergyMeterLs01.Program8;
                        break;
                    case 9:
                        programText.setText(R.string.djm_ls01_program_text_10);
                        currentProgram = EnergyMeterLs01.Program9;
                        break;
                }
                programText.setVisibility(View.VISIBLE);
                choiceModeText.setVisibility(View.GONE);
                deviceIconImage.setVisibility(View.GONE);

                // The program's strengths are shown, but the plus and minus buttons are hidden and
                // given their inactive images, so strengths cannot be changed in mode 0.
                strength3mValueText.setVisibility(View.VISIBLE);
                strength3mAddImage.setVisibility(View.GONE);
                strength3mAddImage.setImageResource(R.drawable.djm_ls01_operation_btn_add_nor);
                strength3mSubImage.setVisibility(View.GONE);
                strength3mSubImage.setImageResource(R.drawable.djm_ls01_operation_btn_sub_nor);
                strength3mUnitLayout.setVisibility(View.VISIBLE);

                strength10mValueText.setVisibility(View.VISIBLE);
                strength10mAddImage.setVisibility(View.GONE);
                strength10mAddImage.setImageResource(R.drawable.djm_ls01_operation_btn_add_nor);
                strength10mSubImage.setVisibility(View.GONE);
                strength10mSubImage.setImageResource(R.drawable.djm_ls01_operation_btn_sub_nor);
                strength10mUnitLayout.setVisibility(View.VISIBLE);

                programIconImage.setImageResource(R.drawable.djm_ls01_operation_program_image);
                programIconImage.setVisibility(View.VISIBLE);
                programInfoText.setVisibility(View.VISIBLE);
                // Segment counters are rebuilt only before a session has started, so a redraw
                // during a running program leaves its countdown alone.
                if (remainingSeconds >= totalSeconds) {
                    segmentIndex = 0;
                    segmentRemaining = sumSegmentTime(currentProgram, 0, currentProgram.length);
                    segmentTime = currentProgram[segmentIndex].getTime();
                    // Example: two segments of 300 s give segmentRemaining 600, segmentTime 300
                    // and faceSwitchCounter 300. An odd total such as 601 gives 300.
                    faceSwitchCounter = segmentRemaining / 2;

                    conversionTime3m = currentProgram[segmentIndex].getTakt3();
                    strength3m = currentProgram[segmentIndex].getStrength3();
                    conversionTime10m = currentProgram[segmentIndex].getTakt10();
                    strength10m = currentProgram[segmentIndex].getStrength10();
                    refreshStrength3m();
                    refreshStrength10m();

                    hintText = getResources().getString(R.string.Please_operate_the_left_face);
                    // The counter is clamped at 0 for safety before the left-face hint and the
                    // full program time are shown.
                    if (faceSwitchCounter < 0) faceSwitchCounter = 0;
                    String showText = hintText + " " + TimeFormatter.format(segmentRemaining);
                    programInfoText.setText(showText);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 10M 强度显示更新（根据公式）
     */
    private void refreshStrength10m() {
        try {
            String show;
            // Display value only. For an empty or unlisted code the raw value is scaled by 0.1
            // through StrengthConverter and printed as returned. The four listed codes scale by
            // 0.2 and round up to a whole number. strength10m itself, not this text, is what goes
            // to the device.
            if (TextUtils.isEmpty(deviceCode)) {
                show = String.valueOf(StrengthConverter.convert(strength10m, 0.1));
            } else {
                if (deviceCode.equalsIgnoreCase("Dr-02")) {
                    show = String.valueOf((int) Math.ceil(StrengthConverter.convert(strength10m, 0.2)));
                } else if (deviceCode.equalsIgnoreCase("Dr-02-1")) {
                    show = String.valueOf((int) Math.ceil(StrengthConverter.convert(strength10m, 0.2)));
                } else if (deviceCode.equalsIgnoreCase("Dr-02-2")) {
                    show = String.valueOf((int) Math.ceil(StrengthConverter.convert(strength10m, 0.2)));
                } else if (deviceCode.equalsIgnoreCase("Dr-02-B")) {
                    show = String.valueOf((int) Math.ceil(StrengthConverter.convert(strength10m, 0.2)));
                } else {
                    show = String.valueOf(StrengthConverter.convert(strength10m, 0.1));
                }
            }
            strength10mValueText.setText(show);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 3M 强度显示更新（根据公式）
     */
    private void refreshStrength3m() {
        try {
            String show;
            // Same conversion rule as refreshStrength10m, applied to strength3m.
            if (TextUtils.isEmpty(deviceCode)) {
                show = String.valueOf(StrengthConverter.convert(strength3m, 0.1));
            } else {
                if (deviceCode.equalsIgnoreCase("Dr-02")) {
                    show = String.valueOf((int) Math.ceil(StrengthConverter.convert(strength3m, 0.2)));
                } else if (deviceCode.equalsIgnoreCase("Dr-02-1")) {
                    show = String.valueOf((int) Math.ceil(StrengthConverter.convert(strength3m, 0.2)));
                } else if (deviceCode.equalsIgnoreCase("Dr-02-2")) {
                    show = String.valueOf((int) Math.ceil(StrengthConverter.convert(strength3m, 0.2)));
                } else if (deviceCode.equalsIgnoreCase("Dr-02-B")) {
                    show = String.valueOf((int) Math.ceil(StrengthConverter.convert(strength3m, 0.2)));
                } else {
                    show = String.valueOf(StrengthConverter.convert(strength3m, 0.1));
                }
            }
            strength3mValueText.setText(show);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 保养提示弹出
     */
    private void showCarePopup() {
        View contentView = null;
        try {
            // Every popup here follows the same pattern. It inflates a fresh view, closes a
            // showing instance, and builds a full-screen PopupWindow with a transparent
            // background. Taps on the card are swallowed and taps outside close it. Only a missing
            // resource is caught.
            contentView = LayoutInflater.from(this).inflate(R.layout.djm_ls01_operation_pop_care_tips, null);
            //判断是否存在弹窗
            if (carePopup != null && carePopup.isShowing()) {
                carePopup.dismiss();
                carePopup = null;
            }
            carePopup = new PopupWindow(this);
            //设置显示的视图
            carePopup.setContentView(contentView);
            // 设置PopupWindow弹出窗体的背景
            ColorDrawable dw = new ColorDrawable(this.getResources().getColor(R.color.DJM_C_00000000));
            carePopup.setBackgroundDrawable(dw);

            careOutsideLayout = contentView.findViewById(R.id.djm_operation_pop_care_tips_outside);
            careBgImage = contentView.findViewById(R.id.djm_operation_pop_care_tips_iv_bg);

            // The empty listener consumes taps on the card, so only taps on the surrounding layout
            // close the popup.
            careBgImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            careOutsideLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (carePopup != null && carePopup.isShowing()) {
                        carePopup.dismiss();
                        carePopup = null;
                    }
                }
            });

            // Full width and height let the outside layout cover the whole screen and catch every
            // tap outside the card.
            carePopup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            // 设置弹窗的高度
            carePopup.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
            carePopup.showAtLocation(contentView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * 重命名Item弹出
     */
    private void showRenamePopup() {
        View contentView = null;
        try {
            contentView = LayoutInflater.from(this).inflate(R.layout.djm_ls01_operation_pop_rename_device, null);
            //判断是否存在弹窗
            if (renamePopup != null && renamePopup.isShowing()) {
                renamePopup.dismiss();
                renamePopup = null;
            }
            // Unlike the care popup, this one is made focusable so its text field can take
            // keyboard input.
            renamePopup = new PopupWindow(this);
            //设置显示的视图
            renamePopup.setContentView(contentView);
            // 设置PopupWindow弹出窗体的背景
            ColorDrawable dw = new ColorDrawable(this.getResources().getColor(R.color.DJM_C_00000000));
            renamePopup.setBackgroundDrawable(dw);
            //启动弹窗焦点获取
            renamePopup.setFocusable(true);

            renameOutsideLayout = contentView.findViewById(R.id.djm_operation_pop_rename_device_outside);
            renameBgImage = contentView.findViewById(R.id.djm_operation_pop_rename_device_iv_bg);
            renameInput = contentView.findViewById(R.id.djm_operation_pop_rename_device_et);
            renameConfirmButton = contentView.findViewById(R.id.djm_operation_pop_rename_device_tv_confirm);

            renameBgImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });

            renameConfirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (renamePopup != null && renamePopup.isShowing()) {
                        renamePopup.dismiss();
                        renamePopup = null;
                    }
                }
            });

            renameOutsideLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (renamePopup != null && renamePopup.isShowing()) {
                        renamePopup.dismiss();
                        renamePopup = null;
                    }
                }
            });

            renamePopup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            // 设置弹窗的高度
            renamePopup.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
            renamePopup.showAtLocation(contentView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * 频率设置Item弹出
     */
    private void showFrequencyPopup() {
        View contentView = null;
        try {

            contentView = LayoutInflater.from(this).inflate(R.layout.djm_ls01_operation_pop_frequency_set, null);
            //判断是否存在弹窗
            if (frequencyPopup != null && frequencyPopup.isShowing()) {
                frequencyPopup.dismiss();
                frequencyPopup = null;
            }
            frequencyPopup = new PopupWindow(this);
            //设置显示的视图
            frequencyPopup.setContentView(contentView);
            // 设置PopupWindow弹出窗体的背景
            ColorDrawable dw = new ColorDrawable(this.getResources().getColor(R.color.DJM_C_00000000));
            frequencyPopup.setBackgroundDrawable(dw);
            //启动弹窗焦点获取
            frequencyPopup.setFocusable(true);

            frequencyOutsideLayout = contentView.findViewById(R.id.djm_operation_pop_frequency_set_outside);
            frequencyBgImage = contentView.findViewById(R.id.djm_operation_pop_frequency_set_iv_bg);
            frequency3mInput = contentView.findViewById(R.id.djm_operation_pop_frequency_set_et_3m);
            frequency10mInput = contentView.findViewById(R.id.djm_operation_pop_frequency_set_et_10m);
            frequencyConfirmButton = contentView.findViewById(R.id.djm_operation_pop_frequency_tv_confirm);
            frequencyCancelButton = contentView.findViewById(R.id.djm_operation_pop_frequency_set_tv_cancel);

            // 已有频率值则回显
            if (savedFrequency3m != 0) {
                // The static frequencies prefill the inputs only when non-zero. Otherwise the
                // fields start with the layout's own content.
                frequency3mInput.setText(String.valueOf(savedFrequency3m));
            }
            if (savedFrequency10m != 0) {
                frequency10mInput.setText(String.valueOf(savedFrequency10m));
            }

            frequencyBgImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });

            frequencyConfirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        //3M 和 10M
                        String value3M = frequency3mInput.getText().toString().trim();
                        String value10M = frequency10mInput.getText().toString().trim();
                        // An empty field counts as 0, which then fails the range check below.
                        int frequency3m = 0;
                        if (!TextUtils.isEmpty(value3M)) {
                            frequency3m = Integer.parseInt(value3M);
                        }

                        int frequency10m = 0;
                        if (!TextUtils.isEmpty(value10M)) {
                            frequency10m = Integer.parseInt(value10M);
                        }

                        // The 3M value must lie strictly between 2,500,000 and 3,500,000:
                        // 3,000,000 passes and 2,500,000 is rejected. The 10M value must lie
                        // strictly between 9,000,000 and 12,000,000. Both checks run before
                        // anything is sent, so one bad field sends neither command and the popup
                        // stays open.
                        if (2500000 >= frequency3m || frequency3m >= 3500000) {
                            ToastUtil.show(DjmLS01MainActivity.this, getString(R.string.Please_enter_the_correct_handle_frequency));
                            return;
                        }

                        String frequency3mHex = FrequencyFormatter.format(frequency3m);

                        if (9000000 >= frequency10m || frequency10m >= 12000000) {
                            ToastUtil.show(DjmLS01MainActivity.this, getString(R.string.Please_enter_the_correct_handle_frequency));
                            return;
                        }

                        String frequency10mHex = FrequencyFormatter.format(frequency10m);
                        // Each command is a fixed prefix plus FrequencyFormatter's text. The 3M
                        // frame is queued before the 10M frame, and the single writer thread keeps
                        // that order.
                        String command_3M = "09 00 0B 31 02 12" + frequency3mHex;
                        String command_10M = "09 00 0B 31 02 13" + frequency10mHex;

                        // 发送命令
                        sendCommand(FrameChecker.buildFrame(command_3M));
                        sendCommand(FrameChecker.buildFrame(command_10M));
                    } catch (NumberFormatException e) {
                        // a number too large for an int is out of range too
                        ToastUtil.show(DjmLS01MainActivity.this, getString(R.string.Please_enter_the_correct_handle_frequency));
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Reached after both commands are queued, or after any exception other than a
                    // number-format error. Bad numbers return above and keep the popup open.
                    if (frequencyPopup != null && frequencyPopup.isShowing()) {
                        frequencyPopup.dismiss();
                        frequencyPopup = null;
                    }
                }
            });

            frequencyCancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (frequencyPopup != null && frequencyPopup.isShowing()) {
                        frequencyPopup.dismiss();
                        frequencyPopup = null;
                    }
                }
            });

            frequencyOutsideLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (frequencyPopup != null && frequencyPopup.isShowing()) {
                        frequencyPopup.dismiss();
                        frequencyPopup = null;
                    }
                }
            });

            frequencyPopup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            // 设置弹窗的高度
            frequencyPopup.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
            frequencyPopup.showAtLocation(contentView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * 模式选择Item弹出
     */
    private void showModePopup() {
        View contentView = null;
        try {
            contentView = LayoutInflater.from(this).inflate(R.layout.djm_ls01_operation_pop_mode_choice, null);
            //判断是否存在弹窗
            if (modeChoicePopup != null && modeChoicePopup.isShowing()) {
                modeChoicePopup.dismiss();
                modeChoicePopup = null;
            }
            modeChoicePopup = new PopupWindow(this);
            //设置显示的视图
            modeChoicePopup.setContentView(contentView);
            // 设置PopupWindow弹出窗体的背景
            ColorDrawable dw = new ColorDrawable(this.getResources().getColor(R.color.DJM_C_00000000));
            modeChoicePopup.setBackgroundDrawable(dw);

            modeOutsideLayout = contentView.findViewById(R.id.djm_operation_pop_mode_choice_outside);

            modeBgImage = contentView.findViewById(R.id.djm_operation_pop_mode_choice_iv_bg);
            modeCheckBox01 = contentView.findViewById(R.id.djm_operation_pop_mode_choice_cb_01);
            modeCheckBox02 = contentView.findViewById(R.id.djm_operation_pop_mode_choice_cb_02);
            modeConfirmButton = contentView.findViewById(R.id.djm_operation_program_pop_tv_confirm);

            //默认
            pendingMode = workMode;
            // pendingMode starts from the current mode, and the boxes are checked to match.
            if (pendingMode == 0) {
                modeCheckBox01.setChecked(true);
                modeCheckBox02.setChecked(false);
            } else {
                modeCheckBox01.setChecked(false);
                modeCheckBox02.setChecked(true);
            }

            modeBgImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });

            modeCheckBox01.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps change pendingMode only before a session starts. The boxes flip on
                    // every tap regardless.
                    if (remainingSeconds >= totalSeconds) { //治疗未开始才能改变
                        //临时变量
                        if (pendingMode != 0) {
                            pendingMode = 0;
                        }
                    }
                    modeCheckBox01.setChecked(true);
                    modeCheckBox02.setChecked(false);
                }
            });
            modeCheckBox02.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (remainingSeconds >= totalSeconds) { //治疗未开始才能改变
                        if (pendingMode != 1) {
                            //临时变量
                            pendingMode = 1;
                        }
                    }
                    modeCheckBox01.setChecked(false);
                    modeCheckBox02.setChecked(true);
                }
            });

            modeConfirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //治疗时间判断
                    if (remainingSeconds < totalSeconds) {
                        ToastUtil.show(DjmLS01MainActivity.this, getString(R.string.Cannot_switch_modes));
                    } else {
                        // The chosen mode is applied only while no time has been used; otherwise a
                        // toast is shown. The popup closes either way.
                        workMode = pendingMode;
                        refreshModeView();
                    }

                    if (modeChoicePopup != null && modeChoicePopup.isShowing()) {
                        modeChoicePopup.dismiss();
                        modeChoicePopup = null;
                    }
                }
            });

            modeOutsideLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (modeChoicePopup != null && modeChoicePopup.isShowing()) {
                        modeChoicePopup.dismiss();
                        modeChoicePopup = null;
                    }
                }
            });

            modeChoicePopup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            // 设置弹窗的高度
            modeChoicePopup.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
            modeChoicePopup.showAtLocation(contentView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * 程序弹窗选择显示
     */
    private void showProgramPopup() {
        View contentView = null;
        try {
            contentView = LayoutInflater.from(this).inflate(R.layout.djm_ls01_operation_program_pop_selector, null);
            //判断是否存在弹窗
            if (programPopup != null && programPopup.isShowing()) {
                programPopup.dismiss();
                programPopup = null;
            }
            programPopup = new PopupWindow(this);
            //设置显示的视图
            programPopup.setContentView(contentView);
            // 设置PopupWindow弹出窗体的背景
            ColorDrawable dw = new ColorDrawable(this.getResources().getColor(R.color.DJM_C_00000000));
            programPopup.setBackgroundDrawable(dw);

            programOutsideLayout = contentView.findViewById(R.id.djm_ls01_operation_program_pop_outside);

            programBgImage = contentView.findViewById(R.id.djm_ls01_operation_program_pop_iv_bg);
            programBgImage01 = contentView.findViewById(R.id.djm_ls01_operation_program_pop_iv_bg_01);
            programBgImage02 = contentView.findViewById(R.id.djm_ls01_operation_program_pop_iv_bg_02);
            programBgImage03 = contentView.findViewById(R.id.djm_ls01_operation_program_pop_iv_bg_03);
            programBgImage04 = contentView.findViewById(R.id.djm_ls01_operation_program_pop_iv_bg_04);
            programBgImage05 = contentView.findViewById(R.id.djm_ls01_operation_program_pop_iv_bg_05);
            programBgImage06 = contentView.findViewById(R.id.djm_ls01_operation_program_pop_iv_bg_06);
            programBgImage07 = contentView.findViewById(R.id.djm_ls01_operation_program_pop_iv_bg_07);
            programBgImage08 = contentView.findViewById(R.id.djm_ls01_operation_program_pop_iv_bg_08);
            programBgImage09 = contentView.findViewById(R.id.djm_ls01_operation_program_pop_iv_bg_09);
            programBgImage10 = contentView.findViewById(R.id.djm_ls01_operation_program_pop_iv_bg_10);
            programText01 = contentView.findViewById(R.id.djm_ls01_operation_program_pop_tv_text_01);
            programText02 = contentView.findViewById(R.id.djm_ls01_operation_program_pop_tv_text_02);
            programText03 = contentView.findViewById(R.id.djm_ls01_operation_program_pop_tv_text_03);
            programText04 = contentView.findViewById(R.id.djm_ls01_operation_program_pop_tv_text_04);
            programText05 = contentView.findViewById(R.id.djm_ls01_operation_program_pop_tv_text_05);
            programText06 = contentView.findViewById(R.id.djm_ls01_operation_program_pop_tv_text_06);
            programText07 = contentView.findViewById(R.id.djm_ls01_operation_program_pop_tv_text_07);
            programText08 = contentView.findViewById(R.id.djm_ls01_operation_program_pop_tv_text_08);
            programText09 = contentView.findViewById(R.id.djm_ls01_operation_program_pop_tv_text_09);
            programText10 = contentView.findViewById(R.id.djm_ls01_operation_program_pop_tv_text_10);
            programConfirmButton = contentView.findViewById(R.id.djm_ls01_operation_program_pop_tv_confirm);

            programBgImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });

            // pendingProgram starts from the confirmed program. Each of the ten tiles below sets
            // its own index, 0 to 9, and redraws the selection.
            pendingProgram = programIndex;
            programBgImage01.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (pendingProgram != 0) {
                        //临时变量
                        pendingProgram = 0;
                    }
                    //刷新程序显示
                    refreshProgramSelection();
                }
            });
            programBgImage02.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (pendingProgram != 1) {
                        //临时变量
                        pendingProgram = 1;
                    }
                    //刷新程序显示
                    refreshProgramSelection();
                }
            });
            programBgImage03.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (pendingProgram != 2) {
                        //临时变量
                        pendingProgram = 2;
                    }
                    //刷新程序显示
                    refreshProgramSelection();
                }
            });
            programBgImage04.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (pendingProgram != 3) {
                        //临时变量
                        pendingProgram = 3;
                    }
                    //刷新程序显示
                    refreshProgramSelection();
                }
            });
            programBgImage05.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (pendingProgram != 4) {
                        //临时变量
                        pendingProgram = 4;
                    }
                    //刷新程序显示
                    refreshProgramSelection();
                }
            });
            programBgImage06.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (pendingProgram != 5) {
                        //临时变量
                        pendingProgram = 5;
                    }
                    //刷新程序显示
                    refreshProgramSelection();
                }
            });
            programBgImage07.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (pendingProgram != 6) {
                        //临时变量
                        pendingProgram = 6;
                    }
                    //刷新程序显示
                    refreshProgramSelection();
                }
            });
            programBgImage08.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (pendingProgram != 7) {
                        //临时变量
                        pendingProgram = 7;
                    }
                    //刷新程序显示
                    refreshProgramSelection();
                }
            });
            programBgImage09.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (pendingProgram != 8) {
                        //临时变量
                        pendingProgram = 8;
                    }
                    //刷新程序显示
                    refreshProgramSelection();
                }
            });
            programBgImage10.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (pendingProgram != 9) {
                        //临时变量
                        pendingProgram = 9;
                    }
                    //刷新程序显示
                    refreshProgramSelection();
                }
            });
            //默认
            refreshProgramSelection();
            // The initial redraw shows the already confirmed program as selected, or disables
            // confirm when none is.
            programConfirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //程序时间判断
                    if (remainingSeconds < totalSeconds) {
                        ToastUtil.show(DjmLS01MainActivity.this, getString(R.string.Cannot_switch_modes));
                    } else {
                        // Refused once a session has started. Otherwise only a changed choice is
                        // applied, so confirming the same program again does not reset its segment
                        // counters.
                        if (programIndex != pendingProgram) {
                            programIndex = pendingProgram;
                            applyProgram();
                        }
                    }

                    if (programPopup != null && programPopup.isShowing()) {
                        programPopup.dismiss();
                        programPopup = null;
                    }
                }
            });

            programOutsideLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (programPopup != null && programPopup.isShowing()) {
                        programPopup.dismiss();
                        programPopup = null;
                    }
                }
            });

            programPopup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            // 设置弹窗的高度
            programPopup.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
            programPopup.showAtLocation(contentView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * 频率转换时间控制弹窗
     */
    private void showTimeControlPopup() {
        View contentView = null;
        try {
            contentView = LayoutInflater.from(this).inflate(R.layout.djm_ls01_operation_pop_time_control, null);
            //判断是否存在弹窗
            if (timeControlPopup != null && timeControlPopup.isShowing()) {
                timeControlPopup.dismiss();
                timeControlPopup = null;
            }
            timeControlPopup = new PopupWindow(this);
            //设置显示的视图
            timeControlPopup.setContentView(contentView);
            // 设置PopupWindow弹出窗体的背景
            ColorDrawable dw = new ColorDrawable(this.getResources().getColor(R.color.DJM_C_00000000));
            timeControlPopup.setBackgroundDrawable(dw);

            timeControlOutsideLayout = contentView.findViewById(R.id.djm_operation_pop_time_control_outside);
            timeBgImage = contentView.findViewById(R.id.djm_operation_pop_time_control_iv_bg);
            timeControl3mText = contentView.findViewById(R.id.djm_operation_pop_time_control_tv_3m_text_02);
            timeSeek3m = contentView.findViewById(R.id.djm_operation_pop_time_control_sb_3m);
            timeControl10mText = contentView.findViewById(R.id.djm_operation_pop_time_control_tv_10m_text_02);
            timeSeek10m = contentView.findViewById(R.id.djm_operation_pop_time_control_sb_10m);

            timeBgImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });

            try {
                // Labels and seek bars start from the current conversion times. The listeners are
                // attached afterwards, so these setProgress calls do not reach onProgressChanged.
                String concat3M = getString(R.string.Adjust_the_frequency_conversion_time) + " " + conversionTime3m + "ms";
                timeControl3mText.setText(concat3M);
                timeSeek3m.setProgress(conversionTime3m);

                String concat10M = getString(R.string.Adjust_the_frequency_conversion_time) + " " + conversionTime10m + "ms";
                timeControl10mText.setText(concat10M);
                timeSeek10m.setProgress(conversionTime10m);
            } catch (Exception e) {
                e.printStackTrace();
            }

            timeSeek3m.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                    // Each move updates the field and the label at once. The device gets the value
                    // only when the thumb is released while therapy runs; otherwise it goes out
                    // with the next sendParamCommand.
                    conversionTime3m = progress;
                    String concat = getString(R.string.Adjust_the_frequency_conversion_time) + " " + conversionTime3m + "ms";
                    timeControl3mText.setText(concat);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Sending once on release, not on every progress step, keeps the command queue
                    // from filling with intermediate values.
                    if (therapyRunning) {
                        sendParamCommand();
                    }
                }
            });
            timeSeek10m.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                    // The 10M seek bar follows the same rule: the field changes live and the value
                    // is sent on release only while running.
                    conversionTime10m = progress;
                    String concat = getString(R.string.Adjust_the_frequency_conversion_time) + " " + conversionTime10m + "ms";
                    timeControl10mText.setText(concat);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    if (therapyRunning) {
                        sendParamCommand();
                    }
                }
            });

            timeControlOutsideLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (timeControlPopup != null && timeControlPopup.isShowing()) {
                        timeControlPopup.dismiss();
                        timeControlPopup = null;
                    }
                }
            });

            timeControlPopup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            // 设置弹窗的高度
            timeControlPopup.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
            timeControlPopup.showAtLocation(contentView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * 弹窗 刷新程序选择
     */
    private void refreshProgramSelection() {
        try {
            //按钮判断
            if (pendingProgram == -1) {
                // With nothing picked (-1) the confirm button is made unclickable and drawn
                // inactive.
                programConfirmButton.setClickable(false);
                programConfirmButton.setBackgroundResource(R.drawable.shape_ls01_operation_pop_confirm_bg_nor);
            } else {
                programConfirmButton.setClickable(true);
                programConfirmButton.setBackgroundResource(R.drawable.shape_ls01_operation_pop_confirm_bg_sel);
            }

            //添加背景
            programBgImage01.setBackgroundResource(R.drawable.djm_ls01_operation_pop_program_select_01);
            // All ten tiles are reset to their plain images first, so only the picked tile carries
            // the selected image.
            programBgImage02.setBackgroundResource(R.drawable.djm_ls01_operation_pop_program_select_02);
            programBgImage03.setBackgroundResource(R.drawable.djm_ls01_operation_pop_program_select_03);
            programBgImage04.setBackgroundResource(R.drawable.djm_ls01_operation_pop_program_select_04);
            programBgImage05.setBackgroundResource(R.drawable.djm_ls01_operation_pop_program_select_05);
            programBgImage06.setBackgroundResource(R.drawable.djm_ls01_operation_pop_program_select_06);
            programBgImage07.setBackgroundResource(R.drawable.djm_ls01_operation_pop_program_select_07);
            programBgImage08.setBackgroundResource(R.drawable.djm_ls01_operation_pop_program_select_08);
            programBgImage09.setBackgroundResource(R.drawable.djm_ls01_operation_pop_program_select_09);
            programBgImage10.setBackgroundResource(R.drawable.djm_ls01_operation_pop_program_select_10);

            //选中项添加背景
            switch (pendingProgram) {
                // Only indexes 0..9 match, so -1 leaves every tile plain.
                case 0:
                    programBgImage01.setBackgroundResource(R.drawable.djm_ls01_operation_program_01_sel);
                    break;
                case 1:
                    programBgImage02.setBackgroundResource(R.drawable.djm_ls01_operation_program_02_sel);
                    break;
                case 2:
                    programBgImage03.setBackgroundResource(R.drawable.djm_ls01_operation_program_03_sel);
                    break;
                case 3:
                    programBgImage04.setBackgroundResource(R.drawable.djm_ls01_operation_program_04_sel);
                    break;
                case 4:
                    programBgImage05.setBackgroundResource(R.drawable.djm_ls01_operation_program_05_sel);
                    break;
                case 5:
                    programBgImage06.setBackgroundResource(R.drawable.djm_ls01_operation_program_06_sel);
                    break;
                case 6:
                    programBgImage07.setBackgroundResource(R.drawable.djm_ls01_operation_program_07_sel);
                    break;
                case 7:
                    programBgImage08.setBackgroundResource(R.drawable.djm_ls01_operation_program_08_sel);
                    break;
                case 8:
                    programBgImage09.setBackgroundResource(R.drawable.djm_ls01_operation_program_09_sel);
                    break;
                case 9:
                    programBgImage10.setBackgroundResource(R.drawable.djm_ls01_operation_program_10_sel);
                    break;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 启动每秒计时
     */
    private void startTimer() {
        // One task at a fixed rate of one second, after a first delay of one second. It only posts
        // message 1110, so all countdown logic stays on the main thread.
        timerExecutor = Executors.newScheduledThreadPool(10);
        timerExecutor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                uiHandler.sendEmptyMessage(1110);
            }
        }, 1, 1, TimeUnit.SECONDS);
    }

    /**
     * 开始治疗
     */
    private void startTherapy() {
        // Sets the running flag and records a starting point before the save below, so the saved
        // record already holds the first point.
        startButton.setBackgroundResource(R.drawable.djm_ls01_operation_stop_icon);
        therapyRunning = true;
        recordPoint();

        // Saves a new record only once per granted session. Message 393234 sets the flag to
        // "false" and this block sets it to "true", so pausing and restarting updates the same
        // record. The verification value stored by checkConnectLimit becomes the order number.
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
            operationRecord.setMode(String.valueOf(workMode));
            operationRecord.setProgram(String.valueOf(programIndex));
            operationRecord.setRecord(new Gson().toJson(records));
            operationRecord.setDeviceid(SharedPrefs.get("device_id"));
            operationRecord.setDevicecode(SharedPrefs.get("device_code"));
            RecordStore.saveRecord(this, operationRecord);
            SharedPrefs.put("record_isupload", "true");
        }
    }

    /**
     * 结束治疗
     */
    private void stopTherapy() {
        // Adds a final point, then updates the stored record with the server id, elapsed time and
        // all points. It also runs when nothing was running (exit, onDestroy), which rewrites the
        // same data.
        recordPoint();
        operationRecord.setCid(SharedPrefs.get("record_cid"));
        operationRecord.setTime(String.valueOf(elapsedSeconds));
        operationRecord.setRecord(new Gson().toJson(records));
        RecordStore.updateRecord(this, operationRecord);


        // The start icon shows as active only while connected.
        if (bleClient != null && bleClient.isConnected()) {
            startButton.setBackgroundResource(R.drawable.djm_ls01_operation_start_icon);
        } else {
            startButton.setBackgroundResource(R.drawable.djm_ls01_operation_start_icon_nor);
        }

        // Cleared last, so recordPoint and the update above ran while the session still counted as
        // running.
        therapyRunning = false;
    }

    /**
     * 每秒调用，每20次存储一次数据
     */
    private void saveRecordPeriodically() {
        // The post-increment in the log call advances the counter; the log shows the old value.
        // Example: the first call logs 0 and leaves the counter at 1, and the twentieth call
        // leaves it at 20 and saves.
        Logger.log("TAG","typeTime------" + tickCounter++);
        if (tickCounter % 20 != 0) return;
        // With under 20 seconds left no periodic save is made. The completion path's stopTherapy
        // updates the record at the end.
        if (remainingSeconds < 20) {
            return;
        }
        operationRecord.setCid(SharedPrefs.get("record_cid"));
        operationRecord.setTime(String.valueOf(elapsedSeconds));
        operationRecord.setRecord(new Gson().toJson(records));
        RecordStore.updateRecord(this, operationRecord);
    }

    /**
     * 程序递减方案
     */
    private void tickSegment() {
        // All three program counters drop by one per tick.
        segmentRemaining--;
        faceSwitchCounter--;
        segmentTime--;

        // Program finished. Zeroing remainingSeconds makes the 1110 handler run its completion
        // path on this same tick.
        if (segmentRemaining <= 0) {
            remainingSeconds = 0;
            totalSeconds = 0;
            refreshModeView();
            endButton.setVisibility(View.GONE);
        } else {
            // 换脸提示
            if (faceSwitchCounter <= 0) {
                // Face-switch prompt: a tip sound, then the hint switches to the right face.
                try {
                    BaseApplication.soundPool.play(BaseApplication.tipsSoundId, 1, 1, 0, 0, 1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Setting the counter to the remaining program time means it reaches 0 again only
                // when the program ends, and that tick takes the branch above, so the prompt fires
                // once.
                faceSwitchCounter = segmentRemaining;
                hintText = getResources().getString(R.string.Please_operate_the_right_face);
            }

            // 程序当前段时间耗尽
            if (segmentTime <= 0) {
                // The current segment is used up, so move to the next one. Example: with two 300 s
                // segments, at tick 300 the index becomes 1, segmentTime becomes 300 and the
                // second segment's values are sent.
                segmentIndex++;
                if (segmentIndex >= currentProgram.length) {
                    remainingSeconds = 0;
                    totalSeconds = 0;
                    segmentIndex = 0;
                    refreshModeView();
                    endButton.setVisibility(View.GONE);
                } else {
                    // 切换到下一段参数
                    segmentTime = currentProgram[segmentIndex].getTime();

                    // The next segment's conversion times and strengths replace the current ones,
                    // and the displays follow before the new frame is sent.
                    conversionTime3m = currentProgram[segmentIndex].getTakt3();
                    strength3m = currentProgram[segmentIndex].getStrength3();
                    conversionTime10m = currentProgram[segmentIndex].getTakt10();
                    strength10m = currentProgram[segmentIndex].getStrength10();

                    refreshStrength3m();
                    refreshStrength10m();

                    // 发送新参数
                    sendParamCommand();
                }
            }
        }
        // Clamped so the counter never goes negative when it is read later.
        if (faceSwitchCounter < 0) faceSwitchCounter = 0;

        // Every tick shows the current hint plus the remaining program time.
        String showText = hintText + " " + TimeFormatter.format(segmentRemaining);
        programInfoText.setText(showText);
    }

    /**
     * 写入数据代码（BLE）
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    private synchronized void writeBleBytes(byte[] data) {
        // Synchronized, with an 80 ms pause before each write. Because one writer thread runs
        // these calls, consecutive commands reach the device at least 80 ms apart. An interrupt
        // skips the pause, but the write still happens.
        try {
            Thread.sleep(80L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        try {
            // Without a client the bytes are dropped. Write failures are caught, so one failed
            // command does not stop the writer thread.
            if (bleClient != null) {
                bleClient.writeData(data);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 初始化蓝牙
     */
    public void initBle() {
        //默认未运行
        therapyRunning = false;
        //初始化蓝牙代码
        bleClient = new BleClient();
        // The scan looks for the saved device code as the Bluetooth name.
        bleClient.init(DjmLS01MainActivity.this);
        bleClient.setBluetoothName(SharedPrefs.get("device_code"));
        // For one listed code, two more names are also accepted, so any of the three can connect.
        if ("Dr-02".equalsIgnoreCase(SharedPrefs.get("device_code"))) {
            bleClient.setSecondBluetoothName("Dr-02-1");
            bleClient.setThirdBluetoothName("Dr-02-2");
        }
        bleClient.initUUID();
        bleClient.setOnBleListener(new BleClient.OnBleListener() {
            @Override
            public void onConnected() {
                // The connect dialog closes first. The device id is the address without colons in
                // upper case, so a colon-separated "0a:1b" becomes "0A1B". The connected name
                // becomes deviceCode and is saved.
                BleConnectHelper.dismiss();
                Logger.log("TAG","---连接成功");
                String mac = bleClient.getDeviceAddress().replace(":", "").toUpperCase();
                SharedPrefs.put("device_id", mac);
                deviceCode = bleClient.getDeviceName();
                SharedPrefs.put("device_code", deviceCode);

                try {
                    //显示设备型号
                    if (BaseApplication.isTyLdm()) {
                        deviceCodeText.setText("TY-LDM");
                    } else if (BaseApplication.isDjmps2()) {
                        deviceCodeText.setText("LS01");
                    } else if (BaseApplication.isDr02BFlavor()) {
                        deviceCodeText.setText("Dr-02-B");
                    } else {
                        deviceCodeText.setText(deviceCode);

                        // Dr-02-1型号的设备特殊配置处理
                        if ("Dr-02-1".equalsIgnoreCase(deviceCode)) {
                            // For one listed code an unlock command is queued 650 ms after
                            // connecting, on the main handler.
                            uiHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    sendCommand(BleCommands.DR02_UNLOCK);
                                }
                            }, 650L);
                        }
                    }

                    //显示设备ID
                    deviceIdText.setText(mac);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                ToastUtil.show(DjmLS01MainActivity.this, getString(R.string.Bluetooth_connection_success));

                // Message 393233 first redraws the connected screen. Then INIT_1 to INIT_4 are
                // queued at 500, 800, 1000 and 1200 ms and the connection guide opens at 1500 ms,
                // all timed on the main handler and kept in order by the writer thread.
                uiHandler.sendEmptyMessage(393233);

                //连接完成后依次发送初始化指令
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sendCommand(BleCommands.INIT_1);
                    }
                }, 500L);

                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sendCommand(BleCommands.INIT_2);
                    }
                }, 800L);

                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sendCommand(BleCommands.INIT_3);
                    }
                }, 1000L);

                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sendCommand(BleCommands.INIT_4);
                    }
                }, 1200L);

                //是否显示蓝牙连接指引
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ConnectGuide.show(DjmLS01MainActivity.this);
                    }
                }, 1500L);
            }

            @Override
            public void onDisconnect() {
                // Reads the static instance, so the connect dialog appears only while this screen
                // exists. The stored id and version are cleared before the disconnect message
                // resets the labels.
                DjmLS01MainActivity activity = DjmLS01MainActivity.instance;
                if (activity != null) {
                    BleConnectHelper.show(activity);
                }

                Logger.log("TAG","---已断开");

                // Clearing upgradeReady means a fresh reply must set it again before the version
                // row can start an update without a stored version.
                AppState.upgradeReady = false;
                SharedPrefs.put("device_id", "");
                SharedPrefs.put("software_version", "");
                //断开蓝牙连接
                uiHandler.sendEmptyMessage(393232);
            }

            @Override
            public void onScanOvertime() {
                Logger.log("TAG","---连接超时");
            }

            @Override
            public void onResponse(byte[] bytes) {
                try {
                    String hexString = HexUtil.bytesToHex(bytes).trim().replace(" ","");
                    // A reply containing this hex sequence sets upgradeReady. Every reply is also
                    // passed to UpdateMcuUtil before frames are rebuilt.
                    if (hexString.contains("55504752")) {
                        AppState.upgradeReady = true;
                    }
                    Logger.log("test",HexUtil.bytesToHex(bytes) + "----onrespone");
                    // 将收到的数据分发给升级模块
                    UpdateMcuUtil.getInstance().onDataReceivedFromBLE(bytes);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                //返回蓝牙消息
                String hex = HexUtil.bytesToHex(bytes).trim();
                Logger.log("TAG","  收到蓝牙消息  " + hex);

                // Spaces are removed so markers and frames can be matched as one continuous hex
                // string.
                String cleanHex = hex.replace(" ", "");
                //按帧头拆分并放入数据队列
                try {
                    // Frames begin with the 55AA marker. A chunk containing it is split at each
                    // marker, and a chunk without it only extends the cached partial frame.
                    if (cleanHex.contains("55AA")) {
                        // The -1 limit keeps empty pieces: a chunk starting with the marker gives
                        // an empty first piece, and one ending with it gives an empty last piece.
                        String[] strs = cleanHex.split("55AA", -1);//分隔数据, a trailing "55AA" leaves an empty last piece
                        // Text before the first marker completes the cached frame. "55AA" + cache
                        // + piece is split again and queued. Example: cache "0102" and chunk
                        // "030455AA05" give pieces "0304" and "05"; "55AA01020304" is queued, then
                        // "55AA05".
                        if (strs.length > 0) {
                            //处理第一段数据
                            if (!TextUtils.isEmpty(strs[0])) {
                                //与缓存的分包数据拼接
                                String joined = "55AA" + pendingData + strs[0];
                                pendingData = "";
                                Logger.log("TAG","拼接起来的数据 ------ " + joined);
                                String[] strings = joined.split("55AA");
                                // Three parts appear when the join itself forms a marker, such as
                                // a cache ending in 55 followed by a piece starting with AA. Both
                                // parts are then queued as frames.
                                if (strings.length == 2) {
                                    PacketQueue.add("55AA" + strings[1]);
                                } else if (strings.length == 3) {
                                    PacketQueue.add("55AA" + strings[1]);
                                    PacketQueue.add("55AA" + strings[2]);
                                }
                            }
                            //处理后面的数据
                            for (int i = 1; i < strs.length; i++) {
                                // Every piece after a marker is queued as its own frame.
                                Logger.log("strs[" + i + "]", strs[i]);
                                PacketQueue.add("55AA" + strs[i]);
                            }
                            //最后一段不完整则缓存
                            if (!FrameChecker.isComplete("55AA" + strs[strs.length - 1])) {
                                // When FrameChecker finds the last piece incomplete, it is kept so
                                // the next chunk can finish it. Otherwise the cache is cleared.
                                pendingData = strs[strs.length - 1];
                            } else {
                                pendingData = "";
                            }
                        }
                    } else { //对数据包暂存
                        // A chunk without a marker is appended to the cache, and the cache is
                        // queued once it forms a complete frame. Example: cache "0102" plus chunk
                        // "0304" is tested as "55AA01020304".
                        pendingData = pendingData + cleanHex;
                        String joined = "55AA" + pendingData;
                        if (FrameChecker.isComplete(joined)) {
                            PacketQueue.add(joined);
                            pendingData = "";
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Scanning starts only after the listener is in place, so no callback is missed.
        bleClient.startScan();
    }

    /**
     * 获取设备特殊配置
     */
    public void fetchSpecialConfig() {
        try {
            // The loading dialog is shown only for one listed code at stage 0. Both callbacks
            // dismiss it.
            if ("Dr-02-1".equalsIgnoreCase(deviceCode) && deviceStage == 0) {
                LoadingDialog.show(DjmLS01MainActivity.this, "");
            }

            // The saved device id is placed into the JSON body by string concatenation. The
            // request uses 20-second timeouts.
            String serialNum = SharedPrefs.get("device_id");
            Logger.log("TAG","deviceid:" + serialNum);

            //获取设备类型
            OkHttpUtils
                    .postString()
                    .url("https://api.example/openapi/device/getSpecialConf")
                    .mediaType(MediaType.parse("application/json;charset=utf-8"))
                    .content("{\"deviceid\":\"" + serialNum + "\"}")
                    .build()
                    .readTimeOut(20000)
                    .writeTimeOut(20000)
                    .connTimeOut(20000)
                    .execute(new StringCallback() {
                        @Override
                        public void onError(Call call, Exception e, int id) {
                            LoadingDialog.dismiss();
                            try {
                                "java.net.SocketException".equals(e.toString());
                                ToastUtil.show(DjmLS01MainActivity.this, getString(R.string.The_system_is_busy_please_try_again));
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                        }

                        @Override
                        public void onResponse(String response, int id) {
                            LoadingDialog.dismiss();
                            Logger.log("TAG","getSpecialConf ===== response:" + response);
                            try {
                                Gson gson = new Gson();
                                GetDeviceTypeData deviceType = gson.fromJson(response, GetDeviceTypeData.class);
                                // Code "0" with data "1" or "2" picks the special-config command
                                // through uiHandler. Any other data or code shows the server's
                                // message. A JSON syntax error shows the busy toast.
                                if ("0".equals(deviceType.getCode())) {
                                    //1只发送1指令   2只发送2指令
                                    if ("1".equalsIgnoreCase(deviceType.getData())) {
                                        uiHandler.sendEmptyMessage(393347);
                                    } else if ("2".equalsIgnoreCase(deviceType.getData())) {
                                        uiHandler.sendEmptyMessage(393348);
                                    } else {
                                        ToastUtil.show(DjmLS01MainActivity.this, ErrorMessageFormatter.format(DjmLS01MainActivity.this, deviceType.getCode(), deviceType.getMsg()));
                                    }
                                } else {
                                    ToastUtil.show(DjmLS01MainActivity.this, ErrorMessageFormatter.format(DjmLS01MainActivity.this, deviceType.getCode(), deviceType.getMsg()));
                                }
                            } catch (com.google.gson.JsonSyntaxException json) {
                                json.printStackTrace();
                                ToastUtil.show(DjmLS01MainActivity.this, getString(R.string.The_system_is_busy_please_try_again));
                            }
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 发送数据代码（BLE）-子线程
     */
    public void sendCommand(String command) {
        // Spaces are removed and the hex is converted on the writer thread. Once onDestroy has
        // shut the executor down, execute throws RejectedExecutionException, which is caught here,
        // so nothing more is sent.
        try {
            //子线程启动: one command thread, in the order sent
            commandWriter.execute(new Runnable() {
                @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
                @Override
                public void run() {
                    String hex = command.replace(" ", "");
                    Logger.log("写入串口数据",hex);
                    byte[] bytes = HexUtil.hexToBytes(hex);
                    writeBleBytes(bytes);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void restartScan() {
        // Starts a new scan on the existing client.
        bleClient.startScan();
    }

    /**
     * 返回时剩余时间未用完则弹窗提示
     */
    @Override
    public void onBackPressed() {
        // Back does not send STOP. With time left the exit dialog opens; otherwise the screen
        // finishes.
        if (remainingSeconds > 0) {
            ExitDialog.show(DjmLS01MainActivity.this);
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        try {
            // Teardown order: STOP is queued and the record updated, pending records are synced
            // and the dialogs closed before the link is touched.
            sendCommand(BleCommands.STOP);
            stopTherapy();
            RecordStore.syncRecords(this);
            ExitDialog.dismiss();
            LoadingDialog.dismiss();
            BleConnectHelper.dismiss();
            try {
                // The STOP and the commands before it go out before the link closes.
                commandWriter.shutdown();
                // The writer gets up to one second to drain before the link closes, so STOP and
                // the commands before it can go out. At 80 ms per write, about twelve queued
                // commands fit in that second.
                commandWriter.awaitTermination(1, TimeUnit.SECONDS);
                if (bleClient != null) {
                    bleClient.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            EventBus.getInstance().unregister(this);
            // Clearing instance stops later disconnect callbacks from opening the connect dialog.
            // The timer stops so no more ticks are posted.
            instance = null;
            if (timerExecutor != null) {
                timerExecutor.shutdown();
                timerExecutor = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * 权限申请
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // For both request codes, a first grant starts scanning and a denial shows that request's
        // toast. A cancelled request has an empty result array and counts as a denial.
        switch (requestCode) {
            case 1911:
                // 如果请求被取消，结果数组为空
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    bleClient.startScan();

                } else {
                    // 权限被拒绝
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
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The device-code label is refreshed on every resume, using the same flavor rules as the
        // disconnect handler.
        if (BaseApplication.isTyLdm()) {
            deviceCodeText.setText("TY-LDM");
        } else if (BaseApplication.isDjmps2()){
            deviceCodeText.setText("LS01");
        }else{
            deviceCodeText.setText(deviceCode);
        }
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // 界面隐藏时停止治疗
        if (level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
            // When the UI is hidden and stopOnBackground is set, a running session is stopped and
            // its record updated.
            if (AppState.stopOnBackground && therapyRunning) {
                sendCommand(BleCommands.STOP);
                stopTherapy();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 16 with result 17 is handled as a non-zero verification result, which loads the
        // stored time without granting the 1800 s default.
        if (requestCode == 16) {
            if (resultCode == 17) {
                onVerifyResult(1);
            }
        }
    }
}
