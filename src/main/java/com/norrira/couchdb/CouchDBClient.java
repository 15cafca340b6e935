package com.norrira.couchdb;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps one M2MDatabase per name, opened on first use. init must be called once at app start with
 * the app's context: each database is a file in its files folder.
 */
public class CouchDBClient {
    private static CouchDBClient sInstance = null;

    private Context mContext = null;
    private final Map<String, M2MDatabase> mDatabases = new HashMap<>();

    public static synchronized CouchDBClient getInstance() {
        if (null == sInstance) {
            sInstance = new CouchDBClient();
        }
        return sInstance;
    }

    public synchronized void init(Context context) {
        mContext = context.getApplicationContext();
    }

    /** The same instance for the same name until closeDatabase; never null. */
    public synchronized M2MDatabase getDatabase(String dbName) {
        M2MDatabase db = mDatabases.get(dbName);
        if (null == db) {
            db = new M2MDatabase(mContext, dbName);
            mDatabases.put(dbName, db);
        }
        return db;
    }

    /** Stops the database's replication and closes it; getDatabase opens it again. */
    public synchronized void closeDatabase(String dbName) {
        M2MDatabase db = mDatabases.remove(dbName);
        if (db != null) {
            db.close();
        }
    }
}
