/*
 * Turns the raw chunks given to offerData into packets on a background AssemblyThread. Chunks wait
 * in packetQueue, and offerData wakes the thread through the DataReadyFlag monitor. offerData also
 * arms a Timer task that, after timeoutMs, marks the flag ready so the thread flushes whatever
 * partial packet it holds. The thread feeds each chunk to a PacketBuffer, which cuts a packet at
 * the delimiter or when its capacity is reached and hands it to the AssemblyListener. start() must
 * run before offerData, since it creates the flag, the thread and the timer; stop() cancels the
 * timer and interrupts the thread.
 */
package stdio.device;

import java.util.Timer;
import java.util.TimerTask;

import com.milerio.commons.logger.LoggerFactory;

import app.log.Logger2;
import app.compat2.Strings;
import util.BufferQueue;
import util.QueueMode;
import com.milerio.stdio.BasicThread;

public class DataAssembler {
    public static final Logger2 LOG;
    public AssemblyListener listener;
    public AssemblyThread assemblyThread;
    /**
     * -1 when packet size is disabled; PacketBuffer then uses a capacity of 1048576 bytes.
     */
    public int bufferSize;
    public String delimiter;
    public DataReadyFlag readySignal;
    public String name;
    public Object lock = new Object();
    public BufferQueue<byte[]> packetQueue;
    public boolean keepDelimiter;
    /**
     * -1 disables the timeout, and scheduleTimeout then does nothing.
     */
    public int timeoutMs;
    public Timer timer;
    /**
     * The pending timeout, or null. It is guarded by the instance monitor, and a task clears it
     * itself after running.
     */
    public TimeoutTask timeoutTask;

    public interface AssemblyListener {
        void onAssemblyStopped();

        void onPacket(byte[] data, int offset, int length) throws InterruptedException;
    }

    public class PacketBuffer {
        public byte[] buffer;
        public int capacity;
        public int count;
        public byte[] delimiterBytes;
        public int matchIndex;
        public boolean keepDelim;

        public PacketBuffer(int bufferSize, String delimiter, boolean keepDelimiter) {
            int capacity;
            // Any bufferSize from 0 up is used as given; only negative values fall back to
            // 1048576.
            if (bufferSize > -1) {
                capacity = bufferSize;
            } else {
                capacity = 1048576;
            }
            this.buffer = new byte[capacity];
            this.count = 0;
            this.capacity = capacity;
            this.delimiterBytes = Strings.toBytes(delimiter);
            this.keepDelim = keepDelimiter;
            this.matchIndex = 0;
        }

        public void append(byte[] bytes) throws InterruptedException {
            // With the two-byte delimiter CR LF and keepDelim false, the input a b CR LF stores
            // four bytes and matchIndex goes 0, 0, 1, 2. It reaches the delimiter length on the
            // last byte, so the packet length is 4 - 2 = 2.
            for (byte b : bytes) {
                boolean foundDelim;
                // matchIndex counts the delimiter bytes matched so far
                if (this.delimiterBytes.length <= 0 || b != this.delimiterBytes[this.matchIndex]) {
                    // On a mismatch the byte may still start a new delimiter. With CR LF, the
                    // input CR CR LF sets matchIndex to 1 on the second CR and then completes the
                    // match at the LF.
                    this.matchIndex = (this.delimiterBytes.length > 0 && b == this.delimiterBytes[0]) ? 1 : 0;
                    foundDelim = false;
                } else {
                    this.matchIndex++;
                    if (this.matchIndex == this.delimiterBytes.length) {
                        foundDelim = true;
                    } else {
                        foundDelim = false;
                    }
                }
                // The byte is stored before the packet check, so delimiter bytes sit in the buffer
                // and are cut off by shortening the length, not by removing them.
                byte[] target = this.buffer;
                int index = this.count;
                this.count = index + 1;
                target[index] = b;
                // a packet ends at the delimiter or when the buffer is full
                if (foundDelim || this.count == this.capacity) {
                    synchronized (DataAssembler.this.lock) {
                        if (DataAssembler.this.listener != null) {
                            AssemblyListener packetListener = DataAssembler.this.listener;
                            // The listener receives the internal array itself, which is
                            // overwritten once onPacket returns. A listener that keeps the data
                            // must copy it first.
                            byte[] data = this.buffer;
                            int length = 0;
                            if (foundDelim && !this.keepDelim) {
                                length = this.count - this.delimiterBytes.length;
                            } else {
                                length = this.count;
                            }
                            packetListener.onPacket(data, 0, length);
                        }
                    }
                    // After a packet both counters restart, so a delimiter partly matched at a
                    // full-buffer cut is not carried into the next packet.
                    this.count = 0;
                    this.matchIndex = 0;
                }
            }
        }

        /**
         * Delivers a partial packet as it stands, including any delimiter bytes matched so far. An
         * empty buffer delivers nothing.
         */
        public void flush() throws InterruptedException {
            if (this.count > 0) {
                synchronized (DataAssembler.this.lock) {
                    if (DataAssembler.this.listener != null) {
                        DataAssembler.this.listener.onPacket(this.buffer, 0, this.count);
                    }
                }
                this.count = 0;
                this.matchIndex = 0;
            }
        }
    }

    public class DataReadyFlag {
        /**
         * Set by TimeoutTask to ask for a flush. It is read and written while holding the flag's
         * own monitor, which also serves for wait and notify.
         */
        public boolean ready;

        public DataReadyFlag() {
            this.ready = false;
        }

        public boolean isReady() {
            return this.ready;
        }

        public void setReady(boolean ready) {
            this.ready = ready;
        }
    }

    public class AssemblyThread extends BasicThread {
        public DataReadyFlag ready;
        public PacketBuffer buffer;

        public AssemblyThread(DataReadyFlag ready, int bufferSize, String delimiter, boolean keepDelimiter) {
            super(0);
            super.setName(DataAssembler.this.name + " (assembly)");
            this.ready = ready;
            this.buffer = new PacketBuffer(bufferSize, delimiter, keepDelimiter);
        }

        @Override
        public ThreadStatus doWork() throws InterruptedException {
            int nrOfPackets;
            boolean flushNow;
            // woken up by new data or by the timeout task; data or a timeout that came while the
            // last packets were being appended is taken without waiting
            synchronized (this.ready) {
                if (DataAssembler.this.packetQueue.size() == 0 && !this.ready.isReady())
                    this.ready.wait();
                // Only the chunks counted here are appended this round; chunks added afterwards
                // are left for the next round.
                nrOfPackets = DataAssembler.this.packetQueue.size();
                flushNow = this.ready.isReady();
                this.ready.setReady(false);
            }
            for (int i = 0; i < nrOfPackets; i++) {
                this.buffer.append(DataAssembler.this.packetQueue.take());
            }
            if (flushNow) {
                this.buffer.flush();
                // Chunks that arrived during the flush get a fresh timeout. hold true replaces any
                // task already scheduled.
                if (DataAssembler.this.packetQueue.size() > 0) {
                    DataAssembler.this.scheduleTimeout(true);
                }
            }
            return ThreadStatus.CONTINUE;
        }

        @Override
        public void onStart() {
        }

        @Override
        public void onFinished(ThreadStatus status) {
            DataAssembler.LOG.debug(String.format("data assembly thread (%s) %s", new Object[]{DataAssembler.this.name, status}));
            // Queued chunks are dropped so they cannot reach a later thread's fresh buffer.
            DataAssembler.this.packetQueue.clear();
            DataAssembler.this.clearAssembly();
            synchronized (DataAssembler.this.lock) {
                if (DataAssembler.this.listener != null) {
                    DataAssembler.this.listener.onAssemblyStopped();
                }
            }
        }
    }

    // forces the pending data to be delivered once the timeout has expired
    public class TimeoutTask extends TimerTask {
        public TimeoutTask() {
        }

        @Override
        public void run() {
            // The flag monitor is released before the instance monitor is taken. offerData nests
            // them in the opposite order, so nesting them here could deadlock.
            synchronized (DataAssembler.this.readySignal) {
                DataAssembler.this.readySignal.setReady(true);
                DataAssembler.this.readySignal.notify();
            }
            synchronized (DataAssembler.this) {
                // A task replaced by scheduleTimeout(true) is cancelled. If it was already
                // running, this check keeps it from clearing its successor.
                if (DataAssembler.this.timeoutTask == this) {
                    DataAssembler.this.clearTimeout();
                }
            }
        }
    }

    static {
        LOG = LoggerFactory.getLogger("StdIO");
    }

    /**
     * Timeout, packet size, delimiter and keep flag are read from the settings once, here. A
     * disabled option is stored as -1 or null.
     */
    public DataAssembler(AssemblyListener listener, DeviceSettings settings, String name) {
        this.assemblyThread = null;
        if (listener == null) {
            throw new IllegalArgumentException("No listener!");
        } else if (settings == null) {
            throw new IllegalArgumentException("No settings!");
        } else {
            if (settings.isTimeoutEnabled()) {
                this.timeoutMs = settings.getTimeout();
            } else {
                this.timeoutMs = -1;
            }
            if (settings.isPacketSizeEnabled()) {
                this.bufferSize = settings.getPacketSize();
            } else {
                this.bufferSize = -1;
            }
            if (settings.isDelimiterEnabled()) {
                this.delimiter = settings.getDelimiter();
            } else {
                this.delimiter = null;
            }
            this.keepDelimiter = settings.isKeepDelimiter();
            this.packetQueue = new BufferQueue<>(QueueMode.GROW, 0);
            this.name = name;
            this.readySignal = null;
            this.timer = null;
            this.timeoutTask = null;
            this.listener = listener;
        }
    }

    /**
     * Needs start() first: readySignal is null before then, and synchronizing on null throws
     * NullPointerException.
     */
    public synchronized void offerData(byte[] data) throws InterruptedException {
        this.packetQueue.add(data);
        synchronized (this.readySignal) {
            this.readySignal.notify();
        }
        // hold false arms a timeout only when none is pending, so the flush comes timeoutMs after
        // the first unflushed chunk. With 100 ms and delimiter-free chunks at 0, 50 and 90 ms, all
        // three are flushed together at about 100 ms.
        scheduleTimeout(false);
    }

    /**
     * Cancels the scheduled task as well as forgetting it. clearTimeout, by contrast, only drops
     * the reference after the task has run.
     */
    public final synchronized void cancelTimeout() {
        if (this.timeoutTask != null) {
            this.timeoutTask.cancel();
            this.timeoutTask = null;
        }
    }

    public final synchronized void clearTimeout() {
        this.timeoutTask = null;
    }

    public synchronized boolean isRunning() {
        return this.assemblyThread != null;
    }

    public final synchronized boolean hasTimeout() {
        return this.timeoutTask != null;
    }

    /**
     * hold true restarts the countdown by cancelling and replacing a pending task, while hold
     * false keeps an existing one.
     */
    public final synchronized void scheduleTimeout(boolean hold) {
        if (this.timeoutMs > -1 && this.timer != null) {
            boolean timeoutSet = hasTimeout();
            if (!timeoutSet || hold) {
                if (timeoutSet) {
                    cancelTimeout();
                }
                this.timeoutTask = new TimeoutTask();
                this.timer.schedule(this.timeoutTask, (long) this.timeoutMs);
            }
        }
    }

    public void setListener(AssemblyListener listener) {
        synchronized (this.lock) {
            this.listener = listener;
        }
    }

    public final synchronized void clearAssembly() {
        this.assemblyThread = null;
    }

    /**
     * Each start creates a new flag and a new Timer for the new thread.
     */
    public synchronized void start() {
        if (this.assemblyThread == null) {
            LOG.debug(String.format("start data assembly thread (%s)", new Object[]{this.name}));
            this.readySignal = new DataReadyFlag();
            this.assemblyThread = new AssemblyThread(this.readySignal, this.bufferSize, this.delimiter, this.keepDelimiter);
            this.assemblyThread.start();
            this.timer = new Timer();
            return;
        }
        LOG.debug(String.format("start data assembly thread (%s) skipped - already running", new Object[]{this.name}));
    }

    public synchronized void stop() {
        if (this.assemblyThread != null) {
            // Timer.cancel discards scheduled tasks. The null timer makes later scheduleTimeout
            // calls do nothing until the next start().
            this.timer.cancel();
            this.timer = null;
            this.assemblyThread.interrupt();
            this.assemblyThread = null;
        }
    }
}
