/*
 * Each test begins from the Ls02Session setup, with the LS02 screen connected and device_id
 * stored. It sets the flags the app reads through checks() and the server's own record for that
 * device id, then presses start or opens the scanner. The phone-path tests check the time shown
 * and how server replies and failures are handled. The consumable tests cover the permission
 * dialog and request, the scanner's intent, and scans handled inside the scanner, which finishes
 * with result code 17 that the screen is then handed. drawnText renders an overlay view so its
 * strings can be searched.
 */
package com.dj.djmhome.time;

import static com.dj.djmhome.TestSupport.lastToast;
import static com.dj.djmhome.TestSupport.waitFor;
import static com.dj.djmhome.TestSupport.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.view.View;
import android.widget.TextView;

import com.dj.djmhome.R;
import com.dj.djmhome.stub.BackendServer;
import com.dj.djmhome.zxing.activity.WeChatCaptureActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;

import state.AppState;
import util.SharedPrefs;

/**
 * Start pressed on LS02 with no time left: the bus takes it to the layered verification, whose
 * three branches grant the time locally, from the server's order, or after a consumable QR scan.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class VerifyTest extends Ls02Session {

    @Test
    public void allChecksOffGrantsTheScreensDefaultTime() throws Exception {
        checks("0", "0", "0");
        pressStart();
        // With every check off, the screen grants its own default of 07:36 and never calls the
        // phone verification endpoint.
        waitForTime("07:36");
        assertEquals("Success", lastToast());
        assertFalse(server.calls.contains("/Facility/newPhoneVerification"));
    }

    @Test
    public void phonePathGetsTheOrdersTimeFromTheServer() throws Exception {
        BackendServer.Account ann = server.addAccount("13800138000", "Ann");
        // Employee validation is on, so the account's unique number is stored where the app reads
        // it for the request.
        SharedPrefs.put("unique_number", ann.uniqueNumber);
        server.device(id).employeevalidation = "1";
        server.device(id).ordervalidation = "1";
        // The order's 600 s are shown as 10:00, and its number 1234 ends up stored under
        // "verification".
        server.addOrder("1234", "C7", "600");
        checks("1", "1", "0");
        pressStart();
        waitForTime("10:00");
        assertEquals("Success", lastToast());
        assertEquals("1234", SharedPrefs.get("verification"));
    }

    @Test
    public void phonePathErrors() throws Exception {
        server.device(id).ordervalidation = "1"; // no order 1234 on the server
        checks("0", "1", "0");
        pressStart();
        // The server's refusal message for the missing order is shown as the toast, unchanged.
        waitForToast("订单不存在");
        // An HTML body cannot be parsed, which gives the analysis-fail toast.
        server.rawReplies.put("/Facility/newPhoneVerification", "<html>");
        pressStart();
        waitForToast(screen.getString(R.string.response_code_tips_ON_DATA_ANALYSIS_FAIL));
        // No server answers on this port. This path shows response_code_tips_ERROR, whereas the
        // scanner's device-code query shows ON_ERROR.
        System.setProperty("djm.server", "http://127.0.0.1:1");
        pressStart();
        waitForToast(screen.getString(R.string.response_code_tips_ERROR));
        System.setProperty("djm.server", server.baseUrl);
        // The flag is cleared first so the final assert shows that a success reply without data
        // does not set it.
        AppState.verified = false;
        server.rawReplies.put("/Facility/newPhoneVerification", "{\"success\":true}"); // without its data
        pressStart();
        waitForToast(screen.getString(R.string.response_code_tips_ON_DATA_ANALYSIS_FAIL));
        assertFalse(AppState.verified);
        // The time stays 00:00 through every failure.
        assertEquals("00:00", screen.tvTime.getText().toString());
    }

    @Test
    public void consumablePathAsksForCameraAndStorageThenOpensTheScanner() throws Exception {
        checks("0", "0", "1");
        // The consumable check is on and the camera is not yet held, so start first shows a
        // permission tip dialog; confirming it makes the request.
        pressStart();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.djm_permission_tips_text01),
                ((TextView) dialog.findViewById(R.id.djm_dialog_confirm_tv_message)).getText().toString());
        dialog.findViewById(R.id.djm_dialog_confirm_tv_confirm).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        assertTrue(java.util.Arrays.asList(asked.requestedPermissions).contains(Manifest.permission.CAMERA));
        int[] refused = new int[asked.requestedPermissions.length];
        java.util.Arrays.fill(refused, PackageManager.PERMISSION_DENIED);
        // Answering every permission as denied gives the camera toast, and no scanner is started.
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, refused);
        waitForToast(screen.getString(R.string.please_open_camera_permission));
        assertNull(scannerStarted());

        // openScanner grants the three permissions and presses again, so this time the scanner is
        // started for request 16, carrying the tip and isValidateNoScreen extras.
        WeChatCaptureActivity scan = openScanner();
        assertEquals(screen.getString(R.string.please_scan_supplies_QR_code), scannerIntent.getStringExtra("tip_string"));
        assertTrue(scannerIntent.getBooleanExtra("isValidateNoScreen", false));
        assertNull(scannerStarted()); // one scanner for the three permissions
        // The tip passed in the intent is what the overlay draws.
        assertTrue(drawnText(scan.findViewById(R.id.autoscanner_view)).contains(screen.getString(R.string.please_scan_supplies_QR_code)));
    }

    @Test
    public void cameraScanVerifiesTheConsumableAndTheScreenGetsTheTime() throws Exception {
        server.device(id).ordervalidation = "1";
        server.device(id).consumablevalidation = "1";
        // The order's 900 s are what the screen shows (15:00) once it receives the result.
        server.addOrder("1234", "C7", "900");
        server.addConsumable("CON-7", "T7", "6");
        checks("0", "1", "1");
        WeChatCaptureActivity scan = openScanner();
        // The scanner runs the verification itself: it stores the consumable's number, code and
        // handle and finishes with code 17.
        show(camera(scan), "CON-7");
        waitFor(scan::isFinishing);
        assertEquals(17, shadowOf(scan).getResultCode());
        assertEquals("Success", lastToast());
        assertEquals("CON-7", SharedPrefs.get("consumable_number"));
        assertEquals("T7", SharedPrefs.get("consumable_number_code"));
        assertEquals("6", SharedPrefs.get("consumable_number_handle"));
        // Robolectric does not deliver the result back on its own, so the test hands code 17 to
        // the screen, which then shows the order's time.
        shadowOf(screen).receiveResult(scannerIntent, 17, null);
        waitForTime("15:00");
    }

    @Test
    public void cameraScanRefusalsKeepScanning() throws Exception {
        server.device(id).consumablevalidation = "1";
        // CON-8 exists on the server but is already marked used.
        server.addConsumable("CON-8", "T8", "7").used = true;
        checks("0", "0", "1");
        WeChatCaptureActivity scan = openScanner();
        Camera camera = camera(scan);
        // A success reply without data gives the analysis-fail toast for the scan.
        server.rawReplies.put("/Facility/newPhoneVerification", "{\"success\":true}"); // without its data
        show(camera, "CON-8");
        waitForToast(screen.getString(R.string.response_code_tips_ON_DATA_ANALYSIS_FAIL));
        server.rawReplies.clear();
        // An unknown code and a used consumable each give the server's message, and the scanner
        // keeps running.
        show(camera, "CON-X");
        waitForToast("Unknown consumable");
        show(camera, "CON-8");
        waitForToast("Consumable already used");
        assertFalse(scan.isFinishing());
        // Once the device disconnects and the app clears device_id, a scan is refused with the
        // not-connected toast and scanning goes on.
        device.disconnect();
        waitFor(() -> "".equals(SharedPrefs.get("device_id")));
        show(camera, "CON-8");
        waitForToast(screen.getString(R.string.The_device_not_connet));
        assertFalse(scan.isFinishing());
    }

    /** The texts an overlay view draws. */
    static String drawnText(View view) {
        // A view that has never been laid out has zero size, and createBitmap rejects a zero
        // width, so the view is first laid out at 480×800.
        if (view.getWidth() == 0) {
            view.layout(0, 0, 480, 800);
        }
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        // In LEGACY graphics mode, ShadowCanvas records each drawText call. The recorded texts are
        // joined with newlines, so callers check them with contains.
        view.draw(canvas);
        ShadowCanvas shadow = shadowOf(canvas);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < shadow.getTextHistoryCount(); i++) {
            text.append(shadow.getDrawnTextEvent(i).text).append('\n');
        }
        return text.toString();
    }
}
