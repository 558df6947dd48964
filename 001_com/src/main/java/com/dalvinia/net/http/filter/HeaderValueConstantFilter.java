package com.dalvinia.net.http.filter;

import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.UserState;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;

/**
 * Gives a header a constant value.
 */
public class HeaderValueConstantFilter extends AbstractHeaderFilter
{
	public HeaderValueConstantFilter(HeaderID header, byte[] value, int priority)
	{
		super(header, priority);
		_value = value.clone();
	}

	@Override
	public FilterTarget locate(HttpRequest request) throws InvalidFilterConfiguration
	{
		FilterTarget target = locateValue(request);
		if (target == null) {
			throw new InvalidFilterConfiguration("the request has no " + getHeaderID() + " header");
		}
		return target;
	}

	@Override
	public byte[] resolveFilter(HttpRequest request, UserState state, DataSourceAssembler assembler, FilterMap map,
	                            HttpTransaction txn, byte[] original)
	{
		return _value.clone();
	}

	@Override
	public CharSequence getDescription()
	{
		return "Set header " + getHeaderID() + " to '" + new String(_value) + "'";
	}

	/**
	 * @serial
	 */
	private final byte[] _value;

	private static final long serialVersionUID = 1L;
}
