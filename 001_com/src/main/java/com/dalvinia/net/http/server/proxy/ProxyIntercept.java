package com.dalvinia.net.http.server.proxy;

import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;

/**
 * Answers some requests that reach the recording proxy itself, in place of their servers:
 * they are not passed on, nor recorded.
 */
public interface ProxyIntercept
{
	/**
	 * @param request a request from the browser
	 * @param secure true if it came through the SSL proxy
	 * @return the response to give the browser, or null if this intercept does not answer the request
	 */
	HttpResponse getResponse(HttpRequest request, boolean secure);
}
