/*
 * Declares the Retrofit service interfaces for a JSON HTTP backend. Each nested interface holds
 * one request method whose annotations fix the HTTP method, the relative path and the fixed
 * headers. Callers build an implementation with retrofit.create(...) and get back a Call yielding
 * the raw ResponseBody, so parsing is left to them. Paths start with VERSION or VERSION_MKEY,
 * joined at compile time. Wherever a method takes a token, it is sent as the "user-token" header.
 */
package com.norrira.api2;

import com.google.gson.JsonObject;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.HTTP;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.Path;

public class API {
    /**
     * First path segment for most endpoints, e.g. "0.2/users/login". Having no leading slash, such
     * paths resolve under the base URL's own path: a base ending in /api/ gives
     * /api/0.2/users/login.
     */
    public static final String VERSION = "0.2";
    /**
     * Used only by the five remote-key interfaces below, so their paths begin "0.3/remotekey/"
     * while the rest of the user API stays on VERSION.
     */
    public static final String VERSION_MKEY = "0.3";
    public static final int TIMEOUT = 15;

    public static final int HUASHANG_SANHE = 1234;

    /**
     * Takes no user-token parameter, so the JSON body alone carries the request; the same holds
     * for SendEmailCode, UserRegister, VerifyUserPhone, ResetUserPassword and GetEmail.
     */
    public interface SendPhoneCode {
        @HTTP(path = VERSION + "/codes/sms/send", method = "POST", hasBody = true)
        @Headers({"content-type: application/json", "accept-language: CN", "User-Agent: Android"})
        Call<ResponseBody> request(@Body JsonObject jsonObject);
    }

    public interface SendEmailCode {
        @HTTP(path = VERSION + "/codes/email/send", method = "POST", hasBody = true)
        @Headers({"content-type: application/json", "accept-language: CN", "User-Agent: Android"})
        Call<ResponseBody> request(@Body JsonObject jsonObject);
    }

    public interface UserRegister {
        @HTTP(path = VERSION + "/users/register", method = "POST", hasBody = true)
        @Headers({"content-type: application/json", "accept-language: CN", "User-Agent: Android"})
        Call<ResponseBody> request(@Body JsonObject jsonObject);
    }

    public interface UserLogin {
        /**
         * UserLogin and uploadBCP send User-Agent "android_ddzm" instead of "Android", so the
         * backend can tell these two calls apart by that header.
         */
        @HTTP(path = VERSION + "/users/login", method = "POST", hasBody = true)
        @Headers({"content-type: application/json", "accept-language: CN", "User-Agent: android_ddzm"})
        Call<ResponseBody> request(@Body JsonObject jsonObject);
    }

    public interface uploadBCP {
        @HTTP(path = VERSION + "/users/upload_bcp", method = "POST", hasBody = true)
        @Headers({"content-type: application/json", "accept-language: CN", "User-Agent: android_ddzm"})
        Call<ResponseBody> request(@Body JsonObject jsonObject, @Header("user-token") String token);
    }

    public interface VerifyUserPhone {
        @HTTP(path = VERSION + "/users/phone/verify", method = "POST", hasBody = true)
        @Headers({"content-type: application/json", "accept-language: CN", "User-Agent: Android"})
        Call<ResponseBody> request(@Body JsonObject jsonObject);
    }

    public interface ResetUserPassword {
        @HTTP(path = VERSION + "/users/password/reset", method = "POST", hasBody = true)
        @Headers({"content-type: application/json", "accept-language: CN", "User-Agent: Android"})
        Call<ResponseBody> request(@Body JsonObject jsonObject);
    }

    public interface UserLogout {
        @HTTP(path = VERSION + "/users/logout", method = "POST", hasBody = true)
        @Headers({"content-type: application/json", "accept-language: CN", "User-Agent: Android"})
        Call<ResponseBody> request(@Body JsonObject jsonObject, @Header("user-token") String token);
    }

    public interface VerifyUserLogin {
        /**
         * This list has no User-Agent entry, so OkHttp supplies its own default User-Agent for
         * this call.
         */
        @HTTP(path = VERSION + "/users/verify", method = "POST", hasBody = true)
        @Headers({"content-type: application/json", "accept-language: CN"})
        Call<ResponseBody> request(@Body JsonObject jsonObject, @Header("user-token") String token);
    }

    public interface RemoveLocks {
        @HTTP(path = VERSION + "/users/remove_lock", method = "POST", hasBody = true)
        @Headers({"content-type: application/json", "accept-language: CN", "User-Agent: Android"})
        Call<ResponseBody> request(@Body JsonObject jsonObject, @Header("user-token") String token);
    }

    public interface RebindUserPhone {
        @HTTP(path = VERSION + "/users/phone/rebind", method = "POST", hasBody = true)
        @Headers({"content-type: application/json", "accept-language: CN", "User-Agent: Android"})
        Call<ResponseBody> request(@Body JsonObject jsonObject, @Header("user-token") String token);
    }

    public interface ModifyUserPassword {
        @HTTP(path = VERSION + "/users/password/modify", method = "POST", hasBody = true)
        @Headers({"content-type: application/json", "accept-language: CN", "User-Agent: Android"})
        Call<ResponseBody> request(@Body JsonObject jsonObject, @Header("user-token") String token);
    }

    public interface GetFirmwareInfo {
        /**
         * Same user-token header as the other calls; only the Java parameter name differs.
         */
        @HTTP(path = VERSION + "/users/get_firmware_info", method = "POST", hasBody = true)
        @Headers({"content-type: application/json", "accept-language: CN", "User-Agent: Android"})
        Call<ResponseBody> request(@Body JsonObject jsonObject, @Header("user-token") String userToken);
    }

    public interface GetEmail {
        @HTTP(path = VERSION + "/users/phone/findemail", method = "POST", hasBody = true)
        @Headers({"content-type: application/json", "accept-language: CN", "User-Agent: Android"})
        Call<ResponseBody> request(@Body JsonObject jsonObject);
    }


    public interface GetServerTime {
        /**
         * The leading slash makes this path absolute, so it resolves from the host root: any path
         * in the base URL is dropped and no version segment is added. CheckUpdate, RegisterWxUser
         * and TestInterface behave the same way.
         */
        @HTTP(path = "/get/timestamp", method = "GET")
        @Headers({"content-type: application/json", "accept-language: CN", "User-Agent: Android"})
        Call<ResponseBody> request();
    }

    public interface AllocateMKey {
        /**
         * Remote-key group: all five calls require the user-token header and post their JSON body
         * under the VERSION_MKEY prefix.
         */
        @HTTP(path = VERSION_MKEY + "/remotekey/admin_allocate_key", method = "POST", hasBody = true)
        @Headers({"content-type: application/json", "accept-language: CN", "User-Agent: Android"})
        Call<ResponseBody> request(@Body JsonObject jsonObject, @Header("user-token") String token);
    }

    public interface ChangeMKeyDuration {
        @HTTP(path = VERSION_MKEY + "/remotekey/admin_change_duration", method = "POST", hasBody = true)
        @Headers({"content-type: application/json", "accept-language: CN", "User-Agent: Android"})
        Call<ResponseBody> request(@Body JsonObject jsonObject, @Header("user-token") String token);
    }

    public interface RemoveMKey {
        @HTTP(path = VERSION_MKEY + "/remotekey/admin_remove_key", method = "POST", hasBody = true)
        @Headers({"content-type: application/json", "accept-language: CN", "User-Agent: Android"})
        Call<ResponseBody> request(@Body JsonObject jsonObject, @Header("user-token") String token);
    }

    public interface UserRemoveMKey {
        @HTTP(path = VERSION_MKEY + "/remotekey/user_remove_key", method = "POST", hasBody = true)
        @Headers({"content-type: application/json", "accept-language: CN", "User-Agent: Android"})
        Call<ResponseBody> request(@Body JsonObject jsonObject, @Header("user-token") String token);
    }

    public interface GetMKeyList {
        @HTTP(path = VERSION_MKEY + "/remotekey/get_remotekey", method = "POST", hasBody = true)
        @Headers({"content-type: application/json", "accept-language: CN", "User-Agent: Android"})
        Call<ResponseBody> request(@Body JsonObject jsonObject, @Header("user-token") String token);
    }


    public interface ZCreateRegister {
        /**
         * ZCreate group under VERSION: register, login and password reset go without a token,
         * while checklist, check_finish, logout and password modify send user-token.
         */
        @HTTP(path = VERSION + "/zcreate/register", method = "POST", hasBody = true)
        @Headers({"content-type: application/json", "accept-language: CN", "User-Agent: Android"})
        Call<ResponseBody> request(@Body JsonObject jsonObject);
    }

    public interface ZCreateChecklist {
        @HTTP(path = VERSION + "/zcreate/request_checklist", method = "POST", hasBody = true)
        @Headers({"content-type: application/json", "accept-language: CN", "User-Agent: Android"})
        Call<ResponseBody> request(@Body JsonObject jsonObject, @Header("user-token") String token);
    }

    public interface ZCreateCheckFinish {
        @HTTP(path = VERSION + "/zcreate/check_finish", method = "POST", hasBody = true)
        @Headers({"content-type: application/json", "accept-language: CN", "User-Agent: Android"})
        Call<ResponseBody> request(@Body JsonObject jsonObject, @Header("user-token") String token);
    }

    public interface ZCreateLogin {
        @HTTP(path = VERSION + "/zcreate/login", method = "POST", hasBody = true)
        @Headers({"content-type: application/json", "accept-language: CN", "User-Agent: Android"})
        Call<ResponseBody> request(@Body JsonObject jsonObject);
    }

    public interface ZCreateLogout {
        @HTTP(path = VERSION + "/zcreate/logout", method = "POST", hasBody = true)
        @Headers({"content-type: application/json", "accept-language: CN", "User-Agent: Android"})
        Call<ResponseBody> request(@Body JsonObject jsonObject, @Header("user-token") String token);
    }

    public interface ZCreateResetPassword {
        @HTTP(path = VERSION + "/zcreate/password/reset", method = "POST", hasBody = true)
        @Headers({"content-type: application/json", "accept-language: CN", "User-Agent: Android"})
        Call<ResponseBody> request(@Body JsonObject jsonObject);
    }

    public interface ZCreateModifyPassword {
        @HTTP(path = VERSION + "/zcreate/password/modify", method = "POST", hasBody = true)
        @Headers({"content-type: application/json", "accept-language: CN", "User-Agent: Android"})
        Call<ResponseBody> request(@Body JsonObject jsonObject, @Header("user-token") String token);
    }

    public interface CheckUpdate {
        /**
         * Retrofit substitutes package_name into {package} and URL-encodes it, so a "/" inside the
         * value is escaped rather than adding a path segment; "a.b.c" gives /android/a.b.c/update.
         */
        @HTTP(path = "/android/{package}/update", method = "GET")
        @Headers({"content-type: application/json", "accept-language: CN", "User-Agent: Android"})
        Call<ResponseBody> request(@Path("package") String package_name);
    }

    public interface RegisterWxUser {
        /**
         * The version "0.1" is written into the path here rather than taken from VERSION, so
         * changing VERSION does not affect this call.
         */
        @HTTP(path = "/3rd_user/0.1/sanhe_weixin_login", method = "POST", hasBody = true)
        @Headers({"content-type: application/json", "accept-language: CN", "User-Agent: Android"})
        Call<ResponseBody> request(@Body JsonObject jsonObject);
    }

    public interface TestInterface {
        @HTTP(path = "/test", method = "POST", hasBody = true)
        @Headers({"content-type: application/json", "accept-language: CN", "User-Agent: Android"})
        Call<ResponseBody> request(@Body JsonObject jsonObject);
    }

}
