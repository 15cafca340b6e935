/*
 * Builds a lock document with one mKey and one fingerprint, makes the same lock current on
 * M2MBLEController, then has LogDocumentInsert store four logs and checks the key comment and key
 * uuid each one gets. It then writes a log by hand, clears three static filter flags by reflection
 * and finds that log by command type. Last, a power settings document's per-lock Wi-Fi off mask is
 * checked after the database is closed and reopened.
 */
package com.norrira.couchdb.norrira;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.norrira.androidutils.utlis.M2MStringUtils;
import com.norrira.couchdb.CouchDBClient;
import com.norrira.couchdb.M2MDatabase;
import com.norrira.ddzm.R;
import com.norrira.stcontrol.M2MBLEController;
import com.norrira.stcontrol.M2MLock;
import com.norrira.stcontrol.M2MLog;

import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 63: a lock's logs stored with their key comments; Wi-Fi off periods per lock. */
@RunWith(RobolectricTestRunner.class)
public class LogDocumentInsertTest {

    /**
     * Timestamp is 1700000000 plus the log id and the original log is one byte equal to the id, so
     * log(11, 3) has timestamp 1700000011 and bytes {11}.
     */
    private static M2MLog log(int logId, int keyId) {
        M2MLog log = new M2MLog(logId, 1700000000L + logId, keyId, null, null, 0);
        log.mCmdType = M2MBLEController.CmdType.CMDTYPE_UNLOCK;
        log.mOrigLog = new byte[] {(byte) logId};
        return log;
    }

    @Test
    public void logsAreStoredWithKeyCommentsAndWiFiOffPeriodsAreKept() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        M2MDatabase db = CouchDBClient.getInstance().getDatabase("db63");
        LockDocument lock = new LockDocument(db, "AA:63");
        lock.open(true);
        lock.setLockId("AA:63");
        lock.setLockType(1);
        lock.setUsermKeyId(1);
        lock.setUsermKeyLTK(new byte[16]);
        lock.setLockComment("Front");
        // mKey 3 with LTK {7, 7} and fingerprint 5 named "Thumb" are the entries the logs below
        // are matched against.
        lock.addmKey(3, new byte[] {7, 7}, false, "Bob", 0, 0, "r1");
        lock.addFingerprint(5, "Thumb");
        lock.commit();
        lock.close();
        // Gives the controller an M2MLock with the same id as the lock document before any logs
        // are inserted.
        M2MBLEController.init(app);
        M2MBLEController.getController().setLock(new M2MLock("AA:63", "Front", 1, 1, new byte[16]));

        // Key id 200 together with fingerprint id 5 takes its comment from the fingerprint,
        // "Thumb".
        M2MLog finger = log(12, 200);
        finger.mFingerprintId = 5;
        // Logs 11 to 14 carry a listed mKey, a fingerprint, key id 1 (the lock's user key id) and
        // key 4, which the lock document does not list.
        new LogDocumentInsert(app, db, "AA:63").insert(Arrays.asList(log(11, 3), finger, log(13, 1), log(14, 4)));

        assertEquals(4, new LogDocumentQuery(db).exec("AA:63").size());
        LogDocument bob = new LogDocument(db, "AA:63_11");
        bob.open(false);
        assertEquals("Bob", bob.getKeyComment());
        // The key uuid is the hex MD5 of mKey 3's LTK bytes {7, 7}.
        assertEquals(M2MStringUtils.byteArrayToHexString(MessageDigest.getInstance("MD5").digest(new byte[] {7, 7})),
                bob.getKeyUuid());
        assertEquals(1700000011L, bob.getTimeStamp());
        LogDocument thumb = new LogDocument(db, "AA:63_12");
        thumb.open(false);
        assertEquals("Thumb", thumb.getKeyComment());
        LogDocument admin = new LogDocument(db, "AA:63_13");
        admin.open(false);
        // Key id 1 matches the lock's user key id and gets the admin string as its comment.
        assertEquals(app.getString(R.string.cn_lla_admin), admin.getKeyComment());
        assertEquals("00000000000000000000000000000000", admin.getKeyUuid());
        // key 4 is not in the lock's record: stored all the same, as an unknown user's
        LogDocument unlisted = new LogDocument(db, "AA:63_14");
        unlisted.open(false);
        assertEquals(app.getString(R.string.cn_lla_unkown_user), unlisted.getKeyComment());
        // a log stored without a key description, found by the type filter set first in a new process
        M2MLog alarm = log(15, 201);
        alarm.mCmdType = M2MBLEController.CmdType.CMDTYPE_ALARMON;
        LogDocument bare = new LogDocument(db, "AA:63_15");
        bare.open(true);
        bare.setLockId("AA:63");
        bare.setLogId(15);
        bare.setCmdType(alarm.getCmdID());
        bare.setTimeStamp(alarm.mTimeStp);
        bare.setKeyId(201);
        bare.setOrigLog(alarm.mOrigLog);
        bare.commit();
        bare.close();
        // get(null) works because selectData is a static JSONObject shared by all queries;
        // removing these flags leaves the type filter set below as the only filter.
        Field filters = LogDocumentQuery.class.getDeclaredField("selectData");
        filters.setAccessible(true);
        for (String flag : new String[] {"isTimeChecked", "isOperatorChecked", "isTypeChecked"}) {
            ((JSONObject) filters.get(null)).remove(flag);
        }
        List<M2MLog> alarms = new LogDocumentQuery(db).filterType(M2MBLEController.CmdType.CMDTYPE_ALARMON)
                .getM2MLogList("AA:63");
        // clearFilter on a new query resets the shared filter state for any later query.
        new LogDocumentQuery(db).clearFilter();
        assertEquals(1, alarms.size());
        assertEquals(1700000015L, alarms.get(0).mTimeStp);

        // A 24-entry mask with entries 1, 2, 3, 22 and 23 set.
        int[] mask = new int[24];
        mask[1] = mask[2] = mask[3] = mask[22] = mask[23] = 1;
        PowerSettingsDocument power = new PowerSettingsDocument(db, "POWER");
        power.open(true);
        power.setWiFiOffTimePeriod("AA:63", mask);
        power.commit();
        // Closing and reopening makes the mask come from storage.
        CouchDBClient.getInstance().closeDatabase("db63");
        power = new PowerSettingsDocument(CouchDBClient.getInstance().getDatabase("db63"), "POWER");
        power.open(false);
        assertArrayEquals(mask, power.getWiFiOffTimePeriod("AA:63"));
        // A lock with no saved mask reads back as 24 zeros.
        assertArrayEquals(new int[24], power.getWiFiOffTimePeriod("BB:64"));
    }
}
