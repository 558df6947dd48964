package com.dalvinia.net.hostname;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Resolves host names to addresses, for the connections of virtual users.
 */
public interface HostnameResolver {
	/**
	 * @return the record of the host name, with its addresses of the given type.
	 * @throws UnknownHostException if the name is not known
	 * @throws NoAddressException if the name has no address of the type
	 */
	HostnameRecord getRecord(String hostname, RecordType type, RefreshMode refresh) throws UnknownHostException, NoAddressException;
	
	/**
	 * A connection to the address of the host name failed: move on to its next address.
	 * 
	 * @return true if another address will be given from now on.
	 */
	boolean updateAfterConnectionFailure(String hostname, InetAddress address);
	
	void addListener(HostnameResolverListener listener);
	
	void removeListener(HostnameResolverListener listener);
}
