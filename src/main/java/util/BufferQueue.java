package util;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Queue of packets between a reading and a consuming thread. In GROW mode the size is only the
 * expected number of packets: the queue grows past it.
 */
public class BufferQueue<T>
{
	public final QueueMode mode;
	public final int size;
	public final LinkedBlockingQueue<T> queue = new LinkedBlockingQueue<T>();

	public BufferQueue(QueueMode mode, int size)
	{
		this.mode = mode;
		this.size = size;
	}

	/** @return the number of queued packets after adding this one */
	public int add(T item) throws InterruptedException
	{
		queue.put(item);
		return queue.size();
	}

	/** Waits for a packet */
	public T take() throws InterruptedException
	{
		return queue.take();
	}

	/** @return the next packet, or null when none is queued */
	public T poll()
	{
		return queue.poll();
	}

	public boolean isEmpty()
	{
		return queue.isEmpty();
	}

	public int size()
	{
		return queue.size();
	}

	public void clear()
	{
		queue.clear();
	}
}
