/*
 * Static conversions from loosely typed values, such as text read from CSV or native objects, to
 * Boolean, bytes, epoch milliseconds, numbers and text. Null input gives null, and so does empty
 * text in the timestamp and number methods. Values that cannot be converted raise
 * ConversionException, which the @SneakyThrows methods throw without declaring it. Date parsing
 * and formatting share the static SimpleDateFormat instances below.
 */
package data.csv;

import java.sql.Time;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import android.util.Base64;

import lombok.SneakyThrows;

public class ValueConverter 
{
    public static final SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    public static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
    private static final SimpleDateFormat isoDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
	public static final SimpleDateFormat dayFirstDateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
	private static final SimpleDateFormat timeFormat2 = new SimpleDateFormat("HH:mm:ss", Locale.US);
	public static final SimpleDateFormat dayFirstDateTimeFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US);
 
	@SneakyThrows
	public static Boolean toBoolean(Object o)  
	{
		if(o == null)
			return null;
		else if(o instanceof Boolean)
			return (Boolean) o;
		else if(o instanceof Number)
			return ((Number)o).intValue() != 0;
		else
		{
			// parseBoolean is true only for true in any letter case, so text such as 1 or yes
			// gives false rather than an error.
			try { return Boolean.parseBoolean(o.toString()); } catch (Throwable t) {}
			
			throw new ConversionException("No boolean value", o);
		}
	}
	
	@SneakyThrows
	public static byte[] toBytes(Object obj) 
	{
		if(obj == null)
			return null;
		else if(obj instanceof byte[])
			return (byte[])obj;
		else if(obj instanceof String)
		{
			try {
				// Text is read as Base64 without line wrapping; malformed input becomes a
				// ConversionException.
				return Base64.decode((String)obj, Base64.NO_WRAP);
			} catch (IllegalArgumentException e) {
				throw new ConversionException("Invalid base 64 value", obj);
			}
		}
		else
			throw new ConversionException("Unsupported conversion from " +
					obj.getClass().getName(), obj); 
	}
		
	@SneakyThrows
	public static Long toTimestamp(Object obj) 
	{
		if(obj == null)
			return null;
		else if(obj instanceof Number)
			return ((Number)obj).longValue();
		else if(obj instanceof java.util.Date)
			return ((java.util.Date)obj).getTime();
		else if(obj instanceof java.util.Calendar)
			return ((java.util.Calendar)obj).getTimeInMillis();
		else
		{
			try
			{
				String v = obj.toString();
				
				// The text's shape picks the parser. Text of 8 characters is read as HH:mm:ss.
				// Text of 10 characters is yyyy-MM-dd when index 4 holds a dash and dd/MM/yyyy
				// otherwise. Text of 19 characters with a slash at index 2 is dd/MM/yyyy HH:mm:ss.
				// Any other text with a dash at index 4 goes through IsoDateTime, and the rest
				// through the default lenient DateFormat. So 2020-05-06T10:00:00 goes to
				// IsoDateTime, while 06/05/2020 is read day first.
				if(v.length() == 0)
					return null;
				else if(v.length() == 8)
					// Only time
					return timeFormat.parse(v).getTime();
				else if(v.length() == 10)
					// Only date
					return (v.charAt(4) == '-' ? isoDateFormat : dayFirstDateFormat).parse(v).getTime();
				else if(v.length() == 19 && v.charAt(2) == '/')
					// Numeric timestamp separated with a slash
					return dayFirstDateTimeFormat.parse(v).getTime();
				else if(v.charAt(4) == '-')
					// ISO format
					return IsoDateTime.parse(v).getMillis();
				else
				{
					// Numeric date
					DateFormat df = DateFormat.getInstance();
					df.setLenient(true);
					return df.parse(v).getTime();
				}
			}
			catch(ConversionException e)
			{
				// A ConversionException from IsoDateTime passes through with its own message.
				// Anything else becomes No date value, including text shorter than five characters
				// that fails at charAt(4).
				throw e;
			}
			catch (Throwable e) 
			{
				throw new ConversionException("No date value", obj);
			}
		}
	}
	
	public static Number toNumberOrFail(Object obj) throws ConversionException
	{
		return toDouble(obj);
	}
	

    public static Double toDouble(Object object) throws ConversionException {
        if (object == null)
            return null;

        if (object instanceof Number)
            return ((Number) object).doubleValue();
        else {
            try {
                String text = object.toString();
                if (text.length() == 0)
                    return null;
                return Double.parseDouble(text);
            } catch (Throwable thrown) {
                throw (new ConversionException("No double value", object));
            }
        }
    }

    public static Number toNumber(Object o) 
    {
    	return toLong(o);
    }
    

	@SneakyThrows
	public static Long toLong(Object o)
	{
		if(o == null)
			return null;
		else if(o instanceof Number)
			return ((Number)o).longValue();
		else if(o instanceof Date)
			return ((Date)o).getTime();
		else if(o instanceof Calendar)
			return ((Calendar)o).getTimeInMillis();
		
		try { 
			String v = o.toString();
			
			if(v.length() == 0)
				return null;
			
			return Long.parseLong(v);

		} catch (Throwable t) 
		{
			throw new ConversionException("No long value", o);
		}
		
	}
	
    public static String toText(Object o) throws ConversionException {
        return toTextReplacingControl(o, (char) 0);
    }

    public static String toTextReplacingControl(Object object, char replacement) throws ConversionException 
    {
		if(object == null)
			return null;
		
		try 
		{
			// java.sql.Time is a Date subclass, so it is checked first to get HH:mm:ss instead of
			// a full ISO timestamp.
			if(object instanceof Time)
				return timeFormat.format((Date)object);
			else if(object instanceof Date)
				return IsoDateTime.formatDate((Date)object);
			else if(object instanceof Calendar)
				return IsoDateTime.formatDate(((Calendar)object).getTime());
		} 
		catch (Throwable e) 
		{
			throw new ConversionException("No date value", object);
		}
		
		if(object instanceof Number)
		{
			double d = ((Number)object).doubleValue();
			long l = ((Number)object).longValue();
			
			// Values within 5e-8 of their long part print without decimals, so 3.0 gives 3 while
			// 2.5 gives 2.5. Beyond the long range the long saturates, so 1e20 prints as 1.0E20.
			if(Math.abs(d-l) > 0.00000005)
				return String.valueOf(d);
			else
				return String.valueOf(l);
		}
		else if(object instanceof byte[])
		{
			return Base64.encodeToString((byte[])object, Base64.NO_WRAP);
		}
		else
		{
			String v = object.toString();
			// A replacement of the null character means no replacement, which is how toText calls
			// this.
			return replacement == (char) 0 ? v : replaceControlChars(v, replacement);
		}
	}
	
    public static String replaceControlChars(String value, char replacement) {
        if (value == null) {
            return null;
        }
        char[] chars = value.toCharArray();
        boolean modified = false;
        for (int i = 0; i < chars.length; i++) {
            // Tab and line breaks fall under CONTROL and are replaced too. Surrogates are replaced
            // one unit at a time, so a character outside the Basic Multilingual Plane becomes two
            // replacements.
            switch (Character.getType(chars[i])) {
                case Character.PARAGRAPH_SEPARATOR:
                case Character.CONTROL:
                case Character.FORMAT:
                case Character.SURROGATE:
                case Character.PRIVATE_USE:
                case Character.UNASSIGNED:
                    chars[i] = replacement;
                    modified = true;
            }
        }
        return modified ? new String(chars) : value;
    }  
}
