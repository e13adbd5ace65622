/*
 * Runs the login screen, which offers phone-plus-verification-code entry or email-only entry,
 * posts the login and routes the user by the server's reply code. The same mode test (an
 * isDjmFamily app whose language is not Chinese means email mode) is applied in initPreData,
 * requestVerifyCode and login, so the visible fields always match what is sent. A scheduler
 * started in initEvents posts a tick every second to the main-thread handler. The handler
 * decrements the countdown only while a code request succeeded. Listeners in initData use views
 * bound in initPreData, so initPreData must run first. Agreement consent and login results are
 * kept through SharedPrefs.
 */
package com.dj.djmhome.ui.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.dj.djmhome.R;
import com.dj.djmhome.app.BaseApplication;
import com.dj.djmhome.base.BaseDjmActivity;
import com.dj.djmhome.ui.choose.DeviceChooseActivity;
import com.dj.djmhome.ui.login.bean.GetVerifyCodeBean;
import com.dj.djmhome.ui.login.bean.LoginBean;
import com.dj.djmhome.ui.login.bean.LoginPostString;
import com.dj.djmhome.ui.ls01.activity.DjmLS01MainActivity;
import com.dj.djmhome.ui.setting.activity.IcpWebActivity;
import com.dj.djmhome.ui.setting.activity.UserAgreementActivity;
import com.dj.djmhome.ui.setting.activity.UserServiceAgreementActivity;
import com.google.gson.Gson;
import com.tbruyelle.rxpermissions2.RxPermissions;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.net.SocketTimeoutException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;

import dialog.LoadingDialog;

import util.JsonParser;
import util.NetworkUtils;
import util.Logger;
import util.PhoneValidator;
import util.ScreenHelper;
import util.SharedPrefs;
import util.ToastUtil;

import error.ErrorMessageFormatter;

import state.AppState;

public class LoginActivity extends BaseDjmActivity {

    private ConstraintLayout outsideLayout;

    private EditText phoneEdit;
    private EditText passwordEdit;
    private EditText emailEdit;
    private LinearLayout phoneLayout;
    private LinearLayout passwordLayout;
    private LinearLayout emailLayout;
    private TextView getCodeText;
    private TextView confirmText;
    private TextView phoneIcon;
    private TextView passwordIcon;
    private TextView emailIcon;
    private RelativeLayout phoneBaseline;
    private CheckBox agreeCheckBox;
    private TextView userAgreementText;
    private TextView privacyPolicyText;
    private TextView icpText;
    private TextView userAgreementDialogText;
    private TextView privacyPolicyDialogText;
    private ConstraintLayout privacyPolicyLayout;
    private RelativeLayout privacyPolicyTip;
    private Button disagreeButton;
    private Button agreeButton;

    /**
     * True only from a reply code of "0" to a code request until countdown reaches 0; while false,
     * the handler ignores every tick.
     */
    private boolean counting = false;
    /**
     * Seconds left before the get-code button is enabled again; reset to 60 on each successful
     * code request.
     */
    private int countdown = 60;
    /**
     * Bound to the main looper, so ticks sent from the scheduler's worker thread touch the
     * TextView on the UI thread. For example, after a successful request the label reads "60s",
     * and the next ticks show 59s, 58s and so on.
     */
    public Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Message 1 is the only message sent, by the runnable in startCountdown.
            if (msg.what == 1) {
                if (counting) {
                    countdown--;
                    getCodeText.setText(countdown + "s");
                    // After 60 ticks countdown is 0, so the label returns to the get-code text and
                    // the button is enabled again. The <= check also stops the count if it ever
                    // passes below zero.
                    if (countdown <= 0) {
                        counting = false;
                        getCodeText.setText(getString(R.string.Obtain_verification_code));
                        getCodeText.setClickable(true);
                        getCodeText.setBackgroundResource(R.drawable.shape_login_get_verification_code_bg_enable);
                    }
                }
            }
        }
    };

    /**
     * 权限请求
     */
    RxPermissions permissions;

    /**
     * Created in startCountdown and shut down in onDestroy; its tasks keep running between the two
     * even when no countdown is active.
     */
    private ScheduledExecutorService scheduler;

    @Override
    public int getLayoutId() {
        return R.layout.djm_activity_login;
    }

    @Override
    public void initPreData() {
        permissions = new RxPermissions(this);
        outsideLayout = findViewById(R.id.cstl_outside);
        phoneEdit = findViewById(R.id.djm_login_et_phone);
        passwordEdit = findViewById(R.id.djm_login_et_password);
        emailEdit = findViewById(R.id.djm_login_et_email);
        getCodeText = findViewById(R.id.djm_login_tv_get_password);
        confirmText = findViewById(R.id.djm_login_tv_confirm);
        phoneIcon = findViewById(R.id.djm_login_tv_phone_icon);
        passwordIcon = findViewById(R.id.djm_login_tv_password_icon);
        emailIcon = findViewById(R.id.djm_login_tv_email_icon);
        phoneBaseline = findViewById(R.id.djm_login_rl_phone_baseline);
        phoneLayout = findViewById(R.id.djm_login_ll_phone_layout);
        passwordLayout = findViewById(R.id.djm_login_ll_password_layout);
        emailLayout = findViewById(R.id.djm_login_ll_email_layout);

        agreeCheckBox = findViewById(R.id.login_cb_agree);
        userAgreementText = findViewById(R.id.login_tv_User_agreement);
        privacyPolicyText = findViewById(R.id.login_tv_Privacy_policy);
        icpText = findViewById(R.id.login_tv_ICP_string);
        userAgreementDialogText = findViewById(R.id.login_tv_User_agreement_dialog);
        privacyPolicyDialogText = findViewById(R.id.login_tv_Privacy_policy_dialog);
        privacyPolicyTip = findViewById(R.id.djm_login_rl_Privacy_policy_tip);
        privacyPolicyLayout = findViewById(R.id.login_include_privacy_policy);
        disagreeButton = findViewById(R.id.djm_login_btn_Privacy_policy_disagree);
        agreeButton = findViewById(R.id.djm_login_btn_Privacy_policy_agree);

        // An empty ICP string leaves the layout's own text in place, and any exception is only
        // printed so the rest of setup still runs.
        try {
            String icpString = getResources().getString(R.string.icp_app_string);
            if (!TextUtils.isEmpty(icpString)) {
                icpText.setText(icpString);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The first argument drives the phone and code group and the second the email group, so
        // exactly one group is shown.
        if (BaseApplication.isDjmFamily() && !NetworkUtils.isChineseLanguage(this)) {
            toggleInputViews(View.GONE, View.VISIBLE);
        } else {
            toggleInputViews(View.VISIBLE, View.GONE);
        }

        // Only the exact value "1" counts as consent; any other stored value, or a missing one,
        // shows the privacy overlay and leaves the box unchecked, since "1".equals tolerates null.
        String agreement = SharedPrefs.get("agreement");
        String agreementLogin = SharedPrefs.get("agreement_login");
        if ("1".equals(agreement)) {
            privacyPolicyLayout.setVisibility(View.GONE);
        } else {
            privacyPolicyLayout.setVisibility(View.VISIBLE);
        }
        agreeCheckBox.setChecked("1".equals(agreementLogin));
    }

    /**
     * Validates the phone number, then asks the server to send a code. The get-code button is
     * disabled before the request. It is re-enabled on a network error, a non-"0" reply code or a
     * reply it cannot read. A "0" code starts the countdown instead.
     */
    private void requestVerifyCode() {
        // Uses the same empty and PhoneValidator checks as login, so a number accepted here is
        // also accepted at login.
        final String phone = phoneEdit.getText().toString().trim();
        if (TextUtils.isEmpty(phone)) {
            ToastUtil.show(LoginActivity.this, getString(R.string.please_enter_work_number));
            return;
        }
        if (!PhoneValidator.isValid(phone)) {
            ToastUtil.show(LoginActivity.this, getString(R.string.please_enter_true_phone_number));
            return;
        }
        if (!NetworkUtils.isNetworkConnected(getApplicationContext())) {
            ToastUtil.show(LoginActivity.this, getString(R.string.No_network_connection_please_check));
            return;
        }

        // Disabled before the request so a second tap while it runs does nothing; each failure
        // path below turns it back on.
        getCodeText.setClickable(false);
        getCodeText.setBackgroundResource(R.drawable.shape_login_get_verification_code_bg);

        LoadingDialog.show(LoginActivity.this, "");
        // "1" is sent as Accept-Language in email mode and "0" otherwise, matching the header
        // login uses.
        String lan = "0";
        if (BaseApplication.isDjmFamily() && !NetworkUtils.isChineseLanguage(this)) {
            lan = "1";
        }
        // Read, write and connect timeouts are 8 seconds each; a timeout arrives in onError as
        // SocketTimeoutException and gets its own message.
        OkHttpUtils.post().url("https://server.example/ldm/api/getVerifyCode").
                addHeader("Accept-Language", lan).
                addParams("phone", phone).
                build().readTimeOut(8 * 1000).writeTimeOut(8 * 1000).connTimeOut(8 * 1000).
                execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        LoadingDialog.dismiss();
                        if (e instanceof SocketTimeoutException) {
                            ToastUtil.show(LoginActivity.this, getString(R.string.djm_renew_connection_timed_out));
                        } else {
                            ToastUtil.show(LoginActivity.this, getString(R.string.djm_renew_server_exception));
                        }
                        getCodeText.setClickable(true);
                        getCodeText.setBackgroundResource(R.drawable.shape_login_get_verification_code_bg_enable);
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        LoadingDialog.dismiss();
                        Logger.log("GET_VERIFY_CODE", " --------- onResponse:" + response);
                        // A body that fails to parse ends in the catch, which shows the
                        // analysis-failure toast and lets the user ask again.
                        try {
                            GetVerifyCodeBean getVerifyCodeBean = JsonParser.fromJson(response, GetVerifyCodeBean.class);
                            // Only a reply code of "0" starts the countdown. "60s" is shown at
                            // once, and the handler's next tick moves it to 59s.
                            if ("0".equals(getVerifyCodeBean.getCode())) {
                                counting = true;
                                countdown = 60;
                                getCodeText.setText(countdown + "s");
                                getCodeText.setClickable(false);
                                getCodeText.setBackgroundResource(R.drawable.shape_login_get_verification_code_bg);
                            } else {
                                ToastUtil.show(LoginActivity.this, ErrorMessageFormatter.format(LoginActivity.this, getVerifyCodeBean.getCode(), getVerifyCodeBean.getMsg()));
                                getCodeText.setClickable(true);
                                getCodeText.setBackgroundResource(R.drawable.shape_login_get_verification_code_bg_enable);
                            }
                        } catch (Exception e) {
                            ToastUtil.show(LoginActivity.this, getString(R.string.Data_analysis_failure));
                            getCodeText.setClickable(true);
                            getCodeText.setBackgroundResource(R.drawable.shape_login_get_verification_code_bg_enable);
                            e.printStackTrace();
                        }
                    }
                });
    }

    @Override
    public void initEvents() {
        // The base setup runs first, then the scheduler starts; its ticks run for the activity's
        // whole life, not only during a countdown.
        super.initEvents();
        startCountdown();
    }

    @Override
    public void initData() {
        // Login is tried only after checkAgreement passes. The keyboard is hidden afterwards even
        // when login stops early on a failed check.
        confirmText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkAgreement()) {
                    login();
                    try {
                        outsideLayout.setFocusable(true);
                        outsideLayout.setFocusableInTouchMode(true);
                        outsideLayout.requestFocus();
                        // Moving focus to the outer layout takes it away from the edit text, and
                        // its window token is used to close the soft keyboard. Failures are only
                        // printed.
                        InputMethodManager imm = (InputMethodManager) BaseApplication.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(outsideLayout.getWindowToken(), 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        icpText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginActivity.this, IcpWebActivity.class));
            }
        });

        getCodeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // requestVerifyCode may return early on a failed check, but the keyboard is still
                // hidden below.
                requestVerifyCode();
                try {
                    outsideLayout.setFocusable(true);
                    outsideLayout.setFocusableInTouchMode(true);
                    outsideLayout.requestFocus();
                    InputMethodManager imm = (InputMethodManager) BaseApplication.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(outsideLayout.getWindowToken(), 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        userAgreementText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginActivity.this, UserAgreementActivity.class));
            }
        });
        privacyPolicyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginActivity.this, UserServiceAgreementActivity.class));
            }
        });

        userAgreementDialogText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginActivity.this, UserAgreementActivity.class));
            }
        });
        privacyPolicyDialogText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginActivity.this, UserServiceAgreementActivity.class));
            }
        });

        privacyPolicyTip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //屏蔽点击事件
            }
        });

        // Declining the policy closes the login screen entirely.
        disagreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                privacyPolicyLayout.setVisibility(View.GONE);
                LoginActivity.this.finish();
            }
        });
        // Accepting only hides the overlay and saves nothing. The overlay returns on the next
        // launch unless checkAgreement has stored "1" by a login attempt with the box checked.
        agreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                privacyPolicyLayout.setVisibility(View.GONE);
            }
        });

        // Returns false so the touch is not consumed and still reaches its normal handling after
        // the keyboard is closed.
        outsideLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try {
                    outsideLayout.setFocusable(true);
                    outsideLayout.setFocusableInTouchMode(true);
                    outsideLayout.requestFocus();

                    InputMethodManager imm = (InputMethodManager) BaseApplication.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(outsideLayout.getWindowToken(), 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
            }
        });
    }

    /**
     * A checked box stores "1" under both keys, which hides the overlay and pre-checks the box on
     * the next launch. An unchecked box shows a toast and blocks login.
     */
    private boolean checkAgreement() {
        boolean checked = agreeCheckBox.isChecked();
        if (checked) {
            SharedPrefs.put("agreement", "1");
            SharedPrefs.put("agreement_login", "1");
            return true;
        }
        ToastUtil.show(LoginActivity.this, getString(R.string.Read_and_agree_to_the_user_agreement_and_privacy_policy_before_logging_in));
        return false;
    }

    /**
     * Builds a JSON body from the mode's fields, posts it, and on reply code "0" stores the
     * account data and opens the next screen. Code "1001" hands the entered values to
     * RegistActivity; any other code shows a formatted error.
     */
    private void login() {
        if (!NetworkUtils.isNetworkConnected(getApplicationContext())) {
            ToastUtil.show(LoginActivity.this, getString(R.string.No_network_connection_please_check));
            return;
        }
        String lan = "0";
        String phone = phoneEdit.getText().toString().trim();
        String code = passwordEdit.getText().toString().trim();
        String email = emailEdit.getText().toString().trim();

        String content;
        // Email mode needs only a non-empty email; phone and code are blanked so the body carries
        // the email alone.
        if (BaseApplication.isDjmFamily() && !NetworkUtils.isChineseLanguage(this)) {
            if (TextUtils.isEmpty(email)) {
                ToastUtil.show(LoginActivity.this, getString(R.string.please_enter_email));
                return;
            }

            lan = "1";
            phone = "";
            code = "";
            LoginPostString loginPostString = new LoginPostString(phone, code, BaseApplication.appType, email);
            content = new Gson().toJson(loginPostString);

        } else {
            // Phone mode checks run in order: empty phone, invalid phone, then empty code. The
            // first failure shows its toast and stops.
            if (TextUtils.isEmpty(phone)) {
                ToastUtil.show(LoginActivity.this, getString(R.string.please_enter_work_number));
                return;
            }
            if (!PhoneValidator.isValid(phone)) {
                ToastUtil.show(LoginActivity.this, getString(R.string.please_enter_true_phone_number));
                return;
            }
            if (TextUtils.isEmpty(code)) {
                ToastUtil.show(LoginActivity.this, getString(R.string.please_enter_password));
                return;
            }
            // The email is blanked so a hidden email field cannot leak into a phone login.
            email = "";
            LoginPostString loginPostString = new LoginPostString(phone, code, BaseApplication.appType, email);
            content = new Gson().toJson(loginPostString);
        }

        LoadingDialog.show(LoginActivity.this, "");
        // Final copies are needed for capture by the anonymous callback. They hold the values as
        // sent, with the other mode's fields already blanked.
        final String phoneExtra = phone;
        final String codeExtra = code;
        final String emailExtra = email;
        // Sent as a UTF-8 JSON string with the same 8-second timeouts and language header as the
        // code request.
        OkHttpUtils.postString().url("https://server.example/ldm/api/emp/login")
                .mediaType(MediaType.parse("application/json;charset=utf-8"))
                .addHeader("Accept-Language", lan)
                .content(content).build().readTimeOut(8000).connTimeOut(8000).writeTimeOut(8000).execute(new StringCallback() {
            // Unlike the code request there is no button state to restore; the entered fields
            // stay, so the user can tap confirm again.
            @Override
            public void onError(Call call, Exception e, int id) {
                LoadingDialog.dismiss();
                if (e instanceof SocketTimeoutException) {
                    ToastUtil.show(LoginActivity.this, getString(R.string.djm_renew_connection_timed_out));
                } else {
                    ToastUtil.show(LoginActivity.this, getString(R.string.djm_renew_server_exception));
                }
            }

            @Override
            public void onResponse(String response, int id) {
                LoadingDialog.dismiss();
                // request body and response carry the login code and token, so they are not logged
                Logger.log("TAGLoGIN", " --------- onResponse");
                try {
                    LoginBean loginBean = JsonParser.fromJson(response, LoginBean.class);
                    // The account values and token are stored before any new screen opens, so the
                    // next activity can read them.
                    if ("0".equals(loginBean.getCode())) {
                        SharedPrefs.put("opid", loginBean.getData().getOptionId());
                        SharedPrefs.put("unique_number", loginBean.getData().getUniqueNumber());
                        SharedPrefs.put("op_name", loginBean.getData().getOptionName());
                        SharedPrefs.put("shopid", loginBean.getData().getShopId());
                        SharedPrefs.put("client_id", loginBean.getData().getId());
                        SharedPrefs.put("client_name", loginBean.getData().getNickName());
                        SharedPrefs.put("client_sex", loginBean.getData().getSex());
                        SharedPrefs.put("client_age", loginBean.getData().getAge());
                        SharedPrefs.put("client_birthday", loginBean.getData().getBirthday());
                        SharedPrefs.put("token", loginBean.getToken());

                        // Two app variants skip device choice: each refreshes AppState, presets
                        // device_code and goes straight to the main screen. All other apps go to
                        // DeviceChooseActivity.
                        if (BaseApplication.isTyLdm()) {
                            AppState.update(LoginActivity.this);
                            Logger.log("onItemClick", "---示例LDM项目");
                            SharedPrefs.put("device_code", "TY-LDM");
                            startActivity(new Intent(LoginActivity.this, DjmLS01MainActivity.class));
                        } else if (BaseApplication.isDrWater()) {
                            AppState.update(LoginActivity.this);
                            Logger.log("onItemClick", "---Dr面龄医生项目");
                            SharedPrefs.put("device_code", "Dr-02");
                            startActivity(new Intent(LoginActivity.this, DjmLS01MainActivity.class));
                        } else {
                            startActivity(new Intent(LoginActivity.this, DeviceChooseActivity.class));
                        }
                        // Finishing removes the login screen, so Back from the next screen does
                        // not return here.
                        LoginActivity.this.finish();
                    } else if ("1001".equals(loginBean.getCode())) {
                        Intent intent = new Intent(LoginActivity.this, RegistActivity.class);
                        intent.putExtra("phone", phoneExtra);
                        intent.putExtra("code", codeExtra);
                        intent.putExtra("email", emailExtra);
                        startActivity(intent);
                        LoginActivity.this.finish();
                    } else {
                        ToastUtil.show(LoginActivity.this, ErrorMessageFormatter.format(LoginActivity.this, loginBean.getCode(), loginBean.getMsg()));
                    }
                } catch (Exception e) {
                    ToastUtil.show(LoginActivity.this, getString(R.string.Data_analysis_failure));
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Every phone-mode view, including the get-code button, takes the first value, and every
     * email-mode view takes the second.
     */
    private void toggleInputViews(int visibility, int emailVisibility) {
        phoneEdit.setVisibility(visibility);
        passwordEdit.setVisibility(visibility);
        phoneIcon.setVisibility(visibility);
        passwordIcon.setVisibility(visibility);
        phoneBaseline.setVisibility(visibility);
        getCodeText.setVisibility(visibility);
        phoneLayout.setVisibility(visibility);
        passwordLayout.setVisibility(visibility);
        emailEdit.setVisibility(emailVisibility);
        emailIcon.setVisibility(emailVisibility);
        emailLayout.setVisibility(emailVisibility);
    }

    /**
     * The first tick comes after one second, then one every second at a fixed rate; each only
     * posts message 1, and the handler decides whether to count.
     */
    private void startCountdown() {
        scheduler = Executors.newScheduledThreadPool(10);

        scheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                handler.sendEmptyMessage(1);
            }
        }, 1, 1, TimeUnit.SECONDS);
    }

    @Override
    protected void onDestroy() {
        // Shutting down stops further ticks from reaching the handler after the activity is gone,
        // and the null marks it as stopped.
        if (scheduler != null) {
            scheduler.shutdown();
            scheduler = null;
        }
        super.onDestroy();
    }

    @Override
    public void keepScreenOn() {
        ScreenHelper.setKeepScreenOn(this, true);
    }
}
