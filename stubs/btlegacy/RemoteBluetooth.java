package btlegacy;

/**
 * Stand-in for a remote device of the Bluetooth library of Android 1.x: its address.
 */
public class RemoteBluetooth
{
	public final String address;

	public RemoteBluetooth(String address)
	{
		this.address = address;
	}
}
