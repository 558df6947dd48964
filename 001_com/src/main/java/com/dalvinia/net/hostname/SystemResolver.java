package com.dalvinia.net.hostname;

import com.dalvinia.util.Duration;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

/**
 * Resolves host names through the system (the VM's own lookup); its records live for
 * {@link #DEFAULT_TTL}.
 */
public class SystemResolver implements HostnameResolver {
	public HostnameRecord getRecord(String hostname, RecordType type, RefreshMode refresh) throws UnknownHostException, NoAddressException {
		List<InetAddress> addresses = new ArrayList<InetAddress>();
		for (InetAddress address : InetAddress.getAllByName(hostname)) {
			if (type.accepts(address)) {
				addresses.add(address);
			}
		}
		if (addresses.isEmpty()) {
			throw new NoAddressException(hostname, type);
		}
		HostnameRecord record = new HostnameRecord();
		record.setAddresses(type, addresses.toArray(new InetAddress[addresses.size()]));
		record.setTTL(DEFAULT_TTL);
		return record;
	}
	
	public boolean updateAfterConnectionFailure(String hostname, InetAddress address) {
		return false;
	}
	
	public void addListener(HostnameResolverListener listener) {
	}
	
	public void removeListener(HostnameResolverListener listener) {
	}
	
	public static final Duration DEFAULT_TTL = new Duration(30000, Duration.Unit.MILLISECONDS);
}
