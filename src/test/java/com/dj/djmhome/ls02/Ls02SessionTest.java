package com.dj.djmhome.ls02;

import static com.dj.djmhome.TestSupport.advance;
import static com.dj.djmhome.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentCallbacks2;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dj.djmhome.R;
import com.dj.djmhome.TestSupport;
import com.dj.djmhome.app.BaseApplication;
import com.dj.djmhome.pickerview.WheelView.WheelPicker;
import com.dj.djmhome.stub.BackendServer;
import com.dj.djmhome.stub.device.DeviceStandIn;
import com.dj.djmhome.ui.ls02.activity.DjmLs02MainActivity;
import com.dj.djmhome.ui.setting.activity.DjmSettingActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;

import app.ui.delayedtip.DelayedTipDialog;
import state.AppState;
import storage.RecordStore;
import util.EventBus;
import util.SharedPrefs;

/** The LS02 screen against the device and backend stand-ins: a session from start to the delay, and its records. */
@RunWith(RobolectricTestRunner.class)
public class Ls02SessionTest {

    private BackendServer server;
    private DeviceStandIn device;
    private ActivityController<DjmLs02MainActivity> controller;
    private DjmLs02MainActivity screen;

    @Before
    public void open() throws Exception {
        // The backend has to be up before the screen opens, because the screen reaches it during
        // start-up.
        server = BackendServer.start();
        TestSupport.deviceScreenSetUp();
        // RecordStore keeps static state across the tests of this JVM (uploads left under way and
        // server ids from an earlier test's server).
        ReflectionHelpers.setStaticField(RecordStore.class, "currentId", "");
        ((Map<?, ?>) ReflectionHelpers.getStaticField(RecordStore.class, "cids")).clear();
        ((Set<?>) ReflectionHelpers.getStaticField(RecordStore.class, "uploading")).clear();
        // The device and device_code are in place before the activity is built, as when the device
        // list opens this screen.
        device = DeviceStandIn.install("LS02");
        SharedPrefs.put("device_code", "LS02");
        screen = openScreen();
    }

    private DjmLs02MainActivity openScreen() throws Exception {
        controller = Robolectric.buildActivity(DjmLs02MainActivity.class).setup();
        DjmLs02MainActivity s = controller.get();
        waitFor(device::isConnected);
        advance(1600);
        waitFor(() -> "1.2".equals(SharedPrefs.get("software_version")));
        // The screen's 1 s tick comes from a real-time thread: the tests send its tick message themselves.
        ((ScheduledExecutorService) ReflectionHelpers.getField(s, "scheduler")).shutdownNow();
        // Drains the main looper after the timer is stopped, so nothing left over from start-up
        // runs during the test.
        shadowOf(Looper.getMainLooper()).idle();
        return s;
    }

    @After
    public void close() {
        // stopOnBackground is static and set by one test, so it is reset here for the next.
        AppState.stopOnBackground = false;
        // DelayedTipDialog is taken through getInstance and dismissed, so a dialog left showing by
        // a test does not outlive its screen.
        DelayedTipDialog.getInstance(screen).dismiss();
        controller.pause().stop().destroy();
        server.stop();
        // After destroy the screen must have removed itself as the EventBus listener.
        assertNull(ReflectionHelpers.getField(EventBus.getInstance(), "listener")); // the screen let go
    }

    /**
     * One call to tick is one second of the screen's timer: message 1110 is sent and the main
     * looper drained each time, so tick(5) turns 07:36 into 07:31.
     */
    private void tick(int seconds) {
        for (int i = 0; i < seconds; i++) {
            screen.handler.sendEmptyMessage(1110);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Waits until the app has written the LS02 frame with this body (from the group byte on), n times in all. */
    private void sent(String body, int times) throws Exception {
        // The body is prefixed with the LS02 address "0011" and wrapped by DeviceStandIn.frame, so
        // the comparison is against the full frame as written.
        String frame = DeviceStandIn.frame("0011" + body.replace(" ", ""));
        // Identical frames are counted rather than matched once, so a second stop after an earlier
        // one can be told apart with times 2.
        waitFor(() -> device.written().stream().filter(frame::equals).count() >= times);
    }

    private void sent(String body) throws Exception {
        sent(body, 1);
    }

    private static int res(Drawable d) {
        // Compares drawables by the resource they were created from, which is how the tests tell
        // the start and stop backgrounds apart.
        return shadowOf(d).getCreatedFromResId();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Start with no time left: the verification grants 456 s. */
    private void buyTime() throws Exception {
        click(R.id.djm_ls02_operation_iv_start);
        assertEquals("07:36", text(R.id.djm_ls02_operation_tv_time));
    }

    /** Start: the on frame, and the session once the device echoes it. */
    private void start() throws Exception {
        click(R.id.djm_ls02_operation_iv_start);
        sent("31 02 01 01");
        waitFor(() -> res(screen.ivStart.getBackground()) == R.drawable.btn_stop_sel);
    }

    private Map<String, String> record(String key, String value) throws Exception {
        // Polls until any server record has the value, then returns the first match; when several
        // match, which one comes back follows the map's order.
        waitFor(() -> server.records.values().stream().anyMatch(r -> value.equals(r.get(key))));
        return server.records.values().stream().filter(r -> value.equals(r.get(key))).findFirst().get();
    }

    private int playbacks(int raw) {
        // Counts the times a raw sound was played since the last clearPlayed.
        return shadowOf(BaseApplication.soundPool).getResourcePlaybacks(raw).size();
    }

    @Test
    public void startBeginsOnTheDeviceEchoAndPauseStops() throws Exception {
        buyTime();
        // Start does not count as running until the device answers the on frame; the stop
        // background shows that the echo arrived.
        start();
        // The first upload is the record made when the session begins, still open with LogEndTag
        // 0.
        Map<String, String> saved = record("devicecode", "LS02");
        assertEquals(device.address().replace(":", ""), saved.get("deviceid"));
        assertEquals("0", saved.get("LogEndTag"));
        tick(5);
        assertEquals("07:31", text(R.id.djm_ls02_operation_tv_time));

        click(R.id.djm_ls02_operation_iv_start);
        sent("31 02 01 00");
        assertEquals(R.drawable.btn_start_sel, res(screen.ivStart.getBackground()));
        // Pausing saves the record again with the 5 s elapsed.
        waitFor(() -> "5".equals(server.records.get(saved.get("cid")).get("time")));

        // Started again; the device switching itself off stops the session too.
        start();
        // An off report from the device must stop the session as a pause does, and a further tick
        // must leave the time at 07:31.
        device.report("0011 31 01 01 00");
        waitFor(() -> res(screen.ivStart.getBackground()) == R.drawable.btn_start_sel);
        tick(1);
        assertEquals("07:31", text(R.id.djm_ls02_operation_tv_time));
    }

    @Test
    public void countdownEndsInTheDelayOfferAndCancelStops() throws Exception {
        buyTime();
        start();
        shadowOf(BaseApplication.soundPool).clearPlayed();
        tick(4);
        assertEquals("07:32", text(R.id.djm_ls02_operation_tv_time));
        // With four ticks the working sound plays on the first and the fourth, two playbacks in
        // all.
        assertEquals(2, playbacks(R.raw.working)); // the 1st and the 4th second
        assertEquals(R.drawable.djm_ls02_operation_yao_ping_icon_10, res(screen.ivGlassIcon.getDrawable()));
        // After 4 + 48 ticks 404 s are left; 404 / 456 is about 0.886, inside the ninth tenth, so
        // the glass icon drops from 10 to 09.
        tick(48); // 404 s left: the ninth tenth of 456
        assertEquals(R.drawable.djm_ls02_operation_yao_ping_icon_09, res(screen.ivGlassIcon.getDrawable()));

        // 404 more ticks make 456 in all, the whole granted time: the label reads 00:00, the stop
        // frame goes out and the closing record has time 456.
        tick(404);
        assertEquals("00:00", text(R.id.djm_ls02_operation_tv_time));
        assertEquals(R.drawable.djm_ls02_operation_yao_ping_icon_00, res(screen.ivGlassIcon.getDrawable()));
        sent("31 02 01 00");
        assertEquals(screen.getString(R.string.the_physical_therapy_has_been_completed), TestSupport.lastToast());
        assertEquals("456", record("LogEndTag", "1").get("time"));
        DelayedTipDialog tip = DelayedTipDialog.getInstance(screen);
        assertTrue(tip.isShowing());
        assertEquals(screen.getString(R.string.djm_ls02_operation_delayed_tip_content), tip.contentText.getText().toString());

        tip.cancelButton.performClick();
        // Cancel in the delay offer sends the stop frame a second time and closes the dialog.
        sent("31 02 01 00", 2);
        assertFalse(tip.isShowing());
        // No time left: exit closes the screen at once.
        click(R.id.djm_ls02_operation_tv_exit_order);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theDelayRunsFiveMoreMinutesOnceTheDeviceConfirms() throws Exception {
        buyTime();
        start();
        tick(456);
        DelayedTipDialog tip = DelayedTipDialog.getInstance(screen);
        // Accepting the delay sends the on frame again, and the pressure frame the test names as
        // pressure 5.
        tip.connectButton.performClick();
        sent("31 02 01 01", 2);
        sent("31 02 04 0F"); // pressure raised to 5
        assertEquals("5", text(R.id.djm_ls02_operation_tv_pressure_bg));
        // The delay countdown starts only once the device confirms, shown when the second cancel
        // button appears.
        waitFor(() -> tip.cancelButton2.getVisibility() == View.VISIBLE);
        tick(1);
        // The delay is five minutes: one tick shows 04:59, and 299 more end it with a second stop
        // frame and the pressure label back at 0.
        assertEquals("04:59", tip.contentText.getText().toString());
        tick(299);
        sent("31 02 01 00", 2);
        assertFalse(tip.isShowing());
        assertEquals("0", text(R.id.djm_ls02_operation_tv_pressure_bg));
    }

    @Test
    public void programStepsAdvanceWithTheTipsSound() throws Exception {
        // buyTime leaves the default program of 8 steps with no step done yet.
        buyTime(); // the default program: 8 steps
        Object view = screen.stepProgress;
        assertEquals(8, (int) ReflectionHelpers.getField(view, "stepCount"));
        assertEquals(0, (int) ReflectionHelpers.getField(view, "progress"));
        start();
        // Starting makes step 1 current and sends its step frame.
        sent("31 02 06 01");
        assertEquals(1, (int) ReflectionHelpers.getField(view, "progress"));
        shadowOf(BaseApplication.soundPool).clearPlayed();
        // A step lasts 60 s: after 59 ticks no tips sound, the 60th plays it once and moves to
        // step 2 with its icon and step frame.
        tick(59);
        assertEquals(0, playbacks(R.raw.tips));
        tick(1);
        assertEquals(1, playbacks(R.raw.tips));
        assertEquals(2, (int) ReflectionHelpers.getField(view, "progress"));
        assertEquals(R.drawable.djm_ls02_operation_step_takt_02, res(screen.ivModeIcon.getDrawable()));
        sent("31 02 06 02");
    }

    @Test
    public void theConsumablePicksTheProgram() throws Exception {
        // The consumable number 9 selects program D; its pressure frame is sent while the label
        // still shows 0, and the mode cannot be changed.
        SharedPrefs.put("consumable_number_handle", "9"); // program D: pressure 10, the user's level
        buyTime();
        sent("31 02 04 0A");
        assertEquals("0", text(R.id.djm_ls02_operation_tv_pressure_bg));
        assertEquals(R.drawable.djm_ls02_operation_step_takt_02, res(screen.ivModeIcon.getDrawable()));
        assertEquals(View.GONE, screen.stepProgress.getVisibility());
        assertEquals(View.VISIBLE, screen.tvTakt01.getVisibility());
        click(R.id.djm_ls02_operation_tv_mode_bg);
        assertEquals(screen.getString(R.string.ls02_Cannot_switch_modes), TestSupport.lastToast());
    }

    @Test
    public void theModePopupPicksCustomOnlyBeforeTimeIsUsed() throws Exception {
        buyTime();
        click(R.id.djm_ls02_operation_tv_mode_bg);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        View content = popup.getContentView();
        ((WheelPicker) content.findViewById(R.id.djm_operation_pop_WheelPicker)).setSelectedItemPosition(1);
        content.findViewById(R.id.djm_operation_program_pop_tv_confirm).performClick();
        assertFalse(popup.isShowing());
        assertEquals(screen.getString(R.string.djm_ls02_mode_custom), text(R.id.djm_ls02_operation_tv_mode_text));
        assertEquals(View.GONE, screen.stepProgress.getVisibility());
        assertEquals(View.VISIBLE, screen.tvTakt04.getVisibility());

        start();
        click(R.id.djm_ls02_operation_tv_mode_bg);
        // While running, the mode button asks for a pause first.
        assertEquals(screen.getString(R.string.Please_pause_before_adjusting_the_mode), TestSupport.lastToast());
        // After one second used and a pause, the mode is fixed for this time and cannot be
        // changed.
        tick(1);
        click(R.id.djm_ls02_operation_iv_start);
        click(R.id.djm_ls02_operation_tv_mode_bg);
        assertEquals(screen.getString(R.string.ls02_Cannot_switch_modes), TestSupport.lastToast());
    }

    @Test
    public void levelPressureAndCoolHeat() throws Exception {
        buyTime();
        click(R.id.djm_ls02_operation_tv_mode_bg);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((WheelPicker) popup.getContentView().findViewById(R.id.djm_operation_pop_WheelPicker)).setSelectedItemPosition(1);
        popup.getContentView().findViewById(R.id.djm_operation_program_pop_tv_confirm).performClick();

        // While idle, choosing a level only highlights it; the level frame goes out when the
        // session starts.
        click(R.id.djm_ls02_operation_tv_takt02); // idle: shown, sent once running
        assertEquals(R.drawable.djm_ls02_mode_bg_sel, res(screen.tvTakt02.getBackground()));
        start();
        sent("31 02 06 02");
        // While running, a level click sends its frame at once and moves the highlight and text
        // color to that button.
        click(R.id.djm_ls02_operation_tv_takt04);
        sent("31 02 06 04");
        assertEquals(R.drawable.djm_ls02_mode_bg_sel, res(screen.tvTakt04.getBackground()));
        assertEquals(R.drawable.djm_ls02_mode_bg_nor, res(screen.tvTakt02.getBackground()));
        assertEquals(screen.getResources().getColor(R.color.DJM_C_000000), screen.tvTakt04.getCurrentTextColor());

        click(R.id.djm_ls02_operation_tv_pressure_add);
        assertEquals("1", text(R.id.djm_ls02_operation_tv_pressure_bg));
        sent("31 02 04 0B");
        // From 1, eleven presses reach -10 and the twelfth is at the bound; each is sent, so the
        // frame for -10 is counted twice.
        for (int i = 0; i < 12; i++) {
            click(R.id.djm_ls02_operation_tv_pressure_sub);
        }
        assertEquals("-10", text(R.id.djm_ls02_operation_tv_pressure_bg));
        sent("31 02 04 00", 2); // sent again at the bound
        // From -10, twenty presses reach 10 and the twenty-first is at the bound.
        for (int i = 0; i < 21; i++) {
            click(R.id.djm_ls02_operation_tv_pressure_add);
        }
        assertEquals("10", text(R.id.djm_ls02_operation_tv_pressure_bg));
        // All queued writes are let finish, so the last pressure frame written is the one for 10
        // shown on screen, not an earlier one.
        TestSupport.waitForWriters(); // the device ends at the pressure shown
        assertEquals(DeviceStandIn.frame("0011 31 02 04 14"), device.lastWritten("55AA060011310204"));

        assertEquals(R.drawable.djm_ls02_cool, res(screen.ivCoolAndHot.getDrawable()));
        click(R.id.djm_ls02_operation_iv_cool_and_hot);
        // The cool/heat click sends its frame and switches the icon to hot.
        sent("31 02 05 02");
        waitFor(() -> res(screen.ivCoolAndHot.getDrawable()) == R.drawable.djm_ls02_hot);
        // A state report from the device switches the icon back to cool, so the device's report
        // wins over the last click.
        device.report("0011 33 01 19 01"); // the device's own state report
        waitFor(() -> res(screen.ivCoolAndHot.getDrawable()) == R.drawable.djm_ls02_cool);
    }

    @Test
    public void framesCutAcrossNotificationsAreAllRead() throws Exception {
        // One frame is split over two notifications; the version it carries must still be read and
        // stored.
        TestSupport.notifyCut(device, "0011 33 01 18 0B", "0011 33 01 18 19");
        waitFor(() -> "2.5".equals(SharedPrefs.get("software_version")));
    }

    @Test
    public void aConsumableScanThatGivesNoTimeLeavesTheScreenAtNoTime() throws Exception {
        TestSupport.verifyConsumableOnly(screen, screen.findViewById(R.id.djm_ls02_operation_iv_start));
        assertEquals("00:00", text(R.id.djm_ls02_operation_tv_time));
    }

    @Test
    public void fiveTapsWithinThreeSecondsToggleTheTestReadout() throws Exception {
        TextView test = screen.findViewById(R.id.djm_ls02_operation_tv_test);
        // Four taps, then 3 s of waiting: the fifth tap falls outside the window and the count
        // starts again, so the readout stays hidden.
        for (int i = 0; i < 4; i++) {
            click(R.id.djm_ls02_operation_tv_time);
        }
        advance(3000);
        click(R.id.djm_ls02_operation_tv_time);
        assertEquals(View.GONE, test.getVisibility());
        // Four taps after the fifth make five within 3 s: the readout shows and its query frame is
        // sent.
        for (int i = 0; i < 4; i++) {
            click(R.id.djm_ls02_operation_tv_time);
        }
        assertEquals(View.VISIBLE, test.getVisibility());
        sent("33 02 17 01");
        String shown = screen.getString(R.string.djm_ms01_test_text01) + "30Kpa\n"
                + screen.getString(R.string.djm_ms01_test_text10) + "37℃";
        waitFor(() -> shown.equals(test.getText().toString()));
        // Five more taps hide the readout and send the frame that ends the query.
        for (int i = 0; i < 5; i++) {
            click(R.id.djm_ls02_operation_tv_time);
        }
        assertEquals(View.GONE, test.getVisibility());
        sent("33 02 17 00");
    }

    @Test
    public void settingsExitAndTheBackground() throws Exception {
        // The settings screen shows the version read from the device at start-up.
        click(R.id.djm_ls02_operation_tv_title_more);
        DjmSettingActivity settings = TestSupport.next(screen);
        assertEquals("1.2", settings.device_version_tv.getText().toString());
        settings.finish();

        AppState.stopOnBackground = true;
        buyTime();
        start();
        // With stopOnBackground set, hiding the UI sends the stop frame and the button goes back
        // to start.
        screen.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        sent("31 02 01 00");
        assertEquals(R.drawable.btn_start_sel, res(screen.ivStart.getBackground()));

        start();
        // With time left, exit first stops the device and asks; only the confirm button finishes
        // the screen.
        click(R.id.djm_ls02_operation_tv_exit_order); // time left: asked first
        sent("31 02 01 00", 2);
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        assertFalse(screen.isFinishing());
        ask.findViewById(R.id.djm_dialog_exit_tv_confirm).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void recordsTheServerMissedAreSentWhenTheScreenOpens() throws Exception {
        String live = System.getProperty("djm.server");
        int closed;
        // Binding a server socket to port 0 and closing it gives a local port with nothing
        // listening, so uploads fail.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closed = s.getLocalPort();
        }
        System.setProperty("djm.server", "http://127.0.0.1:" + closed); // the backend out of reach
        buyTime();
        start();
        tick(3);
        click(R.id.djm_ls02_operation_iv_start);
        controller.pause().stop().destroy();
        // Waits until every upload attempt made with the backend out of reach is over before the
        // server address is restored.
        waitFor(() -> ((Set<?>) ReflectionHelpers.getStaticField(RecordStore.class, "uploading")).isEmpty());

        System.setProperty("djm.server", live);
        // A fresh screen must send the record kept on the phone: 3 s elapsed in mode 1.
        screen = openScreen();
        Map<String, String> sent = record("devicecode", "LS02");
        assertEquals("3", sent.get("time"));
        assertEquals("1", sent.get("mode"));
    }
}
