package com.dj.djmhome;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.concurrent.Callable;

import com.dj.djmhome.stub.device.DeviceStandIn;

import util.ClickGuard;
import util.HexUtil;
import util.SharedPrefs;

/** Waiting for the app's work on the main looper, and following the screens it opens. */
public final class TestSupport {

    private TestSupport() {
    }

    /**
     * Before a device screen opens: the Bluetooth permissions granted, the device's verification
     * checks all off (the configuration the app keeps from /record/queryVerifyByDeviceCode, so
     * start with no time left grants the screen's default time), and the app's double-tap guard
     * cleared (a static that outlives an earlier test).
     */
    public static void deviceScreenSetUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        for (String check : new String[]{"employeevalidation", "ordervalidation", "consumablevalidation"}) {
            SharedPrefs.put(check, "0");
        }
        ReflectionHelpers.setStaticField(ClickGuard.class, "lastClickTime", 0L);
    }

    /** Runs the main looper until the condition holds; real HTTP replies arrive meanwhile. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in 10 s");
            }
            Thread.sleep(10);
        }
    }

    /** Moves the app's clock on, running what falls due. */
    /**
     * Waits until no thread is left in a screen's code (each write to the device goes out on a
     * thread of its own, in no set order), then lets the device's answers in.
     */
    public static void waitForWriters() throws Exception {
        waitFor(() -> Thread.getAllStackTraces().entrySet().stream().noneMatch(t -> t.getKey() != Thread.currentThread()
                && Arrays.stream(t.getValue()).anyMatch(f -> f.getClassName().startsWith("com.dj.djmhome.ui."))));
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }

    public static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Waits for a toast with this text. */
    public static void waitForToast(final String text) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    /**
     * Points the app at a server on this machine that takes each request and never answers, until
     * closed; closing points the app back where it was.
     */
    public static AutoCloseable silentServer() throws IOException {
        final String live = System.getProperty("djm.server");
        final ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        System.setProperty("djm.server", "http://127.0.0.1:" + socket.getLocalPort());
        return () -> {
            if (live == null) {
                System.clearProperty("djm.server");
            } else {
                System.setProperty("djm.server", live);
            }
            socket.close();
        };
    }

    /** Waits out the app's 8 s request timeout (a silentServer's request) for the toast that tells of it. */
    public static void waitForTimeoutToast() throws Exception {
        Thread.sleep(8000);
        String text = RuntimeEnvironment.getApplication().getString(com.dj.djmhome.R.string.djm_renew_connection_timed_out);
        waitFor(() -> ShadowToast.showedToast(text));
    }

    /** True while the app's loading spinner is on screen. */
    public static boolean loadingShown() {
        return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing()
                && d.findViewById(com.dj.djmhome.R.id.djm_dialog_loading_tv_message) != null);
    }

    /**
     * The device sends two frames (bodies from the address on) in three notifications, as BLE may
     * cut them: the first frame after 4 bytes, the second right after its header (55 AA).
     */
    public static void notifyCut(DeviceStandIn device, String firstBody, String secondBody) {
        String first = DeviceStandIn.frame(firstBody), second = DeviceStandIn.frame(secondBody);
        device.notifyRaw(HexUtil.hexToBytes(first.substring(0, 8)));
        device.notifyRaw(HexUtil.hexToBytes(first.substring(8) + second.substring(0, 4)));
        device.notifyRaw(HexUtil.hexToBytes(second.substring(4)));
    }

    /**
     * Start pressed with no time on a device that checks consumables only: the scanner the screen
     * opens (request 16) comes back verified (17), a consumable with no order and so no time.
     */
    public static void verifyConsumableOnly(Activity screen, android.view.View start) throws Exception {
        SharedPrefs.put("consumablevalidation", "1");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        start.performClick();
        waitFor(() -> shadowOf(screen).peekNextStartedActivityForResult() != null);
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), 17, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The screen the activity started last, created and resumed. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            throw new AssertionError("no screen was started");
        }
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return (T) Robolectric.buildActivity(cls, intent).setup().get();
    }
}
