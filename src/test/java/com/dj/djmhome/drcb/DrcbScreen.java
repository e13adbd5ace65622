package com.dj.djmhome.drcb;

import static com.dj.djmhome.TestSupport.advance;
import static com.dj.djmhome.TestSupport.waitFor;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.dj.djmhome.TestSupport;
import com.dj.djmhome.stub.BackendServer;
import com.dj.djmhome.stub.device.DeviceStandIn;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;
import java.util.concurrent.ExecutorService;

import util.EventBus;
import util.SharedPrefs;

/** A logged-in user with one of the device screens open on its device, and the backend. */
public abstract class DrcbScreen {

    protected BackendServer server;
    protected DeviceStandIn device;
    protected ActivityController<? extends Activity> controller;
    protected String deviceId;
    /** The seconds a quota grant gives (the server's remaintime). */
    protected String sessionTime = "1800";

    @Before
    public void logIn() throws Exception {
        server = BackendServer.start();
        SharedPrefs.put("token", server.issueToken(server.addAccount("13800000000", "Ann")));
        TestSupport.deviceScreenSetUp();
    }

    @After
    public void close() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        server.stop();
        assertNull(ReflectionHelpers.getField(EventBus.getInstance(), "listener")); // the screen let go
    }

    /**
     * Opens the screen as the device list does, connected to its device (with this quota on the
     * server, for the screens that ask for one). The screen's one-second timer thread is stopped;
     * {@link #tick} sends its ticks instead.
     */
    protected <T extends Activity> T open(String code, Class<T> screen, int quota, String timerField) throws Exception {
        device = DeviceStandIn.install(code);
        deviceId = device.address().replace(":", "");
        server.device(deviceId).availNumber = quota;
        server.device(deviceId).remaintime = sessionTime;
        SharedPrefs.put("device_code", code);
        controller = Robolectric.buildActivity(screen).setup();
        T activity = screen.cast(controller.get());
        ((ExecutorService) ReflectionHelpers.getField(activity, timerField)).shutdownNow();
        waitFor(device::isConnected);
        advance(1600); // the first queries go out 0.5-0.7 s after connecting
        waitFor(() -> "1.2".equals(SharedPrefs.get("software_version"))); // answered on the writer threads' time
        return activity;
    }

    /** Clicks a view and waits until the device got a frame starting so (spaces allowed). */
    protected void clickAndWaitFor(View view, String prefix) throws Exception {
        int before = device.written().size();
        view.performClick();
        written(before, prefix);
    }

    /** Waits for a frame starting so, written after the first {@code from} writes. */
    protected void written(int from, String prefix) throws Exception {
        String p = prefix.replace(" ", "");
        waitFor(() -> device.written().stream().skip(from).anyMatch(f -> f.startsWith(p)));
        shadowOf(Looper.getMainLooper()).idle(); // its answer is queued by then
    }

    /** Lets the app's writer threads finish (each write waits 80 ms), so a frame not written is not coming. */
    protected static void settle() throws InterruptedException {
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Leaves the screen (the system destroys it): whether it wrote a frame starting so on the way out. */
    protected boolean leavingWrites(String prefix) {
        int before = device.written().size();
        controller.pause().stop().destroy();
        controller = null;
        return device.written().stream().skip(before).anyMatch(f -> f.startsWith(prefix));
    }

    /** The timer's ticks, one a second. */
    protected static void tick(Handler handler, int seconds) {
        for (int i = 0; i < seconds; i++) {
            handler.sendEmptyMessage(1110);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Turns the energy dial by a finger on its ring, clockwise from where the dial stands (power
     * 0 at the right, 3.6 degrees a step) to this power, and lifts it.
     */
    protected static void turnDial(View dial, int from, int power) {
        float cx = dial.getWidth() / 2f, cy = dial.getHeight() / 2f, r = Math.min(cx, cy) * 0.85f;
        float to = power * 3.6f + 1.8f;
        // The screen shows a frame first (Robolectric draws none itself): the dial sizes its ring then.
        dial.draw(new Canvas(Bitmap.createBitmap(dial.getWidth(), dial.getHeight(), Bitmap.Config.ARGB_8888)));
        long t = SystemClock.uptimeMillis();
        int action = MotionEvent.ACTION_DOWN;
        for (float a = from * 3.6f; ; a = Math.min(a + 5, to)) { // ends half a step past the value
            double rad = Math.toRadians(a);
            dial.dispatchTouchEvent(MotionEvent.obtain(t, t, action, cx + (float) (r * Math.cos(rad)), cy + (float) (r * Math.sin(rad)), 0));
            action = MotionEvent.ACTION_MOVE;
            if (a == to) {
                break;
            }
        }
        dial.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, cx, cy, 0));
    }

    /** The one record the server holds, once it has a field with this value. */
    protected Map<String, String> record(String field, String value) throws Exception {
        waitFor(() -> server.records.size() == 1 && value.equals(server.records.values().iterator().next().get(field)));
        return server.records.values().iterator().next();
    }
}
