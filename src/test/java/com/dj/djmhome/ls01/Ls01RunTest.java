package com.dj.djmhome.ls01;

import static com.dj.djmhome.TestSupport.waitFor;
import static com.dj.djmhome.TestSupport.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;

import com.dj.djmhome.R;
import com.dj.djmhome.TestSupport;
import com.dj.djmhome.stub.device.DeviceStandIn;
import com.dj.djmhome.ui.login.LoginActivity;

import org.junit.Test;

import java.util.Map;

import util.SharedPrefs;
import util.TimeFormatter;

/** A session on an LS01: time from the server, start and pause, the end, and its record. */
public class Ls01RunTest extends Ls01Fixture {

    @Test
    public void startAndPauseAreAnsweredByTheDevice() throws Exception {
        openLs01();
        // Before any start the quota's time is shown as mm:ss; 30:00 is 1800 s, the value the next
        // assertion must have dropped below.
        assertEquals("30:00", text(R.id.djm_ls01_operation_tv_program_info));

        startRunning(); // START written, the device's "started" turns the button to stop
        waitForFrame("000B3102110100 0100"); // then the custom parameters (takt 1, strength 0)
        tick(2);
        // Two ticks must move both the counter and its label, so the label is checked against
        // remainingSeconds formatted rather than a fixed string.
        assertEquals(TimeFormatter.format(act.remainingSeconds), text(R.id.djm_ls01_operation_tv_program_info));
        assertTrue(act.remainingSeconds < 1800);

        // The same button is clicked a second time while running, so it pauses: the stop frame
        // must be written and the background must return to the start icon.
        click(R.id.djm_ls01_operation_iv_start); // pause
        waitForFrame("000B31020100");
        assertEquals(R.drawable.djm_ls01_operation_start_icon,
                shadowOf(act.startButton.getBackground()).getCreatedFromResId());
        // Remaining time is taken while paused, and three more ticks must leave it unchanged.
        int left = act.remainingSeconds;
        tick(3);
        assertEquals(left, act.remainingSeconds);
    }

    @Test
    public void sessionCompletesByItself() throws Exception {
        DeviceStandIn ls01 = DeviceStandIn.install("LS01");
        // One session of "3" seconds on the server, so remainingSeconds becomes 3 and four ticks
        // run past the end.
        quota(ls01, 1, "3");
        open("DJMps2", "LS01", ls01);
        waitFor(() -> act.remainingSeconds == 3);
        startRunning();
        tick(4);
        waitForToast("The therapy has been completed");
        waitForFrame("000B31020100");
        assertEquals("00:00", text(R.id.djm_ls01_operation_tv_program_info));
        // The finished session's record carries LogEndTag 1.
        assertEquals("1", record("LogEndTag", "1").get("LogEndTag"));
    }

    @Test
    public void endingEarlyAsksAndForfeitsTheRest() throws Exception {
        openLs01();
        startRunning();
        tick(2);
        // The end button shows only once the session is running.
        assertShown(view(R.id.djm_ls01_operation_iv_end));
        click(R.id.djm_ls01_operation_iv_end);
        Dialog ask = dialog();
        // Cancel in the confirmation dialog must keep the remaining time.
        ask.findViewById(R.id.djm_dialog_program_tv_cancel).performClick();
        assertTrue(act.remainingSeconds > 0);

        click(R.id.djm_ls01_operation_iv_end);
        // Confirm forfeits what is left: the stop frame goes out, the time drops to 0 and the end
        // button is hidden.
        dialog().findViewById(R.id.djm_dialog_program_tv_confirm).performClick();
        waitForFrame("000B31020100");
        assertEquals(0, act.remainingSeconds);
        assertEquals("00:00", text(R.id.djm_ls01_operation_tv_program_info));
        assertGone(view(R.id.djm_ls01_operation_iv_end));
        record("LogEndTag", "1");
    }

    @Test
    public void theRecordFollowsTheSession() throws Exception {
        openLs01();
        // Records identify the device by its address with the colons removed.
        String id = device.address().replace(":", "");
        startRunning();
        Map<String, String> created = record("deviceid", id);
        assertEquals("LS01", created.get("devicecode"));
        assertEquals("test", created.get("ordernumber")); // a quota session
        // The server's record id has to be stored before the later save, which must carry the same
        // cid (checked below).
        waitFor(() -> !SharedPrefs.get("record_cid").isEmpty());

        // Twenty-five ticks include one 20 s save; pausing then saves again with time equal to
        // elapsedSeconds.
        tick(25); // saved every 20 s while running
        click(R.id.djm_ls01_operation_iv_start);
        Map<String, String> saved = record("time", String.valueOf(act.elapsedSeconds));
        assertEquals(SharedPrefs.get("record_cid"), saved.get("cid"));
        assertTrue(saved.get("record"), saved.get("record").startsWith("[{\"x\":0,\"y1\":1,\"y2\":0,\"y3\":1,\"y4\":0}"));
        assertEquals("0", saved.get("LogEndTag"));
    }

    @Test
    public void withoutALoginTheQuotaCheckLeavesNoSpinner() throws Exception {
        // With an empty token the quota check must not leave a loading spinner, and no time is
        // granted.
        SharedPrefs.put("token", "");
        DeviceStandIn ls01 = DeviceStandIn.install("LS01");
        quota(ls01, 1, "1800");
        open("DJMps2", "LS01", ls01);
        assertFalse(TestSupport.loadingShown());
        assertEquals(0, act.remainingSeconds);
    }

    @Test
    public void aQuotaRequestThatTimesOutSaysSo() throws Exception {
        DeviceStandIn ls01 = DeviceStandIn.install("LS01");
        // The try block closes the silent server again, even when the timeout toast never comes.
        try (AutoCloseable silent = TestSupport.silentServer()) {
            open("DJMps2", "LS01", ls01);
            TestSupport.waitForTimeoutToast();
        }
    }

    @Test
    public void framesCutAcrossNotificationsAreAllRead() throws Exception {
        openLs01();
        TestSupport.notifyCut(device, "000B 33 01 18 0B", "000B 33 01 18 19");
        waitFor(() -> "2.5".equals(SharedPrefs.get("software_version")));
    }

    @Test
    public void aConsumableScanThatGivesNoTimeLeavesTheScreenAtNoTime() throws Exception {
        DeviceStandIn ls01 = DeviceStandIn.install("LS01");
        quota(ls01, 0, "1800");
        open("DJMps2", "LS01", ls01);
        waitFor(() -> server.calls.contains("/openapi/device/getConLimitNum"));
        TestSupport.verifyConsumableOnly(act, view(R.id.djm_ls01_operation_iv_start));
        assertEquals("00:00", text(R.id.djm_ls01_operation_tv_program_info));
    }

    @Test
    public void timeComesFromQuotaOrVerificationAndAnExpiredLoginLeaves() throws Exception {
        // No session left on the server: no time; start then goes through the device's checks (all off).
        DeviceStandIn ls01 = DeviceStandIn.install("LS01");
        // No session left on the server (0), so time comes only from the start button's
        // verification, which grants 1800 s.
        quota(ls01, 0, "1800");
        open("DJMps2", "LS01", ls01);
        waitFor(() -> server.calls.contains("/openapi/device/getConLimitNum"));
        assertEquals(0, act.remainingSeconds);
        click(R.id.djm_ls01_operation_iv_start);
        waitFor(() -> act.remainingSeconds == 1800);
        assertEquals("30:00", text(R.id.djm_ls01_operation_tv_program_info));
        // The first screen is closed before a second one is opened in the same test.
        controller.pause().stop().destroy();

        // A login the server no longer knows: back to the login screen.
        SharedPrefs.put("token", "gone");
        DeviceStandIn again = DeviceStandIn.install("LS01");
        open("DJMps2", "LS01", again);
        waitFor(act::isFinishing);
        assertEquals(LoginActivity.class.getName(),
                shadowOf(act).getNextStartedActivity().getComponent().getClassName());
        assertEquals("登录已失效，请重新登录", TestSupport.lastToast()); // the server's message
        controller = null;
    }
}
