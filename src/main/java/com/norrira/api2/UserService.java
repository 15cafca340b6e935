package com.norrira.api2;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.norrira.androidutils.utlis.M2MRetrofitManager;
import com.norrira.androidutils.utlis.M2MTLSContext;

import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Requests of the app's HTTP API (interfaces in API). Each call sends a JSON body and hands the
 * raw reply to the caller's callback on the main thread, where the screens update their views.
 */
public class UserService {

    private static final int TIMEOUT = API.TIMEOUT;

    private static Handler mainHandler = null;

    /**
     * Same set-up as the hengyue service: the shared manager is pointed at url, https with the
     * app's own trust store when tls is true.
     */
    private static Retrofit getRetrofit(String url, boolean tls) {
        M2MRetrofitManager.getInstance().setDefaultHostName(url);
        Retrofit retrofit = null;
        if (tls) {
            M2MRetrofitManager.getInstance().setSSLSocketFactory(M2MTLSContext.getM2MTLSContext().getSocketFactory());
            retrofit = M2MRetrofitManager.getInstance().getDefaultHttpsRetrofit(TIMEOUT, TIMEOUT, TIMEOUT);
        } else {
            retrofit = M2MRetrofitManager.getInstance().getDefaultHttpRetrofit(TIMEOUT, TIMEOUT, TIMEOUT);
        }
        return retrofit;
    }

    private static void runOnMain(Runnable r) {
        synchronized (UserService.class) {
            if (mainHandler == null) mainHandler = new Handler(Looper.getMainLooper());
        }
        mainHandler.post(r);
    }

    /**
     * Enqueues the call and forwards its outcome to responseCallback on the main thread.
     */
    private static void enqueue(Call<ResponseBody> call, final Callback<ResponseBody> responseCallback) {
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(final Call<ResponseBody> call, final Response<ResponseBody> response) {
                runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        responseCallback.onResponse(call, response);
                    }
                });
            }

            @Override
            public void onFailure(final Call<ResponseBody> call, final Throwable t) {
                runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        responseCallback.onFailure(call, t);
                    }
                });
            }
        });
    }

    /**
     * type: 0 register, 1 re-bind to a new phone, 2 password reset, 3 login verification.
     */
    public static void sendPhoneCode(String url, boolean tls, String phone, int type, int appSrc,
                                     Callback<ResponseBody> responseCallback) {
        JsonObject json = new JsonObject();
        json.addProperty("phone", phone);
        json.addProperty("type", type);
        json.addProperty("app_src", appSrc);
        enqueue(getRetrofit(url, tls).create(API.SendPhoneCode.class).request(json), responseCallback);
    }

    /**
     * Sends the code to the e-mail address of the account registered with phone.
     */
    public static void sendEmailCode(String url, boolean tls, String phone, int appSrc, int type,
                                     Callback<ResponseBody> responseCallback) {
        JsonObject json = new JsonObject();
        json.addProperty("phone", phone);
        json.addProperty("app_src", appSrc);
        json.addProperty("type", type);
        enqueue(getRetrofit(url, tls).create(API.SendEmailCode.class).request(json), responseCallback);
    }

    public static void userRegister(String url, boolean tls, String phone, String email, String password,
                                    String verifyCode, int appSrc, int versionCode,
                                    Callback<ResponseBody> responseCallback) {
        JsonObject json = new JsonObject();
        json.addProperty("phone", phone);
        json.addProperty("email", email);
        json.addProperty("password", password);
        json.addProperty("code", verifyCode);
        json.addProperty("app_src", appSrc);
        json.addProperty("version_code", versionCode);
        enqueue(getRetrofit(url, tls).create(API.UserRegister.class).request(json), responseCallback);
    }

    /**
     * mobileId and the push ids tell the server which phone logs in.
     */
    public static void userLogin(String url, boolean tls, String phone, String password, String mobileId,
                                 String bcpUser, String bcpChannel, Callback<ResponseBody> responseCallback) {
        JsonObject json = new JsonObject();
        json.addProperty("phone", phone);
        json.addProperty("password", password);
        json.addProperty("mobile_id", mobileId);
        json.addProperty("bcp_user", bcpUser);
        json.addProperty("bcp_channel", bcpChannel);
        enqueue(getRetrofit(url, tls).create(API.UserLogin.class).request(json), responseCallback);
    }

    public static void registerWxUser(String url, boolean tls, String wxCode, String wxAppId,
                                      Callback<ResponseBody> responseCallback) {
        JsonObject json = new JsonObject();
        json.addProperty("code", wxCode);
        json.addProperty("app_id", wxAppId);
        enqueue(getRetrofit(url, tls).create(API.RegisterWxUser.class).request(json), responseCallback);
    }

    public static void uploadBCP(String url, boolean tls, String userId, String userToken, String bcpChannel,
                                 Callback<ResponseBody> responseCallback) {
        JsonObject json = new JsonObject();
        json.addProperty("userid", userId);
        json.addProperty("bcp_channel", bcpChannel);
        enqueue(getRetrofit(url, tls).create(API.uploadBCP.class).request(json, userToken), responseCallback);
    }

    public static void userLogout(String url, boolean tls, String userToken, String userId,
                                  Callback<ResponseBody> responseCallback) {
        JsonObject json = new JsonObject();
        json.addProperty("userid", userId);
        enqueue(getRetrofit(url, tls).create(API.UserLogout.class).request(json, userToken), responseCallback);
    }

    /**
     * type: 1 the code came by SMS, 0 by e-mail.
     */
    public static void verifyUserPhone(String url, boolean tls, String userId, String code, int type,
                                       String bcpUser, String bcpChannel, Callback<ResponseBody> responseCallback) {
        JsonObject json = new JsonObject();
        json.addProperty("userid", userId);
        json.addProperty("code", code);
        json.addProperty("type", type);
        json.addProperty("bcp_user", bcpUser);
        json.addProperty("bcp_channel", bcpChannel);
        enqueue(getRetrofit(url, tls).create(API.VerifyUserPhone.class).request(json), responseCallback);
    }

    public static void getUserEmail(String url, boolean tls, String phone, Callback<ResponseBody> responseCallback) {
        JsonObject json = new JsonObject();
        json.addProperty("phone", phone);
        enqueue(getRetrofit(url, tls).create(API.GetEmail.class).request(json), responseCallback);
    }

    /**
     * code is a type-2 code sent to the account's phone or e-mail.
     */
    public static void resetUserPassword(String url, boolean tls, String phone, String code, String newPassword,
                                         Callback<ResponseBody> responseCallback) {
        JsonObject json = new JsonObject();
        json.addProperty("phone", phone);
        json.addProperty("code", code);
        json.addProperty("password", newPassword);
        enqueue(getRetrofit(url, tls).create(API.ResetUserPassword.class).request(json), responseCallback);
    }

    public static void rebindUserPhone(String url, boolean tls, String userToken, String userId, String newPhone,
                                       String code, Callback<ResponseBody> responseCallback) {
        JsonObject json = new JsonObject();
        json.addProperty("userid", userId);
        json.addProperty("phone", newPhone);
        json.addProperty("code", code);
        enqueue(getRetrofit(url, tls).create(API.RebindUserPhone.class).request(json, userToken), responseCallback);
    }

    public static void modifyUserPassword(String url, boolean tls, String userToken, String userId, String oldPwd,
                                          String newPwd, Callback<ResponseBody> responseCallback) {
        JsonObject json = new JsonObject();
        json.addProperty("userid", userId);
        json.addProperty("old_password", oldPwd);
        json.addProperty("new_password", newPwd);
        enqueue(getRetrofit(url, tls).create(API.ModifyUserPassword.class).request(json, userToken), responseCallback);
    }

    /**
     * Latest firmware the server holds for the lock hardware version hwVersion.
     */
    public static void getFirmwareInfo(String url, boolean tls, String userToken, String userId, String hwVersion,
                                       Callback<ResponseBody> responseCallback) {
        JsonObject json = new JsonObject();
        json.addProperty("userid", userId);
        json.addProperty("hw_version", hwVersion);
        enqueue(getRetrofit(url, tls).create(API.GetFirmwareInfo.class).request(json, userToken), responseCallback);
    }

    public static void getServerTime(String url, boolean tls, Callback<ResponseBody> responseCallback) {
        enqueue(getRetrofit(url, tls).create(API.GetServerTime.class).request(), responseCallback);
    }

    public static void checkUpdate(String url, boolean tls, String packageName,
                                   Callback<ResponseBody> responseCallback) {
        enqueue(getRetrofit(url, tls).create(API.CheckUpdate.class).request(packageName), responseCallback);
    }

    /**
     * Shares mKeyData with the account of recvPhone; startTime/endTime in seconds, both 0 = no limit.
     */
    public static void AllocateMKey(String url, boolean tls, String userToken, String userId, String recvPhone,
                                    String mKeyData, String mKeyMD5, String deviceMac, String comment,
                                    long startTime, long endTime, Callback<ResponseBody> responseCallback) {
        JsonObject json = new JsonObject();
        json.addProperty("userid", userId);
        json.addProperty("recv_phone", recvPhone);
        json.addProperty("mkey_data", mKeyData);
        json.addProperty("mkey_md5", mKeyMD5);
        json.addProperty("device_mac", deviceMac);
        json.addProperty("comment", comment);
        json.addProperty("from_time", startTime);
        json.addProperty("to_time", endTime);
        enqueue(getRetrofit(url, tls).create(API.AllocateMKey.class).request(json, userToken), responseCallback);
    }

    public static void ChangeMKeyDuration(String url, boolean tls, String userToken, String userId, String recvUid,
                                          String deviceMac, long startTime, long endTime,
                                          Callback<ResponseBody> responseCallback) {
        JsonObject json = new JsonObject();
        json.addProperty("userid", userId);
        json.addProperty("recv_uid", recvUid);
        json.addProperty("device_mac", deviceMac);
        json.addProperty("from_time", startTime);
        json.addProperty("to_time", endTime);
        enqueue(getRetrofit(url, tls).create(API.ChangeMKeyDuration.class).request(json, userToken), responseCallback);
    }

    public static void RemoveMKey(String url, boolean tls, String userToken, String userId, List<String> recvUids,
                                  String deviceMac, Callback<ResponseBody> responseCallback) {
        JsonObject json = new JsonObject();
        json.addProperty("userid", userId);
        JsonArray uids = new JsonArray();
        for (String uid : recvUids) {
            uids.add(uid);
        }
        json.add("recv_uids", uids);
        json.addProperty("device_mac", deviceMac);
        enqueue(getRetrofit(url, tls).create(API.RemoveMKey.class).request(json, userToken), responseCallback);
    }

    public static void UserRemoveMKey(String url, boolean tls, String userToken, String userId, String deviceMac,
                                      Callback<ResponseBody> responseCallback) {
        JsonObject json = new JsonObject();
        json.addProperty("userid", userId);
        json.addProperty("device_mac", deviceMac);
        enqueue(getRetrofit(url, tls).create(API.UserRemoveMKey.class).request(json, userToken), responseCallback);
    }

    public static void GetMKeyList(String url, boolean tls, String userToken, String userId,
                                   Callback<ResponseBody> responseCallback) {
        JsonObject json = new JsonObject();
        json.addProperty("userid", userId);
        enqueue(getRetrofit(url, tls).create(API.GetMKeyList.class).request(json, userToken), responseCallback);
    }
}
