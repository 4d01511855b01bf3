/*
 * Hands out the constructor's value once: nextElement returns it and clears it, and
 * hasMoreElements is true while a value is held, so a null argument gives an empty enumeration.
 */
package data.csv;

import java.util.NoSuchElementException;

public class SingleValueEnumeration<T> implements CloseableEnumeration<T>
{
	public T[] elements = null;
	public int index = 0;
	public T nextValue;
	
    public SingleValueEnumeration(T object) 
    {
    	nextValue = object;
    }

    @Override
    public void close()
    {
    	elements = null;
    }
    
    @Override
    public boolean hasMoreElements()
    {
        if(nextValue != null)
            return true;
        else if(elements != null)
        {
        	index++;
        	if(index < elements.length)
        		nextValue = elements[index];
        }
            
        return nextValue != null;
    }

    @Override
    public T nextElement()
    {
    	// Asking again after the value has been taken throws NoSuchElementException.
    	T element = nextValue;
        
        if(element == null)
            throw new NoSuchElementException();
        else
        	nextValue = null;
        
        return element;
    }
}
