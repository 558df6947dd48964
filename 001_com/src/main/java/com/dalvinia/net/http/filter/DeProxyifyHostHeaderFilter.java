package com.dalvinia.net.http.filter;

import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.UserState;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;

/**
 * Sets the Host header of a request recorded through a proxy to the host and
 * port of the absolute URL of its start line.
 */
public class DeProxyifyHostHeaderFilter extends AbstractHeaderFilter
{
	public DeProxyifyHostHeaderFilter(int priority)
	{
		super(HeaderID.HOST, priority);
	}

	@Override
	public FilterTarget locate(HttpRequest request)
	{
		if (!request.getRequestLine().isProxified()) {
			return null;
		}
		return locateValue(request);
	}

	@Override
	public byte[] resolveFilter(HttpRequest request, UserState state, DataSourceAssembler assembler, FilterMap map,
	                            HttpTransaction txn, byte[] original)
	{
		String authority = DeProxyifyStartLineFilter.authority(request.getRequestLine().getUrlString());
		return authority == null ? original : authority.getBytes();
	}

	@Override
	public CharSequence getDescription()
	{
		return "Set the Host header from the URL of the start line";
	}

	private static final long serialVersionUID = 1L;
}
