package com.dalvinia.net.http.filter;

import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.RequestLine;
import com.dalvinia.net.http.UserState;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;

/**
 * Writes the URL of a start line recorded through a proxy in the origin form
 * a server expects (<code>GET /path HTTP/1.1</code>).
 */
public class DeProxyifyStartLineFilter extends HttpFilter
{
	public DeProxyifyStartLineFilter(int priority)
	{
		super(priority);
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
		if (!line.isProxified()) {
			return null; // already in origin form
		}
		return new FilterTarget(this, START_LINE, line.getUrlStart(), line.getUrlLength());
	}

	@Override
	public byte[] resolveFilter(HttpRequest request, UserState state, DataSourceAssembler assembler, FilterMap map,
	                            HttpTransaction txn, byte[] original)
	{
		String url = original != null ? new String(original) : request.getRequestLine().getUrlString();
		return originForm(url).getBytes();
	}

	/**
	 * Returns the path and query of an absolute URL.
	 */
	static String originForm(String url)
	{
		int scheme = url.indexOf("://");
		if (scheme < 0) {
			return url;
		}
		int path = url.indexOf('/', scheme + 3);
		return path < 0 ? "/" : url.substring(path);
	}

	/**
	 * Returns the host and port of an absolute URL.
	 */
	static String authority(String url)
	{
		int scheme = url.indexOf("://");
		if (scheme < 0) {
			return null;
		}
		int path = url.indexOf('/', scheme + 3);
		return path < 0 ? url.substring(scheme + 3) : url.substring(scheme + 3, path);
	}

	@Override
	public CharSequence getDescription()
	{
		return "Send the request directly to the server (origin form URL in the start line)";
	}

	private static final long serialVersionUID = 1L;
}
