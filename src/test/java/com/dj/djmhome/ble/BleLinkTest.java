package com.dj.djmhome.ble;

import static com.dj.djmhome.TestSupport.advance;
import static com.dj.djmhome.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;

import com.dj.djmhome.R;
import com.dj.djmhome.TestSupport;
import com.dj.djmhome.stub.BackendServer;
import com.dj.djmhome.stub.device.DeviceStandIn;
import com.dj.djmhome.ui.dr01.activity.DjmDr01MainActivity;
import com.dj.djmhome.ui.ls02.activity.DjmLs02MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import util.SharedPrefs;

/** What the device screens do when Bluetooth is off, a permission is refused, or the device is not there. */
@RunWith(RobolectricTestRunner.class)
public class BleLinkTest {

    /** Some screens ask the backend (connection limit) once connected. */
    private BackendServer server;

    @Before
    public void startBackend() throws Exception {
        server = BackendServer.start();
    }

    @After
    public void stopBackend() {
        server.stop();
    }

    private static final String[] PERMISSIONS = {Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION};

    /**
     * device_code must be stored before setup, since the screen reads it while opening, as the
     * device list does.
     */
    private static Activity open(String code, Class<? extends Activity> screen) {
        SharedPrefs.put("device_code", code);
        return Robolectric.buildActivity(screen).setup().get();
    }

    @Test
    public void bluetoothOffIsAskedForAndARefusalClosesTheScreen() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        DeviceStandIn device = DeviceStandIn.install("Dr-01");
        // With the adapter reported off, the screen asks for it to be enabled rather than
        // scanning; cancelling that request must finish the screen and leave the device
        // unconnected.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        Activity screen = open("Dr-01", DjmDr01MainActivity.class);

        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertTrue(screen.isFinishing());
        assertFalse(device.isConnected());
    }

    @Test
    public void aRefusedBluetoothPermissionIsToldAndAGrantedOneConnects() throws Exception {
        DeviceStandIn device = DeviceStandIn.install("Dr-01");
        Activity screen = open("Dr-01", DjmDr01MainActivity.class);

        // No permissions are granted in this test, so the screen requests them on opening; the
        // result is delivered by hand with the same request code 1911.
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(1911, request.requestCode);
        // Both entries denied: the screen shows the permission toast and does not connect.
        screen.onRequestPermissionsResult(1911, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals(screen.getString(R.string.please_open_bluetooth_permission), TestSupport.lastToast());
        assertFalse(device.isConnected());

        // The shadow grant comes before the granted result so the application's permission state
        // matches what the callback reports; only then does the connection go ahead.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        screen.onRequestPermissionsResult(1911, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        waitFor(device::isConnected);
    }

    /** Not found: Start offers the connect dialog. Lost before the guide's check: the guide offers it. */
    @Test
    public void aDeviceNotFoundOrLostAtOnceIsOfferedAgain() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        DeviceStandIn device = DeviceStandIn.install("LS02");
        // Not advertising, the scan finds nothing; 16 s of fake time takes it past the point where
        // it gives up, and device_id stays empty.
        device.setAdvertising(false);
        Activity screen = open("LS02", DjmLs02MainActivity.class);
        advance(16000); // the scan gives up
        assertFalse(device.isConnected());
        assertEquals("", SharedPrefs.get("device_id"));

        // With no device, Start brings up the connect dialog. Advertising is turned back on before
        // Confirm so the new scan finds the device.
        screen.findViewById(R.id.djm_ls02_operation_iv_start).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        device.setAdvertising(true);
        dialog.findViewById(R.id.djm_dialog_ble_connect_tv_confirm).performClick();
        waitFor(device::isConnected);
        // A short advance lets the screen store device_id after the link is up.
        advance(100);
        assertEquals(device.address().replace(":", ""), SharedPrefs.get("device_id"));

        device.disconnect();
        // Dropping the link right after connecting and then reaching the 1.5 s mark makes the
        // connect guide's check find no device, so the guide dialog opens and its confirm connects
        // again.
        advance(1500); // the connect guide looks 1.5 s after connecting
        Dialog guide = ShadowDialog.getLatestDialog();
        assertTrue(guide.isShowing());
        guide.findViewById(R.id.djm_dialog_connect_guide_tv_confirm).performClick();
        waitFor(device::isConnected);
    }
}
