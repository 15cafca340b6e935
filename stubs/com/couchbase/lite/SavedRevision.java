package com.couchbase.lite;

import java.util.Map;

/**
 * Stand-in for Couchbase Lite 1.x (small working replacement, see README): a stored revision of a
 * document.
 */
public class SavedRevision {
    private final Map<String, Object> mProperties;

    SavedRevision(Map<String, Object> properties) {
        mProperties = properties;
    }

    /** All properties, "_id" and "_rev" included. */
    public Map<String, Object> getProperties() {
        return mProperties;
    }
}
