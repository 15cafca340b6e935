package com.norrira.ddzm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.MotionEvent;

import com.norrira.ddzm.ui.activity.LockPatternActivity;
import com.norrira.ddzm.ui.activity.MyDevicesActivity;
import com.norrira.ddzm.ui.custom.LockPatternView;

import com.norrira.ddzm.utils.app.GlobalParameter;
import com.norrira.ddzm.utils.app.ServerParameter;
import com.norrira.ddzm.utils.db.LSTO;
import com.norrira.ddzm.utils.info.PatternInfo;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.ApiServer;

/** What the job tests share: the stand-in API server, a logged-in user, driving and reading the screens. */
public final class AppHarness {
    private AppHarness() {
    }

    /** Starts the API stand-in on a free loopback port and points the app at it over plain HTTP. */
    public static ApiServer startServer() throws Exception {
        ApiServer server = new ApiServer(0).start();
        ServerParameter.API_BASE = "localhost:" + server.getPort();
        GlobalParameter.isDebugMode = true;
        return server;
    }

    /**
     * Runs the main looper, its clock going on 10 ms a step while the test waits 10 ms for replies,
     * until condition holds; fails after about 5 s.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (Boolean.TRUE.equals(condition.call())) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out waiting for the screen");
    }

    /** Lets the main looper (and its clock) run for about ms milliseconds, e.g. for a reply that changes nothing. */
    public static void settle(long ms) throws Exception {
        for (long i = 0; i < ms; i += 10, Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /** Takes the phone off (false) or back on (true) the network. */
    public static void network(boolean on) {
        ShadowConnectivityManager cm = shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE));
        cm.setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        cm.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, !on ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** POSTs a JSON body to the API stand-in (not through the app) and returns its reply. */
    public static JSONObject post(String path, JSONObject body, String token) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://" + ServerParameter.API_BASE + "/" + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        if (token != null) {
            c.setRequestProperty("user-token", token);
        }
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
            return new JSONObject(s.useDelimiter("\\A").next());
        }
    }

    /** Creates an account on the server (quick path, not through the screens). */
    public static void register(ApiServer server, String phone, String password, String email) throws Exception {
        post("0.2/codes/sms/send", new JSONObject().put("phone", phone).put("type", 0), null);
        JSONObject r = post("0.2/users/register", new JSONObject().put("phone", phone).put("email", email)
                .put("password", password).put("code", server.lastCode(phone)), null);
        if (r.getInt("code") != 0) {
            throw new AssertionError("register failed: " + r);
        }
    }

    /**
     * Registers the account if needed, logs it in on the server and stores it in the app as logged in
     * (quick path for jobs that start after login); pattern "" means none set. Returns the session token.
     */
    public static String loginUser(ApiServer server, String phone, String password, String pattern) throws Exception {
        JSONObject r = post("0.2/users/login", new JSONObject().put("phone", phone).put("password", password), null);
        if (r.getInt("code") == ApiServer.NO_ACCOUNT) {
            register(server, phone, password, phone + "@example.com");
            r = post("0.2/users/login", new JSONObject().put("phone", phone).put("password", password), null);
        }
        if (r.getInt("code") != 0) {
            throw new AssertionError("login failed: " + r);
        }
        GlobalParameter.userInfo.phone = phone;
        GlobalParameter.userInfo.userId = r.getString("userid");
        GlobalParameter.userInfo.userToken = r.getString("user_token");
        GlobalParameter.userInfo.email = r.getString("email");
        GlobalParameter.userInfo.mkey = r.getInt("mkey");
        GlobalParameter.userInfo.mUserType = 0;
        GlobalParameter.userInfo.userLoginState = true;
        LSTO.getInstance().setUserInfo(GlobalParameter.userInfo);
        PatternInfo p = new PatternInfo();
        p.patternStr = pattern;
        p.patternEnable = !pattern.isEmpty();
        LSTO.getInstance().updateUserPattern(GlobalParameter.userInfo.userId, p);
        return GlobalParameter.userInfo.userToken;
    }

    /** Logs in on LoginActivity with this phone and password. */
    public static void login(Activity a, String phone, String password) {
        type(a, R.id.phone, phone);
        type(a, R.id.password, password);
        click(a, R.id.email_sign_in_button);
    }

    /**
     * Sets the pattern "0124" on the pattern screen that a login opened, opens the lock list it
     * leads to and waits until the phone's push channel is registered with the server.
     */
    public static MyDevicesActivity setPatternAndOpenLocks(LockPatternActivity pattern) throws Exception {
        draw(pattern, "0124");
        draw(pattern, "0124");
        ok();
        MyDevicesActivity main = open(MyDevicesActivity.class, nextIntent(pattern, MyDevicesActivity.class));
        waitFor(() -> GlobalParameter.userInfo.isRigsterBaiduPush);
        return main;
    }

    /** Builds the activity of this intent and takes it through create, start, resume. */
    public static <T extends Activity> T open(Class<T> type, Intent intent) {
        T a = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    /** Opens the next activity the given one started (failing if none, or of another class). */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent i = nextIntent(from, type);
        return open(type, i);
    }

    /** The next intent the activity started, checked to be for the given class. */
    public static Intent nextIntent(Activity from, Class<? extends Activity> type) {
        Intent i = shadowOf(from).getNextStartedActivity();
        if (i == null || i.getComponent() == null || !i.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " to open, got " + i);
        }
        return i;
    }

    /** Waits (for an HTTP reply) until the activity starts its next screen, which must be of the given class. */
    public static Intent started(final Activity a, Class<? extends Activity> type) throws Exception {
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        return nextIntent(a, type);
    }

    public static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    public static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of a TextView (or button) on the screen. */
    public static String text(Activity a, int id) {
        return String.valueOf(((TextView) a.findViewById(id)).getText());
    }

    /** The error set on an EditText, or null. */
    public static String error(Activity a, int id) {
        CharSequence e = ((TextView) a.findViewById(id)).getError();
        return e == null ? null : e.toString();
    }

    /** The latest toast's text, also for the app's toasts with a view of their own (null if none). */
    public static String toast() {
        Toast t = ShadowToast.getLatestToast();
        return t == null ? null : t.getView() != null ? join(visibleTexts(t.getView())) : ShadowToast.getTextOfLatestToast();
    }

    /** The message of the showing app dialog (Msgboxutils), or null if none shows. */
    public static String dialogMessage() {
        Dialog d = dialog();
        TextView m = d == null ? null : (TextView) d.findViewById(com.norrira.androidutils.R.id.message);
        return m == null ? null : m.getText().toString();
    }

    /** Presses OK on the showing app dialog (Msgboxutils). */
    public static void ok() {
        clickDialog(com.norrira.androidutils.R.id.btn_ensure_datasync);
    }

    /** Draws a pattern ("0148": points of the 3x3 grid, row by row) on the screen's LockPatternView. */
    public static void draw(Activity a, String points) {
        LockPatternView v = (LockPatternView) a.findViewById(R.id.lockPatternView);
        v.layout(0, 0, 300, 300);
        for (int i = 0; i < points.length(); i++) {
            int p = points.charAt(i) - '0';
            MotionEvent e = MotionEvent.obtain(0, 0, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE,
                    50 + 100 * (p % 3), 50 + 100 * (p / 3), 0);
            v.onTouchEvent(e);
            e.setAction(MotionEvent.ACTION_UP);
            if (i == points.length() - 1) {
                v.onTouchEvent(e);
            }
            e.recycle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the lock list's drawer (which hooks up its items) and clicks the item with this id. */
    public static void drawer(Activity a, int id) {
        ((DrawerLayout) a.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        shadowOf(Looper.getMainLooper()).idle();
        click(a, id);
    }

    /** The dialog now showing, or null. */
    public static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /** All texts the showing dialog displays, joined by newlines ("" if none shows). */
    public static String dialogText() {
        Dialog d = dialog();
        return d == null ? "" : join(visibleTexts(d.getWindow().getDecorView()));
    }

    /** Clicks the dialog's view with this id (e.g. android.R.id.button1 or a layout's own button). */
    public static void clickDialog(int id) {
        dialog().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Every non-empty text shown by visible TextViews under root, in layout order. */
    public static List<String> visibleTexts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    /** What the activity's screen shows, one text a line. */
    public static String screen(Activity a) {
        return join(visibleTexts(a.getWindow().getDecorView()));
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) {
                out.add(t.toString());
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    private static String join(List<String> texts) {
        StringBuilder sb = new StringBuilder();
        for (String t : texts) {
            sb.append(sb.length() == 0 ? "" : "\n").append(t);
        }
        return sb.toString();
    }
}
