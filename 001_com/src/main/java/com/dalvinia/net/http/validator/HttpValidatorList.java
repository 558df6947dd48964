package com.dalvinia.net.http.validator;

import com.dalvinia.net.http.actors.ActorList;

/**
 * The validators of a transaction.
 */
public class HttpValidatorList extends ActorList<HttpValidator>
{
	public void addValidator(HttpValidator validator)
	{
		if (validator == null) {
			throw new NullPointerException("validator");
		}
		addActor(validator);
	}

	public HttpValidator getValidator(int index)
	{
		return get(index);
	}

	public HttpValidator removeValidator(int index)
	{
		return removeActor(index);
	}

	public void removeAll()
	{
		removeAllActors();
	}

	private static final long serialVersionUID = 1L;
}
