package com.dalvinia.util.usage;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class UserStatsCalculatorTest
{
	private static final long HOUR = 3600000L;
	private static final long DAY = 24 * HOUR;
	private static final long NOW = System.currentTimeMillis();

	/**
	 * User "a": three sessions over 9 days, given out of order; "b": a single
	 * session; "c": two sessions 2 hours apart.
	 */
	private static UserStatsCalculator calculatorOfThreeUsers()
	{
		UserStatsCalculator calculator = new UserStatsCalculator();
		calculator.processLog(new SessionLog("a", NOW - 5 * DAY));
		calculator.processLog(new SessionLog("b", NOW - 2 * DAY));
		calculator.processLog(new SessionLog("a", NOW - 10 * DAY));
		calculator.processLog(new SessionLog("c", NOW - 3 * HOUR));
		calculator.processLog(new SessionLog("a", NOW - DAY));
		calculator.processLog(new SessionLog("c", NOW - HOUR));
		return calculator;
	}

	@Test
	void usagesAreCountedPerUser()
	{
		UserStatsCalculator calculator = calculatorOfThreeUsers();

		assertEquals(3, calculator.getTotalUsers());
		assertEquals(1, calculator.getMinUsages());
		assertEquals(3, calculator.getMaxUsages());
		assertEquals(2f, calculator.getAvgUsages());
		assertEquals(1, calculator.getSingleUses());
	}

	@Test
	void useSpanRunsFromTheFirstToTheLastSessionAndIgnoresSingleSessions()
	{
		UserStatsCalculator calculator = calculatorOfThreeUsers();

		assertEquals((int) (2 * HOUR), calculator.getMinUseSpan());
		assertEquals((int) (9 * DAY), calculator.getMaxUseSpan());
		assertEquals((int) ((9 * DAY + 2 * HOUR) / 2), calculator.getAvgUseSpan());
	}

	@Test
	void withoutAnySpanHalfAnHourAndAnHourAreAssumed()
	{
		UserStatsCalculator calculator = new UserStatsCalculator();
		calculator.processLog(new SessionLog("a", NOW - DAY));
		calculator.processLog(new SessionLog("b", NOW - HOUR));

		assertEquals(1800000, calculator.getAvgUseSpan());
		assertEquals(3600000, calculator.getMinUseSpan());
		assertEquals(3600000, calculator.getMaxUseSpan());
	}

	@Test
	void newLogsAreCountedAtTheNextQuery()
	{
		UserStatsCalculator calculator = calculatorOfThreeUsers();
		assertEquals(3, calculator.getMaxUsages());

		calculator.processLog(new SessionLog("b", NOW));
		calculator.processLog(new SessionLog("b", NOW));
		calculator.processLog(new SessionLog("b", NOW));

		assertEquals(4, calculator.getMaxUsages());
		assertEquals(0, calculator.getSingleUses());
	}

	@Test
	void countersAreResetAndGivenEveryUserAtEachRecalculation()
	{
		UserStatsCalculator calculator = calculatorOfThreeUsers();
		final int[] returning_users = new int[1];
		calculator.addUserCounter(new UserCounter()
		{
			@Override
			public void reset()
			{
				returning_users[0] = 0;
			}

			@Override
			public void processStats(UserStats user_stats)
			{
				if (user_stats.getUsages() > 1)
					returning_users[0]++;
			}
		});

		calculator.recalculate();
		calculator.recalculate();

		assertEquals(2, returning_users[0]);
	}
}
