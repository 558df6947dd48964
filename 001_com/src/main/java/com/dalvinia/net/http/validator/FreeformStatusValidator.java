package com.dalvinia.net.http.validator;

import com.dalvinia.net.http.HttpResponse;

import java.util.Collection;
import java.util.TreeSet;

/**
 * Accepts a response only when its status code is one of a given set.
 */
public class FreeformStatusValidator extends HttpValidator
{
	public FreeformStatusValidator(Collection<Integer> status_codes)
	{
		if (status_codes == null || status_codes.isEmpty()) {
			throw new IllegalArgumentException("no status code given");
		}
		_status_codes = new TreeSet<Integer>(status_codes);
	}

	@Override
	public String validate(HttpResponse response)
	{
		int status = response.getStatusLine().getStatusCode();
		if (_status_codes.contains(status)) {
			return null;
		}
		return "status " + status + " is not one of the expected " + _status_codes;
	}

	@Override
	public CharSequence getDescription()
	{
		return "Expect status " + _status_codes;
	}

	/**
	 * @serial
	 */
	private final TreeSet<Integer> _status_codes;

	private static final long serialVersionUID = 1L;
}
