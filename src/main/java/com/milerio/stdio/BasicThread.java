package com.milerio.stdio;

public abstract class BasicThread extends Thread {

	public enum ThreadState {
		CONTINUE, DONE, TERMINATED
	}

	int interval = 0;

	/** Constructor. */
	public BasicThread(int interval) {
		this.interval = interval;
	}

	/**
	 * Calls {@link #step()} until it no longer returns {@link ThreadState#CONTINUE}, sleeping the interval in between.
	 * An interruption ends the loop with {@link ThreadState#TERMINATED}.
	 */
	@Override
	public void run() {
		onStart();
		ThreadState ts;
		do {
			try {
				ts = step();
				// This is checked after step(), so an interrupt during step() ends the loop even
				// if it returned CONTINUE. interrupted() also clears the flag.
				if (Thread.interrupted()) {
					throw new InterruptedException();
				}
				// The interval is in milliseconds. With zero or less, step() runs again straight
				// away. No sleep follows the step that ends the loop.
				if (ts == ThreadState.CONTINUE && interval > 0) {
					Thread.sleep(interval);
				}
			} catch (InterruptedException ie) {
				ts = ThreadState.TERMINATED;
			}
		} while (ts == ThreadState.CONTINUE);
		onFinished(ts);
	}

	/**
	 * Enters the state pattern.
	 */
	protected abstract ThreadState step() throws InterruptedException;

	/**
	 * Override to be notified that the thread is starting.
	 *
	 */
	protected abstract void onStart();

	/**
	 * Override to be notified that the thread has finished.
	 */
	protected abstract void onFinished(ThreadState state);
}
