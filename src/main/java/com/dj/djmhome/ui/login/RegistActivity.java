/*
 * Runs a three-page registration form: a nickname, then sex, then a birthday chosen on year, month
 * and day wheels, and finally a JSON POST of everything collected. The int field step selects the
 * page, and refreshStepViews shows or hides views to match it. The confirm button moves forward,
 * while the return view and the system back button move back through handleStepBack. The wheel
 * listeners keep selectedYear and selectedMonth current and rebuild the day wheel through
 * createDayAdapter, so that no date after today can be picked. A successful response stores the
 * returned profile and token in SharedPrefs and opens the next screen for the build.
 */
package com.dj.djmhome.ui.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.dj.djmhome.R;
import com.dj.djmhome.app.BaseApplication;
import com.dj.djmhome.base.BaseDjmActivity;
import com.dj.djmhome.pickerview.datePicker.WheelView;
import com.dj.djmhome.ui.choose.DeviceChooseActivity;
import com.dj.djmhome.ui.login.bean.RegistBean;
import com.dj.djmhome.ui.login.bean.RegistPostString;
import com.dj.djmhome.ui.ls01.activity.DjmLS01MainActivity;
import com.google.gson.Gson;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import okhttp3.Call;
import okhttp3.MediaType;

import dialog.LoadingDialog;

import util.NetworkUtils;
import util.Logger;
import util.ScreenHelper;
import util.SharedPrefs;
import util.ToastUtil;

import error.ErrorMessageFormatter;

import state.AppState;

import wheel.NumericWheelAdapter;
import wheel.OnWheelChangedListener;

import filter.MaxLengthInputFilter;

/**
 * Wires its views in initPreData, reads the phone, code and email extras in initEvents and sets up
 * listeners in initData.
 */
public class RegistActivity extends BaseDjmActivity {
    /**
     * Static, so all instances share these values. maxYear is replaced with the current year in
     * initCurrentDate before the year wheel is built.
     */
    private static int minYear = 1900,maxYear = 2023;
    private ConstraintLayout rootLayout;//根布局
    private TextView returnView;//返回按键
    private TextView titleView;//注册标题文字
    private EditText nameEdit;//请输入你的昵称
    private TextView confirmButton;//下一步按钮
    private TextView pageIndicator;//页码
    private RelativeLayout sexBackground;//性别外背景
    private CheckBox manCheckBox;//男性点击栏
    private CheckBox womanCheckBox;//女性点击栏
    private RelativeLayout manBaseline;//男性选项底线
    private RelativeLayout womanBaseline;//女性选项底线
    private LinearLayout manBgLayout;//男性选择内背景
    private LinearLayout womanBgLayout;//女性选择内背景
    private LinearLayout birthdayLayout;//生日选择
    private WheelView yearWheel,monthWheel,dayWheel;
    private String birthday;
    /**
     * Reassigned with Calendar.getInstance() each time it is needed, so it always reflects the
     * moment of the latest call.
     */
    private static Calendar calendar;
    /**
     * step is 1, 2 or 3. selectedMonth is zero-based like Calendar.MONTH, and selectedDay is the
     * day of the month, starting at 1.
     */
    private int step = 1,//默认第一页
            selectedYear, selectedMonth, selectedDay;
    // 接口传参值
    private String phone = "",code = "",email = "",nickname = "";
    /**
     * Sent as-is in the request body.
     */
    private int sex = 1;//0表示男性，1表示女性
    private String[] thirtyOneDayMonths = {"1", "3", "5", "7", "8", "10", "12"};
    private String[] thirtyDayMonths = {"4", "6", "9", "11"};
    private String[] februaryMonths = {"2"};
    /**
     * Month numbers are stored as strings, so createDayAdapter looks them up with String.valueOf
     * of the one-based month.
     */
    private List<String> thirtyOneDayMonthList = Arrays.asList(thirtyOneDayMonths);
    private List<String> thirtyDayMonthList = Arrays.asList(thirtyDayMonths);
    private List<String> februaryMonthList = Arrays.asList(februaryMonths);
    /**
     * Both day limits are always set to the same count of days the day wheel offers. maxDayLimit -
     * 1 is the highest valid day index.
     */
    private int maxDayOfMonth = 0,maxDayLimit = 0,variableTest = 0;
    /**
     * Builds the adapter for the day wheel from selectedYear and selectedMonth, and records its
     * length in maxDayOfMonth and maxDayLimit. It may also move dayWheel, so dayWheel must already
     * be found.
     */
    private NumericWheelAdapter createDayAdapter() {
        int month = selectedMonth + 1;//所选的月份
        Logger.log("TAG"," mMonth = " + month);
        NumericWheelAdapter dayAdapter = null;
        if (thirtyOneDayMonthList.contains(String.valueOf(month))) {
            dayAdapter = new NumericWheelAdapter(1, 31);
            maxDayOfMonth = 31;
            maxDayLimit = 31;
        } else if (thirtyDayMonthList.contains(String.valueOf(month))) {
            dayAdapter = new NumericWheelAdapter(1, 30);
            maxDayOfMonth = 30;
            maxDayLimit = 30;
        } else {
            // Gregorian leap-year rule: 2024 is divisible by 4 and not by 100, so it gets 29 days.
            // 1900 is divisible by 100 but not by 400, so it gets 28. 2000 is divisible by 400, so
            // it gets 29.
            if ((selectedYear % 4 == 0 && selectedYear % 100 != 0) || selectedYear % 400 == 0) {
                dayAdapter = new NumericWheelAdapter(1, 29);
                maxDayOfMonth = 29;
                maxDayLimit = 29;
            } else {
                dayAdapter = new NumericWheelAdapter(1, 28);
                maxDayOfMonth = 28;
                maxDayLimit = 28;
            }
        }
        // 获取当前 dayWheel 中的值
        int currentDay = dayWheel.getCurrentItem();
        // 判断selectedYear、selectedMonth与当前日期的大小关系
        calendar = Calendar.getInstance();
        // Day of the month today. It becomes the cap for the current month.
        int currentDayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);//今天是几号
        // True for the current year and month, which the year and month wheels already limit as
        // the latest choices. The day list is then cut to end at today. For example, if today is
        // the 15th and the wheel sits at index 20 (the 21st), it moves to index 14.
        if (selectedYear >= calendar.get(Calendar.YEAR) && selectedMonth >= calendar.get(Calendar.MONTH)) {
            dayAdapter = new NumericWheelAdapter(1, currentDayOfMonth);
            maxDayOfMonth = currentDayOfMonth;
            maxDayLimit = currentDayOfMonth;
            if (currentDay > currentDayOfMonth) {
                dayWheel.setCurrentItem(currentDayOfMonth - 1);//设置日期滚轮的默认位置
            }
        }
        // The caller installs this adapter. The method only resets dayWheel's position in the
        // capped case.
        return dayAdapter;
    }

    // 初始化日期选择滚轮
    private void setupDayWheel() {
        // The wheels' textSize field is written directly, before an adapter is set.
        dayWheel.textSize = 50;
        dayWheel.setAdapter(createDayAdapter());
        // Wheel indexes are zero-based, so day d sits at index d - 1. Today's day is shown first.
        dayWheel.setCurrentItem(selectedDay - 1);//设置日期滚轮的默认位置
        dayWheel.setVisibleItems(3); // 显示的日期数量
        dayWheel.setCyclic(true);
    }
    private void setupMonthWheel() {
        monthWheel.textSize = 50;
        // Months run only up to the current month, because the year wheel starts on the current
        // year.
        monthWheel.setAdapter(new NumericWheelAdapter(1, selectedMonth + 1));
        monthWheel.setCurrentItem(selectedMonth);//设置日期滚轮的默认位置
        monthWheel.setVisibleItems(3); // 显示的日期数量
        monthWheel.setCyclic(true);
    }
    private void setupYearWheel() {
        yearWheel.textSize = 50;
        yearWheel.setAdapter(new NumericWheelAdapter( minYear, maxYear));
        // Index is the year minus minYear, so with minYear 1900 the year 1990 sits at index 90.
        // The wheel is not cyclic, so scrolling stops at both ends.
        yearWheel.setCurrentItem(selectedYear - minYear);//设置日期滚轮的默认位置
        yearWheel.setVisibleItems(3); // 显示的日期数量
        yearWheel.setCyclic(false);
    }
    /**
     * Page 1 leaves for LoginActivity and finishes this screen. Pages 2 and 3 step back one page
     * without losing the values already entered.
     */
    private void handleStepBack() {
        switch (step) {
            case 1 ://回退登陆页
                startActivity(new Intent(getApplicationContext(), LoginActivity.class));
                finish();
                break;
            case 2 :
                step = 1;
                refreshStepViews();
                break;
            case 3 :
                step = 2;
                refreshStepViews();
                break;
        }
    }
    private void submitRegistration() {
        // The dialog stays up until one of the callbacks below dismisses it.
        LoadingDialog.show(this,"");
        Logger.log("regist"," ----------------- myPhone:" +  phone );
        // The code value is masked here, while the other fields are logged in full.
        Logger.log("regist"," ------------------ myCode:******");
        Logger.log("regist"," ----------------- myEmail:" +  email );
        Logger.log("regist"," ------------------ myName:" +  nickname );
        Logger.log("regist"," ------------------- mySex:" +  sex );
        Logger.log("regist"," ------------------ myDate:" +  birthday );
        //Accept-Language：1 使用母语，0 适配系统语言
        boolean isDjm = BaseApplication.isDjmFamily();
        boolean chineseLanguage = NetworkUtils.isChineseLanguage(this);
        // Default header value, meaning the system language is used.
        String languageValue = "0";
        // The header is "1" only for the family build when the system language is not Chinese.
        // Otherwise it is "0".
        if (isDjm && chineseLanguage == false)  languageValue = "1";
        // Posts phone, code, nickname, sex, birthday, BaseApplication.appType and email as JSON.
        // Read, connect and write timeouts are each 8 * 1000 = 8000 ms.
        OkHttpUtils.postString().url("https://registration.example/ldm/api/emp/register").mediaType(MediaType.parse("application/json;charset=utf-8"))
                .addHeader("Accept-Language", languageValue)
                .content(new Gson().toJson(new RegistPostString(phone,code,nickname,sex,birthday,BaseApplication.appType,email))).build()
                .readTimeOut(8*1000).connTimeOut(8 * 1000).writeTimeOut(8*1000).execute(new StringCallback() {
                    // Network failures end here, and the user stays on page 3 and can press the
                    // button again.
                    @Override public void onError(Call call, Exception e, int id) {
                        LoadingDialog.dismiss();
                        // Only a timeout gets the timeout message. Every other failure is shown as
                        // a server error.
                        if (e instanceof SocketTimeoutException) ToastUtil.show(RegistActivity.this,getString(R.string.djm_renew_connection_timed_out));
                        else ToastUtil.show(RegistActivity.this,getString(R.string.djm_renew_server_exception));//服务器异常
                    }
                    // Gson parsing and every field read sit in one try. Any exception, for example
                    // from a missing data object, shows the parse-failure message.
                    @Override public void onResponse(String response, int id) {
                        LoadingDialog.dismiss();
                        Logger.log("regist"," ----------------- onResponse");
                        try {
                            RegistBean registBean = new Gson().fromJson(response, RegistBean.class);
                            // Only the code string "0" counts as success. Any other code is passed
                            // with its message to ErrorMessageFormatter.
                            if ("0".equals(registBean.getCode())) {
                                //将基础信息保存起来。
                                SharedPrefs.put("opid", registBean.getData().getOptionId());
                                SharedPrefs.put("unique_number", registBean.getData().getUniqueNumber());
                                SharedPrefs.put("op_name", registBean.getData().getOptionName());
                                SharedPrefs.put("shopid", registBean.getData().getShopId());//店ID
                                SharedPrefs.put("client_id", registBean.getData().getId());//用户ID
                                SharedPrefs.put("client_name",registBean.getData().getNickName());//用户姓名
                                SharedPrefs.put("client_sex",registBean.getData().getSex());//用户性别，0表示男性，1表示女性
                                SharedPrefs.put("client_age",registBean.getData().getAge());//年龄
                                SharedPrefs.put("client_birthday",registBean.getData().getBirthday());//用户生日
                                SharedPrefs.put("token",registBean.getToken());//token
                                // Builds where BaseApplication.isTyLdm() or isDrWater() holds
                                // refresh AppState, store a fixed device_code and go straight to
                                // DjmLS01MainActivity. Other builds open DeviceChooseActivity.
                                if (BaseApplication.isTyLdm()) {
                                    AppState.update(RegistActivity.this);
                                    Logger.log("onItemClick","---听研LDM项目");
                                    SharedPrefs.put("device_code", "TY-LDM");
                                    startActivity(new Intent(RegistActivity.this, DjmLS01MainActivity.class));
                                } else if (BaseApplication.isDrWater()) {
                                    AppState.update(RegistActivity.this);
                                    Logger.log("onItemClick","---Dr面龄医生项目");
                                    SharedPrefs.put("device_code", "Dr-02");
                                    startActivity(new Intent(RegistActivity.this, DjmLS01MainActivity.class));
                                } else {
                                    startActivity(new Intent(getApplicationContext(), DeviceChooseActivity.class));
                                }
                                ToastUtil.show(RegistActivity.this,getString(R.string.login_was_successful));//登录成功
                                // Finishing removes the registration screen from the back stack,
                                // so back does not return to it.
                                finish();
                            } else {
                                // 格式化错误码
                                String formattedCode = ErrorMessageFormatter.format(RegistActivity.this, registBean.getCode(), registBean.getMsg());
                                // 显示格式化后的错误码
                                ToastUtil.show(RegistActivity.this, formattedCode);
                            }
                        } catch (Exception e) {
                            // The loading dialog was already dismissed at the top of onResponse,
                            // so only the toast is needed here.
                            ToastUtil.show(RegistActivity.this,getString(R.string.Data_analysis_failure));//数据解析失败
                            e.printStackTrace();
                        }
                    }
                });
    }
    //刷新布局
    private void refreshStepViews() {
        // Views for a page stay visible on later pages: page 3 still shows the sex options above
        // the birthday wheels. A step outside 1 to 3 changes nothing.
        switch (step) {
            case 1: //个人信息页面
                confirmButton.setText(R.string.next);
                pageIndicator.setText("1/3");
                sexBackground.setVisibility(View.GONE);
                manCheckBox.setVisibility(View.GONE);
                womanCheckBox.setVisibility(View.GONE);
                manBaseline.setVisibility(View.GONE);
                womanBaseline.setVisibility(View.GONE);
                manBgLayout.setVisibility(View.GONE);
                womanBgLayout.setVisibility(View.GONE);
                birthdayLayout.setVisibility(View.GONE);
                break;
            case 2 ://选择性别页面
                confirmButton.setText(R.string.next);
                pageIndicator.setText("2/3");
                sexBackground.setVisibility(View.VISIBLE);
                manCheckBox.setVisibility(View.VISIBLE);
                womanCheckBox.setVisibility(View.VISIBLE);
                manBaseline.setVisibility(View.VISIBLE);
                womanBaseline.setVisibility(View.VISIBLE);
                manBgLayout.setVisibility(View.VISIBLE);
                womanBgLayout.setVisibility(View.VISIBLE);
                birthdayLayout.setVisibility(View.GONE);
                break;
            case 3 ://选择生日页面
                confirmButton.setText(R.string.regist_completed);
                pageIndicator.setText("3/3");
                sexBackground.setVisibility(View.VISIBLE);
                manCheckBox.setVisibility(View.VISIBLE);
                womanCheckBox.setVisibility(View.VISIBLE);
                manBaseline.setVisibility(View.VISIBLE);
                womanBaseline.setVisibility(View.VISIBLE);
                manBgLayout.setVisibility(View.VISIBLE);
                womanBgLayout.setVisibility(View.VISIBLE);
                birthdayLayout.setVisibility(View.VISIBLE);
                break;
        }
    }
    /**
     * Sets the selected date to today and sets maxYear to the current year. It must run before the
     * wheels are set up, because they read these fields.
     */
    private void initCurrentDate() {
        calendar = Calendar.getInstance();
        selectedYear = calendar.get(Calendar.YEAR);
        selectedMonth = calendar.get(Calendar.MONTH);
        selectedDay = calendar.get(Calendar.DAY_OF_MONTH);
        maxYear = selectedYear;//当前年
    }
    @Override public int getLayoutId() { return R.layout.djm_activity_regist; }
    @Override public void keepScreenOn() {
        ScreenHelper.setKeepScreenOn(this, true);
    }
    /**
     * getStringExtra gives null when an extra is absent, which replaces the empty-string defaults
     * of these fields.
     */
    @Override public void initEvents() {
        super.initEvents();
        try {
            Intent intent = getIntent();
            phone = intent.getStringExtra("phone");
            code = intent.getStringExtra("code");
            email = intent.getStringExtra("email");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    @Override public void initData() {
        // The return view uses the same path as the system back button.
        returnView.setOnClickListener(new View.OnClickListener() { //返回上一个页面
            @Override public void onClick (View v) {
                handleStepBack();
            }
        });
        // Registering a listener makes the layout clickable, so taps here are used up by it and do
        // not fall through to the root layout's touch handler that hides the keyboard.
        sexBackground.setOnClickListener(new View.OnClickListener() {//点击选择外布局
            @Override public void onClick(View v) {
                //点击什么也不做
            }
        });
        birthdayLayout.setOnClickListener(new View.OnClickListener() { //点击选择日期布局
            @Override public void onClick(View v) {
                //点击什么也不做，因为点击就是滚动日期控件。
            }
        });
        manCheckBox.setOnClickListener(new View.OnClickListener() { //点击选择男性图标
            @Override public void onClick(View v) {
                // A CheckBox toggles itself on click, so the two setChecked calls restore the
                // state where exactly one box is checked, even when the already-checked box is
                // tapped again.
                if (sex != 0) sex = 0;
                manCheckBox.setChecked(true);
                womanCheckBox.setChecked(false);
            }
        });
        womanCheckBox.setOnClickListener(new View.OnClickListener() { //点击选择女性图标
            @Override public void onClick(View v) {
                if (sex != 1) sex = 1;
                manCheckBox.setChecked(false);
                womanCheckBox.setChecked(true);
            }
        });
        // Rebuilds the month wheel and then the day wheel whenever the year changes.
        yearWheel.addChangingListener(new OnWheelChangedListener() { //年控制
            @Override public void onChanged(WheelView wheel, int oldValue, int newValue) {
                // newValue is a wheel index, so adding minYear gives the calendar year.
                selectedYear = newValue + minYear; // 更新选中的年份
                // 获取当前 dayWheel 中的值
                int currentDay = dayWheel.getCurrentItem();
                int currentMonth = monthWheel.getCurrentItem();//所选月份
                calendar = Calendar.getInstance();
                int currentMonthOfYear = calendar.get(Calendar.MONTH);//当前月份
                // For the current year (or later), months after the current month are removed. If
                // the month wheel was past the last allowed month, it is moved back to it.
                if (selectedYear >= calendar.get(Calendar.YEAR)) {
                    //设置了当前日期不可选逻辑
                    monthWheel.setAdapter(new NumericWheelAdapter(1, currentMonthOfYear + 1));
                    if (currentMonth > currentMonthOfYear) monthWheel.setCurrentItem(currentMonthOfYear);
                } else {
                    monthWheel.setAdapter(new NumericWheelAdapter(1, 12));
                }
                // Rebuilt after the month adapter so that leap years and the cap at today take
                // effect.
                dayWheel.setAdapter(createDayAdapter());
                // Keeps the day index within the new length. For example, index 30 (the 31st)
                // becomes 29 when the month has 30 days.
                int currentIndex = (currentDay > (maxDayLimit - 1)) ? (maxDayLimit - 1) : currentDay;
                dayWheel.setCurrentItem(currentIndex);
            }
        });
        monthWheel.addChangingListener(new OnWheelChangedListener() { //月控制
            @Override public void onChanged(WheelView wheel, int oldValue, int newValue) {
                // Month indexes are zero-based like Calendar.MONTH, so they can be stored as they
                // are.
                selectedMonth = newValue;
                int currentDay = dayWheel.getCurrentItem();
                dayWheel.setAdapter(createDayAdapter());
                // Same clamp as in the year listener. Moving from January's 31st to a 28-day
                // February gives index 27.
                int currentIndex = currentDay > (maxDayLimit - 1) ? (maxDayLimit - 1) : currentDay;
                dayWheel.setCurrentItem(currentIndex);
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() { //next、完成
            @Override public void onClick(View v) {
                // Each case either advances step and redraws, or, on page 3, submits. Step stays 3
                // after submit.
                switch (step) {
                    case 1 ://个人信息页面
                        String myName = nameEdit.getText().toString().trim();
                        if (TextUtils.isEmpty(myName)) {
                            ToastUtil.show(RegistActivity.this,getString(R.string.Nickname_cannot_be_empty));//昵称不能为空
                            // Returning here also skips the keyboard-hiding code below the switch.
                            return;
                        }
                        nickname = myName; // 保存昵称
                        step = 2;
                        refreshStepViews();
                        break;
                    case 2 :
                        step = 3;
                        refreshStepViews();
                        break;
                    case 3 :
                        // Built without zero padding, so 1990, March and the 7th become
                        // "1990-3-7".
                        birthday = (yearWheel.getCurrentItem() + minYear) + "-" +
                                (monthWheel.getCurrentItem() + 1) + "-" +
                                (dayWheel.getCurrentItem() + 1);
                        submitRegistration();
                        break;
                }
                // Moves focus off the nickname field and closes the soft keyboard after every page
                // change or submit.
                try{
                    rootLayout.setFocusable(true);
                    rootLayout.setFocusableInTouchMode(true);
                    rootLayout.requestFocus();
                    // 隐藏输入法软键盘
                    ((InputMethodManager) BaseApplication.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(rootLayout.getWindowToken(), 0);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
        // Runs the same focus and keyboard logic on any touch that reaches the root layout.
        rootLayout.setOnTouchListener(new View.OnTouchListener() {//焦点切换、隐藏软件盘
            @Override public boolean onTouch(View v, MotionEvent event) {
                try{
                    rootLayout.setFocusable(true);
                    rootLayout.setFocusableInTouchMode(true);
                    rootLayout.requestFocus();
                    // 隐藏输入法软键盘
                    ((InputMethodManager) BaseApplication.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(rootLayout.getWindowToken(), 0);
                }catch (Exception e){
                    e.printStackTrace();
                }
                // Returning false leaves the event unconsumed, so normal touch handling still goes
                // on.
                return false;
            }
        });
    }
    /**
     * Order matters: the views must be found before refreshStepViews and the wheel setup use them,
     * and initCurrentDate must run before the three wheels read the selected date.
     */
    @Override public void initPreData() {
        //各控件的初始化
        rootLayout = findViewById(R.id.cstl_outside);
        returnView = findViewById(R.id.djm_regist_tv_return);
        titleView = findViewById(R.id.djm_regist_tv_title);
        nameEdit = findViewById(R.id.djm_regist_et_name);
        confirmButton = findViewById(R.id.djm_regist_tv_confirm);
        pageIndicator = findViewById(R.id.djm_regist_tv_page);
        sexBackground = findViewById(R.id.djm_regist_rl_sex_bg);
        manCheckBox = findViewById(R.id.djm_regist_cb_sex_man);
        manBaseline = findViewById(R.id.djm_regist_rl_sex_man_baseline);
        womanBaseline = findViewById(R.id.djm_regist_rl_sex_woman_baseline);
        manBgLayout = findViewById(R.id.djm_regist_ll_sex_man_bg);
        womanBgLayout = findViewById(R.id.djm_regist_ll_sex_woman_bg);
        womanCheckBox = findViewById(R.id.djm_regist_cb_sex_woman);
        birthdayLayout = findViewById(R.id.djm_regist_ll_birthday_choice);
        yearWheel = findViewById(R.id.wv_year);
        monthWheel = findViewById(R.id.wv_month);
        dayWheel = findViewById(R.id.wv_day);
        nameEdit.setFilters(new InputFilter[]{new MaxLengthInputFilter(20)});//昵称长度20限制
        step = 1;//从个人信息页开始
        // Hides the sex and birthday views so that only page 1 shows.
        refreshStepViews();
        initCurrentDate();// 初始化当前日期
        setupYearWheel();// 初始化年份选择滚轮
        setupMonthWheel();// 初始化月份选择滚轮
        // Runs after the month wheel, because createDayAdapter reads dayWheel's position and the
        // selected date.
        setupDayWheel();// 初始化日期选择滚轮
    }
    /**
     * super is not called, so back moves through the pages, and only on page 1 does it leave for
     * the login screen.
     */
    @Override public void onBackPressed() {
        handleStepBack();
    }
}
