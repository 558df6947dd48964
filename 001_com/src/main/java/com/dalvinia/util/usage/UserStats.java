package com.dalvinia.util.usage;

/**
 * The usage of one user (one installation): how many sessions, and when the
 * first and the last one started.
 */
public class UserStats
{
	/**
	 * @param iid the identifier of the user's installation.
	 */
	public UserStats(String iid)
	{
		_iid = iid;
	}

	/**
	 * Counts a session that started at the given time, in milliseconds since
	 * the epoch. Sessions may be recorded in any order.
	 */
	public void recordUsage(long time)
	{
		if (_usages == 0 || time < _first_usage)
			_first_usage = time;
		if (_usages == 0 || time > _last_usage)
			_last_usage = time;
		_usages++;
	}

	public int getUsages()
	{
		return _usages;
	}

	/**
	 * @return the start of the first session, in milliseconds since the epoch.
	 */
	public long getFirstUsage()
	{
		return _first_usage;
	}

	/**
	 * @return the start of the last session, in milliseconds since the epoch.
	 */
	public long getLastUsage()
	{
		return _last_usage;
	}

	/**
	 * @return the milliseconds from the first session to the last one, 0 for a
	 * single one; at most Integer.MAX_VALUE (about 24.8 days).
	 */
	public int getUseSpan()
	{
		return (int) Math.min(_last_usage - _first_usage, Integer.MAX_VALUE);
	}

	private final String _iid;
	private int _usages;
	private long _first_usage;
	private long _last_usage;
}
