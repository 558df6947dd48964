package com.dalvinia.util;

import java.util.List;

/**
 * The span of indexes of a list of non-overlapping regions that conflict with a
 * searched region: from the first conflicting index up to the exclusive end index.
 * An empty span is positioned where the searched region would be inserted.
 *
 * @see Coordinates1D#findConflicts(int, int, List)
 */
public class ConflictListRegion<R extends Region> implements Region
{
	private final int _start;
	private final int _end;

	private ConflictListRegion(int start, int end)
	{
		_start = start;
		_end = end;
	}

	/**
	 * @param regions the list that was searched.
	 */
	public static <R extends Region> ConflictListRegion<R> create(int start, int end, List<R> regions)
	{
		return new ConflictListRegion<>(start, end);
	}

	@Override
	public int getOffset()
	{
		return _start;
	}

	@Override
	public int getLength()
	{
		return _end - _start;
	}

	@Override
	public int getEnd()
	{
		return _end;
	}
}
