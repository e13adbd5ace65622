/*
 * Drives the launcher, the home screen and its "My" page under Robolectric against a local stub
 * backend, checking which activity each tap starts and what it stores in the preferences. Each
 * test starts the backend and stores a token for a fresh account, so the welcome screen moves on
 * instead of asking for a login. BaseApplication.deviceCode acts as a static build switch: tests
 * change it and tearDown puts the saved value back. The helpers started() and home() read the next
 * started intent and follow the welcome screen onward. Assertions wait on the main looper or the
 * backend's call log, since lists and dialogs fill in asynchronously.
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
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.dj.djmhome.R;
import com.dj.djmhome.TestSupport;
import com.dj.djmhome.app.BaseApplication;
import com.dj.djmhome.stub.BackendServer;
import com.dj.djmhome.ui.choose.DeviceChooseActivity;
import com.dj.djmhome.ui.choose.HelpActivity;
import com.dj.djmhome.ui.dr01.activity.DjmDr01MainActivity;
import com.dj.djmhome.ui.dr03.activity.DjmDr03MainActivity;
import com.dj.djmhome.ui.login.LoginActivity;
import com.dj.djmhome.ui.ls01.activity.DjmLS01MainActivity;
import com.dj.djmhome.ui.setting.activity.UserAgreementActivity;
import com.dj.djmhome.ui.setting.activity.UserServiceAgreementActivity;
import com.dj.djmhome.ui.user.UserInfoActivity;
import com.dj.djmhome.ui.welcome.WelcomeActivity;
import com.dj.djmhome.ui.widget.DjmMainViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import util.SharedPrefs;

/** The launcher with a token, the home screen's tabs, the device list and the "My" page. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    private BackendServer server;
    /**
     * The build's device code as found before the test, restored in tearDown; the field is static,
     * so a change would otherwise carry into later tests in the same run.
     */
    private String build;

    @Before
    public void setUp() throws Exception {
        server = BackendServer.start();
        build = BaseApplication.deviceCode;
        // The stored token is what lets the welcome screen skip login; the log-out test later
        // checks it is cleared to the empty string.
        SharedPrefs.put("token", server.issueToken(server.addAccount("13800000001", "Ann")));
    }

    @After
    public void tearDown() {
        BaseApplication.deviceCode = build;
        server.stop();
    }

    /**
     * Takes the next activity-start intent Robolectric recorded for this activity and returns its
     * target class name, or null when nothing was started. Each call consumes one intent, so two
     * calls in a row report two different starts.
     */
    private static String started(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    private static DeviceChooseActivity home() throws Exception {
        // Sets up the welcome screen and returns the activity it started next; with a token stored
        // that is expected to be the home screen.
        return TestSupport.next(Robolectric.buildActivity(WelcomeActivity.class).setup().get());
    }

    @Test
    public void fixedBuildsOpenTheLs01ScreenWithTheirDevice() {
        // Each pair is a fixed build code and the device code it must store. For "DrWater" the
        // stored code is "Dr-02", so the build code is not simply copied.
        String[][] builds = {{"TY-LDM", "TY-LDM"}, {"DrWater", "Dr-02"}};
        for (String[] b : builds) {
            BaseApplication.deviceCode = b[0];
            // For these builds the welcome screen is already finishing right after setup and has
            // started the LS01 screen directly, without the device list.
            Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
            assertTrue(welcome.isFinishing());
            assertEquals(DjmLS01MainActivity.class.getName(), started(welcome));
            assertEquals(b[1], SharedPrefs.get("device_code"));
        }
    }

    @Test
    public void tabButtonsSwitchThePagesAndThePagerDoesNotSwipe() throws Exception {
        DeviceChooseActivity home = home();
        DjmMainViewPager pager = home.findViewById(R.id.djm_activity_device_choose_viewpager);
        CheckBox devices = home.findViewById(R.id.djm_activity_device_choose_cb_device);
        CheckBox my = home.findViewById(R.id.djm_activity_device_choose_cb_user);
        // On the default build the return button is hidden; the fixed-build test below checks the
        // opposite.
        assertEquals(View.GONE, home.findViewById(R.id.djm_activity_device_choose_tv_return).getVisibility());
        assertEquals(0, pager.getCurrentItem());
        assertTrue(devices.isChecked());
        // a swipe to the left does not turn the page
        long t = SystemClock.uptimeMillis();
        // Down at x=600, move to x=20, up: a 580-pixel drag to the left within 100 ms. The page
        // must still be 0 after the clock has advanced a full second.
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 600, 500, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 20, 500, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 20, 500, 0));
        TestSupport.advance(1000);
        assertEquals(0, pager.getCurrentItem());

        my.performClick();
        assertEquals(1, pager.getCurrentItem());
        assertTrue(my.isChecked());
        assertFalse(devices.isChecked());

        // Two clicks: the first returns to page 0; the second lands on an already checked
        // CheckBox, which would normally uncheck it. The asserts show the devices tab stays
        // checked and the page stays 0.
        devices.performClick();
        devices.performClick();
        assertEquals(0, pager.getCurrentItem());
        assertTrue(devices.isChecked());
        assertFalse(my.isChecked());
    }

    @Test
    public void fixedBuildsShowOnlyMyWithAReturnButton() {
        for (String b : new String[]{"TY-LDM", "DrWater"}) {
            BaseApplication.deviceCode = b;
            // Built directly rather than through welcome, because for these builds the welcome
            // screen goes to the LS01 screen instead of home.
            DeviceChooseActivity home = Robolectric.buildActivity(DeviceChooseActivity.class).setup().get();
            DjmMainViewPager pager = home.findViewById(R.id.djm_activity_device_choose_viewpager);
            // These builds open on page 1, the "My" page, with both tabs and the line under them
            // hidden; only the return button shows, and its click finishes home.
            assertEquals(1, pager.getCurrentItem());
            assertEquals(View.GONE, home.findViewById(R.id.djm_activity_device_choose_cb_device).getVisibility());
            assertEquals(View.GONE, home.findViewById(R.id.djm_activity_device_choose_cb_user).getVisibility());
            assertEquals(View.GONE, home.findViewById(R.id.djm_activity_device_choose_rl_line).getVisibility());
            View back = home.findViewById(R.id.djm_activity_device_choose_tv_return);
            assertEquals(View.VISIBLE, back.getVisibility());
            back.performClick();
            assertTrue(home.isFinishing());
        }
    }

    @Test
    public void homeBuildListsItsDevicesInAGridAndATapOpensTheDevice() throws Exception {
        DeviceChooseActivity home = home();
        ListView list = home.findViewById(R.id.djm_fragment_device_choose_list_view);
        // Advancing the clock 100 ms lets the list content posted to the main looper arrive before
        // the rows are counted.
        TestSupport.advance(100);
        // Four rows, each with a left and a right cell. The right cell of row index 2 is the one
        // whose tap must store "Dr-03" and start that device's screen.
        assertEquals(4, list.getAdapter().getCount());
        assertEquals(0, list.getFooterViewsCount());
        View row = list.getChildAt(2);
        assertEquals("果冻仪", ((TextView) list.getChildAt(0).findViewById(R.id.djm_item_choose_grid_tv_left)).getText().toString());
        assertEquals("紧致时光机", ((TextView) row.findViewById(R.id.djm_item_choose_grid_tv_right)).getText().toString());
        row.findViewById(R.id.djm_item_choose_grid_ll_right).performClick();
        assertEquals("Dr-03", SharedPrefs.get("device_code"));
        assertEquals(DjmDr03MainActivity.class.getName(), started(home));
    }

    @Test
    public void otherBuildsListTheirDeviceAsABannerWithAFooter() throws Exception {
        // A build code that is neither fixed nor the default, which switches the list to banner
        // rows with one footer.
        BaseApplication.deviceCode = "DrFacialAge";
        DeviceChooseActivity home = home();
        ListView list = home.findViewById(R.id.djm_fragment_device_choose_list_view);
        TestSupport.advance(100);
        assertEquals(1, list.getFooterViewsCount());
        // With a footer added, ListView.getAdapter() returns a header/footer wrapper whose count
        // includes the footer, so 2 here means one device row plus the footer.
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getChildAt(0);
        assertEquals("Dr强效向控旋磁仪", ((TextView) row.findViewById(R.id.djm_item_choose_list_tv_name)).getText().toString());
        row.performClick();
        assertEquals("Dr-01", SharedPrefs.get("device_code"));
        assertEquals(DjmDr01MainActivity.class.getName(), started(home));
    }

    @Test
    public void myPageShowsTheNameAndOpensItsScreens() throws Exception {
        // The stored name is what the "My" page shows; the second half of this test clears it to
        // check the placeholder.
        SharedPrefs.put("client_name", "Ann");
        DeviceChooseActivity home = home();
        home.findViewById(R.id.djm_activity_device_choose_cb_user).performClick();
        TextView name = home.findViewById(R.id.djm_user_info_tv_name_and_image);
        assertEquals("Ann", name.getText().toString());
        // Each row pairs a view on the "My" page with the activity its click must start. Because
        // started() consumes one intent per call, each click is checked against its own start
        // only.
        Object[][] rows = {
                {name, UserInfoActivity.class},
                {home.findViewById(R.id.djm_user_info_rl_help_bg), HelpActivity.class},
                {home.findViewById(R.id.djm_user_info_rl_agreement_magnifier_bg), UserAgreementActivity.class},
                {home.findViewById(R.id.djm_user_info_rl_privacyPolicy_bg), UserServiceAgreementActivity.class}};
        for (Object[] r : rows) {
            ((View) r[0]).performClick();
            assertEquals(((Class<?>) r[1]).getName(), started(home));
        }

        // The second home screen is built after the name is cleared, so its page reads the empty
        // value and shows the placeholder.
        SharedPrefs.put("client_name", "");
        DeviceChooseActivity other = home();
        other.findViewById(R.id.djm_activity_device_choose_cb_user).performClick();
        assertEquals("用户名", ((TextView) other.findViewById(R.id.djm_user_info_tv_name_and_image)).getText().toString());
    }

    @Test
    public void aboutOffersANewerAppVersion() throws Exception {
        DeviceChooseActivity home = home();
        // the check at start finds nothing newer and says nothing
        TestSupport.waitFor(() -> server.calls.contains("/ldm/api/getAppVersion"));
        TestSupport.advance(100);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Now the backend offers a newer app, so the manual check from the "About" row must open a
        // dialog whose message mentions version 1.1.
        server.offerApp("3", 2, "1.1", "https://example.invalid/app.apk");
        home.findViewById(R.id.djm_user_info_rl_about_bg).performClick();
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(offer.isShowing());
        assertTrue(shadowOf(offer).getMessage().toString().contains("1.1"));
    }

    @Test
    public void logOutAsksThenClearsTheTokenAndReturnsToLogin() throws Exception {
        DeviceChooseActivity home = home();
        home.findViewById(R.id.djm_user_info_rl_exit_bg).performClick();
        // The first round cancels: the dialog closes and the token is untouched. The second round
        // confirms.
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        confirm.findViewById(R.id.djm_dialog_confirm2_tv_cancel).performClick();
        assertFalse(confirm.isShowing());
        assertFalse(SharedPrefs.get("token").isEmpty());

        home.findViewById(R.id.djm_user_info_rl_exit_bg).performClick();
        confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.djm_dialog_confirm2_tv_confirm).performClick();
        // Confirming clears the token, finishes home and goes back through welcome, which, with no
        // token, starts LoginActivity.
        assertEquals("", SharedPrefs.get("token"));
        assertTrue(home.isFinishing());
        Activity welcome = TestSupport.next(home);
        assertTrue(welcome instanceof WelcomeActivity);
        assertEquals(LoginActivity.class.getName(), started(welcome));
    }
}
