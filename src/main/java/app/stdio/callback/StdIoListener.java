package app.stdio.callback;

/**
 * Told when the device service is bound and unbound.
 */
public interface StdIoListener
{
	void onServiceConnected();

	void onServiceDisconnected();
}
