package com.dj.djmhome.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import com.dj.djmhome.R;
import com.dj.djmhome.app.BaseApplication;
import com.dj.djmhome.bluetooth.BleClient;
import com.google.gson.Gson;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import util.Logger;
import util.ToastUtil;

/**
 * Device firmware (MCU) update: asks the backend for the latest firmware of the device, offers it
 * when it is newer than the device's, downloads it and sends it to the device over BLE with
 * YModem (YModemUtil builds the packets; the LS02 variant included).
 * <p>
 * Request: POST form {@code https://api.example/openapi/device/getMcuVersion} with
 * {@code devicecode}, {@code version} (the device's, "0.0" when unknown) and {@code filename}.
 * Reply: {@code {"code":"0","msg":"","data":{"version":"1.3","url":"<absolute link to the file>",
 * "updateTime":"2024-01-01"}}}; no data, or a version that is not newer, means no update.
 * <p>
 * Transfer (control bytes C = 0x43, ACK = 0x06, NAK = 0x15, CAN = 0x18; a notification that holds
 * "UPGR" counts as C while waiting for the device): hello → C → block 0 → ACK, C → blocks 1..n,
 * each ACK (NAK resends) → EOT → NAK → EOT → ACK, C → end block → ACK. Blocks carry 128 bytes.
 */
public class UpdateMcuUtil {

    private static final String TAG = "UpdateMcuUtil";
    private static final String VERSION_URL = "https://api.example/openapi/device/getMcuVersion";

    private static final byte C = 0x43;
    private static final byte ACK = 0x06;
    private static final byte NAK = 0x15;
    private static final byte CAN = 0x18;

    private static final int BLOCK_SIZE = 128;
    /** Without an answer from the device for this long the transfer fails. */
    private static final long REPLY_TIMEOUT = 10000L;

    private static final int IDLE = 0;
    private static final int WAIT_HELLO = 1;
    private static final int WAIT_BLOCK0_ACK = 2;
    private static final int WAIT_DATA_C = 3;
    private static final int WAIT_DATA_ACK = 4;
    private static final int WAIT_EOT_ACK = 5;
    private static final int WAIT_END_C = 6;
    private static final int WAIT_END_ACK = 7;

    private static UpdateMcuUtil instance;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private Activity activity;
    private BleClient bleClient;
    private String fileName;
    private boolean showUi;
    private ProgressDialog progressDialog;

    private int state = IDLE;
    private byte[] firmware;
    private String updateTime;
    private int blockCount;
    private int blockIndex;
    private byte[] lastPacket;

    public static synchronized UpdateMcuUtil getInstance() {
        if (instance == null) {
            instance = new UpdateMcuUtil();
        }
        return instance;
    }

    /**
     * @param activity   the screen that shows the offer and the progress
     * @param deviceCode the device's code, e.g. "LS02"
     * @param version    the device's firmware version, "0.0" when unknown
     * @param bleClient  the link to the device
     * @param fileName   the name the file is sent under, e.g. "MAJOR.bin"
     * @param showUi     true to ask before updating and to show progress and results
     */
    public void request(final Activity activity, String deviceCode, final String version, BleClient bleClient,
                        String fileName, boolean showUi) {
        if (state != IDLE) {
            return;
        }
        this.activity = activity;
        this.bleClient = bleClient;
        this.fileName = fileName;
        this.showUi = showUi;
        OkHttpUtils.post().url(VERSION_URL)
                .addParams("devicecode", deviceCode)
                .addParams("version", version)
                .addParams("filename", fileName)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        Logger.log(TAG, "check failed: " + e);
                        toast(R.string.strToastCheckUpgradeError);
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        Logger.log(TAG, "check: " + response);
                        try {
                            McuVersionBean bean = new Gson().fromJson(response, McuVersionBean.class);
                            if ("0".equals(bean.code) && bean.data != null && bean.data.url != null
                                    && Double.parseDouble(bean.data.version) > parseVersion(version)) {
                                offer(bean.data);
                            } else {
                                toast(R.string.strToastYourAreTheLatestVersion);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            toast(R.string.strToastCheckUpgradeError);
                        }
                    }
                });
    }

    private static double parseVersion(String version) {
        try {
            return Double.parseDouble(version);
        } catch (Exception e) {
            return 0;
        }
    }

    private void offer(final McuVersion version) {
        if (!showUi) {
            download(version);
            return;
        }
        if (activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.djm_tips)
                .setMessage(activity.getString(R.string.djm_new_mcu_tips_content, version.version))
                .setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        download(version);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /** Fetches the file into the cache folder, then starts the transfer. */
    private void download(final McuVersion version) {
        state = WAIT_HELLO;
        updateTime = version.updateTime != null ? version.updateTime
                : new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        showProgress();
        final File file = new File(activity.getCacheDir(), fileName);
        OkHttpUtils.getInstance().getOkHttpClient().newCall(new Request.Builder().url(version.url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.log(TAG, "download failed: " + e);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailed("download failed");
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                boolean saved = false;
                try {
                    if (response.isSuccessful() && response.body() != null) {
                        FileOutputStream out = new FileOutputStream(file);
                        out.write(response.body().bytes());
                        out.close();
                        saved = true;
                    }
                } finally {
                    response.close();
                }
                final boolean ok = saved;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (ok) {
                            startTransfer(file);
                        } else {
                            listener.onFailed("download failed");
                        }
                    }
                });
            }
        });
    }

    private void startTransfer(File file) {
        try {
            InputStream in = YModemUtil.getInputStream(activity, file.getAbsolutePath());
            byte[] buffer = new byte[(int) file.length()];
            int read = 0;
            while (read < buffer.length) {
                int n = in.read(buffer, read, buffer.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            in.close();
            firmware = Arrays.copyOf(buffer, read);
        } catch (IOException e) {
            e.printStackTrace();
            listener.onFailed("file unreadable");
            return;
        }
        blockCount = (firmware.length + BLOCK_SIZE - 1) / BLOCK_SIZE;
        // The LS02 end frames carry the number after the last data block.
        BaseApplication.endBlockNumber = blockCount + 1;
        blockIndex = 0;
        state = WAIT_HELLO;
        Logger.log(TAG, "send hello, " + firmware.length + " bytes in " + blockCount + " blocks");
        send(YModemUtil.getYModemHello());
    }

    /** Every notification of the device screen comes here; only a running transfer reads it. */
    public void onDataReceivedFromBLE(byte[] data) {
        if (state == IDLE || firmware == null || data == null || data.length == 0) {
            return;
        }
        // Ordinary device frames (55 AA ...) are not transfer replies.
        if (data.length >= 2 && data[0] == 0x55 && data[1] == (byte) 0xAA) {
            return;
        }
        if (new String(data).contains("UPGR")) {
            if (state == WAIT_HELLO) {
                sendBlock0();
            }
            return;
        }
        for (byte b : data) {
            if (state == IDLE) {
                return;
            }
            onControlByte(b);
        }
    }

    private void onControlByte(byte b) {
        if (b == CAN) {
            listener.onFailed("cancelled by the device");
            return;
        }
        switch (state) {
            case WAIT_HELLO:
                if (b == C) {
                    sendBlock0();
                }
                break;
            case WAIT_BLOCK0_ACK:
                if (b == ACK) {
                    state = WAIT_DATA_C;
                } else if (b == NAK) {
                    listener.onReSend();
                }
                break;
            case WAIT_DATA_C:
                if (b == C) {
                    blockIndex = 1;
                    sendNextBlock();
                }
                break;
            case WAIT_DATA_ACK:
                if (b == ACK) {
                    listener.onProgress(blockIndex, blockCount);
                    blockIndex++;
                    sendNextBlock();
                } else if (b == NAK) {
                    listener.onReSend();
                }
                break;
            case WAIT_EOT_ACK:
                if (b == ACK) {
                    state = WAIT_END_C;
                } else if (b == NAK) {
                    listener.onReSend();
                }
                break;
            case WAIT_END_C:
                if (b == C) {
                    try {
                        state = WAIT_END_ACK;
                        send(YModemUtil.getEnd());
                    } catch (IOException e) {
                        listener.onFailed(e.toString());
                    }
                }
                break;
            case WAIT_END_ACK:
                if (b == ACK) {
                    listener.onSuccess();
                } else if (b == NAK) {
                    listener.onReSend();
                }
                break;
            default:
                break;
        }
    }

    private void sendBlock0() {
        try {
            state = WAIT_BLOCK0_ACK;
            send(YModemUtil.getFileNamePackage(fileName, firmware.length, updateTime));
        } catch (IOException e) {
            listener.onFailed(e.toString());
        }
    }

    /** Block blockIndex (1-based), or EOT once every block is acknowledged. */
    private void sendNextBlock() {
        if (blockIndex > blockCount) {
            state = WAIT_EOT_ACK;
            send(YModemUtil.getEOT());
            return;
        }
        int offset = (blockIndex - 1) * BLOCK_SIZE;
        int length = Math.min(BLOCK_SIZE, firmware.length - offset);
        byte[] block = new byte[BLOCK_SIZE];
        System.arraycopy(firmware, offset, block, 0, length);
        try {
            state = WAIT_DATA_ACK;
            send(YModemUtil.getDataPackage(block, length, (byte) blockIndex));
        } catch (IOException e) {
            listener.onFailed(e.toString());
        }
    }

    private void send(byte[] packet) {
        lastPacket = packet;
        handler.removeCallbacks(timeout);
        handler.postDelayed(timeout, REPLY_TIMEOUT);
        listener.onDataReady(packet);
    }

    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            if (state != IDLE) {
                listener.onFailed("no reply from the device");
            }
        }
    };

    private void finish() {
        handler.removeCallbacks(timeout);
        state = IDLE;
        firmware = null;
        lastPacket = null;
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            progressDialog = null;
        }
    }

    private void showProgress() {
        if (!showUi || activity.isFinishing()) {
            return;
        }
        progressDialog = new ProgressDialog(activity);
        progressDialog.setTitle(R.string.update);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(false);
        progressDialog.setMax(100);
        progressDialog.show();
    }

    private void toast(int resId) {
        if (showUi && activity != null) {
            ToastUtil.show(activity, activity.getString(resId));
        }
    }

    private final YModemListener listener = new YModemListener() {
        @Override
        public void onProgress(int current, int length) {
            if (progressDialog != null) {
                progressDialog.setMax(length);
                progressDialog.setProgress(current);
            }
        }

        @Override
        public void onSuccess() {
            Logger.log(TAG, "update done");
            finish();
            toast(R.string.success);
        }

        @Override
        public void onReSend() {
            Logger.log(TAG, "resend");
            send(lastPacket);
        }

        @Override
        public void onDataReady(byte[] data) {
            bleClient.writeData(data);
        }

        @Override
        public void onFailed(String msg) {
            Logger.log(TAG, "update failed: " + msg);
            finish();
            onShowExceptionDialog();
        }

        @Override
        public void onShowExceptionDialog() {
            if (!showUi || activity == null || activity.isFinishing()) {
                return;
            }
            try {
                new AlertDialog.Builder(activity)
                        .setTitle(R.string.djm_tips)
                        .setMessage(R.string.response_code_tips_UPDATEFAILED)
                        .setPositiveButton(R.string.ok, null)
                        .show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /** Reply of getMcuVersion. */
    static class McuVersionBean {
        String code;
        String msg;
        McuVersion data;
    }

    /** The latest firmware: its version, its download link and its date. */
    static class McuVersion {
        String version;
        String url;
        String updateTime;
    }
}
