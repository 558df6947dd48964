package com.aldelix.browser;

import com.dalvinia.net.http.server.proxy.ProxyIntercept;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The intercepts with which browsers launched for recording answer the pages they are launched on,
 * through the recorder's proxy.
 */
public class BrowserLaunchIntercept
{
	private BrowserLaunchIntercept()
	{
	}

	/**
	 * @return the intercepts of every browser, for the recorder to register
	 */
	public static Collection<ProxyIntercept> getAllBrowserIntercepts()
	{
		return Collections.unmodifiableList(INTERCEPTS);
	}

	private static final List<ProxyIntercept> INTERCEPTS = new CopyOnWriteArrayList<ProxyIntercept>();
}
