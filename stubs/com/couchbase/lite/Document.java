package com.couchbase.lite;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Couchbase Lite 1.x (small working replacement, see README): one document of a
 * Database. It holds no state of its own; every call reads or writes the database.
 */
public class Document {
    public interface DocumentUpdater {
        boolean update(UnsavedRevision newRevision);
    }

    private final Database mDatabase;
    private final String mId;

    Document(Database database, String id) {
        mDatabase = database;
        mId = id;
    }

    /** Null while the document was never saved or is deleted. */
    public SavedRevision getCurrentRevision() {
        Map<String, Object> body = mDatabase.getLiveBody(mId);
        return null == body ? null : new SavedRevision(body);
    }

    /** The properties without the "_id", "_rev", ... entries. */
    public Map<String, Object> getUserProperties() {
        Map<String, Object> body = mDatabase.getLiveBody(mId);
        if (null == body) {
            return null;
        }
        Map<String, Object> props = new HashMap<>();
        for (Map.Entry<String, Object> entry : body.entrySet()) {
            if (!entry.getKey().startsWith("_")) {
                props.put(entry.getKey(), entry.getValue());
            }
        }
        return props;
    }

    /**
     * The updater edits a new revision based on the current one (empty for a new or deleted
     * document); it is saved when the updater returns true.
     */
    public SavedRevision update(DocumentUpdater updater) throws CouchbaseLiteException {
        synchronized (mDatabase) {
            Map<String, Object> current = getUserProperties();
            UnsavedRevision revision = new UnsavedRevision(null == current ? new HashMap<String, Object>() : current);
            if (!updater.update(revision)) {
                return null;
            }
            return new SavedRevision(mDatabase.putLocal(mId, revision.getUserProperties(), false));
        }
    }

    /** Saves a deletion (tombstone) revision, so the deletion is replicated too. */
    public boolean delete() throws CouchbaseLiteException {
        synchronized (mDatabase) {
            if (null == mDatabase.getLiveBody(mId)) {
                throw new CouchbaseLiteException("document " + mId + " does not exist");
            }
            mDatabase.putLocal(mId, new HashMap<String, Object>(), true);
            return true;
        }
    }
}
