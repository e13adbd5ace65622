/*
 * Opens the MR-Q1H screen against a server device record keyed by the device's Bluetooth address,
 * with a token issued to a fresh account stored in SharedPrefs. connect() builds the screen, waits
 * for the Bluetooth link and the getConLimitNum request, then advances the test clock 1600 ms.
 * Each test then checks one outcome of that quota reply: the time it grants, a fallback to local
 * verification when start is pressed, or a move to login when the token is refused.
 */
package com.dj.djmhome.time;

import static com.dj.djmhome.TestSupport.advance;
import static com.dj.djmhome.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import com.dj.djmhome.R;
import com.dj.djmhome.stub.BackendServer;
import com.dj.djmhome.stub.device.DeviceStandIn;
import com.dj.djmhome.ui.login.LoginActivity;
import com.dj.djmhome.ui.mrq1h.activity.DjmMrq1hMainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import util.SharedPrefs;

/** MR-Q1H asks the server's quota (getConLimitNum) for its session time when it connects and at start. */
@RunWith(RobolectricTestRunner.class)
public class QuotaTest {

    private BackendServer server;
    private DeviceStandIn device;
    /**
     * The server-side record for this device; tests set availNumber on it before connecting and
     * read it back afterwards.
     */
    private BackendServer.Device quota;

    @Before
    public void setUp() throws Exception {
        server = BackendServer.start();
        // An issued token lets the quota call through; refusedTokenGoesToLogin overwrites it with
        // one the server never issued.
        SharedPrefs.put("token", server.issueToken(server.addAccount("13800138000", "Ann")));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        device = DeviceStandIn.install("MR-Q1H");
        SharedPrefs.put("device_code", "MR-Q1H");
        // The server keys the device by its address with colons removed and letters upper-cased,
        // e.g. "a1:b2:c3" becomes "A1B2C3".
        quota = server.device(device.address().replace(":", "").toUpperCase());
        // The value is in seconds: 1200 s is shown as 20:00 once granted.
        quota.remaintime = "1200";
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private DjmMrq1hMainActivity connect() throws Exception {
        DjmMrq1hMainActivity screen = Robolectric.buildActivity(DjmMrq1hMainActivity.class).setup().get();
        waitFor(device::isConnected);
        // The quota request is sent after connecting, so the test waits for its path to appear in
        // the call log before moving the clock.
        waitFor(() -> server.calls.contains("/openapi/device/getConLimitNum"));
        advance(1600);
        return screen;
    }

    private static void waitForTime(DjmMrq1hMainActivity screen, String shown) throws Exception {
        waitFor(() -> shown.contentEquals(screen.timeText.getText()));
    }

    @Test
    public void connectingGetsTheTimeTheServerGrants() throws Exception {
        // With two uses left, connecting spends one (2 → 1) and shows the granted 1200 s.
        quota.availNumber = 2;
        DjmMrq1hMainActivity screen = connect();
        waitForTime(screen, "20:00");
        assertEquals(1, quota.availNumber);
    }

    @Test
    public void noneLeftFallsBackToVerificationAtStart() throws Exception {
        Ls02Session.checks("0", "0", "0"); // the device's configuration: all checks off
        DjmMrq1hMainActivity screen = connect();
        // availNumber is not set, so no time is granted on connect and the display stays at 00:00.
        assertEquals("00:00", screen.timeText.getText().toString());
        // pastClickGuard waits out the one-second tap guard so the start press is not dropped.
        Ls02Session.pastClickGuard();
        screen.findViewById(R.id.djm_mrq1h_operation_iv_start).performClick();
        // Start then falls back to local verification. With every check off, this screen grants
        // 45:00, where LS02 grants 07:36.
        waitForTime(screen, "45:00");
        assertEquals("Success", com.dj.djmhome.TestSupport.lastToast());
    }

    @Test
    public void refusedTokenGoesToLogin() throws Exception {
        // The quota reply refusing this token makes the screen finish and start LoginActivity.
        SharedPrefs.put("token", "stale");
        DjmMrq1hMainActivity screen = connect();
        waitFor(screen::isFinishing);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }
}
