/*
 * Drives the app's account screens under Robolectric against an ApiServer started for each test,
 * using AppHarness helpers to open activities, type, click, wait and follow started intents. Each
 * test covers one flow: password login and logout, confirming a login from a new phone, WeChat
 * login then the bind-phone prompt, registration, password recovery, re-binding the phone number
 * and changing the password. Besides the on-screen errors and dialogs, tests ask the server
 * directly through loginCode, lastCode and userIdForToken, so they see whether an account, phone
 * or password change really took effect.
 */
package com.norrira.ddzm;

import static com.norrira.ddzm.AppHarness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.norrira.ddzm.ui.activity.BindPhoneActivity;
import com.norrira.ddzm.ui.activity.LockPatternActivity;
import com.norrira.ddzm.ui.activity.LoginActivity;
import com.norrira.ddzm.ui.activity.LoginVerifyActivity;
import com.norrira.ddzm.ui.activity.ModifyPWActivity;
import com.norrira.ddzm.ui.activity.MyDevicesActivity;
import com.norrira.ddzm.ui.activity.RegisterActivity;
import com.norrira.ddzm.ui.activity.ResetPasswordActivity;
import com.norrira.ddzm.ui.activity.UserForgetPasswordActivity;
import com.norrira.ddzm.utils.app.GlobalParameter;
import com.norrira.ddzm.utils.db.LSTO;
import com.norrira.ddzm.wxapi.WXEntryActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ApiServer;

/** Jobs 1-5, 11 and 12: log in, confirm a new phone, WeChat, register, reset, re-bind the phone, change the password. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    private static final String PHONE = "13800000001", PW = "secret1";
    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        server = startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Logs in straight through the API without channel values and returns only the reply code, so
     * tests can check which password and phone number the server now accepts.
     */
    private static int loginCode(String phone, String pw) throws Exception {
        return post("0.2/users/login", new JSONObject().put("phone", phone).put("password", pw), null).getInt("code");
    }

    @Test
    public void job1_logInWithPhoneAndPassword() throws Exception {
        register(server, PHONE, PW, "a@example.com");
        LoginActivity a = open(LoginActivity.class, new Intent());
        // An empty password is caught on screen with a field error before any request.
        login(a, PHONE, "");
        assertEquals(a.getString(R.string.ra_register_password), error(a, R.id.password));
        login(a, PHONE, "wrong-password");
        // The server's message appears on the sign-in button and no activity starts.
        waitFor(() -> text(a, R.id.email_sign_in_button).equals("wrong password"));
        assertNull(shadowOf(a).getNextStartedActivity());
        settle(3100);
        login(a, PHONE, PW);
        // Success opens LockPatternActivity in "create" mode marked as coming from login, and
        // saves the phone and a token the server knows.
        Intent next = started(a, LockPatternActivity.class);
        assertEquals("create", next.getStringExtra("mode"));
        assertEquals("from login", next.getStringExtra("from"));
        assertEquals(PHONE, LSTO.getInstance().getUserInfo().phone);
        assertTrue(server.userIdForToken(LSTO.getInstance().getUserInfo().userToken) != null);

        // logged out from the drawer, the same phone logs in again without a code
        MyDevicesActivity main = setPatternAndOpenLocks(open(LockPatternActivity.class, next));
        drawer(main, R.id.nav_exit);
        LoginActivity again = next(main, LoginActivity.class);
        login(again, PHONE, PW);
        started(again, LockPatternActivity.class);
    }

    @Test
    public void job2_confirmALoginOnANewPhoneWithACode() throws Exception {
        register(server, PHONE, PW, "a@example.com");
        // This API login with channel "first-phone" comes first, so the app's own login below is
        // treated as from a new phone and opens LoginVerifyActivity.
        post("0.2/users/login", new JSONObject().put("phone", PHONE).put("password", PW).put("bcp_channel", "first-phone"), null);
        LoginActivity login = open(LoginActivity.class, new Intent());
        login(login, PHONE, PW);
        LoginVerifyActivity a = open(LoginVerifyActivity.class, started(login, LoginVerifyActivity.class));
        click(a, R.id.acquire_button);
        waitFor(() -> text(a, R.id.acquire_button).endsWith("s")); // the countdown: the new code is sent
        // Submitting with no code shows a field error.
        click(a, R.id.submit_button);
        assertEquals(a.getString(R.string.ra_register_verification), error(a, R.id.verification));
        type(a, R.id.verification, server.lastCode(PHONE));
        click(a, R.id.submit_button);
        started(a, LockPatternActivity.class);
        assertTrue(server.userIdForToken(GlobalParameter.userInfo.userToken) != null);
    }

    @Test
    public void job3_logInWithWeChatThenBindAPhone() throws Exception {
        LoginActivity login = open(LoginActivity.class, new Intent());
        // With the network off the WeChat button only shows a dialog; once it is back on, a toast
        // appears and WXEntryActivity is started about a second later.
        network(false);
        click(login, R.id.weixin_button);
        assertEquals(login.getString(R.string.network_inavailable), dialogMessage());
        ok();
        network(true);
        click(login, R.id.weixin_button);
        assertEquals(login.getString(R.string.third_party_login), toast());
        settle(1100);
        Intent wx = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WXEntryActivity.class.getName(), wx.getComponent().getClassName());
        // WXEntryActivity finishes as soon as it opens; the login screen then starts
        // LockPatternActivity for a user of type 1 with a token the server knows.
        assertTrue(open(WXEntryActivity.class, wx).isFinishing());
        LockPatternActivity pattern = open(LockPatternActivity.class, started(login, LockPatternActivity.class));
        assertEquals(1, GlobalParameter.userInfo.mUserType);
        assertTrue(server.userIdForToken(GlobalParameter.userInfo.userToken) != null);
        MyDevicesActivity main = setPatternAndOpenLocks(pattern);
        // After the pattern is set, the main screen asks the third-party user to bind a phone, and
        // confirming leads to BindPhoneActivity.
        assertEquals(main.getString(R.string.cn_mda_3rd_bind_phone_info), dialogMessage());
        ok();
        nextIntent(main, BindPhoneActivity.class);
    }

    @Test
    public void job4_registerThenBeLoggedIn() throws Exception {
        LoginActivity login = open(LoginActivity.class, new Intent());
        click(login, R.id.register_button);
        RegisterActivity a = next(login, RegisterActivity.class);
        type(a, R.id.phone, PHONE);
        click(a, R.id.acquire_button);
        // lastCode stays null until the server has sent the code.
        waitFor(() -> server.lastCode(PHONE) != null);
        type(a, R.id.verification, server.lastCode(PHONE));
        type(a, R.id.register_email, "a@example.com");
        type(a, R.id.register_password, PW);
        type(a, R.id.register_again, PW + "x");
        click(a, R.id.register_button);
        // A mismatched confirmation is caught on screen, and NO_ACCOUNT from the server shows
        // nothing was registered.
        assertEquals(a.getString(R.string.ra_error_invalid_registeRagain), error(a, R.id.register_again));
        assertEquals(ApiServer.NO_ACCOUNT, loginCode(PHONE, PW));
        type(a, R.id.register_again, PW);
        // Uses "000000", or "000001" when "000000" is the real code, so the code typed is always
        // wrong.
        type(a, R.id.verification, "000000".equals(server.lastCode(PHONE)) ? "000001" : "000000");
        click(a, R.id.register_button);
        waitFor(() -> text(a, R.id.register_button).equals("wrong verification code"));
        settle(4100);
        type(a, R.id.verification, server.lastCode(PHONE));
        click(a, R.id.register_button);
        // After the success dialog is confirmed the screen finishes, and the login screen that
        // opened it starts LockPatternActivity with the new phone saved.
        waitFor(() -> a.getString(R.string.ra_action_register_success).equals(dialogMessage()));
        ok();
        assertTrue(a.isFinishing());
        started(login, LockPatternActivity.class);
        assertEquals(PHONE, GlobalParameter.userInfo.phone);
    }

    @Test
    public void job5_recoverAForgottenPassword() throws Exception {
        register(server, PHONE, PW, "a@example.com");
        LoginActivity login = open(LoginActivity.class, new Intent());
        click(login, R.id.forgot_password_button);
        UserForgetPasswordActivity forget = next(login, UserForgetPasswordActivity.class);
        // Pressing next with no phone shows a field error.
        click(forget, R.id.next_button);
        assertEquals(forget.getString(R.string.cn_verify_phnum_input), error(forget, R.id.phone));
        type(forget, R.id.phone, PHONE);
        click(forget, R.id.next_button);
        // A known phone opens ResetPasswordActivity, finishes the forget screen and shows the
        // account's email.
        ResetPasswordActivity a = open(ResetPasswordActivity.class, started(forget, ResetPasswordActivity.class));
        assertTrue(forget.isFinishing());
        assertTrue(screen(a).contains("a@example.com"));
        click(a, R.id.acquire_button);
        waitFor(() -> text(a, R.id.acquire_button).endsWith("s")); // the countdown: the new code is sent
        type(a, R.id.reset_code, server.lastCode(PHONE));
        type(a, R.id.reset_password, "newsecret");
        // The last letter differs only in case, which counts as a mismatch; the server still takes
        // the old password afterwards.
        type(a, R.id.reset_password_again, "newsecreT");
        click(a, R.id.reset_submit);
        assertEquals(a.getString(R.string.rpa_password_not_match), error(a, R.id.reset_password_again));
        assertEquals(0, loginCode(PHONE, PW));
        type(a, R.id.reset_password_again, "newsecret");
        click(a, R.id.reset_submit);
        waitFor(() -> a.getString(R.string.rpa_reset_success).equals(dialogMessage()));
        ok();
        assertTrue(a.isFinishing());
        // After the reset only the new password is accepted, and the old one gets WRONG_PASSWORD.
        assertEquals(0, loginCode(PHONE, "newsecret"));
        assertEquals(ApiServer.WRONG_PASSWORD, loginCode(PHONE, PW));
    }

    @Test
    public void job11_rebindThePhoneNumber() throws Exception {
        loginUser(server, PHONE, PW, "");
        BindPhoneActivity a = open(BindPhoneActivity.class, new Intent());
        assertTrue(screen(a).contains(PHONE));
        type(a, R.id.rebindNewPhone, "13800000002");
        click(a, R.id.acquire_button);
        waitFor(() -> server.lastCode("13800000002") != null);
        // Submitting before the code is typed shows a field error.
        click(a, R.id.bind_submit);
        assertEquals(a.getString(R.string.cn_input_verify_password), error(a, R.id.rebindVerifyCode));
        type(a, R.id.rebindVerifyCode, server.lastCode("13800000002"));
        click(a, R.id.bind_submit);
        waitFor(() -> a.getString(R.string.cn_btn_rebind_success).equals(dialogMessage()));
        // The screen stays open until the success dialog is confirmed.
        assertFalse(a.isFinishing());
        ok();
        assertTrue(a.isFinishing());
        // After re-binding, the saved phone is the new number, which logs in with the same
        // password, while the old number has no account.
        assertEquals("13800000002", LSTO.getInstance().getUserInfo().phone);
        assertEquals(0, loginCode("13800000002", PW));
        assertEquals(ApiServer.NO_ACCOUNT, loginCode(PHONE, PW));
    }

    @Test
    public void job12_changeThePassword() throws Exception {
        loginUser(server, PHONE, PW, "");
        ModifyPWActivity a = open(ModifyPWActivity.class, new Intent());
        type(a, R.id.modify_pw_old, PW);
        type(a, R.id.modify_pw_new, "newsecret");
        type(a, R.id.modify_pw_verify, "newsecreT");
        click(a, R.id.modify_pw_submit);
        // A confirmation differing only in case is refused with a field error, and the server
        // still takes the old password.
        assertEquals(a.getString(R.string.bpa_input_pw), error(a, R.id.modify_pw_verify));
        assertEquals(0, loginCode(PHONE, PW));
        type(a, R.id.modify_pw_verify, "newsecret");
        click(a, R.id.modify_pw_submit);
        waitFor(() -> a.getString(R.string.bpa_modify_pw_success).equals(dialogMessage()));
        ok();
        assertTrue(a.isFinishing());
        assertEquals(0, loginCode(PHONE, "newsecret"));
        // The old password is refused; only a non-zero code is required, not a particular one.
        assertFalse(loginCode(PHONE, PW) == 0);
    }
}
