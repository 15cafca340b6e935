package com.couchbase.lite;

/**
 * Stand-in for Couchbase Lite 1.x (small working replacement, see README): a query over all rows
 * of a view.
 */
public class Query {
    private final View mView;

    Query(View view) {
        mView = view;
    }

    public QueryEnumerator run() throws CouchbaseLiteException {
        return new QueryEnumerator(mView.rows());
    }
}
