package app.stdio.callback;

import app.stdio.event.DeviceEvent;

import com.milerio.stdio.device.DeviceState;

/**
 * What a device reports while it runs; each call names the device by its handle.
 */
public interface DeviceCallback
{
	void onStateChanged(int deviceId, DeviceState state);

	void onConnecting(int deviceId, int attempt);

	void onConnected(int deviceId);

	void onConnectionFailed(int deviceId, DeviceEvent error);

	/** The connection broke; a reconnect follows */
	void onConnectionLost(int deviceId, DeviceEvent error);

	void onClientConnected(int deviceId, String address);

	void onClientDisconnected(int deviceId, String address);

	void onDataReceived(int deviceId, int byteCount);

	void onDataSent(int deviceId, int byteCount, int byteCountSent);

	void onError(int deviceId, DeviceEvent error);
}
