package com.dj.djmhome.ls01;

import static com.dj.djmhome.TestSupport.advance;
import static com.dj.djmhome.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dj.djmhome.TestSupport;
import com.dj.djmhome.R;
import com.dj.djmhome.app.BaseApplication;
import com.dj.djmhome.stub.BackendServer;
import com.dj.djmhome.stub.device.DeviceStandIn;
import com.dj.djmhome.stub.device.Ls01Answers;
import com.dj.djmhome.ui.ls01.activity.DjmLS01MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

import util.EventBus;
import util.SharedPrefs;

/** What the LS01 tests share: the backend with a logged-in user, the device, the open screen. */
@RunWith(RobolectricTestRunner.class)
public abstract class Ls01Fixture {

    protected BackendServer server;
    protected DeviceStandIn device;
    protected ActivityController<DjmLS01MainActivity> controller;
    protected DjmLS01MainActivity act;
    /** How the LS01 of {@link #openLs01} answers (its keys can be pressed). */
    protected final Ls01Answers answers = new Ls01Answers();
    private String build;

    @Before
    public void setUp() throws Exception {
        build = BaseApplication.deviceCode;
        TestSupport.deviceScreenSetUp();
        server = BackendServer.start();
        SharedPrefs.put("token", server.issueToken(server.addAccount("13800138000", "Amy")));
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
            assertNull(ReflectionHelpers.getField(EventBus.getInstance(), "listener")); // the screen let go
        }
        server.stop();
        BaseApplication.deviceCode = build;
    }

    /** The device's server record: a quota of sessions of this many seconds. */
    protected BackendServer.Device quota(DeviceStandIn onAir, int sessions, String seconds) {
        BackendServer.Device d = server.device(onAir.address().replace(":", ""));
        d.availNumber = sessions;
        d.remaintime = seconds;
        return d;
    }

    /** Opens the screen for this device_code in this build with the device on the air, and waits for its time. */
    protected DjmLS01MainActivity open(String buildCode, String deviceCode, DeviceStandIn onAir) throws Exception {
        BaseApplication.deviceCode = buildCode;
        SharedPrefs.put("device_code", deviceCode);
        device = onAir;
        controller = Robolectric.buildActivity(DjmLS01MainActivity.class).setup();
        act = controller.get();
        waitFor(device::isConnected);
        advance(1600); // the first queries go out 0.5-1.2 s after connecting
        waitFor(() -> "1.2".equals(SharedPrefs.get("software_version")));
        return act;
    }

    /** The LS01 build with an LS01 holding a quota of one 30-minute session. */
    protected DjmLS01MainActivity openLs01() throws Exception {
        DeviceStandIn ls01 = DeviceStandIn.install("LS01", answers);
        quota(ls01, 1, "1800");
        open("DJMps2", "LS01", ls01);
        waitFor(() -> act.remainingSeconds == 1800);
        return act;
    }

    protected <T extends View> T view(int id) {
        return act.findViewById(id);
    }

    protected String text(int id) {
        return ((TextView) act.findViewById(id)).getText().toString();
    }

    protected void click(int id) {
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(act.findViewById(id).performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Seconds of the screen's own clock (its timer's message), run at once. */
    protected void tick(int seconds) {
        for (int i = 0; i < seconds; i++) {
            act.uiHandler.sendEmptyMessage(1110);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the app to write this frame (body from the address on) to the device. */
    protected void waitForFrame(String body) throws Exception {
        String frame = DeviceStandIn.frame(body);
        waitFor(() -> device.written().contains(frame));
    }

    protected int writes(String body) {
        return (int) device.written().stream().filter(DeviceStandIn.frame(body)::equals).count();
    }

    /** Start pressed, the device confirms, the screen runs. */
    protected void startRunning() throws Exception {
        click(R.id.djm_ls01_operation_iv_start);
        waitForFrame("000B31020101");
        waitFor(() -> shadowOf(act.startButton.getBackground()).getCreatedFromResId() == R.drawable.djm_ls01_operation_stop_icon);
    }

    protected Dialog dialog() {
        shadowOf(Looper.getMainLooper()).idle();
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull(d);
        assertTrue(d.isShowing());
        return d;
    }

    protected PopupWindow popup() {
        PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull(p);
        assertTrue(p.isShowing());
        return p;
    }

    protected static void type(View root, int id, String value) {
        ((EditText) root.findViewById(id)).setText(value);
    }

    /** The server's record of this session (there is one), once it holds the given field value. */
    protected Map<String, String> record(String field, String value) throws Exception {
        waitFor(() -> server.records.values().stream().anyMatch(r -> value.equals(r.get(field))));
        assertEquals(1, server.records.size());
        return server.records.values().iterator().next();
    }

    protected static void assertGone(View v) {
        assertEquals(View.GONE, v.getVisibility());
    }

    protected static void assertShown(View v) {
        assertEquals(View.VISIBLE, v.getVisibility());
    }
}
