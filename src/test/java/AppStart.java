import static com.norrira.ddzm.AppHarness.loginUser;
import static com.norrira.ddzm.AppHarness.open;
import static com.norrira.ddzm.AppHarness.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.norrira.ddzm.AppHarness;
import com.norrira.ddzm.DDZMApplication;
import com.norrira.ddzm.R;
import com.norrira.ddzm.ui.activity.LockPatternActivity;
import com.norrira.ddzm.ui.activity.LoginActivity;
import com.norrira.ddzm.ui.activity.MyDevicesActivity;
import com.norrira.ddzm.utils.app.GlobalParameter;
import com.norrira.stcontrol.LockLink;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ApiServer;
import standin.lock.LockStandIn;

/**
 * Job 0, and the app's start command (README): Robolectric starts the manifest's launcher activity with the
 * API stand-in on loopback and a lock stand-in in range, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    private ApiServer server;
    private final DDZMApplication app = (DDZMApplication) RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        server = AppHarness.startServer();
        new LockLink(app, new LockStandIn("C0:FF:EE:00:00:01", "Door", 12));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Starts the manifest's launcher activity as the home screen would. */
    private Activity launch() throws Exception {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return open(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
    }

    @Test
    public void launcherShowsLoginAndALoggedInUserIsSentOn() throws Exception {
        Activity login = launch();
        System.out.println("---- " + login.getClass().getSimpleName() + " shows:\n" + screen(login) + "\n----");
        assertTrue(login instanceof LoginActivity);
        assertNotNull(GlobalParameter.userInfo.mWxApi);
        assertEquals("V " + GlobalParameter.appVersionInfo.appInfoCurrentVersion, AppHarness.text(login, R.id.version_name));
        assertTrue(screen(login).contains(login.getString(R.string.login_register)));

        // logged in with a pattern, the app restarts: the pattern is asked for "from startup"
        loginUser(server, "13900000001", "secret1", "0148");
        app.onCreate();
        Activity first = launch();
        assertTrue(first.isFinishing());
        Intent verify = AppHarness.nextIntent(first, LockPatternActivity.class);
        assertEquals(LockPatternActivity.INTENT_MODE_VERIFY, verify.getStringExtra(LockPatternActivity.INTENT_MODE));
        assertEquals(LockPatternActivity.INTENT_FROM_STARTUP, verify.getStringExtra(LockPatternActivity.INTENT_FROM));
        Activity pattern = open(LockPatternActivity.class, verify);
        assertEquals(View.VISIBLE, pattern.findViewById(R.id.otherAccount).getVisibility());

        // logged in without a pattern: straight to the lock list
        loginUser(server, "13900000001", "secret1", "");
        app.onCreate();
        AppHarness.nextIntent(launch(), MyDevicesActivity.class);
    }
}
