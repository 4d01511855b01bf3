/*
 * Keeps a bluetooth reader channel, driven through a bound StdIOClient service, in step with the
 * preference that enables it, and passes decoded incoming data and state changes to one
 * DeviceDataListener. syncDeviceState is the central step, run on service connection and on
 * listener registration: it adds or updates the device from the stored settings and starts it, or
 * stops it when the preference is off. When the stored settings differ from a running device, it
 * stops first and sets pendingStart, and onStateChanged reopens and starts the device once a
 * stopped state arrives. Service exceptions become an onError call plus a synthetic ERROR state,
 * so the listener and lastError see them like real service events. resume binds the service, pause
 * unbinds it, and release unregisters it and drops the listener.
 */
package com.milerio.inventory.android.activity;

import com.milerio.inventory.android.ApplicationInventory;

import java.io.UnsupportedEncodingException;

import app.stdio.callback.DeviceCallback;
import app.stdio.callback.StdIoListener;

import app.datasource.DataSourceType;
import app.format.AppPreferences;
import app.log.Logger2;
import app.stdio.config.DeviceStore;
import com.milerio.stdio.device.DeviceState;
import stdio.device.DeviceSettings;

import com.milerio.commons.logger.LoggerFactory;
import com.milerio.stdio.android.service.StdIOClient;

import app.stdio.event.DeviceEvent;

import device.error.DeviceException;
import device.error.InvalidHandleException;
import device.error.NotStartedException;
import device.error.NotStoppedException;
import device.error.ServiceNotConnectedException;
import device.error.StatusException;

/**
 * Managing the bluetooth channel for reader data.
 */
public class BluetoothDeviceManager implements StdIoListener, DeviceCallback {

    public static final Logger2 LOG = LoggerFactory.getLogger("StdIO-BTMgr");

    /**
     * Receives state changes and decoded data, both from service callbacks and from the synthetic
     * error reports below.
     */
    public interface DeviceDataListener {

        void onDeviceStateChanged(DeviceState state);

        void onDeviceDataReceived(String value);

    }

    public AppPreferences settings;

    public StdIOClient service;

    public DeviceStore settingsStore;

    /**
     * Cleared by onConnected; events of kind MAX_CONNECTION_ATTEMPTS never overwrite it (see
     * recordError).
     */
    public DeviceEvent lastError;

    public DeviceDataListener dataListener;

    /**
     * -1 means no device has been added to the service yet; openDevice replaces it with the handle
     * returned by addDevice.
     */
    public int deviceHandle;
    /**
     * Set when new settings must wait for the running device to stop; consumed by onStateChanged.
     */
    public boolean pendingStart;
    /**
     * True between onServiceConnected and onServiceDisconnected; setDataListener syncs only while
     * it is true.
     */
    public boolean serviceBound;

    /**
     * New device instance
     */
    public BluetoothDeviceManager(ApplicationInventory context) {
        this.settings = context.getInventory();
        this.settingsStore = new DeviceStore(context.getApplicationContext());
        this.service = new StdIOClient(context.getApplicationContext(), this);

        this.serviceBound = false;
        this.lastError = null;
        this.dataListener = null;
        this.deviceHandle = -1;
        this.pendingStart = false;
    }

    /**
     * Synchronize bluetooth device state with preferences
     */
    public final void syncDeviceState() {
        // Enabled with no handle: add and start. Enabled with changed settings: stop or reopen.
        // Enabled with the same settings: start again. Disabled with a handle: stop.
        if (this.settings.isBluetoothDeviceEnabled()) {

            DeviceSettings action = this.loadDeviceSpec();

            if (this.deviceHandle == -1) {

                // no device handle has been setup, connect new device spec
                if (this.openDevice(action)) {
                    this.startDevice();
                }

            } else if (!this.isSameDevice(action)) {

                // A null state means the status query failed and was already reported, so neither
                // branch opens the device.
                DeviceState state = this.getConnectionState();

                // Example: the device is running and the user picks another reader; pendingStart
                // is set, the stop is requested, and the reopen waits for the stopped state in
                // onStateChanged.
                if (state != null && !state.isStopped()) {

                    // queue the device spec (hand over on stop confirmation) and stop
                    this.pendingStart = true;

                    this.stopDevice();

                } else if (state != null && this.openDevice(action)) {
                    this.startDevice();
                }
            } else {

                // Device spec is the same, restart
                this.startDevice();
            }

        } else if (this.deviceHandle != -1) {

            // The handle is kept, so a later enable updates this device instead of adding a new
            // one.
            this.stopDevice();
        }
    }

    public void startDevice() {
        try {
            this.service.startDevice(this.deviceHandle);
            LOG.debug("start device");

        } catch (ServiceNotConnectedException error) {
            this.reportNotConnected();

        } catch (NotStoppedException error) {
            // The device is already running, so the start request needs no further action.
            ;
        } catch (StatusException error) {
            this.reportIoError(error);
        }
    }

    public final void stopDevice() {
        try {
            this.service.stopDevice(this.deviceHandle);
            LOG.debug("stop device");

        } catch (ServiceNotConnectedException error) {
            this.reportNotConnected();

        } catch (NotStartedException error) {
            ; // we ignore that

        } catch (StatusException error) {
            this.reportIoError(error);
        }
    }

    @Override
    public void onConnectionFailed(int handle, DeviceEvent error) {
        LOG.debug("onConnectionFailed(): %s", error.getDescription());
        this.recordError(error);
    }

    @Override
    public void onServiceDisconnected() {
        // Only the flag changes; deviceHandle is kept and reused once the service reconnects.
        this.serviceBound = false;
        LOG.debug("onServiceDisconnected()");
    }

    @Override
    public void onConnecting(int handle, int attempt) {
        LOG.debug("onConnectionAttempt(): %d", attempt);
    }

    @Override
    public void onError(int handle, DeviceEvent error) {
        LOG.debug("onError(): %s", error.getDescription());
        this.recordError(error);
    }

    @Override
    public void onDataSent(int handle, int recConnector, int count) {
        LOG.debug("onDataSent(%d): %d bytes", recConnector, count);
    }

    @Override
    public void onClientDisconnected(int handle, String remote) {
        LOG.debug("onClientDisconnected(): %s", remote);
    }

    @Override
    public void onConnected(int handle) {
        LOG.debug("onConnectionEstablished()");
        // A successful connection clears any earlier error.
        this.recordError(null);
    }

    @Override
    public void onDataReceived(int handle, int recConnector) {
        LOG.debug("onDataReceived(): %d bytes", recConnector);

        // All queued data is drained even with no listener attached; LATIN1 maps each byte to
        // exactly one character.
        String data = this.readData(handle, "LATIN1");

        if (this.dataListener != null)
            this.dataListener.onDeviceDataReceived(data);
    }

    @Override
    public void onConnectionLost(int handle, DeviceEvent error) {
        LOG.debug("onConnectionLost(): %s", error.getDescription());
        this.recordError(error);
    }

    @Override
    public void onClientConnected(int handle, String remote) {
        LOG.debug("onClientConnected(): %s", remote);
    }

    @Override
    public void onServiceConnected() {
        LOG.debug("onServiceConnected()");

        this.serviceBound = true;
        this.syncDeviceState();
    }

    @Override
    public void onStateChanged(int handle, DeviceState state) {
        LOG.debug("onStateChanged(): %s", state.name());

        // The listener sees the state before any queued restart runs.
        if (this.dataListener != null)
            this.dataListener.onDeviceStateChanged(state);

        // handle next .start() application
        if (state.isStopped() && this.pendingStart) {

            // Cleared before reopening, so a state change reported during the reopen cannot start
            // a second reopen.
            pendingStart = false;

            // Try to apply queued event
            if (this.openDevice(this.loadDeviceSpec())) {
                this.startDevice();
            }
        }
    }

    /**
     * Apply specified bluetooth device settings to the service and store the device handle.
     *
     * @param action device settings to apply
     * @return true if the device settings were applied
     */
    public final boolean openDevice(DeviceSettings action) {
        try {
            // No handle yet means add; otherwise update the existing handle, and fall back to add
            // when the service no longer knows that handle.
            if (this.deviceHandle == -1) {

                this.deviceHandle = this.service.addDevice(action);

            } else try {

                this.service.updateDevice(this.deviceHandle, action);

            } catch (InvalidHandleException ignored) {
                // handle is no longer valid, so we try again with a new handle
                this.deviceHandle = this.service.addDevice(action);
            }
            // Reached after either a successful add or a successful update.
            return true;

        } catch (ServiceNotConnectedException error) {
            this.reportNotConnected();

        } catch (StatusException error) {
            this.reportIoError(error);
        }
        // Reached only after the failure has been passed to the listener as an ERROR state.
        return false;
    }

    /**
     * @param action to verify
     * @return true if device action is registered already for inventory
     */
    public final boolean isSameDevice(DeviceSettings action) {
        DeviceSettings deviceSpec = null;
        try {
            // If the query fails, deviceSpec stays null and the result is whatever matches(null)
            // returns.
            deviceSpec = this.service.getSettings(this.deviceHandle);
        } catch (ServiceNotConnectedException error) {
            this.reportNotConnected();
        } catch (StatusException error) {
            this.reportIoError(error);
        }
        return action.matches(deviceSpec);
    }

    /**
     * @param handle device handle
     * @param charset name of the charset used to decode the data
     * @return fetched data
     */
    public final String readData(int handle, String charset) {
        StringBuilder buffer = new StringBuilder();

        try {
            byte[] input = this.service.readData(handle);
            // readData returns one chunk per call and null once empty; the chunks are joined in
            // order. On an exception, the text gathered so far is still returned.
            while (input != null) {
                buffer.append(new String(input, charset));
                input = this.service.readData(handle);
            }
        } catch (ServiceNotConnectedException error) {
            this.reportNotConnected();

        } catch (StatusException error) {
            this.reportIoError(error);

        } catch (UnsupportedEncodingException error) {
            // An unknown charset name is only logged; the text decoded up to that point is
            // returned.
            LOG.error("fetchData: ERR (" + error.getMessage() + ")");
        }

        return buffer.toString();
    }

    /**
     * @return status of current device connection
     */
    public final DeviceState getConnectionState() {
        try {
            // Returns null after reporting any failure; syncDeviceState treats null as "do
            // nothing".
            return this.service.getStatus(this.deviceHandle);
        } catch (ServiceNotConnectedException error) {
            this.reportNotConnected();
        } catch (StatusException error) {
            this.reportIoError(error);
        }
        return null;
    }

    /**
     * @return the last recorded connection error
     */
    public DeviceEvent getLastError() {
        return this.lastError;
    }

    /**
     * @return true if bluetooth channel is enabled
     */
    public boolean isBluetoothEnabled() {
        return this.settings.isBluetoothDeviceEnabled();
    }

    /**
     * @return the bluetooth device settings
     */
    public final DeviceSettings loadDeviceSpec() {
        DeviceSettings settings = null;
        try {
            // Any load failure creates a default BLUETOOTH_CLIENT device and saves it, so the next
            // load finds a stored device.
            settings = this.settingsStore.loadFirstDevice();
        } catch (Exception ignored) {
            // no device could be loaded, create a bluetooth client device
            settings = new DeviceSettings(DataSourceType.BLUETOOTH_CLIENT);

            // store it
            this.settingsStore.saveSingleDevice(settings);
        }

        return settings;
    }

    public void resume() {
        this.service.bind();
    }

    public void pause() {
        this.service.unbind();
    }

    public void release() {
        this.service.unregister();
        this.dataListener = null;
    }

    /**
     * @param listener to inform on data availability
     */
    public void setDataListener(DeviceDataListener listener) {
        this.dataListener = listener;
        // Registers this manager for service callbacks each time a listener is set, including when
        // it is set to null.
        this.service.addListener(this);

        // When the service is not bound yet, onServiceConnected performs the sync later.
        if (this.serviceBound)
            this.syncDeviceState();

        if (this.dataListener != null && this.deviceHandle != -1) {
            try {
                // Pushes the current state at once, so a new listener does not wait for the next
                // change; any failure is shown as UNKNOWN.
                this.dataListener.onDeviceStateChanged(this.service.getStatus(this.deviceHandle));
            } catch (Exception e) {
                this.dataListener.onDeviceStateChanged(DeviceState.UNKNOWN);
            }
        }
    }

    /**
     * @param error the failure reported by the service
     */
    public final void reportIoError(StatusException error) {
        // Routed through onError and onStateChanged, so lastError and the listener are updated
        // exactly as for a service-reported error.
        this.onError(this.deviceHandle, new DeviceEvent(new DeviceException(error)));
        this.onStateChanged(this.deviceHandle, DeviceState.ERROR);
    }

    public final void reportNotConnected() {
        this.onError(this.deviceHandle, new DeviceEvent(new DeviceException(new ServiceNotConnectedException())));
        this.onStateChanged(this.deviceHandle, DeviceState.ERROR);
    }

    /**
     * @param error set to null to clear current error.
     */
    public final void recordError(DeviceEvent error) {
        // null always clears; a non-null event is stored unless its kind is
        // MAX_CONNECTION_ATTEMPTS, which keeps the more specific earlier error visible.
        if (error == null) {
            this.lastError = error;
        } else if (error.getErrorKind() != DeviceException.ErrorKind.MAX_CONNECTION_ATTEMPTS) {
            this.lastError = error;
        }
    }
}
