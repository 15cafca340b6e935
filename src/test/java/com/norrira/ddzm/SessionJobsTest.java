/*
 * Drives the app's gesture-pattern, sign-out, push, update and help screens end to end under
 * Robolectric, against an ApiServer that setUp starts before each test and tearDown stops after
 * it. Each test logs a user in through the static AppHarness helpers, then opens activities and
 * simulates drawings, clicks and drawer picks. It checks dialog text, the next started activity,
 * and the user and pattern records kept by LSTO. Server-side effects such as token revocation,
 * pushes and published releases are read back from the server, and the ones that land later are
 * polled with waitFor.
 */
package com.norrira.ddzm;

import static com.norrira.ddzm.AppHarness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.baidu.android.pushservice.PushMessageReceiver;
import com.norrira.ddzm.ui.activity.AboutAppActivity;
import com.norrira.ddzm.ui.activity.LockPatternActivity;
import com.norrira.ddzm.ui.activity.LoginActivity;
import com.norrira.ddzm.ui.activity.MyDevicesActivity;
import com.norrira.ddzm.ui.activity.PatternSettingActivity;
import com.norrira.ddzm.ui.activity.UseHelpActivity;
import com.norrira.ddzm.utils.app.GlobalParameter;
import com.norrira.ddzm.utils.db.LSTO;
import com.norrira.ddzm.utils.info.PatternInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;

import standin.ApiServer;

/** Jobs 6-10 (gesture pattern), 13-17 (log out, push sign-out and registration, update, help/about). */
@RunWith(RobolectricTestRunner.class)
public class SessionJobsTest {
    /**
     * The same phone number and password serve every test, each against the server its own setUp
     * started.
     */
    private static final String PHONE = "13700000001", PW = "secret1";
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
     * The mode extra ("create" or "verify" here) and the from extra decide what the screen does
     * and where it leads. For example, create from login goes on to MyDevicesActivity in job6, and
     * verify from startup does the same after a correct drawing in job7.
     */
    private static Intent patternIntent(String mode, String from) {
        return new Intent(RuntimeEnvironment.getApplication(), LockPatternActivity.class)
                .putExtra(LockPatternActivity.INTENT_MODE, mode).putExtra(LockPatternActivity.INTENT_FROM, from);
    }

    /**
     * Looks the pattern up in LSTO on every call, keyed by GlobalParameter.userInfo.userId, so it
     * needs a logged-in user and reflects whatever the activity has saved so far.
     */
    private static PatternInfo pattern() {
        return LSTO.getInstance().getUserPattern(GlobalParameter.userInfo.userId);
    }

    @Test
    public void job6_setThePatternAfterLogin() throws Exception {
        loginUser(server, PHONE, PW, "");
        // Cleared so the later assertion shows that finishing pattern creation marks the stored
        // user as logged in again.
        GlobalParameter.userInfo.userLoginState = false;
        LockPatternActivity a = open(LockPatternActivity.class, patternIntent("create", "from login"));
        // Three points are too few: the point-size dialog appears and must be dismissed with ok
        // before drawing again.
        draw(a, "012");
        assertEquals(a.getString(R.string.cn_lpa_point_size), dialogMessage());
        ok();
        // A valid pattern is drawn twice, once to enter it and once to confirm it.
        draw(a, "0124");
        draw(a, "0124");
        assertEquals(a.getString(R.string.cn_lpa_set_success_text), dialogMessage());
        // The pattern is stored but only enabled once the success dialog is confirmed, not while
        // it is shown.
        assertFalse(pattern().patternEnable);
        ok();
        assertEquals("0124", pattern().patternStr);
        assertTrue(pattern().patternEnable);
        assertTrue(LSTO.getInstance().getUserInfo().userLoginState);
        // Coming from login, a newly created pattern leads on to the lock list.
        nextIntent(a, MyDevicesActivity.class);
    }

    @Test
    public void job7_unlockTheAppWithThePatternAtStart() throws Exception {
        loginUser(server, PHONE, PW, "0148");
        LockPatternActivity a = open(LockPatternActivity.class, patternIntent("verify", "from startup"));
        // One miss leaves two tries, so three misses in all end the session; the correct drawing
        // that follows opens the lock list.
        draw(a, "0147");
        assertEquals(a.getString(R.string.cn_lpa_left2times), text(a, R.id.lockpatternTipMsg));
        draw(a, "0148");
        nextIntent(a, MyDevicesActivity.class);

        // A fresh verify screen counts from three again, since the correct drawing above ended the
        // earlier count.
        LockPatternActivity b = open(LockPatternActivity.class, patternIntent("verify", "from startup"));
        draw(b, "0147");
        draw(b, "0147");
        assertEquals(b.getString(R.string.cn_lpa_left1times), text(b, R.id.lockpatternTipMsg));
        // After two misses the screen stays open with one try left and starts nothing.
        assertNull(shadowOf(b).getNextStartedActivity());
        // The failure count outlives the activity: b's two misses plus this one make three. That
        // sends the user to login, clears the login flag and turns the pattern off.
        LockPatternActivity c = open(LockPatternActivity.class, patternIntent("verify", "from startup"));
        draw(c, "0147");
        nextIntent(c, LoginActivity.class);
        assertFalse(LSTO.getInstance().getUserInfo().userLoginState);
        assertFalse(pattern().patternEnable);
    }

    @Test
    public void jobs8and13_switchAccountOrLogOut() throws Exception {
        // Other account on the verify screen signs out both locally and on the server; the server
        // drops the token only later, hence the polling.
        String token = loginUser(server, PHONE, PW, "0148");
        LockPatternActivity a = open(LockPatternActivity.class, patternIntent("verify", "from startup"));
        click(a, R.id.otherAccount);
        nextIntent(a, LoginActivity.class);
        assertFalse(LSTO.getInstance().getUserInfo().userLoginState);
        waitFor(() -> server.userIdForToken(token) == null);

        // With no pattern set, the drawer's exit item logs out from the lock list, finishes that
        // screen and revokes the new token.
        String token2 = loginUser(server, PHONE, PW, "");
        MyDevicesActivity main = open(MyDevicesActivity.class, new Intent());
        drawer(main, R.id.nav_exit);
        nextIntent(main, LoginActivity.class);
        assertTrue(main.isFinishing());
        assertFalse(LSTO.getInstance().getUserInfo().userLoginState);
        waitFor(() -> server.userIdForToken(token2) == null);
    }

    @Test
    public void job9_turnThePatternOffAndOn() throws Exception {
        loginUser(server, PHONE, PW, "0148");
        PatternSettingActivity settings = open(PatternSettingActivity.class, new Intent());
        // With a pattern on, the switch opens a verify screen whose correct drawing turns the
        // pattern off.
        click(settings, R.id.pattern_setting_switch);
        LockPatternActivity cancel = next(settings, LockPatternActivity.class);
        draw(cancel, "0147");
        // A wrong drawing only shows the failure dialog and leaves the pattern enabled.
        assertEquals(cancel.getString(R.string.cn_lpa_verify_fail_text), dialogMessage());
        ok();
        assertTrue(pattern().patternEnable);
        draw(cancel, "0148");
        // The right drawing disables the pattern as soon as the dialog shows, but the screen
        // finishes only after ok.
        assertEquals(cancel.getString(R.string.cn_lpa_cancel_text), dialogMessage());
        assertFalse(pattern().patternEnable);
        assertFalse(cancel.isFinishing());
        ok();
        assertTrue(cancel.isFinishing());

        // Reopened with the pattern off, the modify entry is hidden and the same switch now opens
        // a create screen.
        settings = open(PatternSettingActivity.class, new Intent());
        assertEquals(View.INVISIBLE, settings.findViewById(R.id.pattern_setting_modify).getVisibility());
        click(settings, R.id.pattern_setting_switch);
        LockPatternActivity create = next(settings, LockPatternActivity.class);
        // Drawn twice to confirm; ok then stores it, enables it and closes the screen.
        draw(create, "2468");
        draw(create, "2468");
        ok();
        assertTrue(create.isFinishing());
        assertTrue(pattern().patternEnable);
        assertEquals("2468", pattern().patternStr);
    }

    @Test
    public void job10_changeThePattern() throws Exception {
        loginUser(server, PHONE, PW, "0148");
        PatternSettingActivity settings = open(PatternSettingActivity.class, new Intent());
        // Modify first asks for the current pattern, then takes the new one twice on the same
        // screen.
        click(settings, R.id.pattern_setting_modify);
        LockPatternActivity a = next(settings, LockPatternActivity.class);
        draw(a, "8410");
        assertEquals(a.getString(R.string.cn_lpa_verify_fail_text), dialogMessage());
        ok();
        draw(a, "0148");
        assertEquals(a.getString(R.string.cn_lpa_verify_success_text), dialogMessage());
        ok();
        draw(a, "3456");
        draw(a, "3456");
        ok();
        assertTrue(a.isFinishing());
        assertEquals("3456", pattern().patternStr);
        assertTrue(pattern().patternEnable);
    }

    @Test
    public void jobs14and15_pushRegistrationAndSignOutFromAnotherPhone() throws Exception {
        // setPushSender collects each outgoing push as a channel and message pair, so the test can
        // check its target and replay it to the app.
        final List<String[]> pushes = new ArrayList<>();
        server.setPushSender((channel, message) -> pushes.add(new String[]{channel, message}));
        // a first login on this phone: the push channel reaches the server once the lock list shows
        register(server, PHONE, PW, "a@example.com");
        // Logged in through the real login screen rather than loginUser, so the app itself
        // supplies its push channel; setPatternAndOpenLocks sets a pattern and lands on the lock
        // list.
        LoginActivity first = open(LoginActivity.class, new Intent());
        login(first, PHONE, PW);
        MyDevicesActivity main = setPatternAndOpenLocks(open(LockPatternActivity.class, started(first, LockPatternActivity.class)));
        // Both are kept before the sign-out: the token, to check that it is revoked, and this
        // phone's channel, which the push must target.
        String token = GlobalParameter.userInfo.userToken, channel = GlobalParameter.userInfo.bcpChannel;

        // the same account logs in on another phone, confirmed by a code: the server pushes to this phone
        JSONObject other = post("0.2/users/login", new JSONObject().put("phone", PHONE).put("password", PW)
                .put("bcp_channel", "other-phone"), null);
        post("0.2/codes/sms/send", new JSONObject().put("phone", PHONE).put("type", 3), null);
        post("0.2/users/phone/verify", new JSONObject().put("userid", other.getString("userid")).put("type", 1)
                .put("code", server.lastCode(PHONE)).put("bcp_channel", "other-phone"), null);
        // Exactly one push goes out, addressed to this phone's channel rather than to the other
        // phone's.
        assertEquals(1, pushes.size());
        assertEquals(channel, pushes.get(0)[0]);

        Context app = RuntimeEnvironment.getApplication();
        Intent push = new Intent(PushMessageReceiver.ACTION_MESSAGE).setPackage(app.getPackageName());
        // The broadcast is limited to the app's package. An unrelated message leaves the user
        // logged in, so the sign-out below comes only from the server's push.
        app.sendBroadcast(push.putExtra(PushMessageReceiver.EXTRA_MESSAGE, "{\"action\":7}"));
        settle(100);
        assertTrue(LSTO.getInstance().getUserInfo().userLoginState);
        // putExtra replaces the earlier message on the same intent. The server's push moves the
        // lock list to login with the other-device dialog, and the old token is then revoked.
        app.sendBroadcast(push.putExtra(PushMessageReceiver.EXTRA_MESSAGE, pushes.get(0)[1]));
        settle(100);
        LoginActivity login = next(main, LoginActivity.class);
        assertFalse(LSTO.getInstance().getUserInfo().userLoginState);
        assertEquals(login.getString(R.string.third_other_device_login), dialogMessage());
        waitFor(() -> server.userIdForToken(token) == null);
    }

    @Test
    public void job16_checkForAnUpdateAndDownloadIt() throws Exception {
        loginUser(server, PHONE, PW, "");
        MyDevicesActivity main = open(MyDevicesActivity.class, new Intent());
        String pkg = main.getPackageName();
        // Publishing at the current version code makes the check report the app as up to date; the
        // release one code higher triggers the update dialog.
        int current = GlobalParameter.appVersionInfo.appInfoCurrentVCode;
        server.publishRelease(pkg, current, "1.0", "this one", new byte[]{1});
        drawer(main, R.id.nav_update);
        waitFor(() -> main.getString(R.string.cn_mda_is_new_version).equals(dialogMessage()));
        ok();
        // A release at current + 1 counts as newer; its name and description are joined by a
        // newline in the dialog.
        server.publishRelease(pkg, current + 1, "2.0", "fixes the lock list", new byte[]{1, 2, 3});
        drawer(main, R.id.nav_update);
        waitFor(() -> "2.0\nfixes the lock list".equals(dialogMessage()));
        ok();
        // Confirming the update toasts and queues exactly one DownloadManager request for the
        // server's download path of this package.
        assertEquals(main.getString(R.string.cn_mda_update_download), toast());
        ShadowDownloadManager dm = shadowOf((DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, dm.getRequestCount());
        assertEquals("http://localhost:" + server.getPort() + "/android/" + pkg + "/download",
                shadowOf(dm.getRequest(0)).getUri().toString());
    }

    @Test
    public void job17_readHelpAndAbout() throws Exception {
        loginUser(server, PHONE, PW, "");
        MyDevicesActivity main = open(MyDevicesActivity.class, new Intent());
        // Help only has to show some text, while About must include the current version string.
        drawer(main, R.id.nav_help);
        Activity help = next(main, UseHelpActivity.class);
        assertFalse(screen(help).isEmpty());
        drawer(main, R.id.nav_about);
        Activity about = next(main, AboutAppActivity.class);
        assertTrue(text(about, R.id.about_app_version).contains(GlobalParameter.appVersionInfo.appInfoCurrentVersion));
    }
}
