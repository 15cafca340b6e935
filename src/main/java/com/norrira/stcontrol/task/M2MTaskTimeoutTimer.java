/*
 * Restartable one-shot timeout that posts onTimeout to a Handler after a fixed delay in
 * milliseconds.
 */
package com.norrira.stcontrol.task;

import android.os.Handler;

public class M2MTaskTimeoutTimer {

    private Handler mTimeoutHandler = null;
    private Runnable mRunnable = null;
    private long mTimeout = 0;
    private M2MTaskTimeoutCallback mCallback = null;

    public M2MTaskTimeoutTimer(long timeout, M2MTaskTimeoutCallback callback) {
        mTimeout = timeout;
        // The no-argument Handler binds to the constructing thread's Looper, so onTimeout runs on
        // that thread.
        mTimeoutHandler = new Handler();
        mCallback = callback;
        mRunnable = new Runnable() {
            @Override
            public void run() {
                mCallback.onTimeout();
            }
        };
    }

    public void start() {
        // Clearing any pending post makes start restart the countdown instead of queuing a second
        // timeout.
        mTimeoutHandler.removeCallbacks(mRunnable);
        mTimeoutHandler.postDelayed(mRunnable, mTimeout);
    }

    public void stop() {
        mTimeoutHandler.removeCallbacks(mRunnable);
    }

}
