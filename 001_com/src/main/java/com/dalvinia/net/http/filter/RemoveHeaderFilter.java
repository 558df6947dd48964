package com.dalvinia.net.http.filter;

import com.aldelix.util.ByteArrayUtils;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HeaderSetMap;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.UserState;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;

/**
 * Removes a header (its whole line) from the request.
 */
public class RemoveHeaderFilter extends AbstractHeaderFilter
{
	public RemoveHeaderFilter(HeaderID header, int priority)
	{
		super(header, priority);
	}

	@Override
	public FilterTarget locate(HttpRequest request)
	{
		HeaderSet headers = request.getHeaders();
		int index = headers.findHeaderByID(getHeaderID());
		if (index < 0) {
			return null; // nothing to remove
		}
		HeaderSetMap map = headers.getMap();
		return new FilterTarget(this, HEADERS, map.getHeaderStartIndex(index), map.getHeaderLength(index));
	}

	@Override
	public byte[] resolveFilter(HttpRequest request, UserState state, DataSourceAssembler assembler, FilterMap map,
	                            HttpTransaction txn, byte[] original)
	{
		return ByteArrayUtils.EMPTY_DATA;
	}

	@Override
	public CharSequence getDescription()
	{
		return "Remove header " + getHeaderID();
	}

	private static final long serialVersionUID = 1L;
}
