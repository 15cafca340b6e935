package com.norrira.ddzm.utils.app;

import com.norrira.ddzm.BuildConfig;
import com.norrira.ddzm.utils.info.AppVersionInfo;
import com.norrira.ddzm.utils.info.UserInfo;

/**
 * App-wide state. The app's start replaces userInfo with the one stored by LSTO and fills
 * appVersionInfo from the package. With isDebugMode set every API call goes over plain HTTP;
 * the System property "ddzm.debug" sets it too.
 */
public class GlobalParameter {
    public static UserInfo userInfo = new UserInfo();
    public static AppVersionInfo appVersionInfo = new AppVersionInfo();
    public static boolean isDebugMode = BuildConfig.IS_DEBUG_MODE || Boolean.getBoolean("ddzm.debug");
}
