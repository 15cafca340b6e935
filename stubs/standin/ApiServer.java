/*
 * Stand-in for the app's HTTP API server (the paths of com.norrira.api2.API and api2.hengyue.API).
 * Plain HTTP on loopback, everything in memory: accounts, verification codes (written to the log
 * instead of being sent by SMS or e-mail), session tokens, push channels, shared mobile keys, app
 * releases and lock firmware. Paths of the CouchDB sync (_all_docs, _bulk_docs) go to SyncHandler.
 * Errors are HTTP 200 with a code other than 0 and a message.
 * Run on its own: main(port).
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.norrira.androidutils.utlis.MD5Util;
import com.norrira.androidutils.utlis.SecureMessage;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

public class ApiServer {

    public static final int OK = 0;
    public static final int BAD_REQUEST = 1001;
    public static final int WRONG_CODE = 1002;
    public static final int VERIFY_PHONE = 1003;
    public static final int BAD_TOKEN = 1004;
    public static final int NO_ACCOUNT = 1005;
    public static final int WRONG_PASSWORD = 1006;
    public static final int ACCOUNT_EXISTS = 1007;
    public static final int NOT_FOUND = 1008;

    private static final String HY_MASTER = "YOUR_HTTP_HEADER_MASTER";

    static class User {
        String id, phone = "", email = "", password, wxId;
        final Set<String> phones = new LinkedHashSet<>();   // devices that may log in without a code
        final Set<String> channels = new LinkedHashSet<>(); // push channels
    }

    static class MKey {
        String admin, receiver, mac, data;
        long from, to;
    }

    static class Release {
        int versionCode;
        String versionName, desc;
        byte[] file;
    }

    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, String> lastCodes = new HashMap<>();
    private final List<MKey> keys = new ArrayList<>();
    private final Map<String, Release> releases = new HashMap<>();
    private final Map<String, Release> firmware = new HashMap<>();
    private int nextUserId = 10001;
    private BiConsumer<String, String> pushSender;
    private final SyncHandler syncHandler = new SyncHandler(this::userIdForToken);

    public ApiServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                serve(ex);
            }
        });
    }

    public ApiServer start() {
        server.start();
        log("API stand-in listening on localhost:" + getPort());
        return this;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The user id of a session token handed out by a login, or null. */
    public synchronized String userIdForToken(String token) {
        return token == null ? null : tokens.get(token);
    }

    /** The last code sent to this phone (or, for e-mail codes, to the account of this phone). */
    public synchronized String lastCode(String phone) {
        return lastCodes.get(phone);
    }

    /** Receives (push channel, message) when the account logs in on another phone. */
    public synchronized void setPushSender(BiConsumer<String, String> sender) {
        pushSender = sender;
    }

    /** Offers a new app version for /android/{package}/update; the file is served at its link. */
    public synchronized void publishRelease(String packageName, int versionCode, String versionName, String desc, byte[] apk) {
        releases.put(packageName, release(versionCode, versionName, desc, apk));
    }

    /** Offers a firmware image for locks of the hardware version hwVersion. */
    public synchronized void publishFirmware(String hwVersion, String version, String desc, byte[] image) {
        firmware.put(hwVersion, release(0, version, desc, image));
    }

    private static Release release(int code, String name, String desc, byte[] file) {
        Release r = new Release();
        r.versionCode = code;
        r.versionName = name;
        r.desc = desc;
        r.file = file;
        return r;
    }

    private static void log(String text) {
        System.out.println("[ApiServer] " + text);
    }

    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.contains("/_all_docs") || path.contains("/_bulk_docs")) {
            syncHandler.handle(ex);
            return;
        }
        try {
            byte[] raw = ex.getRequestBody().readAllBytes();
            String p = path.startsWith("/") ? path.substring(1) : path;
            if (p.matches("android/[^/]+/download|firmware/[^/]+/download")) {
                Release r = download(p);
                if (r == null) {
                    send(ex, 404, "text/plain", new byte[0]);
                } else {
                    send(ex, 200, "application/octet-stream", r.file);
                }
                return;
            }
            JsonObject reply;
            synchronized (this) {
                reply = route(ex, p, raw);
            }
            if (reply == null) {
                send(ex, 404, "application/json", "{\"code\":404,\"message\":\"no such path\"}".getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            log("error on " + path + ": " + e);
            send(ex, 200, "application/json; charset=utf-8", result(BAD_REQUEST, "bad request").toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private synchronized Release download(String p) {
        String name = p.split("/")[1];
        return p.startsWith("android/") ? releases.get(name) : firmware.get(name);
    }

    private JsonObject route(HttpExchange ex, String p, byte[] raw) {
        if (p.equals("get/timestamp")) {
            JsonObject r = result(OK, "ok");
            r.addProperty("timestamp", System.currentTimeMillis() / 1000);
            return r;
        }
        if (p.startsWith("android/") && p.endsWith("/update")) {
            return checkUpdate(ex, p.substring("android/".length(), p.length() - "/update".length()));
        }
        if (p.equals("0.2/user/login")) {
            return hengyueLogin(ex, form(new String(raw, StandardCharsets.UTF_8)));
        }
        JsonObject b = raw.length == 0 ? new JsonObject() : JsonParser.parseString(new String(raw, StandardCharsets.UTF_8)).getAsJsonObject();
        String token = ex.getRequestHeaders().getFirst("user-token");
        switch (p) {
            case "0.2/codes/sms/send": return sendCode(str(b, "phone"), integer(b, "type"), false);
            case "0.2/codes/email/send": return sendCode(str(b, "phone"), integer(b, "type"), true);
            case "0.2/users/register": return register(b);
            case "0.2/users/login": return login(b);
            case "0.2/users/phone/verify": return verify(b);
            case "0.2/users/phone/findemail": return findEmail(str(b, "phone"));
            case "0.2/users/password/reset": return resetPassword(b);
            case "3rd_user/0.1/sanhe_weixin_login": return wxLogin(b);
            default: break;
        }
        if (!p.startsWith("0.2/users/") && !p.startsWith("0.3/remotekey/")) {
            return null;
        }
        User u = auth(token, str(b, "userid"));
        if (u == null) {
            return result(BAD_TOKEN, "login has expired, please log in again");
        }
        switch (p) {
            case "0.2/users/upload_bcp": return uploadBcp(u, str(b, "bcp_channel"));
            case "0.2/users/logout":
                tokens.remove(token);
                return result(OK, "ok");
            case "0.2/users/phone/rebind": return rebind(u, b);
            case "0.2/users/password/modify": return modifyPassword(u, b);
            case "0.2/users/get_firmware_info": return firmwareInfo(ex, str(b, "hw_version"));
            case "0.3/remotekey/admin_allocate_key": return allocate(u, b);
            case "0.3/remotekey/admin_change_duration": return changeDuration(u, b);
            case "0.3/remotekey/admin_remove_key": return adminRemove(u, b);
            case "0.3/remotekey/user_remove_key": return userRemove(u, str(b, "device_mac"));
            case "0.3/remotekey/get_remotekey": return keyList(u);
            default: return null;
        }
    }

    // ---- accounts

    private JsonObject sendCode(String phone, Integer type, boolean email) {
        if (empty(phone) || type == null) {
            return result(BAD_REQUEST, "phone number and code type are required");
        }
        User u = byPhone(phone);
        if ((type == 0 || type == 1) && u != null) {
            return result(ACCOUNT_EXISTS, "this phone number is already registered");
        }
        if (type != 0 && type != 1 && u == null) {
            return result(NO_ACCOUNT, "this phone number is not registered");
        }
        if (email && (u == null || empty(u.email))) {
            return result(NOT_FOUND, "no e-mail address is bound to this account");
        }
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(codeKey(phone, type, email), code);
        lastCodes.put(phone, code);
        log((email ? "e-mail to " + u.email : "SMS to " + phone) + " (type " + type + "): verification code " + code);
        return result(OK, "code sent");
    }

    private static String codeKey(String phone, int type, boolean email) {
        return (email ? "email:" : "sms:") + phone + ":" + type;
    }

    /** True if code is the one last sent to phone for type (by SMS, or by e-mail if email); used up then. */
    private boolean takeCode(String phone, int type, boolean email, String code) {
        String key = codeKey(phone, type, email);
        if (code == null || !code.equals(codes.get(key))) {
            return false;
        }
        codes.remove(key);
        return true;
    }

    /** Its reply carries "userid" when the account is made; a refusal carries none. */
    private JsonObject register(JsonObject b) {
        String phone = str(b, "phone"), email = str(b, "email"), pw = str(b, "password");
        JsonObject r;
        User u = null;
        if (empty(phone) || empty(email) || pw == null || pw.length() < 6) {
            r = result(BAD_REQUEST, "phone, e-mail and a password of at least 6 characters are required");
        } else if (byPhone(phone) != null) {
            r = result(ACCOUNT_EXISTS, "this phone number is already registered");
        } else if (!takeCode(phone, 0, false, str(b, "code"))) {
            r = result(WRONG_CODE, "wrong verification code");
        } else {
            u = newUser();
            u.phone = phone;
            u.email = email;
            u.password = pw;
            log("registered user " + u.id + " phone " + phone);
            r = result(OK, "registered");
        }
        if (u != null) r.addProperty("userid", u.id);
        return r;
    }

    private JsonObject login(JsonObject b) {
        User u = byPhone(str(b, "phone"));
        JsonObject r;
        if (u == null) {
            r = result(NO_ACCOUNT, "this phone number is not registered");
        } else if (u.password == null || !u.password.equals(str(b, "password"))) {
            r = result(WRONG_PASSWORD, "wrong password");
        } else {
            String device = firstOf(str(b, "bcp_channel"), str(b, "mobile_id"), str(b, "bcp_user"));
            if (u.phones.isEmpty()) {
                u.phones.add(device);
            }
            if (!u.phones.contains(device)) {
                r = result(VERIFY_PHONE, "login from a new phone, please verify it with a code");
            } else {
                r = result(OK, "ok");
                r.addProperty("user_token", session(u, str(b, "bcp_channel")));
            }
        }
        r.addProperty("mkey", 0);
        r.addProperty("phone", u == null ? "" : u.phone);
        r.addProperty("userid", u == null ? "" : u.id);
        r.addProperty("email", u == null ? "" : u.email);
        if (!r.has("user_token")) {
            r.addProperty("user_token", "");
        }
        return r;
    }

    private JsonObject verify(JsonObject b) {
        User u = users.get(str(b, "userid"));
        Integer type = integer(b, "type");
        if (u == null || type == null) {
            return result(NO_ACCOUNT, "unknown account");
        }
        if (!takeCode(u.phone, 3, type == 0, str(b, "code"))) {
            return result(WRONG_CODE, "wrong verification code");
        }
        u.phones.add(firstOf(str(b, "bcp_channel"), str(b, "bcp_user")));
        JsonObject r = result(OK, "ok");
        r.addProperty("user_token", session(u, str(b, "bcp_channel")));
        return r;
    }

    /** A new session token; the account's other phones get the "logged in elsewhere" push. */
    private String session(User u, String channel) {
        String token = hex(16);
        tokens.put(token, u.id);
        if (!empty(channel)) {
            for (String other : u.channels) {
                if (!other.equals(channel) && pushSender != null) {
                    pushSender.accept(other, "{\"action\":0}");
                }
            }
            u.channels.add(channel);
        }
        return token;
    }

    private JsonObject findEmail(String phone) {
        User u = byPhone(phone);
        if (u == null) {
            return result(NO_ACCOUNT, "this phone number is not registered");
        }
        if (empty(u.email)) {
            return result(NOT_FOUND, "no e-mail address is bound to this account");
        }
        JsonObject r = result(OK, "ok");
        r.addProperty("email", u.email);
        return r;
    }

    private JsonObject resetPassword(JsonObject b) {
        String phone = str(b, "phone"), code = str(b, "code"), pw = str(b, "password");
        User u = byPhone(phone);
        if (u == null) {
            return result(NO_ACCOUNT, "this phone number is not registered");
        }
        if (pw == null || pw.length() < 6) {
            return result(BAD_REQUEST, "the password needs at least 6 characters");
        }
        if (!takeCode(phone, 2, false, code) && !takeCode(phone, 2, true, code)) {
            return result(WRONG_CODE, "wrong verification code");
        }
        u.password = pw;
        return result(OK, "password reset");
    }

    private JsonObject wxLogin(JsonObject b) {
        String code = str(b, "code");
        if (empty(code)) {
            return result(BAD_REQUEST, "WeChat authorisation code is required");
        }
        // the code names the WeChat account: its text before ':' (if any)
        String wxId = code.contains(":") ? code.substring(0, code.indexOf(':')) : code;
        User u = null;
        for (User x : users.values()) {
            if (wxId.equals(x.wxId)) {
                u = x;
            }
        }
        if (u == null) {
            u = newUser();
            u.wxId = wxId;
            log("new WeChat user " + u.id);
        }
        JsonObject r = result(OK, "ok");
        r.addProperty("user_token", session(u, null));
        r.addProperty("userid", u.id);
        r.addProperty("phone", u.phone);
        return r;
    }

    /** The uploaded channel is also a known phone of the user: its next login asks no code. */
    private JsonObject uploadBcp(User u, String channel) {
        if (empty(channel)) {
            return result(BAD_REQUEST, "push channel is required");
        }
        u.channels.add(channel);
        u.phones.add(channel);
        return result(OK, "ok");
    }

    private JsonObject rebind(User u, JsonObject b) {
        String phone = str(b, "phone");
        if (empty(phone)) {
            return result(BAD_REQUEST, "new phone number is required");
        }
        if (byPhone(phone) != null) {
            return result(ACCOUNT_EXISTS, "this phone number is already registered");
        }
        if (!takeCode(phone, 1, false, str(b, "code"))) {
            return result(WRONG_CODE, "wrong verification code");
        }
        u.phone = phone;
        return result(OK, "phone number changed");
    }

    private JsonObject modifyPassword(User u, JsonObject b) {
        String pw = str(b, "new_password");
        if (u.password == null || !u.password.equals(str(b, "old_password"))) {
            return result(WRONG_PASSWORD, "wrong password");
        }
        if (empty(pw)) {
            return result(BAD_REQUEST, "new password is required");
        }
        u.password = pw;
        return result(OK, "password changed");
    }

    private JsonObject hengyueLogin(HttpExchange ex, Map<String, String> f) {
        String salt = ex.getRequestHeaders().getFirst("HYSalt"), hash = ex.getRequestHeaders().getFirst("HYHash");
        boolean fresh;
        try {
            fresh = Math.abs(System.currentTimeMillis() / 1000 - Long.parseLong(salt)) < 300;
        } catch (NumberFormatException e) {
            fresh = false;
        }
        if (!fresh || hash == null
                || !hash.equalsIgnoreCase(SecureMessage.byteArrayToHexString(SecureMessage.DerivePBKDF2(salt, HY_MASTER)))) {
            return result(BAD_TOKEN, "bad request signature");
        }
        String id = f.get("id");
        User u = users.containsKey(id) ? users.get(id) : byPhone(id);
        if (u == null) {
            return result(NO_ACCOUNT, "unknown account");
        }
        if (u.password == null || !u.password.equals(f.get("pwd"))) {
            return result(WRONG_PASSWORD, "wrong password");
        }
        JsonObject r = result(OK, "ok");
        r.addProperty("userid", u.id);
        r.addProperty("user_token", session(u, null));
        return r;
    }

    // ---- app update and firmware

    private JsonObject checkUpdate(HttpExchange ex, String pkg) {
        Release rel = releases.get(pkg);
        JsonObject r = rel == null ? result(NOT_FOUND, "no release for this app") : result(OK, "ok");
        r.addProperty("version_code", rel == null ? 0 : rel.versionCode);
        r.addProperty("version_name", rel == null ? "" : rel.versionName);
        r.addProperty("link", rel == null ? "" : link(ex, "android/" + pkg));
        r.addProperty("desc", rel == null ? "" : rel.desc);
        return r;
    }

    private JsonObject firmwareInfo(HttpExchange ex, String hw) {
        Release fw = hw == null ? null : firmware.get(hw);
        JsonObject r = fw == null ? result(NOT_FOUND, "no firmware for this lock") : result(OK, "ok");
        r.addProperty("version", fw == null ? "" : fw.versionName);
        r.addProperty("link", fw == null ? "" : link(ex, "firmware/" + hw));
        r.addProperty("desc", fw == null ? "" : fw.desc);
        return r;
    }

    private static String link(HttpExchange ex, String what) {
        return "http://" + ex.getRequestHeaders().getFirst("Host") + "/" + what + "/download";
    }

    // ---- shared mobile keys

    private JsonObject allocate(User u, JsonObject b) {
        User recv = byPhone(str(b, "recv_phone"));
        String data = str(b, "mkey_data"), mac = str(b, "device_mac"), md5 = str(b, "mkey_md5");
        Long from = number(b, "from_time"), to = number(b, "to_time");
        if (recv == null) {
            return result(NO_ACCOUNT, "the receiver's phone number is not registered");
        }
        if (recv == u) {
            return result(BAD_REQUEST, "a key cannot be shared with yourself");
        }
        if (empty(data) || empty(mac) || from == null || to == null || (to != 0 && to <= from)) {
            return result(BAD_REQUEST, "key data, lock and a valid time range are required");
        }
        if (md5 == null || !md5.equalsIgnoreCase(MD5Util.getMD5String(data))) {
            return result(BAD_REQUEST, "the key data does not match its checksum");
        }
        MKey k = find(u.id, recv.id, mac);
        if (k == null) {
            k = new MKey();
            keys.add(k);
        }
        k.admin = u.id;
        k.receiver = recv.id;
        k.mac = mac;
        k.data = data;
        k.from = from;
        k.to = to;
        JsonObject r = result(OK, "key shared");
        r.addProperty("recv_uid", recv.id);
        return r;
    }

    private JsonObject changeDuration(User u, JsonObject b) {
        MKey k = find(u.id, str(b, "recv_uid"), str(b, "device_mac"));
        Long from = number(b, "from_time"), to = number(b, "to_time");
        if (k == null) {
            return result(NOT_FOUND, "this key is no longer shared");
        }
        if (from == null || to == null || (to != 0 && to <= from)) {
            return result(BAD_REQUEST, "invalid time range");
        }
        k.from = from;
        k.to = to;
        return result(OK, "key time changed");
    }

    private JsonObject adminRemove(User u, JsonObject b) {
        JsonElement uids = b.get("recv_uids");
        if (uids == null || !uids.isJsonArray()) {
            return result(BAD_REQUEST, "receivers are required");
        }
        for (JsonElement uid : uids.getAsJsonArray()) {
            keys.remove(find(u.id, uid.getAsString(), str(b, "device_mac")));
        }
        return result(OK, "key removed");
    }

    private JsonObject userRemove(User u, String mac) {
        for (MKey k : new ArrayList<>(keys)) {
            if (k.receiver.equals(u.id) && k.mac.equals(mac)) {
                keys.remove(k);
            }
        }
        return result(OK, "key removed");
    }

    private JsonObject keyList(User u) {
        JsonArray received = new JsonArray(), managed = new JsonArray();
        for (MKey k : keys) {
            if (k.receiver.equals(u.id)) {
                JsonObject o = new JsonObject();
                o.addProperty("mkey_data", k.data);
                o.addProperty("device_mac", k.mac);
                o.addProperty("from_time", k.from);
                o.addProperty("to_time", k.to);
                received.add(o);
            }
            if (k.admin.equals(u.id)) {
                JsonObject o = new JsonObject();
                o.addProperty("device_mac", k.mac);
                o.addProperty("receiver", k.receiver);
                managed.add(o);
            }
        }
        JsonObject r = result(OK, "ok");
        r.add("remotekeys", received);
        r.add("managedkeys", managed);
        return r;
    }

    private MKey find(String admin, String receiver, String mac) {
        for (MKey k : keys) {
            if (k.admin.equals(admin) && k.receiver.equals(receiver) && k.mac.equals(mac)) {
                return k;
            }
        }
        return null;
    }

    // ---- helpers

    private User newUser() {
        User u = new User();
        u.id = String.valueOf(nextUserId++);
        users.put(u.id, u);
        return u;
    }

    private User byPhone(String phone) {
        for (User u : users.values()) {
            if (!empty(phone) && phone.equals(u.phone)) {
                return u;
            }
        }
        return null;
    }

    /** The account of the token, if the token belongs to userId. */
    private User auth(String token, String userId) {
        String id = userIdForToken(token);
        return id != null && id.equals(userId) ? users.get(id) : null;
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    private static JsonObject result(int code, String message) {
        JsonObject r = new JsonObject();
        r.addProperty("code", code);
        r.addProperty("message", message);
        return r;
    }

    private static String str(JsonObject b, String key) {
        JsonElement e = b.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static Integer integer(JsonObject b, String key) {
        Long n = number(b, key);
        return n == null ? null : n.intValue();
    }

    private static Long number(JsonObject b, String key) {
        JsonElement e = b.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsLong();
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    private static String firstOf(String... values) {
        for (String v : values) {
            if (!empty(v)) {
                return v;
            }
        }
        return "";
    }

    private static Map<String, String> form(String body) {
        Map<String, String> m = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                m.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return m;
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        new ApiServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080).start();
    }
}
