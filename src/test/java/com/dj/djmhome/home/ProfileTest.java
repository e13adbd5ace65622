/*
 * Exercises the profile screen against the stub backend: editing the name, sex and birthday
 * through its popups, deleting the account, and how the screen reacts to a refused token, a silent
 * server, an unreachable server and a missing token. setUp creates an account with a birthday,
 * issues its token and seeds the name, sex and birthday preferences the profile shows on opening.
 * Each test reaches the profile the way the app does, through welcome, home and the "My" page.
 * After each change it checks both the server's account record and the stored preferences.
 */
package com.dj.djmhome.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.dj.djmhome.R;
import com.dj.djmhome.TestSupport;
import com.dj.djmhome.stub.BackendServer;
import com.dj.djmhome.ui.choose.DeviceChooseActivity;
import com.dj.djmhome.ui.login.LoginActivity;
import com.dj.djmhome.ui.user.UserInfoActivity;
import com.dj.djmhome.ui.welcome.WelcomeActivity;
import com.dj.djmhome.pickerview.datePicker.WheelView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import util.SharedPrefs;

/** The profile: name, sex and birthday saved to the server, account deletion, refused tokens. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /**
     * The toast text for a refused token; two tests compare against it.
     */
    private static final String EXPIRED = "Session expired, please log in again";

    private BackendServer server;
    private BackendServer.Account account;

    @Before
    public void setUp() throws Exception {
        server = BackendServer.start();
        // Kept as a field so tests can read the server's record directly (nickName, sex, birthday)
        // and check whether it is still in server.accounts.
        account = server.addAccount("13800000001", "Ann");
        account.birthday = "1990-5-10";
        SharedPrefs.put("token", server.issueToken(account));
        SharedPrefs.put("client_name", "Ann");
        // Sex "1" shows as "Woman" and "0" as "Man", as the first test's asserts show.
        SharedPrefs.put("client_sex", "1");
        SharedPrefs.put("client_birthday", "1990-5-10");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The profile as the app opens it: home, "My", the name. */
    private static UserInfoActivity profile() throws Exception {
        DeviceChooseActivity home = TestSupport.next(Robolectric.buildActivity(WelcomeActivity.class).setup().get());
        home.findViewById(R.id.djm_activity_device_choose_cb_user).performClick();
        home.findViewById(R.id.djm_user_info_tv_name_and_image).performClick();
        return TestSupport.next(home);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Same as in the home tests: consumes one recorded start per call and returns null when none
     * is left.
     */
    private static String started(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    private static boolean popupShowing() {
        // Looks only at the most recently created popup window. After a popup is dismissed it
        // reports false, which is how the tests confirm it closed.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing();
    }

    @Test
    public void profileShowsAndSavesNameSexAndBirthday() throws Exception {
        final UserInfoActivity p = profile();
        assertEquals("Ann", text(p, R.id.djm_activity_user_info_tv_name));
        assertEquals("Woman", text(p, R.id.djm_activity_user_info_tv_sex));
        assertEquals("1990-5-10", text(p, R.id.djm_activity_user_info_tv_age));

        p.findViewById(R.id.djm_activity_user_info_rl_sex_bg).performClick();
        p.maleCb.performClick();
        // Dismissed by tapping outside after choosing male: nothing is sent, and account.sex is
        // still "1" after the rename that follows.
        p.sexOutside.performClick(); // closed without confirming: the sex stays
        assertFalse(popupShowing());
        p.findViewById(R.id.djm_activity_user_info_rl_name_bg).performClick();
        // Two spaces plus 30 characters is 32, but the field keeps 20: "  Bea " (6) plus
        // "Abcdefghijklmn" (14). The saved name has the leading spaces trimmed, giving 18
        // characters.
        p.renameEt.setText("  Bea Abcdefghijklmnopqrstuvwxyz");
        assertEquals(20, p.renameEt.getText().length());
        p.renameConfirmTv.performClick();
        assertFalse(popupShowing());
        // The name on screen changes only after the server answers, so the test waits instead of
        // asserting at once.
        TestSupport.waitFor(() -> text(p, R.id.djm_activity_user_info_tv_name).equals("Bea Abcdefghijklmn"));
        assertEquals("Bea Abcdefghijklmn", account.nickName);
        assertEquals("Bea Abcdefghijklmn", SharedPrefs.get("client_name"));
        assertEquals("1", account.sex);

        p.findViewById(R.id.djm_activity_user_info_rl_sex_bg).performClick();
        // The popup reopens with the stored sex ("1", female) checked, not the male choice
        // abandoned earlier. Checking male unchecks female, so the two boxes act as one choice.
        assertTrue(p.femaleCb.isChecked());
        p.maleCb.performClick();
        assertFalse(p.femaleCb.isChecked());
        p.sexConfirmTv.performClick();
        TestSupport.waitFor(() -> text(p, R.id.djm_activity_user_info_tv_sex).equals("Man"));
        assertEquals("0", account.sex);
        // Saving the sex leaves the name saved earlier in place on the server.
        assertEquals("Bea Abcdefghijklmn", account.nickName);

        p.findViewById(R.id.djm_activity_user_info_rl_age_bg).performClick();
        // The wheels are reached through the confirm button's root view, the popup's tree. Year
        // index 1985 - 1900 picks 1985, so the year wheel starts at 1900; month index 1 and day
        // index 30 ask for February 31st, with the day set before the month.
        android.view.View pop = p.birthdayConfirmTv.getRootView();
        ((WheelView) pop.findViewById(R.id.wv_year)).setCurrentItem(1985 - 1900);
        ((WheelView) pop.findViewById(R.id.wv_day)).setCurrentItem(30);
        ((WheelView) pop.findViewById(R.id.wv_month)).setCurrentItem(1);
        p.birthdayConfirmTv.performClick();
        // February 1985 has 28 days: the 31st picked before the month comes back to the 28th
        TestSupport.waitFor(() -> text(p, R.id.djm_activity_user_info_tv_age).equals("1985-2-28"));
        assertEquals("1985-2-28", account.birthday);
        assertEquals("0", account.sex);
    }

    @Test
    public void deletingTheAccountAsksThenReturnsThroughWelcomeToLogin() throws Exception {
        UserInfoActivity p = profile();
        p.findViewById(R.id.djm_activity_user_info_rl_logout_bg).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.djm_dialog_confirm_tv_cancel).performClick();
        // Cancelling leaves the account on the server.
        assertTrue(server.accounts.containsValue(account));

        p.findViewById(R.id.djm_activity_user_info_rl_logout_bg).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.djm_dialog_confirm_tv_confirm).performClick();
        TestSupport.waitFor(p::isFinishing);
        assertFalse(server.accounts.containsValue(account));
        // Deletion removes the account and every token on the server, and empties the stored
        // token; the screen then goes through welcome to login.
        assertTrue(server.tokens.isEmpty());
        assertEquals("", SharedPrefs.get("token"));
        Activity welcome = TestSupport.next(p);
        assertTrue(welcome instanceof WelcomeActivity);
        assertEquals(LoginActivity.class.getName(), started(welcome));
    }

    @Test
    public void aRefusedTokenGoesToLogin() throws Exception {
        UserInfoActivity p = profile();
        server.issueToken(account); // a login elsewhere: the stored token is refused from now on
        p.findViewById(R.id.djm_activity_user_info_rl_sex_bg).performClick();
        p.sexConfirmTv.performClick();
        TestSupport.waitForToast(EXPIRED);
        assertTrue(p.isFinishing());
        // After a refused token the profile itself starts LoginActivity; it does not pass through
        // welcome as deletion does.
        assertEquals(LoginActivity.class.getName(), started(p));

        // A second profile with the same refused token: deletion is refused too, its dialog
        // closes, the same toast shows and the account stays.
        p = profile();
        p.findViewById(R.id.djm_activity_user_info_rl_logout_bg).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.djm_dialog_confirm_tv_confirm).performClick();
        TestSupport.waitFor(p::isFinishing);
        assertFalse(confirm.isShowing());
        assertEquals(EXPIRED, TestSupport.lastToast());
        assertEquals(LoginActivity.class.getName(), started(p));
        assertTrue(server.accounts.containsValue(account));
    }

    @Test
    public void requestsThatTimeOutSaySo() throws Exception {
        UserInfoActivity p = profile();
        // The backend is kept silent only inside this block; try-with-resources closes the handle
        // even when an assertion inside fails.
        try (AutoCloseable silent = TestSupport.silentServer()) {
            p.findViewById(R.id.djm_activity_user_info_rl_name_bg).performClick();
            p.renameEt.setText("Cid");
            p.renameConfirmTv.performClick();
            TestSupport.waitForTimeoutToast();
            // Clears the toast record so the second wait needs a new timeout toast, not the one
            // from the rename.
            ShadowToast.reset();
            p.findViewById(R.id.djm_activity_user_info_rl_logout_bg).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.djm_dialog_confirm_tv_confirm).performClick();
            TestSupport.waitForTimeoutToast();
        }
        // Neither timed-out request took effect: the name on screen and the account on the server
        // are unchanged.
        assertEquals("Ann", text(p, R.id.djm_activity_user_info_tv_name));
        assertTrue(server.accounts.containsValue(account));
    }

    @Test
    public void noTokenGoesToLoginAndAServerErrorKeepsTheProfile() throws Exception {
        UserInfoActivity p = profile();
        System.setProperty("djm.server", "http://127.0.0.1:1"); // nothing answers there
        p.findViewById(R.id.djm_activity_user_info_rl_name_bg).performClick();
        p.renameEt.setText("Cid");
        p.renameConfirmTv.performClick();
        TestSupport.waitForToast("Server error");
        assertFalse(p.isFinishing());
        assertEquals("Ann", text(p, R.id.djm_activity_user_info_tv_name));
        p.findViewById(R.id.djm_activity_user_info_rl_logout_bg).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        // The rename already showed "Server error", so the count is taken before confirming;
        // waiting on the text alone would pass at once.
        final int toasts = ShadowToast.shownToastCount();
        confirm.findViewById(R.id.djm_dialog_confirm_tv_confirm).performClick();
        TestSupport.waitFor(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals("Server error", TestSupport.lastToast());
        // Unlike a refused token, a server error leaves the confirm dialog open and the profile
        // running.
        assertTrue(confirm.isShowing());
        assertFalse(p.isFinishing());
        // System properties are process-wide, so the backend address is put back before the token
        // check; otherwise the next request would go to the port where nothing answers.
        System.setProperty("djm.server", server.baseUrl);

        // With an empty token the rename is not sent: the screen finishes at once, with no wait,
        // starts login, and the stored name stays.
        SharedPrefs.put("token", "");
        p.findViewById(R.id.djm_activity_user_info_rl_name_bg).performClick();
        p.renameConfirmTv.performClick();
        assertTrue(p.isFinishing());
        assertEquals(LoginActivity.class.getName(), started(p));
        assertEquals("Ann", SharedPrefs.get("client_name"));
    }
}
