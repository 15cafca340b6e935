/*
 * Stand-in for Baidu push's PushManager (the push service cannot be had here). startWork binds at
 * once: it broadcasts a bind result with a fresh user id and channel id to the app's own
 * PushMessageReceiver, which turns it into onBind.
 */
package com.baidu.android.pushservice;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public class PushManager {

    public static void startWork(Context context, int loginType, String apiKey) {
        Intent intent = new Intent(PushMessageReceiver.ACTION_RECEIVE);
        intent.setPackage(context.getPackageName());
        intent.putExtra(PushMessageReceiver.EXTRA_METHOD, PushMessageReceiver.METHOD_BIND);
        intent.putExtra(PushMessageReceiver.EXTRA_ERROR_CODE, 0);
        intent.putExtra(PushMessageReceiver.EXTRA_APP_ID, apiKey);
        intent.putExtra(PushMessageReceiver.EXTRA_USER_ID, UUID.randomUUID().toString().replace("-", ""));
        intent.putExtra(PushMessageReceiver.EXTRA_CHANNEL_ID, UUID.randomUUID().toString().replace("-", ""));
        intent.putExtra(PushMessageReceiver.EXTRA_REQUEST_ID, UUID.randomUUID().toString());
        context.sendBroadcast(intent);
    }
}
