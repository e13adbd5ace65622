package com.dj.djmhome.ble;

import static com.dj.djmhome.TestSupport.advance;
import static com.dj.djmhome.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dj.djmhome.R;
import com.dj.djmhome.TestSupport;
import com.dj.djmhome.stub.BackendServer;
import com.dj.djmhome.stub.device.DeviceStandIn;
import com.dj.djmhome.ui.cbsf.activity.DjmCbsfMainActivity;
import com.dj.djmhome.ui.cspw.activity.DjmCspMainActivity;
import com.dj.djmhome.ui.d3.activity.DjmD3MainActivity;
import com.dj.djmhome.ui.dm1.activity.DjmDm1MainActivity;
import com.dj.djmhome.ui.dr01.activity.DjmDr01MainActivity;
import com.dj.djmhome.ui.dr03.activity.DjmDr03MainActivity;
import com.dj.djmhome.ui.ls01.activity.DjmLS01MainActivity;
import com.dj.djmhome.ui.ls02.activity.DjmLs02MainActivity;
import com.dj.djmhome.ui.lubawz.activity.DjmLubawzMainActivity;
import com.dj.djmhome.ui.mrq1h.activity.DjmMrq1hMainActivity;
import com.dj.djmhome.ui.ms01.activity.DjmMs01MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

import util.SharedPrefs;

/**
 * Each device screen, opened as the device list opens it (device_code stored, then the screen):
 * it finds the device, connects, asks for its version and shows the answers; the receive path
 * joins a frame split over two notifications and drops one with a wrong CRC; a lost link clears
 * device_id and the version and brings up the dialog whose Connect button scans and connects again.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class BleConnectTest {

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

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][]{
                // device_code, screen, address, a text the screen shows from the device's first answers
                {"LS01", DjmLS01MainActivity.class, "000B", "1.2"},
                {"LS02", DjmLs02MainActivity.class, "0011", null},
                {"MS-01", DjmMs01MainActivity.class, "000D", null},
                {"DM1", DjmDm1MainActivity.class, "0021", null},
                {"D3", DjmD3MainActivity.class, "0061", "5"},
                {"Dr-01", DjmDr01MainActivity.class, "0011", "36℃"},
                {"Dr-03", DjmDr03MainActivity.class, "0002", null},
                {"DWF08-1", DjmCbsfMainActivity.class, "000D", "A点温度：30℃"},
                {"MR-Q2W", DjmCspMainActivity.class, "0012", null},
                {"MR-Q1H", DjmMrq1hMainActivity.class, "0011", "36℃"},
                {"JY2024-10-01", DjmLubawzMainActivity.class, "0067", null},
        });
    }

    private final String name;
    private final Class<? extends Activity> screen;
    private final String address;
    private final String shown;

    public BleConnectTest(String name, Class<? extends Activity> screen, String address, String shown) {
        this.name = name;
        this.screen = screen;
        this.address = address;
        this.shown = shown;
    }

    /** Whether some TextView of the screen (perhaps on a panel not open) holds exactly this text. */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void settleWithVersion(String version) throws Exception {
        advance(1600); // the first queries go out 0.5-1.2 s after connecting
        waitFor(() -> version.equals(SharedPrefs.get("software_version")));
    }

    @Test
    public void connectsLosesAndReconnects() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        DeviceStandIn device = DeviceStandIn.install(name);
        SharedPrefs.put("device_code", name);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).setup();
        Activity activity = controller.get();
        String id = device.address().replace(":", "");

        waitFor(device::isConnected);
        settleWithVersion("1.2");
        assertEquals(id, SharedPrefs.get("device_id"));
        assertEquals("Bluetooth connected", TestSupport.lastToast());
        assertTrue(device.written().toString(), device.written().contains(DeviceStandIn.frame(address + "330218")));
        if (shown != null) {
            waitFor(() -> shows(activity.getWindow().getDecorView(), shown));
        }

        // Receive path: a wrong CRC is dropped, a frame in two notifications is joined.
        String report = DeviceStandIn.frame(address + "33011814"); // version 2.0
        device.notify(report.substring(0, report.length() - 1) + (report.endsWith("0") ? "1" : "0"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1.2", SharedPrefs.get("software_version"));
        device.notify(report.substring(0, 10));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1.2", SharedPrefs.get("software_version"));
        device.notify(report.substring(10));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2.0", SharedPrefs.get("software_version"));

        device.disconnect();
        waitFor(() -> "".equals(SharedPrefs.get("device_id")));
        assertEquals("", SharedPrefs.get("software_version"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.djm_dialog_ble_connect_tv_confirm).performClick();
        waitFor(device::isConnected);
        settleWithVersion("1.2");
        assertEquals(id, SharedPrefs.get("device_id"));

        controller.pause().stop().destroy();
    }
}
