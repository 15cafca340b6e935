package com.norrira.ltcontrol;

/**
 * Runs its job repeatedly on a background thread between start() and stop(). The same worker
 * can be started again after stop(); a thread left over from an earlier run ends after its
 * current pass.
 */
public class M2MAsyncWorker {
	private M2MAsyncWorkerContinuousJob mJob = null;
	private Thread mThread = null;

	public synchronized void setJob(M2MAsyncWorkerContinuousJob job) {
		mJob = job;
	}

	public synchronized boolean isRunning() {
		return mThread != null;
	}

	public synchronized void start() {
		if (mThread != null || mJob == null)
			return;
		final M2MAsyncWorkerContinuousJob job = mJob;
		mThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while (isCurrent())
						job.doWork();
				} finally {
					synchronized (M2MAsyncWorker.this) {
						if (mThread == Thread.currentThread())
							mThread = null;
					}
				}
			}
		}, "M2MAsyncWorker");
		mThread.start();
	}

	public synchronized void stop() {
		mThread = null;
	}

	private synchronized boolean isCurrent() {
		return mThread == Thread.currentThread();
	}
}
