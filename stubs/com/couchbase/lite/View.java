package com.couchbase.lite;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Couchbase Lite 1.x (small working replacement, see README): a named view. Its rows
 * are made by running the map function over the live documents when a query runs, sorted by key.
 */
public class View {
    private final Database mDatabase;
    private Mapper mMapper = null;

    View(Database database) {
        mDatabase = database;
    }

    public boolean setMap(Mapper mapper, String version) {
        mMapper = mapper;
        return true;
    }

    public Query createQuery() {
        return new Query(this);
    }

    List<QueryRow> rows() throws CouchbaseLiteException {
        final List<QueryRow> rows = new ArrayList<>();
        if (null == mMapper) {
            throw new CouchbaseLiteException("view has no map function");
        }
        for (final Map<String, Object> doc : mDatabase.liveDocuments()) {
            mMapper.map(doc, new Emitter() {
                @Override
                public void emit(Object key, Object value) {
                    rows.add(new QueryRow(key, (String) doc.get("_id")));
                }
            });
        }
        Collections.sort(rows, new Comparator<QueryRow>() {
            @Override
            public int compare(QueryRow a, QueryRow b) {
                int res = String.valueOf(a.mKey).compareTo(String.valueOf(b.mKey));
                return res != 0 ? res : a.getDocumentId().compareTo(b.getDocumentId());
            }
        });
        return rows;
    }
}
