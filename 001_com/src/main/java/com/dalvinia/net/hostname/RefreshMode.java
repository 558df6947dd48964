package com.dalvinia.net.hostname;

/**
 * How a lookup treats a cached record whose time to live has expired.
 */
public enum RefreshMode {
	/** refresh the record; if the refresh fails, keep using the expired addresses */
	REUSE_EXPIRED_ON_FAILURE(true),
	/** refresh the record; if the refresh fails, the lookup fails */
	FAIL_ON_FAILURE(false);
	
	RefreshMode(boolean reuse_expired_on_failure) {
		_reuse_expired_on_failure = reuse_expired_on_failure;
	}
	
	final boolean _reuse_expired_on_failure;
}
