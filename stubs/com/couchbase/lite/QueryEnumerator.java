package com.couchbase.lite;

import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for Couchbase Lite 1.x (small working replacement, see README): the rows of a query run.
 */
public class QueryEnumerator implements Iterator<QueryRow> {
    private final Iterator<QueryRow> mRows;

    QueryEnumerator(List<QueryRow> rows) {
        mRows = rows.iterator();
    }

    @Override
    public boolean hasNext() {
        return mRows.hasNext();
    }

    @Override
    public QueryRow next() {
        return mRows.next();
    }
}
