package com.norrira.ltcontrol;

import java.util.concurrent.locks.ReentrantLock;

/**
 * One lock shared by everything that touches the remote session's socket: the writer, the
 * reader loop and the close task. lock() and unlock() are called on the same thread.
 */
class M2MSocketMutex {
	private static ReentrantLock sLock = null;

	static synchronized void init() {
		if (sLock == null)
			sLock = new ReentrantLock();
	}

	static void lock() {
		init();
		sLock.lock();
	}

	static void unlock() {
		if (sLock != null && sLock.isHeldByCurrentThread())
			sLock.unlock();
	}
}
