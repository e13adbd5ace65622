package com.dj.djmhome.ms01;

import static com.dj.djmhome.TestSupport.advance;
import static com.dj.djmhome.TestSupport.waitFor;
import static com.dj.djmhome.TestSupport.waitForToast;
import static com.dj.djmhome.TestSupport.waitForWriters;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dj.djmhome.R;
import com.dj.djmhome.TestSupport;
import com.dj.djmhome.app.BaseApplication;
import com.dj.djmhome.pickerview.WheelView.WheelPicker;
import com.dj.djmhome.stub.BackendServer;
import com.dj.djmhome.stub.device.DeviceStandIn;
import com.dj.djmhome.stub.device.Ms01Answers;
import com.dj.djmhome.ui.ms01.activity.DjmMs01MainActivity;
import com.dj.djmhome.ui.ms01.widget.Ms01ModeProgressView;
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

import java.util.Map;
import java.util.concurrent.ExecutorService;

import app.ui.delayedtip.DelayedTipDialog;
import state.AppState;
import util.EventBus;
import util.SharedPrefs;

/** The MS-01 screen against the device and backend stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class Ms01SessionTest {

    /**
     * Started for each test in setUp and stopped in tearDown.
     */
    private BackendServer server;
    /**
     * The scripted device answers, used to press the device's own keys or have the air pump fail.
     */
    private Ms01Answers answers;
    private DeviceStandIn device;
    private ActivityController<DjmMs01MainActivity> controller;
    private DjmMs01MainActivity screen;

    @Before
    public void setUp() throws Exception {
        // The backend has to be up before open, because the screen reaches it while starting.
        server = BackendServer.start();
        TestSupport.deviceScreenSetUp();
    }

    @After
    public void tearDown() {
        // Some tests destroy the screen themselves; activeInstance is null then, so the controller
        // is not run again.
        if (DjmMs01MainActivity.activeInstance != null) {
            controller.pause().stop().destroy();
        }
        server.stop();
        // Both flags are static and set by single tests, so they are cleared for the next.
        AppState.defaultTimeEnabled = false;
        AppState.stopOnBackground = false;
    }

    /** The device list's way in (device_code, then the screen), connected and past its first queries. */
    private void open() throws Exception {
        // A fresh Ms01Answers for each screen, so a change such as pumpWorks = false does not
        // carry over.
        answers = new Ms01Answers();
        device = DeviceStandIn.install("MS-01", answers);
        SharedPrefs.put("device_code", "MS-01");
        controller = Robolectric.buildActivity(DjmMs01MainActivity.class).setup();
        screen = controller.get();
        // The screen's one-second timer is a thread of its own; the tests post its ticks instead.
        ((ExecutorService) ReflectionHelpers.getField(screen, "timerExecutor")).shutdownNow();
        waitFor(device::isConnected);
        // Moves the clock past the first 1.6 s so the start-up queries go out; the version "1.2"
        // shows they were answered.
        advance(1600);
        waitFor(() -> "1.2".equals(SharedPrefs.get("software_version")));
        // Start-up writes are let finish, so later counts of a frame do not pick up late start-up
        // copies.
        waitForWriters(); // the start-up writes, the screen's first intensity among them
    }

    private <T extends View> T view(int id) {
        return screen.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void click(int id) {
        view(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int background(View v) {
        return shadowOf(v.getBackground()).getCreatedFromResId();
    }

    private int image(int id) {
        return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
    }

    private void tick(int n) {
        for (int i = 0; i < n; i++) {
            // One message and one drained looper per second, so tick(n) is n seconds of the
            // screen's timer.
            screen.uiHandler.sendEmptyMessage(DjmMs01MainActivity.MSG_TICK);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** How often the app wrote the frame with this body (from the address on). */
    private int written(String body) {
        String frame = DeviceStandIn.frame(body);
        int n = 0;
        for (String f : device.written()) {
            // Only exact matches of the whole frame count, so the same command with another value
            // is not counted.
            n += f.equals(frame) ? 1 : 0;
        }
        return n;
    }

    /** Waits for the frame, then lets the device answer it. */
    private void waitWritten(String body, int times) throws Exception {
        waitFor(() -> written(body) >= times);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void waitWritten(String body) throws Exception {
        waitWritten(body, 1);
    }

    private boolean running() {
        // Running is read from the start button's background, which switches to stop only when the
        // device reports it started.
        return background(view(R.id.djm_ms01_operation_iv_start)) == R.drawable.btn_stop_sel;
    }

    /** Start with no time left: the verification grants 576 s. */
    private void buyTime() throws Exception {
        click(R.id.djm_ms01_operation_iv_start);
        // With no time left, the start button runs the verification, which grants 576 s, shown as
        // 09:36.
        waitFor(() -> "09:36".equals(text(R.id.djm_ms01_operation_tv_time)));
    }

    /** Start with no time left and the order check on: the server's order (1234) gives the time. */
    private void buyOrder(String seconds) throws Exception {
        SharedPrefs.put("ordervalidation", "1");
        // The order check has to be on both on the phone and for this device on the server before
        // the order is used.
        server.device(SharedPrefs.get("device_id")).ordervalidation = "1";
        server.addOrder("1234", "c1", seconds);
        click(R.id.djm_ms01_operation_iv_start);
        int s = Integer.parseInt(seconds);
        // The expected label is mm:ss of the order's seconds: "45" gives 00:45 and "2" gives
        // 00:02.
        waitFor(() -> String.format("%02d:%02d", s / 60, s % 60).equals(text(R.id.djm_ms01_operation_tv_time)));
    }

    /** Start pressed; the session runs once the device reports it started. */
    private void start() throws Exception {
        // Earlier starts already wrote this frame, so the wait is for one more copy than were
        // counted before the click.
        int before = written("000D 31 02 02 01");
        click(R.id.djm_ms01_operation_iv_start);
        waitWritten("000D 31 02 02 01", before + 1);
        waitFor(this::running);
    }

    /** Pause pressed: the stop reaches the device (before any later start). */
    private void pause() throws Exception {
        int before = written("000D 31 02 02 00");
        click(R.id.djm_ms01_operation_iv_start);
        // Pause takes effect on the click without waiting for the device, so the stop frame is
        // checked after the button already shows start.
        assertFalse(running());
        waitWritten("000D 31 02 02 00", before + 1);
    }

    private void chooseMode(int position) {
        click(R.id.djm_ms01_operation_tv_mode_bg);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ((WheelPicker) popup.getContentView().findViewById(R.id.djm_operation_pop_WheelPicker)).setSelectedItemPosition(position);
        popup.getContentView().findViewById(R.id.djm_operation_program_pop_tv_confirm).performClick();
        assertFalse(popup.isShowing());
    }

    @Test
    public void buysTimeThenStartsAndPausesAsTheDeviceReports() throws Exception {
        open();
        assertEquals("00:00", text(R.id.djm_ms01_operation_tv_time));
        buyTime();
        waitForToast(screen.getString(R.string.success));
        // The granted 576 s goes to the device as a time-left frame (0x0240 is 576).
        waitWritten("000D 31 02 0E 02 40");
        start();
        // Mode 1 step 1 (level 1), the pressure with its start boost (20 + 5), the target 140.
        waitWritten("000D 31 02 04 01");
        waitWritten("000D 31 02 06 19");
        waitWritten("000D 31 02 05 00 8C");
        pause();
        // The device's own key starts and stops it; the screen follows its reports.
        answers.press(device, "02", "01");
        waitFor(this::running);
        answers.press(device, "02", "00");
        waitFor(() -> !running());
    }

    @Test
    public void countsDownWithSoundAndSendsTheTimeLeft() throws Exception {
        open();
        buyTime();
        start();
        shadowOf(BaseApplication.soundPool).clearPlayed();
        tick(4);
        assertEquals("09:32", text(R.id.djm_ms01_operation_tv_time));
        assertEquals(R.drawable.djm_ls02_operation_yao_ping_icon_10, image(R.id.djm_ms01_operation_iv_glass_icon));
        // The working sound on elapsed seconds 0 and 3.
        assertEquals(2, shadowOf(BaseApplication.soundPool).getResourcePlaybacks(R.raw.working).size());
        // One time-left frame per tick: 0x23F down to 0x23C is 575 down to 572, the four seconds
        // after 576.
        for (int left = 0x23F; left >= 0x23C; left--) {
            waitWritten(String.format("000D 31 02 0E %04X", left));
        }
        // Three seconds in, the pressure goes again without the boost.
        waitWritten("000D 31 02 06 14");
    }

    @Test
    public void stepsThroughTheProgram() throws Exception {
        open();
        Ms01ModeProgressView progress = view(R.id.djm_ms01_operation_step_progress);
        buyTime();
        // Before start no step is selected; start selects step 1.
        assertEquals(0, (int) ReflectionHelpers.getField(progress, "selectedStep"));
        start();
        assertEquals(1, (int) ReflectionHelpers.getField(progress, "selectedStep"));
        assertEquals(R.drawable.djm_ms01_operation_step_level, image(R.id.djm_ms01_operation_iv_mode_icon));
        assertEquals(View.GONE, view(R.id.djm_ms01_operation_tv_takt01).getVisibility());
        shadowOf(BaseApplication.soundPool).clearPlayed();
        // Step 1 lasts 72 s: the 72nd tick moves to step 2, plays the tips sound once and sends
        // step 2's level.
        tick(72);
        assertEquals(2, (int) ReflectionHelpers.getField(progress, "selectedStep"));
        assertEquals(R.drawable.djm_ms01_operation_step_hold, image(R.id.djm_ms01_operation_iv_mode_icon));
        assertEquals(1, shadowOf(BaseApplication.soundPool).getResourcePlaybacks(R.raw.tips).size());
        waitWritten("000D 31 02 04 05");
    }

    @Test
    public void aSessionEndingOnATickLeavesStepOneWhole() throws Exception {
        open();
        buyOrder("45");
        start();
        // A 45 s order ends on the 45th tick, inside step 1; the step countdown must be back at
        // step 1's full 72 s for the next session.
        tick(45);
        assertFalse(running());
        assertEquals(72, screen.stepCountdown); // step 1's 72 s, for the next session
        ((DelayedTipDialog) ShadowDialog.getLatestDialog()).cancelButton.performClick();
    }

    @Test
    public void framesCutAcrossNotificationsAreAllRead() throws Exception {
        open();
        // One frame is split over two notifications; the version it carries must still be read.
        TestSupport.notifyCut(device, "000D 33 01 18 0B", "000D 33 01 18 19");
        waitFor(() -> "2.5".equals(SharedPrefs.get("software_version")));
    }

    @Test
    public void aConsumableScanThatGivesNoTimeLeavesTheScreenAtNoTime() throws Exception {
        open();
        TestSupport.verifyConsumableOnly(screen, view(R.id.djm_ms01_operation_iv_start));
        assertEquals("00:00", text(R.id.djm_ms01_operation_tv_time));
    }

    @Test
    public void modePopupSwitchesOnlyBeforeTheSessionRuns() throws Exception {
        open();
        buyTime();
        // The custom mode shows the level buttons and the custom icon and hides the step progress.
        chooseMode(1);
        assertEquals(screen.getString(R.string.djm_ls02_mode_custom), text(R.id.djm_ms01_operation_tv_mode_text));
        assertEquals(View.VISIBLE, view(R.id.djm_ms01_operation_tv_takt01).getVisibility());
        assertEquals(View.GONE, view(R.id.djm_ms01_operation_step_progress).getVisibility());
        assertEquals(R.drawable.djm_ls02_operation_step_custom_body, image(R.id.djm_ms01_operation_iv_mode_icon));
        start();
        click(R.id.djm_ms01_operation_tv_mode_bg);
        // While running the mode cannot change without a pause, and after one second used and a
        // pause it cannot change at all.
        assertEquals(screen.getString(R.string.Please_pause_before_adjusting_the_mode), TestSupport.lastToast());
        tick(1);
        click(R.id.djm_ms01_operation_iv_start);
        click(R.id.djm_ms01_operation_tv_mode_bg);
        assertEquals(screen.getString(R.string.ls02_Cannot_switch_modes), TestSupport.lastToast());
    }

    @Test
    public void intensityButtonsReachTheDeviceWhileRunning() throws Exception {
        open();
        buyTime();
        chooseMode(1);
        // While idle a level click only moves the highlight; the start then sends the chosen level
        // once.
        click(R.id.djm_ms01_operation_tv_takt03);
        assertEquals(R.drawable.djm_ls02_mode_bg_sel, background(view(R.id.djm_ms01_operation_tv_takt03)));
        assertEquals(R.drawable.djm_ls02_mode_bg_nor, background(view(R.id.djm_ms01_operation_tv_takt01)));
        // Idle, nothing is sent; the start sends the chosen level once.
        start();
        waitWritten("000D 31 02 04 03");
        click(R.id.djm_ms01_operation_tv_takt04);
        waitWritten("000D 31 02 04 04");
        // Level 3 is written exactly once, at the start, before the change to 4.
        assertEquals(1, written("000D 31 02 04 03"));
        assertEquals(R.drawable.djm_ls02_mode_bg_sel, background(view(R.id.djm_ms01_operation_tv_takt04)));
    }

    @Test
    public void pressureStepsWithinZeroToFortyWithTheStartBoost() throws Exception {
        open();
        // Before any session the boost applies: shown 1 goes as 21 + 5 = 26 (0x1A).
        click(R.id.djm_ms01_operation_tv_pressure_add);
        assertEquals("1", text(R.id.djm_ms01_operation_tv_pressure_bg));
        waitWritten("000D 31 02 06 1A"); // 21 + 5 while nothing has run
        // From 1, twenty-one presses reach -20 and the twenty-second is at the bound; -20 goes as
        // 0 + 5 and is written twice.
        for (int i = 0; i < 22; i++) {
            click(R.id.djm_ms01_operation_tv_pressure_sub);
        }
        assertEquals("-20", text(R.id.djm_ms01_operation_tv_pressure_bg));
        waitWritten("000D 31 02 06 05", 2);
        // From -20, forty presses reach 20 and the forty-first is at the bound. Shown 15 gives 35
        // + 5 = 40 and 16 to 20 are capped at 40, so with the bound press 40 (0x28) is written
        // seven times.
        for (int i = 0; i < 41; i++) {
            click(R.id.djm_ms01_operation_tv_pressure_add);
        }
        assertEquals("20", text(R.id.djm_ms01_operation_tv_pressure_bg));
        waitWritten("000D 31 02 06 28", 7); // 36..40, each capped at 40
        // A coded consumable starts at 21; three seconds into the session the boost is gone.
        SharedPrefs.put("consumable_number_code", "DDF5");
        buyTime();
        assertEquals("1", text(R.id.djm_ms01_operation_tv_pressure_bg));
        start();
        tick(3);
        click(R.id.djm_ms01_operation_tv_pressure_sub);
        waitWritten("000D 31 02 06 14");
    }

    @Test
    public void coolAndHeatFollowTheDevice() throws Exception {
        open();
        assertEquals(R.drawable.djm_ls02_cool, image(R.id.djm_ms01_operation_iv_cool_and_hot));
        click(R.id.djm_ms01_operation_iv_cool_and_hot);
        // Each click sends the opposite setting, and the icon changes once the device has taken
        // it.
        waitWritten("000D 31 02 03 02");
        waitFor(() -> image(R.id.djm_ms01_operation_iv_cool_and_hot) == R.drawable.djm_ls02_hot);
        click(R.id.djm_ms01_operation_iv_cool_and_hot);
        waitWritten("000D 31 02 03 01");
        waitFor(() -> image(R.id.djm_ms01_operation_iv_cool_and_hot) == R.drawable.djm_ls02_cool);
    }

    @Test
    public void endsTheSessionAndContinuesForTenMinutes() throws Exception {
        open();
        buyOrder("2");
        start();
        // A 2 s order ends after two ticks: the session stops, the completion toast shows, the
        // stop frame goes out and the record is closed with LogEndTag 1.
        tick(2);
        assertFalse(running());
        assertEquals(screen.getString(R.string.the_physical_therapy_has_been_completed), TestSupport.lastToast());
        waitWritten("000D 31 02 02 00");
        waitFor(() -> server.records.values().stream().anyMatch(r -> "1".equals(r.get("LogEndTag"))));
        DelayedTipDialog dialog = (DelayedTipDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Continuing sends the start frame again; the ten-minute countdown begins once the device
        // confirms, when the second cancel button shows.
        dialog.connectButton.performClick();
        waitWritten("000D 31 02 02 01", 2);
        waitFor(() -> dialog.cancelButton2.getVisibility() == View.VISIBLE);
        tick(1);
        // One tick shows 09:59, and 599 more end the continuation with a second stop frame and the
        // dialog closed.
        assertEquals("09:59", dialog.contentText.getText().toString());
        tick(599);
        assertFalse(dialog.isShowing());
        waitWritten("000D 31 02 02 00", 2);
        assertEquals("00:00", text(R.id.djm_ms01_operation_tv_time));
    }

    @Test
    public void fiveTapsShowTheDevicesTestReadout() throws Exception {
        open();
        TextView test = view(R.id.djm_ms01_operation_tv_test);
        for (int i = 0; i < 4; i++) {
            click(R.id.djm_ms01_operation_tv_time);
        }
        // Four taps, then 3 s of waiting: the fifth tap falls outside the window, so the readout
        // stays hidden.
        advance(3000); // too slow: the count starts again
        click(R.id.djm_ms01_operation_tv_time);
        assertEquals(View.GONE, test.getVisibility());
        for (int i = 0; i < 4; i++) {
            // Five taps within 3 s show the readout and send its query frame.
            click(R.id.djm_ms01_operation_tv_time);
        }
        assertEquals(View.VISIBLE, test.getVisibility());
        waitWritten("000D 33 02 17 01");
        waitFor(() -> test.getText().toString().contains("Count: 1\n"));
        assertEquals("Pressure 1: 0Kpa\nPressure 2: 0Kpa\nPressure 3: 0Kpa\nPressure 4: 0Kpa\nPressure 5: 0Kpa\n"
                + "Pressure 6: 0Kpa\nCount: 1\nLevel: 1\nStatus: 0\nTemperature: 16℃", test.getText().toString());
        // The readout keeps asking: a second later the count reaches 2.
        advance(1000);
        waitFor(() -> test.getText().toString().contains("Count: 2\n"));
        // Five more taps hide it and send the end-of-query frame, the second one since connecting.
        for (int i = 0; i < 5; i++) {
            click(R.id.djm_ms01_operation_tv_time);
        }
        assertEquals(View.GONE, test.getVisibility());
        waitWritten("000D 33 02 17 00", 2); // once on connecting, once now
    }

    @Test
    public void airPumpStateIsShown() throws Exception {
        open();
        buyTime();
        start();
        // The device's answer to a start is shown as a toast about the air pump, for both a pump
        // that starts and one that does not.
        waitForToast(screen.getString(R.string.djm_ms01_Starting_the_air_pump));
        pause();
        answers.pumpWorks = false;
        start();
        waitForToast(screen.getString(R.string.djm_ms01_Air_pump_not_started));
    }

    @Test
    public void intensityReportedByTheDeviceIsHighlighted() throws Exception {
        open();
        chooseMode(1);
        // A level reported by the device is highlighted even though no button was clicked.
        answers.press(device, "04", "02");
        waitFor(() -> background(view(R.id.djm_ms01_operation_tv_takt02)) == R.drawable.djm_ls02_mode_bg_sel);
        assertEquals(R.drawable.djm_ls02_mode_bg_nor, background(view(R.id.djm_ms01_operation_tv_takt01)));
    }

    @Test
    public void settingsShowTheDeviceAndItsVersion() throws Exception {
        open();
        click(R.id.djm_ms01_operation_tv_title_more);
        DjmSettingActivity settings = TestSupport.next(screen);
        assertEquals("1.2", ((TextView) settings.findViewById(R.id.djm_activity_setting_tv_device_version)).getText().toString());
        assertEquals(device.address().replace(":", ""),
                ((TextView) settings.findViewById(R.id.djm_activity_setting_tv_device_id)).getText().toString());
        // After a disconnect the settings screen replaces the version with "not obtained".
        device.disconnect();
        waitFor(() -> screen.getString(R.string.Not_obtained).equals(
                ((TextView) settings.findViewById(R.id.djm_activity_setting_tv_device_version)).getText().toString()));
    }

    @Test
    public void stopsWhenHiddenAndAsksBeforeLeaving() throws Exception {
        open();
        buyTime();
        AppState.stopOnBackground = true;
        start();
        // 20 is TRIM_MEMORY_UI_HIDDEN; with stopOnBackground set the session stops and the stop
        // frame goes out.
        screen.onTrimMemory(20);
        assertFalse(running());
        waitWritten("000D 31 02 02 00");
        // Back with time left asks first; cancel keeps the screen open.
        screen.onBackPressed();
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        exit.findViewById(R.id.djm_dialog_exit_tv_cancel).performClick();
        assertFalse(screen.isFinishing());
        start();
        // Exit while running stops the session before asking; confirm finishes the screen.
        click(R.id.djm_ms01_operation_tv_exit_order);
        assertFalse(running());
        waitWritten("000D 31 02 02 00", 2);
        exit = ShadowDialog.getLatestDialog();
        exit.findViewById(R.id.djm_dialog_exit_tv_confirm).performClick();
        assertTrue(screen.isFinishing());
        controller.pause().stop().destroy();
        // After destroy the screen clears activeInstance and its EventBus listener.
        assertEquals(null, DjmMs01MainActivity.activeInstance);
        assertNull(ReflectionHelpers.getField(EventBus.getInstance(), "listener"));
    }

    @Test
    public void sessionRecordReachesTheServerAndStaysItsOwn() throws Exception {
        open();
        buyOrder("45");
        start();
        // Starting creates exactly one record on the server for this device, in mode 1.
        waitFor(() -> server.records.size() == 1);
        Map<String, String> record = server.records.values().iterator().next();
        assertEquals("MS-01", record.get("devicecode"));
        assertEquals(device.address().replace(":", ""), record.get("deviceid"));
        assertEquals("1", record.get("mode"));
        // After 20 ticks the saved time is 20; 25 more make 45 and close the record with LogEndTag
        // 1.
        tick(20);
        waitFor(() -> "20".equals(server.records.values().iterator().next().get("time")));
        tick(25);
        waitFor(() -> "1".equals(server.records.values().iterator().next().get("LogEndTag")));
        assertEquals("45", server.records.values().iterator().next().get("time"));
        ((DelayedTipDialog) ShadowDialog.getLatestDialog()).cancelButton.performClick();
        // New time, then leaving without a session: the last session's record is left as it was.
        Thread.sleep(1000); // the start key takes one verification a second
        buyOrder("45");
        // Leaving with new time but without a session must not upload a second record or change
        // the first.
        click(R.id.djm_ms01_operation_tv_exit_order);
        ShadowDialog.getLatestDialog().findViewById(R.id.djm_dialog_exit_tv_confirm).performClick();
        controller.pause().stop().destroy();
        // Every record the phone keeps has been answered by the server.
        waitFor(() -> RuntimeEnvironment.getApplication().getSharedPreferences("djm_record_store", 0)
                .getString("records", "[]").equals("[]"));
        assertEquals(1, server.records.size());
        record = server.records.values().iterator().next();
        assertEquals("45", record.get("time"));
        assertEquals("1", record.get("LogEndTag"));
        assertEquals("MS-01", record.get("devicecode"));
    }

    @Test
    public void demoBuildStartsWithTimeWithoutVerification() throws Exception {
        // With defaultTimeEnabled, the screen opens with 576 s and starts without calling the
        // server at all.
        AppState.defaultTimeEnabled = true;
        open();
        assertEquals("09:36", text(R.id.djm_ms01_operation_tv_time));
        start();
        assertEquals(0, server.calls.size());
    }
}
