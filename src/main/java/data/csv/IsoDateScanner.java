/*
 * Walks a date-time string one character at a time for IsoDateTime.parse. position starts before
 * the first character; advance moves first and then reads, and currentChar yields the null
 * character once past the end. readNumber leaves position on the first non-digit after the digits,
 * and readNumberAndSeparator then checks that character as the separator. Field codes are Calendar
 * constants plus two codes for the timezone hour and minute, used in messages and range checks.
 */
package data.csv;

import java.util.Calendar;

public class IsoDateScanner
{
    public final String text;
    public final char []characters;
    public int position;

    public IsoDateScanner(String text) 
    {
        this.text = text;
        characters = text.toCharArray();
        position = -1;
    }

    public char currentChar()
    {
        return position < characters.length ? characters[position] : '\0';
    }

    public final String fieldName(int field) 
    {
        switch (field) 
        {
	        case Calendar.YEAR:
	        	return "year";
	        case Calendar.MONTH:
	        	return "month";
	        case Calendar.DATE:
	        	return "day";
	        case Calendar.HOUR_OF_DAY:
	        	return "hour";
	        case Calendar.MINUTE:
	        	return "minute";
	        case Calendar.SECOND:
	        	return "second";
	        case Calendar.MILLISECOND:
	        	return "millisecond";
	        case 9999990:
	        	return "timezone hour";
	        case 9999991:
	        	return "timezone minute";
	        default:
	        	return "element " + field;
        }
    }

    public boolean hasNext()
    {
        return position + 1 < characters.length;
    }

    public char advance()
    {
        position++;
        return currentChar();
    }

    /**
     * count is the exact number of digits wanted; zero or less accepts any length, as for
     * milliseconds.
     */
    public int readNumber(int field, int count) throws ConversionException 
    {
        int result = 0;
        int len = 0;
        boolean go = true;

        // With no characters left the field counts as absent and gives 0 with no length check, so
        // for 2020 both month and day come back as 0.
        if (!hasNext())
            return 0;

        // Past the end advance() yields '\0', which stops the loop
        while (go)
        {
            switch (advance())
            {
            case '0':
                result *= 10;
                break;
            case '1':
                result = 10 * result + 1;
                break;
            case '2':
                result = 10 * result + 2;
                break;
            case '3':
                result = 10 * result + 3;
                break;
            case '4':
                result = 10 * result + 4;
                break;
            case '5':
                result = 10 * result + 5;
                break;
            case '6':
                result = 10 * result + 6;
                break;
            case '7':
                result = 10 * result + 7;
                break;
            case '8':
                result = 10 * result + 8;
                break;
            case '9':
                result = 10 * result + 9;
                break;
            default:
                // The terminating character is not a digit, so len-- cancels the len++ below;
                // reading 2020 before a dash ends with len 4 and position on the dash.
                len--;
                go = false;
            }
            len++;
        }

        if (count > 0 && len != count)
            throw new ConversionException("Wrong length of " + fieldName(field), text);

        // Only hours and minutes are range-checked here; month and day are checked by IsoDateTime
        // through the calendar.
        switch (field) 
        {
	        case Calendar.HOUR_OF_DAY:
	        case 9999990:
	            if (result > 24)
	                throw new ConversionException("Invalid " + fieldName(field), text);
	            break;
	        case Calendar.MINUTE:
	        case Calendar.SECOND:
	        case 9999991:
	            if (result > 59)
	                throw new ConversionException("Invalid " + fieldName(field), text);
	            break;
            default:
	        	break;
        }

        return result;
    }

    public int readNumberAndSeparator(int field, int count, char separator)
            throws ConversionException 
    {
        int value = readNumber(field, count);
        char c = currentChar();
        if (c != (char) 0) 
        {
            // A separator with nothing after it, as in 2020-, fails here. Any other character in
            // the separator's place fails too, so a space instead of T is rejected.
            if (!hasNext())
                throw new ConversionException("Missing value after " + fieldName(field), text);
            else if (c != separator)
                throw new ConversionException("Invalid separator for " + fieldName(field), text);
        }
        return value;
    }

}
