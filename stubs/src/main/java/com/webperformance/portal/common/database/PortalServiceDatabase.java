package com.webperformance.portal.common.database;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the ePortal's service client (sign-in, accounts, AI quota), as
 * far as the program calls it. There is no portal behind it: every account is
 * a free, unpaid one, whose AI Assistant quota is {@link #FREE_TIER_MONTHLY_LIMIT}
 * interactions a calendar month. The use of each account (known by the hash of
 * its e-mail address) is counted in memory, for as long as the JVM runs.
 * Connections come from {@code PortalClientFactory}.
 */
public class PortalServiceDatabase
{
	/** The AI Assistant interactions a free account may make in a month. */
	public static final int FREE_TIER_MONTHLY_LIMIT = 10;

	public PortalServiceDatabase()
	{
	}

	/**
	 * Returns the AI usage quota of an account in the current month.
	 *
	 * @param hashed_email the account's identifier: the hash of its e-mail address
	 * @return the account's quota, or null if no account has that identifier
	 */
	public AIUsageQuotaInfo getAIUsageQuotaByHash(String hashed_email)
	{
		if (hashed_email == null || hashed_email.isEmpty())
			return null;
		LocalDate start = LocalDate.now().withDayOfMonth(1);
		LocalDate end = start.plusMonths(1).minusDays(1);
		return new AIUsageQuotaInfo(getUsed(hashed_email, start), FREE_TIER_MONTHLY_LIMIT, start, end, false);
	}

	/**
	 * Counts one AI interaction of an account in the current month.
	 *
	 * @param hashed_email the account's identifier: the hash of its e-mail address
	 * @return the interactions the account has left this month, or -2 if no account has that identifier
	 */
	public Integer recordAIInteractionByHash(String hashed_email)
	{
		if (hashed_email == null || hashed_email.isEmpty())
			return -2;
		LocalDate start = LocalDate.now().withDayOfMonth(1);
		int used;
		synchronized (USAGE)
		{
			used = getUsed(hashed_email, start) + 1;
			USAGE.put(hashed_email, new Usage(start, used));
		}
		return Math.max(0, FREE_TIER_MONTHLY_LIMIT - used);
	}

	private static int getUsed(String hashed_email, LocalDate month)
	{
		synchronized (USAGE)
		{
			Usage usage = USAGE.get(hashed_email);
			return usage == null || !usage._month.equals(month) ? 0 : usage._used;
		}
	}

	/**
	 * The interactions of one account in one month.
	 */
	private static class Usage
	{
		Usage(LocalDate month, int used)
		{
			_month = month;
			_used = used;
		}

		final LocalDate _month;
		final int _used;
	}

	private static final Map<String, Usage> USAGE = new HashMap<>();
}
