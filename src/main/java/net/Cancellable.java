package net;

/**
 * A running call that can be stopped.
 */
public interface Cancellable
{
	void cancel();
}
