package com.couchbase.lite;

/**
 * Stand-in for Couchbase Lite 1.x (small working replacement, see README): receives the rows a
 * Mapper emits.
 */
public interface Emitter {
    void emit(Object key, Object value);
}
