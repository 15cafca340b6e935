/*
 * Lists the database's lock documents through a Couchbase Lite view that indexes every document
 * having a "LOCK" property. The constructor defines the view only when none exists, so it must run
 * before exec() can find it. exec() runs the view and wraps each row's document id in a
 * LockDocument.
 */
package com.norrira.couchdb.norrira;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Emitter;
import com.couchbase.lite.Mapper;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.QueryRow;
import com.couchbase.lite.View;
import com.norrira.couchdb.M2MDatabase;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Lists the lock documents (those with a "LOCK" property) through a Couchbase Lite view, like
 * LogDocumentQuery does for logs.
 */
public class LockDocumentQuery {

    private M2MDatabase mDatabase = null;
    private static final String VIEW_NAME = "LOCK_VIEW";

    public LockDocumentQuery(M2MDatabase db){
        mDatabase = db;
        // The map is set only when the view is missing, so building more queries does not redefine
        // it.
        if(mDatabase != null && mDatabase.getCouchbase().getExistingView(VIEW_NAME) == null){
            View view = mDatabase.getCouchbase().getView(VIEW_NAME);
            view.setMap(new Mapper() {
                @Override
                public void map(Map<String, Object> document, Emitter emitter) {
                    // The key is the lock id, which is the document id of a lock document.
                    if(document.containsKey("LOCK")){
                        // The emitted LOCK value is never read by exec(), which uses only the
                        // row's document id.
                        emitter.emit(document.get("_id"), document.get("LOCK"));
                    }
                }
            }, "1.0");
        }
    }

    public List<LockDocument> exec(){
        List<LockDocument> lock_list = new ArrayList<LockDocument>();
        if(mDatabase != null){
            View lock_view = mDatabase.getCouchbase().getExistingView(VIEW_NAME);
            if(lock_view != null){
                Query query = lock_view.createQuery();
                try {
                    QueryEnumerator result = query.run();
                    for(Iterator<QueryRow> it = result; it.hasNext();){
                        QueryRow row = it.next();
                        lock_list.add(new LockDocument(mDatabase, row.getDocumentId()));
                    }
                }catch (CouchbaseLiteException e){
                    // A failed query is only printed; the rows added so far are still returned.
                    e.printStackTrace();
                }
            }
        }
        // Empty when the database is null or the view was never created.
        return lock_list;
    }
}
