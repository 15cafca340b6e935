/*
 * Runs two M2MDatabase instances with separate storage directories against an HttpServer whose
 * SyncHandler maps tokens to user ids, and checks push then pull, a deletion spreading back, a
 * timeout from a socket that never answers, and refusal of an unknown token. sync sets up
 * replication with a token, starts it and attaches an Outcome that records which callback fired.
 * waitFor idles the main looper and polls until a condition holds, failing the test if it never
 * does.
 */
package com.norrira.couchdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Looper;

import com.norrira.couchdb.norrira.LockDocument;
import com.norrira.ddzm.utils.app.GlobalParameter;
import com.norrira.ddzm.utils.app.ServerParameter;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.SyncHandler;

/** Two phones of user 7 sync through the stand-in server's CouchDB paths. */
@RunWith(RobolectricTestRunner.class)
public class M2MSyncTest {
    /**
     * Only "token-7" maps to user "7"; the lookup returns null for any other token.
     */
    private final Map<String, String> tokens = new HashMap<>();
    private HttpServer server;

    private static class Outcome extends M2MReplicator.CBLReplicationCallback {
        /**
         * Written by the replication callbacks and read by the polling in waitFor, hence volatile;
         * null until a callback fires.
         */
        volatile String result = null;

        @Override
        public void onReplicationFinished() {
            result = "finished";
        }

        @Override
        public void onReplicationTimeout() {
            result = "timeout";
        }

        @Override
        public void onReplicationFailed() {
            result = "failed";
        }

        @Override
        public void onProgress(int progress) {
        }
    }

    @Before
    public void setUp() throws Exception {
        tokens.put("token-7", "7");
        // Port 0 picks a free port, and a backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", new SyncHandler(tokens::get));
        server.start();
        // Replication URLs built from API_BASE then reach this server.
        ServerParameter.API_BASE = "localhost:" + server.getAddress().getPort();
        GlobalParameter.isDebugMode = true;
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Wraps the application so getFilesDir returns a subdirectory named after the phone; "a" and
     * "b" then each keep their own copy of database "db7".
     */
    private static M2MDatabase phone(String name) {
        final File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        Context context = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public File getFilesDir() {
                return dir;
            }
        };
        return new M2MDatabase(context, "db7");
    }

    private static Outcome sync(M2MDatabase db, String token) {
        Outcome outcome = new Outcome();
        // Replication is set up for user id "7" with the given token before sync starts it; the
        // Outcome is attached after that and returned for polling.
        db.setupReplication(token, null, M2MDatabase.genNorriRaReplicatinUrl(null, 0, "7", true), null);
        db.sync(token);
        db.setSyncCallback(outcome);
        return outcome;
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 200 rounds of 50 ms, about 10 seconds, idling the main looper each round; the
        // assert after the loop fails the test if the condition never held.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(condition.call());
    }

    @Test
    public void twoPhonesOfOneUserShareALockAndItsDeletion() throws Exception {
        final M2MDatabase a = phone("a");
        final M2MDatabase b = phone("b");
        // a pushes first and b pulls afterwards, so the lock reaches b only through the server.
        M2MDatabaseTest.putLock(a, "AA:01", "Front door");
        final Outcome pushed = sync(a, "token-7");
        waitFor(() -> "finished".equals(pushed.result));
        final Outcome pulled = sync(b, "token-7");
        waitFor(() -> "finished".equals(pulled.result));
        assertEquals(Arrays.asList("AA:01"), M2MDatabaseTest.lockIds(b));
        LockDocument lock = new LockDocument(b, "AA:01");
        lock.open(false);
        assertEquals("Front door", lock.getLockComment());

        // No further sync call is made here, yet a's lock list must empty, so the deletion on b
        // reaches a through the replication already running.
        b.deleteDoc("AA:01");
        waitFor(() -> M2MDatabaseTest.lockIds(a).isEmpty());
        a.close();
        b.close();
    }

    @Test
    public void aServerThatNeverAnswersIsReportedAsTimedOut() throws Exception {
        // A bound loopback socket that never accepts: connections wait in its backlog of 50 and
        // get no reply.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            ServerParameter.API_BASE = "localhost:" + silent.getLocalPort();
            M2MDatabase a = phone("a");
            Outcome outcome = sync(a, "token-7");
            // Moves the main looper's clock 51 seconds ahead, so a timeout posted on it for any
            // time within that span fires without real waiting.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(51));
            assertEquals("timeout", outcome.result);
            a.close();
        }
    }

    @Test
    public void aWrongTokenIsRefusedAndReportedAsFailed() throws Exception {
        M2MDatabase a = phone("a");
        M2MDatabaseTest.putLock(a, "AA:01", "Front door");
        // "stolen" is not in tokens, so the server refuses the push and the outcome becomes
        // "failed".
        final Outcome outcome = sync(a, "stolen");
        waitFor(() -> "failed".equals(outcome.result));
        a.close();
        // b pulls with the valid token and finds no locks, showing nothing from a's refused push
        // reached the server.
        M2MDatabase b = phone("b");
        final Outcome pulled = sync(b, "token-7");
        waitFor(() -> "finished".equals(pulled.result));
        assertEquals(Collections.emptyList(), M2MDatabaseTest.lockIds(b));
        b.close();
    }
}
