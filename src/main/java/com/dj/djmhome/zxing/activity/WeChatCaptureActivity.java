/*
 * Scans a QR code, live from the camera or from a gallery image, and routes the decoded text by
 * mode. With isLogin the text goes back to the caller in the codedContent extra. Otherwise it
 * starts a device check: queryDeviceVerification asks the server which checks a device code needs,
 * handleVerifyByDeviceCode saves them and then waits for a consumable scan, submits at once or
 * finishes, and submitDeviceVerification posts the result. With isValidateNoScreen the query is
 * skipped and submitEmployeeVerification posts the scan using settings saved in SharedPrefs.
 * Scanning stays stopped during each request and resumes when it fails or is rejected.
 */
package com.dj.djmhome.zxing.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.dj.djmhome.R;
import com.dj.djmhome.app.BaseApplication;
import com.dj.djmhome.ui.bean.GetMobileVericationResult;
import com.dj.djmhome.ui.bean.GetMobileVericationResult2;
import com.dj.djmhome.ui.bean.GetMobileVericationResult3;
import com.dj.djmhome.ui.choose.bean.DeviceAdminBean;
import com.dj.djmhome.ui.choose.bean.DeviceAdminRequest;
import com.dj.djmhome.ui.choose.bean.VerifyByDeviceCodeBean;
import com.dj.djmhome.zxing.client.android.AutoScannerView;
import com.dj.djmhome.zxing.client.android.BaseCaptureActivity;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.zxing.Result;
import com.zhy.http.okhttp.callback.StringCallback;

import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import okhttp3.Call;

import dialog.LoadingDialog;

import util.JsonParser;
import util.Logger;
import util.SharedPrefs;
import util.ToastUtil;

import network.ErrorCodeHandler;
import network.ErrorMessageHandler;
import network.HttpUtil;

import state.AppState;

import qrcode.QrDecoder;

public class WeChatCaptureActivity extends BaseCaptureActivity {

    private static final String TAG = WeChatCaptureActivity.class.getSimpleName();

    private SurfaceView previewView;
    private ProgressDialog progressDialog;
    private ImageButton captureButton;

    /**
     * MIME filter for the gallery pick, so the picker offers any image type.
     */
    private final String imageMimeType = "image/*";
    /**
     * Request code matched in onActivityResult; as a final field set to a constant, it can serve
     * as a switch case label.
     */
    private final int pickRequestCode = 0;

    /**
     * 是否进行员工验证
     */
    boolean employeeValidationRequired = false;
    /**
     * 是否进行工单验证
     */
    boolean orderValidationRequired = false;
    /**
     * 是否进行耗材验证
     */
    boolean consumableValidationRequired = false;

    /** 是否耗材扫描 */
    private boolean isConsumableScan;

    /** 仪器编号 */
    private String  deviceCode;

    /** 是否直接使用本地保存的仪器和验证配置进行验证 */
    private boolean validateNoScreen;
    /** 是否扫码登录 */
    private boolean loginMode;

    /**
     * Finishes without touching the result; the public View parameter fits a layout click handler.
     */
    public void onBack(View view) {
        finish();
    }

    /**
     * Keeps the screen on and full screen while scanning, wires the gallery button, then reads
     * optional extras that decide how decoded text is handled later.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.djm_capture);
        previewView = (SurfaceView) findViewById(R.id.preview_view);
        captureButton = (ImageButton) findViewById(R.id.capture_imgBtn);

        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Storage permission is checked against the package's granted state before opening
                // the picker; when it is missing the user gets a dialog leading to app settings
                // instead of a runtime request.
                int permission = getPackageManager().checkPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        getPackageName());
                if (permission == PackageManager.PERMISSION_GRANTED) {
                    Intent innerIntent = new Intent();
                    innerIntent.setAction(Intent.ACTION_PICK);
                    innerIntent.setType(imageMimeType);
                    startActivityForResult(innerIntent, pickRequestCode);
                } else {
                    showStoragePermissionDialog();
                }

            }
        });

        // tip_string, when present, replaces the scanner overlay's hint text;
        // handleVerifyByDeviceCode can replace it again when a consumable scan is requested.
        Intent intent = getIntent();
        if (intent.hasExtra("tip_string")) {
            String tipString = intent.getStringExtra("tip_string");
            AutoScannerView tipView = (AutoScannerView) findViewById(R.id.autoscanner_view);
            tipView.setTipText(tipString);
        }
        // Both flags default to false when their extras are absent; they are read once here and
        // never changed afterwards.
        if(intent.hasExtra("isValidateNoScreen")){
            validateNoScreen = intent.getBooleanExtra("isValidateNoScreen", false);
        }
        loginMode = intent.getBooleanExtra("isLogin" , false);
    }

    /**
     * OK leads to this app's system settings page through the base class helper; cancelling only
     * closes the dialog.
     */
    private void showStoragePermissionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.app_name));
        builder.setMessage(getString(R.string.storage_permissions_not_opened));
        builder.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                BaseCaptureActivity.openAppDetailSettings(getApplicationContext(), getPackageName());
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Only a successful pick with pickRequestCode starts decoding; cancelled picks and other
     * request codes do nothing. Live decoding is switched off and a spinner that neither touch nor
     * back can dismiss is shown before the background thread starts; resultHandler dismisses it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (resultCode) {
            case RESULT_OK:
                switch (requestCode) {
                    case pickRequestCode:
                        progressDialog = new ProgressDialog(this);
                        progressDialog.setIndeterminate(true);
                        progressDialog.setCanceledOnTouchOutside(false);
                        progressDialog.setCancelable(false);
                        progressDialog.show();
                        setDecodingEnabled(false);
                        new ImageDecodeThread(intent).start();
                        break;
                }
                break;
        }
    }

    /**
     * Entry point for a live camera decode. The text is routed in this order: login mode returns
     * it, no-screen mode submits it at once, a pending consumable scan sends it as the product id
     * with the stored deviceCode, and otherwise it is queried as a device code. resultHandler
     * repeats this routing for gallery images, so both must change together.
     */
    @Override
    public void handleDecodeResult(Result rawResult, Bitmap barcode, float scaleFactor) {
        configureScanner(false, false);
        if(loginMode){
            Intent intent = getIntent();
            // getIntent() is reused as the result data, so the launching intent's own extras go
            // back to the caller along with codedContent.
            intent.putExtra("codedContent", rawResult.getText());
            setResult(RESULT_OK, intent);
            WeChatCaptureActivity.this.finish();
        }else {
            if (validateNoScreen) {
                submitEmployeeVerification(rawResult.getText());
            } else if (isConsumableScan) {
                submitDeviceVerification(rawResult.getText());
            } else {
                queryDeviceVerification(rawResult.getText());
            }
        }
    }

    @Override
    public SurfaceView getPreviewView() {
        return previewView == null ? (SurfaceView) findViewById(R.id.preview_view) : previewView;
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that builds the activity, the main
     * thread, so the decode thread posts here to reach the UI. what 1 carries the decoded text,
     * which may be null; what 0 means loading or decoding threw.
     */
    @SuppressLint("HandlerLeak")
    private final Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // progressDialog is created in onActivityResult before the decode thread starts, so it
            // is set by the time any message arrives.
            progressDialog.dismiss();
            if (msg.what == 1) {
                // A null result becomes empty, so an image with no readable code takes the
                // not-recognized branch and decoding is switched back on.
                String result = msg.obj != null ? (String) msg.obj : "";
                if (!TextUtils.isEmpty(result)) {
                    if(loginMode){
                        Intent intent = getIntent();
                        intent.putExtra("codedContent", result);
                        setResult(RESULT_OK, intent);
                        WeChatCaptureActivity.this.finish();
                    }else{
                        if (validateNoScreen) {
                            submitEmployeeVerification(result);
                        } else if (isConsumableScan) {
                            submitDeviceVerification(result);
                        } else {
                            queryDeviceVerification(result);
                        }
                    }
                } else {
                    setDecodingEnabled(true);
                    ToastUtil.show(WeChatCaptureActivity.this, getString(R.string.QR_code_not_recognized));
                }
            } else {
                // Message 0 from a failed load or decode re-enables live decoding and reports the
                // album as not accessible.
                setDecodingEnabled(true);
                ToastUtil.show(WeChatCaptureActivity.this, getString(R.string.album_access_denied));
            }
        }
    };

    /**
     * Reads the picked image by its content Uri through the application's ContentResolver and
     * decodes it off the main thread, handing the outcome to resultHandler as a Message.
     */
    class ImageDecodeThread extends Thread {

        private Intent intent;
        private Bitmap bitmap;

        public ImageDecodeThread(Intent intent) {
            this.intent = intent;
        }

        @Override
        public void run() {
            super.run();
            try {
                bitmap = MediaStore.Images.Media.getBitmap(BaseApplication.getInstance().getContentResolver(), intent.getData());
                String qr = QrDecoder.decode(bitmap);
                Message message = new Message();
                message.what = 1;
                message.obj = qr;
                resultHandler.sendMessage(message);
            } catch (Exception e) {
                // Any exception from loading or decoding is reported as message 0; a delay of 0
                // posts it at once.
                resultHandler.sendEmptyMessageDelayed(0, 0);
            }
        }
    }

    /***
     * 1. 提交设备验证
     * @param productId 扫描到的耗材二维码内容，不需要耗材验证时为 -1
     */
    private void submitDeviceVerification(String productId) {
        // Posts the device code stored by queryDeviceVerification with the given product id. The
        // operator id is the saved unique_number only when the device query required an employee
        // check, otherwise "-1".
        this.stopScanning();
        LoadingDialog.show(this, "");
        String operatorId = this.employeeValidationRequired ? SharedPrefs.get("unique_number") : "-1";
        // The guard closes the loader and restarts scanning before returning, so the screen stays
        // usable after the toast.
        if (TextUtils.isEmpty(this.deviceCode)) {
            ToastUtil.show(WeChatCaptureActivity.this, getString(R.string.The_device_not_connet));
            LoadingDialog.dismiss();
            this.resumeScanning();
            return;
        }
        String orderId = this.orderValidationRequired ? "1234" : "-1";
        // The language code maps to "0" for Chinese and "1" for anything else; for example a zh_TW
        // locale sends "0" and en_US sends "1".
        String locate = Locale.getDefault().getLanguage().equalsIgnoreCase("zh") ? "0" : "1";
        String jsonData = new Gson().toJson(new DeviceAdminRequest(this.deviceCode, operatorId, orderId, productId, locate));
        HttpUtil.postJson("http://api.example/Facility/newPhoneVerification", jsonData, new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                // A timeout shows code -2 and any other transport failure -3; both close the
                // loader and return to scanning.
                if (e instanceof SocketTimeoutException) {
                    ErrorCodeHandler.show(WeChatCaptureActivity.this, -2); //timeout
                } else {
                    ErrorCodeHandler.show(WeChatCaptureActivity.this, -3); //network error
                }
                LoadingDialog.dismiss();
                resumeScanning();
            }

            @Override
            public void onResponse(String response, int id) {
                LoadingDialog.dismiss();
                // doResume is cleared only when the server reports success, so a null parse, a
                // rejection or a thrown exception all lead back to scanning.
                boolean doResume = true; //scan
                try {
                    DeviceAdminBean adminBean = JsonParser.fromJson(response, DeviceAdminBean.class);
                    if (adminBean != null) {
                        if (adminBean.isSuccess()) {
                            doResume = false; //stop
                            ToastUtil.show(WeChatCaptureActivity.this, getString(R.string.validate_success_tip));
                            // Success closes the screen without a result code, unlike
                            // submitEmployeeVerification, which sets 17.
                            WeChatCaptureActivity.this.finish();
                        } else {
                            ToastUtil.show(WeChatCaptureActivity.this, adminBean.getMessages());
                        }
                    } else {
                        // Code -4 is shown when the parser returns null, and -5 when parsing or
                        // handling throws.
                        ErrorCodeHandler.show(WeChatCaptureActivity.this, -4);
                    }
                } catch (Exception ignore) {
                    ErrorCodeHandler.show(WeChatCaptureActivity.this, -5);
                    ignore.printStackTrace();
                }
                if (doResume) {
                    resumeScanning();
                }
            }
        });
    }

    /***
     * 2. 提交员工验证，使用本地保存的仪器编号和验证配置
     * @param productId 扫描二维码
     */
    private void submitEmployeeVerification(String productId) {
        // Used when isValidateNoScreen is set: no device query is made, and the request is built
        // from the saved device_id and the employeevalidation and ordervalidation values that
        // handleVerifyByDeviceCode stores. The scanned text is sent as the product id.
        this.stopScanning();
        LoadingDialog.show(this, "");
        String returnmag = SharedPrefs.get("employeevalidation");
        String orderId = SharedPrefs.get("ordervalidation");
        // A stored "0", compared ignoring case, turns a check off and sends "-1"; any other stored
        // value sends the saved unique_number as operator and "1234" as order. For example
        // employeevalidation "0" and ordervalidation "1" give operator "-1" and order "1234".
        String operatorId = "0".equalsIgnoreCase(returnmag) ? "-1" : SharedPrefs.get("unique_number");
        orderId = "0".equalsIgnoreCase(orderId) ? "-1" : "1234";
        String deviceCode = SharedPrefs.get("device_id");
        if (TextUtils.isEmpty(deviceCode)) {
            ToastUtil.show(this, getString(R.string.The_device_not_connet));
            LoadingDialog.dismiss();
            this.resumeScanning();
            return;
        }
        String locate = Locale.getDefault().getLanguage().equalsIgnoreCase("zh") ? "0" : "1";
        String jsonData = new Gson().toJson(new DeviceAdminRequest(deviceCode, operatorId, orderId, productId, locate));
        Logger.debug("deviceId   ---------" + deviceCode);
        Logger.debug("operatorId   -------" + operatorId);
        Logger.debug("orderId   ----------" + orderId);
        Logger.debug("productId   --------" + productId);
        Logger.debug("locale   -----------" + locate);
        HttpUtil.postJson("http://api.example/Facility/newPhoneVerification", jsonData, new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                Logger.log("test", "newPostPhoneVerificationUrl   ------ onError。。。。。。");
                if (e instanceof SocketTimeoutException) {
                    ErrorCodeHandler.show(WeChatCaptureActivity.this, -2); //timeout
                } else {
                    ErrorCodeHandler.show(WeChatCaptureActivity.this, -3); //network error
                }
                LoadingDialog.dismiss();
                resumeScanning();
            }

            @Override
            public void onResponse(String response, int id) {
                Logger.log("验证 ----------", "工号订单号耗材验证结果:" + response);
                LoadingDialog.dismiss();
                boolean doResume = true; //scan
                try {
                    Gson gson = new Gson();
                    // Gson is used directly here; a null body, or a successful reply without data,
                    // throws inside the try and ends in code -5 with scanning resumed.
                    GetMobileVericationResult getMobileVericationResult = gson.fromJson(response, GetMobileVericationResult.class);
                    if (getMobileVericationResult.isSuccess()) {
                        doResume = false; //stop
                        getMobileVericationResult.getData().getEmployeeMap();

                        // Order info, when present, caches remaining time and verification;
                        // without it AppState.update refreshes state instead, and a failure there
                        // is only logged so the success path still completes.
                        if (getMobileVericationResult.getData().getOrderMap() != null) {
                            SharedPrefs.put("remaining_time", getMobileVericationResult.getData().getOrderMap().getRemaintime());
                            SharedPrefs.put("verification", getMobileVericationResult.getData().getOrderMap().getVerification());
                        } else {
                            try {
                                AppState.update(getApplicationContext());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // Consumable info saves the consumable number, then the same response is
                        // parsed twice more into the Result2 and Result3 shapes for the type
                        // number and handle type code. Each extra parse has its own try, so one
                        // failing leaves the others saved; a failed Result3 read clears
                        // consumable_number_handle. Exceptions other than JsonSyntaxException in
                        // the Result2 step reach the outer catch.
                        if (getMobileVericationResult.getData().getConsumableMap() != null) {
                            SharedPrefs.put("consumable_number", getMobileVericationResult.getData().getConsumableMap().getConsumablenumber());
                            try {
                                //保存耗材编码
                                GetMobileVericationResult2 getMobileVericationResult2 = gson.fromJson(response, GetMobileVericationResult2.class);
                                if (getMobileVericationResult2.getData().getConsumableMap() != null) {
                                    SharedPrefs.put("consumable_number_code", getMobileVericationResult2.getData().getConsumableMap().getConsumabletypeNum());
                                }
                            } catch (JsonSyntaxException e) {
                                e.printStackTrace();
                            }
                            try {
                                //保存耗材分配编码
                                GetMobileVericationResult3 getMobileVericationResult3 = gson.fromJson(response, GetMobileVericationResult3.class);
                                if (getMobileVericationResult3.getData().getConsumableMap() != null) {
                                    SharedPrefs.put("consumable_number_handle", getMobileVericationResult3.getData().getConsumableMap().getConHandleTypeCode());
                                }
                            } catch (Exception e) {
                                //清空耗材分配编码
                                SharedPrefs.put("consumable_number_handle","");
                                e.printStackTrace();
                            }
                        }
                        // Marks the app state verified, returns result code 17 to the caller and
                        // closes the screen.
                        AppState.verified = true;
                        WeChatCaptureActivity.this.setResult(17);
                        ToastUtil.show(WeChatCaptureActivity.this, getString(R.string.success));
                        WeChatCaptureActivity.this.finish();
                    } else {
                        ToastUtil.show(WeChatCaptureActivity.this, getMobileVericationResult.getMessages());
                    }
                } catch (Exception ignore) {
                    ErrorCodeHandler.show(WeChatCaptureActivity.this, -5);
                    doResume = true;
                    ignore.printStackTrace();
                }
                if (doResume) {
                    resumeScanning();
                }
            }
        });
    }

    /***
     * ***
     * 解析扫描后的数据
     *
     * @param bean 仪器的验证配置
     */
    private void handleVerifyByDeviceCode(VerifyByDeviceCodeBean bean) {
        // Stores the three flags exactly as the server sent them, two of which
        // submitEmployeeVerification reads later, then sets the in-memory flags for values equal
        // to "1" ignoring case. The flags are only ever set to true here, never cleared.
        VerifyByDeviceCodeBean.VerifyByDeviceCodeData data = bean.getData();
        SharedPrefs.put("employeevalidation", data.getEmployeevalidation());
        SharedPrefs.put("ordervalidation", data.getOrdervalidation());
        SharedPrefs.put("consumablevalidation", data.getConsumablevalidation());
        if ("1".equalsIgnoreCase(data.getEmployeevalidation())) {
            employeeValidationRequired = true;
        }
        if ("1".equalsIgnoreCase(data.getOrdervalidation())) {
            orderValidationRequired = true;
        }
        if ("1".equalsIgnoreCase(data.getConsumablevalidation())) {
            consumableValidationRequired = true;
        }

        // A consumable check swaps the hint, sets isConsumableScan so the next decode goes to
        // submitDeviceVerification, and resumes scanning; employee or order checks alone submit at
        // once with "-1" as product; no checks shows a toast and closes. For example flags "0",
        // "1", "0" submit with operator "-1" and order "1234".
        if (consumableValidationRequired) {
            AutoScannerView tipView = (AutoScannerView) findViewById(R.id.autoscanner_view);
            tipView.setTipText(getString(R.string.please_scan_supplies_QR_code));
            this.isConsumableScan = true;
            this.resumeScanning();
        } else if (employeeValidationRequired || orderValidationRequired) {
            this.submitDeviceVerification("-1");
        } else {
            ToastUtil.show(WeChatCaptureActivity.this, getString(R.string.the_instrument_can_be_used_directly));
            this.finish();
        }
    }

    /***
     * ***
     * 1. 首先根据deviceCode查询这台仪器需要哪几项验证
     *
     * @param deviceCode 设备编码
     */
    private void queryDeviceVerification(String deviceCode) {
        // deviceCode is stored before the empty check, so an empty scan still replaces an earlier
        // code.
        this.deviceCode = deviceCode;
        this.stopScanning();
        LoadingDialog.show(this, "");
        if (TextUtils.isEmpty(deviceCode)) {
            ToastUtil.show(WeChatCaptureActivity.this, getString(R.string.The_device_not_connet));
            LoadingDialog.dismiss();
            this.resumeScanning();
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("deviceCode", deviceCode);
        // Sends deviceCode as a single form field; the reply says which checks the device needs.
        HttpUtil.postForm("http://api.example/record/queryVerifyByDeviceCode", params, new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                if (e instanceof SocketTimeoutException) {
                    ErrorCodeHandler.show(WeChatCaptureActivity.this, -2); //timeout
                } else {
                    ErrorCodeHandler.show(WeChatCaptureActivity.this, -3); //network error
                }
                LoadingDialog.dismiss();
                resumeScanning();
            }

            @Override
            public void onResponse(String response, int id) {
                LoadingDialog.dismiss();
                Logger.log("VERIFICATION_DEVICE_ID", "response:" + response);
                boolean doResume = true; //scan
                try {
                    VerifyByDeviceCodeBean adminBean = JsonParser.fromJson(response, VerifyByDeviceCodeBean.class);
                    if (adminBean != null) {
                        // Only a success with data hands control to handleVerifyByDeviceCode,
                        // which sets the next scanning state itself, so doResume is cleared; a
                        // rejection shows the server's message only when one is present, then
                        // resumes.
                        if (adminBean.isSuccess() && adminBean.getData() != null) {
                            doResume = false; //stop
                            handleVerifyByDeviceCode(adminBean);
                        } else {
                            if (adminBean.getMessages() != null) {
                                ErrorMessageHandler.show(WeChatCaptureActivity.this, adminBean.getMessages());
                            }
                        }
                    } else {
                        // Code -4 marks a null parse; -5 below covers any exception while parsing
                        // or handling, including one thrown inside handleVerifyByDeviceCode.
                        ErrorCodeHandler.show(WeChatCaptureActivity.this, -4);
                    }
                } catch (Exception ignore) {
                    ErrorCodeHandler.show(WeChatCaptureActivity.this, -5);
                    ignore.printStackTrace();
                }
                if (doResume) {
                    resumeScanning();
                }
            }
        });
    }
}
