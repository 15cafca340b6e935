/*
 * Thin wrappers that build an explicit Intent from a source activity to a target class, copy
 * extras when given, and start it. startActivityForNewTask adds CLEAR_TOP and NEW_TASK flags and
 * also finishes the source after the launch is requested.
 */
package com.norrira.androidutils.utlis;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class M2MActivityUtils {
    public static void startActivity(Activity src, Class<?> dest) {
        startActivity(src, dest, null);
    }

    public static void startActivity(Activity src, Class<?> dest, Bundle extras) {
        Intent intent = new Intent(src, dest);
        // Null extras are skipped, so no empty bundle is attached.
        if (extras != null) {
            intent.putExtras(extras);
        }
        src.startActivity(intent);
    }

    /**
     * 关闭一切打开的Activity，然后跳转到指定Activity
     *
     * @param src 源Activity
     * @param dst 目标Activity
     */
    public static void startActivityForNewTask(Activity src, Class<?> dst, Bundle extras) {
        Intent intent = new Intent(src, dst);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        if (extras != null) {
            intent.putExtras(extras);
        }
        src.startActivity(intent);
        // finish() comes after startActivity, so the source closes only once the launch has been
        // requested.
        src.finish();
    }

}
