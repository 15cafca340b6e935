/*
 * Drives the UserService HTTP calls end to end against a local ApiServer that each test starts on
 * a free port, with ServerParameter.API_BASE pointed at it. Requests go through call, which hands
 * each one a Retrofit callback, waits for the reply and turns its body into a JSONObject. The
 * register and login helpers chain the code, registration and login requests that most tests need
 * first. Server-side helpers such as lastCode and userIdForToken let the tests read the code a
 * phone was sent and the user behind a token without going through the client.
 */
package com.norrira.api2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.norrira.androidutils.utlis.MD5Util;
import com.norrira.ddzm.utils.app.ServerParameter;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.function.Consumer;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import standin.ApiServer;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class UserServiceTest {
    private ApiServer server;
    private String base;
    private boolean tls;
    /**
     * Which thread call expects the callback on; JUnit builds a new instance for each test, so the
     * value is true again after hengyueLogin turns it off.
     */
    private boolean onMainThread = true;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server pick any free port, which getPort then reads back, so no fixed
        // port is needed.
        server = new ApiServer(0).start();
        ServerParameter.API_BASE = "localhost:" + server.getPort();
        // Copied after the assignment so every request in this test goes to this test's server.
        base = ServerParameter.API_BASE;
        tls = false; // as with GlobalParameter.isDebugMode: plain HTTP
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Runs the request and returns its reply, which must arrive on the main thread unless onMainThread is off. */
    private JSONObject call(Consumer<Callback<ResponseBody>> request) throws Exception {
        // One-slot array so the anonymous callback can store a result that the waiting loop reads:
        // a JSONObject on success, or the Throwable that explains a failure.
        final Object[] reply = new Object[1];
        request.accept(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    // A callback whose looper does not match onMainThread is stored as an
                    // AssertionError instead of a reply, so delivery on the wrong thread fails the
                    // test.
                    boolean main = Looper.myLooper() == Looper.getMainLooper();
                    reply[0] = main != onMainThread ? new AssertionError("callback on the wrong thread")
                            : new JSONObject(response.body().string());
                } catch (Exception e) {
                    // Errors from reading or parsing the body are kept, so the check after the
                    // loop reports them as the cause.
                    reply[0] = e;
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                reply[0] = t;
            }
        });
        // Polls at most 1000 times with 5 ms sleeps, about 5 seconds, and runs queued main-looper
        // tasks each round; under Robolectric the main looper only runs when idled, so callbacks
        // posted to it would otherwise never fire.
        for (int i = 0; i < 1000 && reply[0] == null; i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Anything but a JSONObject fails the test, including null after the loop runs out, in
        // which case the AssertionError has no cause.
        if (!(reply[0] instanceof JSONObject)) {
            throw new AssertionError("no reply", (Throwable) reply[0]);
        }
        return (JSONObject) reply[0];
    }

    private String register(String phone, String password) throws Exception {
        // The code is sent first so the server holds one for lastCode to return; registration then
        // uses the phone with an email made from it and returns the new user id.
        assertEquals(0, call(cb -> UserService.sendPhoneCode(base, tls, phone, 0, 3363, cb)).getInt("code"));
        return call(cb -> UserService.userRegister(base, tls, phone, phone + "@mail.test", password,
                server.lastCode(phone), 3363, 1, cb)).getString("userid");
    }

    private String login(String phone, String password) throws Exception {
        // Every helper login uses channel "ch1" and device "u1", so later logins with these values
        // come from the same phone; only the token is returned.
        return call(cb -> UserService.userLogin(base, tls, phone, password, "ch1", "u1", "ch1", cb)).getString("user_token");
    }

    @Test
    public void registerWithCodeThenLogIn_wrongCodeRefused() throws Exception {
        call(cb -> UserService.sendPhoneCode(base, tls, "13800000001", 0, 3363, cb));
        // Putting "x" in front makes a code that cannot equal the one sent, so the server must
        // answer WRONG_CODE with its message.
        JSONObject bad = call(cb -> UserService.userRegister(base, tls, "13800000001", "a@mail.test", "secret1",
                "x" + server.lastCode("13800000001"), 3363, 1, cb));
        assertEquals(ApiServer.WRONG_CODE, bad.getInt("code"));
        assertEquals("wrong verification code", bad.getString("message"));

        // The refused attempt leaves the code usable: the same lastCode value now registers the
        // account.
        JSONObject ok = call(cb -> UserService.userRegister(base, tls, "13800000001", "a@mail.test", "secret1",
                server.lastCode("13800000001"), 3363, 1, cb));
        assertEquals(0, ok.getInt("code"));
        // Null channel and device values are accepted on this first login; the returned token maps
        // back to the registered user id and the reply carries the email.
        JSONObject login = call(cb -> UserService.userLogin(base, tls, "13800000001", "secret1", null, null, null, cb));
        assertEquals(0, login.getInt("code"));
        assertEquals(ok.getString("userid"), server.userIdForToken(login.getString("user_token")));
        assertEquals("a@mail.test", login.getString("email"));
    }

    @Test
    public void loginFromNewPhoneNeedsCode_wrongPasswordRefused() throws Exception {
        String uid = register("13800000002", "secret2");
        // Logs in once with "ch1"/"u1"; the later login with "ch2"/"u2" is then answered with
        // VERIFY_PHONE instead of a token.
        login("13800000002", "secret2");
        // A wrong password is refused even with the known channel and device.
        JSONObject wrong = call(cb -> UserService.userLogin(base, tls, "13800000002", "nope", "ch1", "u1", "ch1", cb));
        assertEquals(ApiServer.WRONG_PASSWORD, wrong.getInt("code"));
        assertEquals("wrong password", wrong.getString("message"));

        // The right password from "ch2"/"u2" gets VERIFY_PHONE and the user id in place of a
        // token.
        JSONObject other = call(cb -> UserService.userLogin(base, tls, "13800000002", "secret2", "ch2", "u2", "ch2", cb));
        assertEquals(ApiServer.VERIFY_PHONE, other.getInt("code"));
        assertEquals(uid, other.getString("userid"));
        // The code requested here is read back from the server by the phone number in the next
        // request.
        assertEquals(0, call(cb -> UserService.sendEmailCode(base, tls, "13800000002", 3363, 3, cb)).getInt("code"));
        // Confirms the new phone with user id, code and the "u2"/"ch2" pair; the reply's token
        // belongs to the same user.
        JSONObject verified = call(cb -> UserService.verifyUserPhone(base, tls, uid, server.lastCode("13800000002"), 0,
                "u2", "ch2", cb));
        assertEquals(0, verified.getInt("code"));
        assertEquals(uid, server.userIdForToken(verified.getString("user_token")));
        // Once verified, the "ch2" login succeeds without another code.
        assertEquals(0, call(cb -> UserService.userLogin(base, tls, "13800000002", "secret2", "ch2", "u2", "ch2", cb))
                .getInt("code"));
    }

    @Test
    public void allocatedKeyListedForReceiverAndGoneAfterRemoval() throws Exception {
        // Two accounts: the first allocates a key, the second receives it, named by its phone
        // number.
        String admin = register("13800000003", "secret3");
        String recv = register("13800000004", "secret4");
        String adminToken = login("13800000003", "secret3");
        String recvToken = login("13800000004", "secret4");
        // Any string serves as key data; the MD5 sent with it is computed from the same string,
        // and the MAC names the device the key is for.
        String data = "ENCRYPTED-MKEY";
        JSONObject alloc = call(cb -> UserService.AllocateMKey(base, tls, adminToken, admin, "13800000004", data,
                MD5Util.getMD5String(data), "AA:BB:CC:DD:EE:FF", "6b6579", 0, 0, cb));
        // The server resolves the receiver's phone number to its user id.
        assertEquals(recv, alloc.getString("recv_uid"));

        // The receiver finds the key under remotekeys, while the allocator finds it under
        // managedkeys with the receiver's id.
        JSONObject list = call(cb -> UserService.GetMKeyList(base, tls, recvToken, recv, cb));
        assertEquals(data, list.getJSONArray("remotekeys").getJSONObject(0).getString("mkey_data"));
        assertEquals("AA:BB:CC:DD:EE:FF", list.getJSONArray("remotekeys").getJSONObject(0).getString("device_mac"));
        assertEquals(recv, call(cb -> UserService.GetMKeyList(base, tls, adminToken, admin, cb))
                .getJSONArray("managedkeys").getJSONObject(0).getString("receiver"));

        // Removal takes a list of receiver ids together with the device MAC.
        assertEquals(0, call(cb -> UserService.RemoveMKey(base, tls, adminToken, admin,
                Collections.singletonList(recv), "AA:BB:CC:DD:EE:FF", cb)).getInt("code"));
        assertEquals(0, call(cb -> UserService.GetMKeyList(base, tls, recvToken, recv, cb))
                .getJSONArray("remotekeys").length());
        // The admin's token paired with the receiver's user id is refused with a non-zero code.
        assertNotEquals(0, call(cb -> UserService.GetMKeyList(base, tls, adminToken, recv, cb)).getInt("code"));
    }

    @Test
    public void hengyueLogin() throws Exception {
        String uid = register("13800000005", "secret5");
        // Set before call runs, because the callback reads it when the reply arrives.
        onMainThread = false; // this service hands its callbacks over on the HTTP client's thread
        // Fully qualified because this package has its own UserService, imported implicitly.
        JSONObject ok = call(cb -> com.norrira.api2.hengyue.UserService.userLogin(base, tls, "13800000005", "secret5",
                "m1", cb));
        assertEquals(0, ok.getInt("code"));
        assertEquals(uid, server.userIdForToken(ok.getString("user_token")));
        assertEquals(ApiServer.WRONG_PASSWORD, call(cb -> com.norrira.api2.hengyue.UserService.userLogin(base, tls,
                "13800000005", "bad", "m1", cb)).getInt("code"));
    }
}
