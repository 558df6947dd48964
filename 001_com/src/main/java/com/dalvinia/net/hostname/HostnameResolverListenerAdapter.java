package com.dalvinia.net.hostname;

/**
 * A {@link HostnameResolverListener} that does nothing, to extend.
 */
public class HostnameResolverListenerAdapter implements HostnameResolverListener {
	public void cacheRefreshFailureWarning(String hostname, Exception exception) {
	}
}
