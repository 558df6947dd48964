package com.dalvinia.net.http.status;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * What an HTTP status code means for a load test: its name and category, why a
 * replay typically gets it, and how to fix the test case.
 */
public class HttpStatusCodeInfo
{
	public HttpStatusCodeInfo(String name, String category, String description, String load_test_implications,
	                          String[] common_causes, String fix_strategy, boolean accept_status_code,
	                          boolean requires_correlation)
	{
		_name = name;
		_category = category;
		_description = description;
		_load_test_implications = load_test_implications;
		_common_causes = Collections.unmodifiableList(Arrays.asList(common_causes));
		_fix_strategy = fix_strategy;
		_accept_status_code = accept_status_code;
		_requires_correlation = requires_correlation;
	}

	/**
	 * Returns the reason phrase, e.g. "Not Found".
	 */
	public String getName()
	{
		return _name;
	}

	/**
	 * Returns the class of the code: Informational, Success, Redirection, Client Error or Server Error.
	 */
	public String getCategory()
	{
		return _category;
	}

	public String getDescription()
	{
		return _description;
	}

	/**
	 * Returns what getting this code during a replay or load test says about the test case or the server.
	 */
	public String getLoadTestImplications()
	{
		return _load_test_implications;
	}

	/**
	 * Returns the usual reasons a replay gets this code.
	 */
	public List<String> getCommonCauses()
	{
		return _common_causes;
	}

	/**
	 * Returns how to fix the test case (or the test) when this code is not expected.
	 */
	public String getFixStrategy()
	{
		return _fix_strategy;
	}

	/**
	 * Returns true if the code is usually fine to accept as an expected status code of the transaction.
	 */
	public boolean shouldAcceptStatusCode()
	{
		return _accept_status_code;
	}

	/**
	 * Returns true if the code usually means a dynamic value (session, token, id) is not correlated.
	 */
	public boolean requiresCorrelation()
	{
		return _requires_correlation;
	}

	private final String _name;
	private final String _category;
	private final String _description;
	private final String _load_test_implications;
	private final List<String> _common_causes;
	private final String _fix_strategy;
	private final boolean _accept_status_code;
	private final boolean _requires_correlation;
}
