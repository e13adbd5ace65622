package com.dj.djmhome.accounts;

import static com.dj.djmhome.TestSupport.lastToast;
import static com.dj.djmhome.TestSupport.next;
import static com.dj.djmhome.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.dj.djmhome.R;
import com.dj.djmhome.app.BaseApplication;
import com.dj.djmhome.stub.BackendServer;
import com.dj.djmhome.ui.choose.DeviceChooseActivity;
import com.dj.djmhome.ui.login.LoginActivity;
import com.dj.djmhome.ui.login.RegistActivity;
import com.dj.djmhome.ui.ls01.activity.DjmLS01MainActivity;
import com.dj.djmhome.ui.setting.activity.IcpWebActivity;
import com.dj.djmhome.ui.setting.activity.UserAgreementActivity;
import com.dj.djmhome.ui.setting.activity.UserServiceAgreementActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import util.SharedPrefs;

/** The login screen against the backend stand-in (DJMHome build: e-mail mode in English, phone mode in Chinese). */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * Eleven digits of the form 1[3-9] plus nine more, the shape PhoneValidator accepts. The
     * ten-digit value typed in smsCodeChecksThePhoneAndCountsDown does not have that shape.
     */
    static final String PHONE = "13800138000";
    private BackendServer server;
    /**
     * JUnit makes a new instance for each test, so this captures the value before the test runs.
     * tearDown then undoes the change made by fixedDeviceBuildsOpenTheLs01Screen.
     */
    private final String build = BaseApplication.deviceCode;

    @Before
    public void setUp() throws Exception {
        server = BackendServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
        BaseApplication.deviceCode = build;
    }

    static LoginActivity open() {
        // setup() takes the activity through create, start and resume, so its views and click
        // listeners are live when it is returned.
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static String text(Activity a, int id) {
        // Used both on labels and on edit fields, since EditText is a TextView.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Asks for a code for the phone and returns the code the server printed. */
    static String requestCode(final LoginActivity a, BackendServer server, String phone) throws Exception {
        // The phone is typed before the press, because the button checks the field first.
        type(a, R.id.djm_login_et_phone, phone);
        a.findViewById(R.id.djm_login_tv_get_password).performClick();
        waitFor(() -> text(a, R.id.djm_login_tv_get_password).matches("\\d+s"));
        return server.smsCodes.get(phone);
    }

    /** Ticks the box and presses log in. */
    static void logIn(LoginActivity a) {
        ((CheckBox) a.findViewById(R.id.login_cb_agree)).setChecked(true);
        // The box is ticked first, so the only checks left are the fields and the server reply.
        a.findViewById(R.id.djm_login_tv_confirm).performClick();
    }

    @Test
    public void privacyNoticeDeclineAcceptAndTheRememberedBox() throws Exception {
        // A fresh install shows the privacy notice. Declining it finishes the screen.
        LoginActivity first = open();
        assertEquals(View.VISIBLE, first.findViewById(R.id.login_include_privacy_policy).getVisibility());
        first.findViewById(R.id.djm_login_btn_Privacy_policy_disagree).performClick();
        assertTrue(first.isFinishing());

        LoginActivity a = open();
        View notice = a.findViewById(R.id.login_include_privacy_policy);
        assertEquals(View.VISIBLE, notice.getVisibility());
        a.findViewById(R.id.djm_login_btn_Privacy_policy_agree).performClick();
        assertEquals(View.GONE, notice.getVisibility());
        CheckBox box = a.findViewById(R.id.login_cb_agree);
        assertFalse(box.isChecked());
        // The press without the box ticked is refused with the agreement toast. logIn then ticks
        // the box, and in default (English) mode an empty e-mail field is refused next.
        a.findViewById(R.id.djm_login_tv_confirm).performClick();
        assertEquals(a.getString(R.string.Read_and_agree_to_the_user_agreement_and_privacy_policy_before_logging_in), lastToast());
        logIn(a);
        assertEquals(a.getString(R.string.please_enter_email), lastToast());

        // The third screen shows no notice and has the box already ticked, so both the acceptance
        // and the tick were remembered.
        LoginActivity again = open();
        assertEquals(View.GONE, again.findViewById(R.id.login_include_privacy_policy).getVisibility());
        assertTrue(((CheckBox) again.findViewById(R.id.login_cb_agree)).isChecked());
    }

    @Test
    public void agreementsAndIcpOpenTheirPagesAndBackLeaves() throws Exception {
        LoginActivity a = open();
        // Each row holds a link's view id, the page class it must open, and the URL that page's
        // WebView must load. Links in the notice and in the page body must behave alike.
        Object[][] links = {
                {R.id.login_tv_User_agreement, UserAgreementActivity.class, a.getString(R.string.my_agreement_magnifier)},
                {R.id.login_tv_User_agreement_dialog, UserAgreementActivity.class, a.getString(R.string.my_agreement_magnifier)},
                {R.id.login_tv_Privacy_policy, UserServiceAgreementActivity.class, a.getString(R.string.my_privacyPolicy)},
                {R.id.login_tv_Privacy_policy_dialog, UserServiceAgreementActivity.class, a.getString(R.string.my_privacyPolicy)},
                {R.id.login_tv_ICP_string, IcpWebActivity.class, "https://beian.miit.gov.cn"},
        };
        for (Object[] link : links) {
            a.findViewById((Integer) link[0]).performClick();
            // next builds and resumes the page the login screen started, so the page's WebView has
            // loaded its URL.
            Activity page = next(a);
            assertEquals(link[1], page.getClass());
            assertEquals(link[2], shadowOf((WebView) page.findViewById(R.id.wv_content)).getLastLoadedUrl());
            // The page's back button must finish it.
            page.findViewById(R.id.ib_title_back).performClick();
            assertTrue(page.isFinishing());
        }
    }

    @Test
    @Config(qualifiers = "zh")
    public void smsCodeChecksThePhoneAndCountsDown() throws Exception {
        final LoginActivity a = open();
        TextView button = a.findViewById(R.id.djm_login_tv_get_password);
        // In Chinese (phone mode) the e-mail field is hidden.
        assertEquals(View.GONE, a.findViewById(R.id.djm_login_et_email).getVisibility());
        // An empty phone is refused first, then a ten-digit one. Neither may reach the server.
        button.performClick();
        assertEquals(a.getString(R.string.please_enter_work_number), lastToast());
        type(a, R.id.djm_login_et_phone, "1380013800");
        button.performClick();
        assertEquals(a.getString(R.string.please_enter_true_phone_number), lastToast());
        assertTrue(server.calls.isEmpty());

        assertNotNull(requestCode(a, server, PHONE));
        // While counting down the button cannot be pressed again.
        assertFalse(button.isClickable());
        // Messages with what 1 are sent straight to the screen's handler instead of waiting real
        // seconds. After one message the label must read 5x s. After 60 more the countdown must be
        // over, so the label is restored and the button is clickable again.
        a.handler.sendEmptyMessage(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(button.getText().toString(), button.getText().toString().matches("5\\ds"));
        for (int i = 0; i < 60; i++) {
            a.handler.sendEmptyMessage(1);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(a.getString(R.string.Obtain_verification_code), button.getText().toString());
        assertTrue(button.isClickable());
    }

    @Test
    @Config(qualifiers = "zh")
    public void serverRefusingACodeIsShown() throws Exception {
        // A code is first requested for PHONE on a throwaway screen. A second request for the same
        // phone from a new screen must be refused with the VERIFYMSG tip, and the button must
        // reset.
        requestCode(open(), server, PHONE);
        final LoginActivity a = open();
        type(a, R.id.djm_login_et_phone, PHONE);
        a.findViewById(R.id.djm_login_tv_get_password).performClick();
        waitFor(() -> a.getString(R.string.response_code_tips_VERIFYMSG).equals(lastToast()));
        TextView button = a.findViewById(R.id.djm_login_tv_get_password);
        assertTrue(button.isClickable());
        assertEquals(a.getString(R.string.Obtain_verification_code), button.getText().toString());
    }

    @Test
    @Config(qualifiers = "zh")
    public void phoneLoginStoresTheUserAndOpensHome() throws Exception {
        // The phone has an account, so logging in with the issued code must store that account's
        // fields and open the device chooser.
        BackendServer.Account ann = server.addAccount(PHONE, "Ann");
        final LoginActivity a = open();
        type(a, R.id.djm_login_et_password, requestCode(a, server, PHONE));
        logIn(a);
        // The screen finishing is the sign that the login reply was handled. Only after it are the
        // stored values checked.
        waitFor(a::isFinishing);
        assertEquals(ann.token, SharedPrefs.get("token"));
        assertEquals("Ann", SharedPrefs.get("client_name"));
        assertEquals(ann.id, SharedPrefs.get("client_id"));
        assertEquals(ann.uniqueNumber, SharedPrefs.get("unique_number"));
        assertEquals("1", SharedPrefs.get("client_sex"));
        assertTrue(next(a) instanceof DeviceChooseActivity);
    }

    @Test
    public void emailLoginOpensHomeAndAnUnknownAddressGoesToRegistration() throws Exception {
        BackendServer.Account bea = server.addAccount("bea@example.com", "Bea");
        // The account is known by e-mail only. E-mail mode shows neither the phone field nor the
        // code button, and no code is typed.
        bea.phone = "";
        bea.email = "bea@example.com";
        final LoginActivity a = open();
        assertEquals(View.GONE, a.findViewById(R.id.djm_login_et_phone).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.djm_login_tv_get_password).getVisibility());
        type(a, R.id.djm_login_et_email, "bea@example.com");
        logIn(a);
        waitFor(a::isFinishing);
        assertEquals(bea.token, SharedPrefs.get("token"));
        assertEquals("Bea", SharedPrefs.get("client_name"));
        assertTrue(next(a) instanceof DeviceChooseActivity);

        // An address with no account also finishes the login screen, but it starts registration
        // instead. The intent carries the address, with empty phone and code extras.
        final LoginActivity b = open();
        type(b, R.id.djm_login_et_email, "new@example.com");
        logIn(b);
        waitFor(b::isFinishing);
        Intent regist = shadowOf(b).getNextStartedActivity();
        assertEquals(RegistActivity.class.getName(), regist.getComponent().getClassName());
        assertEquals("new@example.com", regist.getStringExtra("email"));
        assertEquals("", regist.getStringExtra("phone"));
        assertEquals("", regist.getStringExtra("code"));
    }

    @Test
    public void fixedDeviceBuildsOpenTheLs01Screen() throws Exception {
        // Each row holds the deviceCode to run as, the device_code it must store, and the phone to
        // use. Each build gets its own phone because a second code request for the same phone is
        // refused, as serverRefusingACodeIsShown shows.
        String[][] builds = {{"TY-LDM", "TY-LDM", "13800138001"}, {"DrWater", "Dr-02", "13800138002"}};
        for (String[] build : builds) {
            // This static is shared by every test. tearDown restores it from build.
            BaseApplication.deviceCode = build[0];
            BackendServer.Account ann = server.addAccount(build[2], "Ann");
            final LoginActivity a = open();
            type(a, R.id.djm_login_et_password, requestCode(a, server, build[2]));
            logIn(a);
            waitFor(a::isFinishing);
            // These builds skip the device chooser and open the LS01 screen directly.
            assertEquals(DjmLS01MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
            assertEquals(build[1], SharedPrefs.get("device_code"));
            assertEquals(ann.token, SharedPrefs.get("token"));
        }
    }
}
