/*
 * Sends a login request for the hengyue service, over plain HTTP or TLS as chosen per call, using
 * a Retrofit instance taken from the shared M2MRetrofitManager. userLogin builds the form fields,
 * adds the current Unix time in seconds and a hash derived from it as headers, then enqueues the
 * call asynchronously and passes the result on to the caller's callback. The timestamp is held in
 * a static field between getUTCTime and getHash, so getHash only has a value to work from once
 * getUTCTime has run.
 */
package com.norrira.api2.hengyue;

import com.norrira.androidutils.utlis.M2MRetrofitManager;
import com.norrira.androidutils.utlis.M2MTLSContext;
import com.norrira.androidutils.utlis.SecureMessage;

import java.util.HashMap;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class UserService {

    private static final String TAG = "UserService_request_data";
    private static final String HTTP_HEADER_MASTER = "YOUR_HTTP_HEADER_MASTER";
    private static final int TIMEOUT = 15;

    /**
     * Holds the last timestamp across calls; it stays null until the first login.
     */
    private static String mhttp_utctime = null;

    /**
     * Sets the host on the shared manager first; for TLS, the socket factory is installed before
     * the HTTPS instance is requested.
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

    public static void userLogin(String url, boolean tls, String userID, String password,
                                 String mMobileId, final Callback<ResponseBody> responseCallback) {
        Retrofit retrofit = getRetrofit(url, tls);
        // A HashMap gives no fixed field order in the form body.
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("id", userID);
        map.put("pwd", password);
        map.put("mMobileId", mMobileId);

        API.UserLogin userInfo = retrofit.create(API.UserLogin.class);
        // getUTCTime() must run before getHash(), which derives the hash from the stored timestamp
        Call<ResponseBody> userLoginCall = userInfo.request(getUTCTime(), getHash(), map);

        // Runs asynchronously; both outcomes reach the caller's callback unchanged.
        userLoginCall.enqueue(new Callback<ResponseBody>() {

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                responseCallback.onResponse(call, response);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                responseCallback.onFailure(call, t);
            }
        });
    }

    private static String getUTCTime() {
        // Milliseconds are divided down to whole seconds, e.g. 12345 ms gives "12".
        mhttp_utctime = String.valueOf(System.currentTimeMillis() / 1000);

        return mhttp_utctime;
    }

    private static String getHash() {
        String http_hash = null;

        // Returns null when no timestamp has been stored yet.
        if (mhttp_utctime == null || mhttp_utctime.isEmpty())
            return http_hash;

        byte[] pbkdf_byte = SecureMessage.DerivePBKDF2(mhttp_utctime, HTTP_HEADER_MASTER);
        // An empty derived array leaves the hash null, so the header is omitted.
        if (pbkdf_byte.length != 0) {
            http_hash = SecureMessage.byteArrayToHexString(pbkdf_byte);
        }

        return http_hash;

    }
}
