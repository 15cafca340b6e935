package com.norrira.ltcontrol;

/**
 * A piece of work that M2MAsyncWorker runs again and again until it is stopped.
 */
public interface M2MAsyncWorkerContinuousJob {
	void doWork();
}
