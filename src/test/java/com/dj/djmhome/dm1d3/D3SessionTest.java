/*
 * Robolectric tests that run a whole D3 or W7 session against the D3Answers device stub, whose
 * register values the tests read. open goes through SessionBase. running opens the screen, grants
 * time and waits until the start button shows the stop image. Ticks on the screen's uiHandler
 * drive the countdown. The tests wait for the device's registers, the frames written and the
 * server records, because writes go out on other threads.
 */
package com.dj.djmhome.dm1d3;

import static com.dj.djmhome.TestSupport.waitFor;
import static com.dj.djmhome.TestSupport.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentCallbacks2;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import com.dj.djmhome.R;
import com.dj.djmhome.TestSupport;
import com.dj.djmhome.pickerview.WheelView.WheelPicker;
import com.dj.djmhome.stub.device.D3Answers;
import com.dj.djmhome.ui.d3.activity.DjmD3MainActivity;
import com.dj.djmhome.ui.setting.activity.DjmSettingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

import state.AppState;
import util.EventBus;
import util.SharedPrefs;

/** D3 / W7: a whole session against the device stand-in (run 01, power 02, switch 03, mode 04, key 05). */
@RunWith(RobolectricTestRunner.class)
public class D3SessionTest extends SessionBase {

    /**
     * This stub holds the device's registers, read by their two-digit keys, and acts for the
     * device's own key and dial.
     */
    private final D3Answers d3 = new D3Answers();

    private DjmD3MainActivity open(String code) throws Exception {
        // The last argument names the screen's executor field for the shared open helper.
        return open(code, DjmD3MainActivity.class, d3, "scheduler");
    }

    private void startAndWait(DjmD3MainActivity a) throws Exception {
        a.startImage.performClick();
        // The stop image shows only after the device answers the start.
        waitFor(() -> shows(a.startImage, R.drawable.btn_stop_sel));
    }

    private DjmD3MainActivity running(String code) throws Exception {
        DjmD3MainActivity a = open(code);
        grantTime(a.startImage);
        startAndWait(a);
        return a;
    }

    @Test
    public void startAndStopAreAnsweredByTheDeviceAndRecorded() throws Exception {
        DjmD3MainActivity a = open("D3");
        // The power shown at open is the one the device answered to the query.
        waitFor(() -> "5".contentEquals(a.strengthValueText.getText())); // the power the device answered
        assertEquals("M1", a.modeText.getText().toString());
        // Granting time sets 30:00.
        grantTime(a.startImage);
        assertEquals("30:00", a.timeText.getText().toString());
        startAndWait(a);
        // Register 01 at "01" means the device is running.
        assertEquals("01", d3.value("01"));
        waitWritten("0061320204 01"); // the mode, before the start
        waitWritten("0061320202 05"); // on "started" the screen sends its power
        // The record saved at the start holds mode 1, power 5 and time 0. Its deviceid is the
        // device address with the colons removed.
        Map<String, String> record = waitRecord("mode", "1", "power", "5", "time", "0");
        assertEquals(device.address().replace(":", ""), record.get("deviceid"));

        // Seven seconds pass before the stop.
        tick(a.uiHandler, 7);
        a.startImage.performClick();
        waitFor(() -> "00".equals(d3.value("01")));
        assertTrue(shows(a.startImage, R.drawable.btn_start_sel));
        // After the stop, register 01 reads "00" and the power shows 0.
        assertEquals("0", a.strengthValueText.getText().toString());
        // The stop record has the same cid as the start record, so one record is updated with time
        // 7.
        assertEquals(record.get("cid"), waitRecord("time", "7").get("cid"));
    }

    @Test
    public void leavingDuringASessionStopsTheDeviceAndLetsGo() throws Exception {
        running("D3");
        // Destroying the screen mid-session writes the stop frame and clears the EventBus
        // listener.
        controller.pause().stop().destroy();
        waitWritten("0061 32 02 01 00");
        assertNull(ReflectionHelpers.getField(EventBus.getInstance(), "listener"));
    }

    @Test
    public void framesCutAcrossNotificationsAreAllRead() throws Exception {
        open("D3");
        // The version is stored only once the split frame is joined.
        TestSupport.notifyCut(device, "0061 33 01 18 0B", "0061 33 01 18 19");
        waitFor(() -> "2.5".equals(SharedPrefs.get("software_version")));
    }

    @Test
    public void aConsumableScanThatGivesNoTimeLeavesTheScreenAtNoTime() throws Exception {
        DjmD3MainActivity a = open("D3");
        // The consumable scan gives no time here, so the time stays at 00:00.
        TestSupport.verifyConsumableOnly(a, a.startImage);
        assertEquals("00:00", a.timeText.getText().toString());
    }

    @Test
    public void countdownPlaysTheWorkingSoundAndCompletes() throws Exception {
        DjmD3MainActivity a = running("D3");
        // Four seconds off 30:00 give 29:56.
        tick(a.uiHandler, 4);
        assertEquals("29:56", a.timeText.getText().toString());
        assertEquals(2, workingSounds()); // at 0 and 3 s
        // The remaining 1796 s reach 1800 in all. The completion toast follows, the device stops,
        // and the end record gets time 1800.
        tick(a.uiHandler, 1796);
        waitForToast(a.getString(R.string.the_physical_therapy_has_been_completed));
        waitFor(() -> "00".equals(d3.value("01")));
        waitRecord("time", "1800", "LogEndTag", "1");
    }

    @Test
    public void aModeIsChosenOnTheWheelAndSent() throws Exception {
        DjmD3MainActivity a = open("D3");
        // A tap on the mode opens the wheel in a popup. Idling the main looper lets the popup
        // show.
        a.modeBgText.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View content = popup.getContentView();
        WheelPicker wheel = content.findViewById(R.id.djm_operation_pop_WheelPicker);
        // One row is a fifth of the wheel's height. When the wheel has no height yet, the fallback
        // is textSize * 1.8. For a 500 px wheel, the row is 100 and y = 250 + 200 = 450.
        int row = wheel.getHeight() > 0 ? wheel.getHeight() / 5 : (int) (wheel.textSize * 1.8f);
        float y = wheel.getHeight() / 2f + 2 * row; // a tap on the row two below the middle
        long t = SystemClock.uptimeMillis();
        // A press and a release at the same point 50 ms apart make a tap, not a drag.
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, y, 0));
        // Confirm closes the popup. Two rows below M1 is M3, which is written to register 04 as
        // "03".
        content.findViewById(R.id.djm_operation_program_pop_tv_confirm).performClick();
        assertFalse(popup.isShowing());
        assertEquals("M3", a.modeText.getText().toString());
        waitFor(() -> "03".equals(d3.value("04")));

        grantTime(a.startImage);
        startAndWait(a);
        // The start record carries the chosen mode 3.
        waitRecord("mode", "3");
        a.modeBgText.performClick();
        // While running, the mode can't be changed.
        assertEquals(a.getString(R.string.Please_pause_before_adjusting_the_mode), TestSupport.lastToast());
    }

    @Test
    public void powerIsSentAndShownAsTheDeviceReports() throws Exception {
        DjmD3MainActivity a = open("D3");
        // Before a start, the power is refused with a toast.
        a.strengthAddImage.performClick();
        assertEquals(a.getString(R.string.Please_adjust_the_gear_after_starting), TestSupport.lastToast());
        grantTime(a.startImage);
        startAndWait(a);
        a.strengthAddImage.performClick();
        // The shown value goes up at once from the device's 5 to 6, and the write follows on its
        // own thread.
        assertEquals("6", a.strengthValueText.getText().toString());
        waitFor(() -> "06".equals(d3.value("02")));
        // Power set on the device itself is shown as reported.
        d3.turnPower(device, 49); // the dial on the device
        waitFor(() -> "49".contentEquals(a.strengthValueText.getText()));
        int writes = device.written().size(); // each write goes out on its own thread
        a.strengthAddImage.performClick();
        a.strengthAddImage.performClick();
        // From 49, one press reaches 50 and the next is refused with the maximum toast. Both
        // presses still write, which the count of writes + 2 checks.
        assertEquals(a.getString(R.string.It_is_already_the_maximum_value), TestSupport.lastToast());
        assertEquals("50", a.strengthValueText.getText().toString());
        waitFor(() -> device.written().size() == writes + 2 && "32".equals(d3.value("02")));
        // From the device's 1, two presses down reach 0. That makes four writes in all since the
        // count, and register 02 ends at "00".
        d3.turnPower(device, 1);
        waitFor(() -> "1".contentEquals(a.strengthValueText.getText()));
        a.strengthSubImage.performClick();
        a.strengthSubImage.performClick();
        assertEquals("0", a.strengthValueText.getText().toString());
        waitFor(() -> device.written().size() == writes + 4 && "00".equals(d3.value("02")));
        // The device stopping on its own brings back the start image.
        d3.stopByItself(device);
        waitFor(() -> shows(a.startImage, R.drawable.btn_start_sel));
    }

    @Test
    public void theSwitchIsSentWhileRunningAndRestoredAtStart() throws Exception {
        DjmD3MainActivity a = open("D3");
        grantTime(a.startImage);
        // While idle, the switch is only stored. It is sent when the session starts.
        a.runSwitch.setChecked(true); // idle: kept for the start
        startAndWait(a);
        waitFor(() -> "01".equals(d3.value("03")));
        // While running, each toggle is written at once.
        a.runSwitch.setChecked(false);
        waitFor(() -> "00".equals(d3.value("03")));
        a.runSwitch.setChecked(true);
        waitFor(() -> "01".equals(d3.value("03")));
    }

    @Test
    public void theKeyOnTheDeviceStartsAndStops() throws Exception {
        DjmD3MainActivity a = open("D3");
        // The device key with no time granted only shows the consumables toast.
        d3.pressKey(device); // no time yet
        waitForToast(a.getString(R.string.Please_verify_the_consumables_before_starting));
        grantTime(a.startImage);
        // With time granted, the key starts the session, and a second press stops it.
        d3.pressKey(device);
        waitFor(() -> shows(a.startImage, R.drawable.btn_stop_sel));
        d3.pressKey(device);
        waitFor(() -> "00".equals(d3.value("01")));
        assertTrue(shows(a.startImage, R.drawable.btn_start_sel));
    }

    @Test
    public void w7ShowsItsTitleAndSettingsShowTheDevice() throws Exception {
        DjmD3MainActivity a = open("W7");
        // The W7 code appears in the title and on the settings screen, together with version 1.2.
        assertEquals("W7", a.titleCodeText.getText().toString());
        a.moreText.performClick();
        DjmSettingActivity settings = TestSupport.next(a);
        assertEquals("W7", settings.device_code_tv.getText().toString());
        assertEquals("1.2", settings.device_version_tv.getText().toString());
    }

    @Test
    public void hidingBackAndExitStopOrAsk() throws Exception {
        DjmD3MainActivity a = running("D3");
        // With stopOnBackground set, hiding the screen stops the device.
        AppState.stopOnBackground = true;
        a.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        waitFor(() -> "00".equals(d3.value("01")));
        assertTrue(shows(a.startImage, R.drawable.btn_start_sel));

        // Back with time left shows a dialog. Cancel keeps the screen open.
        a.onBackPressed(); // time left: asked, cancel stays
        ShadowDialog.getLatestDialog().findViewById(R.id.djm_dialog_exit_tv_cancel).performClick();
        assertFalse(a.isFinishing());

        startAndWait(a);
        a.exitOrderText.performClick(); // stops the device, then asks
        waitFor(() -> "00".equals(d3.value("01")));
        // Confirm finishes the screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.djm_dialog_exit_tv_confirm).performClick();
        assertTrue(a.isFinishing());
    }
}
