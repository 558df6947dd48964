package com.webperformance.portal.common.database;

import java.time.LocalDate;

/**
 * Stand-in for the ePortal's AI usage quota of one account: how many AI
 * Assistant interactions it used in the current period, out of how many.
 * The stand-in portal ({@link PortalServiceDatabase}) only has free, unpaid
 * accounts, so a quota is never unlimited.
 */
public class AIUsageQuotaInfo
{
	public AIUsageQuotaInfo(int used, int limit, LocalDate period_start, LocalDate period_end, boolean unlimited)
	{
		_used = used;
		_limit = limit;
		_period_start = period_start;
		_period_end = period_end;
		_unlimited = unlimited;
	}

	public int getUsed()
	{
		return _used;
	}

	public int getLimit()
	{
		return _limit;
	}

	/**
	 * @return the first day of the quota period
	 */
	public LocalDate getPeriodStart()
	{
		return _period_start;
	}

	/**
	 * @return the last day of the quota period
	 */
	public LocalDate getPeriodEnd()
	{
		return _period_end;
	}

	public boolean isUnlimited()
	{
		return _unlimited;
	}

	@Override
	public String toString()
	{
		if (_unlimited)
			return "AIUsageQuotaInfo[unlimited]";
		return "AIUsageQuotaInfo[used=" + _used + ", limit=" + _limit + ", period=" + _period_start + ".." + _period_end + "]";
	}

	private final int _used;
	private final int _limit;
	private final LocalDate _period_start;
	private final LocalDate _period_end;
	private final boolean _unlimited;
}
