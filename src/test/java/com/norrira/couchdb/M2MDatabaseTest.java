/*
 * Checks that lock, log and config documents written through M2MDatabase survive closing and
 * reopening the database, that stored lock fields are not readable as plain text, and that
 * LockDocumentQuery lists only lock documents, leaves out deleted ones and shows re-added ones.
 * putLock and lockIds are static and package-visible so M2MSyncTest can reuse them on its own
 * databases. Both tests use database "db42" from the shared CouchDBClient and close it after each
 * test.
 */
package com.norrira.couchdb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import com.norrira.couchdb.norrira.ConfigDocument;
import com.norrira.couchdb.norrira.LockDocument;
import com.norrira.couchdb.norrira.LockDocumentQuery;
import com.norrira.couchdb.norrira.LogDocument;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class M2MDatabaseTest {
    private static final String DB = "db42";
    private final CouchDBClient client = CouchDBClient.getInstance();


    @After
    public void tearDown() {
        // Closing after each test means the next one reaches the database through getDatabase
        // again.
        client.closeDatabase(DB);
    }

    /**
     * Writes a lock document with a fixed user key LTK and one extra mKey with id 2, then commits
     * and closes it; callers pass a MAC that serves as document id and lock id.
     */
    static void putLock(M2MDatabase db, String mac, String name) {
        LockDocument lock = new LockDocument(db, mac);
        lock.open(true);
        lock.setLockId(mac);
        lock.setLockType(1);
        lock.setUsermKeyId(1);
        lock.setUsermKeyLTK(new byte[] {1, 2, 3, 4});
        lock.setLockComment(name);
        lock.addmKey(2, new byte[] {5, 6}, false, "Alice", 0, 0, null);
        lock.commit();
        lock.close();
    }

    /**
     * Each lock the query returns is opened read-only just long enough to read its id; the tests
     * expect ascending id order, as AA:01 is listed before BB:02 even when inserted after it.
     */
    static List<String> lockIds(M2MDatabase db) {
        List<String> ids = new ArrayList<>();
        for (LockDocument doc : new LockDocumentQuery(db).exec()) {
            doc.open(false);
            ids.add(doc.getLockId());
            doc.close();
        }
        return ids;
    }

    @Test
    public void documentsAreStoredEncryptedAndReadBackAfterRestart() throws Exception {
        M2MDatabase db = client.getDatabase(DB);
        // The non-ASCII comment checks that text round-trips through storage unchanged.
        putLock(db, "AA:01", "前门");
        // A second handle on the same id, opened with false, adds the factory password to the
        // existing lock document.
        LockDocument factory = new LockDocument(db, "AA:01");
        factory.open(false);
        factory.setFactoryPW("123456");
        factory.commit();
        factory.close();
        LogDocument log = new LogDocument(db, "AA:01_7");
        log.open(true);
        log.setLockId("AA:01");
        log.setLogId(7);
        log.setCmdType(0);
        log.setTimeStamp(1700000000L);
        log.setKeyId(2);
        log.setKeyComment("Alice");
        log.setOrigLog(new byte[] {9, 8});
        assertTrue(log.commit());
        // The config document's id is the database name.
        ConfigDocument config = new ConfigDocument(db, DB);
        config.open(true);
        config.setKeyguardEnabled(false);
        config.setAutoSyncEnabled(true);
        config.setFastUnlockList(Arrays.asList("AA:01"));
        config.setCommonLock("AA:01");
        assertTrue(config.commit());
        // Reads the raw "LOCK" property straight from the Couchbase document; it must not contain
        // the field name "LOCK_ID", so lock fields are not kept as readable JSON.
        String stored = (String) db.getCouchbase().getExistingDocument("AA:01").getUserProperties().get("LOCK");
        assertFalse(stored.contains("LOCK_ID"));

        // Close and reopen so every value below is read back from storage rather than from objects
        // still held.
        client.closeDatabase(DB);
        db = client.getDatabase(DB);
        LockDocument lock = new LockDocument(db, "AA:01");
        assertTrue(lock.open(false));
        assertEquals("前门", lock.getLockComment());
        assertArrayEquals(new byte[] {1, 2, 3, 4}, lock.getUsermKeyLTK());
        // The mKey's LTK reads back as hex: bytes 5 and 6 give "0506".
        assertEquals("0506", lock.getmKey(2).getString("LTK"));
        assertEquals("123456", lock.getFactoryPW());
        log = new LogDocument(db, "AA:01_7");
        assertTrue(log.open(false));
        assertEquals(1700000000L, log.getTimeStamp());
        assertEquals("Alice", log.getKeyComment());
        assertArrayEquals(new byte[] {9, 8}, log.getOrigLog());
        config = new ConfigDocument(db, DB);
        assertTrue(config.open(false));
        assertFalse(config.getKeyguardEnabled());
        assertTrue(config.getAutoSyncEnabled());
        assertEquals(Arrays.asList("AA:01"), config.getFastUnlockList());
        assertEquals("AA:01", config.getCommonLock());
    }

    @Test
    public void lockQueryListsOnlyLocksAndADeletedLockCanBeAddedAgain() {
        M2MDatabase db = client.getDatabase(DB);
        putLock(db, "BB:02", "Back");
        putLock(db, "AA:01", "Front");
        // A config document sits beside the locks, so the query has to skip a document that is not
        // a lock.
        ConfigDocument config = new ConfigDocument(db, DB);
        config.open(true);
        config.setAutoSyncEnabled(true);
        config.commit();
        assertEquals(Arrays.asList("AA:01", "BB:02"), lockIds(db));

        // After deletion open(false) returns false, showing the document is gone, and the query
        // stops listing it.
        assertTrue(db.deleteDoc("AA:01"));
        assertFalse(new LockDocument(db, "AA:01").open(false));
        assertEquals(Arrays.asList("BB:02"), lockIds(db));

        // Re-adding under the same id yields a lock with the new comment, not the deleted one.
        putLock(db, "AA:01", "Front again");
        assertEquals(Arrays.asList("AA:01", "BB:02"), lockIds(db));
        LockDocument lock = new LockDocument(db, "AA:01");
        lock.open(false);
        assertEquals("Front again", lock.getLockComment());
    }
}
