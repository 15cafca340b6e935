/*
 * Declares the Retrofit login call for the hengyue service: a form-encoded POST to
 * "0.2/user/login" that carries a salt and a hash as HYSalt and HYHash headers, plus the form
 * fields from the map.
 */
package com.norrira.api2.hengyue;

import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;

public class API {
    private static final String VERSION = "0.2";

    public interface UserLogin {
        @FormUrlEncoded
        @Headers({"content-type: application/json", "accept-language: CN","User-Agent: android"})
        @POST(VERSION + "/user/login")
        Call<ResponseBody> request(@Header("HYSalt") String salt, @Header("HYHash") String hash,
                                   @FieldMap(encoded = true) Map<String, String> params);
    }
}
