/*
 * Drives the QR scanner activity directly, either with a plain intent (device-code mode) or with
 * isLogin set, against a BackendServer that is started before each test and stopped after it.
 * Scans come from frames built by the static Ls02Session.camera and show helpers, so no LS02
 * screen is involved. The device-code tests seed server records, show a code and then check the
 * flags stored in SharedPrefs, the toasts and whether the scanner finishes. The login test checks
 * that the scanned text comes back as the activity result with no server call.
 */
package com.dj.djmhome.time;

import static com.dj.djmhome.TestSupport.waitFor;
import static com.dj.djmhome.TestSupport.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;

import com.dj.djmhome.R;
import com.dj.djmhome.stub.BackendServer;
import com.dj.djmhome.zxing.activity.WeChatCaptureActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import util.SharedPrefs;

/**
 * The scanner's other modes, which no screen starts (so opened here with the intent they read):
 * the device-code scan that fetches a device's verification configuration, and the scan-to-login
 * return.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class DeviceCodeTest {

    /**
     * Tests reach into its device records, consumables, rawReplies and calls list, both to shape
     * replies and to check what the app asked for.
     */
    private BackendServer server;

    @Before
    public void start() throws Exception {
        server = BackendServer.start();
    }

    @After
    public void stop() {
        server.stop();
    }

    private static WeChatCaptureActivity scanner(Intent intent) {
        // setup() runs the full create/start/resume lifecycle, so the preview view exists when
        // Ls02Session.camera raises its surface.
        return Robolectric.buildActivity(WeChatCaptureActivity.class, intent).setup().get();
    }

    @Test
    public void deviceCodeScanKeepsTheConfigurationThenVerifiesTheConsumable() throws Exception {
        // The server's record under this code holds the configuration that the scan of the same
        // code fetches.
        BackendServer.Device dev = server.device("A1B2C3D4E5F6");
        dev.ordervalidation = "1";
        dev.consumablevalidation = "1";
        server.addOrder("1234", "C1", "1200");
        server.addConsumable("CON-1", "T1", "6");
        WeChatCaptureActivity scan = scanner(new Intent(RuntimeEnvironment.getApplication(), WeChatCaptureActivity.class));
        // camera() fires the surface callbacks so the scanner opens its camera, and show() then
        // feeds it one frame carrying the QR of the text.
        Camera camera = Ls02Session.camera(scan);
        Ls02Session.show(camera, "A1B2C3D4E5F6");
        // The reply is handled asynchronously, so the test waits for the consumable flag before
        // checking the others. employeevalidation was never set on the device and is expected back
        // as "0".
        waitFor(() -> "1".equals(SharedPrefs.get("consumablevalidation")));
        assertEquals("1", SharedPrefs.get("ordervalidation"));
        assertEquals("0", SharedPrefs.get("employeevalidation"));
        // Because consumable checks are on, the scanner stays open and its overlay now draws the
        // supplies prompt.
        assertTrue(VerifyTest.drawnText(scan.findViewById(R.id.autoscanner_view)).contains(scan.getString(R.string.please_scan_supplies_QR_code)));
        // The next frame is read as a consumable code: it is verified on the server, which marks
        // CON-1 used, and the scanner then finishes with the success toast.
        Ls02Session.show(camera, "CON-1");
        waitFor(scan::isFinishing);
        assertEquals(scan.getString(R.string.validate_success_tip), com.dj.djmhome.TestSupport.lastToast());
        assertTrue(server.consumables.get("CON-1").used);
    }

    @Test
    public void deviceCodeScanBranchesAndErrors() throws Exception {
        // Nothing is seeded, so each scan of UNKNOWN reaches the device-code query and fails, each
        // time in a different way.
        WeChatCaptureActivity scan = scanner(new Intent(RuntimeEnvironment.getApplication(), WeChatCaptureActivity.class));
        Camera camera = Ls02Session.camera(scan);
        Ls02Session.show(camera, "UNKNOWN");
        waitForToast("设备不存在");
        // rawReplies overrides the body for this path. An HTML body fails parsing and gives the
        // analysis-fail toast, while an empty body gives the data-fail toast.
        server.rawReplies.put("/record/queryVerifyByDeviceCode", "<html>");
        Ls02Session.show(camera, "UNKNOWN");
        waitForToast(scan.getString(R.string.response_code_tips_ON_DATA_ANALYSIS_FAIL));
        server.rawReplies.put("/record/queryVerifyByDeviceCode", "");
        Ls02Session.show(camera, "UNKNOWN");
        waitForToast(scan.getString(R.string.response_code_tips_ON_DATA_FAIL));
        server.rawReplies.clear();
        // With the overrides cleared, djm.server is pointed at a port where no server answers, so
        // the request ends in onError. The property is restored before the next scan.
        System.setProperty("djm.server", "http://127.0.0.1:1");
        Ls02Session.show(camera, "UNKNOWN");
        waitForToast(scan.getString(R.string.response_code_tips_ON_ERROR));
        System.setProperty("djm.server", server.baseUrl);
        // None of these failures closes the scanner, so the same camera keeps scanning.
        assertFalse(scan.isFinishing());

        server.device("FREE01"); // a device with every check off
        // With every check off, the scanner tells the user the instrument can be used directly,
        // stores consumablevalidation as "0" and finishes.
        Ls02Session.show(camera, "FREE01");
        waitForToast(scan.getString(R.string.the_instrument_can_be_used_directly));
        assertTrue(scan.isFinishing());
        assertEquals("0", SharedPrefs.get("consumablevalidation"));
    }

    @Test
    public void loginScanReturnsTheCodedContent() throws Exception {
        // isLogin turns the scanner into a reader that returns whatever it decodes.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WeChatCaptureActivity.class).putExtra("isLogin", true);
        WeChatCaptureActivity scan = scanner(intent);
        Ls02Session.show(Ls02Session.camera(scan), "login:42");
        assertTrue(scan.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        assertEquals("login:42", shadowOf(scan).getResultIntent().getStringExtra("codedContent"));
        // The login return never touches the server.
        assertTrue(server.calls.isEmpty());
    }
}
