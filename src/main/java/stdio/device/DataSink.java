/*
 * Checks that a listener and a data source are given and otherwise holds only a lock object.
 * StdIODevice registers itself as the listener, calls reset() when stopping threads, and calls
 * setListener(null) when detaching.
 */
package stdio.device;

import com.milerio.commons.logger.LoggerFactory;

import app.datasource.DataSource;
import util.BufferQueue;
import util.QueueMode;

public class DataSink {
    public Object lock = new Object();

    static {
        LoggerFactory.getLogger("StdIO");
    }

    public interface Listener {
    }

    public DataSink(Listener listener, DataSource dataSource, String name) {
        if (listener == null) {
            throw new IllegalArgumentException("No listener!");
        } else if (dataSource == null) {
            throw new IllegalArgumentException("No datasource!");
        } else {
            new BufferQueue<>(QueueMode.GROW, 0);
        }
    }

    public synchronized void reset() {
    }

    public void setListener(Listener listener) {
        synchronized (this.lock) {
        }
    }
}
