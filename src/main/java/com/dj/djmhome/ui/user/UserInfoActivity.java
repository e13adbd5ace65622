/*
 * Shows the stored user name, sex and birthday, lets the user edit each one through a full-screen
 * popup, and offers an account destroy action behind a confirm dialog. showUserInfo reads the
 * values from SharedPrefs into the labels and also seeds the working fields newName, sexCode and
 * birthday. Each popup overwrites one of these fields and then calls updateUserInfo, which posts
 * all three together and, on success, writes them back to SharedPrefs and refreshes the labels.
 * The birthday popup keeps year, month index and day in fields shared by three wheels, and
 * buildDayAdapter recomputes the day range whenever the year or month changes. Both network calls
 * send the stored token and go to the login screen when the server returns code "-1001".
 */
package com.dj.djmhome.ui.user;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.dj.djmhome.R;
import com.dj.djmhome.app.BaseApplication;
import com.dj.djmhome.base.BaseDjmActivity;
import com.dj.djmhome.pickerview.datePicker.WheelView;
import com.dj.djmhome.ui.login.LoginActivity;
import com.dj.djmhome.ui.login.bean.GetDestroyBean;
import com.dj.djmhome.ui.login.bean.GetUserInfoBean;
import com.dj.djmhome.ui.user.bean.UpdateUserInfoPostString;
import com.dj.djmhome.ui.welcome.WelcomeActivity;
import com.google.gson.Gson;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import okhttp3.Call;
import okhttp3.MediaType;

import dialog.ConfirmDialog;
import dialog.LoadingDialog;

import filter.MaxLengthInputFilter;

import util.JsonParser;
import util.NetworkUtils;
import util.Logger;
import util.ScreenHelper;
import util.SharedPrefs;
import util.ToastUtil;

import error.ErrorMessageFormatter;

import wheel.NumericWheelAdapter;
import wheel.OnWheelChangedListener;

/**
 * Views bound in initPreData are used by the listeners attached in initData and by showUserInfo,
 * so initPreData must run before both.
 */
public class UserInfoActivity extends BaseDjmActivity {

    private TextView returnTv;
    private TextView titleTv;

    private RelativeLayout nameLayout;
    private TextView nameTv;
    private RelativeLayout ageLayout;
    private TextView ageTv;
    private RelativeLayout sexLayout;
    private TextView sexTv;
    private RelativeLayout logoutLayout;

    /**
     * Each popup reference is non-null only from its creation in its show method until a confirm
     * or outside tap dismisses it; those handlers null it, so the next show builds a fresh
     * instance.
     */
    private PopupWindow renamePopup = null;

    public ConstraintLayout renameOutside;
    public ImageView renameBgIv;
    public EditText renameEt;
    public TextView renameConfirmTv;

    private PopupWindow sexPopup = null;
    public ConstraintLayout sexOutside;
    public ImageView sexBgIv;
    public CheckBox maleCb;
    public CheckBox femaleCb;
    public TextView sexConfirmTv;

    private PopupWindow birthdayPopup = null;
    public ConstraintLayout birthdayOutside;
    public ImageView birthdayBgIv;
    private WheelView yearWheel;
    private WheelView monthWheel;
    private WheelView dayWheel;
    public TextView birthdayConfirmTv;

    /**
     * Shared Calendar, reassigned with Calendar.getInstance() before each read, so comparisons use
     * the date at that moment rather than the date when the popup opened.
     */
    private static Calendar calendar;
    /**
     * minYear is the value of year wheel item 0: item index = year - minYear, so 1900 is index 0
     * and 2000 is index 100.
     */
    private static int minYear = 1900;
    /**
     * initDate replaces this with the current year before the year wheel is built.
     */
    private static int maxYear = 2023;
    /**
     * selectedYear is a calendar year. month is a 0-based index (0 = January) that matches both
     * Calendar.MONTH and the month wheel item index. day is a 1-based day of the month, used only
     * to place the day wheel when it opens.
     */
    private int selectedYear;
    private int month;
    private int day;

    /**
     * Months are listed as 1-based strings. buildDayAdapter turns month + 1 into a string and
     * checks it against these lists; any month in neither of the first two lists falls into the
     * February branch.
     */
    private String[] longMonthsArray = new String[]{"1", "3", "5", "7", "8", "10", "12"};
    private String[] shortMonthsArray = new String[]{"4", "6", "9", "11"};
    private String[] febMonthsArray = new String[]{"2"};
    private List<String> longMonthList = Arrays.asList(longMonthsArray);
    private List<String> shortMonthList = Arrays.asList(shortMonthsArray);
    private List<String> febMonthList = Arrays.asList(febMonthsArray);
    /**
     * buildDayAdapter sets both maxDay and dayCount to the day wheel's item count. The wheel
     * listeners read dayCount right after calling it to clamp the selected day index.
     */
    private int maxDay = 0;
    private int dayCount = 0;
    private int pendingDay = 0;

    /**
     * Working values for the update request. showUserInfo loads them from storage, and the popups
     * overwrite them before updateUserInfo sends them. sexCode is "0" or "1" as stored; birthday
     * has the form "year-month-day".
     */
    String clientName;
    String newName;
    String sexLabel;
    String sexCode;
    String originalBirthday;
    String birthday;

    /**
     * Asks ScreenHelper to keep the screen on for this activity.
     */
    @Override
    public void keepScreenOn() {
        ScreenHelper.setKeepScreenOn(this, true);
    }

    @Override
    public int getLayoutId() {
        return R.layout.djm_activity_user_info;
    }

    /**
     * Fills the labels from storage, which needs the TextViews that initPreData binds.
     */
    @Override
    public void initEvents() {
        super.initEvents();
        showUserInfo();
    }

    /**
     * Attaches the row click handlers. The fields they use are set in initPreData, so that method
     * must have run first.
     */
    @Override
    public void initData() {
        super.initData();

        returnTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        nameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRenamePopup();
            }
        });

        sexLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSexPopup();
            }
        });

        ageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBirthdayPopup();
            }
        });

        // Destroy flow: a confirm dialog whose confirm button posts an empty JSON body. Only
        // server code "0" clears the token and leaves for the welcome screen.
        logoutLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    ConfirmDialog.Builder builder = new ConfirmDialog.Builder(UserInfoActivity.this);
                    ConfirmDialog dialog = builder.create();
                    // The token is read when the dialog is built, not when confirm is tapped, so
                    // the request carries whatever was stored at that moment.
                    String token = SharedPrefs.get("token");
                    builder.confirmButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String acceptLanguage = "0";
                            if (BaseApplication.isDjmFamily() && !NetworkUtils.isChineseLanguage(UserInfoActivity.this)) {
                                acceptLanguage = "1";
                            }
                            // The read, connect and write timeouts are each 8 * 1000 ms, that is 8
                            // seconds.
                            OkHttpUtils.postString().url("https://app.example/ldm/api/emp/destroy")
                                    .mediaType(MediaType.parse("application/json;charset=utf-8"))
                                    .addHeader("token", token)
                                    .addHeader("Accept-Language", acceptLanguage)
                                    .content("{}")
                                    .build()
                                    .readTimeOut(8 * 1000L)
                                    .connTimeOut(8 * 1000L)
                                    .writeTimeOut(8 * 1000L)
                                    .execute(new StringCallback() {
                                        @Override
                                        public void onError(Call call, Exception e, int id) {
                                            LoadingDialog.dismiss();
                                            // Only a timeout gets the timeout message.
                                            // Every other failure shows the server-exception text.
                                            if (e instanceof SocketTimeoutException) {
                                                // 可以做一些连接超时的操作
                                                ToastUtil.show(UserInfoActivity.this, getString(R.string.djm_renew_connection_timed_out));
                                            } else {
                                                // 其他异常
                                                ToastUtil.show(UserInfoActivity.this, getString(R.string.djm_renew_server_exception));
                                            }
                                        }

                                        @Override
                                        public void onResponse(String response, int id) {
                                            LoadingDialog.dismiss();
                                            Logger.log("destroy", " ------------------ onResponse:" + response);
                                            try {
                                                // If parsing throws, or returns null so that getCode
                                                // throws, the catch below shows a data-analysis
                                                // failure.
                                                GetDestroyBean destroyBean = JsonParser.fromJson(response, GetDestroyBean.class);
                                                if ("0".equals(destroyBean.getCode())) {
                                                    // With an empty token stored, updateUserInfo's
                                                    // TextUtils.isEmpty check sends the user to login
                                                    // until a new token is stored.
                                                    SharedPrefs.put("token", "");
                                                    dialog.dismiss();
                                                    startActivity(new Intent(UserInfoActivity.this, WelcomeActivity.class));
                                                    finish();
                                                } else if ("-1001".equals(destroyBean.getCode())) {
                                                    try {
                                                        ToastUtil.show(UserInfoActivity.this, destroyBean.getMsg());
                                                        dialog.dismiss();
                                                        startActivity(new Intent(UserInfoActivity.this, LoginActivity.class));
                                                        finish();
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                } else {
                                                    ToastUtil.show(UserInfoActivity.this, ErrorMessageFormatter.format(UserInfoActivity.this, destroyBean.getCode(), destroyBean.getMsg()));
                                                }
                                            } catch (Exception e) {
                                                ToastUtil.show(UserInfoActivity.this, getString(R.string.Data_analysis_failure));
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                        }
                    });
                    // The dialog is shown only after the confirm listener is attached. A failure
                    // anywhere while building it is only printed.
                    dialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Binds the row views from the activity layout. titleTv is bound here but not changed anywhere
     * in this class.
     */
    @Override
    public void initPreData() {
        super.initPreData();

        returnTv = findViewById(R.id.djm_activity_user_info_tv_return);
        titleTv = findViewById(R.id.djm_activity_user_info_tv_title);
        nameLayout = findViewById(R.id.djm_activity_user_info_rl_name_bg);
        nameTv = findViewById(R.id.djm_activity_user_info_tv_name);
        ageLayout = findViewById(R.id.djm_activity_user_info_rl_age_bg);
        ageTv = findViewById(R.id.djm_activity_user_info_tv_age);
        sexLayout = findViewById(R.id.djm_activity_user_info_rl_sex_bg);
        sexTv = findViewById(R.id.djm_activity_user_info_tv_sex);
        logoutLayout = findViewById(R.id.djm_activity_user_info_rl_logout_bg);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds a new rename popup on each call. The layout is inflated fresh, so text typed into an
     * earlier popup is not kept, and the field opens as the layout defines it rather than holding
     * the current name.
     */
    private void showRenamePopup() {
        try {
            LayoutInflater mLayoutInflater = LayoutInflater.from(this);
            @SuppressLint("InflateParams")
            View mMenuView = mLayoutInflater.inflate(R.layout.djm_user_info_pop_rename_user, null);

            /* 检查当前显示 */
            if (null != renamePopup) {
                // Only a popup that is still showing is dismissed; a non-null popup that is
                // already hidden is simply replaced by the new instance below.
                if (renamePopup.isShowing()) {
                    renamePopup.dismiss();
                    renamePopup = null;
                }
            }
            renamePopup = new PopupWindow(this);
            renamePopup.setContentView(mMenuView);

            // Sets a transparent colour resource as the background. The focusable flag set next
            // lets the popup take key input, so the EditText can be typed into.
            ColorDrawable dw = new ColorDrawable(getResources().getColor(R.color.DJM_C_00000000));
            renamePopup.setBackgroundDrawable(dw);
            renamePopup.setFocusable(true);

            renameOutside = mMenuView.findViewById(R.id.djm_user_info_pop_rename_user_outside);
            renameBgIv = mMenuView.findViewById(R.id.djm_user_info_pop_rename_user_iv_bg);
            renameEt = mMenuView.findViewById(R.id.djm_user_info_pop_rename_user_et);
            renameConfirmTv = mMenuView.findViewById(R.id.djm_user_info_pop_rename_user_tv_confirm);

            // Input passes through MaxLengthInputFilter, with 20 as its limit argument.
            renameEt.setFilters(new InputFilter[]{new MaxLengthInputFilter(20)});

            // The empty listener makes the panel image clickable, so it consumes taps on itself
            // and they are not handled by views behind it.
            renameBgIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
            renameConfirmTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //数据回传
                    newName = renameEt.getText().toString().trim();
                    // The trimmed text is sent even when it is empty, together with the current
                    // sexCode and birthday. The popup closes at once, and the result arrives later
                    // through the request callbacks.
                    updateUserInfo();
                    if (renamePopup != null && renamePopup.isShowing()) {
                        renamePopup.dismiss();
                        renamePopup = null;
                    }
                }
            });
            // Tapping the outside layer closes the popup without sending anything. newName keeps
            // its previous value because it is set only on confirm.
            renameOutside.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (renamePopup != null && renamePopup.isShowing()) {
                        renamePopup.dismiss();
                        renamePopup = null;
                    }
                }
            });

            // Match-parent width and height make the popup cover the whole window, so the outside
            // layer can catch a tap anywhere off the panel.
            renamePopup.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
            renamePopup.setHeight(WindowManager.LayoutParams.MATCH_PARENT);
            renamePopup.showAtLocation(mMenuView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);

        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Follows the same popup pattern as showRenamePopup. The two check boxes are kept mutually
     * exclusive by hand, and the confirm button sends the choice.
     */
    private void showSexPopup() {
        try {
            LayoutInflater mLayoutInflater = LayoutInflater.from(this);
            @SuppressLint("InflateParams")
            View mMenuView = mLayoutInflater.inflate(R.layout.djm_user_info_pop_set_sex, null);

            /* 检查当前显示 */
            if (null != sexPopup) {
                if (sexPopup.isShowing()) {
                    sexPopup.dismiss();
                    sexPopup = null;
                }
            }
            sexPopup = new PopupWindow(this);
            sexPopup.setContentView(mMenuView);

            ColorDrawable dw = new ColorDrawable(getResources().getColor(R.color.DJM_C_00000000));
            sexPopup.setBackgroundDrawable(dw);
            sexPopup.setFocusable(true);

            sexOutside = mMenuView.findViewById(R.id.djm_user_info_pop_set_sex_outside);
            sexBgIv = mMenuView.findViewById(R.id.djm_user_info_pop_set_sex_iv_bg);
            maleCb = mMenuView.findViewById(R.id.djm_user_info_pop_set_sex_cb_01);
            femaleCb = mMenuView.findViewById(R.id.djm_user_info_pop_set_sex_cb_02);
            sexConfirmTv = mMenuView.findViewById(R.id.djm_user_info_pop_set_sex_tv_confirm);

            // Any value other than "0", including null or empty, pre-checks the second box. This
            // matches showUserInfo, which shows the woman label for anything but "0".
            if ("0".equals(sexCode)) {
                maleCb.setChecked(true);
                femaleCb.setChecked(false);
            } else {
                maleCb.setChecked(false);
                femaleCb.setChecked(true);
            }


            sexBgIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });

            // The choice goes into sexCode on tap, not on confirm. Closing via the outside area
            // puts back the stored choice.
            maleCb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sexCode = "0";
                    maleCb.setChecked(true);
                    femaleCb.setChecked(false);
                }
            });

            femaleCb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sexCode = "1";
                    maleCb.setChecked(false);
                    femaleCb.setChecked(true);
                }
            });

            // Sends the current sexCode together with the unchanged newName and birthday.
            sexConfirmTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //数据回传
                    updateUserInfo();
                    if (sexPopup != null && sexPopup.isShowing()) {
                        sexPopup.dismiss();
                        sexPopup = null;
                    }
                }
            });

            sexOutside.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sexCode = SharedPrefs.get("client_sex");
                    if (sexPopup != null && sexPopup.isShowing()) {
                        sexPopup.dismiss();
                        sexPopup = null;
                    }
                }
            });

            sexPopup.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
            sexPopup.setHeight(WindowManager.LayoutParams.MATCH_PARENT);
            sexPopup.showAtLocation(mMenuView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);

        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the birthday picker. initDate must run before the three init calls because they read
     * selectedYear, month, day and maxYear. dayWheel must be bound before initDayWheel because
     * buildDayAdapter reads its current item. The picker always opens at today's date, not at the
     * stored birthday.
     */
    private void showBirthdayPopup() {
        try {
            LayoutInflater mLayoutInflater = LayoutInflater.from(this);
            @SuppressLint("InflateParams")
            View mMenuView = mLayoutInflater.inflate(R.layout.djm_user_info_pop_birthday_set, null);

            /* 检查当前显示 */
            if (null != birthdayPopup) {
                if (birthdayPopup.isShowing()) {
                    birthdayPopup.dismiss();
                    birthdayPopup = null;
                }
            }
            birthdayPopup = new PopupWindow(this);
            birthdayPopup.setContentView(mMenuView);

            ColorDrawable dw = new ColorDrawable(getResources().getColor(R.color.DJM_C_00000000));
            birthdayPopup.setBackgroundDrawable(dw);
            birthdayPopup.setFocusable(true);

            birthdayOutside = mMenuView.findViewById(R.id.djm_user_info_pop_birthday_set_outside);
            birthdayBgIv = mMenuView.findViewById(R.id.djm_user_info_pop_birthday_set_iv_bg);
            yearWheel = mMenuView.findViewById(R.id.wv_year);
            monthWheel = mMenuView.findViewById(R.id.wv_month);
            dayWheel = mMenuView.findViewById(R.id.wv_day);
            birthdayConfirmTv = mMenuView.findViewById(R.id.djm_user_info_pop_birthday_tv_confirm);

            initDate();

            initYearWheel();
            initMonthWheel();
            initDayWheel();

            birthdayBgIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });

            // On a year change, rebuilds the month range and the day range. The month limit
            // applies from the current year on: if the current month index is 4 (May), picking the
            // current year allows months 1 to 5, and a month index above 4 is moved back to 4.
            yearWheel.addChangingListener(new OnWheelChangedListener() {
                @Override
                public void onChanged(WheelView wheel, int oldValue, int newValue) {
                    // newValue is the wheel index, so index 123 maps to 1900 + 123 = 2023.
                    selectedYear = newValue + minYear;
                    int selectedDay = dayWheel.getCurrentItem();
                    int selectedMonth = monthWheel.getCurrentItem();

                    calendar = Calendar.getInstance();
                    //安卓从0开始
                    int currentMonth = calendar.get(Calendar.MONTH);

                    if (selectedYear >= calendar.get(Calendar.YEAR)) {
                        monthWheel.setAdapter(new NumericWheelAdapter(1, currentMonth + 1));
                        if (selectedMonth > currentMonth) {
                            monthWheel.setCurrentItem(currentMonth);
                        }
                    } else {
                        monthWheel.setAdapter(new NumericWheelAdapter(1, 12));

                    }
                    // Built after the month adapter changes, so buildDayAdapter sees the new
                    // selectedYear. It uses the month field as last set by initDate or by the
                    // month listener.
                    dayWheel.setAdapter(buildDayAdapter());
                    // Clamps the old day index to the new range. Index 30 (day 31) in a 30-day
                    // month gives dayCount 30 and index 29, so day 30 is shown.
                    int passDay = selectedDay > dayCount - 1 ? dayCount - 1 : selectedDay;
                    dayWheel.setCurrentItem(passDay);
                }
            });

            // On a month change, stores the new index in month and rebuilds the day range for that
            // month and selectedYear.
            monthWheel.addChangingListener(new OnWheelChangedListener() {
                @Override
                public void onChanged(WheelView wheel, int oldValue, int newValue) {
                    // newValue is an item index, so 0 is January and 1 is February, matching the
                    // Calendar.MONTH values that buildDayAdapter expects.
                    month = newValue;
                    int selectedDay = dayWheel.getCurrentItem();
                    dayWheel.setAdapter(buildDayAdapter());
                    int passDay = selectedDay > dayCount - 1 ? dayCount - 1 : selectedDay;
                    dayWheel.setCurrentItem(passDay);
                }
            });

            birthdayConfirmTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //数据回传
                    String year = yearWheel.getCurrentItem() + minYear + "";
                    // Item indexes become a date string with no zero padding. Year index 100,
                    // month index 1 and day index 28 give "2000-2-29"; index 0 on every wheel
                    // gives "1900-1-1".
                    String month = monthWheel.getCurrentItem() + 1 + "";
                    String day = dayWheel.getCurrentItem() + 1 + "";
                    birthday = year + "-" + month + "-" + day;
                    updateUserInfo();
                    if (birthdayPopup != null && birthdayPopup.isShowing()) {
                        birthdayPopup.dismiss();
                        birthdayPopup = null;
                    }
                }
            });

            // An outside tap closes the popup and leaves birthday untouched, since it is rewritten
            // only on confirm.
            birthdayOutside.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (birthdayPopup != null && birthdayPopup.isShowing()) {
                        birthdayPopup.dismiss();
                        birthdayPopup = null;
                    }
                }
            });

            birthdayPopup.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
            birthdayPopup.setHeight(WindowManager.LayoutParams.MATCH_PARENT);
            birthdayPopup.showAtLocation(mMenuView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);

        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reloads name, sex and birthday from SharedPrefs into the working fields and the labels. The
     * working fields take the raw stored values before the blank substitutions below, so an empty
     * stored name is sent as empty rather than as " ".
     */
    private void showUserInfo() {
        clientName = SharedPrefs.get("client_name");
        newName = clientName;
        sexCode = SharedPrefs.get("client_sex"); // 0 男，1 女
        sexLabel = sexCode;
        originalBirthday = SharedPrefs.get("client_birthday");
        birthday = originalBirthday;
        // A blank value becomes a single space, for display only.
        if (TextUtils.isEmpty(clientName)) {
            clientName = " ";
        }
        if (TextUtils.isEmpty(sexLabel)) {
            sexLabel = " ";
        }
        // Anything other than "0" shows the woman label. A missing sex becomes " " above, so it
        // also shows as woman.
        if ("0".equals(sexLabel)) {
            sexLabel = getString(R.string.man);
        } else {
            sexLabel = getString(R.string.woman);
        }
        if (TextUtils.isEmpty(originalBirthday)) {
            originalBirthday = " ";
        }
        nameTv.setText(clientName);
        sexTv.setText(sexLabel);
        ageTv.setText(originalBirthday);

    }

    /**
     * Sends name, sex and birthday together in one JSON body built from UpdateUserInfoPostString,
     * using the working fields as they stand, so changing one value always resends the other two.
     * Without a stored token the method goes to the login screen; without a network it only shows
     * a toast. In neither case is the loading dialog shown.
     */
    private void updateUserInfo() {
        String token = SharedPrefs.get("token");
        Logger.debug("----------------------------- updateUserInfo");
        if (TextUtils.isEmpty(token)) {
            // --------- 跳转登录界面 ----------

            startActivity(new Intent(UserInfoActivity.this, LoginActivity.class));
            finish();
            return;
        }
        if (!NetworkUtils.isNetworkConnected(getApplicationContext())) {
            ToastUtil.show(UserInfoActivity.this, getString(R.string.No_network_connection_please_check));
            return;
        }
        // The loading dialog is shown only after both checks pass, and each callback dismisses it
        // first.
        LoadingDialog.show(UserInfoActivity.this, "");
        String acceptLanguage = "0";
        // Accept-Language is "1" only when isDjmFamily is true and the system language is not Chinese.
        // Otherwise it is "0".
        if (BaseApplication.isDjmFamily() && !NetworkUtils.isChineseLanguage(this)) {
            acceptLanguage = "1";
        }
        OkHttpUtils.postString()
                .url("https://app.example/ldm/api/updateEmpInfo")
                .mediaType(MediaType.parse("application/json;charset=utf-8"))
                .addHeader("token", token)
                .addHeader("Accept-Language", acceptLanguage)
                .content(new Gson().toJson(new UpdateUserInfoPostString(newName, sexCode, birthday)))
                .build()
                .readTimeOut(8 * 1000L)
                .connTimeOut(8 * 1000L)
                .writeTimeOut(8 * 1000L)
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        LoadingDialog.dismiss();
                        if (e instanceof SocketTimeoutException) {
                            // 可以做一些连接超时的操作
                            ToastUtil.show(UserInfoActivity.this, getString(R.string.djm_renew_connection_timed_out));
                        } else {
                            // 其他异常
                            ToastUtil.show(UserInfoActivity.this, getString(R.string.djm_renew_server_exception));
                        }
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        LoadingDialog.dismiss();
                        Logger.log("getUserInfo", " ------------------ onResponse:" + response);
                        try {
                            // Same parse guard as the destroy call: any exception, including one
                            // from a null bean, ends in the catch below and shows a data-analysis
                            // failure.
                            GetUserInfoBean getUserInfoBean = JsonParser.fromJson(response, GetUserInfoBean.class);
                            // On code "0" the values that were sent are stored, and showUserInfo
                            // redraws the labels and reseeds the working fields from storage.
                            if ("0".equals(getUserInfoBean.getCode())) {
                                SharedPrefs.put("client_name", newName);
                                SharedPrefs.put("client_sex", sexCode); // 0 男，1 女
                                SharedPrefs.put("client_birthday", birthday);
                                showUserInfo();
                            } else if ("-1001".equals(getUserInfoBean.getCode())) {
                                try {
                                    ToastUtil.show(UserInfoActivity.this, ErrorMessageFormatter.format(UserInfoActivity.this, getUserInfoBean.getCode(), getUserInfoBean.getMsg()));
                                    startActivity(new Intent(UserInfoActivity.this, LoginActivity.class));
                                    finish();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                ToastUtil.show(UserInfoActivity.this, ErrorMessageFormatter.format(UserInfoActivity.this, getUserInfoBean.getCode(), getUserInfoBean.getMsg()));
                            }
                        } catch (Exception e) {
                            ToastUtil.show(UserInfoActivity.this, getString(R.string.Data_analysis_failure));
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Sets selectedYear, month and day to today, and sets maxYear to the current year so that the
     * year wheel ends at this year.
     */
    private void initDate() {
        calendar = Calendar.getInstance();
        selectedYear = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        day = calendar.get(Calendar.DATE);

        maxYear = selectedYear;//默认为当前系统年份

    }

    /**
     * Returns the day adapter for selectedYear and month, and sets dayCount to its size. The month
     * lists set the length, and February follows the Gregorian leap rule: 2000 and 2024 give 29,
     * 1900 and 2023 give 28. For the current year and a month index at or past the current one,
     * the range is cut to 1..today, so on the 15th it becomes 1..15.
     */
    private NumericWheelAdapter buildDayAdapter() {
        NumericWheelAdapter dayAdapter = null;

        // month is 0-based, so index 1 (February) becomes 2 for the list lookup.
        int mMonth = (month + 1);
        Logger.log("TAG", " mMonth = " + mMonth);
        if (longMonthList.contains(mMonth + "")) {
            dayAdapter = new NumericWheelAdapter(1, 31);
            maxDay = 31;
            dayCount = 31;
        } else if (shortMonthList.contains(mMonth + "")) {
            dayAdapter = new NumericWheelAdapter(1, 30);
            maxDay = 30;
            dayCount = 30;

        } else {
            if ((selectedYear % 4 == 0 && selectedYear % 100 != 0) || (selectedYear % 400 == 0)) {
                dayAdapter = new NumericWheelAdapter(1, 29);
                maxDay = 29;
                dayCount = 29;
            } else {
                dayAdapter = new NumericWheelAdapter(1, 28);
                maxDay = 28;
                dayCount = 28;
            }
        }

        //限制不能超过今天
        int selectedDay = dayWheel.getCurrentItem();

        // Reads the calendar afresh, so "today" is current at each rebuild.
        calendar = Calendar.getInstance();
        int currentDay = calendar.get(Calendar.DATE);//获取实际日期
        if (selectedYear >= calendar.get(Calendar.YEAR) && month >= calendar.get(Calendar.MONTH)) {
            dayAdapter = new NumericWheelAdapter(1, currentDay);//设置天数
            maxDay = currentDay;
            dayCount = currentDay;
            // selectedDay is the wheel's 0-based index, compared here with the 1-based currentDay.
            // When it is larger, the wheel moves to index currentDay - 1, the last allowed day.
            if (selectedDay > currentDay) {
                dayWheel.setCurrentItem(currentDay - 1);
            }
        }
        return dayAdapter;
    }

    /**
     * Opens the day wheel at today's day; day is 1-based, hence day - 1. Unlike the year wheel,
     * the day wheel wraps around.
     */
    private void initDayWheel() {
        dayWheel.textSize = 50;
        // buildDayAdapter runs before any day item is set, and it reads the wheel's current item
        // at that point.
        dayWheel.setAdapter(buildDayAdapter());
        dayWheel.setCurrentItem(day - 1);

        dayWheel.setVisibleItems(3); // 设置显示行数
        dayWheel.setCyclic(true);
    }

    private void initMonthWheel() {
        monthWheel.textSize = 50;
        // The month wheel opens limited to 1..current month because the year wheel starts at the
        // current year. The year listener widens it to 12 for earlier years.
        monthWheel.setAdapter(new NumericWheelAdapter(1, month + 1));
        monthWheel.setCurrentItem(month);

        monthWheel.setVisibleItems(3); // 设置显示行数
        monthWheel.setCyclic(true);
    }

    /**
     * The year wheel covers minYear to maxYear, with the current year at index selectedYear -
     * minYear, for example 2023 - 1900 = 123. It does not wrap, unlike the month and day wheels.
     */
    private void initYearWheel() {
        yearWheel.textSize = 50;
        yearWheel.setAdapter(new NumericWheelAdapter(minYear, maxYear));
        yearWheel.setCurrentItem(selectedYear - minYear);

        yearWheel.setVisibleItems(3); // 设置显示行数
        yearWheel.setCyclic(false);
    }
}
