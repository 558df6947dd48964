package com.dalvinia.windows.inet;

import java.io.IOException;

/**
 * Stand-in for the load tester's handle on WinInet, Windows' internet settings (the per
 * connection proxy options, automatic proxy detection), reached through a native library
 * that only the Windows build ships. This stand-in has no natives: every call fails with the
 * {@link UnsatisfiedLinkError} the real class raises when its library is not found.
 */
public class InternetHandle
{
	/** The handle of the process-wide settings. */
	public static final InternetHandle GLOBAL_HANDLE = new InternetHandle();

	/**
	 * Reads the given options (INTERNET_PER_CONN_OPTION) of a connection into their values.
	 *
	 * @param connection the name of the dial-up connection, or null for the LAN
	 */
	public void queryConnectionOptions(String connection, Object[] options) throws IOException
	{
		throw noNatives();
	}

	/**
	 * Sets the given options of a connection and tells the system its settings changed.
	 *
	 * @param connection the name of the dial-up connection, or null for the LAN
	 */
	public void setConnectionOptions(String connection, Object[] options) throws IOException
	{
		throw noNatives();
	}

	/**
	 * Asks WinInet to detect the automatic proxy configuration URL (WPAD).
	 *
	 * @param detect_flags 1: through DHCP, 2: through a DNS lookup
	 * @return the URL found, or null
	 */
	public String detectAutoProxyUrl(int buffer_size, int detect_flags) throws IOException
	{
		throw noNatives();
	}

	private static UnsatisfiedLinkError noNatives()
	{
		return new UnsatisfiedLinkError("The WinInet library is not available on this system");
	}
}
