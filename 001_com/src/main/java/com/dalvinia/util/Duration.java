package com.dalvinia.util;

import java.io.Serializable;

/**
 * A length of time: an amount of a {@link Unit}, e.g. 30 minutes.
 */
public class Duration implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * The units an amount of time is counted in.
	 */
	public enum Unit
	{
		MILLISECONDS(1L),
		MINUTES(60000L);

		private Unit(long milliseconds)
		{
			_milliseconds = milliseconds;
		}

		private final long _milliseconds;
	}

	/**
	 * No time at all, e.g. to replay a test case without think time.
	 */
	public static final Duration NO_DELAY = new Duration(0, Unit.MILLISECONDS);

	public Duration(long amount, Unit unit)
	{
		_amount = amount;
		_unit = unit;
	}

	public static Duration millisecondsToDuration(long milliseconds)
	{
		return new Duration(milliseconds, Unit.MILLISECONDS);
	}

	public long toMilliSeconds()
	{
		return _amount * _unit._milliseconds;
	}

	private final long _amount;
	private final Unit _unit;
}
