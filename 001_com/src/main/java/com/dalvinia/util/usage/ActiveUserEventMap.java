package com.dalvinia.util.usage;

import java.util.HashSet;
import java.util.Set;

/**
 * The active users of each of the periods before a given time, e.g. of each
 * of the last 30 days: the users who started at least one session in it.
 * Period 0 is the one that ends at the given time.
 */
public class ActiveUserEventMap
{
	/**
	 * @param period the length of a period in milliseconds, e.g. a day.
	 * @param end_time the end of period 0, in milliseconds since the epoch.
	 * @param periods the number of periods counted.
	 */
	@SuppressWarnings("unchecked")
	public ActiveUserEventMap(long period, long end_time, int periods)
	{
		_period = period;
		_end_time = end_time;
		_users = new Set[periods];
	}

	/**
	 * Counts the session's user as active in the period the session started in.
	 * Sessions outside the periods are ignored.
	 */
	public void mapUsage(SessionLog log)
	{
		long age = _end_time - log.getStartTime();
		if (age < 0 || age / _period >= _users.length)
			return;
		int index = (int) (age / _period);
		if (_users[index] == null)
			_users[index] = new HashSet<>();
		_users[index].add(log.getIID());
	}

	private final long _period;
	private final long _end_time;
	private final Set<String>[] _users;
}
