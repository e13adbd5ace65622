package com.dj.djmhome.accounts;

import static com.dj.djmhome.TestSupport.lastToast;
import static com.dj.djmhome.TestSupport.next;
import static com.dj.djmhome.TestSupport.waitFor;
import static com.dj.djmhome.accounts.LoginTest.PHONE;
import static com.dj.djmhome.accounts.LoginTest.logIn;
import static com.dj.djmhome.accounts.LoginTest.open;
import static com.dj.djmhome.accounts.LoginTest.requestCode;
import static com.dj.djmhome.accounts.LoginTest.text;
import static com.dj.djmhome.accounts.LoginTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.dj.djmhome.R;
import com.dj.djmhome.pickerview.datePicker.WheelView;
import com.dj.djmhome.stub.BackendServer;
import com.dj.djmhome.ui.choose.DeviceChooseActivity;
import com.dj.djmhome.ui.login.LoginActivity;
import com.dj.djmhome.ui.login.RegistActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.LocalDate;

import util.SharedPrefs;

/** Registration as the login opens it for an unknown phone, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RegistTest {

    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = BackendServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The registration screen as the login opens it, for the e-mail address. */
    static RegistActivity openFor(String email) {
        // These are the extras the login passes for an unknown e-mail address, as the e-mail login
        // test checks: the address, with empty phone and code.
        Intent intent = new Intent().putExtra("phone", "").putExtra("code", "").putExtra("email", email);
        return Robolectric.buildActivity(RegistActivity.class, intent).setup().get();
    }

    static void confirm(RegistActivity r) {
        r.findViewById(R.id.djm_regist_tv_confirm).performClick();
    }

    /**
     * findViewById infers its return type, so the caller gets a WheelView without a cast.
     */
    static WheelView wheel(RegistActivity r, int id) {
        return r.findViewById(id);
    }

    @Test
    @Config(qualifiers = "zh")
    public void unknownPhoneRegistersAndOpensHome() throws Exception {
        // Full path from the login screen: the unknown phone logs in with a valid code, and
        // registration opens with that code passed on.
        final LoginActivity login = open();
        String code = requestCode(login, server, PHONE);
        type(login, R.id.djm_login_et_password, code);
        logIn(login);
        waitFor(login::isFinishing);
        final RegistActivity r = next(login);
        assertEquals(code, r.getIntent().getStringExtra("code"));

        assertEquals("1/3", text(r, R.id.djm_regist_tv_page));
        type(r, R.id.djm_regist_et_name, "Cat");
        confirm(r);
        assertEquals("2/3", text(r, R.id.djm_regist_tv_page));
        r.findViewById(R.id.djm_regist_cb_sex_man).performClick();
        confirm(r);
        assertEquals("3/3", text(r, R.id.djm_regist_tv_page));
        // Wheel indexes are zero-based from the first item. Year index 90 from 1900 gives 1990,
        // month index 2 gives March, and day index 6 gives the 7th. Hence "1990-3-7", with no zero
        // padding.
        wheel(r, R.id.wv_year).setCurrentItem(1990 - 1900);
        wheel(r, R.id.wv_month).setCurrentItem(2);
        wheel(r, R.id.wv_day).setCurrentItem(6);
        confirm(r);
        waitFor(r::isFinishing);

        BackendServer.Account cat = server.accounts.get(PHONE);
        assertEquals("Cat", cat.nickName);
        assertEquals("0", cat.sex);
        assertEquals("1990-3-7", cat.birthday);
        assertEquals(cat.token, SharedPrefs.get("token"));
        assertEquals("Cat", SharedPrefs.get("client_name"));
        assertEquals("1990-3-7", SharedPrefs.get("client_birthday"));
        assertEquals("0", SharedPrefs.get("client_sex"));
        // Success shows a toast, then hands over to the device chooser.
        assertEquals(r.getString(R.string.login_was_successful), lastToast());
        assertTrue(next(r) instanceof DeviceChooseActivity);
    }

    @Test
    public void nicknameIsRequiredAndAtMostTwentyCharacters() {
        RegistActivity r = openFor("new@example.com");
        // A name of spaces only counts as empty, so the screen stays on page 1.
        type(r, R.id.djm_regist_et_name, "   ");
        confirm(r);
        assertEquals(r.getString(R.string.Nickname_cannot_be_empty), lastToast());
        assertEquals("1/3", text(r, R.id.djm_regist_tv_page));
        // Twenty-six letters are typed, and the field keeps only the first twenty.
        type(r, R.id.djm_regist_et_name, "abcdefghijklmnopqrstuvwxyz");
        assertEquals("abcdefghijklmnopqrst", text(r, R.id.djm_regist_et_name));
    }

    @Test
    public void backStepsThroughThePagesToTheLogin() {
        RegistActivity r = openFor("new@example.com");
        type(r, R.id.djm_regist_et_name, "Cat");
        confirm(r);
        confirm(r);
        assertEquals("3/3", text(r, R.id.djm_regist_tv_page));
        // The return button and system back each step back one page. Only return on page 1
        // finishes the screen and starts the login again.
        r.findViewById(R.id.djm_regist_tv_return).performClick();
        assertEquals("2/3", text(r, R.id.djm_regist_tv_page));
        r.onBackPressed();
        assertEquals("1/3", text(r, R.id.djm_regist_tv_page));
        assertFalse(r.isFinishing());
        r.findViewById(R.id.djm_regist_tv_return).performClick();
        assertTrue(r.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(r).getNextStartedActivity().getComponent().getClassName());
    }

    /** The wheels are turned to tomorrow; what is registered is today at the latest (sex untouched: female). */
    @Test
    public void birthdayCannotBeAfterToday() throws Exception {
        final RegistActivity r = openFor("new@example.com");
        type(r, R.id.djm_regist_et_name, "Cat");
        confirm(r);
        confirm(r);
        // Each wheel is turned by the same index rule used in unknownPhoneRegistersAndOpensHome:
        // year minus 1900, month and day minus 1.
        LocalDate tomorrow = LocalDate.now().plusDays(1);
        wheel(r, R.id.wv_year).setCurrentItem(tomorrow.getYear() - 1900);
        wheel(r, R.id.wv_month).setCurrentItem(tomorrow.getMonthValue() - 1);
        wheel(r, R.id.wv_day).setCurrentItem(tomorrow.getDayOfMonth() - 1);
        confirm(r);
        waitFor(r::isFinishing);
        // An account registered from an e-mail is keyed by the address.
        BackendServer.Account cat = server.accounts.get("new@example.com");
        // The birthday is "y-m-d" without padding, so each part is parsed as an int to compare it
        // with today.
        String[] ymd = cat.birthday.split("-");
        LocalDate born = LocalDate.of(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]), Integer.parseInt(ymd[2]));
        assertFalse(cat.birthday, born.isAfter(LocalDate.now()));
        // Sex was never chosen, so the default "1" is sent.
        assertEquals("1", cat.sex);
    }
}
