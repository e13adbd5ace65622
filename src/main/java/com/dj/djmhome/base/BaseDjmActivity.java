/*
 * Base activity that locks portrait orientation, keeps the screen on, pins the font scale and
 * registers each instance with ActivityManager until onDestroy. It also runs a layered
 * verification flow. checkPermissionsAndVerify reads three validation flags from SharedPrefs and
 * takes one of three paths: it passes locally, it goes through camera permissions to a QR scan, or
 * it posts a phone verification request. Each success path sets AppState.verified and then calls
 * the onVerifyResult hook with 0 or 1. startActivityOnce lets one launch through per resume, which
 * guards against double taps and repeated permission callbacks.
 */
package com.dj.djmhome.base;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.dj.djmhome.R;
import com.dj.djmhome.app.BaseApplication;
import com.dj.djmhome.bluetooth.BleClient;
import com.dj.djmhome.ui.bean.GetMobileVericationResult;
import com.dj.djmhome.ui.bean.GetMobileVericationResult2;
import com.dj.djmhome.ui.bean.GetMobileVericationResult3;
import com.dj.djmhome.ui.bean.MachineLoginString;
import com.dj.djmhome.zxing.activity.WeChatCaptureActivity;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.tbruyelle.rxpermissions2.Permission;
import com.tbruyelle.rxpermissions2.RxPermissions;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import io.reactivex.functions.Consumer;

import okhttp3.Call;
import okhttp3.MediaType;

import dialog.ConfirmDialog;

import util.EventBus;
import util.Logger;
import util.RequestManager;
import util.SharedPrefs;
import util.ToastUtil;

import state.AppState;

import util.ActivityManager;

/**
 * 字体缩放固定为默认值的BaseActivity
 * onCreate 中依次调用：initPreData()、initData()、initEvents()
 */
public abstract class BaseDjmActivity extends AppCompatActivity {

    /**
     * This is the same font-scale pin as in BaseApplication, applied to this activity's own
     * Resources.
     */
    @Override
    public Resources getResources() {
        Resources resources = super.getResources();
        if (resources.getConfiguration().fontScale != 1) {
            //非默认值
            Configuration c = new Configuration();
            c.setToDefaults();//设置默认
            resources.updateConfiguration(c, resources.getDisplayMetrics());
        }
        return resources;
    }

    public void keepScreenOn() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    protected void applyLocale(Context mContext) {
        EventBus.getInstance().applyContext(mContext);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelling the BLE request closes this activity instead of leaving it open.
        if (requestCode == BleClient.BLE_ACTIVITY_REQUEST_CODE && resultCode == RESULT_CANCELED) {
            finish();
            return;
        }
        switch (requestCode) {
            case 12:
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        String content = data.getStringExtra("codedContent");
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityManager.getInstance().addActivity(this);
        // requestWindowFeature must come before setContentView, since Android rejects it once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 强制为竖屏
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        //强制设置屏幕屏幕不熄屏
        keepScreenOn();

        // 设定包的xml对应布局文件
        setContentView(getLayoutId());

        // Each hook has its own try, so an exception in one only prints a stack trace and the next
        // hook still runs.
        try {
            initPreData();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 初始化页面数据
        try {
            initData();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 初始化页面控制
        try {
            initEvents();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        // The activity leaves the ActivityManager registry before super.onDestroy.
        // RequestManager.cancelAll() then runs for every destroyed activity, and any failure there
        // is only printed.
        ActivityManager.getInstance().removeActivity(this);
        super.onDestroy();
        try {
            RequestManager.cancelAll();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts true and is cleared by the first startActivityOnce call; only onResume sets it back.
     */
    private boolean canLaunch = true;

    @Override
    protected void onResume() {
        super.onResume();
        canLaunch = true;
    }

    /**
     * A second call before this activity resumes is silently dropped. For example, two quick taps
     * start one activity, and taps after returning from it work again.
     */
    public void startActivityOnce(Intent intent, int requestCode) {
        if (canLaunch) {
            canLaunch = false;
            startActivityForResult(intent, requestCode);
        }
    }

    /*########################层叠认证的实现代码######################*/

    /**
     * 当参数0 时 表示本地无需验证，直接认证成功
     * 当参数1 时 表示服务器验证成功
     *
     * @param result
     */
    protected void onVerifyResult(int result){

    }


    /**
     * 检查权限，且进行验证操作
     * @param ctx
     */
    @SuppressLint("CheckResult")
    protected void checkPermissionsAndVerify(Context ctx) {
        // A flag that is missing from prefs is not "0", so it counts as needing validation.
        String employeevalidation = SharedPrefs.get("employeevalidation");
        String ordervalidation = SharedPrefs.get("ordervalidation");
        String consumablevalidation = SharedPrefs.get("consumablevalidation");
        // Only when all three flags are "0" does verification succeed locally, with result 0 and
        // no network call.
        if ("0".equalsIgnoreCase(employeevalidation) && "0".equalsIgnoreCase(ordervalidation) && "0".equalsIgnoreCase(consumablevalidation)) {
            AppState.verified = true;
            onVerifyResult(0);
            ToastUtil.show(ctx,getString(R.string.success));
        } else if(!"0".equalsIgnoreCase(consumablevalidation)){
            try {
                RxPermissions rxPermissions = new RxPermissions(BaseDjmActivity.this); // where this is an Activity or Fragment instance
                boolean granted = rxPermissions.isGranted(Manifest.permission.CAMERA);
                boolean granted2 = rxPermissions.isGranted(Manifest.permission.READ_EXTERNAL_STORAGE);
                boolean granted3 = rxPermissions.isGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                // The single & combines all three checks without short-circuiting; all three must
                // be granted to skip the explanation dialog.
                if (granted & granted2 & granted3 ) {
                    requestCameraPermissions();
                } else {
                    // 消息对话框
                    final ConfirmDialog.Builder builder = new ConfirmDialog.Builder(this);
                    final ConfirmDialog dialog = builder.create();
                    // 消息
                    builder.messageView.setText(BaseApplication.getInstance().getString(R.string.djm_permission_tips_text01));
                    // 确定提交
                    builder.confirmButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // 确定
                            dialog.dismiss();

                            requestCameraPermissions();
                        }
                    });
                    dialog.show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Reached only when the consumable flag is "0"; each boolean tells the server request
            // whether that check is wanted.
            requestPhoneVerification(ctx, !"0".equalsIgnoreCase(employeevalidation), !"0".equalsIgnoreCase(ordervalidation));
        }
    }


    @SuppressLint("CheckResult")
    private void requestCameraPermissions() {
        // requestEach emits one Permission per name, so the Consumer below runs up to three times.
        RxPermissions rxPermissions = new RxPermissions(BaseDjmActivity.this); // where this is an Activity or Fragment instance
        // 判断多个权限
        rxPermissions.requestEach(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .subscribe(new Consumer<Permission>() {
                    @Override
                    public void accept(Permission permission) throws Exception {
                        // Each granted permission tries to open the scanner, but startActivityOnce
                        // lets only the first through until this activity resumes.
                        if (permission.granted) {
                            // `permission.name` is granted !
                            Logger.debug(permission.name + " is granted.");

                            //开启二维码扫描
                            Intent intent = new Intent(BaseDjmActivity.this, WeChatCaptureActivity.class);
                            intent.putExtra("tip_string", getString(R.string.please_scan_order_QR_code));
                            // This writes the same "tip_string" key a second time, so the scanner
                            // receives the supplies prompt.
                            intent.putExtra("tip_string", getString(R.string.please_scan_supplies_QR_code));
                            intent.putExtra("isValidateNoScreen", true);
                            // Request code 16 is what onActivityResult sees when the scanner
                            // returns.
                            startActivityOnce(intent, 16);
                        } else if (permission.shouldShowRequestPermissionRationale) {
                            // Denied permission without ask never again
                            Logger.debug(permission.name + " is denied. More info should be provided.");
                        } else {
                            // Denied permission with ask never again
                            // Need to go to the settings
                            Logger.debug(permission.name + " is denied.");
                            ToastUtil.show(BaseDjmActivity.this, getString(R.string.please_open_camera_permission));
                        }
                    }
                });
    }

    /**
     * 请求身份验证
     *
     * @param context
     * @param employeevalidation  是否需要用户验证
     * @param ordervalidation  是否需要订单验证
     */
    private void requestPhoneVerification(final Context context, boolean employeevalidation, boolean ordervalidation) {
        // 获取设备唯一识别码
        String deviceId = SharedPrefs.get("device_id");
        // With no stored device ID, the method returns without a request, a toast or an
        // onVerifyResult call.
        if (TextUtils.isEmpty(deviceId)) return;

        // "-1" marks a check as not requested; when order validation is wanted, the fixed string
        // "1234" is sent as the order number.
        String uniqueNumber = employeevalidation ? SharedPrefs.get("unique_number") : "-1";
        String orderNumber = ordervalidation ? "1234" : "-1";
        String loginUrl = "https://api.example/Facility/newPhoneVerification";
        Logger.log("用户信息", "开始验证用户消息:");
        // The request body is the JSON form of MachineLoginString, filled with the user number,
        // order number, "-1", device ID and "0" in that order.
        String machineString = new Gson().toJson(new MachineLoginString(
                uniqueNumber,
                orderNumber,
                "-1",
                deviceId,
                "0"
        ));
        // This is an asynchronous POST with 20-second connect, read and write timeouts; the
        // callbacks below report the outcome.
        OkHttpUtils
                .postString()
                .url(loginUrl)
                .mediaType(MediaType.parse("application/json;charset=utf-8"))
                .content(machineString)
                .build()
                .readTimeOut(20000)
                .writeTimeOut(20000)
                .connTimeOut(20000)
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        try {
                            if(e.toString().equals("java.net.SocketException")) {
                            }
                            // Every network error shows the same generic error toast, and verified
                            // stays unchanged.
                            ToastUtil.show(context, getString(R.string.response_code_tips_ERROR));
                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }
                    }

                    @SuppressLint("LongLogTag")
                    @Override
                    public void onResponse(String response, int id) {
                        Logger.log("用户信息", "string:" + response);
                        try {
                            // If the JSON is malformed, or data is null on success, the outer
                            // catch takes over and shows the data-analysis failure toast.
                            GetMobileVericationResult resultList = new Gson().fromJson(response, GetMobileVericationResult.class);
                            if (resultList.isSuccess()) {
                                // verified is set once the data fields are read. An exception
                                // while reading them lands in the outer catch, not verified.
                                resultList.getData().getEmployeeMap();
                                // An order map means its remaining time and verification values
                                // are stored; without one, AppState is refreshed from the
                                // application context instead.
                                if (resultList.getData().getOrderMap() != null) {
                                    Logger.log("用户信息", "获取到的客户id:" + resultList.getData().getOrderMap().getClientid());
                                    SharedPrefs.put("remaining_time", resultList.getData().getOrderMap().getRemaintime());
                                    SharedPrefs.put("verification", resultList.getData().getOrderMap().getVerification());
                                } else {
                                    try {
                                        AppState.update(BaseApplication.getInstance().getApplicationContext());
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                if (resultList.getData().getConsumableMap() != null) {
                                    SharedPrefs.put("consumable_number", resultList.getData().getConsumableMap().getConsumablenumber());

                                    // 确定耗材编码
                                    try {
                                        // 获取数据
                                        GetMobileVericationResult2 resultList2 = new Gson().fromJson(response, GetMobileVericationResult2.class);
                                        if (resultList2.getData().getConsumableMap() != null) {
                                            SharedPrefs.put("consumable_number_code", resultList2.getData().getConsumableMap().getConsumabletypeNum());
                                        }
                                    } catch (JsonSyntaxException e2) {
                                        e2.printStackTrace();
                                    }

                                    // 确定操作方法
                                    try {
                                        // 获取数据
                                        GetMobileVericationResult3 resultList2 = new Gson().fromJson(response, GetMobileVericationResult3.class);
                                        if (resultList2.getData().getConsumableMap() != null) {
                                            SharedPrefs.put("consumable_number_handle", resultList2.getData().getConsumableMap().getConHandleTypeCode());
                                        }
                                    } catch (Exception e) {
                                        SharedPrefs.put("consumable_number_handle", "");
                                        e.printStackTrace();
                                    }
                                }
                                // Only reached if every read above finished without an escaping
                                // exception, so a partial parse never marks the app verified.
                                AppState.verified = true;
                                onVerifyResult(1);
                                ToastUtil.show(context, getString(R.string.success));
                            } else {
                                // On failure the server's own message is shown, and verified and
                                // onVerifyResult are left untouched.
                                ToastUtil.show(context, resultList.getMessages());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            ToastUtil.show(context, getString(R.string.response_code_tips_ON_DATA_ANALYSIS_FAIL));
                        }
                    }
                });
    }
    /*########################层叠认证的实现代码######################*/



    /**
     * 获取布局文件id
     *
     * @return
     */
    public abstract int getLayoutId();


    /**
     * 预处理初始化函数
     */
    public void initPreData() {

    }

    /**
     * 初始化数据接口。
     */
    public void initData() {

    }

    /**
     * Last of the three onCreate hooks, run after initData; empty by default.
     */
    public void initEvents() {

    }
}
