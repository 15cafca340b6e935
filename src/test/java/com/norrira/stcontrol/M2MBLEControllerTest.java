/*
 * Tests drive M2MBLEController against a simulated lock (a LockStandIn wrapped in a LockLink)
 * under Robolectric and check the controller's callbacks. Before each test the controller
 * registers the link's recorder as its callback and connects as key 1 with password "admin". Each
 * command goes through run, which clears the recorded events and arguments, runs the command,
 * idles one second and returns the events as text. Tests then compare that text or read a
 * callback's arguments from link.args by callback index. Setting link.mute makes the lock stop
 * answering, which the timeout tests use.
 */
package com.norrira.stcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norrira.androidutils.utlis.M2MStringUtils;
import com.norrira.stcontrol.model.Combination;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import standin.lock.LockStandIn;

@RunWith(RobolectricTestRunner.class)
public class M2MBLEControllerTest {
    private static final String MAC = "C0:11:22:33:44:55";
    private LockLink link;
    private M2MBLEController ctl;

    @Before
    public void connect() {
        link = new LockLink(RuntimeEnvironment.getApplication(), new LockStandIn(MAC, "Door", 12));
        ctl = new M2MBLEController();
        ctl.setApplicationContext(RuntimeEnvironment.getApplication());
        ctl.addCallback(link.recorder());
        // Nothing clears link.events after this connect, so the first test can check the events
        // this connect reports.
        connectAs(new M2MLock(MAC, "Door", 12, 1, "admin"));
    }

    private void connectAs(M2MLock key) {
        // Disconnecting first lets tests reconnect with another key at any point.
        ctl.lockDisconnect();
        ctl.setLock(key);
        run(ctl::lockConnect);
    }

    private String run(Runnable command) {
        // Clearing events and args first means the returned text and link.args hold only this
        // command's callbacks.
        link.events.clear();
        link.args.clear();
        command.run();
        LockLink.idle(1000);
        return link.events.toString();
    }

    @Test
    public void findsTheLockAndConnectsOnlyWithAKeyItKnows() {
        // These events come from the connect in connect(), because no run has cleared them yet.
        assertEquals("[onLockScanning, onLockConnecting, onLockConnected[CONN_OK]]", link.events.toString());
        assertTrue(ctl.isLockConnected() && ctl.getLock().mLocked);
        M2MBLEDevice found = ctl.getScanner().getDiscoveredDevices().get(0);
        assertEquals(MAC + " Door 12", found.getAddress() + " " + found.getReleaseName() + " " + found.getType());
        // This reconnect reports no onLockScanning, unlike the first connect, and the wrong
        // password ends in MKEY_ERROR.
        connectAs(new M2MLock(MAC, "Door", 12, 1, "wrong"));
        assertEquals("[onLockConnecting, onLockConnected[MKEY_ERROR]]", link.events.toString());
        assertFalse(ctl.isLockConnected());
    }

    @Test
    public void unlocks() {
        assertEquals("[onLockStateChanged]", run(ctl::unLock));
        assertFalse(ctl.getLock().mLocked);
    }

    @Test
    public void switchesTheAlarm() {
        assertEquals("[onLockStateChanged]", run(() -> ctl.alarmSwitch(true)));
        assertTrue(ctl.getLock().mAlarmOn);
    }

    @Test
    public void syncsTheTime() {
        assertEquals("[onTimeSynced]", run(() -> ctl.timeSync(System.currentTimeMillis() / 1000, 8)));
        assertTrue(ctl.getLock().mRTCSynced);
    }

    @Test
    public void readsTheLogsNewerThanTheStart() {
        run(ctl::unLock);
        run(() -> ctl.alarmSwitch(true));
        // Only the alarm switch's callback is left here, because each run clears what the one
        // before it recorded.
        assertEquals(1, link.events.size());
        run(() -> ctl.logRead(0));
        List<M2MLog> logs = (List<M2MLog>) link.args.get(0)[0];
        assertEquals(2, logs.size());
        // The entry whose mLogId is 2 is checked, so the assertion does not depend on the order of
        // the list.
        assertEquals(M2MBLEController.CmdType.CMDTYPE_ALARMON, logs.get(0).mLogId == 2
                ? logs.get(0).mCmdType : logs.get(1).mCmdType);
    }

    @Test
    public void changesTheAdminPasswordOnlyWithTheRightOldOne() {
        // A change whose first step times out is over; it takes no later change's answers.
        link.mute = true;
        run(() -> ctl.adminPasswdModify("admin", "lost"));
        // The ten-second idle goes past the command timeout, so CMD_TIMEOUT is recorded while the
        // lock is still muted.
        LockLink.idle(10000);
        assertEquals("[onCommunicationError[CMD_TIMEOUT]]", link.events.toString());
        link.mute = false;
        ctl.getScanner().stopScan();    // the lock, unseen for 10 s, is found again at the next connect
        assertEquals("[onAdminPasswdModified[INCORRECT_OLD_PASSWD]]", run(() -> ctl.adminPasswdModify("bad", "x")));
        // A successful change reports a disconnect before MOD_PWD_OK, and a reconnect with the new
        // password then succeeds.
        assertEquals("[onLockDisconnected, onAdminPasswdModified[MOD_PWD_OK]]",
                run(() -> ctl.adminPasswdModify("admin", "new")));
        connectAs(new M2MLock(MAC, "Door", 12, 1, "new"));
        assertTrue(ctl.isLockConnected());
    }

    @Test
    public void requestsAMobileKeyThatOpensTheLockUntilReclaimed() {
        assertTrue(run(() -> ctl.mKeyRequest(0)).startsWith("[onMKeyReceived[2, "));
        // The key arrives as a hex string in the second argument of onMKeyReceived; it is decoded
        // to bytes to build key 2.
        M2MLock key = new M2MLock(MAC, "Door", 12, 2, M2MStringUtils.hexStringToByteArray((String) link.args.get(0)[1]));
        connectAs(key);
        assertTrue(ctl.isLockConnected());
        assertEquals("[onMKeyReclaimed[2]]", run(() -> ctl.mKeyReclaim(2)));
        connectAs(key);
        // After mKeyReclaim(2), the same key no longer connects.
        assertFalse(ctl.isLockConnected());
    }

    @Test
    public void pairsAndUnpairsASmartKey() {
        assertTrue(run(ctl::sKeyPair).startsWith("[onSKeyPairReady, onSKeyPaired[129, "));
        // The ROM string is the second argument of the second callback, onSKeyPaired, and
        // unpairing with it is echoed back.
        String rom = (String) link.args.get(1)[1];
        assertEquals("[onSKeyUnpaired[" + rom + "]]", run(() -> ctl.sKeyUnpair(rom)));
    }

    @Test
    public void addsAFingerprintThroughItsNotices() {
        assertEquals("[onFingerprintAdd[true, 65521, 0], onFingerprintAdd[true, 65523, 0], "
                + "onFingerprintAdd[true, 65522, 0], onFingerprintAdd[true, 1, 1]]", run(ctl::fingerprintAdd));
    }

    @Test
    public void addsAnIdCard() {
        assertTrue(run(ctl::rfidAdd).matches("\\[onRunRFIDCard\\[true], onAddRFIDCard\\[ADD_RFID_SUCCESS, \\w{8}, 1]]"));
    }

    @Test
    public void generatesAndReadsOneTimeCombinations() {
        assertTrue(run(ctl::updateOneTimeCombination).startsWith("[onOneTimeCombRepoGenerated[true], "));
        // onOneTimeCombRepoGenerated comes first, so the list is the first argument of the second
        // callback.
        List<Combination> combs = (List<Combination>) link.args.get(1)[0];
        assertEquals(10, combs.size());
        assertEquals(10, combs.get(9).mId);
        assertTrue(combs.get(9).mPwd.matches("\\d{8}"));
    }

    @Test
    public void resetsTheLock() {
        assertEquals("[onFactoryDataReset[true]]", run(ctl::resetDevice));
    }

    @Test
    public void reportsACommandTimeout() {
        link.mute = true;
        run(ctl::unLock);
        LockLink.idle(10000);
        assertEquals("[onCommunicationError[CMD_TIMEOUT]]", link.events.toString());
    }

    @Test
    public void refusesASecondCommandWhileOneWaits() {
        // The alarm switch is sent while the unlock is still waiting for its answer, so it is
        // refused at once and its error comes before the unlock's result.
        assertEquals("[onCommunicationError[CMD_SENT_TOO_FAST], onLockStateChanged]", run(() -> {
            ctl.unLock();
            ctl.alarmSwitch(true);
        }));
    }
}
