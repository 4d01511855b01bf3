/*
 * Reads from a DataSource on a background ReadThread and passes each non-empty read to a Listener
 * as its own byte array. A read error, or a negative read count from a source whose info is not
 * finite, becomes a ConnectionException handed to onReadError. The answer from onReadError decides
 * whether the thread ends. When the thread finishes, it closes the source unless a newer reader
 * owns it, then reports onReadStopped. The instance monitor guards readThread and lock guards
 * listener.
 */
package stdio.device;

import java.util.Arrays;

import com.milerio.commons.logger.LoggerFactory;

import app.datasource.DataSource;
import device.error.ConnectionException;
import app.log.Logger2;
import com.milerio.stdio.BasicThread;

public class DataReader {
    public static final Logger2 LOG;
    public String name;
    public Object lock = new Object();
    public DataSource dataSource;
    public ReadThread readThread;
    public Listener listener;

    public interface Listener {
        void onData(byte[] data) throws InterruptedException;

        boolean onReadError(ConnectionException connectionException);

        void onReadStopped();
    }

    static {
        LOG = LoggerFactory.getLogger("StdIO");
    }

    public class ReadThread extends BasicThread {
        public byte[] buffer;

        public ReadThread() {
            super(0);
            // One 64 KiB buffer is reused for every read, so each delivery is copied out of it.
            this.buffer = new byte[65536];
            super.setName(DataReader.this.name + " (read)");
        }

        @Override
        public ThreadStatus doWork() throws InterruptedException {
            ThreadStatus result = ThreadStatus.CONTINUE;
            ConnectionException error = null;
            try {
                int size = DataReader.this.dataSource.read(this.buffer);
                // A read of 0 delivers nothing and continues; a negative read from a finite source
                // also just continues.
                if (size > 0) {
                    byte[] data = Arrays.copyOfRange(this.buffer, 0, size);
                    synchronized (DataReader.this.lock) {
                        if (DataReader.this.listener != null) {
                            DataReader.this.listener.onData(data);
                        }
                    }
                } else if (size < 0 && !DataReader.this.dataSource.getInfo().isFinite()) {
                    // For a source that is not finite, a negative count is reported as
                    // CONN_CLOSED.
                    error = new ConnectionException(ConnectionException.ConnectionError.CONN_CLOSED);
                }
            } catch (ConnectionException e) {
                error = e;
            }
            if (error != null) {
                synchronized (DataReader.this.lock) {
                    // The thread ends only if a listener exists and returns true. With no
                    // listener, an error leaves the result CONTINUE and reading goes on.
                    if (!(DataReader.this.listener == null || !DataReader.this.listener.onReadError(error))) {
                        result = ThreadStatus.TERMINATED;
                    }
                }
            }
            return result;
        }

        @Override
        public void onStart() {
        }

        @Override
        public void onFinished(ThreadStatus status) {
            DataReader.LOG.debug(String.format("data reader thread (%s) %s", new Object[]{DataReader.this.name, status}));
            // The source is closed however the thread ended, unless a newer reader has taken it over.
            synchronized (DataReader.this) {
                // stop() nulls readThread first, so null means this thread was stopped. A
                // different non-null thread means a newer reader is running and keeps the source
                // open.
                if (DataReader.this.readThread == null || DataReader.this.readThread == this) {
                    DataReader.this.dataSource.closeQuietly();
                    DataReader.this.clearThread();
                }
            }
            synchronized (DataReader.this.lock) {
                if (DataReader.this.listener != null) {
                    DataReader.this.listener.onReadStopped();
                }
            }
        }
    }

    /**
     * Listener and data source are required. name is used only for the thread name and log text.
     */
    public DataReader(Listener listener, DataSource dataSource, String name) {
        this.readThread = null;
        if (listener == null) {
            throw new IllegalArgumentException("No listener!");
        } else if (dataSource == null) {
            throw new IllegalArgumentException("No datasource!");
        } else {
            this.dataSource = dataSource;
            this.name = name;
            this.listener = listener;
        }
    }

    public synchronized boolean isRunning() {
        return this.readThread != null;
    }

    public void setListener(Listener listener) {
        synchronized (this.lock) {
            this.listener = listener;
        }
    }

    public final synchronized void clearThread() {
        this.readThread = null;
    }

    /**
     * At most one read thread runs; a second call is only logged.
     */
    public synchronized void start() {
        if (this.readThread == null) {
            LOG.debug(String.format("start data reader thread (%s)", new Object[]{this.name}));
            this.readThread = new ReadThread();
            this.readThread.start();
            return;
        }
        LOG.debug(String.format("start data reader thread (%s) skipped - already running", new Object[]{this.name}));
    }

    /**
     * Clearing the field at once lets start() run again before the interrupted thread has
     * finished. onFinished then leaves the source to the new thread.
     */
    public synchronized void stop() {
        if (this.readThread != null) {
            this.readThread.interrupt();
            this.readThread = null;
        }
    }
}
