package util;

/**
 * What a full packet queue does with a new packet.
 */
public enum QueueMode
{
	/** The queue grows past its size */
	GROW
}
