package com.norrira.stcontrol;

import android.os.SystemClock;

/**
 * Keeps one command at a time in flight: a command may go out only when the previous one got its
 * feedback, or when that feedback is overdue (then the task's own timeout has reported it).
 */
public class M2MCmdManager {

    public static final long CMD_FEEDBACK_TIMEOUT = 10000;

    private boolean mWaitFeedback = false;
    private long mSentTime = 0;

    public synchronized boolean isCmdSendable(int cmdType) {
        return !mWaitFeedback || SystemClock.uptimeMillis() - mSentTime >= CMD_FEEDBACK_TIMEOUT;
    }

    public synchronized void setCmd(int cmdType) {
        mWaitFeedback = true;
        mSentTime = SystemClock.uptimeMillis();
    }

    public synchronized void setCmdGetFeedback(boolean got) {
        mWaitFeedback = !got;
    }

    public synchronized void initCmdStatus() {
        mWaitFeedback = false;
    }
}
