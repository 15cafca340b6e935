/*
 * Runs continuous two-way replication between the local Couchbase Lite database and a remote URL,
 * and reports the outcome through a CBLReplicationCallback. startSync creates a pull and a push
 * replication that share one change listener. The listener condenses their status into OK, FAILED
 * or PROGRESS messages, and a delayed runnable supplies TIMEOUT. All of these go to
 * ReplicationHandler, so the callbacks run on the handler's thread. The replicator must be built
 * on a thread with a Looper, and setDatabase and setReplicationURL must come before startSync;
 * stopSync cancels the timeout and detaches both replications.
 */
package com.norrira.couchdb;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.couchbase.lite.replicator.Replication;

import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * 数据同步
 */
public class M2MReplicator {
    private static final String TAG = "M2MReplicator";

    /**
     * Message codes for ReplicationHandler; any code other than OK, TIMEOUT and PROGRESS is
     * handled as a failure.
     */
    private static final int REPLICATION_OK = 0;
    private static final int REPLICATION_FAILED = 1;
    private static final int REPLICATION_TIMEOUT = 2;
    private static final int REPLICATION_PROGRESS = 3;

    public static abstract class CBLReplicationCallback {
        public abstract void onReplicationFinished();
        public abstract void onReplicationTimeout();
        public abstract void onReplicationFailed();
        public abstract void onProgress(int progress);
    }

    private M2MDatabase mDatabase = null;
    private URL mReplicationURL = null;
    private CBLReplicationCallback mCallback = null;
    /**
     * Fallback used when no callback or null is supplied, so handleMessage can always call
     * mCallback without a null check.
     */
    private CBLReplicationCallback mDefaultCallback = new CBLReplicationCallback() {
        @Override
        public void onReplicationFinished() {
            Log.i(TAG, "default callback invoked");
        }

        @Override
        public void onReplicationTimeout() {
            Log.i(TAG, "default callback invoked");
        }

        @Override
        public void onReplicationFailed() {
            Log.i(TAG, "default callback invoked");
        }

        @Override
        public void onProgress(int progress) {
            Log.i(TAG, "default callback invoked");
        }
    };
    /**
     * Timeout in milliseconds, read when startSync posts the timeout runnable; changing it affects
     * only later starts.
     */
    private long mReplicationTimeout = 50000;
    private volatile Replication mPush = null;
    private volatile Replication mPull = null;
    private ReplicationHandler mReplicationHandler = null;

    private Runnable mReplicationTimeoutCallback = new Runnable() {
        @Override
        public void run() {
            mReplicationHandler.sendEmptyMessage(REPLICATION_TIMEOUT);
        }
    };

    /**
     * True while a transfer is under way, so the listener emits OK or FAILED once per transfer
     * rather than on every inactive event.
     */
    private boolean mDataTransmitting = false;
    private Replication.ChangeListener mReplicationListener = new Replication.ChangeListener() {
        @Override
        public void changed(Replication.ChangeEvent changeEvent) {
            // Fired by both push and pull. Continuous replications leave ACTIVE once caught up, so
            // "not active" means both have settled. stopSync may null the fields meanwhile, so
            // the event is read from local copies and dropped once either is gone.
            Replication pull = mPull, push = mPush;
            if (pull == null || push == null) {
                return;
            }
            boolean active = pull.getStatus() == Replication.ReplicationStatus.REPLICATION_ACTIVE
                    || push.getStatus() == Replication.ReplicationStatus.REPLICATION_ACTIVE;
            if (!active) {
                if (mDataTransmitting) {
                    mDataTransmitting = false;
                    Throwable push_error = push.getLastError();
                    Throwable pull_error = pull.getLastError();
                    if (null == pull_error && null == push_error) {
                        mReplicationHandler.sendEmptyMessage(REPLICATION_OK);
                    } else {
                        mReplicationHandler.sendEmptyMessage(REPLICATION_FAILED);
                    }
                }
            } else {
                // Counts sum both directions: pull 30 of 40 and push 5 of 10 give completed 35 and
                // total 50. A mismatch re-arms mDataTransmitting, so the next time both settle a
                // result is reported.
                int completed = pull.getCompletedChangesCount() + push.getCompletedChangesCount();
                int total = pull.getChangesCount() + push.getChangesCount();
                if (completed != total) {
                    mDataTransmitting = true;
                }

                // arg1 carries the total and arg2 the completed count; handleMessage turns them
                // into a percentage.
                Message msg = new Message();
                msg.arg1 = total;
                msg.arg2 = completed;
                msg.what = REPLICATION_PROGRESS;
                mReplicationHandler.sendMessage(msg);
            }
        }
    };
    private long mRepStartTime = 0L;

    public M2MReplicator() {
        // Handler() binds to the creating thread's Looper, which is where every callback later
        // runs.
        mReplicationHandler = new ReplicationHandler(this);
        mCallback = mDefaultCallback;
    }

    public void setDatabase(M2MDatabase db) {
        mDatabase = db;
    }

    public boolean setReplicationURL(String url) {
        try {
            mReplicationURL = new URL(url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            mReplicationURL = null;
        }

        return mReplicationURL != null;
    }

    public void setCallback(CBLReplicationCallback cb) {
        if (cb != null) {
            mCallback = cb;
        } else {
            mCallback = mDefaultCallback;
        }
    }

    public void setTimeout(long timeout) {
        mReplicationTimeout = timeout;
    }

    /**
     * Returns false only when the database or URL is missing; replication errors arrive later
     * through the callback, not through this result.
     */
    protected boolean startSync(String userToken) {
        boolean ret = true;

        do {
            if (null == mDatabase || null == mReplicationURL) {
                Log.e(TAG , "database or url is null");
                ret = false;
                break;
            }

            mPull = mDatabase.getCouchbase().createPullReplication(mReplicationURL);
            mPull.setContinuous(true);
            mPush = mDatabase.getCouchbase().createPushReplication(mReplicationURL);
            mPush.setContinuous(true);

            Map<String, Object> dict = new HashMap<>();
            // Both directions send the token as a CouchDB AuthSession cookie.
            dict.put("Cookie", "AuthSession=" + userToken);
            mPull.setHeaders(dict);
            mPush.setHeaders(dict);

            // The push filter is applied only when the database has one registered under
            // PUSH_FILTER; otherwise all local changes are pushed.
            if (mDatabase.getCouchbase().getFilter(M2MDatabase.PUSH_FILTER) != null) {
                mPush.setFilter(M2MDatabase.PUSH_FILTER);
            }

            mPull.addChangeListener(mReplicationListener);
            mPush.addChangeListener(mReplicationListener);

            // Start time feeds the latency that is logged when the OK message is handled.
            mRepStartTime = System.currentTimeMillis();
            mPull.start();
            mPush.start();
            mReplicationHandler.postDelayed(mReplicationTimeoutCallback, mReplicationTimeout);

            // Marks a transfer as in progress, so the first time both replications go inactive an
            // OK or FAILED message is sent.
            mDataTransmitting = true;
        } while (false);

        return ret;
    }

    protected boolean stopSync() {
        // Cancelling the timeout first keeps a stale TIMEOUT from reaching the callback after the
        // replications are gone.
        if (mReplicationHandler != null && mReplicationTimeoutCallback != null) {
            mReplicationHandler.removeCallbacks(mReplicationTimeoutCallback);
        }

        if (mPull != null) {
            mPull.stop();
            // Detaching the listener and nulling the field makes any event still in flight hit the
            // listener's null check and be dropped.
            mPull.removeChangeListener(mReplicationListener);
            mPull = null;
        }

        if (mPush != null) {
            mPush.stop();
            mPush.removeChangeListener(mReplicationListener);
            mPush = null;
        }

        Log.i(TAG, "Replication stopped");
        return true;
    }

    public boolean isRunning() {
        return mPull != null || mPush != null;
    }

    private static class ReplicationHandler extends Handler
    {
        /**
         * The weak reference keeps pending messages from holding the replicator alive; a message
         * arriving after it is collected is ignored.
         */
        WeakReference<M2MReplicator> mRef;

        ReplicationHandler(M2MReplicator replicator) {
            mRef = new WeakReference<>(replicator);
        }

        @Override
        public void handleMessage(Message msg)
        {
            M2MReplicator replicator = mRef.get();
            if (null == replicator)
                return;

            // Any message, progress included, cancels the pending timeout, so the timeout fires
            // only if no event at all arrives within mReplicationTimeout.
            replicator.mReplicationHandler.removeCallbacks(replicator.mReplicationTimeoutCallback);
            if (REPLICATION_OK == msg.what) {
                long rep_latency = System.currentTimeMillis() - replicator.mRepStartTime;
                Log.d("RepTime", "replication time: " + rep_latency);

                // Conflicts are resolved before the finished callback runs, so the callback sees
                // the resolved state.
                replicator.mDatabase.resolveAllConflicts();
                replicator.mCallback.onReplicationFinished();
            } else if (REPLICATION_TIMEOUT == msg.what) {
                replicator.mCallback.onReplicationTimeout();
            } else if (REPLICATION_PROGRESS == msg.what) {
                float task_size = msg.arg1;
                float task_completed = msg.arg2;
                int progress = 0;
                // Guards against division by zero when neither direction has changes. For example,
                // 35 of 50 gives 70, and the int cast truncates, so 1 of 3 gives 33.
                if (0.0f != task_size) {
                    progress = (int)(task_completed / task_size * 100.0);
                }

                replicator.mCallback.onProgress(progress);
            } else {
                replicator.mCallback.onReplicationFailed();
            }
        }
    }
}
