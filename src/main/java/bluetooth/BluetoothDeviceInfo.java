package bluetooth;

/**
 * Name, address and type of a Bluetooth device, as listed for the user to choose.
 */
public class BluetoothDeviceInfo
{
	private String name;
	private final String address;
	private final int type;

	public BluetoothDeviceInfo(String name, String address, int type)
	{
		this.name = name;
		this.address = address;
		this.type = type;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getAddress()
	{
		return address;
	}

	public int getType()
	{
		return type;
	}
}
