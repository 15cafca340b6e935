/*
 * A process-wide singleton that keeps named base URLs and a set of allowed host names, and builds
 * Retrofit instances with a Gson converter on demand. setDefaultHostName and setHostName each
 * store an http and an https base URL and add the host, without its port, to the allowed set. The
 * HTTPS getters require setSSLSocketFactory to have been called first. They install a verifier
 * that accepts a host only if it is in that set and OkHostnameVerifier also accepts the
 * certificate. Every getter builds a new OkHttpClient, when it needs one, and a new Retrofit, and
 * it throws NullPointerException when the requested base URL was never set.
 */
package com.norrira.androidutils.utlis;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.OkHttpClient;
import okhttp3.internal.tls.OkHostnameVerifier;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class M2MRetrofitManager {

    /**
     * Created eagerly when the class loads, so getInstance never returns null; the maps are plain
     * collections with no synchronization.
     */
    private static final M2MRetrofitManager instance = new M2MRetrofitManager();
    /**
     * The keys are a flag plus "_HTTP" or "_HTTPS", and the default entries use the fixed
     * RETROFITMANAGER_DEFAULTURL prefix; the values always end in "/", as Retrofit requires of a
     * base URL.
     */
    private final HashMap<String, String> baseUrlMap;
    /**
     * Holds bare host names with no port; the HTTPS verifiers read this live set on each
     * handshake, so later changes affect clients already built.
     */
    private final Set<String> hostnameVerifierSet;
    /**
     * Must be set before any HTTPS getter is called; it is shared by every HTTPS client built
     * afterwards.
     */
    private SSLSocketFactory sslSocketFactory;

    private M2MRetrofitManager() {
        baseUrlMap = new HashMap<>();
        hostnameVerifierSet = new HashSet<>();
    }

    public static M2MRetrofitManager getInstance() {
        return instance;
    }

    /**
     * 设置可以连接网站URL
     *
     * @param hostname 站点URL
     */
    public void setHostnameVerifier(String hostname) {
        // Only the part before the first colon is kept, so "host:8443" is stored as "host",
        // matching the port-free name that the verifier receives.
        if (hostname.contains(":")) {
            hostnameVerifierSet.add(hostname.substring(0, hostname.indexOf(":")));
        } else {
            hostnameVerifierSet.add(hostname);
        }
    }

    public Set<String> getHostnameVerifier() {
        // Returns the live set rather than a copy, so changes made through it alter HTTPS
        // verification directly.
        return this.hostnameVerifierSet;
    }

    public void resetHostnameVerifier() {
        this.hostnameVerifierSet.clear();
    }

    public void removeHostnameVerifier(String hostname) {
        if (hostname.contains(":")) {
            // Hosts are not reference-counted, so removing one also stops verification for every
            // flag that shares that host.
            hostnameVerifierSet.remove(hostname.substring(0, hostname.indexOf(":")));
        } else {
            hostnameVerifierSet.remove(hostname);
        }
    }

    /**
     * 设置SSLSocketFactory
     *
     * @param sslSocketFactory SSLSocketFactory
     */
    public void setSSLSocketFactory(SSLSocketFactory sslSocketFactory) {
        this.sslSocketFactory = sslSocketFactory;
    }

    /**
     * 设置默认连接域名前缀
     *
     * @param hostName 域名前缀
     */
    public void setDefaultHostName(String hostName) {
        if (hostName == null) throw new NullPointerException("hostName  == null");

        if (hostName.contains(":")) {
            hostnameVerifierSet.add(hostName.substring(0, hostName.indexOf(":")));
        } else {
            hostnameVerifierSet.add(hostName);
        }
        baseUrlMap.put("RETROFITMANAGER_DEFAULTURL_HTTP", "http://" + hostName + "/");
        baseUrlMap.put("RETROFITMANAGER_DEFAULTURL_HTTPS", "https://" + hostName + "/");
    }

    public HashMap<String, String> getBaseUrls() {
        return this.baseUrlMap;
    }

    /**
     * 以hostname_flag为键，设置域名前缀
     *
     * @param hostname_flag flag
     * @param hostName      域名前缀
     */
    public void setHostName(String hostname_flag, String hostName) {
        if (hostName == null) throw new NullPointerException("hostName  == null");
        if (hostname_flag == null) throw new NullPointerException("hostname_flag == null");

        if (hostName.contains(":")) {
            hostnameVerifierSet.add(hostName.substring(0, hostName.indexOf(":")));
        } else {
            hostnameVerifierSet.add(hostName);
        }
        // A flag equal to "RETROFITMANAGER_DEFAULTURL" would overwrite the default entries,
        // because the key suffixes are identical.
        baseUrlMap.put(hostname_flag + "_HTTP", "http://" + hostName + "/");
        baseUrlMap.put(hostname_flag + "_HTTPS", "https://" + hostName + "/");
    }

    /**
     * 重置站点
     */
    public void resetBaseUrls() {
        baseUrlMap.clear();
        // Clearing the host set as well makes every later HTTPS handshake fail verification until
        // hosts are added again.
        hostnameVerifierSet.clear();
    }

    /**
     * 删除flag下的URL
     *
     * @param hostname_flag URL前缀
     */
    public void removeBaseUrl(String hostname_flag) {
        // Only the URLs are removed; the host stays in the allowed set.
        baseUrlMap.remove(hostname_flag + "_HTTP");
        baseUrlMap.remove(hostname_flag + "_HTTPS");
    }

    /**
     * 获取默认http连接
     *
     * @return http连接
     */
    public Retrofit getDefaultHttpRetrofit() {
        String baseUrl = baseUrlMap.get("RETROFITMANAGER_DEFAULTURL_HTTP");

        // Fails before building anything when setDefaultHostName was never called or the entries
        // were cleared.
        if (baseUrl == null) throw new NullPointerException("baseUrl == null");

        // No client is supplied, so Retrofit creates its own OkHttpClient with the library's
        // default timeouts.
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    /**
     * 获取默认http连接
     *
     * @return http连接
     */
    public Retrofit getDefaultHttpRetrofit(long connectTimeout, long readTimeout, long writeTimeout) {
        String baseUrl = baseUrlMap.get("RETROFITMANAGER_DEFAULTURL_HTTP");

        if (baseUrl == null) throw new NullPointerException("baseUrl == null");

        // All three timeouts are in seconds: for example, 10, 30, 30 gives a 10 s connect timeout
        // and 30 s read and write timeouts.
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(connectTimeout, TimeUnit.SECONDS)
                .readTimeout(readTimeout, TimeUnit.SECONDS)
                .writeTimeout(writeTimeout, TimeUnit.SECONDS)
                .build();

        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    /**
     * 获取指定http连接
     *
     * @param hostname_flag flag
     * @return http连接
     */
    public Retrofit getHttpRetrofit(String hostname_flag) {
        // A flag never passed to setHostName, or later removed, looks up "flag_HTTP", finds null
        // and throws.
        String baseUrl = baseUrlMap.get(hostname_flag + "_HTTP");

        if (baseUrl == null) throw new NullPointerException("baseUrl == null");

        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    /**
     * 获取指定http连接
     *
     * @param hostname_flag flag
     * @return http连接
     */
    public Retrofit getHttpRetrofit(String hostname_flag, long connectTimeout, long readTimeout, long writeTimeout) {
        String baseUrl = baseUrlMap.get(hostname_flag + "_HTTP");

        if (baseUrl == null) throw new NullPointerException("baseUrl == null");

        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(connectTimeout, TimeUnit.SECONDS)
                .readTimeout(readTimeout, TimeUnit.SECONDS)
                .writeTimeout(writeTimeout, TimeUnit.SECONDS)
                .build();

        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    /**
     * 获取默认https连接
     *
     * @return https连接
     */
    public Retrofit getDefaultHttpsRetrofit() {
        String baseUrl = baseUrlMap.get("RETROFITMANAGER_DEFAULTURL_HTTPS");

        // The SSL factory is checked before the URL, so when both are missing the error names
        // sslSocketFactory.
        if (sslSocketFactory == null) throw new NullPointerException("sslSocketFactory == null");
        if (baseUrl == null) throw new NullPointerException("baseUrl == null");

        OkHttpClient okHttpClient_https = new OkHttpClient.Builder()
                .hostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(String hostname, SSLSession session) {
                        // Both checks must pass: the host must be in the allowed set, and then
                        // OkHttp's standard verifier must accept the certificate. The membership
                        // test runs first and short-circuits.
                        return hostnameVerifierSet.contains(hostname) && OkHostnameVerifier.INSTANCE.verify(hostname, session);
                    }
                })
                .sslSocketFactory(sslSocketFactory)
                .build();

        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(okHttpClient_https)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    /**
     * 获取默认https连接
     *
     * @return https连接
     */
    public Retrofit getDefaultHttpsRetrofit(long connectTimeout, long readTimeout, long writeTimeout) {
        String baseUrl = baseUrlMap.get("RETROFITMANAGER_DEFAULTURL_HTTPS");

        if (sslSocketFactory == null) throw new NullPointerException("sslSocketFactory == null");
        if (baseUrl == null) throw new NullPointerException("baseUrl == null");

        // This is the same verifier and SSL setup as the no-timeout form, plus timeouts in
        // seconds.
        OkHttpClient okHttpClient_https = new OkHttpClient.Builder()
                .hostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(String hostname, SSLSession session) {
                        return hostnameVerifierSet.contains(hostname) && OkHostnameVerifier.INSTANCE.verify(hostname, session);
                    }
                })
                .connectTimeout(connectTimeout, TimeUnit.SECONDS)
                .readTimeout(readTimeout, TimeUnit.SECONDS)
                .writeTimeout(writeTimeout, TimeUnit.SECONDS)
                .sslSocketFactory(sslSocketFactory)
                .build();

        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(okHttpClient_https)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    /**
     * 获取指定https连接
     *
     * @param hostname_flag flag
     * @return https连接
     */
    public Retrofit getHttpsRetrofit(String hostname_flag) {
        String baseUrl = baseUrlMap.get(hostname_flag + "_HTTPS");

        // This uses the same shared factory and host set as the default HTTPS client; only the
        // base URL lookup key differs.
        if (sslSocketFactory == null) throw new NullPointerException("sslSocketFactory == null");
        if (baseUrl == null) throw new NullPointerException("baseUrl == null");

        OkHttpClient okHttpClient_https = new OkHttpClient.Builder()
                .hostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(String hostname, SSLSession session) {
                        return hostnameVerifierSet.contains(hostname) && OkHostnameVerifier.INSTANCE.verify(hostname, session);
                    }
                })
                .sslSocketFactory(sslSocketFactory)
                .build();

        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(okHttpClient_https)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    /**
     * 获取指定https连接
     *
     * @param hostname_flag flag
     * @return https连接
     */
    public Retrofit getHttpsRetrofit(String hostname_flag, long connectTimeout, long readTimeout, long writeTimeout) {
        String baseUrl = baseUrlMap.get(hostname_flag + "_HTTPS");

        if (sslSocketFactory == null) throw new NullPointerException("sslSocketFactory == null");
        if (baseUrl == null) throw new NullPointerException("baseUrl == null");

        // Combines the flag-based URL lookup with second-based timeouts and the same allowed-host
        // verifier.
        OkHttpClient okHttpClient_https = new OkHttpClient.Builder()
                .hostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(String hostname, SSLSession session) {
                        return hostnameVerifierSet.contains(hostname) && OkHostnameVerifier.INSTANCE.verify(hostname, session);
                    }
                })
                .connectTimeout(connectTimeout, TimeUnit.SECONDS)
                .readTimeout(readTimeout, TimeUnit.SECONDS)
                .writeTimeout(writeTimeout, TimeUnit.SECONDS)
                .sslSocketFactory(sslSocketFactory)
                .build();

        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(okHttpClient_https)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }
}
