package com.aldelix.util;

import java.text.DateFormat;
import java.util.Date;

/**
 * Formats dates and durations for the user and the log, in the user's locale.
 */
public class DateUtil
{
	private static final long[] UNIT_MILLIS = { 86400000L, 3600000L, 60000L, 1000L, 1L };
	private static final String[] UNIT_NAMES = { "d", "h", "m", "s", "ms" };

	/**
	 * @return the date followed by the time of day, e.g. "Jan 5, 2024, 3:15:02 PM".
	 */
	public static String toDateTimeString(Date date)
	{
		return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(date);
	}

	/**
	 * @return the time of day followed by the date, e.g. "3:15:02 PM Jan 5, 2024".
	 */
	public static String toTimeDateString(Date date)
	{
		return DateFormat.getTimeInstance(DateFormat.MEDIUM).format(date)
			+ " " + DateFormat.getDateInstance(DateFormat.MEDIUM).format(date);
	}

	/**
	 * Formats a duration in days, hours, minutes, seconds and milliseconds,
	 * e.g. "1h 5m" - a negative duration with a leading "-".
	 *
	 * @param millis the duration in milliseconds.
	 * @param units how many units to show, starting at the largest one in use;
	 * the remainder is left out.
	 * @param separator the text between the units; null for a space.
	 */
	public static String toDurationString(long millis, int units, String separator)
	{
		if (separator == null)
			separator = " ";
		StringBuilder text = new StringBuilder();
		if (millis < 0)
		{
			text.append('-');
			millis = -millis;
		}
		int shown = 0;
		for (int i = 0; i < UNIT_MILLIS.length && shown < units; i++)
		{
			long count = millis / UNIT_MILLIS[i];
			if (count == 0 && shown == 0)
				continue;
			millis -= count * UNIT_MILLIS[i];
			if (shown > 0)
				text.append(separator);
			text.append(count).append(UNIT_NAMES[i]);
			shown++;
		}
		if (shown == 0)
			text.append("0s");
		return text.toString();
	}
}
