package com.dalvinia.net.http.filter;

import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.RequestLine;
import com.dalvinia.net.http.UserState;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;

/**
 * Writes the URL of the start line in the absolute form a proxy expects
 * (<code>GET http://host/path HTTP/1.1</code>).
 */
public class ProxifyStartLineFilter extends HttpFilter
{
	public ProxifyStartLineFilter()
	{
		super(DEFAULT_PRIORITY);
	}

	@Override
	public int getMessageSegment()
	{
		return START_LINE;
	}

	@Override
	public FilterTarget locate(HttpRequest request)
	{
		RequestLine line = request.getRequestLine();
		if (line.isProxified()) {
			return null; // already in proxy form
		}
		return new FilterTarget(this, START_LINE, line.getUrlStart(), line.getUrlLength());
	}

	@Override
	public byte[] resolveFilter(HttpRequest request, UserState state, DataSourceAssembler assembler, FilterMap map,
	                            HttpTransaction txn, byte[] original)
	{
		return request.getFullURL(false).getBytes();
	}

	@Override
	public CharSequence getDescription()
	{
		return "Send the request to a proxy (absolute URL in the start line)";
	}

	private static final int DEFAULT_PRIORITY = 50;
	private static final long serialVersionUID = 1L;
}
