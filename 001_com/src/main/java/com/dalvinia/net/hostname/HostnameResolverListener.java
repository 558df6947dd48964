package com.dalvinia.net.hostname;

/**
 * Told of the events of a {@link HostnameResolver}.
 */
public interface HostnameResolverListener {
	/**
	 * An expired record could not be refreshed; its old addresses stay in use.
	 */
	void cacheRefreshFailureWarning(String hostname, Exception exception);
}
