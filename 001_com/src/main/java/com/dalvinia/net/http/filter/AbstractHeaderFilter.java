package com.dalvinia.net.http.filter;

import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpRequest;

/**
 * Base class of the filters that change the first header of one name.
 */
abstract class AbstractHeaderFilter extends HttpFilter
{
	AbstractHeaderFilter(HeaderID header, int priority)
	{
		super(priority);
		if (header == null) {
			throw new NullPointerException("header");
		}
		_header = header;
	}

	public HeaderID getHeaderID()
	{
		return _header;
	}

	@Override
	public int getMessageSegment()
	{
		return HEADERS;
	}

	/**
	 * Returns the value of the header as target, or <code>null</code> if the request lacks the header.
	 */
	protected FilterTarget locateValue(HttpRequest request)
	{
		HeaderSet headers = request.getHeaders();
		int index = headers.findHeaderByID(_header);
		if (index < 0) {
			return null;
		}
		return new FilterTarget(this, HEADERS, headers.getHeaderValueStart(index), headers.getHeaderValueLength(index));
	}

	@Override
	public String toString()
	{
		return getClass().getSimpleName() + "(" + _header + ")";
	}

	/**
	 * @serial
	 */
	private final HeaderID _header;

	private static final long serialVersionUID = 1L;
}
