package com.dalvinia.net.http.proxy;

/**
 * Told when the traffic through a proxy starts after a pause, and when it pauses.
 */
public interface ProxyActivityListener
{
	/**
	 * A connection opened while none was open.
	 */
	void activityStarted();

	/**
	 * The last open connection closed.
	 */
	void activityStopped();
}
