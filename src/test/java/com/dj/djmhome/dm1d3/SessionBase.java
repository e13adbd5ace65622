package com.dj.djmhome.dm1d3;

import static com.dj.djmhome.TestSupport.advance;
import static com.dj.djmhome.TestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.dj.djmhome.R;
import com.dj.djmhome.TestSupport;
import com.dj.djmhome.app.BaseApplication;
import com.dj.djmhome.stub.BackendServer;
import com.dj.djmhome.stub.device.DeviceAnswers;
import com.dj.djmhome.stub.device.DeviceStandIn;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;

import state.AppState;
import util.SharedPrefs;

/** A DM1 or D3 screen opened on its device stand-in, with the backend stand-in for the records. */
abstract class SessionBase {

    BackendServer server;
    DeviceStandIn device;
    ActivityController<? extends Activity> controller;

    @Before
    public void setUpSession() throws Exception {
        server = BackendServer.start();
        TestSupport.deviceScreenSetUp();
    }

    @After
    public void tearDownSession() {
        AppState.stopOnBackground = false;
        server.stop();
    }

    /** Opens the screen as the device list does, waits for the link and the first answers. */
    <A extends Activity> A open(String code, Class<A> screen, DeviceAnswers answers, String ticker) throws Exception {
        device = DeviceStandIn.install(code, answers);
        SharedPrefs.put("device_code", code);
        controller = Robolectric.buildActivity(screen).setup();
        A activity = screen.cast(controller.get());
        // The 1-s ticker is a real thread that posts 1110; it is stopped so the test sends each tick.
        ((ScheduledExecutorService) ReflectionHelpers.getField(activity, ticker)).shutdownNow();
        waitFor(device::isConnected);
        advance(1600); // the queries go out 0.5-1 s after connecting
        waitFor(() -> "1.2".equals(SharedPrefs.get("software_version")));
        return activity;
    }

    /** Start with no time: the verification grants 30 min. */
    void grantTime(View start) throws Exception {
        start.performClick();
        TestSupport.waitForToast(RuntimeEnvironment.getApplication().getString(R.string.success));
    }

    static void tick(Handler handler, int seconds) {
        for (int i = 0; i < seconds; i++) {
            handler.sendEmptyMessage(1110);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static int workingSounds() {
        return shadowOf(BaseApplication.soundPool).getResourcePlaybacks(R.raw.working).size();
    }

    static boolean shows(View view, int drawable) {
        return shadowOf(view.getBackground()).getCreatedFromResId() == drawable;
    }

    void waitWritten(String body) throws Exception {
        String frame = DeviceStandIn.frame(body);
        waitFor(() -> device.written().contains(frame));
    }

    /** The record of this device on the server once it holds these field values. */
    Map<String, String> waitRecord(String... fieldValues) throws Exception {
        final Map<String, String>[] found = new Map[1];
        waitFor(() -> {
            for (Map<String, String> r : server.records.values()) {
                boolean all = device.name().equals(r.get("devicecode"));
                for (int i = 0; i + 1 < fieldValues.length; i += 2) {
                    all &= fieldValues[i + 1].equals(r.get(fieldValues[i]));
                }
                if (all) {
                    found[0] = r;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }
}
