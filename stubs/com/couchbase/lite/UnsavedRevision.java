package com.couchbase.lite;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Couchbase Lite 1.x (small working replacement, see README): the new revision a
 * Document.DocumentUpdater fills in.
 */
public class UnsavedRevision {
    private Map<String, Object> mUserProperties;

    UnsavedRevision(Map<String, Object> userProperties) {
        mUserProperties = userProperties;
    }

    /** Replaces all user properties of the new revision. */
    public void setUserProperties(Map<String, Object> userProperties) {
        mUserProperties = new HashMap<>(userProperties);
    }

    Map<String, Object> getUserProperties() {
        return mUserProperties;
    }
}
