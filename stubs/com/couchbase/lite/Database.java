package com.couchbase.lite;

import com.couchbase.lite.replicator.Replication;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Stand-in for Couchbase Lite 1.x (small working replacement, see README): a named database of
 * JSON documents kept in one file, "&lt;name&gt;.json" in the given folder. Only the winning
 * revision of each document is kept: a higher generation wins, equal generations are ordered by
 * revision id, the same rule the sync stand-in server applies, so both sides agree without storing
 * conflicts. Deleted documents stay as tombstones so that deletions replicate.
 */
public class Database {
    private static final Gson GSON = new GsonBuilder().serializeNulls().create();

    private final File mFile;
    private final Map<String, Map<String, Object>> mBodies = new TreeMap<>();
    private final Map<String, View> mViews = new HashMap<>();
    private final Map<String, ReplicationFilter> mFilters = new HashMap<>();
    private final List<Replication> mReplications = new ArrayList<>();
    private long mLocalChanges = 0;

    public Database(String name, File dir) {
        mFile = new File(dir, name + ".json");
        if (mFile.exists()) {
            try (Reader reader = new InputStreamReader(new FileInputStream(mFile), "UTF-8")) {
                Map<String, Map<String, Object>> bodies = GSON.fromJson(reader,
                        new TypeToken<Map<String, Map<String, Object>>>() {}.getType());
                if (bodies != null) {
                    mBodies.putAll(bodies);
                }
            } catch (IOException e) {
                throw new IllegalStateException("cannot read database " + mFile, e);
            }
        }
    }

    /** The document, whether it exists yet or not. */
    public Document getDocument(String docId) {
        return new Document(this, docId);
    }

    /** Null when the document does not exist or is deleted. */
    public Document getExistingDocument(String docId) {
        return null == getLiveBody(docId) ? null : new Document(this, docId);
    }

    public synchronized View getView(String name) {
        View view = mViews.get(name);
        if (null == view) {
            view = new View(this);
            mViews.put(name, view);
        }
        return view;
    }

    public synchronized View getExistingView(String name) {
        return mViews.get(name);
    }

    public synchronized void setFilter(String name, ReplicationFilter filter) {
        mFilters.put(name, filter);
    }

    public synchronized ReplicationFilter getFilter(String name) {
        return mFilters.get(name);
    }

    public Replication createPullReplication(URL remote) {
        return addReplication(new Replication(this, remote, true));
    }

    public Replication createPushReplication(URL remote) {
        return addReplication(new Replication(this, remote, false));
    }

    private synchronized Replication addReplication(Replication replication) {
        mReplications.add(replication);
        return replication;
    }

    /** Stops the database's replications; the documents stay in the file. */
    public synchronized boolean close() {
        for (Replication replication : mReplications) {
            replication.stop();
        }
        mReplications.clear();
        return true;
    }

    synchronized Map<String, Object> getLiveBody(String docId) {
        Map<String, Object> body = mBodies.get(docId);
        return null == body || isDeleted(body) ? null : new HashMap<>(body);
    }

    synchronized List<Map<String, Object>> liveDocuments() {
        List<Map<String, Object>> docs = new ArrayList<>();
        for (Map<String, Object> body : mBodies.values()) {
            if (!isDeleted(body)) {
                docs.add(new HashMap<>(body));
            }
        }
        return docs;
    }

    /** Saves a new local revision and returns its body. */
    synchronized Map<String, Object> putLocal(String docId, Map<String, Object> userProperties, boolean deleted)
            throws CouchbaseLiteException {
        Map<String, Object> old = mBodies.get(docId);
        int generation = null == old ? 1 : generation((String) old.get("_rev")) + 1;
        Map<String, Object> body = new HashMap<>(userProperties);
        body.put("_id", docId);
        body.put("_rev", generation + "-" + UUID.randomUUID().toString().replace("-", ""));
        if (deleted) {
            body.put("_deleted", true);
        }
        mBodies.put(docId, body);
        try {
            write();
        } catch (IOException e) {
            if (null == old) {
                mBodies.remove(docId);
            } else {
                mBodies.put(docId, old);
            }
            throw new CouchbaseLiteException("cannot write database " + mFile + ": " + e);
        }
        mLocalChanges++;
        notifyAll();
        return new HashMap<>(body);
    }

    // ---- used by Replication ----

    /** Every document body (tombstones included) that passes the named filter (null: all). */
    public synchronized List<Map<String, Object>> getAllRevisions(String filterName) {
        ReplicationFilter filter = null == filterName ? null : mFilters.get(filterName);
        List<Map<String, Object>> revisions = new ArrayList<>();
        for (Map<String, Object> body : mBodies.values()) {
            if (null == filter || filter.filter(new SavedRevision(new HashMap<>(body)), null)) {
                revisions.add(new HashMap<>(body));
            }
        }
        return revisions;
    }

    /** True when the revision would replace what is stored for its document. */
    public synchronized boolean isNewRevision(Map<String, Object> body) {
        Map<String, Object> old = mBodies.get((String) body.get("_id"));
        return revisionWins((String) body.get("_rev"), null == old ? null : (String) old.get("_rev"));
    }

    /** Stores the revisions (from a remote) that win over the stored ones; returns how many. */
    public synchronized int putRevisions(List<Map<String, Object>> bodies) throws IOException {
        int stored = 0;
        for (Map<String, Object> body : bodies) {
            if (isNewRevision(body)) {
                mBodies.put((String) body.get("_id"), new HashMap<>(body));
                stored++;
            }
        }
        if (stored > 0) {
            write();
        }
        return stored;
    }

    public synchronized long getLocalChangeCount() {
        return mLocalChanges;
    }

    /** Waits until a local revision is saved after the given count, or the time is up. */
    public synchronized void waitForLocalChange(long seen, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        long left = millis;
        while (mLocalChanges == seen && left > 0) {
            wait(left);
            left = end - System.currentTimeMillis();
        }
    }

    public static boolean revisionWins(String rev, String other) {
        if (null == other) {
            return true;
        }
        int gen = generation(rev);
        int otherGen = generation(other);
        return gen != otherGen ? gen > otherGen : rev.compareTo(other) > 0;
    }

    private static int generation(String rev) {
        return Integer.parseInt(rev.substring(0, rev.indexOf('-')));
    }

    private static boolean isDeleted(Map<String, Object> body) {
        return Boolean.TRUE.equals(body.get("_deleted"));
    }

    private void write() throws IOException {
        mFile.getParentFile().mkdirs();
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(mFile), "UTF-8")) {
            GSON.toJson(mBodies, writer);
        }
    }
}
