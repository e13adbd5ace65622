/*
 * Robolectric tests that run a whole DM1 or DHJ01-3 session against the Dm1Answers device stub.
 * Levels go from 0 to 3, shown on the bar as level * 10; register 06 holds the level and register
 * 02 the run state. open goes through SessionBase, and running adds a grant and a start. Ticks on
 * the screen's handler drive the countdown. The tests wait on the stub's registers, the written
 * frames and server records, because writes leave on their own threads.
 */
package com.dj.djmhome.dm1d3;

import static com.dj.djmhome.TestSupport.waitFor;
import static com.dj.djmhome.TestSupport.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.ComponentCallbacks2;

import com.dj.djmhome.R;
import com.dj.djmhome.TestSupport;
import com.dj.djmhome.stub.device.Dm1Answers;
import com.dj.djmhome.ui.dm1.activity.DjmDm1MainActivity;
import com.dj.djmhome.ui.setting.activity.DjmSettingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;

import state.AppState;
import util.EventBus;
import util.SharedPrefs;

/** DM1 / DHJ01-3: a whole session against the device stand-in (levels 0-3, register 06; run, 02). */
@RunWith(RobolectricTestRunner.class)
public class Dm1SessionTest extends SessionBase {

    /**
     * This stub keeps the device's registers and acts for its key and its own stopping.
     */
    private final Dm1Answers dm1 = new Dm1Answers();

    private DjmDm1MainActivity open(String code) throws Exception {
        // "timer" is the screen's executor field. The second screen built by hand below shuts down
        // that same field itself.
        return open(code, DjmDm1MainActivity.class, dm1, "timer");
    }

    /** Time granted, start pressed: the device starts and says so; then the screen runs. */
    private DjmDm1MainActivity running(String code) throws Exception {
        DjmDm1MainActivity a = open(code);
        grantTime(a.startImage);
        a.startImage.performClick();
        waitFor(() -> shows(a.startImage, R.drawable.btn_stop_sel));
        return a;
    }

    @Test
    public void startAndStopAreAnsweredByTheDeviceAndRecorded() throws Exception {
        DjmDm1MainActivity a = open("DM1");
        // Level 1, from the device's answer, shows as 10.
        waitFor(() -> a.gearProgress.getProgress() == 10); // level 1, as the device answered the query
        grantTime(a.startImage);
        assertEquals("30:00", a.timeText.getText().toString());
        a.startImage.performClick();
        // Register 02 at "01" means the device is running.
        waitFor(() -> "01".equals(dm1.value("02")));
        waitFor(() -> shows(a.startImage, R.drawable.btn_stop_sel));
        waitWritten("0021310206 01"); // on "started" the screen sends its level
        // The start record has power 1 and time 0, and its deviceid is the address without colons.
        Map<String, String> record = waitRecord("power", "1", "time", "0");
        assertEquals(device.address().replace(":", ""), record.get("deviceid"));

        tick(a.handler, 5);
        a.startImage.performClick();
        waitFor(() -> "00".equals(dm1.value("02")));
        assertTrue(shows(a.startImage, R.drawable.btn_start_sel));
        // The stop record has the same cid as the start record, now with time 5.
        assertEquals(record.get("cid"), waitRecord("time", "5").get("cid"));
    }

    @Test
    public void aNewGrantLeftUnusedLeavesTheLastSessionsRecord() throws Exception {
        DjmDm1MainActivity a = running("DM1");
        tick(a.handler, 5);
        // The session is stopped with time left, and its record is saved with time 5.
        a.startImage.performClick(); // stopped with time left, then the screen is left
        waitRecord("time", "5");
        controller.pause().stop().destroy();
        // Destroying the screen clears the EventBus listener.
        assertNull(ReflectionHelpers.getField(EventBus.getInstance(), "listener"));

        // Opened again with no time: a new grant, and the screen left without a session.
        controller = Robolectric.buildActivity(DjmDm1MainActivity.class).setup();
        DjmDm1MainActivity b = (DjmDm1MainActivity) controller.get();
        ((ScheduledExecutorService) ReflectionHelpers.getField(b, "timer")).shutdownNow();
        waitFor(() -> b.bleClient.isConnected());
        TestSupport.deviceScreenSetUp(); // past the double-tap guard
        ShadowToast.reset();
        // A fresh grant is made but no session is started.
        grantTime(b.startImage);
        controller.pause().stop().destroy();
        // The local record store must drain to "[]" before the server is checked.
        waitFor(() -> RuntimeEnvironment.getApplication().getSharedPreferences("djm_record_store", 0)
                .getString("records", "[]").equals("[]"));
        // The server holds one record, still at time 5. The grant left unused adds nothing and
        // doesn't overwrite it.
        assertEquals(1, server.records.size());
        assertEquals("5", server.records.values().iterator().next().get("time"));
    }

    @Test
    public void quickLevelTapsReachTheDeviceInTheirOrder() throws Exception {
        DjmDm1MainActivity a = running("DM1");
        // Earlier writes are drained first, so only the four taps remain in flight.
        TestSupport.waitForWriters();
        a.strengthAdd.performClick(); // 2
        a.strengthAdd.performClick(); // 3
        a.strengthSub.performClick(); // 2
        a.strengthSub.performClick(); // 1
        // The taps go 2, 3, 2, 1, which is 10 on the bar.
        assertEquals(10, a.gearProgress.getProgress());
        TestSupport.waitForWriters();
        // The last tap's level is in register 06 once all writers finish, so the writes reached
        // the device in order.
        assertEquals("01", dm1.value("06"));
    }

    @Test
    public void framesCutAcrossNotificationsAreAllRead() throws Exception {
        open("DM1");
        TestSupport.notifyCut(device, "0021 33 01 18 0B", "0021 33 01 18 19");
        waitFor(() -> "2.5".equals(SharedPrefs.get("software_version")));
    }

    @Test
    public void aConsumableScanThatGivesNoTimeLeavesTheScreenAtNoTime() throws Exception {
        DjmDm1MainActivity a = open("DM1");
        TestSupport.verifyConsumableOnly(a, a.startImage);
        assertEquals("00:00", a.timeText.getText().toString());
    }

    @Test
    public void countdownPlaysTheWorkingSoundAndCompletes() throws Exception {
        DjmDm1MainActivity a = running("DM1");
        tick(a.handler, 4);
        assertEquals("29:56", a.timeText.getText().toString());
        assertEquals(2, workingSounds()); // at 0 and 3 s
        tick(a.handler, 1796);
        assertEquals("00:00", a.timeText.getText().toString());
        waitForToast(a.getString(R.string.the_physical_therapy_has_been_completed));
        waitFor(() -> "00".equals(dm1.value("02")));
        waitRecord("time", "1800", "LogEndTag", "1");
    }

    @Test
    public void levelsZeroToThreeAreSentAndShownAsTheDeviceReports() throws Exception {
        DjmDm1MainActivity a = open("DM1");
        // Before a start, the level is refused with a toast.
        a.strengthAdd.performClick();
        assertEquals(a.getString(R.string.Please_adjust_after_starting), TestSupport.lastToast());
        grantTime(a.startImage);
        a.startImage.performClick();
        waitFor(() -> shows(a.startImage, R.drawable.btn_stop_sel));
        String clicks = "+++----"; // from level 1: 2, 3, 3 (the most), 2, 1, 0, 0 (the least)
        for (int i = 0; i < clicks.length(); i++) {
            // These are the levels expected after each click in clicks.
            int level = new int[]{2, 3, 3, 2, 1, 0, 0}[i];
            // Each click must add at least one write and leave its level in register 06, even when
            // it is held at 3 or at 0.
            int writes = device.written().size(); // one write at a time
            (clicks.charAt(i) == '+' ? a.strengthAdd : a.strengthSub).performClick();
            assertEquals(level * 10, a.gearProgress.getProgress());
            // "0" + level forms the two-digit register text, such as "02".
            waitFor(() -> device.written().size() > writes && dm1.value("06").equals("0" + level));
        }
        // Holding at 0 adds no newer toast, so the maximum toast from the press at 3 is still the
        // last one.
        assertEquals(a.getString(R.string.It_is_already_the_maximum_value), TestSupport.lastToast()); // after 3, once
        TestSupport.waitForWriters(); // the last 00 is answered before the device's own key
        dm1.turnLevel(device, 2); // the key on the device
        // The device's own key sets level 2, which shows as 20.
        waitFor(() -> a.gearProgress.getProgress() == 20);

        dm1.stopByItself(device);
        waitFor(() -> shows(a.startImage, R.drawable.btn_start_sel));
        // A disconnect clears device_id. Any later level press gets the Bluetooth toast.
        device.disconnect();
        waitFor(() -> "".equals(SharedPrefs.get("device_id")));
        a.strengthAdd.performClick();
        assertEquals(a.getString(R.string.Bluetooth_unconnected_tips), TestSupport.lastToast());
    }

    @Test
    public void dhj013ShowsItsTitleAndSettingsShowTheDevice() throws Exception {
        DjmDm1MainActivity a = open("DHJ01-3");
        // DHJ01-3 shows its code in the title and on the settings screen, with version 1.2.
        assertEquals("DHJ01-3", a.titleCode.getText().toString());
        a.moreText.performClick();
        DjmSettingActivity settings = TestSupport.next(a);
        assertEquals("DHJ01-3", settings.device_code_tv.getText().toString());
        assertEquals("1.2", settings.device_version_tv.getText().toString());
    }

    @Test
    public void hidingBackAndExitStopOrAsk() throws Exception {
        DjmDm1MainActivity a = running("DM1");
        // With stopOnBackground set, hiding the screen stops a running device.
        AppState.stopOnBackground = true;
        a.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        waitFor(() -> "00".equals(dm1.value("02")));
        assertTrue(shows(a.startImage, R.drawable.btn_start_sel));

        // Back with time left shows a dialog. Cancel keeps the screen open.
        a.onBackPressed(); // time left: asked, cancel stays
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.djm_dialog_exit_tv_cancel).performClick();
        assertFalse(a.isFinishing());

        // A second start is made so that exit has something to stop.
        a.startImage.performClick();
        waitFor(() -> "01".equals(dm1.value("02")));
        a.exitText.performClick(); // stops the device, then asks
        waitFor(() -> "00".equals(dm1.value("02")));
        // Confirm finishes the screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.djm_dialog_exit_tv_confirm).performClick();
        assertTrue(a.isFinishing());
    }
}
