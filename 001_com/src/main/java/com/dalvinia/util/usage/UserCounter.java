package com.dalvinia.util.usage;

/**
 * Counts the users that meet some criterion, e.g. those who used the load
 * tester more than ten times. Each recalculation of the
 * {@link UserStatsCalculator} resets the counter and then gives it the
 * statistics of every user.
 */
public interface UserCounter
{
	void reset();

	void processStats(UserStats user_stats);
}
