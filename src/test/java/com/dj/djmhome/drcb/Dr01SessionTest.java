package com.dj.djmhome.drcb;

import static com.dj.djmhome.TestSupport.advance;
import static com.dj.djmhome.TestSupport.lastToast;
import static com.dj.djmhome.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentCallbacks2;
import android.widget.TextView;

import com.dj.djmhome.R;
import com.dj.djmhome.TestSupport;
import com.dj.djmhome.ui.dr01.activity.DjmDr01MainActivity;
import com.dj.djmhome.ui.login.LoginActivity;
import com.dj.djmhome.ui.setting.activity.DjmSettingActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import state.AppState;
import util.SharedPrefs;

/** Dr-01: quota from the server, start/stop by the device, strength 0-10, temperature, countdown, leaving. */
@RunWith(RobolectricTestRunner.class)
public class Dr01SessionTest extends DrcbScreen {

    /**
     * START and STOP differ only in their last byte; STRENGTH is completed with the level in hex,
     * so 10 is "0A" and 9 is "09".
     */
    private static final String START = "55AA06001131020201", STOP = "55AA06001131020200", STRENGTH = "55AA060011310205";

    /**
     * Set by open(int) and read by text(); helpers must not be called before a test opens the
     * screen.
     */
    private DjmDr01MainActivity screen;

    /**
     * The flag is static; the hiding test sets it true, and left set it would make later tests
     * stop the device when hidden.
     */
    @After
    public void reset() {
        AppState.stopOnBackground = false;
    }

    /**
     * Keeps the opened screen in the field for the helpers; this screen is opened with
     * "timerExecutor" where the other screens pass "scheduler".
     */
    private DjmDr01MainActivity open(int quota) throws Exception {
        screen = open("Dr-01", DjmDr01MainActivity.class, quota, "timerExecutor");
        return screen;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Start pressed with time left: the device's start answer starts the session. */
    private void start() throws Exception {
        // Counting the writes first makes written(before, STRENGTH) look only at frames sent after
        // this start, not at any from an earlier run.
        int before = device.written().size();
        clickAndWaitFor(screen.findViewById(R.id.djm_dr01_operation_iv_start), START);
        written(before, STRENGTH); // sent once the device answered that it runs
    }

    @Test
    public void theQuotaOnConnectingGivesTheSessionTime() throws Exception {
        // With 2 uses the screen fetches one: it shows 30:00 and the server is left with 1.
        open(2);
        waitFor(() -> "30:00".equals(text(R.id.djm_dr01_operation_tv_time)));
        assertEquals(1, server.device(deviceId).availNumber);
    }

    @Test
    public void noQuotaFallsBackToVerification() throws Exception {
        // With no uses the clock stays at 00:00 until Start runs the verification, whose success
        // toast comes with 30:00.
        open(0);
        assertEquals("00:00", text(R.id.djm_dr01_operation_tv_time));
        screen.findViewById(R.id.djm_dr01_operation_iv_start).performClick();
        TestSupport.waitForToast(screen.getString(R.string.success));
        assertEquals("30:00", text(R.id.djm_dr01_operation_tv_time));
    }

    @Test
    public void withoutALoginTheQuotaCheckLeavesNoSpinner() throws Exception {
        // An empty token means no login: no loading spinner stays on screen and the server keeps
        // both uses.
        SharedPrefs.put("token", "");
        open(2);
        assertFalse(TestSupport.loadingShown());
        assertEquals(2, server.device(deviceId).availNumber);
    }

    @Test
    public void aQuotaRequestThatTimesOutSaysSo() throws Exception {
        // While the block is open the server gives no answer, and the quota request must end in
        // the timeout toast; closing the block restores the server for the next tests.
        try (AutoCloseable silent = TestSupport.silentServer()) {
            open(2);
            TestSupport.waitForTimeoutToast();
        }
    }

    @Test
    public void framesCutAcrossNotificationsAreAllRead() throws Exception {
        open(1);
        // The same version frame as on the other screens, split in two with this device's own
        // prefix; the stored version changes only if both parts are joined.
        TestSupport.notifyCut(device, "0011 33 01 18 0B", "0011 33 01 18 19");
        waitFor(() -> "2.5".equals(SharedPrefs.get("software_version")));
    }

    @Test
    public void aConsumableScanThatGivesNoTimeLeavesTheScreenAtNoTime() throws Exception {
        open(0);
        TestSupport.verifyConsumableOnly(screen, screen.findViewById(R.id.djm_dr01_operation_iv_start));
        assertEquals("00:00", text(R.id.djm_dr01_operation_tv_time));
    }

    @Test
    public void anExpiredLoginLogsOut() throws Exception {
        // With no token known to the server the stored login is rejected: the screen finishes,
        // starts LoginActivity, writes STOP and spends no use, leaving 2.
        server.tokens.clear();
        open(2);
        waitFor(screen::isFinishing);
        assertEquals(LoginActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        written(0, STOP);
        assertEquals(2, server.device(deviceId).availNumber);
    }

    @Test
    public void startAndStopAreAnsweredByTheDeviceAndRecorded() throws Exception {
        open(1);
        waitFor(() -> "30:00".equals(text(R.id.djm_dr01_operation_tv_time)));
        start();
        // The record is found by device code and carries the device id and the order number
        // "test".
        Map<String, String> rec = record("devicecode", "Dr-01");
        assertEquals(deviceId, rec.get("deviceid"));
        assertEquals("test", rec.get("ordernumber"));
        // Five ticks then a stop save time 5 into the record.
        tick(screen.messageHandler, 5);
        clickAndWaitFor(screen.findViewById(R.id.djm_dr01_operation_iv_start), STOP);
        record("time", "5");

        // Started again, the device stops on its own (its stop report ends the session).
        start();
        device.report("0011 31 01 02 00");
        advance(100);
        tick(screen.messageHandler, 3);
        assertEquals("29:55", text(R.id.djm_dr01_operation_tv_time));
    }

    @Test
    public void strengthGoesFrom0To10WhileRunning() throws Exception {
        open(1);
        // Before a start the strength buttons only show a toast; nothing is changed.
        screen.findViewById(R.id.djm_dr01_operation_iv_strength_add).performClick();
        assertEquals(screen.getString(R.string.Please_adjust_after_starting), lastToast());
        waitFor(() -> "30:00".equals(text(R.id.djm_dr01_operation_tv_time)));
        start();
        // Eleven presses from 0: ten raise the level to 10, the eleventh hits the maximum and
        // gives the toast checked below.
        for (int i = 0; i < 11; i++) {
            screen.findViewById(R.id.djm_dr01_operation_iv_strength_add).performClick();
        }
        assertEquals("10", text(R.id.djm_dr01_operation_tv_strength_value));
        assertEquals(screen.getString(R.string.It_is_already_the_maximum_value), lastToast());
        // The level 10 goes out as "0A"; one press down writes 9 as "09".
        written(0, STRENGTH + "0A");
        screen.findViewById(R.id.djm_dr01_operation_iv_strength_sub).performClick();
        assertEquals("9", text(R.id.djm_dr01_operation_tv_strength_value));
        written(0, STRENGTH + "09");

        // The device's own strength report is shown.
        device.report("0011 31 01 05 03");
        waitFor(() -> "3".equals(text(R.id.djm_dr01_operation_tv_strength_value)));
        // Lowering from the reported 3 writes 2, so the screen's level follows the device's report
        // and not its own last value.
        screen.findViewById(R.id.djm_dr01_operation_iv_strength_sub).performClick();
        written(0, STRENGTH + "02");
    }

    @Test
    public void theTemperatureTheDeviceReportsIsShownWithItsWarnings() throws Exception {
        open(1);
        waitFor(() -> "36℃".equals(text(R.id.djm_dr01_operation_tv_tem)));
        start();
        advance(20000); // the running device warms up a degree every 5 s
        // At 40 degrees the screen shows the optimum toast and colours the value with
        // DJM_C_FFAC2C23.
        waitFor(() -> "40℃".equals(text(R.id.djm_dr01_operation_tv_tem)));
        assertEquals(screen.getString(R.string.Optimum_Temperature), lastToast());
        assertEquals(screen.getColor(R.color.DJM_C_FFAC2C23), ((TextView) screen.findViewById(R.id.djm_dr01_operation_tv_tem)).getCurrentTextColor());
        // Ten more seconds give two more degrees, 42, and the high-temperature toast.
        advance(10000);
        waitFor(() -> "42℃".equals(text(R.id.djm_dr01_operation_tv_tem)));
        assertEquals(screen.getString(R.string.High_Temperature), lastToast());
    }

    @Test
    public void theCountdownEndsTheSessionAndCompletesTheRecord() throws Exception {
        // A 45-second session lets the whole countdown run within the ticks below.
        sessionTime = "45";
        open(1);
        waitFor(() -> "00:45".equals(text(R.id.djm_dr01_operation_tv_time)));
        start();
        record("devicecode", "Dr-01");
        // Twenty ticks show 00:25 and the periodic save puts time 20 into the record.
        tick(screen.messageHandler, 20);
        assertEquals("00:25", text(R.id.djm_dr01_operation_tv_time));
        record("time", "20"); // saved every 20 s
        // The last 25 ticks reach 00:00; the end shows the completed toast, writes STOP after the
        // counted frames and closes the record with LogEndTag 1 and the full 45.
        int before = device.written().size();
        tick(screen.messageHandler, 25);
        assertEquals("00:00", text(R.id.djm_dr01_operation_tv_time));
        assertEquals(screen.getString(R.string.the_physical_therapy_has_been_completed), lastToast());
        written(before, STOP);
        assertEquals("45", record("LogEndTag", "1").get("time"));
    }

    @Test
    public void settingsShowTheConnectedDevice() throws Exception {
        open(1);
        screen.findViewById(R.id.djm_dr01_operation_tv_title_more).performClick();
        // The settings screen started from here shows the device id and the version 1.2 read on
        // connecting.
        DjmSettingActivity settings = TestSupport.next(screen);
        assertEquals(deviceId, ((TextView) settings.findViewById(R.id.djm_activity_setting_tv_device_id)).getText().toString());
        assertEquals("1.2", ((TextView) settings.findViewById(R.id.djm_activity_setting_tv_device_version)).getText().toString());
    }

    @Test
    public void exitStopsAndAsksWhileTimeIsLeftBackOnlyAsks() throws Exception {
        open(1);
        waitFor(() -> "30:00".equals(text(R.id.djm_dr01_operation_tv_time)));
        start();
        // Back with time left shows the exit dialog and keeps the screen; cancelling writes no
        // STOP.
        screen.onBackPressed();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(screen.isFinishing());
        ShadowDialog.getLatestDialog().findViewById(R.id.djm_dialog_exit_tv_cancel).performClick();
        settle();
        assertNull(device.lastWritten(STOP));

        // The exit view writes STOP before the dialog is answered; confirming then finishes the
        // screen.
        clickAndWaitFor(screen.findViewById(R.id.djm_dr01_operation_tv_exit_order), STOP);
        ShadowDialog.getLatestDialog().findViewById(R.id.djm_dialog_exit_tv_confirm).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aHiddenScreenStopsTheDeviceWhenSetTo() throws Exception {
        open(1);
        waitFor(() -> "30:00".equals(text(R.id.djm_dr01_operation_tv_time)));
        start();
        // With the flag off, hiding the UI leaves the device running.
        screen.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        settle();
        assertNull(device.lastWritten(STOP));
        AppState.stopOnBackground = true;
        // With the flag on, hiding writes STOP; the clock stays at 30:00 because no tick came
        // before the stop and later ticks no longer count.
        screen.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        written(0, STOP);
        tick(screen.messageHandler, 2);
        assertEquals("30:00", text(R.id.djm_dr01_operation_tv_time));
    }
}
