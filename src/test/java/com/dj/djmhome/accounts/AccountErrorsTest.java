package com.dj.djmhome.accounts;

import static com.dj.djmhome.TestSupport.lastToast;
import static com.dj.djmhome.TestSupport.waitForToast;
import static com.dj.djmhome.accounts.LoginTest.PHONE;
import static com.dj.djmhome.accounts.LoginTest.logIn;
import static com.dj.djmhome.accounts.LoginTest.open;
import static com.dj.djmhome.accounts.LoginTest.requestCode;
import static com.dj.djmhome.accounts.LoginTest.type;
import static com.dj.djmhome.accounts.RegistTest.confirm;
import static com.dj.djmhome.accounts.RegistTest.openFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.dj.djmhome.R;
import com.dj.djmhome.TestSupport;
import com.dj.djmhome.stub.BackendServer;
import com.dj.djmhome.ui.login.LoginActivity;
import com.dj.djmhome.ui.login.RegistActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** What the login and registration show when the request fails. Phone mode (Chinese). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh")
public class AccountErrorsTest {

    private BackendServer server;
    /**
     * Set to false by serverDown, which stops the server itself, so that tearDown does not stop it
     * a second time.
     */
    private boolean running = true;

    @Before
    public void setUp() throws Exception {
        server = BackendServer.start();
    }

    @After
    public void tearDown() {
        if (running) server.stop();
    }

    /** Registration of "Cat" up to the last page, then submitted. */
    private static RegistActivity register(String email) {
        // The three confirms pass pages 1/3 and 2/3, and the third one submits the registration
        // with the default sex and birthday.
        RegistActivity r = openFor(email);
        type(r, R.id.djm_regist_et_name, "Cat");
        confirm(r);
        confirm(r);
        confirm(r);
        return r;
    }

    @Test
    public void noNetwork() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        LoginActivity a = open();
        String toast = a.getString(R.string.No_network_connection_please_check);
        type(a, R.id.djm_login_et_phone, PHONE);
        a.findViewById(R.id.djm_login_tv_get_password).performClick();
        assertEquals(toast, lastToast());
        type(a, R.id.djm_login_et_password, "123456");
        logIn(a);
        assertEquals(toast, lastToast());
        assertTrue(server.calls.isEmpty());
    }

    @Test
    public void serverDown() throws Exception {
        // The stopped server's address is kept and set as djm.server, so requests go to a port
        // where nothing listens.
        String url = server.baseUrl;
        server.stop();
        running = false;
        // The property is cleared in finally so that it does not outlive this test.
        System.setProperty("djm.server", url);
        try {
            LoginActivity a = open();
            String toast = a.getString(R.string.djm_renew_server_exception);
            type(a, R.id.djm_login_et_phone, PHONE);
            a.findViewById(R.id.djm_login_tv_get_password).performClick();
            waitForToast(toast);
            // Clickable again means the countdown did not start after the failed request.
            assertTrue(a.findViewById(R.id.djm_login_tv_get_password).isClickable());
            type(a, R.id.djm_login_et_password, "123456");
            // waitForToast compares against the latest toast, so the identical toast from the step
            // before would satisfy the wait at once without this reset.
            ShadowToast.reset();
            logIn(a);
            waitForToast(toast);
            assertFalse(a.isFinishing());
            ShadowToast.reset();
            RegistActivity r = register("new@example.com");
            waitForToast(toast);
            assertFalse(r.isFinishing());
        } finally {
            System.clearProperty("djm.server");
        }
    }

    @Test
    public void unreadableReply() throws Exception {
        // All three endpoints answer with HTML instead of JSON, so the app's parsing of each reply
        // fails.
        for (String path : new String[]{"/ldm/api/getVerifyCode", "/ldm/api/emp/login", "/ldm/api/emp/register"}) {
            server.rawReplies.put(path, "<html>busy</html>");
        }
        LoginActivity a = open();
        String toast = a.getString(R.string.Data_analysis_failure);
        type(a, R.id.djm_login_et_phone, PHONE);
        a.findViewById(R.id.djm_login_tv_get_password).performClick();
        waitForToast(toast);
        assertTrue(a.findViewById(R.id.djm_login_tv_get_password).isClickable());
        type(a, R.id.djm_login_et_password, "123456");
        ShadowToast.reset();
        logIn(a);
        waitForToast(toast);
        assertFalse(a.isFinishing());
        ShadowToast.reset();
        RegistActivity r = register("new@example.com");
        waitForToast(toast);
        assertFalse(r.isFinishing());
    }

    @Test
    public void requestsThatTimeOutSaySo() throws Exception {
        // try-with-resources closes the silent server and restores djm.server even if an assertion
        // fails.
        try (AutoCloseable silent = TestSupport.silentServer()) {
            LoginActivity a = open();
            type(a, R.id.djm_login_et_phone, PHONE);
            a.findViewById(R.id.djm_login_tv_get_password).performClick();
            // Each wait sleeps through the 8 s timeout, so this test runs for at least 24 s.
            TestSupport.waitForTimeoutToast();
            assertTrue(a.findViewById(R.id.djm_login_tv_get_password).isClickable());
            type(a, R.id.djm_login_et_password, "123456");
            ShadowToast.reset();
            logIn(a);
            TestSupport.waitForTimeoutToast();
            assertFalse(a.isFinishing());
            ShadowToast.reset();
            RegistActivity r = register("new@example.com");
            TestSupport.waitForTimeoutToast();
            assertFalse(r.isFinishing());
        }
    }

    @Test
    public void serverCodesShownThroughTheFormatter() throws Exception {
        LoginActivity a = open();
        requestCode(a, server, PHONE);
        type(a, R.id.djm_login_et_password, "000000".equals(server.smsCodes.get(PHONE)) ? "111111" : "000000");
        logIn(a);
        waitForToast(a.getString(R.string.response_code_tips_VERIFICATIONERROR));
        assertFalse(a.isFinishing());

        // The address already has an account, so registering it again must be rejected with the
        // USRD tip.
        server.addAccount("old@example.com", "Old");
        RegistActivity r = register("old@example.com");
        waitForToast(r.getString(R.string.response_code_tips_USRD));
        assertFalse(r.isFinishing());
    }
}
