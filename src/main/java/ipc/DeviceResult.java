package ipc;

import com.milerio.stdio.device.DeviceState;

import device.error.StatusException;
import stdio.device.DeviceSettings;

/**
 * The answer of a call to the device service: a status, and the handle, data, state or settings
 * that the call asked for.
 */
public class DeviceResult
{
	public StatusException.Status status = StatusException.Status.OK;
	public int handle = -1;
	public byte[] data;
	public DeviceState state;
	public DeviceSettings settings;

	public DeviceResult()
	{
	}

	public DeviceResult(int handle)
	{
		this.handle = handle;
	}

	public DeviceResult(StatusException error)
	{
		this.status = error.status;
	}

	public DeviceResult(byte[] data)
	{
		this.data = data;
	}

	public DeviceResult(DeviceState state)
	{
		this.state = state;
	}

	public DeviceResult(DeviceSettings settings)
	{
		this.settings = settings;
	}

	public StatusException.Status getStatus()
	{
		return status;
	}

	public int getHandle()
	{
		return handle;
	}

	public byte[] getData()
	{
		return data;
	}

	public DeviceState getState()
	{
		return state;
	}

	public DeviceSettings getSettings()
	{
		return settings;
	}
}
