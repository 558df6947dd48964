package com.aldelix.trainer.recorder;

import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.server.proxy.ProxyIntercept;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The intercepts of the recording proxy: the first that answers a request gives the browser
 * its response.
 */
public class InterceptList
{
	public void registerIntercept(ProxyIntercept intercept)
	{
		_intercepts.add(intercept);
	}

	public void registerIntercepts(Collection<? extends ProxyIntercept> intercepts)
	{
		_intercepts.addAll(intercepts);
	}

	public void removeIntercept(ProxyIntercept intercept)
	{
		_intercepts.remove(intercept);
	}

	public void removeAll()
	{
		_intercepts.clear();
	}

	/**
	 * @return the response of the first intercept that answers the request, or null to pass it on to its server
	 */
	public HttpResponse getResponse(HttpRequest request, boolean secure)
	{
		for (ProxyIntercept intercept : _intercepts)
		{
			HttpResponse response = intercept.getResponse(request, secure);
			if (response != null)
				return response;
		}
		return null;
	}

	private final Collection<ProxyIntercept> _intercepts = new CopyOnWriteArrayList<ProxyIntercept>();
}
