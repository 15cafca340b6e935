/*
 * Exercises M2MRemoteController over TLS against a RelayServer that fronts a LockStandIn. Each
 * test starts the server on the lock-center port with one session, trusts its certificate, and
 * builds a controller for the lock at ADDRESS. A dynamic proxy implementing both callback
 * interfaces turns every callback into a string in mEvents. await drives the main looper and
 * consumes matching events, so the tests follow connect, state, unlock, log read, a refused
 * session, a tampered reply and a hang-up in the order the controller reports them.
 */
package com.norrira.ltcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.norrira.androidutils.utlis.M2MTLSContext;
import com.norrira.callbacks.BasicCtrlCallback;
import com.norrira.callbacks.LogCtrlCallback;
import com.norrira.stcontrol.M2MBLEController.CmdType;
import com.norrira.stcontrol.M2MLock;
import com.norrira.stcontrol.M2MLog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.lock.LockStandIn;
import standin.relay.RelayServer;

/** Remote control through the lock center and relay stand-in, down to the lock stand-in. */
@RunWith(RobolectricTestRunner.class)
public class M2MRemoteControllerTest {
	/**
	 * The same address, name and type 12 are given both to the LockStandIn and to the M2MLock set
	 * on the controller.
	 */
	private static final String ADDRESS = "C0:11:22:33:44:55";
	private static final int SESSION_ID = 4711;
	/**
	 * The one key registered for session 4711; connecting with any other key is refused in the
	 * second test.
	 */
	private static final String SESSION_KEY = "k3y-of-session-1";

	/**
	 * await iterates and removes on the test thread while callbacks append; a copy-on-write list
	 * lets each pass iterate over a stable snapshot.
	 */
	private final List<String> mEvents = new CopyOnWriteArrayList<String>();
	/**
	 * Set by the proxy when onLogRead arrives, and read only after await has seen that event.
	 */
	private List<M2MLog> mLogs;
	private RelayServer mServer;
	private M2MRemoteController mController;

	@Before
	public void setUp() throws Exception {
		mServer = new RelayServer(ServerConfig.LOCK_CENTER_PORT, "relay.lockcenter.example",
				new LockStandIn(ADDRESS, "door", 12));
		mServer.addSession(SESSION_ID, SESSION_KEY);
		mServer.start();
		M2MTLSContext.getM2MTLSContext().getTrustStore().setCertificateEntry("relay-standin", mServer.getCertificate());
		Application app = RuntimeEnvironment.getApplication();
		M2MRemoteController.init(app);
		// A controller of its own, made after the certificate is trusted.
		mController = new M2MRemoteController(app);
		mController.setLock(new M2MLock(ADDRESS, "door", 12, 1, "admin"));
		mController.addCallback(Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {BasicCtrlCallback.class, LogCtrlCallback.class}, new InvocationHandler() {
					@SuppressWarnings("unchecked")
					@Override
					public Object invoke(Object proxy, Method method, Object[] args) {
						// Object methods reaching the proxy are not recorded, and equals answers
						// by identity.
						if (method.getDeclaringClass() == Object.class)
							return method.getName().equals("equals") ? proxy == args[0] : 0;
						if (method.getName().equals("onLogRead"))
							mLogs = (List<M2MLog>) args[0];
						// Each event is the method name plus Arrays.toString of its arguments, for
						// example onLockConnected[CONN_OK], which is what await matches by prefix.
						mEvents.add(method.getName() + (args == null ? "" : Arrays.toString(args)));
						return null;
					}
				}));
	}

	@After
	public void tearDown() {
		// Disconnects before the server stops, so no session from this test is left open.
		mController.lockDisconnect();
		mServer.stop();
	}

	@Test
	public void sessionStateUnlockAndLogRead() {
		mController.lockConnect(SESSION_ID, SESSION_KEY);
		await("onLockConnected[CONN_OK]");
		assertTrue(mController.isLockConnected());

		mController.lockStateRequest();
		await("onLockStateChanged");
		assertTrue(mController.getLock().mLocked);

		mController.unLock();
		await("onLockStateChanged");
		assertFalse(mController.getLock().mLocked);

		// After the unlock, the log read from entry 0 holds exactly one record: that unlock, with
		// key id 1.
		mController.logRead(0);
		await("onLogRead[");
		assertEquals(1, mLogs.size());
		assertEquals(CmdType.CMDTYPE_UNLOCK, mLogs.get(0).mCmdType);
		assertEquals(1, mLogs.get(0).mKeyId);
		// The lock center's connection was closed once it named the relay; only the session's is open.
		assertEquals(1, mServer.openConnections());
	}

	@Test
	public void refusedSessionReportsErrorAndLaterConnectTriesAgain() {
		mController.lockConnect(SESSION_ID, "not-the-key");
		// A wrong session key fails with UNKNOWN_ERROR and leaves the controller disconnected, yet
		// the next lockConnect with the right key succeeds.
		await("onLockConnected[UNKNOWN_ERROR]");
		assertFalse(mController.isLockConnected());

		mController.lockConnect(SESSION_ID, SESSION_KEY);
		await("onLockConnected[CONN_OK]");
	}

	@Test
	public void tamperedReplyIsRefused() {
		mController.lockConnect(SESSION_ID, SESSION_KEY);
		await("onLockConnected[CONN_OK]");
		// From here the server alters its replies. The controller reports INVALID_BLE_MSG, drops
		// the connection and never reports a state change.
		mServer.setTamper(true);

		mController.lockStateRequest();
		await("onCommunicationError[INVALID_BLE_MSG]");
		assertFalse(mController.isLockConnected());
		assertFalse(mEvents.contains("onLockStateChanged"));
	}

	@Test
	public void relayClosingTheConnectionEndsTheSession() {
		mController.lockConnect(SESSION_ID, SESSION_KEY);
		await("onLockConnected[CONN_OK]");
		// With hang-up on, the server closes the connection on the next request, which the
		// controller reports as onLockDisconnected.
		mServer.setHangUp(true);

		mController.lockStateRequest();
		await("onLockDisconnected");
		assertFalse(mController.isLockConnected());
	}

	/** Runs the main looper until an event starting with prefix arrives, and takes it. */
	private void await(String prefix) {
		// Has a 15-second wall-clock limit. Each pass idles the main looper so posted callbacks
		// run, then sleeps 20 ms to give work on other threads time. Only the first matching event
		// is removed, so a repeated event such as onLockStateChanged can be awaited again later.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			for (String event : mEvents) {
				if (event.startsWith(prefix)) {
					mEvents.remove(event);
					return;
				}
			}
			// Once the deadline has passed, fails with the events seen so far.
			assertTrue("no " + prefix + " in " + mEvents, System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
