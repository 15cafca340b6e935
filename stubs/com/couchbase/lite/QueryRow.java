package com.couchbase.lite;

/**
 * Stand-in for Couchbase Lite 1.x (small working replacement, see README): one emitted view row.
 */
public class QueryRow {
    final Object mKey;
    private final String mDocumentId;

    QueryRow(Object key, String documentId) {
        mKey = key;
        mDocumentId = documentId;
    }

    public String getDocumentId() {
        return mDocumentId;
    }
}
