/*
 * Each pass reads the remote's whole _all_docs listing and compares only current revisions,
 * whereas Couchbase Lite 1.x pulls by following the remote's _changes feed from a saved checkpoint
 * and pushes after asking _revs_diff which revisions the remote is missing.
 */
package com.couchbase.lite.replicator;

import com.couchbase.lite.Database;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for Couchbase Lite 1.x (small working replacement, see README): a pull or push
 * replication with a remote CouchDB database, over CouchDB's own paths: GET
 * {remote}/_all_docs?include_docs=true to learn the remote revisions (deleted documents are listed
 * with "deleted": true in their value), POST {remote}/_bulk_docs with "new_edits": false to push.
 * It runs on its own thread: ACTIVE while documents are transferred, then IDLE (OFFLINE with
 * getLastError() set when the remote fails or refuses); a continuous one looks again after every
 * local save and every few seconds. Listeners hear each status change and each transfer.
 */
public class Replication {
    public enum ReplicationStatus {
        REPLICATION_STOPPED, REPLICATION_OFFLINE, REPLICATION_IDLE, REPLICATION_ACTIVE
    }

    public interface ChangeListener {
        void changed(ChangeEvent event);
    }

    /**
     * This event carries nothing in this stub, whereas a Couchbase Lite change event gives its
     * source replication through getSource(), so a listener here must keep its own reference to
     * the replication it watches.
     */
    public static class ChangeEvent {
        ChangeEvent() {
        }
    }

    private static final long POLL_MILLIS = 2000;
    private static final int TIMEOUT_MILLIS = 15000;
    private static final Gson GSON = new GsonBuilder().serializeNulls().create();

    private final Database mDatabase;
    private final String mRemote;
    private final boolean mPull;
    private boolean mContinuous = false;
    private Map<String, Object> mHeaders = new HashMap<>();
    private String mFilter = null;
    private final List<ChangeListener> mListeners = new CopyOnWriteArrayList<>();
    private volatile Thread mThread = null;
    private volatile ReplicationStatus mStatus = ReplicationStatus.REPLICATION_STOPPED;
    private volatile Throwable mLastError = null;
    private volatile int mChangesCount = 0;
    private volatile int mCompletedChangesCount = 0;

    public Replication(Database database, URL remote, boolean pull) {
        mDatabase = database;
        mRemote = remote.toString().replaceAll("/+$", "");
        mPull = pull;
    }

    public void setContinuous(boolean continuous) {
        mContinuous = continuous;
    }

    /** Sent with every request, e.g. "Cookie": "AuthSession=...". */
    public void setHeaders(Map<String, Object> headers) {
        mHeaders = headers;
    }

    /** Name of a filter registered with Database.setFilter; push only. */
    public void setFilter(String filterName) {
        // A pull ignores the filter in this stub, whereas in Couchbase Lite a pull filter names a
        // filter function on the remote that its changes feed applies.
        mFilter = filterName;
    }

    public void addChangeListener(ChangeListener listener) {
        mListeners.add(listener);
    }

    public void removeChangeListener(ChangeListener listener) {
        mListeners.remove(listener);
    }

    public ReplicationStatus getStatus() {
        return mStatus;
    }

    public Throwable getLastError() {
        return mLastError;
    }

    public int getChangesCount() {
        return mChangesCount;
    }

    public int getCompletedChangesCount() {
        return mCompletedChangesCount;
    }

    public synchronized void start() {
        if (mThread != null) {
            return;
        }
        mStatus = ReplicationStatus.REPLICATION_ACTIVE;
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                replicate();
            }
        }, mPull ? "pull " + mRemote : "push " + mRemote);
        mThread.setDaemon(true);
        mThread.start();
    }

    public synchronized void stop() {
        Thread thread = mThread;
        mThread = null;
        mStatus = ReplicationStatus.REPLICATION_STOPPED;
        if (thread != null) {
            thread.interrupt();
        }
    }

    private void replicate() {
        Thread self = Thread.currentThread();
        while (mThread == self) {
            long seen = mDatabase.getLocalChangeCount();
            ReplicationStatus status = ReplicationStatus.REPLICATION_IDLE;
            try {
                transfer(self);
                mLastError = null;
            } catch (IOException e) {
                mLastError = e;
                status = ReplicationStatus.REPLICATION_OFFLINE;
            }
            if (!mContinuous) {
                status = ReplicationStatus.REPLICATION_STOPPED;
                mThread = null;
            }
            if (status != mStatus) {
                mStatus = status;
                notifyListeners(self);
            }
            if (mThread != self) {
                return;
            }
            try {
                mDatabase.waitForLocalChange(seen, POLL_MILLIS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void transfer(Thread self) throws IOException {
        Map<String, Map<String, Object>> remote = fetchRemoteRevisions();
        List<Map<String, Object>> todo = new ArrayList<>();
        if (mPull) {
            for (Map<String, Object> body : remote.values()) {
                if (mDatabase.isNewRevision(body)) {
                    todo.add(body);
                }
            }
        } else {
            for (Map<String, Object> body : mDatabase.getAllRevisions(mFilter)) {
                Map<String, Object> there = remote.get((String) body.get("_id"));
                if (Database.revisionWins((String) body.get("_rev"), null == there ? null : (String) there.get("_rev"))) {
                    todo.add(body);
                }
            }
        }
        if (todo.isEmpty()) {
            return;
        }

        mChangesCount += todo.size();
        mStatus = ReplicationStatus.REPLICATION_ACTIVE;
        notifyListeners(self);
        if (mPull) {
            mDatabase.putRevisions(todo);
        } else {
            Map<String, Object> request = new HashMap<>();
            request.put("new_edits", false);
            request.put("docs", todo);
            send("POST", "/_bulk_docs", GSON.toJson(request));
        }
        mCompletedChangesCount += todo.size();
        notifyListeners(self);
    }

    /** Document id to its remote body; a deleted document becomes a tombstone body. */
    private Map<String, Map<String, Object>> fetchRemoteRevisions() throws IOException {
        Map<String, Object> result = GSON.fromJson(send("GET", "/_all_docs?include_docs=true", null),
                new TypeToken<Map<String, Object>>() {}.getType());
        Map<String, Map<String, Object>> revisions = new HashMap<>();
        for (Object item : (List<?>) result.get("rows")) {
            Map<?, ?> row = (Map<?, ?>) item;
            Map<?, ?> value = (Map<?, ?>) row.get("value");
            Map<String, Object> body = new HashMap<>();
            if (Boolean.TRUE.equals(value.get("deleted")) || null == row.get("doc")) {
                body.put("_id", row.get("id"));
                body.put("_rev", value.get("rev"));
                body.put("_deleted", true);
            } else {
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) row.get("doc")).entrySet()) {
                    body.put((String) entry.getKey(), entry.getValue());
                }
            }
            revisions.put((String) row.get("id"), body);
        }
        return revisions;
    }

    private String send(String method, String path, String body) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(mRemote + path).openConnection();
        try {
            conn.setConnectTimeout(TIMEOUT_MILLIS);
            conn.setReadTimeout(TIMEOUT_MILLIS);
            conn.setRequestMethod(method);
            conn.setRequestProperty("Accept", "application/json");
            for (Map.Entry<String, Object> header : mHeaders.entrySet()) {
                conn.setRequestProperty(header.getKey(), String.valueOf(header.getValue()));
            }
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body.getBytes("UTF-8"));
                }
            }
            int code = conn.getResponseCode();
            if (code / 100 != 2) {
                throw new IOException(method + " " + path + ": HTTP " + code);
            }
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) {
                    data.write(buf, 0, n);
                }
            }
            return data.toString("UTF-8");
        } finally {
            conn.disconnect();
        }
    }

    private void notifyListeners(Thread self) {
        for (ChangeListener listener : mListeners) {
            if (mThread != self && mContinuous) {
                return;
            }
            listener.changed(new ChangeEvent());
        }
    }
}
