package com.dj.djmhome.firmware;

import static com.dj.djmhome.TestSupport.advance;
import static com.dj.djmhome.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.dj.djmhome.R;
import com.dj.djmhome.TestSupport;
import com.dj.djmhome.stub.BackendServer;
import com.dj.djmhome.stub.device.Bootloader;
import com.dj.djmhome.stub.device.DeviceAnswers;
import com.dj.djmhome.stub.device.DeviceStandIn;
import com.dj.djmhome.ui.dr01.activity.DjmDr01MainActivity;
import com.dj.djmhome.ui.ls01.activity.DjmLS01MainActivity;
import com.dj.djmhome.ui.ls02.activity.DjmLs02MainActivity;
import com.dj.djmhome.ui.ms01.activity.DjmMs01MainActivity;
import com.dj.djmhome.ui.setting.activity.DjmSettingActivity;
import com.dj.djmhome.update.UpdateMcuUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import state.AppState;
import util.SharedPrefs;

/**
 * The device firmware update from the settings screen's version row (debug mode): the offer, the
 * download from the backend, the hello, the device's upgrade mode and the YModem transfer.
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest {

    private BackendServer server;
    private ActivityController<? extends Activity> controller;
    private DeviceStandIn device;
    /** 1000 bytes: seven full blocks and a short eighth; no 0x55, so no piece looks like a frame. */
    private final byte[] file = new byte[1000];

    @Before
    public void setUp() throws Exception {
        server = BackendServer.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        for (int i = 0; i < file.length; i++) {
            file[i] = (byte) (i * 7 % 0x50);
        }
        AppState.debugMode = true;
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        server.stop();
        AppState.debugMode = false;
        AppState.upgrading = false;
        AppState.isDr01Upgrade = false;
        AppState.isMs01Upgrade = false;
        AppState.upgradeEnabled = false;
        ReflectionHelpers.setStaticField(UpdateMcuUtil.class, "instance", null); // a failed run leaves it busy
    }

    /** Opens the device's screen as the device list does, connected to this device. */
    private void open(String code, Class<? extends Activity> screen, DeviceAnswers answers) throws Exception {
        device = DeviceStandIn.install(code, answers);
        SharedPrefs.put("device_code", code);
        controller = Robolectric.buildActivity(screen).setup();
        waitFor(device::isConnected);
        advance(1600); // the version query goes out after connecting
    }

    /**
     * With this firmware on offer, opens settings from the screen's title, taps the version row and
     * accepts the offer; returns the progress dialog.
     */
    private ProgressDialog acceptOffer(String version, int moreId) throws Exception {
        server.offerFirmware(device.name(), version, file);
        controller.get().findViewById(moreId).performClick();
        DjmSettingActivity settings = TestSupport.next(controller.get());
        settings.device_version_Rl.performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("A new device firmware (" + version + ") is available. Update the device now?",
                shadowOf(offer).getMessage().toString());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        advance(0);
        return (ProgressDialog) ShadowDialog.getLatestDialog();
    }

    /** The screen connected to a device that reports version 1.2, and firmware 1.3 accepted. */
    private ProgressDialog update(String code, Class<? extends Activity> screen, int moreId, DeviceAnswers answers)
            throws Exception {
        open(code, screen, answers);
        waitFor(() -> "1.2".equals(SharedPrefs.get("software_version")));
        return acceptOffer("1.3", moreId);
    }

    @Test
    public void aStandardDeviceTakesTheFirmware() throws Exception {
        Bootloader boot = new Bootloader(DeviceAnswers.forName("Dr-01"));
        ProgressDialog progress = update("Dr-01", DjmDr01MainActivity.class, R.id.djm_dr01_operation_tv_title_more, boot);
        TestSupport.waitForToast("Success");
        assertTrue(boot.isDone());
        assertTrue(AppState.isDr01Upgrade); // the screen saw the device's "UPGR"
        assertEquals("MAJOR.bin", boot.fileName());
        assertArrayEquals(file, boot.image());
        assertEquals(8, progress.getMax());
        assertEquals(8, progress.getProgress());
        assertFalse(progress.isShowing());
    }

    @Test
    public void anLs02TakesTheFirmwareInItsVariant() throws Exception {
        Bootloader boot = new Bootloader(DeviceAnswers.forName("LS02"));
        update("LS02", DjmLs02MainActivity.class, R.id.djm_ls02_operation_tv_title_more, boot);
        TestSupport.waitForToast("Success");
        assertTrue(AppState.upgrading);
        assertArrayEquals(file, boot.image());
        // EOT (twice) and the end block carry the number after the last block: 01 01 09 00 sum
        assertEquals(3, device.written().stream().filter("010109000B"::equals).count());
    }

    @Test
    public void aRefusedBlockIsSentAgain() throws Exception {
        Bootloader boot = new Bootloader(DeviceAnswers.forName("Dr-01"));
        boot.nakOnce(3);
        update("Dr-01", DjmDr01MainActivity.class, R.id.djm_dr01_operation_tv_title_more, boot);
        TestSupport.waitForToast("Success");
        assertEquals(Arrays.asList(1, 2, 3, 3, 4, 5, 6, 7, 8), boot.blocks());
        assertArrayEquals(file, boot.image());
    }

    @Test
    public void aDeviceLeftInUpgradeModeIsOfferedAnyFirmware() throws Exception {
        Bootloader boot = new Bootloader(DeviceAnswers.forName("MS-01")).inUpgradeMode();
        open("MS-01", DjmMs01MainActivity.class, boot);
        waitFor(() -> AppState.isMs01Upgrade); // it answered the version query with "UPGR"
        assertEquals("", SharedPrefs.get("software_version"));
        acceptOffer("1.0", R.id.djm_ms01_operation_tv_title_more); // asked for as version "0.0"
        TestSupport.waitForToast("Success");
        assertArrayEquals(file, boot.image());
    }

    @Test
    public void lS01RowSaysWhenNothingIsNewerAndFailsWhenTheDeviceStaysSilent() throws Exception {
        AppState.upgradeEnabled = true; // the build switch that lets LS01's version row update
        open("LS01", DjmLS01MainActivity.class, DeviceAnswers.forName("LS01")); // no bootloader: no upgrade mode
        DjmLS01MainActivity ls01 = (DjmLS01MainActivity) controller.get();
        waitFor(() -> "1.2".equals(SharedPrefs.get("software_version")));

        server.offerFirmware("LS01", "1.2", file);
        ls01.versionLayout.performClick();
        TestSupport.waitForToast("You are using the latest version");

        server.offerFirmware("LS01", "1.3", file);
        ls01.versionLayout.performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> device.written().contains(DeviceStandIn.frame("000B3102AA01"))); // the LS01 hello
        advance(10000);
        AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Update failed", shadowOf(failed).getMessage().toString());
        assertTrue(failed.isShowing());
    }
}
