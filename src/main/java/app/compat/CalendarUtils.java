package app.compat;

import java.util.Calendar;
import java.util.Date;

/**
 * Day arithmetic: dates taken at the start of their day.
 */
public final class CalendarUtils
{
	private CalendarUtils()
	{
	}

	/** @return the calendar, set to 00:00 of its day */
	public static Calendar normalize(Calendar calendar)
	{
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar;
	}

	public static Date startOfDay(Date date)
	{
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		return normalize(calendar).getTime();
	}
}
