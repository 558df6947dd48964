package com.dalvinia.util.usage;

/**
 * How many users used the load tester over how long a span of time: the
 * number of users whose first and last sessions lie 0, 1, 2, ... periods
 * apart. Longer spans than the map's periods are counted in the last one.
 */
public class UsageSpanMap
{
	/**
	 * @param period the length of a period in milliseconds, e.g. a day.
	 * @param periods the number of periods counted.
	 */
	public UsageSpanMap(long period, int periods)
	{
		_period = period;
		_counts = new int[periods];
	}

	/**
	 * Counts the user in the period of its use span.
	 */
	public void mapUsage(UserStats stats)
	{
		long span = stats.getLastUsage() - stats.getFirstUsage();
		int index = (int) Math.min(span / _period, _counts.length - 1);
		_counts[index]++;
	}

	private final long _period;
	private final int[] _counts;
}
