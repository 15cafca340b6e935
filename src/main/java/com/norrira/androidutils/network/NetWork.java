/*
 * Reports connectivity by asking ConnectivityManager for the Wi-Fi and mobile NetworkInfo entries.
 * isNetworkAvailable is true when either one is connected, and networkType maps the same two
 * checks to WIFI, MOBILE or UNKNOWN, with Wi-Fi taking priority. The Activity overloads only
 * switch to the application context. Only these two transport types are examined, so a connection
 * of any other type counts as none.
 */
package com.norrira.androidutils.network;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetWork {
    // 没有网络连接
    public final static int UNKNOWN = -1;
    // 移动数据连接
    public final static int MOBILE = 0;
    // 无线网络
    public final static int WIFI = 1;

    /**
     * 获取指定Activiry手机当前的 网络 连接状态
     *
     * @param activity activity Activiry的返回值
     * @return True表示连接，false为未连接
     */
    public static boolean isNetworkAvailable(Activity activity) {
        // There is no null check on activity here, unlike networkType(Activity), so the caller
        // must pass a non-null activity.
        Context context = activity.getApplicationContext();
        return isNetworkAvailable(context);
    }

    /**
     * 获取手机当前的 网络 连接状态
     *
     * @param context context.getApplicationContext()的返回值
     * @return True表示连接，false为未连接
     */
    public static boolean isNetworkAvailable(Context context) {
        // Stays false when context is null or neither network is connected.
        boolean networkAvailable = false;
        // 获取手机所有连接管理对象（包括对wi-fi,net等连接的管理）
        if (context != null) {
            ConnectivityManager manager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkWifi = manager
                    .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo networkInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            // getNetworkInfo returns null on devices without that radio, hence the null checks
            // before isConnected.
            if ((networkWifi != null && networkWifi.isConnected())
                    || (networkInfo != null && networkInfo.isConnected())) {
                networkAvailable = true;
            }
        }
        return networkAvailable;
    }


    /**
     * 获取指定Activiry手机当前的 网络 连接类型
     *
     * @param activity activity Activiry的返回值
     * @return WIFI、MOBILE 或 UNKNOWN
     */
    public static int networkType(Activity activity) {
        // A null activity maps straight to UNKNOWN without touching system services.
        return activity == null ? UNKNOWN : networkType(activity.getApplicationContext());
    }

    /**
     * 获取手机当前的 网络 连接类型
     *
     * @param context context.getApplicationContext()的返回值
     * @return WIFI、MOBILE 或 UNKNOWN
     */
    public static int networkType(Context context) {
        // UNKNOWN is returned both for a null context and when neither network is connected.
        int networkType = UNKNOWN;
        if (context != null) {
            // 获取手机所有连接管理对象（包括对wi-fi,net等连接的管理）
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkWifi = manager
                    .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo networkInfo = manager
                    .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

            // Wi-Fi is checked first, so when both Wi-Fi and mobile are connected the result is
            // WIFI.
            if (networkWifi != null && networkWifi.isConnected()) {
                networkType = WIFI;
            } else if (networkInfo != null && networkInfo.isConnected()) {
                networkType = MOBILE;
            }
        }
        return networkType;
    }
}
