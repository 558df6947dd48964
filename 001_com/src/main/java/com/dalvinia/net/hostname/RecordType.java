package com.dalvinia.net.hostname;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;

/**
 * The kind of address looked up for a host name.
 */
public enum RecordType {
	/** IPv4 addresses (A records) */
	IPV4,
	/** IPv6 addresses (AAAA records) */
	IPV6,
	/** addresses of either kind */
	ANY;
	
	public boolean accepts(InetAddress address) {
		switch (this) {
			case IPV4: return address instanceof Inet4Address;
			case IPV6: return address instanceof Inet6Address;
			default: return true;
		}
	}
}
