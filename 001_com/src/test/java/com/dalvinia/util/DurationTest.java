package com.dalvinia.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class DurationTest
{
	@Test
	void minutesAreCountedInMilliseconds()
	{
		// as CreateLoadProfileTool: a test of 30 minutes
		assertEquals(1800000L, new Duration(30, Duration.Unit.MINUTES).toMilliSeconds());
	}

	@Test
	void millisecondsToDurationKeepsTheMilliseconds()
	{
		// as ConfigureLoadLevelsTool: the total of the levels' ramps and holds
		long total = (long) (2.5 * 60000d) + 45000L;
		assertEquals(195000L, Duration.millisecondsToDuration(total).toMilliSeconds());
	}
}
