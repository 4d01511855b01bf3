/*
 * Builds one DataSource from the settings plus four helpers that share it, and registers itself as
 * the listener of each. Their callbacks become DeviceState changes and DeviceCallback events.
 * start() moves to STARTING and launches the connect thread; onConnected moves to STARTED, and
 * onConnectDone(true) starts the assembler, when assembly is enabled, and the reader. Read chunks
 * reach packetQueue either directly through deliverRaw or as assembled packets through onPacket,
 * and fetchData hands them out. A read error on a persistent source with auto-reconnect sets
 * RECONNECTING, after which onReadStopped starts connect(true) when the read thread ends.
 */
package stdio.device;

import com.milerio.stdio.device.DeviceState;
import java.util.Arrays;

import com.milerio.commons.logger.LoggerFactory;
import com.milerio.stdio.android.service.StdIOCallback;

import com.milerio.stdio.adapter.AdapterState;
import app.stdio.callback.DeviceCallback;
import app.datasource.DataSource;
import app.datasource.DataSourceFactory;
import device.error.AdapterException;
import device.error.ConnectionException;
import device.error.DeviceException;
import device.error.NotConfiguredException;
import device.error.NotStartedException;
import device.error.NotStoppedException;
import app.stdio.event.DeviceEvent;
import app.log.Logger2;
import util.BufferQueue;

/**
 * Ties connecting, reading and packet assembly together and drives the DeviceState machine.
 * Callback calls happen under lock so setCallback(null) stops them.
 */
public class StdIODevice implements DataSource.Listener, ConnectController.Listener, DataReader.Listener, DataSink.Listener, DataAssembler.AssemblyListener {
    public static final Logger2 LOG;
    public ConnectController connectController;
    public DataReader dataReader;
    public DataSink dataSink;
    public DataAssembler dataAssembler;
    public final Object lock = new Object();
    public final int deviceId;
    public DeviceSettings settings;
    public DataSource dataSource;
    public DeviceState state;
    public DeviceCallback callback;
    /**
     * Finished packets waiting for fetchData. Its mode and size come from the settings.
     */
    public BufferQueue<byte[]> packetQueue;

    static {
        LOG = LoggerFactory.getLogger("StdIO Device");
    }

    public StdIODevice(int deviceId, DeviceSettings settings, DeviceCallback callback) {
        LOG.debug("create device");
        if (settings == null) {
            throw new IllegalArgumentException("No settings!");
        } else if (callback == null) {
            throw new IllegalArgumentException("No callback!");
        } else {
            this.deviceId = deviceId;
            this.settings = settings;
            // The device is the source's listener, so onError, onInfo and onMessage arrive from
            // the source.
            this.dataSource = DataSourceFactory.create(settings.getDataSourceSettings(), this);
            this.state = DeviceState.STOPPED;
            this.callback = callback;
            this.packetQueue = new BufferQueue<>(settings.getQueueMode(), settings.getQueueSize());
            this.connectController = new ConnectController(this, this.dataSource, settings.getConnectTimeout(), settings.getName());
            this.dataReader = new DataReader(this, this.dataSource, settings.getName());
            this.dataSink = new DataSink(this, this.dataSource, settings.getName());
            this.dataAssembler = new DataAssembler(this, settings, settings.getName());
        }
    }

    /**
     * Source listener, callback and helper listeners are detached before stopping, so the teardown
     * produces no events. The device cannot be used afterwards, since its fields are null.
     */
    public void dispose() {
        LOG.debug("dispose device name: " + getSettings().getName());
        this.dataSource.setListener(null);
        setCallback(null);
        detachListeners();
        try {
            stop();
        } catch (NotStartedException e) {
            // not running, nothing to stop
        }
        this.connectController = null;
        this.dataReader = null;
        this.dataSink = null;
        this.dataAssembler = null;
        this.dataSource.disconnect();
        this.dataSource = null;
        this.settings = null;
        this.packetQueue = null;
    }

    public final void detachListeners() {
        this.connectController.setListener(null);
        this.dataReader.setListener(null);
        this.dataSink.setListener(null);
        this.dataAssembler.setListener(null);
    }

    /**
     * Works only in active states. An empty queue returns null at once even when wait is true,
     * because take is only reached when the queue held data.
     */
    public byte[] fetchData(boolean wait) throws NotStartedException {
        if (getState().isActive()) {
            byte[] data = null;
            try {
                if (!this.packetQueue.isEmpty()) {
                    if (wait) {
                        data = this.packetQueue.take();
                    } else {
                        data = this.packetQueue.poll();
                    }
                }
            } catch (InterruptedException e) {
                // An interrupt during take restores the thread's interrupt flag and returns null.
                Thread.currentThread().interrupt();
            }
            if (data != null) {
                LOG.debug(String.format("fetch %d bytes", new Object[]{Integer.valueOf(data.length)}));
            } else {
                LOG.debug("fetch 0 bytes");
            }
            return data;
        }
        LOG.debug(String.format("fetch next data packet not possible - state==%s", new Object[]{getState()}));
        throw new NotStartedException();
    }

    public AdapterState getAdapter() {
        return this.dataSource.getState2();
    }

    public DeviceSettings getSettings() {
        return this.settings;
    }

    public synchronized DeviceState getState() {
        return this.state;
    }

    /**
     * Callbacks fire only on an actual change, while holding both the device monitor and lock.
     */
    public synchronized void setState(DeviceState state) {
        if (this.state != state) {
            this.state = state;
            synchronized (this.lock) {
                DeviceCallback cb = this.callback;
                if (cb != null) {
                    cb.onStateChanged(this.deviceId, state);
                }
            }
        }
    }

    public void setCallback(StdIOCallback callback) {
        synchronized (this.lock) {
            this.callback = callback;
        }
    }

    /**
     * stopThreads(false) first stops helper threads left from an earlier run. With none running,
     * it sets STOPPED unless the state is ERROR.
     */
    public synchronized void start() throws NotConfiguredException, NotStoppedException {
        if (!this.settings.isValid()) {
            LOG.debug(String.format("start not possible - invalid configuration", new Object[]{getState()}));
            throw new NotConfiguredException();
        } else if (getState().isIdle()) {
            LOG.debug("start");
            stopThreads(false);
            setState(DeviceState.STARTING);
            connect(false);
        } else {
            LOG.debug(String.format("start not possible - state==%s", new Object[]{getState()}));
            throw new NotStoppedException();
        }
    }

    public synchronized void stop() throws NotStartedException {
        if (getState().isActive()) {
            LOG.debug("stop");
            setState(DeviceState.STOPPING);
            // The source is closed before the threads are interrupted. A read error that follows
            // reaches onReadError in STOPPING, which returns true without reporting it.
            this.dataSource.closeQuietly();
            stopThreads(false);
        } else {
            LOG.debug(String.format("stop not possible - state==%s", new Object[]{getState()}));
            throw new NotStartedException();
        }
    }

    /**
     * connectDone true skips stopping the connect controller, for the call from onConnectDone on
     * the connect thread itself. With nothing running, STOPPED is set here, since no thread
     * callback will come to set it.
     */
    public final synchronized void stopThreads(boolean connectDone) {
        LOG.debug("stop all threads");
        if (!(this.connectController == null || this.dataReader == null || this.dataAssembler == null)) {
            if (this.connectController.isRunning() || this.dataReader.isRunning() || this.dataAssembler.isRunning()) {
                if (!connectDone) {
                    this.connectController.stop();
                }
                this.dataReader.stop();
                this.dataSink.reset();
                // The assembler is stopped only when assembly is enabled, matching where onData
                // and onConnectDone start it.
                if (this.settings.isAssemblyEnabled()) {
                    this.dataAssembler.stop();
                }
            } else if (getState() != DeviceState.ERROR) {
                setState(DeviceState.STOPPED);
            }
        }
    }

    @Override
    public void onError(ConnectionException error) {
        // Only errors arriving while STARTED are handled; in any other state they are ignored.
        if (getState() == DeviceState.STARTED) {
            synchronized (this.lock) {
                DeviceCallback cb = this.callback;
                if (cb != null) {
                    cb.onError(this.deviceId, new DeviceEvent(new DeviceException(error, DeviceException.DatasourceOperation.DS_INTERNAL)));
                }
            }
            // Auto-reconnect applies only to persistent source types; otherwise the device goes to
            // ERROR.
            if (!this.dataSource.getInfo().getType().isPersistent() || !this.settings.isAutoReconnect()) {
                setState(DeviceState.ERROR);
            } else {
                setState(DeviceState.RECONNECTING);
            }
            // Once a read fails after this close, onReadError returns true outside STARTED.
            // onReadStopped then reconnects if the state is RECONNECTING.
            this.dataSource.closeQuietly();
        }
    }

    @Override
    public synchronized boolean onReadError(ConnectionException error) {
        // Never changed, so a read error always ends the read thread. Reconnecting is done later
        // by onReadStopped.
        boolean stop = true;
        if (getState() == DeviceState.STARTED) {
            synchronized (this.lock) {
                DeviceCallback cb = this.callback;
                if (cb != null) {
                    DeviceException exception = new DeviceException(error, DeviceException.DatasourceOperation.DS_READ);
                    // A finite source reports a plain error. Otherwise the loss goes to
                    // onConnectionLost, followed by MAX_CONNECTION_ATTEMPTS when auto-reconnect is
                    // off.
                    if (this.dataSource.getInfo().isFinite()) {
                        cb.onError(this.deviceId, new DeviceEvent(exception));
                    } else {
                        cb.onConnectionLost(this.deviceId, new DeviceEvent(exception));
                        if (!this.settings.isAutoReconnect()) {
                            cb.onError(this.deviceId, new DeviceEvent(new DeviceException(DeviceException.ErrorKind.MAX_CONNECTION_ATTEMPTS)));
                        }
                    }
                }
            }
            if (!this.dataSource.getInfo().getType().isPersistent() || !this.settings.isAutoReconnect()) {
                setState(DeviceState.ERROR);
            } else {
                setState(DeviceState.RECONNECTING);
            }
            this.dataSource.closeQuietly();
        }
        return stop;
    }

    @Override
    public void onData(byte[] data) throws InterruptedException {
        // Runs on the read thread. The assembler is started on demand because offerData needs the
        // signal object that start() creates.
        if (this.settings.isAssemblyEnabled()) {
            if (!this.dataAssembler.isRunning()) {
                this.dataAssembler.start();
            }
            this.dataAssembler.offerData(data);
            return;
        }
        deliverRaw(data);
    }

    @Override
    public void onInfo(Object data) {
        synchronized (this.lock) {
            DeviceCallback cb = this.callback;
            if (cb != null) {
                cb.onClientConnected(this.deviceId, data.toString());
            }
        }
    }

    @Override
    public void onPacket(byte[] data, int offset, int length) throws InterruptedException {
        deliver(data, offset, length);
    }

    @Override
    public void onMessage(Object msg) {
        synchronized (this.lock) {
            DeviceCallback cb = this.callback;
            if (cb != null) {
                cb.onClientDisconnected(this.deviceId, msg.toString());
            }
        }
    }

    @Override
    public void onConnected() {
        // onConnected is sent before the STARTED state change, and both are skipped once the
        // device is terminating.
        if (getState() != null && !getState().isTerminating()) {
            synchronized (this.lock) {
                DeviceCallback cb = this.callback;
                if (cb != null) {
                    cb.onConnected(this.deviceId);
                }
            }
            setState(DeviceState.STARTED);
        }
    }

    @Override
    public boolean onConnectError(ConnectionException error, boolean finalAttempt) {
        boolean stop = true;
        if (!(getState() == null || getState().isTerminating())) {
            synchronized (this.lock) {
                DeviceCallback cb = this.callback;
                if (cb != null) {
                    cb.onConnectionFailed(this.deviceId, new DeviceEvent(new DeviceException(error, DeviceException.DatasourceOperation.DS_OPEN)));
                }
            }
            // Before the final attempt, false is returned so the connect thread tries again. On
            // the final one, MAX_CONNECTION_ATTEMPTS and ERROR are set and true ends the thread.
            // While terminating, true ends it with no events.
            if (finalAttempt) {
                synchronized (this.lock) {
                    DeviceCallback cb2 = this.callback;
                    if (cb2 != null) {
                        cb2.onError(this.deviceId, new DeviceEvent(new DeviceException(DeviceException.ErrorKind.MAX_CONNECTION_ATTEMPTS)));
                    }
                }
                setState(DeviceState.ERROR);
            } else {
                stop = false;
            }
        }
        return stop;
    }

    @Override
    public void onAttempt(int attempt) {
        if (!getState().isTerminating()) {
            synchronized (this.lock) {
                DeviceCallback cb = this.callback;
                if (cb != null) {
                    cb.onConnecting(this.deviceId, attempt);
                }
            }
        }
    }

    @Override
    public void onConnectDone(boolean success) {
        // After a successful connect, the assembler is started before the reader so it is already
        // running for the first chunk.
        if (success) {
            if (this.settings.isAssemblyEnabled() && !this.dataAssembler.isRunning()) {
                this.dataAssembler.start();
            }
            this.dataReader.start();
            return;
        }
        // On failure an ERROR state is kept. stopThreads(true) leaves the finishing connect thread
        // alone.
        if (getState() != DeviceState.ERROR) {
            setState(DeviceState.STOPPED);
        }
        stopThreads(true);
    }

    @Override
    public void onAssemblyStopped() {
        // Packets still queued are dropped along with the stopped assembler.
        if (this.packetQueue != null) {
            this.packetQueue.clear();
        }
    }

    @Override
    public void onReadStopped() {
        // RECONNECTING was set by a read or source error, so the reconnect attempt count and
        // interval are used.
        if (getState() == DeviceState.RECONNECTING) {
            connect(true);
            return;
        }
        // dispose() nulls these fields, so each one is checked before use.
        if (this.dataSink != null) {
            this.dataSink.reset();
        }
        if (this.dataAssembler != null) {
            this.dataAssembler.stop();
        }
        if (this.packetQueue != null) {
            this.packetQueue.clear();
        }
        if (getState() != DeviceState.ERROR) {
            setState(DeviceState.STOPPED);
        }
    }

    public final synchronized void connect(boolean reconnect) {
        // A running connect thread makes this a no-op. Otherwise the adapter must be READY, or an
        // AdapterException event is sent and the state becomes ERROR.
        if (!this.connectController.isRunning()) {
            AdapterState adapterState = getAdapter();
            if (adapterState == AdapterState.READY) {
                int attempts;
                int timeoutMs;
                // The interval goes to the connect thread, while the per-attempt timeout stays
                // inside ConnectController.
                if (reconnect) {
                    attempts = this.settings.getReconnectAttempts();
                } else {
                    attempts = this.settings.getConnectAttempts();
                }
                if (reconnect) {
                    timeoutMs = this.settings.getReconnectInterval();
                } else {
                    timeoutMs = this.settings.getConnectInterval();
                }
                this.connectController.start(attempts, timeoutMs);
                return;
            }
            LOG.debug("start connect thread skipped - adapter not ready");
            synchronized (this.lock) {
                DeviceCallback cb = this.callback;
                if (cb != null) {
                    cb.onError(this.deviceId, new DeviceEvent(new DeviceException(new AdapterException(adapterState))));
                }
            }
            setState(DeviceState.ERROR);
            return;
        }
        LOG.debug("start connect thread skipped - already running");
    }

    /**
     * The whole array is copied in deliver, just as assembled packets are.
     */
    public final void deliverRaw(byte[] data) throws InterruptedException {
        deliver(data, 0, data.length);
    }

    public final void deliver(byte[] data, int offset, int length) throws InterruptedException {
        // The copy starts at the given offset.
        int state = this.packetQueue.add(Arrays.copyOfRange(data, offset, offset + length));
        // -2 and -1 are add's results for a replaced and a discarded packet. onDataReceived is
        // sent with the length in every case.
        if (state == -2) {
            LOG.debug("received data --> replaced");
        } else if (state == -1) {
            LOG.debug("received data --> discarded");
        } else {
            LOG.debug("received data");
        }
        synchronized (this.lock) {
            DeviceCallback cb = this.callback;
            if (cb != null) {
                cb.onDataReceived(this.deviceId, length);
            }
        }
    }
}
