/*
 * Checked exception for a value that could not be converted; it keeps the value and adds it, with
 * its class name, to the message.
 */
package data.csv;

public class ConversionException extends Exception
{
	public final Object value;
	
	public ConversionException(String message, Object value)
	{
		super(message);
		this.value = value;
	}
	
	@Override
	public String getMessage() 
	{
		// A null value has no class, so only the word null is appended.
		if(value == null)
			return super.getMessage() + " null";
		else
			return super.getMessage() + " " + value + " [" + value.getClass().getName()+"]";
	}
}
