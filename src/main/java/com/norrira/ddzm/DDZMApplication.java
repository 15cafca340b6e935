/*
 * Sets up process-wide state once at start-up. Local storage is initialised first, the stored user
 * info is loaded into GlobalParameter and the package name and version are recorded. Then the
 * logger, the WeChat API, both lock controllers and the CouchDB client are set up with the
 * application context. The order matters: userInfo must be loaded before the WeChat API is
 * attached to it.
 */
package com.norrira.ddzm;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.norrira.couchdb.CouchDBClient;
import com.norrira.ddzm.utils.app.GlobalParameter;
import com.norrira.ddzm.utils.db.LSTO;
import com.norrira.ltcontrol.M2MRemoteController;
import com.norrira.stcontrol.M2MBLEController;
import com.orhanobut.logger.AndroidLogAdapter;
import com.orhanobut.logger.Logger;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * 程序入口：在任何界面之前初始化本地存储、全局参数、日志、微信、蓝牙与远程控制器和数据库
 */
public class DDZMApplication extends Application {
    private static final String WX_APP_ID = "YOUR_WECHAT_APP_ID";

    @Override
    public void onCreate() {
        super.onCreate();
        Context context = getApplicationContext();
        // Must run before LSTO.getInstance() on the next line.
        LSTO.Init(context);
        GlobalParameter.userInfo = LSTO.getInstance().getUserInfo();
        GlobalParameter.appVersionInfo.appInfoPackageName = getPackageName();
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            GlobalParameter.appVersionInfo.appInfoCurrentVCode = info.versionCode;
            GlobalParameter.appVersionInfo.appInfoCurrentVersion = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // If the package cannot be found, the version fields keep their previous values and
            // start-up goes on.
            e.printStackTrace();
        }
        // Logger keeps its adapters in a static list, so a restarted app must not add a second one.
        Logger.clearLogAdapters();
        Logger.addLogAdapter(new AndroidLogAdapter());
        GlobalParameter.userInfo.mWxApi = WXAPIFactory.createWXAPI(context, WX_APP_ID, true);
        GlobalParameter.userInfo.mWxApi.registerApp(WX_APP_ID);
        M2MBLEController.init(context);
        M2MRemoteController.init(context);
        CouchDBClient.getInstance().init(context);
    }
}
