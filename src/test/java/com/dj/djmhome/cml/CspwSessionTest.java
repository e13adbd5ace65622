package com.dj.djmhome.cml;

import static com.dj.djmhome.TestSupport.advance;
import static com.dj.djmhome.TestSupport.lastToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ComponentCallbacks2;
import android.widget.ProgressBar;

import com.dj.djmhome.R;
import com.dj.djmhome.TestSupport;
import com.dj.djmhome.ui.cspw.activity.DjmCspMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import state.AppState;
import util.SharedPrefs;

/** MR-Q2W: the device keeps and reports the time; modes 0-2, strength 0-10, chart points, the record. */
@RunWith(RobolectricTestRunner.class)
public class CspwSessionTest extends CmlScreen<DjmCspMainActivity> {

    /**
     * Prefixes matched against written frames: START and STOP differ only in their last byte,
     * while POWER, MODE and TIME are followed by a value, as in MODE + "02" for the third mode or
     * POWER + "09" for strength 9.
     */
    private static final String START = "55AA06001231020201", STOP = "55AA06001231020200",
            POWER = "55AA060012310205", MODE = "55AA060012310206", TIME = "55AA070012320206";
    /**
     * The index into this array is the value the MODE frame carries, so MODES[i] writes MODE + "0"
     * + i.
     */
    private static final int[] MODES = {R.id.djm_csp_operation_tv_mode00, R.id.djm_csp_operation_tv_mode01,
            R.id.djm_csp_operation_tv_mode02};

    /**
     * Ready means tv_times shows "0/" + seconds when quota is left, or "0/0" otherwise. A grant
     * adds one time frame, so five writes are awaited instead of four; for example, open(2,
     * "1800") waits for "0/1800" and five answered frames.
     */
    private void open(int quota, String seconds) throws Exception {
        // Granted, the time goes to the device; then handshake, time, status and version.
        open("MR-Q2W", DjmCspMainActivity.class, quota, seconds,
                shows(R.id.tv_times, quota > 0 ? "0/" + seconds : "0/0"), quota > 0 ? 5 : 4);
    }

    /** Mode 1 chosen and start pressed: the device's answer starts the session (then power and mode go out). */
    private void start() throws Exception {
        clickAndSettle(view(MODES[1]), 1);
        // Start costs three frames: start itself, then power and mode. The stop drawable appears
        // only once the device has answered.
        clickAndSettle(view(R.id.djm_csp_operation_iv_start), 3);
        assertEquals(R.drawable.btn_stop_sel, drawable(view(R.id.djm_csp_operation_iv_start).getBackground()));
    }

    /** The device runs this many seconds, and the screen's timer ticks as often. */
    private void run(int seconds) {
        advance(seconds * 1000L);
        tick(screen.handler, seconds);
    }

    /**
     * Progress is strength times 10, so gear 9 shows 90.
     */
    private int progress() {
        return ((ProgressBar) view(R.id.djm_csp_main_progressbar_gear)).getProgress();
    }

    @Test
    public void theQuotaIsTheTimeTheDeviceIsGiven() throws Exception {
        open(2, "1800");
        // Opening with quota 2 leaves 1 on the server, so opening the screen uses up one session.
        assertEquals(1, server.device(deviceId).availNumber);
        written(0, TIME + "0708");

        // None left: start falls back to the verification, which grants 300 s.
        controller.pause().stop().destroy();
        // With nothing left, start falls back to the verification, which grants 300 s; the TIME
        // frame then carries a different value from the 1800 s one.
        open(0, "1800");
        view(R.id.djm_csp_operation_iv_start).performClick();
        waitForText(R.id.tv_times, "0/300");
        written(0, TIME + "012C");
    }

    @Test
    public void withoutALoginTheQuotaCheckLeavesNoSpinner() throws Exception {
        // An empty token: the quota check must end without a loading spinner and must not touch
        // the server's count, which stays at 1.
        SharedPrefs.put("token", "");
        open("MR-Q2W", DjmCspMainActivity.class, 1, "1800", () -> true, 4);
        assertFalse(TestSupport.loadingShown());
        assertEquals(1, server.device(deviceId).availNumber);
    }

    @Test
    public void aQuotaRequestThatTimesOutSaysSo() throws Exception {
        // The silent server covers only this opening; ready is always true and only four frames
        // are awaited, since no grant arrives.
        try (AutoCloseable silent = TestSupport.silentServer()) {
            open("MR-Q2W", DjmCspMainActivity.class, 1, "1800", () -> true, 4);
            TestSupport.waitForTimeoutToast();
        }
    }

    @Test
    public void framesCutAcrossNotificationsAreAllRead() throws Exception {
        open(1, "1800");
        // A version report is split across two notifications; the version changes only if the
        // halves are joined.
        TestSupport.notifyCut(device, "0012 33 01 18 0B", "0012 33 01 18 19");
        TestSupport.waitFor(() -> "2.5".equals(SharedPrefs.get("software_version")));
    }

    @Test
    public void aConsumableScanThatGivesNoTimeLeavesTheScreenAtNoTime() throws Exception {
        open(0, "1800");
        TestSupport.verifyConsumableOnly(screen, view(R.id.djm_csp_operation_iv_start));
        assertEquals("0/0", text(R.id.tv_times));
    }

    /**
     * Start with no mode shows a toast and writes no START. Each mode click then writes its MODE
     * frame and selects only its own button. The record's mode "2" is the last choice.
     */
    @Test
    public void aModeMustBeChosenBeforeStart() throws Exception {
        open(1, "1800");
        view(R.id.djm_csp_operation_iv_start).performClick();
        assertEquals(screen.getString(R.string.please_select_mode), lastToast());
        assertNull(device.lastWritten(START));
        for (int i = 0; i < 3; i++) {
            clickAndWaitFor(view(MODES[i]), MODE + "0" + i);
            for (int j = 0; j < 3; j++) {
                assertEquals(i == j ? R.drawable.djm_csp_mode_bg_sel : R.drawable.djm_csp_mode_bg_nor,
                        drawable(view(MODES[j]).getBackground()));
            }
        }
        clickAndWaitFor(view(R.id.djm_csp_operation_iv_start), START);
        assertEquals("MR-Q2W", record("mode", "2").get("devicecode"));
    }

    @Test
    public void startAndStopAreAnsweredByTheDeviceWhichCountsTheTime() throws Exception {
        open(1, "1800");
        start();
        // The record exists as soon as the session starts. After 5 s the screen shows "5/1800",
        // and stopping records time 5. Three more seconds leave the text unchanged because nothing
        // is counting.
        Map<String, String> rec = record("devicecode", "MR-Q2W");
        assertEquals(deviceId, rec.get("deviceid"));
        assertEquals("test", rec.get("ordernumber"));
        run(5);
        assertEquals("5/1800", text(R.id.tv_times));
        clickAndWaitFor(view(R.id.djm_csp_operation_iv_start), STOP);
        assertEquals(R.drawable.btn_start_sel, drawable(view(R.id.djm_csp_operation_iv_start).getBackground()));
        record("time", "5");
        run(3);
        assertEquals("5/1800", text(R.id.tv_times));
    }

    @Test
    public void strengthGoesFrom0To10WhileRunning() throws Exception {
        open(1, "1800");
        view(R.id.djm_csp_operation_iv_strength_add).performClick();
        assertEquals(screen.getString(R.string.Please_adjust_after_starting), lastToast());
        start();
        // Eleven clicks: the 11th still writes a frame, but gear stays at 10 (Math.min) and the
        // maximum toast shows. One click down writes POWER + "09" and gives progress 90.
        for (int i = 1; i <= 11; i++) {
            int want = Math.min(i, 10);
            clickAndSettle(view(R.id.djm_csp_operation_iv_strength_add), 1);
            assertEquals(want, screen.gear); // the device's answer
            assertEquals(want * 10, progress());
        }
        assertEquals(screen.getString(R.string.It_is_already_the_maximum_value), lastToast());
        clickAndSettle(view(R.id.djm_csp_operation_iv_strength_sub), 1);
        assertTrue(device.lastWritten(POWER).startsWith(POWER + "09"));
        assertEquals(90, progress());
    }

    @Test
    public void theDeviceEndsTheSessionWhenItsTimeRunsOut() throws Exception {
        // Only the fake clock moves here, with no tick, because the device keeps the time. At 4 s
        // the text is "4/5". At 5 s the device ends the session: the screen resets to "0/0", shows
        // the completion toast, and writes STOP and a zero TIME. The record is marked LogEndTag 1
        // with time 5.
        open(1, "5");
        start();
        record("devicecode", "MR-Q2W");
        advance(4000);
        assertEquals("4/5", text(R.id.tv_times));
        advance(1000);
        waitForText(R.id.tv_times, "0/0");
        assertEquals(screen.getString(R.string.the_physical_therapy_has_been_completed), lastToast());
        written(0, STOP);
        written(0, TIME + "0000");
        assertEquals("5", record("LogEndTag", "1").get("time"));
    }

    @Test
    public void theRecordKeepsTheModeAndPowerCharts() throws Exception {
        open(1, "1800");
        start();
        run(3);
        clickAndSettle(view(R.id.djm_csp_operation_iv_strength_add), 1);
        clickAndSettle(view(MODES[2]), 1);
        run(2);
        clickAndWaitFor(view(R.id.djm_csp_operation_iv_start), STOP);
        Map<String, String> rec = record("time", "5");
        // Points are (seconds, value). Mode 1 starts at 0; strength and mode 2 change at 3 s;
        // stopping at 5 s adds a closing point with the last values.
        assertEquals("[{\"x\":0.0,\"y\":1.0},{\"x\":3.0,\"y\":2.0},{\"x\":5.0,\"y\":2.0}]", rec.get("record"));
        assertEquals("[{\"x\":0.0,\"y\":0.0},{\"x\":3.0,\"y\":1.0},{\"x\":5.0,\"y\":1.0}]", rec.get("powerRecord"));
    }

    @Test
    public void settingsShowTheConnectedDevice() throws Exception {
        open(1, "1800");
        settingsShowTheDevice(view(R.id.djm_csp_operation_tv_title_more));
    }

    /**
     * A hidden UI stops the session only while AppState.stopOnBackground is true: no STOP after
     * 500 ms before that, STOP and the start drawable after. Back opens the exit dialog, and
     * Cancel keeps the screen. The exit-order view with Confirm finishes it.
     */
    @Test
    public void exitStopsAndAsksBackAsksAHiddenScreenStopsWhenSetTo() throws Exception {
        open(1, "1800");
        start();
        screen.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        advance(500);
        assertNull(device.lastWritten(STOP));
        AppState.stopOnBackground = true;
        screen.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        written(0, STOP);
        assertEquals(R.drawable.btn_start_sel, drawable(view(R.id.djm_csp_operation_iv_start).getBackground()));

        screen.onBackPressed();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.djm_dialog_exit_tv_cancel).performClick();
        assertFalse(screen.isFinishing());
        view(R.id.djm_csp_operation_tv_exit_order).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.djm_dialog_exit_tv_confirm).performClick();
        assertTrue(screen.isFinishing());
    }
}
