/*
 * Stand-in for Umeng analytics' MobclickAgent (the analytics service cannot be had here): the
 * screens report their resume and pause, and nothing is recorded.
 */
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }
}
