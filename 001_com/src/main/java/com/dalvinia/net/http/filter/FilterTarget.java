package com.dalvinia.net.http.filter;

/**
 * The bytes of a request one filter replaces: a region of one segment of the
 * message (0 = start line, 1 = headers, 2 = body), its offset counted from the
 * start of that segment.
 */
public class FilterTarget
{
	public FilterTarget(HttpFilter filter, int segment, int offset, int length)
	{
		_filter = filter;
		_segment = segment;
		_offset = offset;
		_length = length;
	}

	@Override
	public String toString()
	{
		return _filter + " [" + _segment + ":" + _offset + "+" + _length + "]";
	}

	public final HttpFilter _filter;
	public final int _segment;
	public final int _offset;
	public final int _length;
}
