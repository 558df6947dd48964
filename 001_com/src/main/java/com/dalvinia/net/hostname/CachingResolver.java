/*
 * Keeps one HostnameRecord per lower-cased hostname in a concurrent map and answers lookups from
 * it, asking the parent resolver only when the cached record has no addresses for the requested
 * type or has expired. Each record is locked while it is checked and refreshed, so concurrent
 * lookups of one name wait on a single parent query. Callers receive a copy of the record; with
 * load balancing on, the cached addresses are rotated after each copy. If a refresh fails, an
 * expired record that still has addresses may be returned, depending on the refresh mode.
 */
package com.dalvinia.net.hostname;

import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.util.Duration;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class CachingResolver extends AbstractChainedResolver implements ChainedResolver {
	protected CachingResolver(HostnameResolver parent, boolean loadbalancing, boolean permitrefresh, Duration ttl_override) {
		super(parent);
		_rotate_on_export = loadbalancing;
		_permit_cache_refresh = permitrefresh;
		_ttl_override = ttl_override;
	}
	
	public void setRecord(String hostname, HostnameRecord record) {
		// Keys are lower-cased here and in every lookup, so names that differ only in case share
		// one entry.
		hostname = hostname.toLowerCase();
		_cache.put(hostname, record);
	}
	
	public void reset() {
		_cache.clear();
	}
	
	private HostnameRecord openRecord(String hostname) {
		HostnameRecord record = _cache.get(hostname);
		if (record == null) {
			record = new HostnameRecord();
			// putIfAbsent makes racing callers end up with the same record object, which matters
			// because that object is the lock used in lookupRecord.
			HostnameRecord discovered = _cache.putIfAbsent(hostname, record);
			if (discovered != null) {
				record = discovered;
			}
		}
		return record;
	}
	
	protected HostnameRecord lookupRecord(String hostname, RecordType type, RefreshMode refresh) throws UnknownHostException, NoAddressException {
		hostname = hostname.toLowerCase();
		HostnameRecord record = openRecord(hostname);
		// The catch blocks read this flag; it stays true unless the record is shown to already
		// hold addresses for the type.
		boolean isinvalid = true;
		try {
			synchronized (record) {
				isinvalid = (record.peekAddresses(type) == null);
				if (isinvalid || record.isExpired()) {
					try {
						// If the parent resolver successfully resolves the name, then the following
						// refresh will also succeed. If the parent resolver fails, then this throws
						// an exception and the following refresh is not performed, leaving any previous
						// record in place.
						HostnameRecord fresh = _parent_resolver.getRecord(hostname, type, refresh);
						boolean changed = record.refreshFrom(fresh, _rotate_on_export, ! _permit_cache_refresh);
						if (DEBUG_REFRESH && changed) {
							Debug.log.out("CachingResolver - changed IP for " + hostname + " to " + Arrays.toString(record.getAddresses(type)));
						}
						if (_ttl_override != null) {
							record.setTTL(_ttl_override);
						}
					} catch (RefreshDeniedException rde) {
						// The exception is rethrown so that the outer catch logs a warning and the
						// cached data is still returned.
						record.setTTL(null);
						throw rde;
					}
				}
			}
		} catch (UnknownHostException uhe) {
			// A failure is swallowed only when old addresses exist and the mode allows reuse: for
			// example, an expired record with addresses plus a failing parent yields a warning and
			// the stale record.
			if (isinvalid || ! refresh._reuse_expired_on_failure) {
				throw uhe;
			}
			dispatchCacheRefreshFailureWarning(hostname, uhe);
		} catch (NoAddressException nae) {
			if (isinvalid || ! refresh._reuse_expired_on_failure) {
				throw nae;
			}
			dispatchCacheRefreshFailureWarning(hostname, nae);
		} catch (RefreshDeniedException rde) {
			// record has already been marked expired, use the information we have
			dispatchCacheRefreshFailureWarning(hostname, rde);
		}
		return record;
	}
	
	public HostnameRecord getRecord(String hostname, RecordType type, RefreshMode refresh) throws UnknownHostException, NoAddressException {
		return exportRecord(lookupRecord(hostname, type, refresh));
	}

	private HostnameRecord exportRecord(HostnameRecord record) {
		HostnameRecord result;
		synchronized (record) {
			// The copy is taken under the lock before rotating, so this caller gets the current
			// order and the next caller gets the rotated one.
			result = new HostnameRecord(record);
			if (_rotate_on_export) {
				record.rotateAddresses();
			}
		}
		return result;
	}
	
	public boolean updateAfterConnectionFailure(String hostname, InetAddress address) {
		hostname = hostname.toLowerCase();
		// Uses get rather than openRecord so that reporting a failure never creates an empty cache
		// entry.
		HostnameRecord record = _cache.get(hostname);
		if (record == null) {
			Debug.log.out("CachingResolver - asked to update record for hostname " + hostname + ", but no record exists");
			return false;
		}
		return record.advanceToAlternateOf(address);
	}

	private final ConcurrentMap<String, HostnameRecord> _cache = new ConcurrentHashMap<String, HostnameRecord>();
	private final Duration _ttl_override;
	private final boolean _rotate_on_export;
	private final boolean _permit_cache_refresh;
	public static boolean DEBUG_REFRESH = DebugProperties.getDebugState("CachingHostnameResolver.debug_refresh");
}
