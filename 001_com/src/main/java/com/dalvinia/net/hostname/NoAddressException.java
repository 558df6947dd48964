package com.dalvinia.net.hostname;

/**
 * The host name is known, but has no address of the kind asked for.
 */
public class NoAddressException extends Exception {
	public NoAddressException(String hostname, RecordType type) {
		super("No " + type + " address for " + hostname);
	}
	
	private static final long serialVersionUID = 1L;
}
