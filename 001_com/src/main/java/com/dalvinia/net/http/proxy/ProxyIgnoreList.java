package com.dalvinia.net.http.proxy;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A list of ignore filters: a host is ignored when any of them ignores it.
 */
public class ProxyIgnoreList implements iProxyIgnoreCalculator, Serializable
{
	private static final long serialVersionUID = 1L;

	public void addFilter(iProxyIgnoreCalculator filter)
	{
		_filters.add(filter);
	}

	public boolean ignore(String host)
	{
		for (iProxyIgnoreCalculator filter : _filters)
		{
			if (filter.ignore(host))
				return true;
		}
		return false;
	}

	private final List<iProxyIgnoreCalculator> _filters = new ArrayList<iProxyIgnoreCalculator>();
}
