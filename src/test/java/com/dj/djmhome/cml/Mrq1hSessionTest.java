/*
 * Robolectric tests that run the MR-Q1H screen against a stub device and server through the
 * CmlScreen helpers. Each test opens with a chosen quota and waits for the time it shows, then
 * starts the session by clicking. It runs the countdown by ticking the screen's messageHandler one
 * second at a time. The tests then check frames written, records saved on the server, toasts, the
 * power bar and the temperature views.
 */
package com.dj.djmhome.cml;

import static com.dj.djmhome.TestSupport.advance;
import static com.dj.djmhome.TestSupport.lastToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ComponentCallbacks2;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.dj.djmhome.R;
import com.dj.djmhome.TestSupport;
import com.dj.djmhome.stub.device.Mrq1hAnswers;
import com.dj.djmhome.ui.mrq1h.activity.DjmMrq1hMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import state.AppState;
import util.SharedPrefs;

/** MR-Q1H: start and stop by the device, the app's countdown, power 0-10, the temperature, the record. */
@RunWith(RobolectricTestRunner.class)
public class Mrq1hSessionTest extends CmlScreen<DjmMrq1hMainActivity> {

    /**
     * These are whole frames, plus a POWER prefix that the tests complete with a two-digit power
     * such as "09".
     */
    private static final String START = "55AA06001131020201", STOP = "55AA06001131020200", POWER = "55AA060011310205";

    /** Opened with a quota of this many seconds, shown so; the three queries answered. */
    private void open(String seconds, String shown) throws Exception {
        // A quota of 1 is passed with the chosen seconds, and open waits until the time view shows
        // the given text.
        open("MR-Q1H", DjmMrq1hMainActivity.class, 1, seconds, shows(R.id.djm_mrq1h_operation_tv_time, shown), 3);
    }

    /** Start pressed with time left: the device's answer starts the session (then the power goes out). */
    private void start() throws Exception {
        // The two writes are START and then the power, sent after the device answers.
        clickAndSettle(view(R.id.djm_mrq1h_operation_iv_start), 2);
        assertEquals(R.drawable.btn_stop_sel, drawable(view(R.id.djm_mrq1h_operation_iv_start).getBackground()));
    }

    /**
     * This returns the temperature icon's drawable id, which changes with the measured value.
     */
    private int temperatureIcon() {
        return drawable(((ImageView) view(R.id.djm_mrq1h_operation_iv_tem_icon)).getDrawable());
    }

    @Test
    public void startAndStopAreAnsweredByTheDeviceAndRecorded() throws Exception {
        open("1800", "30:00");
        start();
        Map<String, String> rec = record("devicecode", "MR-Q1H");
        assertEquals(deviceId, rec.get("deviceid"));
        // The record saved at the start carries the temperature measured at open, 36.
        assertEquals("36", rec.get("temperature"));
        tick(screen.messageHandler, 5);
        // Five seconds off 30:00 give 29:55.
        assertEquals("29:55", text(R.id.djm_mrq1h_operation_tv_time));
        clickAndWaitFor(view(R.id.djm_mrq1h_operation_iv_start), STOP);
        // The stop record holds a temperature point per end of the session: one at x 0 and one at
        // x 5, both at 36.
        assertEquals("[{\"x\":0.0,\"y\":36.0},{\"x\":5.0,\"y\":36.0}]", record("time", "5").get("temperatureRecord"));
        tick(screen.messageHandler, 2);
        // After the stop, further ticks leave the time at 29:55, so the countdown has halted.
        assertEquals("29:55", text(R.id.djm_mrq1h_operation_tv_time));
    }

    @Test
    public void withoutALoginTheQuotaCheckLeavesNoSpinner() throws Exception {
        SharedPrefs.put("token", "");
        open("MR-Q1H", DjmMrq1hMainActivity.class, 1, "1800", () -> true, 3);
        assertFalse(TestSupport.loadingShown());
        // With no login, the quota of 1 stays unspent.
        assertEquals(1, server.device(deviceId).availNumber);
    }

    @Test
    public void aQuotaRequestThatTimesOutSaysSo() throws Exception {
        // The quota request gets no reply inside this block and ends with the timeout toast. The
        // silent server closes when the block ends.
        try (AutoCloseable silent = TestSupport.silentServer()) {
            open("MR-Q1H", DjmMrq1hMainActivity.class, 1, "1800", () -> true, 3);
            TestSupport.waitForTimeoutToast();
        }
    }

    @Test
    public void framesCutAcrossNotificationsAreAllRead() throws Exception {
        open("1800", "30:00");
        // The version is stored only once the frame split over two notifications is joined.
        TestSupport.notifyCut(device, "0011 33 01 18 0B", "0011 33 01 18 19");
        TestSupport.waitFor(() -> "2.5".equals(SharedPrefs.get("software_version")));
    }

    @Test
    public void aConsumableScanThatGivesNoTimeLeavesTheScreenAtNoTime() throws Exception {
        // A quota of 0 leaves the consumable scan as the only way to gain time.
        open("MR-Q1H", DjmMrq1hMainActivity.class, 0, "1800", () -> true, 3);
        TestSupport.verifyConsumableOnly(screen, view(R.id.djm_mrq1h_operation_iv_start));
        assertEquals("00:00", text(R.id.djm_mrq1h_operation_tv_time));
    }

    @Test
    public void theCountdownEndsTheSession() throws Exception {
        // Thirty seconds show as 00:30.
        open("30", "00:30");
        start();
        // The start record must exist before the countdown runs out.
        record("devicecode", "MR-Q1H");
        // After 29 of the 30 seconds, one second is left.
        tick(screen.messageHandler, 29);
        assertEquals("00:01", text(R.id.djm_mrq1h_operation_tv_time));
        // Writes are counted here so that only what the last second writes is checked.
        int before = device.written().size();
        tick(screen.messageHandler, 1);
        assertEquals("00:00", text(R.id.djm_mrq1h_operation_tv_time));
        // The final tick brings 00:00, the completion toast and STOP. It also saves the end record
        // with time 30.
        assertEquals(screen.getString(R.string.the_physical_therapy_has_been_completed), lastToast());
        written(before, STOP);
        assertEquals("30", record("LogEndTag", "1").get("time"));
    }

    @Test
    public void powerGoesFrom0To10OnItsScale() throws Exception {
        open("1800", "30:00");
        // Before a start, adding power is refused with a toast.
        view(R.id.djm_mrq1h_operation_iv_strength_add).performClick();
        assertEquals(screen.getString(R.string.Please_adjust_after_starting), lastToast());
        start();
        ProgressBar bar = (ProgressBar) view(R.id.djm_mrq1h_main_progressbar_gear);
        // Power p shows as p * 10. Clicks 1 to 10 reach 100, and the 11th stays at 100 with the
        // maximum toast, because want is capped at 10.
        for (int i = 1; i <= 11; i++) {
            int want = Math.min(i, 10);
            clickAndSettle(view(R.id.djm_mrq1h_operation_iv_strength_add), 1);
            assertEquals(want * 10, bar.getProgress());
        }
        assertEquals(screen.getString(R.string.It_is_already_the_maximum_value), lastToast());
        // One step down from 10 sends power 09 and shows 90.
        clickAndSettle(view(R.id.djm_mrq1h_operation_iv_strength_sub), 1);
        assertTrue(device.lastWritten(POWER).startsWith(POWER + "09"));
        assertEquals(90, bar.getProgress());
    }

    @Test
    public void theTemperatureIsShownWithItsWarnings() throws Exception {
        open("1800", "30:00");
        // At open the device reports 36, which shows the normal icon.
        waitForText(R.id.djm_mrq1h_operation_tv_tem, "36℃");
        assertEquals(R.drawable.android_temperature_nor, temperatureIcon());
        Mrq1hAnswers mrq1h = (Mrq1hAnswers) answers;
        // At 40 the icon changes to the warming one, with the Optimum_Temperature toast.
        mrq1h.measure(device, 40);
        waitForText(R.id.djm_mrq1h_operation_tv_tem, "40℃");
        assertEquals(R.drawable.android_temperature_warming, temperatureIcon());
        assertEquals(screen.getString(R.string.Optimum_Temperature), lastToast());
        // At 42 the High_Temperature toast is shown.
        mrq1h.measure(device, 42);
        waitForText(R.id.djm_mrq1h_operation_tv_tem, "42℃");
        assertEquals(screen.getString(R.string.High_Temperature), lastToast());
        // Back at 39 the normal icon returns.
        mrq1h.measure(device, 39);
        waitForText(R.id.djm_mrq1h_operation_tv_tem, "39℃");
        assertEquals(R.drawable.android_temperature_nor, temperatureIcon());
    }

    @Test
    public void settingsShowTheConnectedDevice() throws Exception {
        open("1800", "30:00");
        settingsShowTheDevice(view(R.id.djm_mrq1h_operation_tv_title_more));
    }

    @Test
    public void exitStopsAndAsksBackOnlyAsksAHiddenScreenStopsWhenSetTo() throws Exception {
        open("1800", "30:00");
        start();
        // While stopOnBackground is unset, hiding with a session running sends no STOP.
        screen.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        screen.onBackPressed();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.djm_dialog_exit_tv_cancel).performClick();
        // Waiting 500 ms more makes sure no delayed STOP is still pending.
        advance(500);
        assertNull(device.lastWritten(STOP));
        // Once the flag is set, hiding sends STOP and the button returns to the start image.
        AppState.stopOnBackground = true;
        screen.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        written(0, STOP);
        assertEquals(R.drawable.btn_start_sel, drawable(view(R.id.djm_mrq1h_operation_iv_start).getBackground()));

        // The exit link shows a dialog first. The screen finishes only on confirm.
        view(R.id.djm_mrq1h_operation_tv_exit_order).performClick();
        assertFalse(screen.isFinishing());
        ShadowDialog.getLatestDialog().findViewById(R.id.djm_dialog_exit_tv_confirm).performClick();
        assertTrue(screen.isFinishing());
    }
}
