package com.dalvinia.net.http.filter;

import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.MessageBody;

/**
 * Sets the value of one field of a URL-encoded form post (by its name, as
 * written in the body) to the value of a user variable, URL-encoded.
 */
public class FormFieldFilter extends AbstractEncodedPairFilter
{
	public FormFieldFilter(String field_name, String variable_name, int priority)
	{
		super(field_name, variable_name, priority);
	}

	@Override
	public int getMessageSegment()
	{
		return BODY;
	}

	@Override
	public FilterTarget locate(HttpRequest request) throws InvalidFilterConfiguration
	{
		MessageBody body = request.getBody();
		int[] value = body == null ? null
			: locateValue(body.peekBytes(), 0, body.getLength(), _name);
		if (value == null) {
			throw new InvalidFilterConfiguration("the form has no field " + _name);
		}
		return new FilterTarget(this, BODY, value[0], value[1]);
	}

	@Override
	public CharSequence getDescription()
	{
		return "Set form field " + _name + " to variable " + _variable_name;
	}

	private static final long serialVersionUID = 1L;
}
