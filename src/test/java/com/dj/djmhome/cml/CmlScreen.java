package com.dj.djmhome.cml;

import static com.dj.djmhome.TestSupport.advance;
import static com.dj.djmhome.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.dj.djmhome.TestSupport;
import com.dj.djmhome.bluetooth.BleClient;
import com.dj.djmhome.stub.BackendServer;
import com.dj.djmhome.stub.device.DeviceAnswers;
import com.dj.djmhome.stub.device.DeviceStandIn;
import com.dj.djmhome.ui.setting.activity.DjmSettingActivity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

import state.AppState;
import util.EventBus;
import util.SharedPrefs;

/** A logged-in user, the backend, and one device screen opened as the device list opens it. */
public abstract class CmlScreen<T extends Activity> {

    protected BackendServer server;
    protected DeviceStandIn device;
    protected DeviceAnswers answers;
    private int answered;
    protected ActivityController<T> controller;
    protected T screen;
    protected String deviceId;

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
        AppState.stopOnBackground = false;
        assertNull(ReflectionHelpers.getField(EventBus.getInstance(), "listener")); // the screen let go
    }

    /**
     * Installs the device, gives it this quota (sessions of this many seconds) on the server and
     * opens the screen; see {@link #reopen}.
     */
    protected T open(String code, Class<T> cls, int quota, String remaintime, Callable<Boolean> ready, int frames)
            throws Exception {
        DeviceAnswers family = DeviceAnswers.forName(code);
        answers = family;
        answered = 0;
        device = DeviceStandIn.install(code, (d, written) -> {
            family.answer(d, written);
            answered++;
        });
        deviceId = device.address().replace(":", "");
        server.device(deviceId).availNumber = quota;
        server.device(deviceId).remaintime = remaintime;
        SharedPrefs.put("device_code", code);
        return reopen(cls, ready, frames);
    }

    /**
     * Opens the screen (again) on the installed device, connected, with its timer thread stopped
     * ({@link #tick} sends its ticks); once it is {@code ready} (it got its time), its first
     * {@code frames} writes after connecting are made and answered.
     */
    protected T reopen(Class<T> cls, Callable<Boolean> ready, int frames) throws Exception {
        int before = device.written().size();
        controller = Robolectric.buildActivity(cls).setup();
        screen = controller.get();
        for (String field : new String[]{"scheduler", "timerExecutor"}) {
            try {
                ((ExecutorService) ReflectionHelpers.getField(screen, field)).shutdownNow();
            } catch (RuntimeException absent) {
                // the screen names its timer otherwise
            }
        }
        BleClient client = ReflectionHelpers.getField(screen, "bleClient");
        waitFor(() -> device.isConnected() && client.isConnected() && ready.call());
        advance(1600); // the first writes go out 0.5-1 s after connecting
        settle(before + frames);
        return screen;
    }

    /** Waits until the app wrote this many frames in all and the device answered each. */
    protected void settle(int frames) throws Exception {
        waitFor(() -> device.written().size() >= frames && answered == device.written().size());
    }

    /** Clicks a view and waits until the app wrote this many more frames, each answered. */
    protected void clickAndSettle(View v, int frames) throws Exception {
        int before = device.written().size();
        v.performClick();
        settle(before + frames);
    }

    protected View view(int id) {
        return screen.findViewById(id);
    }

    protected String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** Whether the TextView shows this text now. */
    protected Callable<Boolean> shows(int id, String shown) {
        return () -> shown.equals(text(id));
    }

    protected void waitForText(int id, String shown) throws Exception {
        waitFor(() -> shown.equals(text(id)));
    }

    /** Clicks a view and waits until the device got a frame starting so (spaces allowed); returns it. */
    protected String clickAndWaitFor(View v, String prefix) throws Exception {
        int before = device.written().size();
        v.performClick();
        return written(before, prefix);
    }

    /** Waits for a frame starting so, written after the first {@code from} writes. */
    protected String written(int from, String prefix) throws Exception {
        String p = prefix.replace(" ", "");
        String[] found = new String[1];
        waitFor(() -> {
            List<String> all = device.written();
            for (int i = from; i < all.size() && found[0] == null; i++) {
                if (all.get(i).startsWith(p)) {
                    found[0] = all.get(i);
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The screen's timer ticks, one a second. */
    protected static void tick(Handler handler, int seconds) {
        for (int i = 0; i < seconds; i++) {
            handler.sendEmptyMessage(1110);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The one record the server holds, once it has a field with this value. */
    protected Map<String, String> record(String field, String value) throws Exception {
        waitFor(() -> server.records.size() == 1 && value.equals(server.records.values().iterator().next().get(field)));
        return server.records.values().iterator().next();
    }

    /** The settings screen that this view opens shows the connected device and its version. */
    protected void settingsShowTheDevice(View more) throws Exception {
        more.performClick();
        DjmSettingActivity settings = TestSupport.next(screen);
        assertEquals(deviceId, settings.device_id_tv.getText().toString());
        assertEquals("1.2", settings.device_version_tv.getText().toString());
    }

    protected static int drawable(android.graphics.drawable.Drawable d) {
        return shadowOf(d).getCreatedFromResId();
    }
}
