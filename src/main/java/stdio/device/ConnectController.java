/*
 * Runs connection attempts for a DataSource on a background ConnectThread and reports progress to
 * a Listener. start() creates at most one thread, and each doWork() round makes one connect2
 * attempt. On failure, the listener's onConnectError answer decides whether the thread ends or
 * keeps trying. When the thread finishes, onFinished closes the source unless the attempt
 * succeeded, frees the controller's thread slot and reports onConnectDone. The instance monitor
 * guards connectThread, while lock guards listener so that setListener(null) stops further
 * callbacks.
 */
package stdio.device;

import com.milerio.commons.logger.LoggerFactory;

import app.datasource.DataSource;
import device.error.ConnectionException;
import app.log.Logger2;
import com.milerio.stdio.BasicThread;

public class ConnectController {
    public static final Logger2 LOG;
    public final String name;
    public final Object lock = new Object();
    public final DataSource dataSource;
    /**
     * Passed to connect2 on every attempt. The timeoutMs given to start() goes to BasicThread
     * instead.
     */
    public final int connectTimeout;
    /**
     * Non-null from start() until stop() or this thread's own onFinished clears it. isRunning()
     * reads only this field.
     */
    public ConnectThread connectThread;
    public Listener listener;

    public interface Listener {
        boolean onConnectError(ConnectionException connectionException, boolean lastAttempt);

        void onConnected();

        void onAttempt(int attempt);

        void onConnectDone(boolean success);
    }

    static {
        LOG = LoggerFactory.getLogger("StdIO");
    }

    public class ConnectThread extends BasicThread {
        /**
         * Counts the attempts made by this thread. It starts at 0 and is raised before each try,
         * so the listener sees 1 for the first attempt.
         */
        public int attempts;
        public int maxAttempts;

        public ConnectThread(int maxAttempts, int timeoutMs) {
            super(timeoutMs);
            super.setName(ConnectController.this.name + " (connect)");
            this.maxAttempts = maxAttempts;
            this.attempts = 0;
        }

        @Override
        public ThreadStatus doWork() {
            ThreadStatus result = ThreadStatus.CONTINUE;
            ConnectionException error = null;
            try {
                this.attempts++;
                synchronized (ConnectController.this.lock) {
                    if (ConnectController.this.listener != null) {
                        ConnectController.this.listener.onAttempt(this.attempts);
                    }
                }
                ConnectController.this.dataSource.connect2(ConnectController.this.connectTimeout);
                synchronized (ConnectController.this.lock) {
                    if (ConnectController.this.listener != null) {
                        ConnectController.this.listener.onConnected();
                    }
                }
                result = ThreadStatus.DONE;
            } catch (ConnectionException e) {
                error = e;
            }
            if (error != null) {
                boolean lastTry;
                // With maxAttempts 3, failures on attempts 1 and 2 pass lastTry false and the
                // third passes true. The thread still stops only if the listener returns true.
                // With no listener, a failure leaves the result CONTINUE.
                if (this.attempts < this.maxAttempts) {
                    lastTry = false;
                } else {
                    lastTry = true;
                }
                synchronized (ConnectController.this.lock) {
                    // the listener decides whether further attempts are made
                    if (ConnectController.this.listener != null && ConnectController.this.listener.onConnectError(error, lastTry)) {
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
            LOG.debug(String.format("connect thread (%s) %s", new Object[]{ConnectController.this.name, status}));
            // Only DONE counts as success. Termination or interruption closes the data source so
            // no half-open connection stays behind, unless a newer connect thread has started.
            boolean success = status == ThreadStatus.DONE;
            synchronized (ConnectController.this) {
                // stop() nulls the field before the thread ends, so null means this thread was
                // stopped. Clearing the slot only when current == this keeps a newer thread's
                // reference intact.
                ConnectThread current = ConnectController.this.connectThread;
                if (!success && (current == null || current == this)) {
                    ConnectController.this.dataSource.closeQuietly();
                }
                if (current == this) {
                    ConnectController.this.clearThread();
                }
            }
            // The listener is told after the instance monitor is released, on this connect thread.
            synchronized (ConnectController.this.lock) {
                if (ConnectController.this.listener != null) {
                    ConnectController.this.listener.onConnectDone(success);
                }
            }
        }
    }

    /**
     * Listener and data source are required. name is not checked and only feeds the thread name
     * and log text.
     */
    public ConnectController(Listener listener, DataSource dataSource, int connectTimeout, String name) {
        this.connectThread = null;
        if (listener == null) {
            throw new IllegalArgumentException("No listener!");
        } else if (dataSource == null) {
            throw new IllegalArgumentException("No datasource!");
        } else {
            this.dataSource = dataSource;
            this.connectTimeout = connectTimeout;
            this.name = name;
            this.listener = listener;
        }
    }

    public synchronized boolean isRunning() {
        return this.connectThread != null;
    }

    public void setListener(Listener listener) {
        synchronized (this.lock) {
            this.listener = listener;
        }
    }

    public final synchronized void clearThread() {
        this.connectThread = null;
    }

    /**
     * Only one connect thread exists at a time. A call made while one is running is logged and its
     * arguments are ignored.
     */
    public synchronized void start(int maxAttempts, int timeoutMs) {
        if (this.connectThread == null) {
            LOG.debug(String.format("start connect thread (%s)", new Object[]{this.name}));
            this.connectThread = new ConnectThread(maxAttempts, timeoutMs);
            this.connectThread.start();
        } else {
            LOG.debug(String.format("start connect thread (%s) skipped - already running", new Object[]{this.name}));
        }
    }

    /**
     * The field is cleared at once, so isRunning() turns false and start() may create a new thread
     * before the interrupted one has finished.
     */
    public synchronized void stop() {
        if (this.connectThread != null) {
            this.connectThread.interrupt();
            this.connectThread = null;
        }
    }
}
