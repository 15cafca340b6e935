package com.norrira.couchdb;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.ReplicationFilter;
import com.norrira.ddzm.utils.app.GlobalParameter;
import com.norrira.ddzm.utils.app.ServerParameter;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * One user's database: the Couchbase database (a file in the app's files folder), the cipher of
 * the document values and the replication with the user's database on the server.
 */
public class M2MDatabase {
    private static final String TAG = "M2MDatabase";
    static final String PUSH_FILTER = "push_filter";

    private final Database mCouchbase;
    private final DBCipher mCipher;
    private M2MReplicator mReplicator = null;

    M2MDatabase(Context context, String name) {
        mCouchbase = new Database(name, context.getFilesDir());
        mCipher = new DBCipher(name);
    }

    public Database getCouchbase() {
        return mCouchbase;
    }

    public DBCipher getDBCipher() {
        return mCipher;
    }

    /**
     * Deletes the document (a deletion revision, so the other phones of the user lose it on sync
     * too). The id can be used again for a new document.
     */
    public boolean deleteDoc(String docId) {
        Document doc = mCouchbase.getExistingDocument(docId);
        if (null == doc) {
            Log.w(TAG, "no document to delete: " + docId);
            return false;
        }
        try {
            return doc.delete();
        } catch (CouchbaseLiteException e) {
            Log.e(TAG, "failed to delete " + docId, e);
            return false;
        }
    }

    /**
     * The database keeps only the winning revision of each document (the server applies the same
     * rule), so no conflict is ever left to resolve.
     */
    public void resolveAllConflicts() {
    }

    /**
     * URL of the user's database on the server: "db" + userId under ServerParameter.API_BASE
     * (host[:port]) unless a host is given; a port above 0 replaces the port. https when ssl is asked
     * for outside debug mode, like the HTTP API.
     */
    public static String genNorriRaReplicatinUrl(String host, int port, String userId, boolean ssl) {
        String base = null == host ? ServerParameter.API_BASE : host;
        if (port > 0) {
            base = base.split(":")[0] + ":" + port;
        }
        return (ssl && !GlobalParameter.isDebugMode ? "https://" : "http://") + base + "/db" + userId;
    }

    /**
     * Prepares the continuous pull and push with url; a push filter, when given, limits what is
     * pushed; a null callback means the replicator's default one. The session token is handed
     * over by sync.
     */
    public boolean setupReplication(String userToken, ReplicationFilter pushFilter, String url,
                                    M2MReplicator.CBLReplicationCallback callback) {
        stopReplication();
        if (pushFilter != null) {
            mCouchbase.setFilter(PUSH_FILTER, pushFilter);
        }
        mReplicator = new M2MReplicator();
        mReplicator.setDatabase(this);
        mReplicator.setCallback(callback);
        return mReplicator.setReplicationURL(url);
    }

    /** (Re)starts the replication set up before, authenticated with the session token. */
    public boolean sync(String userToken) {
        if (null == mReplicator) {
            Log.e(TAG, "replication is not set up");
            return false;
        }
        if (mReplicator.isRunning()) {
            mReplicator.stopSync();
        }
        return mReplicator.startSync(userToken);
    }

    public void setSyncCallback(M2MReplicator.CBLReplicationCallback callback) {
        if (mReplicator != null) {
            mReplicator.setCallback(callback);
        }
    }

    public void removeSyncCallback() {
        setSyncCallback(null);
    }

    void close() {
        stopReplication();
        mCouchbase.close();
    }

    private void stopReplication() {
        if (mReplicator != null) {
            mReplicator.stopSync();
            mReplicator = null;
        }
    }

    /**
     * AES of the document values, as Base64 text of IV + cipher text. The key comes from the
     * database name ("db" + userId), so every phone of the user reads what the others wrote.
     * encrypt and decrypt return null on failure.
     */
    public static class DBCipher {
        private final SecretKeySpec mKey;
        private final SecureRandom mRandom = new SecureRandom();

        DBCipher(String dbName) {
            byte[] hash;
            try {
                hash = MessageDigest.getInstance("SHA-256")
                        .digest(("M2MDatabase/" + dbName).getBytes(StandardCharsets.UTF_8));
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
            mKey = new SecretKeySpec(hash, 0, 16, "AES");
        }

        public String encrypt(String plain) {
            try {
                byte[] iv = new byte[16];
                mRandom.nextBytes(iv);
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                cipher.init(Cipher.ENCRYPT_MODE, mKey, new IvParameterSpec(iv));
                byte[] data = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
                byte[] out = Arrays.copyOf(iv, iv.length + data.length);
                System.arraycopy(data, 0, out, iv.length, data.length);
                return Base64.encodeToString(out, Base64.NO_WRAP);
            } catch (GeneralSecurityException | RuntimeException e) {
                Log.e(TAG, "encrypt failed", e);
                return null;
            }
        }

        public String decrypt(String enc) {
            try {
                byte[] data = Base64.decode(enc, Base64.NO_WRAP);
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                cipher.init(Cipher.DECRYPT_MODE, mKey, new IvParameterSpec(data, 0, 16));
                return new String(cipher.doFinal(data, 16, data.length - 16), StandardCharsets.UTF_8);
            } catch (GeneralSecurityException | RuntimeException e) {
                Log.e(TAG, "decrypt failed", e);
                return null;
            }
        }
    }
}
