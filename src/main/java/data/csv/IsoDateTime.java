/*
 * Holds a calendar plus a precision, where 1 means year only, 2 adds the month, 3 the day and 4
 * the time; the precision bounds what toString prints. parse reads ISO-style text through
 * IsoDateScanner into a new instance, and toString writes the same shape back with the calendar's
 * zone offset. The static helpers format epoch milliseconds or a Date at full precision.
 */
package data.csv;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class IsoDateTime 
{
	public Calendar calendar;
	public int precision;
	
	public static String formatMillis(long date)
	{
		return new IsoDateTime(date).toString();
	}
	
	public static String formatDate(Date date)
	{
		return new IsoDateTime(date).toString();
	}
	
	public static IsoDateTime parse(String text)
			throws ConversionException
	{
		if(text == null || text.length() == 0)
			return null;
		
		IsoDateScanner scanner = new IsoDateScanner(text);
		// Starts from the current time. Fields the text does not set keep their current values (a
		// year-month text takes day 1), so getMillis on a date-only result includes the present
		// time of day.
		IsoDateTime timestamp = new IsoDateTime();
		
        int year = scanner.readNumberAndSeparator(Calendar.YEAR, 4, '-');
        int month = scanner.readNumberAndSeparator(Calendar.MONTH, 2, '-');
        int day = scanner.readNumberAndSeparator(Calendar.DATE, 2, 'T');
        int hour = scanner.readNumberAndSeparator(Calendar.HOUR_OF_DAY, 2, ':');
        int minute = scanner.readNumberAndSeparator(Calendar.MINUTE, 2, ':');
        int second = scanner.readNumber(Calendar.SECOND, 2);
        int millisecond = 0;
        
        char next = scanner.currentChar();
        if (next == '.') 
        {
            // Digits after the dot are read at any length, and fewer than three are then scaled
            // up, so .5 gives 500 and .12 gives 120.
            millisecond = scanner.readNumber(Calendar.MILLISECOND, -1);
            next = scanner.currentChar();
            int digits = 0;
            for (int i = text.indexOf('.') + 1; i < text.length() && Character.isDigit(text.charAt(i)); i++)
                digits++;
            for (; digits < 3; digits++)
                millisecond *= 10;
        }

        if (next != (char) 0) 
        {
            switch (next) 
            {
            case 'Z':
                break;
            // A stated offset is taken off the hour and minute to reach UTC field values, so
            // 10:30+02:00 gives 8:30, while -05:00 adds five hours instead.
            case '+':
                hour -= scanner.readNumberAndSeparator(9999990, 2, ':');
                minute -= scanner.readNumber(9999991, 2);
                break;
            case '-':
                hour += scanner.readNumberAndSeparator(9999990, 2, ':');
                minute += scanner.readNumber(9999991, 2);
                break;
            default:
                throw new ConversionException("Invalid timezone", text);
            }
        }

        timestamp.calendar.set(Calendar.YEAR, year);
        timestamp.precision = 1;
        
        if (month > 0) 
        {
            // Day 1 is set before the month so that a current day such as 31 cannot roll a shorter
            // month into the next one.
            timestamp.calendar.set(Calendar.DATE, 1);
            timestamp.calendar.set(Calendar.MONTH, month - 1);
            timestamp.precision = 2;
        }
        
        if (day > 0)
        {
            timestamp.calendar.set(Calendar.DATE, day);
            timestamp.precision = 3;
            // The calendar is lenient by default, so an impossible day such as February 30 rolls
            // into March; reading the month and day back exposes that.
            if ((timestamp.calendar.get(Calendar.MONTH) != month - 1)
                    || (timestamp.calendar.get(Calendar.DATE) != day))
                throw new ConversionException("Invalid date", text);
        }
        
        if (text.length() > 10) 
        {
            // After the offset step the hour can be out of range, as 01:00+02:00 gives -1; the
            // lenient calendar moves it into the previous day.
            timestamp.calendar.set(Calendar.HOUR_OF_DAY, hour);
            timestamp.calendar.set(Calendar.MINUTE, minute);
            timestamp.calendar.set(Calendar.SECOND, second);
            timestamp.calendar.set(Calendar.MILLISECOND, millisecond);
            timestamp.precision = 4;
            
            // The fields hold UTC values but were set in the local zone, so adding the local
            // offset moves the result to the right instant. In a UTC+1 zone, 10:00+02:00 is set as
            // local 08:00, which is 07:00 UTC, and adding one hour gives 08:00 UTC. Z takes this
            // path too, with no field change first.
            if (next != (char) 0) {
                long timeX = timestamp.calendar.getTimeInMillis();
                int zoneOffset = timestamp.calendar.getTimeZone().getOffset(timeX);
                timestamp.calendar.add(Calendar.MILLISECOND, zoneOffset);
            }
        }
        
        return timestamp;
	}
	
    public final void appendSeparatedField(int field, char separator, StringBuffer buffer) {
        buffer.append(separator);
        appendField(field, buffer);
    }

    public final void appendField(int field, StringBuffer buffer) {
        int value = calendar.get(field);
        // Calendar months count from 0, so January is stored as 0 and printed as 01.
        if (field == Calendar.MONTH)
            value++;
        if (value < 10)
            buffer.append('0');
        buffer.append(value);
    }

	public IsoDateTime()
	{
		resetToNow();
	}
	public IsoDateTime(long date)
	{
		resetToNow();
		calendar.setTimeInMillis(date);
	}
	
	public IsoDateTime(Date date)
	{
		resetToNow();
		calendar.setTime(date);
	}
	
	public void resetToNow()
	{
		calendar = GregorianCalendar.getInstance();
		precision = 4;
	}
	
	public long getMillis()
	{
		return calendar.getTimeInMillis();
	}
	
	@Override
	public String toString()
	{
        StringBuffer buffer = new StringBuffer();
        appendField(Calendar.YEAR, buffer);
        if (precision >= 2)
            appendSeparatedField(Calendar.MONTH, '-', buffer);
        
        if (precision >= 3)
            appendSeparatedField(Calendar.DATE, '-', buffer);
        
        if (precision == 4) 
        {
            appendSeparatedField(Calendar.HOUR_OF_DAY, 'T', buffer);
            appendSeparatedField(Calendar.MINUTE, ':', buffer);
            appendSeparatedField(Calendar.SECOND, ':', buffer);
            // Milliseconds are left out when zero and otherwise padded to three digits, so 5
            // prints as .005.
            int millis = calendar.get(Calendar.MILLISECOND);
            if (millis > 0) 
            {
                buffer.append(".");
                if (millis < 100)
                    buffer.append(millis < 10 ? "00" : "0");
                buffer.append(millis);
            }
            
            long timeX = calendar.getTimeInMillis();
            TimeZone timeZone = calendar.getTimeZone();

            // The offset is taken at the calendar's own instant, so any daylight saving in force
            // then is included.
            int zoneOffset = timeZone.getOffset(timeX);
            if (zoneOffset == 0) 
            {
                buffer.append('Z');
            }
            else
            {
                if (zoneOffset < 0)
                {
                    buffer.append('-');
                    zoneOffset = -zoneOffset;
                }
                else
                {
                    buffer.append('+');
                }

                // An offset of -5400000 ms becomes a minus sign and 90 minutes, which is 1 hour
                // 30, printed as -01:30.
                int minutes = zoneOffset / 60000;
                int hours = minutes / 60;
                minutes -= hours * 60;

                buffer.append(hours < 10 ? "0" : "");
                buffer.append(hours);

                buffer.append(minutes < 10 ? ":0" : ":");
                buffer.append(minutes);
            }
        }
        return buffer.toString();
	}
}
