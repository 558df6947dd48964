package com.dalvinia.net.hostname;

import com.aldelix.util.Debug;

import java.net.InetAddress;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base of the resolvers that ask a parent: keeps the parent and the listeners.
 */
public abstract class AbstractChainedResolver implements ChainedResolver {
	protected AbstractChainedResolver(HostnameResolver parent) {
		_parent_resolver = parent;
	}
	
	public HostnameResolver getParentResolver() {
		return _parent_resolver;
	}
	
	public boolean updateAfterConnectionFailure(String hostname, InetAddress address) {
		return _parent_resolver.updateAfterConnectionFailure(hostname, address);
	}
	
	public void addListener(HostnameResolverListener listener) {
		_listeners.add(listener);
	}
	
	public void removeListener(HostnameResolverListener listener) {
		_listeners.remove(listener);
	}
	
	protected void dispatchCacheRefreshFailureWarning(String hostname, Exception exception) {
		Debug.log.out("Hostname resolver - using cached addresses of " + hostname + ": " + exception.getMessage());
		for (HostnameResolverListener listener : _listeners) {
			listener.cacheRefreshFailureWarning(hostname, exception);
		}
	}
	
	protected final HostnameResolver _parent_resolver;
	private final CopyOnWriteArrayList<HostnameResolverListener> _listeners = new CopyOnWriteArrayList<HostnameResolverListener>();
}
