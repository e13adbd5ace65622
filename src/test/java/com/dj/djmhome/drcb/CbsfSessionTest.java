package com.dj.djmhome.drcb;

import static com.dj.djmhome.TestSupport.lastToast;
import static com.dj.djmhome.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ComponentCallbacks2;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dj.djmhome.R;
import com.dj.djmhome.TestSupport;
import com.dj.djmhome.ui.cbsf.activity.DjmCbsfMainActivity;
import com.dj.djmhome.ui.setting.activity.DjmSettingActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import state.AppState;
import util.SharedPrefs;

/** DWF08-1: handles A and B, modes 1 and 2, the dial per handle, start/stop, countdown, leaving. */
@RunWith(RobolectricTestRunner.class)
public class CbsfSessionTest extends DrcbScreen {

    /**
     * START and STOP differ only in their last byte, 01 against 00; tests match whole frames, so
     * any change in the frame layout shows up in every test that starts or stops.
     */
    private static final String START = "55AA06000D31020201", STOP = "55AA06000D31020200";
    /**
     * The prefixes end in the handle's letter, 0A or 0B, then 00; tests append the mode as two hex
     * digits, 01 or 02, the same numbers as the radio buttons rb01 and rb02.
     */
    private static final String MODE_A = "55AA08000D3102060A00", MODE_B = "55AA08000D3102060B00";
    /**
     * Completed with the level in hex: 25 is written as "19", 30 as "1E" and 100 as "64".
     */
    private static final String POWER_A = "55AA07000D3102100A", POWER_B = "55AA07000D3102100B";

    /**
     * Set by each test through open or openAndStart; time() and view() read from it, so they may
     * only be called after that.
     */
    private DjmCbsfMainActivity screen;

    /**
     * The flag is static, so one test setting it true, as aHiddenScreenStopsTheDeviceWhenSetTo
     * does, would make later tests stop the device whenever the screen is hidden.
     */
    @After
    public void reset() {
        AppState.stopOnBackground = false;
    }

    /**
     * The countdown as the screen shows it, minutes and seconds, e.g. "20:00".
     */
    private String time() {
        return ((TextView) screen.findViewById(R.id.djm_cbsf_operation_tv_time)).getText().toString();
    }

    private View view(int id) {
        return screen.findViewById(id);
    }

    /** Connected; Start with no time verifies (20 min), Start again: the device's answer starts the session. */
    private void openAndStart() throws Exception {
        screen = open("DWF08-1", DjmCbsfMainActivity.class, 0, "scheduler");
        view(R.id.djm_cbsf_operation_iv_start).performClick();
        // The 20:00 text is the sign that verification finished; the second Start press is only
        // meaningful after it.
        waitFor(() -> "20:00".equals(time()));
        start();
    }

    private void start() throws Exception {
        // The count taken before the click lets written(before, ...) look only at frames sent
        // after it, so a power frame written earlier by the dial cannot satisfy the check.
        int before = device.written().size();
        clickAndWaitFor(view(R.id.djm_cbsf_operation_iv_start), START);
        written(before, POWER_B); // sent with the modes once the device answered that it runs
    }

    @Test
    public void eachHandleHasItsOwnEnergy() throws Exception {
        screen = open("DWF08-1", DjmCbsfMainActivity.class, 0, "scheduler");
        View dial = view(R.id.djm_operation_cbsf_cbsfControlView);
        // Handle A is the active one on opening, so turning to 25 writes POWER_A followed by 19,
        // 0x19 being 25.
        turnDial(dial, 0, 25);
        written(0, POWER_A + "19");
        view(R.id.djm_main_cbsf_work_handle02_cb).performClick();
        // Checking B unchecks A: only one handle is chosen at a time, and the dial then edits that
        // handle's level.
        assertFalse(((CheckBox) view(R.id.djm_main_cbsf_work_handle01_cb)).isChecked());
        turnDial(dial, 0, 10); // B's dial starts at its own 0
        written(0, POWER_B + "0A");
        view(R.id.djm_main_cbsf_work_handle01_cb).performClick();
        turnDial(dial, 25, 30); // A's dial stands at A's 25
        written(0, POWER_A + "1E");

        // Same start as openAndStart, but after both handles' levels are set, so the power frames
        // carry A at 30 and B at 10.
        view(R.id.djm_cbsf_operation_iv_start).performClick();
        waitFor(() -> "20:00".equals(time()));
        start();
        // A's icon animates while running at 30; B, once turned down to 0 below, does not animate.
        assertTrue(view(R.id.djm_operation_cbsf_iv_handle01_icon).getBackground() instanceof AnimationDrawable);
        view(R.id.djm_main_cbsf_work_handle02_cb).performClick();
        turnDial(dial, 10, 0);
        written(0, POWER_B + "00");
        assertFalse(view(R.id.djm_operation_cbsf_iv_handle02_icon).getBackground() instanceof AnimationDrawable);
        // Two ticks give the record a time of 2, which record("time", "2") then waits for.
        tick(screen.handler, 2);
        clickAndWaitFor(view(R.id.djm_cbsf_operation_iv_start), STOP);
        // The record's power field holds both handles' last levels as JSON; spaces and case are
        // removed so only the values count: A at 30, B at 0.
        assertEquals("{\"a\":30,\"b\":0}", record("time", "2").get("power").replace(" ", "").toLowerCase());
    }

    @Test
    public void theDialHeldAtItsMaximumStaysThereWhenTurnedOn() throws Exception {
        screen = open("DWF08-1", DjmCbsfMainActivity.class, 0, "scheduler");
        // The finger starts on the left (198 degrees, power 0) and turns clockwise one and a half
        // turns: the maximum comes after one turn, the next half turn passes the right-hand side.
        turnDial(view(R.id.djm_operation_cbsf_cbsfControlView), 55, 202);
        written(0, POWER_A + "64"); // 100, its maximum
    }

    @Test
    public void framesCutAcrossNotificationsAreAllRead() throws Exception {
        screen = open("DWF08-1", DjmCbsfMainActivity.class, 0, "scheduler");
        // The version answer arrives split across two notifications; software_version goes from
        // the "1.2" seen on opening to "2.5" only if both parts were joined and read as one frame.
        TestSupport.notifyCut(device, "000D 33 01 18 0B", "000D 33 01 18 19");
        waitFor(() -> "2.5".equals(SharedPrefs.get("software_version")));
    }

    @Test
    public void leavingDuringASessionStopsTheDevice() throws Exception {
        openAndStart();
        assertTrue(leavingWrites(STOP));
    }

    @Test
    public void aConsumableScanThatGivesNoTimeLeavesTheScreenAtNoTime() throws Exception {
        screen = open("DWF08-1", DjmCbsfMainActivity.class, 0, "scheduler");
        // The scan verifies the consumable but grants no time, so the clock must stay at zero
        // rather than show a session.
        TestSupport.verifyConsumableOnly(screen, view(R.id.djm_cbsf_operation_iv_start));
        assertEquals("00:00", time());
    }

    @Test
    public void modesAreSetWhilePausedOnly() throws Exception {
        screen = open("DWF08-1", DjmCbsfMainActivity.class, 0, "scheduler");
        // Choosing mode 2 while paused sends it to both handles, one MODE frame per handle letter.
        view(R.id.djm_cbsf_operation_rb02).performClick();
        written(0, MODE_A + "02");
        written(0, MODE_B + "02");
        view(R.id.djm_cbsf_operation_iv_start).performClick();
        waitFor(() -> "20:00".equals(time()));
        start();
        // While running, mode 1 is refused with a toast and the radio choice goes back to mode 2.
        view(R.id.djm_cbsf_operation_rb01).performClick();
        assertEquals(screen.getString(R.string.Please_pause_before_switching_modes), lastToast());
        assertTrue(((RadioButton) view(R.id.djm_cbsf_operation_rb02)).isChecked());
        // Settling first gives any queued write the chance to go out, so the null check shows no
        // mode 1 frame for A was ever sent.
        settle();
        assertNull(device.lastWritten(MODE_A + "01"));
    }

    @Test
    public void startAndStopAreAnsweredByTheDeviceAndRecorded() throws Exception {
        openAndStart();
        // The record exists as soon as the device confirms the start, found by device code and
        // carrying the device id.
        Map<String, String> rec = record("devicecode", "DWF08-1");
        assertEquals(deviceId, rec.get("deviceid"));
        // Both handles start in mode 1, and the mode frames go out after the device answered that
        // it runs.
        written(0, MODE_A + "01");
        written(0, MODE_B + "01");
        // Four ticks take the clock from 20:00 to 19:56.
        tick(screen.handler, 4);
        assertEquals("19:56", time());
        clickAndWaitFor(view(R.id.djm_cbsf_operation_iv_start), STOP);
        // The stop saves the 4 s run into the record.
        record("time", "4");
        // Ticks after the stop leave 19:56, so the handler only counts while the session runs.
        tick(screen.handler, 2);
        assertEquals("19:56", time());
    }

    @Test
    public void theCountdownEndsTheSessionAndCompletesTheRecord() throws Exception {
        // This device checks an order: its time comes from the order on the server.
        SharedPrefs.put("ordervalidation", "1");
        // The order 1234 is worth 45, shown as 00:45, short enough to run out within the ticks
        // below.
        server.addOrder("1234", "c1", "45");
        screen = open("DWF08-1", DjmCbsfMainActivity.class, 0, "scheduler");
        view(R.id.djm_cbsf_operation_iv_start).performClick();
        waitFor(() -> "00:45".equals(time()));
        start();
        // After 20 of the 45 s the periodic save has put time 20 into the record.
        tick(screen.handler, 20);
        record("time", "20"); // saved every 20 s
        int before = device.written().size();
        // The last 25 ticks reach 00:00; the end shows the completed toast, writes STOP after the
        // counted frames and closes the record with LogEndTag 1 and the order number.
        tick(screen.handler, 25);
        assertEquals("00:00", time());
        assertEquals(screen.getString(R.string.the_physical_therapy_has_been_completed), lastToast());
        written(before, STOP);
        assertEquals("1234", record("LogEndTag", "1").get("ordernumber"));
    }

    @Test
    public void settingsShowTheConnectedDevice() throws Exception {
        screen = open("DWF08-1", DjmCbsfMainActivity.class, 0, "scheduler");
        view(R.id.djm_cbsf_operation_tv_title_more).performClick();
        // The settings screen started from here shows the device id and the version 1.2 read on
        // connecting.
        DjmSettingActivity settings = TestSupport.next(screen);
        assertEquals(deviceId, ((TextView) settings.findViewById(R.id.djm_activity_setting_tv_device_id)).getText().toString());
        assertEquals("1.2", ((TextView) settings.findViewById(R.id.djm_activity_setting_tv_device_version)).getText().toString());
    }

    @Test
    public void exitStopsAndAsksWhileTimeIsLeftBackOnlyAsks() throws Exception {
        openAndStart();
        // Back with time left only asks: cancelling writes no STOP and keeps the screen open.
        screen.onBackPressed();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.djm_dialog_exit_tv_cancel).performClick();
        settle();
        assertNull(device.lastWritten(STOP));
        assertFalse(screen.isFinishing());

        // The exit view writes STOP before the dialog is answered; confirming then finishes the
        // screen.
        clickAndWaitFor(view(R.id.djm_cbsf_operation_tv_exit_order), STOP);
        ShadowDialog.getLatestDialog().findViewById(R.id.djm_dialog_exit_tv_confirm).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aHiddenScreenStopsTheDeviceWhenSetTo() throws Exception {
        openAndStart();
        // With the flag off, hiding the UI leaves the device running and writes no STOP.
        screen.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        settle();
        assertNull(device.lastWritten(STOP));
        AppState.stopOnBackground = true;
        // With the flag on, hiding writes STOP, and the two later ticks leave 20:00 because the
        // stopped session no longer counts down.
        screen.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        written(0, STOP);
        tick(screen.handler, 2);
        assertEquals("20:00", time());
    }
}
