package com.dalvinia.util.usage;

/**
 * The new users of each of the periods before a given time, e.g. of each of
 * the last 30 days: the users whose first session started in it. Period 0 is
 * the one that ends at the given time.
 */
public class FirstUsageEventMap
{
	/**
	 * @param period the length of a period in milliseconds, e.g. a day.
	 * @param end_time the end of period 0, in milliseconds since the epoch.
	 * @param periods the number of periods counted.
	 */
	public FirstUsageEventMap(long period, long end_time, int periods)
	{
		_period = period;
		_end_time = end_time;
		_counts = new int[periods];
	}

	/**
	 * Counts the user as new in the period of its first session. Users who
	 * started outside the periods are ignored.
	 */
	public void mapFirstUsage(UserStats stats)
	{
		long age = _end_time - stats.getFirstUsage();
		if (age < 0 || age / _period >= _counts.length)
			return;
		_counts[(int) (age / _period)]++;
	}

	private final long _period;
	private final long _end_time;
	private final int[] _counts;
}
