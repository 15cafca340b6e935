package com.couchbase.lite;

import java.util.Map;

/**
 * Stand-in for Couchbase Lite 1.x (small working replacement, see README): a view's map function,
 * called with every live document (its "_id", "_rev" and user properties).
 */
public interface Mapper {
    void map(Map<String, Object> document, Emitter emitter);
}
