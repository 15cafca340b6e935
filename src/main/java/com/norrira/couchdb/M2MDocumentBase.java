/*
 * Wraps one Couchbase Lite document as an in-memory property map that subclasses read and write
 * through protected accessors. open fetches or creates the document and fills the map via load,
 * which passes the stored user properties through the decryptValue hook. The accessors then work
 * only on that map and mark it modified. commit sends the map back through save, which runs the
 * encryptValue hook and writes a new revision. A successful open must come before any accessor
 * works, and changes persist only after commit.
 */
package com.norrira.couchdb;

import android.util.Log;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Document;
import com.couchbase.lite.UnsavedRevision;

import java.util.HashMap;
import java.util.Map;

/**
 * Document Wrapper
 */
public abstract class M2MDocumentBase {
    private static final String TAG = "M2MDocumentBase";

    private M2MDatabase mDatabase = null;
    private String mDocId = null;
    private Document mDoc = null;
    /**
     * Plain, decrypted copy of the document's user properties; load never returns null, so a new
     * or empty document yields an empty map here.
     */
    private Map<String, Object> mDocContent = null;
    /**
     * Set by setProperty and removeProperty; commit checks it to decide whether to write at all.
     */
    private boolean mDocModified = false;

    protected M2MDocumentBase(M2MDatabase db, String doc_id) {
        mDatabase = db;
        mDocId = doc_id;
    }

    public M2MDatabase getDatabase() {
        return mDatabase;
    }

    /**
     * With create_not_exist true, getDocument returns a new document when the id is absent, so the
     * result is true whenever a database is set. With false, a missing document returns false and
     * leaves the map as it was.
     */
    public boolean open(boolean create_not_exist) {
        boolean res = true;

        if (null == mDatabase) {
            res = false;
        } else {
            if (create_not_exist) {
                mDoc = mDatabase.getCouchbase().getDocument(mDocId);
            } else {
                mDoc = mDatabase.getCouchbase().getExistingDocument(mDocId);
                if (null == mDoc) {
                    res = false;
                    Log.w(TAG, "the document does not exist");
                }
            }

            if (mDoc != null) {
                mDocContent = load();
            }
        }

        return res;
    }

    public boolean commit() {
        // Returns true without touching the database when nothing was marked modified; otherwise
        // the result is that of save on the in-memory map.
        return mDocModified ? save(mDocContent) : true;
    }

    public void close() {
        // Only the document handle is dropped, so the property accessors then fail their null
        // check while toString still prints the last loaded map.
        mDoc = null;
    }

    @SuppressWarnings({"SameParameterValue", "WeakerAccess"})
    protected boolean setProperty(String key, Object value) {
        boolean res = true;

        do {
            if (null == mDoc || null == mDocContent) {
                Log.e(TAG, "无效的文档");
                res = false;
                break;
            }

            // Null values are rejected, so a property cannot be cleared by setting null;
            // removeProperty does that.
            if (null == key || key.isEmpty() || null == value) {
                Log.e(TAG, "无效的属性名称或值");
                res = false;
                break;
            }

            mDocContent.put(key, value);
            mDocModified = true;
        } while (false);

        return res;
    }

    protected Object getProperty(String key) {
        Object res = null;

        do {
            if (null == mDoc || null == mDocContent) {
                Log.e(TAG, "无效的文档");
                break;
            }

            if (null == key || key.isEmpty()) {
                Log.e(TAG, "无效的属性名称");
                break;
            }

            res = mDocContent.get(key);
        } while (false);

        return res;
    }

    protected boolean hasProperty(String key) {
        boolean res;

        do {
            if (null == mDoc || null == mDocContent) {
                Log.e(TAG, "无效的文档");
                res = false;
                break;
            }

            res = mDocContent.containsKey(key);
        } while (false);

        return res;
    }

    protected boolean removeProperty(String key) {
        boolean res = true;

        do {
            if (null == mDoc || null == mDocContent) {
                res = false;
                break;
            }

            // No key check here: removing an absent key still marks the document modified, so the
            // next commit writes.
            mDocContent.remove(key);
            mDocModified = true;
        } while (false);

        return res;
    }

    protected boolean isModified() {
        return mDocModified;
    }

    protected boolean save(Map<String, Object> plain_properties) {
        boolean ret = true;
        do {
            if (null == plain_properties) {
                Log.e(TAG, "无效的文档内容");
                ret = false;
                break;
            }

            if (null == mDoc) {
                Log.e(TAG, "无效的文档内容");
                ret = false;
                break;
            }

            // The revision receives the output of the encryptValue hook, not the caller's map;
            // with the default hook they are the same object.
            final Map<String, Object> encrypted_properties = encryptValue(plain_properties);

            try {
                // Document.update builds a new revision from the current one and calls the
                // updater; returning true asks it to save that revision, and a failure arrives as
                // CouchbaseLiteException.
                mDoc.update(new Document.DocumentUpdater() {
                    @Override
                    public boolean update(UnsavedRevision new_revision) {
                        new_revision.setUserProperties(encrypted_properties);
                        return true;
                    }
                });
            } catch (CouchbaseLiteException e) {
                Log.e(TAG, "更新文档失败");
                e.printStackTrace();
                ret = false;
            }
        } while (false);

        return ret;
    }

    @SuppressWarnings("unused")
    protected Map<String, Object> encryptValue(Map<String, Object> plain_properties) {
        // subclasses override to encrypt
        return plain_properties;
    }

    protected Map<String, Object> load() {
        Map<String, Object> plain_properties = null;

        do {
            // A document just created by getDocument has no current revision yet, so it loads as
            // an empty map.
            if (null == mDoc || mDoc.getCurrentRevision() == null) {
                break;
            }

            Map<String, Object> encrypted_properties = mDoc.getUserProperties();
            plain_properties = decryptValue(encrypted_properties);
        } while (false);

        // Guarantees a non-null map even when the document is missing or decryptValue returns
        // null, which the accessors' null checks rely on.
        if (null == plain_properties) {
            plain_properties = new HashMap<>();
        }

        return plain_properties;
    }

    @SuppressWarnings("unused")
    protected Map<String, Object> decryptValue(Map<String, Object> encrypted_properties) {
        // subclasses override to decrypt
        return encrypted_properties;
    }

    @Override
    public String toString() {
        return mDocContent != null ? mDocContent.toString() : "";
    }
}
