package com.couchbase.lite;

/**
 * Stand-in for Couchbase Lite 1.x (small working replacement, see README): a failed database
 * operation.
 */
public class CouchbaseLiteException extends Exception {
    public CouchbaseLiteException(String message) {
        super(message);
    }
}
