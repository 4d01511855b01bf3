/*
 * Keeps a single Bluetooth client device in the stdio service in step with the app's Bluetooth
 * settings and passes received data and state changes to one Listener. The constructor binds the
 * service; once onServiceConnected2 runs, or connect is called after binding, syncDeviceState
 * creates, updates, starts or stops the device depending on whether Bluetooth is enabled and
 * whether the stored config matches the running one. The device handle and the bound flag are
 * static, so every instance shares them. When a config change needs a running device stopped
 * first, a command is queued and replayed from onStateChanged2 once the device reports a stopped
 * state. Service failures are turned into error and ERROR state callbacks through the same
 * listener methods the service calls.
 */
package com.milerio.inventory.android.activity;

import com.milerio.commons.logger.LogChannel;
import com.milerio.commons.logger.LogFactory;
import com.milerio.inventory.android.ApplicationInventory;
import com.milerio.inventory.android.BluetoothSettings;
import com.milerio.stdio.android.Connection;
import com.milerio.stdio.android.preference.PreferenceStore;
import com.milerio.stdio.android.service.ServiceProxy;
import com.milerio.stdio.android.service.StdioService;
import com.milerio.stdio.datasource.DatasourceType;
import com.milerio.stdio.device.DeviceConfig;
import com.milerio.stdio.device.DeviceState;
import com.milerio.stdio.exception.ApiCallException;
import com.milerio.stdio.exception.DeviceErrorException;
import com.milerio.stdio.exception.DeviceNotStartedException;
import com.milerio.stdio.exception.DeviceNotStoppedException;
import com.milerio.stdio.exception.ServiceNotConnectedException;

import java.io.UnsupportedEncodingException;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

public class BluetoothManager implements StdioService.ServiceListener {

	private static final LogChannel LOG = LogFactory.getLogger("StdIO-BTMgr");

	public interface Listener {
		public void onDataAvailable(String data);

		public void onStateUpdated(DeviceState s);
	}
	
	/**
	 * -1 means no device has been created yet; after createDevice succeeds the handle is reused
	 * for updates, starts and stops.
	 */
	private static int deviceHandle = -1;

	private BluetoothSettings settings;
	private PreferenceStore preferences;
	private ServiceProxy service;
	private Listener listener;
	private Connection lastError;
	private static boolean serviceBound = false;

	/**
	 * Holds work that must wait until the device reports a stopped state; syncDeviceState adds to
	 * it and onStateChanged2 drains it.
	 */
	private Queue<Command> pendingCommands = new LinkedBlockingQueue<Command>();

	enum Command {
		APPLY_SETTINGS_AND_START,
	}

	public BluetoothManager(ApplicationInventory application) {
		this.settings = application.getBluetoothSettings();

		this.preferences = new PreferenceStore(application.getApplicationContext());
		this.service = new ServiceProxy(this);
		this.listener = null;
		this.lastError = null;

		this.service.bind(application.getApplicationContext());
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	public Connection getLastError() {
		return this.lastError;
	}

	public boolean isBluetoothEnabled() {
		return settings.isEnabled();
	}

	public void disconnect() {
		this.service.release();
	}

	/**
	 * Syncing here covers a service that was bound before this call; otherwise onServiceConnected2
	 * does it. The current state is pushed to the listener right away, and UNKNOWN is sent if the
	 * query throws.
	 */
	public void connect() {
		this.service.setListener(this);
		if (serviceBound) {
			syncDeviceState();
		}

		if (listener != null && deviceHandle != -1) {
			try {
				listener.onStateUpdated(service.getDeviceState(deviceHandle));
			} catch (Exception e) {
				listener.onStateUpdated(DeviceState.UNKNOWN);
			}
		}
	}

	private boolean matchesCurrentDevice(DeviceConfig newConfig) {
		DeviceConfig currentConfig = null;

		// If the lookup fails, the error is reported and currentConfig stays null when passed to
		// isSameAs.
		try {
			currentConfig = this.service.getDeviceConfig(deviceHandle);
		} catch (ServiceNotConnectedException e) {
			setServiceDisconnectedError();
		} catch (ApiCallException e) {
			reportApiError(e);
		}

		return newConfig.isSameAs(currentConfig);
	}
	
	public void startDevice() {
		try {
			this.service.startDevice(deviceHandle);
			LOG.info("start device");
		} catch (ServiceNotConnectedException e) {
			setServiceDisconnectedError();
		} catch (DeviceNotStoppedException e) {
			// device is not in a state for start intent, ignore and wait for the
			// status listener
		} catch (ApiCallException e) {
			reportApiError(e);
		}
	}

	private void stopDevice() {
		try {
			this.service.stopDevice(deviceHandle);
			LOG.info("stop device");
		} catch (ServiceNotConnectedException e) {
			setServiceDisconnectedError();
		} catch (DeviceNotStartedException e) {
			// device is not in a state for stop intent, ignore and wait for the
			// status listener
		} catch (ApiCallException e) {
			reportApiError(e);
		}
	}
	
	private void setLastError(Connection error) {
		// A null error clears the last error; errors with MAX_CONNECTION_ATTEMPTS are ignored, so
		// the earlier error stays visible.
		if (error == null) {
			lastError = error;
		} else if (error.getErrorCode() != DeviceErrorException.Error.MAX_CONNECTION_ATTEMPTS) {
			lastError = error;
		}
	}

	private DeviceState getDeviceState() {
		try {
			return this.service.getDeviceState(deviceHandle);
		} catch (ServiceNotConnectedException e) {
			setServiceDisconnectedError();
			return null;
		} catch (ApiCallException e) {
			reportApiError(e);
			return null;
		}
	}

	private DeviceConfig getDeviceConfig() {
		try {
			// If loading the stored config throws, a default BLUETOOTH_CLIENT config is saved and
			// returned, so later loads read the saved default.
			return preferences.loadDeviceConfig();
		} catch (Exception e) {
			DeviceConfig config = new DeviceConfig(DatasourceType.BLUETOOTH_CLIENT);
			this.preferences.saveDeviceConfig(config);
			return config;
		}
	}
	
	private void setServiceDisconnectedError() {
		// Sends the error through this class's own service callbacks, so the last error and the
		// listener are updated as if the service had reported it.
		this.onError2(this.deviceHandle, new Connection(new DeviceErrorException(new ServiceNotConnectedException())));
		this.onStateChanged2(this.deviceHandle, DeviceState.ERROR);
	}
	
	private String readAllData(int handle, String encoding) {
		StringBuilder result = new StringBuilder();

		try {
			byte[] data = service.readData(handle);
			// Reads chunks until the service returns null; on an error the text read so far is
			// still returned.
			while (data != null) {
				result.append(new String(data, encoding));
				data = service.readData(handle);
			}
		} catch (ServiceNotConnectedException e) {
			setServiceDisconnectedError();
		} catch (ApiCallException e) {
			reportApiError(e);
		} catch (UnsupportedEncodingException e) {
			LOG.error("fetchData: ERR (" + e.getMessage() + ")");
		}

		return result.toString();
	}

	private void reportApiError(ApiCallException e) {
		this.onError2(this.deviceHandle, new Connection(new DeviceErrorException(e)));
		this.onStateChanged2(this.deviceHandle, DeviceState.ERROR);
	}

	private boolean createDevice(DeviceConfig config) {
		try {
			// The first call creates the device and stores its handle; later calls update the
			// existing device in place. Returns false when the service call fails.
			if (deviceHandle == -1) {
				deviceHandle = this.service.createDevice(config);

			} else {
				this.service.updateDevice(deviceHandle, config);
			}
			return true;
		} catch (ServiceNotConnectedException e) {
			setServiceDisconnectedError();
		} catch (ApiCallException e) {
			reportApiError(e);
		}

		return false;
	}

	private void syncDeviceState() {
		if (settings.isEnabled()) {
			DeviceConfig config = getDeviceConfig();

			// No device: create and start. Config changed and device stopped: update and start.
			// Config changed and device running: queue a restart and stop. Config unchanged: just
			// start. Bluetooth disabled: stop any existing device.
			if (deviceHandle == -1) {
				if (createDevice(config)) {
					startDevice();
				}
			} else if (!matchesCurrentDevice(config)) {
				DeviceState state = getDeviceState();
				// A null state means the query failed and the error was already reported, so
				// nothing else is tried.
				if (state == null) {
					return;
				}
				if (state.isStopped()) {
					if (createDevice(config)) {
						startDevice();
					}
				} else {
					// Only one restart is queued, so repeated syncs while the device is stopping
					// do not stack up restarts.
					if (pendingCommands.isEmpty()) {
						pendingCommands.add(Command.APPLY_SETTINGS_AND_START);
					}
					stopDevice();
				}
			} else {
				startDevice();
			}
		} else if (deviceHandle != -1) {
			stopDevice();
		}
	}

	// ===========================================================================
	// SeviceListener - callback implementation
	// ===========================================================================

	@Override
	public void onConnectionAttempt2(int handle, int attempt) {
		LOG.info("onConnectionAttempt(): " + attempt);
	}

	@Override
	public void onConnectionEstablished2(int handle) {
		LOG.info("onConnectionEstablished()");
		// A successful connection clears any earlier error.
		setLastError((Connection) null);
	}

	@Override
	public void onConnectionFailed2(int handle, Connection error) {
		LOG.info("onConnectionFailed(): " + error.getDescription());
		setLastError(error);
	}

	@Override
	public void onConnectionLost2(int handle, Connection error) {
		LOG.info("onConnectionLost(): " + error.getDescription());
		setLastError(error);
	}

	@Override
	public void onClientConnected2(int handle, String client) {
		LOG.info("onClientConnected(): " + client);
	}

	@Override
	public void onClientDisconnected2(int handle, String client) {
		LOG.info("onClientDisconnected(): " + client);
	}

	@Override
	public void onServiceConnected2() {
		LOG.info("onServiceConnected()");
		// Marks the service as usable so that later connect calls sync at once.
		serviceBound = true;
		syncDeviceState();
	}

	@Override
	public void onServiceDisconnected2() {
		this.serviceBound = false;
		LOG.info("onServiceDisconnected()");
	}

	@Override
	public void onError2(int handle, Connection error) {
		LOG.info("onError(): " + error.getDescription());
		setLastError(error);
	}

	@Override
	public void onDataReceived2(int handle, int numBytes) {
		LOG.info("onDataReceived(): " + numBytes + " bytes");
		// LATIN1 maps each byte to one character, so every received byte appears in the text
		// passed to the listener.
		String data = readAllData(handle, "LATIN1");
		if (listener != null) {
			listener.onDataAvailable(data);
		}
	}

	@Override
	public void onDataSent2(int handle, int numBytes) {
		LOG.info("onDataSent(): " + numBytes + " bytes");
	}

	@Override
	public void onStateChanged2(int handle, DeviceState state) {
		LOG.info("onStateChanged(): " + state);
		if (listener != null) {
			listener.onStateUpdated(state);
		}
		// Queued commands run only on a stopped state, because they update the device and start it
		// again.
		if (state.isStopped()) {
			// apply any pending settings command and start the
			// device
			while (!pendingCommands.isEmpty()) {
				Command nextCommand = pendingCommands.remove();
				LOG.info("command queue: " + nextCommand);
				switch (nextCommand) {
				case APPLY_SETTINGS_AND_START: {
					if (this.createDevice(this.getDeviceConfig())) {
						this.startDevice();
					}
				}
				default:
				}
			}

		}
	}
}
