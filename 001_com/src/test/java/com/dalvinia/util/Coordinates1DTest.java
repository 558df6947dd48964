package com.dalvinia.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class Coordinates1DTest
{
	private static Region region(int offset, int length)
	{
		return new Region()
		{
			public int getOffset() { return offset; }
			public int getLength() { return length; }
			public int getEnd() { return offset + length; }
		};
	}

	// regions [0:5) [5:5) [8:12) [20:25)
	private final List<Region> regions = Arrays.asList(region(0, 5), region(5, 0), region(8, 4), region(20, 5));

	private void assertConflicts(int start, int end, int offset, int length)
	{
		ConflictListRegion<Region> conflicts = Coordinates1D.findConflicts(offset, length, regions);
		assertEquals(start, conflicts.getOffset(), "start");
		assertEquals(end, conflicts.getEnd(), "end");
	}

	@Test
	void findConflictsSpansTheOverlappedRegions()
	{
		assertConflicts(0, 1, 2, 2);     // inside the first
		assertConflicts(2, 4, 10, 12);   // across the last two
		assertConflicts(1, 2, 5, 0);     // an empty region at the end of an empty one
		assertConflicts(3, 3, 14, 3);    // a gap: empty, where it would be inserted
		assertConflicts(4, 4, 30, 1);    // past the end
	}

	@Test
	void rangesOverlapAndContainment()
	{
		assertTrue(Coordinates1D.doRangesOverlap(0, 10, 5, 0));
		assertFalse(Coordinates1D.doRangesOverlap(0, 5, 5, 5));
		assertFalse(Coordinates1D.doesRangeContainPoint(0, 5, 5));
		assertTrue(Coordinates1D.canRangeContainRange(0, 10, 2, 8));
		assertFalse(Coordinates1D.canRangeContainRange(0, 10, 2, 9));
		assertThrows(IllegalArgumentException.class, () -> Coordinates1D.validateRangeContainsRange(0, 10, 8, 4));
	}
}
