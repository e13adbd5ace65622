/*
 * Robolectric tests that run the JY2024-10-01 screen against a stub device and a stub server
 * through the CmlScreen helpers. open settles the first queries and waits for the countdown text.
 * start clicks and waits for two writes. tick runs the screen's uiHandler one second per step.
 * Each test checks one behaviour against the frames the screen wrote, the server's quota count and
 * saved records, shared preferences and the shown views.
 */
package com.dj.djmhome.cml;

import static com.dj.djmhome.TestSupport.lastToast;
import static com.dj.djmhome.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentCallbacks2;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.dj.djmhome.R;
import com.dj.djmhome.TestSupport;
import com.dj.djmhome.stub.device.LubawzAnswers;
import com.dj.djmhome.ui.login.LoginActivity;
import com.dj.djmhome.ui.lubawz.activity.DjmLubawzMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import state.AppState;
import util.SharedPrefs;

/** JY2024-10-01: the record before start, gears 1-6, the energy counter, resuming, the device's keys, End. */
@RunWith(RobolectricTestRunner.class)
public class LubawzSessionTest extends CmlScreen<DjmLubawzMainActivity> {

    /**
     * These whole frames are matched against what the screen writes. GEAR is only a prefix: the
     * tests complete it with a two-digit gear, as in GEAR + "06".
     */
    private static final String START = "55AA06006731020201", STOP = "55AA06006731020200", GEAR = "55AA060067310206";
    /**
     * These are the countdown view and the energy counter view that the timing tests read.
     */
    private static final int TIME = R.id.djm_lubawz_operation_tv_time, COUNT = R.id.djm_lubawz_operation_tv_count;

    /**
     * The arguments are a server quota of 2 and 1800 seconds, which shows as 30:00. The final 3
     * matches the three writes named in the comment below.
     */
    private void open() throws Exception {
        // Then the version query, the gear and the gear query, answered with the device's own gear.
        open("JY2024-10-01", DjmLubawzMainActivity.class, 2, "1800", shows(TIME, "30:00"), 3);
    }

    /** Start pressed: the device's answer starts the session (then the gear goes out). */
    private void start() throws Exception {
        clickAndSettle(view(R.id.djm_lubawz_operation_iv_start), 2);
        // The stop image appears only after the device has answered, so this also proves the
        // session started.
        assertEquals(R.drawable.btn_stop_sel, drawable(view(R.id.djm_lubawz_operation_iv_start).getBackground()));
    }

    /**
     * Gear g shows as (g - 1) * 10 on this bar, so gear 3 gives 20 and gear 6 gives 50.
     */
    private int gearBar() {
        return ((ProgressBar) view(R.id.djm_lubawz_main_progressbar_gear)).getProgress();
    }

    @Test
    public void theRecordIsUploadedBeforeTheDeviceStarts() throws Exception {
        open();
        // With a login, opening uses one unit of the quota, so 2 becomes 1.
        assertEquals(1, server.device(deviceId).availNumber);
        // The save reply is made to fail. The start press must then show the save-failed toast and
        // send no START, because the device starts only after its record is saved.
        server.rawReplies.put("/record/newSaveGestationRecord", "{\"success\":false,\"messages\":\"no\"}");
        view(R.id.djm_lubawz_operation_iv_start).performClick();
        TestSupport.waitForToast("保存失败");
        assertNull(device.lastWritten(START));

        // With real replies back, the same press saves the record and starts the device.
        server.rawReplies.clear();
        start();
        Map<String, String> rec = record("devicecode", "JY2024-10-01");
        assertEquals(deviceId, rec.get("deviceid"));
        assertEquals("3", rec.get("power")); // the device's own starting gear
        // The program field is 0 at the start. In the resume test the stop record carries the
        // energy count in this field.
        assertEquals("0", rec.get("program"));
        // The record's cid is kept in preferences, which is how a reopened screen reuses this
        // record instead of saving a new one.
        assertEquals(rec.get("cid"), SharedPrefs.get("djm_lubawz_record_id"));
    }

    @Test
    public void withoutALoginTheQuotaCheckLeavesNoSpinner() throws Exception {
        SharedPrefs.put("token", "");
        // With an empty token the condition is simply true, so nothing is waited for on screen.
        open("JY2024-10-01", DjmLubawzMainActivity.class, 2, "1800", () -> true, 3);
        assertFalse(TestSupport.loadingShown());
        // Without a login no quota is spent, so the count stays at 2.
        assertEquals(2, server.device(deviceId).availNumber);
    }

    @Test
    public void aQuotaRequestThatTimesOutSaysSo() throws Exception {
        // The silent server is closed by try-with-resources when the block ends. Inside it, the
        // quota request gets no reply and runs into its timeout toast.
        try (AutoCloseable silent = TestSupport.silentServer()) {
            open("JY2024-10-01", DjmLubawzMainActivity.class, 2, "1800", () -> true, 3);
            TestSupport.waitForTimeoutToast();
        }
    }

    @Test
    public void framesCutAcrossNotificationsAreAllRead() throws Exception {
        open();
        // The two frames are split across notifications. The version lands in preferences only if
        // the pieces are joined again.
        TestSupport.notifyCut(device, "0067 33 01 18 0B", "0067 33 01 18 19");
        waitFor(() -> "2.5".equals(SharedPrefs.get("software_version")));
    }

    @Test
    public void aConsumableScanThatGivesNoTimeLeavesTheScreenAtNoTime() throws Exception {
        // The quota here is 0.
        open("JY2024-10-01", DjmLubawzMainActivity.class, 0, "1800", () -> true, 3);
        TestSupport.verifyConsumableOnly(screen, view(R.id.djm_lubawz_operation_iv_start));
        assertEquals("00:00", text(TIME));
    }

    @Test
    public void anExpiredLoginLogsOutAndStopsTheDevice() throws Exception {
        // Clearing the server's tokens rejects the stored one. open then waits until the screen is
        // finishing, after a single write.
        server.tokens.clear();
        open("JY2024-10-01", DjmLubawzMainActivity.class, 2, "1800", () -> screen.isFinishing(), 1);
        written(0, STOP);
        assertEquals(LoginActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertEquals(2, server.device(deviceId).availNumber);
    }

    @Test
    public void gearsGoFrom1To6OnTheirScale() throws Exception {
        open();
        assertEquals(20, gearBar()); // gear 3, the device's own
        // Sub from gear 3 goes 2 (bar 10), then 1 (bar 0). The third press stays at 0 and leaves
        // the minimum toast.
        for (int want : new int[]{2, 1, 1}) {
            view(R.id.djm_lubawz_operation_iv_strength_sub).performClick();
            assertEquals((want - 1) * 10, gearBar());
        }
        assertEquals(screen.getString(R.string.It_is_already_the_minimum_value), lastToast());
        // Writes are counted here so that only the add presses below are checked.
        int before = device.written().size();
        // Six adds from gear 1 give 2, 3, 4, 5 and 6. The sixth press is refused at 6, leaving the
        // bar at 50 with the maximum toast.
        for (int i = 0; i < 6; i++) {
            view(R.id.djm_lubawz_operation_iv_strength_add).performClick();
        }
        assertEquals(50, gearBar());
        assertEquals(screen.getString(R.string.It_is_already_the_maximum_value), lastToast());
        written(before, GEAR + "06");
    }

    @Test
    public void theEnergyCounterGrowsByTheGearEachSecond() throws Exception {
        open();
        start();
        tick(screen.uiHandler, 10);
        // At gear 3 the counter gains 8029 a second, so 10 s give 80290. Ten seconds also take the
        // countdown from 30:00 to 29:50.
        assertEquals("29:50", text(TIME));
        assertEquals("80290", text(COUNT)); // gear 3
        // One second at gear 4 adds 8246: 80290 + 8246 = 88536.
        view(R.id.djm_lubawz_operation_iv_strength_add).performClick();
        tick(screen.uiHandler, 1);
        assertEquals("88536", text(COUNT)); // gear 4
    }

    @Test
    public void aSessionResumesAfterARestart() throws Exception {
        open();
        start();
        // After 21 s at gear 3, 1800 - 21 = 1779 s shows as 29:39, and 21 × 8029 = 168609.
        tick(screen.uiHandler, 21);
        controller.pause().stop().destroy();
        // The restarted screen must restore both the time and the counter.
        reopen(DjmLubawzMainActivity.class, shows(TIME, "29:39"), 3);
        assertEquals("168609", text(COUNT));
        // Resuming spends no second unit of the quota.
        assertEquals(1, server.device(deviceId).availNumber);

        start(); // the record is there already: no new one
        // One more second at gear 3 gives 168609 + 8029 = 176638.
        tick(screen.uiHandler, 1);
        clickAndWaitFor(view(R.id.djm_lubawz_operation_iv_start), STOP);
        // The stop record holds time 22, which is 21 + 1 seconds, and carries the counter in
        // program.
        assertEquals("176638", record("time", "22").get("program"));
    }

    @Test
    public void theDeviceKeysStartStopAndRaiseTheGear() throws Exception {
        open();
        LubawzAnswers lubawz = (LubawzAnswers) answers;
        // Key 2 before a start only shows the toast.
        lubawz.press(device, 2);
        TestSupport.waitForToast("请开始后重试");
        lubawz.press(device, 1);
        // The screen waits for two writes: START and then the gear.
        settle(device.written().size() + 2);
        assertTrue(device.lastWritten(START) != null);
        assertEquals(R.drawable.btn_stop_sel, drawable(view(R.id.djm_lubawz_operation_iv_start).getBackground()));
        // Each key 2 press raises the gear by one from 3 and wraps from 6 back to 1. Every press
        // writes the gear frame once.
        for (int gear : new int[]{4, 5, 6, 1}) {
            lubawz.press(device, 2);
            settle(device.written().size() + 1);
            assertEquals((gear - 1) * 10, gearBar());
            assertTrue(device.lastWritten(GEAR).startsWith(GEAR + "0" + gear));
        }
        ImageView battery = (ImageView) view(R.id.djm_lubawz_operation_iv_power);
        assertEquals(R.drawable.djm_lubawz_operation_power_icon_04, drawable(battery.getDrawable()));
        // The device reports battery level 1, and the icon follows, down from the full icon shown
        // at open.
        lubawz.battery(device, 1);
        waitFor(() -> drawable(battery.getDrawable()) == R.drawable.djm_lubawz_operation_power_icon_01);
        // Key 1 pressed again stops the session, which writes STOP and brings back the start
        // image.
        lubawz.press(device, 1);
        settle(device.written().size() + 1);
        assertTrue(device.lastWritten(STOP) != null);
        assertEquals(R.drawable.btn_start_sel, drawable(view(R.id.djm_lubawz_operation_iv_start).getBackground()));
    }

    @Test
    public void endStopsAndGivesUpTheTimeOnlyWhenConfirmed() throws Exception {
        open();
        start();
        tick(screen.uiHandler, 3);
        // End stops the device first and only then shows its dialog.
        clickAndWaitFor(view(R.id.djm_lubawz_operation_iv_end), STOP);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Cancel keeps the time: 3 s used out of 30:00 shows 29:57.
        dialog.findViewById(R.id.djm_dialog_exit_tip_tv_cancel).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("29:57", text(TIME));

        view(R.id.djm_lubawz_operation_iv_end).performClick();
        // Confirm gives up the time left, resets it to 00:00 and hides End.
        ShadowDialog.getLatestDialog().findViewById(R.id.djm_dialog_exit_tip_tv_confirm).performClick();
        assertEquals("00:00", text(TIME));
        assertEquals(View.GONE, view(R.id.djm_lubawz_operation_iv_end).getVisibility());
        // The end record carries time 3 and LogEndTag 1, and the stored record id is cleared.
        assertEquals("3", record("LogEndTag", "1").get("time"));
        assertEquals("", SharedPrefs.get("djm_lubawz_record_id"));
    }

    @Test
    public void settingsShowTheConnectedDevice() throws Exception {
        open();
        settingsShowTheDevice(view(R.id.djm_lubawz_operation_tv_title_more));
    }

    @Test
    public void exitStopsAndAsksBackOnlyAsksAHiddenScreenStopsWhenSetTo() throws Exception {
        open();
        start();
        // While stopOnBackground is still unset, hiding the screen writes no STOP.
        screen.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        screen.onBackPressed();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.djm_dialog_exit_tv_cancel).performClick();
        // Advancing 500 ms more lets any delayed STOP go out before checking that none was sent.
        TestSupport.advance(500);
        assertNull(device.lastWritten(STOP));
        // With the flag set, hiding the screen stops the device.
        AppState.stopOnBackground = true;
        screen.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        written(0, STOP);

        // The exit link only asks. The screen finishes after confirm.
        view(R.id.djm_lubawz_operation_tv_exit_order).performClick();
        assertFalse(screen.isFinishing());
        ShadowDialog.getLatestDialog().findViewById(R.id.djm_dialog_exit_tv_confirm).performClick();
        assertTrue(screen.isFinishing());
    }
}
