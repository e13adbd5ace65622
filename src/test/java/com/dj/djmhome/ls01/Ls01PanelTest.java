/*
 * Covers the LS01 screen in its three builds, chosen by BaseApplication.deviceCode together with
 * the stored device_code, and the settings panel and device functions each build offers. Every
 * test opens a screen against a DeviceStandIn and the BackendServer, drives views by id, and waits
 * for the frames the app writes or the toasts it shows. Tests that open several screens in turn
 * destroy each controller before the next open replaces it, because the fixture's tearDown
 * destroys only the last one. The tests cover disinfection, the Dr-02-1 server configuration,
 * firmware and id display, password-guarded handle frequencies, the more menu and exiting.
 */
package com.dj.djmhome.ls01;

import static com.dj.djmhome.TestSupport.waitFor;
import static com.dj.djmhome.TestSupport.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.Switch;
import android.widget.TextView;

import com.dj.djmhome.R;
import com.dj.djmhome.TestSupport;
import com.dj.djmhome.stub.device.DeviceStandIn;
import com.dj.djmhome.stub.device.Ls01Answers;
import com.dj.djmhome.ui.choose.DeviceChooseActivity;
import com.dj.djmhome.ui.ls01.activity.DjmLS01MainActivity;
import com.dj.djmhome.ui.setting.activity.IcpWebActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import util.SharedPrefs;

/** The LS01 family's builds, the device's own functions and the settings panel. */
public class Ls01PanelTest extends Ls01Fixture {

    /**
     * Robolectric records the resource each drawable was created from, so the button's state is
     * read as a resource id instead of by comparing Drawable objects.
     */
    private int drawable(View v) {
        return shadowOf(((android.widget.ImageView) v).getDrawable()).getCreatedFromResId();
    }

    /** Opens a build's screen for a device with a quota of one 30-minute session. */
    private void openBuild(String build, String code, DeviceStandIn onAir) throws Exception {
        // The quota is on the server before the screen opens. Waiting for 1800 remaining seconds
        // confirms the screen has loaded it.
        quota(onAir, 1, "1800");
        open(build, code, onAir);
        waitFor(() -> act.remainingSeconds == 1800);
    }

    @Test
    public void eachBuildOpensItsOwnWay() throws Exception {
        // LS01 build: exit shown, disinfection only in the settings, strength in tenths.
        openBuild("DJMps2", "LS01", DeviceStandIn.install("LS01"));
        assertEquals("LS01", text(R.id.djm_ls01_operation_tv_title_code));
        assertEquals("LS01", text(R.id.djm_ls01_setting_rl_device_code));
        assertShown(view(R.id.djm_ls01_operation_tv_exit_order));
        assertGone(view(R.id.djm_ls01_operation_iv_disinfect));
        assertShown(view(R.id.djm_ls01_setting_rl_disinfect_bg));
        assertGone(view(R.id.djm_ls01_setting_rl_device_name_bg));
        // On the LS01 build one 3M add shows 0.1, a step of a tenth.
        click(R.id.djm_ls01_operation_iv_strength_3m_add);
        assertEquals("0.1", text(R.id.djm_ls01_operation_tv_strength_3m_value));
        // Destroyed before the next open overwrites controller, so the fixture's tearDown still
        // has exactly one screen to release.
        controller.pause().stop().destroy();

        // TY-LDM build (LoginActivity stores device_code TY-LDM): no exit, no disinfection.
        openBuild("TY-LDM", "TY-LDM", DeviceStandIn.install("TY-LDM"));
        assertEquals("TY-LDM", text(R.id.djm_ls01_setting_rl_device_code));
        assertGone(view(R.id.djm_ls01_operation_tv_exit_order));
        assertGone(view(R.id.djm_ls01_operation_iv_disinfect));
        assertGone(view(R.id.djm_ls01_setting_rl_disinfect_bg));
        controller.pause().stop().destroy();

        // DrWater build (device_code Dr-02): the disinfection button, strength in steps of 5 shown 0-4.
        openBuild("DrWater", "Dr-02", DeviceStandIn.install("Dr-02"));
        assertEquals("Dr-02", text(R.id.djm_ls01_setting_rl_device_code));
        assertGone(view(R.id.djm_ls01_operation_tv_exit_order));
        assertShown(view(R.id.djm_ls01_operation_iv_disinfect));
        // On this build one 10M add shows "1", and the start frame's last byte is 05, a single
        // step of 5.
        click(R.id.djm_ls01_operation_iv_strength_10m_add);
        assertEquals("1", text(R.id.djm_ls01_operation_tv_strength_10m_value));
        startRunning();
        waitForFrame("000B310211 01 00 01 05");
    }

    @Test
    public void disinfectionFollowsTheDevice() throws Exception {
        openBuild("DrWater", "Dr-02", DeviceStandIn.install("Dr-02"));
        View button = view(R.id.djm_ls01_operation_iv_disinfect);
        // Each tap writes the on or off frame. The drawable is waited for rather than asserted at
        // once because it changes only after the device answers.
        click(R.id.djm_ls01_operation_iv_disinfect);
        waitForFrame("000B31020E01");
        waitFor(() -> drawable(button) == R.drawable.djm_dr02_disinfect_on);
        click(R.id.djm_ls01_operation_iv_disinfect);
        waitForFrame("000B31020E00");
        waitFor(() -> drawable(button) == R.drawable.djm_dr02_disinfect_off);

        startRunning();
        // While the device is running, the button is refused with a toast, and the on frame stays
        // at the single write from the first tap.
        click(R.id.djm_ls01_operation_iv_disinfect);
        waitForToast("Please pause before starting disinfection");
        assertEquals(1, writes("000B31020E01"));

        // The settings switch sends its state.
        ((Switch) view(R.id.djm_ls01_setting_switch_disinfect)).setChecked(true);
        waitFor(() -> writes("000B31020E01") == 2);
    }

    @Test
    public void dr021GetsItsConfigurationFromTheServer() throws Exception {
        DeviceStandIn dr021 = DeviceStandIn.install("Dr-02-1", new Ls01Answers("00"));
        // The server record holds configuration "2" for this device before the screen opens.
        quota(dr021, 1, "1800").specialConf = "2";
        open("DrWater", "Dr-02", dr021);
        // After connecting, the unlock frame goes out, then the frame carrying the server's choice
        // 02.
        waitForFrame("000B31022101"); // unlocked after connecting
        waitForFrame("000B31022002"); // the server's choice
        waitFor(() -> server.calls.contains("/openapi/device/getSpecialConf"));
        assertEquals("Dr-02-1", text(R.id.djm_ls01_setting_rl_device_code));
        // No frame carrying the other choice 01 is ever written.
        assertEquals(0, writes("000B31022001"));
        controller.pause().stop().destroy();

        // Once the server has no configuration for it: its answer is shown, nothing is sent.
        server.device(dr021.address().replace(":", "")).specialConf = null;
        DeviceStandIn other = DeviceStandIn.install("Dr-02-1", new Ls01Answers("00"));
        open("DrWater", "Dr-02", other);
        // The server's response message is shown as a toast. lastWritten finds no frame under the
        // configuration prefix, so nothing was sent to this device.
        waitForToast(act.getString(R.string.response_code_tips_DEVICEISSUPPORT));
        assertNull(other.lastWritten("55AA06000B310220"));
    }

    @Test
    public void firmwareVersionIsShown() throws Exception {
        openLs01();
        // The firmware row shows the 1.2 the fixture waited for in SharedPrefs, and after a
        // disconnect it falls back to "Not obtained".
        waitFor(() -> "1.2".equals(text(R.id.djm_ls01_setting_tv_device_version)));
        device.disconnect();
        waitFor(() -> "Not obtained".equals(text(R.id.djm_ls01_setting_tv_device_version)));
    }

    @Test
    public void deviceIdDialogShowsTheConnectedDevice() throws Exception {
        openLs01();
        // The id row shows the device address with its colons removed, the same form quota() uses
        // to find the server record.
        String id = device.address().replace(":", "");
        assertEquals(id, text(R.id.djm_ls01_setting_tv_device_id));
        click(R.id.djm_ls01_setting_tv_device_id);
        Dialog d = dialog();
        assertEquals(id, ((TextView) d.findViewById(R.id.djm_dialog_device_id_tv_id)).getText().toString());
        d.findViewById(R.id.djm_dialog_device_id_tv_confirm).performClick();
        assertFalse(d.isShowing());

        device.disconnect();
        // Waiting until device_id is emptied makes the tap happen after the screen has handled the
        // disconnect.
        waitFor(() -> "".equals(SharedPrefs.get("device_id")));
        click(R.id.djm_ls01_setting_tv_device_id);
        waitForToast("The device is not connected");
    }

    @Test
    public void handleFrequenciesNeedThePassword() throws Exception {
        openLs01();
        click(R.id.djm_ls01_setting_rl_handle_hz_bg);
        Dialog ask = dialog();
        // The field is looked up through the dialog window's decor view. "123456" is refused with
        // a toast; "123456#" closes the dialog and opens the frequency popup.
        type(ask.getWindow().getDecorView(), R.id.djm_dialog_password_et_password, "123456");
        ask.findViewById(R.id.djm_dialog_password_tv_confirm).performClick();
        waitForToast("Please enter the correct password");
        type(ask.getWindow().getDecorView(), R.id.djm_dialog_password_et_password, "123456#");
        ask.findViewById(R.id.djm_dialog_password_tv_confirm).performClick();
        assertFalse(ask.isShowing());

        PopupWindow pop = popup();
        View set = pop.getContentView();
        // With 3M at 2500000 the confirm is refused.
        type(set, R.id.djm_operation_pop_frequency_set_et_3m, "2500000"); // bounds excluded
        type(set, R.id.djm_operation_pop_frequency_set_et_10m, "10000000");
        set.findViewById(R.id.djm_operation_pop_frequency_tv_confirm).performClick();
        waitForToast("Please enter the correct handle frequency");
        // A value beyond int range gets the same refusal, and the popup stays open.
        type(set, R.id.djm_operation_pop_frequency_set_et_3m, "30000000000"); // too large for an int
        // Recorded toasts are cleared so the same message must be shown again rather than matching
        // the earlier one.
        ShadowToast.reset();
        set.findViewById(R.id.djm_operation_pop_frequency_tv_confirm).performClick();
        waitForToast("Please enter the correct handle frequency");
        assertTrue(pop.isShowing());
        type(set, R.id.djm_operation_pop_frequency_set_et_3m, "3000000");
        set.findViewById(R.id.djm_operation_pop_frequency_tv_confirm).performClick();
        assertFalse(pop.isShowing());
        // The typed values go out as four hex bytes each: 3000000 is 0x2DC6C0 and 10000000 is
        // 0x989680.
        waitForFrame("000B310212 002DC6C0");
        waitForFrame("000B310213 00989680");
        assertTrue(device.written().indexOf(DeviceStandIn.frame("000B310212 002DC6C0"))
                < device.written().indexOf(DeviceStandIn.frame("000B310213 00989680"))); // in the order sent

        // The device's confirmation fills the fields the next time.
        waitFor(() -> DjmLS01MainActivity.savedFrequency10m == 10000000);
        click(R.id.djm_ls01_setting_rl_handle_hz_bg);
        Dialog again = dialog();
        type(again.getWindow().getDecorView(), R.id.djm_dialog_password_et_password, "123456#");
        again.findViewById(R.id.djm_dialog_password_tv_confirm).performClick();
        assertEquals("3000000", ((TextView) popup().getContentView()
                .findViewById(R.id.djm_operation_pop_frequency_set_et_3m)).getText().toString());
    }

    @Test
    public void careTipsOpenAndClose() throws Exception {
        openLs01();
        click(R.id.djm_ls01_setting_rl_care_tips_bg);
        PopupWindow tips = popup();
        // The care tips popup closes through its outside area.
        tips.getContentView().findViewById(R.id.djm_operation_pop_care_tips_outside).performClick();
        assertFalse(tips.isShowing());
    }

    @Test
    public void settingsPanelMoreMenuAndIcp() throws Exception {
        // LS01 build: "more" opens the settings panel.
        openLs01();
        // The settings panel stays hidden until "more" is tapped, and its exit row hides it again.
        assertGone(view(R.id.djm_ls01_fragment_setting_rl_bg));
        click(R.id.djm_ls01_operation_tv_title_more);
        assertShown(view(R.id.djm_ls01_fragment_setting_rl_bg));
        click(R.id.djm_ls01_setting_tv_exit_order);
        assertGone(view(R.id.djm_ls01_fragment_setting_rl_bg));
        click(R.id.about_tv_ICP_string);
        assertTrue(TestSupport.next(act) instanceof IcpWebActivity);
        controller.pause().stop().destroy();

        // TY-LDM build: "more" opens the split menu, with the settings and the home screen.
        openBuild("TY-LDM", "TY-LDM", DeviceStandIn.install("TY-LDM"));
        click(R.id.djm_ls01_operation_tv_title_more);
        // On TY-LDM, "more" opens the split menu instead. Its settings entry closes the menu and
        // shows the panel.
        assertShown(view(R.id.djm_operation_pop_more_split_outside));
        click(R.id.djm_operation_pop_more_split_iv_set_bg);
        assertGone(view(R.id.djm_operation_pop_more_split_outside));
        assertShown(view(R.id.djm_ls01_fragment_setting_rl_bg));
        click(R.id.djm_ls01_setting_tv_exit_order);
        click(R.id.djm_ls01_operation_tv_title_more);
        click(R.id.djm_operation_pop_more_split_iv_people_info_bg);
        // The people entry starts DeviceChooseActivity while the LS01 screen stays open.
        assertTrue(TestSupport.next(act) instanceof DeviceChooseActivity);
        assertFalse(act.isFinishing());
    }

    @Test
    public void exitStopsTheDeviceAndAsksWhileTimeIsLeft() throws Exception {
        openLs01();
        startRunning();
        // Back while the device is running with time left asks first. Cancel keeps the screen and
        // writes no stop frame.
        act.onBackPressed();
        dialog().findViewById(R.id.djm_dialog_exit_tv_cancel).performClick();
        assertFalse(act.isFinishing());
        assertEquals(0, writes("000B31020100"));
        act.onBackPressed();
        dialog().findViewById(R.id.djm_dialog_exit_tv_confirm).performClick();
        assertTrue(act.isFinishing());
        controller.pause().stop().destroy();
        // Nulling controller keeps tearDown from destroying this screen a second time. The stop
        // frame is awaited only after the destroy, when the screen closes.
        controller = null;
        waitForFrame("000B31020100"); // the device stops when the screen closes

        // The exit button stops at once, then asks.
        DeviceStandIn ls01 = DeviceStandIn.install("LS01");
        quota(ls01, 1, "1800");
        open("DJMps2", "LS01", ls01);
        waitFor(() -> act.remainingSeconds == 1800);
        // The exit button writes the stop frame before its dialog appears.
        click(R.id.djm_ls01_operation_tv_exit_order);
        waitForFrame("000B31020100");
        dialog().findViewById(R.id.djm_dialog_exit_tv_confirm).performClick();
        assertTrue(act.isFinishing());
        controller.pause().stop().destroy();

        // No time left: back leaves at once.
        int asked = server.calls.size();
        open("DJMps2", "LS01", DeviceStandIn.install("LS01"));
        waitFor(() -> server.calls.lastIndexOf("/openapi/device/getConLimitNum") >= asked);
        assertEquals(0, act.remainingSeconds);
        // With no time left, back finishes the screen at once, without a dialog.
        act.onBackPressed();
        assertTrue(act.isFinishing());
    }
}
