/*
 * An enumeration that callers close once done, letting it drop whatever it holds.
 */
package data.csv;

import java.util.Enumeration;

public interface CloseableEnumeration<E> extends Enumeration<E> 
{
	public abstract void close();
}
