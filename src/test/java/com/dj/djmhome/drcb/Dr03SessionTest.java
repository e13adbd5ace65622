package com.dj.djmhome.drcb;

import static com.dj.djmhome.TestSupport.lastToast;
import static com.dj.djmhome.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentCallbacks2;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dj.djmhome.R;
import com.dj.djmhome.TestSupport;
import com.dj.djmhome.ui.dr03.activity.DjmDr03MainActivity;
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

/** Dr-03: quota, start/stop, countdown, energy dial, treatment areas, leaving, records. */
@RunWith(RobolectricTestRunner.class)
public class Dr03SessionTest extends DrcbScreen {

    /**
     * START and STOP differ only in their last byte; POWER is completed with the level in hex, so
     * 25 is "19" and 40 is "28".
     */
    private static final String START = "55AA06000231020201", STOP = "55AA06000231020200", POWER = "55AA060002310205";

    /**
     * Set by open(int); time() and the tests read from it, so nothing may use it before open.
     */
    private DjmDr03MainActivity screen;

    /**
     * The flag is static; the hiding test sets it true, and left set it would stop the device in
     * later tests when the screen is hidden.
     */
    @After
    public void reset() {
        AppState.stopOnBackground = false;
    }

    /**
     * Keeps the opened screen in the field for the helpers and the tests.
     */
    private void open(int quota) throws Exception {
        screen = open("Dr-03", DjmDr03MainActivity.class, quota, "scheduler");
    }

    private String time() {
        return ((TextView) screen.findViewById(R.id.djm_dr03_operation_tv_time)).getText().toString();
    }

    /** Connected with a session's time, then Start: the device's answer starts the session. */
    private void start() throws Exception {
        waitFor(() -> "30:00".equals(time()));
        // Counting writes first makes written(before, POWER) ignore a power frame the dial wrote
        // before the start.
        int before = device.written().size();
        clickAndWaitFor(screen.findViewById(R.id.djm_dr03_operation_iv_start), START);
        written(before, POWER); // sent once the device answered that it runs
    }

    @Test
    public void theQuotaOnConnectingGivesTheSessionTime() throws Exception {
        // The single use is spent, leaving 0, and the connection icon shows the selected drawable,
        // compared by resource id because the drawables are distinct objects.
        open(1);
        waitFor(() -> "30:00".equals(time()));
        assertEquals(0, server.device(deviceId).availNumber);
        assertEquals(shadowOf(screen.getDrawable(R.drawable.djm_dr03_operation_ble_icon_sel)).getCreatedFromResId(),
                shadowOf(((ImageView) screen.findViewById(R.id.djm_dr03_operation_iv_ble_icon)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void noQuotaFallsBackToVerification() throws Exception {
        // With no use the clock stays at 00:00; the verification here gives 15:00, not the 30:00
        // of a fetched session.
        open(0);
        assertEquals("00:00", time());
        screen.findViewById(R.id.djm_dr03_operation_iv_start).performClick();
        TestSupport.waitForToast(screen.getString(R.string.success));
        assertEquals("15:00", time());
    }

    @Test
    public void withoutALoginTheQuotaCheckLeavesNoSpinner() throws Exception {
        // An empty token means no login: no loading spinner stays on screen and the server keeps
        // its one use.
        SharedPrefs.put("token", "");
        open(1);
        assertFalse(TestSupport.loadingShown());
        assertEquals(1, server.device(deviceId).availNumber);
    }

    @Test
    public void aQuotaRequestThatTimesOutSaysSo() throws Exception {
        // While the block is open the server gives no answer, and the quota request must end in
        // the timeout toast.
        try (AutoCloseable silent = TestSupport.silentServer()) {
            open(1);
            TestSupport.waitForTimeoutToast();
        }
    }

    @Test
    public void framesCutAcrossNotificationsAreAllRead() throws Exception {
        open(1);
        // The same version frame as on the other screens, split in two with this device's prefix;
        // the stored version changes only if both parts are joined.
        TestSupport.notifyCut(device, "0002 33 01 18 0B", "0002 33 01 18 19");
        waitFor(() -> "2.5".equals(SharedPrefs.get("software_version")));
    }

    @Test
    public void leavingDuringASessionStopsTheDevice() throws Exception {
        open(1);
        start();
        assertTrue(leavingWrites(STOP));
    }

    @Test
    public void aConsumableScanThatGivesNoTimeLeavesTheScreenAtNoTime() throws Exception {
        open(0);
        TestSupport.verifyConsumableOnly(screen, screen.findViewById(R.id.djm_dr03_operation_iv_start));
        assertEquals("00:00", time());
    }

    @Test
    public void anExpiredLoginLogsOut() throws Exception {
        // With no token known to the server the login is rejected: the screen finishes, starts
        // LoginActivity, writes STOP and leaves the use unspent.
        server.tokens.clear();
        open(1);
        waitFor(screen::isFinishing);
        assertEquals(LoginActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        written(0, STOP);
        assertEquals(1, server.device(deviceId).availNumber);
    }

    @Test
    public void startAndStopAreAnsweredByTheDeviceAndRecorded() throws Exception {
        open(1);
        start();
        // The record exists once the device confirms the start; four ticks take 30:00 to 29:56 and
        // the stop saves time 4.
        Map<String, String> rec = record("devicecode", "Dr-03");
        assertEquals(deviceId, rec.get("deviceid"));
        tick(screen.handler, 4);
        assertEquals("29:56", time());
        clickAndWaitFor(screen.findViewById(R.id.djm_dr03_operation_iv_start), STOP);
        record("time", "4");
        // Ticks after the stop leave 29:56, so the clock only counts while running.
        tick(screen.handler, 3);
        assertEquals("29:56", time());
    }

    @Test
    public void theCountdownEndsTheSessionAndCompletesTheRecord() throws Exception {
        sessionTime = "45";
        open(1);
        waitFor(() -> "00:45".equals(time()));
        // start() is not used here because it waits for 30:00, which a 45-second session never
        // shows.
        clickAndWaitFor(screen.findViewById(R.id.djm_dr03_operation_iv_start), START);
        record("devicecode", "Dr-03");
        // After 20 ticks the periodic save puts time 20 into the record.
        tick(screen.handler, 20);
        record("time", "20"); // saved every 20 s
        int before = device.written().size();
        // The last 25 ticks reach 00:00; the end shows the completed toast, writes STOP after the
        // counted frames and closes the record with LogEndTag 1 and the full 45.
        tick(screen.handler, 25);
        assertEquals("00:00", time());
        assertEquals(screen.getString(R.string.the_physical_therapy_has_been_completed), lastToast());
        written(before, STOP);
        assertEquals("45", record("LogEndTag", "1").get("time"));
    }

    @Test
    public void theEnergyDialSetsThePower() throws Exception {
        open(1);
        View dial = screen.findViewById(R.id.djm_operation_dr03_dr03ControlView);
        // The dial works before a start too: 0 to 25 writes "19"; after the start, 25 to 40 writes
        // "28".
        turnDial(dial, 0, 25);
        written(0, POWER + "19");
        start();
        turnDial(dial, 25, 40);
        written(0, POWER + "28");
        tick(screen.handler, 2);
        clickAndWaitFor(screen.findViewById(R.id.djm_dr03_operation_iv_start), STOP);
        // Two ticks and a stop give a record with time 2 whose power holds the last level, 40.
        assertEquals("40", record("time", "2").get("power"));
    }

    @Test
    public void theAreasChangeThePictureOnly() throws Exception {
        open(1);
        ImageView icon = screen.findViewById(R.id.djm_dr03_operation_iv_mode_icon);
        // Area 2 shows the nasolabial picture and area 5 the forehead picture with the project
        // group hidden.
        screen.findViewById(R.id.djm_dr03_operation_rb_mode02).performClick();
        assertEquals(R.drawable.djm_dr03_operation_step_nasolabial, shadowOf(icon.getDrawable()).getCreatedFromResId());
        screen.findViewById(R.id.djm_dr03_operation_rb_mode05).performClick();
        assertEquals(R.drawable.djm_dr03_operation_step_forehead, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, screen.findViewById(R.id.djm_dr03_operation_rg_project).getVisibility());
        settle();
        // Offset 10 is where "31" sits in START, STOP and POWER, so no such frame went out after
        // the area changes.
        assertTrue(device.written().stream().noneMatch(f -> f.startsWith("31", 10))); // nothing set on the device
    }

    @Test
    public void settingsShowTheConnectedDevice() throws Exception {
        open(1);
        screen.findViewById(R.id.djm_dr03_operation_tv_title_more).performClick();
        // The settings screen started from here shows the device id and the version 1.2 read on
        // connecting.
        DjmSettingActivity settings = TestSupport.next(screen);
        assertEquals(deviceId, ((TextView) settings.findViewById(R.id.djm_activity_setting_tv_device_id)).getText().toString());
        assertEquals("1.2", ((TextView) settings.findViewById(R.id.djm_activity_setting_tv_device_version)).getText().toString());
    }

    @Test
    public void exitStopsAndAsksWhileTimeIsLeftBackOnlyAsks() throws Exception {
        open(1);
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
        clickAndWaitFor(screen.findViewById(R.id.djm_dr03_operation_tv_exit_order), STOP);
        ShadowDialog.getLatestDialog().findViewById(R.id.djm_dialog_exit_tv_confirm).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aHiddenScreenStopsTheDeviceWhenSetTo() throws Exception {
        open(1);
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
        tick(screen.handler, 2);
        assertEquals("30:00", time());
    }
}
