package com.milerio.stdio;

public abstract class BasicThread extends Thread {

	public enum ThreadStatus {
		CONTINUE, DONE, TERMINATED
	}

	int interval = 0;

	/** Constructor. */
	public BasicThread(int interval) {
		this.interval = interval;
	}

	/**
	 * Calls {@link #doWork()} until it no longer returns {@link ThreadStatus#CONTINUE}, sleeping the interval in between.
	 * An interruption ends the loop with {@link ThreadStatus#TERMINATED}.
	 */
	@Override
	public void run() {
		onStart();
		ThreadStatus ts;
		do {
			try {
				ts = doWork();
				// This is checked after doWork(), so an interrupt during doWork() ends the loop even
				// if it returned CONTINUE. interrupted() also clears the flag.
				if (Thread.interrupted()) {
					throw new InterruptedException();
				}
				// The interval is in milliseconds. With zero or less, doWork() runs again straight
				// away. No sleep follows the step that ends the loop.
				if (ts == ThreadStatus.CONTINUE && interval > 0) {
					Thread.sleep(interval);
				}
			} catch (InterruptedException ie) {
				ts = ThreadStatus.TERMINATED;
			}
		} while (ts == ThreadStatus.CONTINUE);
		onFinished(ts);
	}

	/**
	 * Enters the state pattern.
	 */
	protected abstract ThreadStatus doWork() throws InterruptedException;

	/**
	 * Override to be notified that the thread is starting.
	 *
	 */
	protected abstract void onStart();

	/**
	 * Override to be notified that the thread has finished.
	 */
	protected abstract void onFinished(ThreadStatus state);
}
