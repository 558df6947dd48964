package com.dalvinia.net.http.validator;

import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.actors.Actor;


/**
 * Checks a response received at replay.
 */
public abstract class HttpValidator implements Actor
{
	/**
	 * Checks a response.
	 * @return why the response is not valid, or <code>null</code> if it is
	 */
	public abstract String validate(HttpResponse response);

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

	/**
	 * @serial
	 */
	private String _tag;

	private static final long serialVersionUID = 1L;
}
