package com.dalvinia.net.hostname;

/**
 * Creates the resolvers of this machine: a cache over the system's lookup.
 */
public class LocalHostnameResolverFactory {
	private LocalHostnameResolverFactory() {
	}
	
	/**
	 * @return a new caching resolver, which refreshes expired records and does not rotate addresses.
	 */
	public HostnameResolver createResolver() {
		return new CachingResolver(new SystemResolver(), false, true, null);
	}
	
	/**
	 * @param loadbalancing whether each lookup rotates the host's addresses, to spread users over them
	 * @param permitrefresh whether changed addresses replace the cached ones
	 * @return a new caching resolver
	 */
	public HostnameResolver createResolver(boolean loadbalancing, boolean permitrefresh) {
		return new CachingResolver(new SystemResolver(), loadbalancing, permitrefresh, null);
	}
	
	public static final LocalHostnameResolverFactory INSTANCE = new LocalHostnameResolverFactory();
}
