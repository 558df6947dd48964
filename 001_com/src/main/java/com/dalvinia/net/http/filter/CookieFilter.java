package com.dalvinia.net.http.filter;

import com.aldelix.net.CookieJar;
import com.aldelix.util.ByteArrayUtils;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.UserState;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.util.ByteArrayBuffer;

/**
 * Writes the value of the Cookie header from the cookie jar of the virtual
 * user: the cookies that match the host and path of the request.
 */
public class CookieFilter extends AbstractHeaderFilter
{
	public CookieFilter(int priority)
	{
		super(HeaderID.COOKIE, priority);
	}

	@Override
	public FilterTarget locate(HttpRequest request)
	{
		return locateValue(request);
	}

	@Override
	public byte[] resolveFilter(HttpRequest request, UserState state, DataSourceAssembler assembler, FilterMap map,
	                            HttpTransaction txn, byte[] original)
	{
		CookieJar jar = state.getCookieJar();
		String url = request.getFullURL(false);
		String host = DeProxyifyStartLineFilter.authority(url);
		if (host != null && host.indexOf(':') >= 0 && !host.startsWith("[")) {
			host = host.substring(0, host.indexOf(':'));
		}
		String path = DeProxyifyStartLineFilter.originForm(url);
		int query = path.indexOf('?');
		if (query >= 0) {
			path = path.substring(0, query);
		}
		ByteArrayBuffer buffer = new ByteArrayBuffer();
		jar.writeCookieHeader(buffer, ByteArrayUtils.EMPTY_DATA, 0, 0, host, path, url.startsWith("https:"));
		byte[] value = new byte[buffer.getDataLength()];
		System.arraycopy(buffer.peekByteArray(), 0, value, 0, value.length);
		return value;
	}

	@Override
	public CharSequence getDescription()
	{
		return "Send the cookies of the virtual user";
	}

	private static final long serialVersionUID = 1L;
}
