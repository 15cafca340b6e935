/*
 * Runs a started, unbound service that keeps an ongoing notification for opening a lock quickly
 * and listens for broadcasts while it runs. startFastOpenLock and stopFastOpenLock start and stop
 * it with an explicit intent. onCreate registers ServiceIntentListener for three custom actions
 * plus screen on, screen off and user-present, and each onStartCommand posts notification 1 again.
 * Tapping the notification broadcasts the open action back to this package, and the listener then
 * starts MyDevicesActivity with auto_open_lock true; the autoshow action starts it with false, and
 * the stop action stops the service. onDestroy unregisters the listener and cancels notification
 * 1.
 */
package com.norrira.ddzm.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.norrira.ddzm.R;
import com.norrira.ddzm.ui.activity.MyDevicesActivity;

/**
 * 快速开门服务
 *
 */
public class FastOpenLockService extends Service {
    private final static String TAG = "FastOpenLockService";

    // 展示activity开关锁
    private final static String ACT_OPEN_ACTIVITY = "com.huashang.FastOpenLockService.show";

    // 关闭开该锁服务
    private final static String ACT_STOP_SERVICE = "com.huashang.FastOpenLockService.stop";

    // 一键式开关锁
    private final static String ACT_AUTOOPEN_ACTIVITY = "com.huashang.FastOpenLockActivity.autoshow";

    // 自定义行为监听器
    private ServiceIntentListener mSerivceIntentListener = new ServiceIntentListener();

    /**
     * Set in onCreate to the running service and used as the context for the activity intents the
     * listener builds.
     */
    private static Context mContext;

    /**
     * 启动快速开门服务
     *
     * @param app_context
     * 传入Application Context
     */
    public static void startFastOpenLock(Context app_context) {
        // If the service is already running, Android skips onCreate and calls only onStartCommand,
        // which posts the same notification again.
        Intent i = new Intent(app_context, FastOpenLockService.class);
        app_context.startService(i);
    }

    /**
     * 停止快速开门服务
     *
     * @param app_context
     * 传入Application Context
     */
    public static void stopFastOpenLock(Context app_context) {
        Intent i = new Intent(app_context, FastOpenLockService.class);
        app_context.stopService(i);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is driven only through start and stop.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;

        // 注册监听器
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACT_OPEN_ACTIVITY);
        filter.addAction(ACT_STOP_SERVICE);
        filter.addAction(ACT_AUTOOPEN_ACTIVITY);

        // 屏幕亮灭及解锁时的ACTION
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);

        // On API 33 and up, a receiver that is not exported still gets the screen and user-present
        // system broadcasts, plus the custom actions from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mSerivceIntentListener, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            // Before Android 13 a signature permission keeps other apps' broadcasts out.
            registerReceiver(mSerivceIntentListener, filter, getPackageName() + ".permission.FAST_OPEN", null);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null message makes showNotification fall back to the mda_lock string as its text.
        showNotification(null);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Must match the registration in onCreate; the ongoing notification 1 posted by
        // showNotification is cancelled right after.
        unregisterReceiver(mSerivceIntentListener);
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(1);
        Log.d(TAG, "FastOpenLockService onDestroy");
    }

    /**
     * 显示通知：点击后广播 ACT_OPEN_ACTIVITY，一键开常用门锁
     *
     * @param msg 通知内容
     */
    public void showNotification(String msg) {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Limiting the broadcast to this package means only this app's receivers get the tap.
        Intent open = new Intent(ACT_OPEN_ACTIVITY).setPackage(getPackageName());
        // setOngoing keeps the notification from being swiped away; request code 0 means every
        // call reuses the same broadcast PendingIntent.
        Notification.Builder builder = new Notification.Builder(this).setSmallIcon(R.mipmap.lock_button)
                .setContentTitle(getString(R.string.sheet_fast)).setOngoing(true)
                .setContentText(msg != null ? msg : getString(R.string.mda_lock))
                .setContentIntent(PendingIntent.getBroadcast(this, 0, open, PendingIntent.FLAG_IMMUTABLE));
        // Channels are required from API 26; creating one again with the same id does not add a
        // second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(new NotificationChannel(TAG, getString(R.string.sheet_fast),
                    NotificationManager.IMPORTANCE_LOW));
            builder.setChannelId(TAG);
        }
        // The fixed id 1 replaces any earlier notification instead of stacking another, and
        // onDestroy cancels this same id.
        nm.notify(1, builder.build());
    }

    /**
     * 服务行为监听类
     *
     */
    private class ServiceIntentListener extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // The open and autoshow branches differ only in the auto_open_lock extra passed to
            // MyDevicesActivity.
            if (intent.getAction().equals(ACT_OPEN_ACTIVITY)) {
                Log.d(TAG, "onReceive ACT_OPEN_ACTIVITY");

                // Android 12 refuses this broadcast to apps with a SecurityException.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                    Intent it = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                    context.sendBroadcast(it);
                }

                // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the
                // service, not from an activity.
                Intent intent_start = new Intent(mContext, MyDevicesActivity.class);
                // true asks MyDevicesActivity to open the lock at once; the autoshow branch below
                // passes false.
                intent_start.putExtra("auto_open_lock", true);
                intent_start.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent_start);

            } else if (intent.getAction().equals(ACT_AUTOOPEN_ACTIVITY)) {


                // Android 12 refuses this broadcast to apps with a SecurityException.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                    Intent it = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                    context.sendBroadcast(it);
                }

                Log.d(TAG, "ACT_AUTOOPEN_ACTIVITY : startActivity(intent_start)");
                Intent intent_start = new Intent(mContext, MyDevicesActivity.class);
                intent_start.putExtra("auto_open_lock", false);
                intent_start.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent_start);
            } else if (intent.getAction().equals(ACT_STOP_SERVICE)) {
                // stopService leads to onDestroy, which unregisters this receiver and removes the
                // notification.
                stopFastOpenLock(context);
                Log.d(TAG, "onReceive ACT_STOP_SERVICE");

            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {


                // Screen on, screen off and user-present events are only logged.
                Log.d(TAG, "onReceive Intent.ACTION_SCREEN_ON");


            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {



                Log.d(TAG, "onReceive Intent.ACTION_SCREEN_OFF");


            } else if (intent.getAction()
                    .equals(Intent.ACTION_USER_PRESENT)) {

                Log.d(TAG, "onReceive Intent.ACTION_USER_PRESENT");

            }

        }

    }
}
