package com.dj.djmhome.time;

import static com.dj.djmhome.TestSupport.advance;
import static com.dj.djmhome.TestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.dj.djmhome.R;
import com.dj.djmhome.stub.BackendServer;
import com.dj.djmhome.stub.device.DeviceStandIn;
import com.dj.djmhome.ui.ls02.activity.DjmLs02MainActivity;
import com.dj.djmhome.zxing.activity.WeChatCaptureActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;

import util.SharedPrefs;

/** The LS02 screen (no quota) connected to its device stand-in, the backend, and the QR camera. */
public abstract class Ls02Session {

    protected BackendServer server;
    protected DeviceStandIn device;
    protected DjmLs02MainActivity screen;
    protected String id;

    @Before
    public void openScreen() throws Exception {
        server = BackendServer.start();
        grant(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        device = DeviceStandIn.install("LS02");
        SharedPrefs.put("device_code", "LS02");
        screen = Robolectric.buildActivity(DjmLs02MainActivity.class).setup().get();
        waitFor(device::isConnected);
        advance(1600);
        id = SharedPrefs.get("device_id");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    static void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    /** The device's verification configuration, as the app keeps it (the code reads it as its input). */
    static void checks(String employee, String order, String consumable) {
        SharedPrefs.put("employeevalidation", employee);
        SharedPrefs.put("ordervalidation", order);
        SharedPrefs.put("consumablevalidation", consumable);
    }

    private static long lastPress;

    /** Waits until a second has passed since the last press: ClickGuard drops a faster tap by the wall clock. */
    static void pastClickGuard() throws InterruptedException {
        Thread.sleep(Math.max(0, lastPress + 1050 - System.currentTimeMillis()));
        advance(1100);
        lastPress = System.currentTimeMillis();
    }

    void pressStart() throws InterruptedException {
        pastClickGuard();
        screen.findViewById(R.id.djm_ls02_operation_iv_start).performClick();
        advance(10);
    }

    void waitForTime(String shown) throws Exception {
        waitFor(() -> shown.contentEquals(screen.tvTime.getText()));
    }

    /** Presses start with camera and storage allowed and opens the scanner the screen starts for request 16. */
    WeChatCaptureActivity openScanner() throws InterruptedException {
        grant(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        pressStart();
        ShadowActivity.IntentForResult started = scannerStarted();
        if (started == null || started.requestCode != 16) {
            throw new AssertionError("no scanner for request 16");
        }
        scannerIntent = started.intent;
        return Robolectric.buildActivity(WeChatCaptureActivity.class, started.intent).setup().get();
    }

    Intent scannerIntent;

    /** The next scanner the screen started, passing over other screens (the permission request). */
    ShadowActivity.IntentForResult scannerStarted() {
        for (ShadowActivity.IntentForResult s; (s = shadowOf(screen).getNextStartedActivityForResult()) != null; ) {
            if (WeChatCaptureActivity.class.getName().equals(s.intent.getComponent() == null ? null : s.intent.getComponent().getClassName())) {
                return s;
            }
        }
        return null;
    }

    /** The preview surface comes up (the SurfaceHolder callbacks), so the scanner opens the camera. */
    static Camera camera(WeChatCaptureActivity scan) {
        SurfaceView preview = scan.findViewById(R.id.preview_view);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        return ReflectionHelpers.getField(scan, "camera");
    }

    /** One preview frame (NV21) showing a QR code of this text, fed through the camera's preview callback. */
    static void show(Camera camera, String text) throws Exception {
        Camera.Size size = camera.getParameters().getPreviewSize();
        int w = size.width, h = size.height, side = Math.min(w, h) * 3 / 4;
        BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        byte[] nv21 = new byte[w * h * 3 / 2];
        Arrays.fill(nv21, (byte) 0xFF);
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) {
                if (qr.get(x, y)) {
                    nv21[(y + (h - side) / 2) * w + x + (w - side) / 2] = 0;
                }
            }
        }
        shadowOf(camera).invokePreviewCallback(nv21);
    }
}
