package com.couchbase.lite;

import java.util.Map;

/**
 * Stand-in for Couchbase Lite 1.x (small working replacement, see README): a push filter; a
 * revision is pushed only when it returns true.
 */
public interface ReplicationFilter {
    boolean filter(SavedRevision revision, Map<String, Object> params);
}
