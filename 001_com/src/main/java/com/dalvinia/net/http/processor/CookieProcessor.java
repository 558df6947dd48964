package com.dalvinia.net.http.processor;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.Debug;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.actors.Actor;
import com.dalvinia.net.http.io.ServerConnectionHandler;
import com.dalvinia.trainer.playback.VirtualUser;
import com.dalvinia.trainer.playback.datasource2.CookieAssemblyDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.Http;
import com.dalvinia.util.ByteArrayBuffer;

import java.util.Collections;
import java.util.Set;

/**
 * Puts a cookie assembled from datasources into the cookie jar of the virtual
 * user, as if a response had set it: for cookies that scripts of the page set
 * in the browser.
 */
public class CookieProcessor implements TransactionProcessor
{
	/**
	 * @param source assembles the cookie (<code>name=value; path=...; domain=...</code>)
	 * @param priority_class when the processor runs: 2 after the extractors, 3 before the next request
	 */
	public CookieProcessor(CookieAssemblyDataSource source, int priority_class)
	{
		if (source == null) {
			throw new NullPointerException("source");
		}
		_source = source;
		_priority_class = priority_class;
	}

	@Override
	public boolean processTransaction(HttpTransaction txn, HttpResponse response, UserState userstate,
	                                  ServerConnectionHandler networkimpl, VirtualUser user,
	                                  DataSourceAssembler assembler)
	{
		try {
			ByteArrayBuffer value = new ByteArrayBuffer();
			value.readBytes(DataSourceAssembler.getValue(assembler, _source));
			byte[] cookie = value.peekByteArray();
			byte[] host = txn.getRequest().getHeaders().getHostBytes();
			userstate.getCookieJar().parseSetCookieHeader(cookie, 0, value.getDataLength(), stripPort(host));
		}
		catch (OutOfDataError ex) {
			Debug.log.out("CookieProcessor.processTransaction() - unable to assemble the cookie " + _source, ex);
		}
		return false;
	}

	private static byte[] stripPort(byte[] host)
	{
		if (host == null) {
			return null;
		}
		for (int i = host.length - 1; i >= 0; i--) {
			if (host[i] == ':') {
				byte[] stripped = new byte[i];
				System.arraycopy(host, 0, stripped, 0, i);
				return stripped;
			}
			if (host[i] == ']') {
				break; // IPv6 literal without port
			}
		}
		return host;
	}

	@Override
	public int getPriorityClass()
	{
		return _priority_class;
	}

	@Override
	public CharSequence getDescription()
	{
		return "Set cookie " + _source;
	}

	@Override
	public String getTag()
	{
		return _tag;
	}

	@Override
	public void setTag(String tag)
	{
		_tag = tag;
	}

	@Override
	public Set<DataSource<Http>> getDependencies()
	{
		return Collections.<DataSource<Http>>singleton(_source);
	}

	@Override
	public Actor replaceReferences(DataSourceReplacementContext<Http> references)
	{
		DataSource<Http> replaced = _source.replaceReferences(references);
		if (replaced == _source || !(replaced instanceof CookieAssemblyDataSource)) {
			return this;
		}
		CookieProcessor copy = new CookieProcessor((CookieAssemblyDataSource) replaced, _priority_class);
		copy.setTag(_tag);
		return copy;
	}

	@Override
	public String toString()
	{
		return "CookieProcessor(" + _source + ")";
	}

	/**
	 * @serial
	 */
	private final CookieAssemblyDataSource _source;

	/**
	 * @serial
	 */
	private final int _priority_class;

	/**
	 * @serial
	 */
	private String _tag;

	private static final long serialVersionUID = 1L;
}
