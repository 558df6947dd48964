package com.dalvinia.net.hostname;

import com.aldelix.util.Error;
import com.dalvinia.net.NetworkError;

import java.util.Arrays;

/**
 * A fresh lookup gave other addresses for a host name whose cached addresses must not be
 * refreshed (for the length of a load test); the cached addresses stay in use.
 */
public class RefreshDeniedException extends RuntimeException {
	public RefreshDeniedException(Object[] cached, Object[] fresh) {
		super("Addresses changed from " + Arrays.toString(cached) + " to " + Arrays.toString(fresh)
				+ "; the cached addresses are kept");
	}
	
	/**
	 * @return a warning to record for the host name.
	 */
	public Error createError(String hostname) {
		return new NetworkError("Address of " + hostname + " changed", hostname + ": " + getMessage(), true);
	}
	
	private static final long serialVersionUID = 1L;
}
