package com.dalvinia.windows.registry;

import java.io.IOException;

/**
 * Stand-in for an open key of the Windows registry, whose access goes through a native
 * library that only the Windows build ships. This stand-in has no natives: every call
 * fails with the {@link UnsatisfiedLinkError} the real class raises when its library is
 * not found.
 */
public class RegistryKey
{
	/**
	 * Opens a sub key, creating it if it does not exist.
	 *
	 * @param name     the path of the sub key below this one
	 * @param volatile_key true to create a key that is not kept after a restart
	 * @param access   the access rights asked for (a Windows access mask)
	 */
	public RegistryKey createAndGetSubKey(String name, boolean volatile_key, int access) throws IOException
	{
		throw noNatives();
	}

	/**
	 * @throws java.util.NoSuchElementException if the key has no value of that name
	 */
	public String getStringValue(String name) throws IOException
	{
		throw noNatives();
	}

	public void setStringValue(String name, String value) throws IOException
	{
		throw noNatives();
	}

	/**
	 * Writes the key's changes to the registry.
	 */
	public void flush() throws IOException
	{
		throw noNatives();
	}

	public void close() throws IOException
	{
		throw noNatives();
	}

	static UnsatisfiedLinkError noNatives()
	{
		return new UnsatisfiedLinkError("The Windows registry library is not available on this system");
	}
}
