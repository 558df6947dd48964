package com.dalvinia.net.http.filter;

import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.RequestLine;

/**
 * Sets the value of one query parameter of the URL (by its name, as written in
 * the URL) to the value of a user variable, URL-encoded.
 */
public class UrlQueryParameterFilter extends AbstractEncodedPairFilter
{
	public UrlQueryParameterFilter(String parameter_name, String variable_name, int priority)
	{
		super(parameter_name, variable_name, priority);
	}

	@Override
	public int getMessageSegment()
	{
		return START_LINE;
	}

	@Override
	public FilterTarget locate(HttpRequest request) throws InvalidFilterConfiguration
	{
		RequestLine line = request.getRequestLine();
		byte[] data = line.peekBytes();
		int end = line.getUrlStart() + line.getUrlLength();
		int query = line.getUrlStart();
		while (query < end && data[query] != '?') {
			query++;
		}
		int[] value = locateValue(data, query + 1, end, _name);
		if (value == null) {
			throw new InvalidFilterConfiguration("the URL has no query parameter " + _name);
		}
		return new FilterTarget(this, START_LINE, value[0], value[1]);
	}

	@Override
	public CharSequence getDescription()
	{
		return "Set query parameter " + _name + " to variable " + _variable_name;
	}

	private static final long serialVersionUID = 1L;
}
