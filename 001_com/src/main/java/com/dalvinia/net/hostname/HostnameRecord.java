package com.dalvinia.net.hostname;

import com.dalvinia.util.Duration;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;

/**
 * The addresses of one host name, by record type, and how long they stay valid.
 * The first address of a type is the one connections use.
 */
public class HostnameRecord {
	public HostnameRecord() {
	}
	
	public HostnameRecord(HostnameRecord other) {
		synchronized (other) {
			_addresses.putAll(other._addresses);
			_expires = other._expires;
		}
	}
	
	/**
	 * @return the addresses of the type, or null if the record holds none.
	 */
	public synchronized InetAddress[] peekAddresses(RecordType type) {
		return _addresses.get(type);
	}
	
	/**
	 * @return a copy of the addresses of the type; empty if the record holds none.
	 */
	public synchronized InetAddress[] getAddresses(RecordType type) {
		InetAddress[] addresses = _addresses.get(type);
		return addresses == null ? new InetAddress[0] : addresses.clone();
	}
	
	/**
	 * @return the address connections use, or null.
	 */
	public synchronized InetAddress getAddress(RecordType type) {
		InetAddress[] addresses = _addresses.get(type);
		return addresses == null || addresses.length == 0 ? null : addresses[0];
	}
	
	synchronized void setAddresses(RecordType type, InetAddress[] addresses) {
		_addresses.put(type, addresses.clone());
	}
	
	public synchronized boolean isExpired() {
		return _expires != NEVER && System.currentTimeMillis() > _expires;
	}
	
	/**
	 * @param ttl how long from now the record stays valid; null if it never expires.
	 */
	public synchronized void setTTL(Duration ttl) {
		_expires = ttl == null ? NEVER : System.currentTimeMillis() + ttl.toMilliSeconds();
	}
	
	/**
	 * Take the addresses and expiry of a fresh lookup.
	 * 
	 * @param fresh the fresh record.
	 * @param keep_order if the addresses are the same, keep their current order (rotated for load balancing).
	 * @param deny_refresh if true, changed addresses are refused: the record keeps its own.
	 * @return true if the addresses changed.
	 * @throws RefreshDeniedException if the addresses changed and refreshing is denied.
	 */
	public synchronized boolean refreshFrom(HostnameRecord fresh, boolean keep_order, boolean deny_refresh) {
		boolean changed = false;
		Map<RecordType, InetAddress[]> fresh_addresses;
		long fresh_expires;
		synchronized (fresh) {
			fresh_addresses = new EnumMap<RecordType, InetAddress[]>(fresh._addresses);
			fresh_expires = fresh._expires;
		}
		for (Map.Entry<RecordType, InetAddress[]> entry : fresh_addresses.entrySet()) {
			InetAddress[] current = _addresses.get(entry.getKey());
			if (current != null && sameAddresses(current, entry.getValue())) {
				if (!keep_order) {
					_addresses.put(entry.getKey(), entry.getValue().clone());
				}
				continue;
			}
			if (current != null && deny_refresh) {
				throw new RefreshDeniedException(current, entry.getValue());
			}
			_addresses.put(entry.getKey(), entry.getValue().clone());
			changed = current != null;
		}
		_expires = fresh_expires;
		return changed;
	}
	
	private static boolean sameAddresses(InetAddress[] a, InetAddress[] b) {
		return new HashSet<InetAddress>(Arrays.asList(a)).equals(new HashSet<InetAddress>(Arrays.asList(b)));
	}
	
	/**
	 * Move the first address of each type to the end, so the next user connects to the next one.
	 */
	public synchronized void rotateAddresses() {
		for (Map.Entry<RecordType, InetAddress[]> entry : _addresses.entrySet()) {
			entry.setValue(rotate(entry.getValue()));
		}
	}
	
	private static InetAddress[] rotate(InetAddress[] addresses) {
		if (addresses.length < 2) {
			return addresses;
		}
		InetAddress[] rotated = new InetAddress[addresses.length];
		System.arraycopy(addresses, 1, rotated, 0, addresses.length - 1);
		rotated[addresses.length - 1] = addresses[0];
		return rotated;
	}
	
	/**
	 * A connection to the address failed: if it is the one in use, use the next address.
	 * 
	 * @return true if another address is in use from now on.
	 */
	public synchronized boolean advanceToAlternateOf(InetAddress address) {
		boolean advanced = false;
		for (Map.Entry<RecordType, InetAddress[]> entry : _addresses.entrySet()) {
			InetAddress[] addresses = entry.getValue();
			if (addresses.length > 1 && addresses[0].equals(address)) {
				entry.setValue(rotate(addresses));
				advanced = true;
			}
		}
		return advanced;
	}
	
	@Override
	public synchronized String toString() {
		StringBuilder text = new StringBuilder("HostnameRecord");
		for (Map.Entry<RecordType, InetAddress[]> entry : _addresses.entrySet()) {
			text.append(' ').append(entry.getKey()).append('=').append(Arrays.toString(entry.getValue()));
		}
		return text.toString();
	}
	
	private final Map<RecordType, InetAddress[]> _addresses = new EnumMap<RecordType, InetAddress[]>(RecordType.class);
	private long _expires = 0;
	private static final long NEVER = Long.MAX_VALUE;
}
