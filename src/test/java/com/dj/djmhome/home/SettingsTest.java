/*
 * Drives the settings screen under Robolectric against a BackendServer started for each test with
 * one logged-in account. Each test opens the screen the way a device screen does, by clicking that
 * screen's "more" title, with the device id and firmware version already in SharedPrefs. It then
 * checks the rows, the dialogs and popups they open, the app update check over HTTP, and the
 * handler messages through which device screens refresh the rows. Debug mode and the server
 * address property are set back at the end of the tests that change them.
 */
package com.dj.djmhome.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dj.djmhome.R;
import com.dj.djmhome.TestSupport;
import com.dj.djmhome.stub.BackendServer;
import com.dj.djmhome.ui.cbsf.activity.DjmCbsfMainActivity;
import com.dj.djmhome.ui.cspw.activity.DjmCspMainActivity;
import com.dj.djmhome.ui.d3.activity.DjmD3MainActivity;
import com.dj.djmhome.ui.dm1.activity.DjmDm1MainActivity;
import com.dj.djmhome.ui.dr01.activity.DjmDr01MainActivity;
import com.dj.djmhome.ui.dr03.activity.DjmDr03MainActivity;
import com.dj.djmhome.ui.ls02.activity.DjmLs02MainActivity;
import com.dj.djmhome.ui.lubawz.activity.DjmLubawzMainActivity;
import com.dj.djmhome.ui.mrq1h.activity.DjmMrq1hMainActivity;
import com.dj.djmhome.ui.ms01.activity.DjmMs01MainActivity;
import com.dj.djmhome.ui.setting.activity.DjmSettingActivity;
import com.dj.djmhome.ui.setting.activity.IcpWebActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import state.AppState;
import util.SharedPrefs;

/** The settings screen: its rows, the device id dialog, the popups, the update check, live updates. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * A new BackendServer for each test, started in setUp and stopped in tearDown, so every test
     * talks to its own server.
     */
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = BackendServer.start();
        // Registers an account and stores the token the server issued for it under "token", so
        // every screen the test opens runs as that logged-in user.
        SharedPrefs.put("token", server.issueToken(server.addAccount("13800000001", "Ann")));
    }

    @After
    public void tearDown() {
        // JUnit runs @After even when the test fails, so the server started in setUp is stopped in
        // every case.
        server.stop();
    }

    /** The settings screen as the DM1 screen opens it, with this device stored. */
    private static DjmSettingActivity settings(String id, String version) throws Exception {
        // device_code is stored before the DM1 screen is built so that it opens as a DM1 screen.
        // The id and version are stored only after setup() and before the click, so they are the
        // values the settings screen finds when it opens.
        SharedPrefs.put("device_code", "DM1");
        Activity dm1 = Robolectric.buildActivity(DjmDm1MainActivity.class).setup().get();
        SharedPrefs.put("device_id", id);
        SharedPrefs.put("software_version", version);
        dm1.findViewById(R.id.djm_dm1_operation_tv_title_more).performClick();
        // TestSupport.next hands back the activity the click started, which is the settings screen
        // the caller inspects.
        return TestSupport.next(dm1);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Robolectric keeps the most recently shown PopupWindow of the application; this returns it,
     * or null when none has been shown yet.
     */
    private static PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    @Test
    public void everyDeviceScreenOpensSettings() {
        // Each row pairs a device screen class with the id of its "more" title view, and one loop
        // checks all of them, so a new device screen needs only a new row here.
        Object[][] screens = {
                {DjmDm1MainActivity.class, R.id.djm_dm1_operation_tv_title_more},
                {DjmCspMainActivity.class, R.id.djm_csp_operation_tv_title_more},
                {DjmMrq1hMainActivity.class, R.id.djm_mrq1h_operation_tv_title_more},
                {DjmDr03MainActivity.class, R.id.djm_dr03_operation_tv_title_more},
                {DjmD3MainActivity.class, R.id.djm_d3_operation_tv_title_more},
                {DjmDr01MainActivity.class, R.id.djm_dr01_operation_tv_title_more},
                {DjmCbsfMainActivity.class, R.id.djm_cbsf_operation_tv_title_more},
                {DjmMs01MainActivity.class, R.id.djm_ms01_operation_tv_title_more},
                {DjmLs02MainActivity.class, R.id.djm_ls02_operation_tv_title_more},
                {DjmLubawzMainActivity.class, R.id.djm_lubawz_operation_tv_title_more}};
        for (Object[] s : screens) {
            // asSubclass turns the raw Class taken from the Object array into the Class<? extends
            // Activity> that buildActivity needs; setup() takes the screen through to resumed, so
            // its click listeners are in place.
            Activity screen = Robolectric.buildActivity(((Class<?>) s[0]).asSubclass(Activity.class)).setup().get();
            screen.findViewById((Integer) s[1]).performClick();
            Intent next = shadowOf(screen).getNextStartedActivity();
            // The screen's simple name is the failure message, so a failure names the screen. When
            // no activity was started, null becomes the actual value and the assertion fails
            // instead of throwing a NullPointerException.
            assertEquals(((Class<?>) s[0]).getSimpleName(), DjmSettingActivity.class.getName(),
                    next == null ? null : next.getComponent().getClassName());
        }
    }

    @Test
    public void rowsShowTheDeviceAndTheIdOpensItsDialog() throws Exception {
        // The id and firmware rows show exactly what was stored, the app version row reads "1.0",
        // and the device code row shows the DM1 code that settings() stored.
        DjmSettingActivity s = settings("A4C1380F22D1", "V1.3");
        assertEquals("A4C1380F22D1", text(s, R.id.djm_activity_setting_tv_device_id));
        assertEquals("V1.3", text(s, R.id.djm_activity_setting_tv_device_version));
        assertEquals("1.0", text(s, R.id.djm_activity_setting_tv_app_version));
        assertEquals("DM1", text(s, R.id.djm_activity_setting_tv_device_code));

        // With an id stored, tapping the id row opens a dialog showing the same id, and its
        // confirm button dismisses it.
        s.device_id_tv.performClick();
        Dialog idDialog = ShadowDialog.getLatestDialog();
        assertTrue(idDialog.isShowing());
        assertEquals("A4C1380F22D1", ((TextView) idDialog.findViewById(R.id.djm_dialog_device_id_tv_id)).getText().toString());
        idDialog.findViewById(R.id.djm_dialog_device_id_tv_confirm).performClick();
        assertFalse(idDialog.isShowing());

        s.exit_tv.performClick();
        assertTrue(s.isFinishing());

        // A second screen with an empty id and version: the id row shows a single space and the
        // version row "Not obtained". Tapping the id row then only toasts. The latest dialog is
        // still the one dismissed above, so no new dialog was opened.
        s = settings("", "");
        assertEquals(" ", text(s, R.id.djm_activity_setting_tv_device_id));
        assertEquals("Not obtained", text(s, R.id.djm_activity_setting_tv_device_version));
        s.device_id_tv.performClick();
        assertEquals("The device is not connected", TestSupport.lastToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void careTipsAndRenamePopupsOpenAndCloseAndIcpOpensItsPage() throws Exception {
        DjmSettingActivity s = settings("A4C1380F22D1", "V1.3");
        s.findViewById(R.id.djm_activity_setting_rl_care_tips_bg).performClick();
        PopupWindow tips = popup();
        assertTrue(tips.isShowing());
        // A click on the popup's own background leaves it open; only the outside area closes it.
        s.careTips_bg.performClick();
        assertTrue(tips.isShowing());
        s.careTipsOutside.performClick();
        assertFalse(tips.isShowing());

        s.device_name_Rl.performClick();
        // The rename popup closes when its name is confirmed.
        PopupWindow rename = popup();
        assertTrue(rename.isShowing());
        s.deviceName_et.setText("Bedroom");
        s.renamePopupConfirm_tv.performClick();
        assertFalse(rename.isShowing());
        // The popup is opened a second time so that closing through the outside area is checked
        // apart from confirm, and it is read again through popup() rather than through the earlier
        // reference.
        s.device_name_Rl.performClick();
        s.renamePopupOutside.performClick();
        assertFalse(popup().isShowing());

        assertEquals("ICP filing number", text(s, R.id.about_tv_ICP_string));
        // The ICP row starts IcpWebActivity.
        s.findViewById(R.id.about_tv_ICP_string).performClick();
        assertEquals(IcpWebActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void appVersionRowChecksForAnUpdate() throws Exception {
        DjmSettingActivity s = settings("A4C1380F22D1", "V1.3");
        // With no app offered on the server, the check ends in the "latest version" toast and no
        // alert dialog is ever created.
        s.app_version_tv.performClick();
        TestSupport.waitForToast("You are using the latest version");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // An app offered as version 1.1, above the installed 1.0, turns the same click into an
        // alert dialog naming 1.1.
        server.offerApp("3", 2, "1.1", "https://example.invalid/app.apk");
        s.app_version_tv.performClick();
        // The answer arrives asynchronously, so the test waits for the dialog instead of reading
        // it straight after the click.
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(offer.isShowing());
        assertEquals("A new version (1.1) is available. Update now?", shadowOf(offer).getMessage().toString());

        System.setProperty("djm.server", "http://127.0.0.1:1"); // nothing answers there
        s.app_version_tv.performClick();
        // A refused connection ends in the failure toast rather than in a dialog.
        TestSupport.waitForToast("Could not check for updates");
        // System properties live for the whole JVM, so the server address is set back here for the
        // requests of later tests.
        System.setProperty("djm.server", server.baseUrl);
    }

    @Test
    public void theDebugUpdateRowWithTheDevicesScreenGoneDoesNothing() throws Exception {
        DjmSettingActivity s = settings("A4C1380F22D1", "V1.3");
        // Clearing these static references leaves every device screen with no live instance, which
        // is the case this test covers.
        DjmLs02MainActivity.instance = null;
        DjmCbsfMainActivity.instance = null;
        DjmDr01MainActivity.instance = null;
        DjmMs01MainActivity.activeInstance = null;
        DjmLubawzMainActivity.instance = null;
        AppState.debugMode = true;
        try {
            // One click for each device code, stored first so that each click runs with that code.
            for (String code : new String[]{"LS02", "DWF08-1", "Dr-01", "MS-01", "JY2024-10-01"}) {
                SharedPrefs.put("device_code", code);
                s.device_version_Rl.performClick();
            }
        } finally {
            // The finally block turns the static debug flag off even if a click throws, so later
            // tests run outside debug mode.
            AppState.debugMode = false;
        }
        // The test passes when no click threw and the settings screen stayed open.
        assertFalse(s.isFinishing());
    }

    @Test
    public void deviceScreensUpdateTheRowsThroughTheHandler() throws Exception {
        // Opened with an empty id and version, so both rows start blank and each change below
        // shows.
        DjmSettingActivity s = settings("", "");
        // connected: the device screen has stored the id
        SharedPrefs.put("device_id", "A4C1380F22D1");
        // The message is sent to the static instance's handler the way a device screen would send
        // it. The id is stored first because the row is expected to show what SharedPrefs holds
        // when the message is handled.
        DjmSettingActivity.instance.messageHandler.sendEmptyMessage(393233);
        // Advancing the clock by zero runs the tasks already due, this message among them, before
        // the row is read.
        TestSupport.advance(0);
        assertEquals("A4C1380F22D1", text(s, R.id.djm_activity_setting_tv_device_id));
        // the device reported its version
        SharedPrefs.put("software_version", "V2.0");
        DjmSettingActivity.instance.messageHandler.sendEmptyMessage(393250);
        TestSupport.advance(0);
        assertEquals("V2.0", text(s, R.id.djm_activity_setting_tv_device_version));
        // disconnected
        DjmSettingActivity.instance.messageHandler.sendEmptyMessage(393232);
        TestSupport.advance(0);
        assertEquals(" ", text(s, R.id.djm_activity_setting_tv_device_id));
        assertEquals("Not obtained", text(s, R.id.djm_activity_setting_tv_device_version));
    }
}
