package com.dalvinia.windows.registry;

import java.io.IOException;
import java.util.List;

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
	 * @throws InvalidRegistryTypeException if the value has another type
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
	 * Opens a sub key.
	 *
	 * @param name   the path of the sub key below this one
	 * @param access the access rights asked for (a Windows access mask)
	 * @throws java.util.NoSuchElementException if there is no such key
	 */
	public RegistryKey openSubKey(String name, int access) throws IOException
	{
		throw noNatives();
	}

	/**
	 * @return the names of the sub keys of this key
	 */
	public String[] getAvailableSubKeys() throws IOException
	{
		throw noNatives();
	}

	/**
	 * @return the string value of that name, with its environment variables expanded if it is
	 *         of the expandable type
	 */
	public String resolveStringValue(String name) throws IOException
	{
		throw noNatives();
	}

	public String getExpandableStringValue(String name) throws IOException
	{
		throw noNatives();
	}

	public List<String> getMultiStringValue(String name) throws IOException
	{
		throw noNatives();
	}

	public Integer getIntValue(String name) throws IOException
	{
		throw noNatives();
	}

	public Long getLongValue(String name) throws IOException
	{
		throw noNatives();
	}

	public byte[] getBinaryValue(String name) throws IOException
	{
		throw noNatives();
	}

	public void setExpandableStringValue(String name, String value) throws IOException
	{
		throw noNatives();
	}

	public void setMultiStringValue(String name, String[] value) throws IOException
	{
		throw noNatives();
	}

	public void setMultiStringValue(String name, Iterable<String> value) throws IOException
	{
		throw noNatives();
	}

	public void setIntValue(String name, int value) throws IOException
	{
		throw noNatives();
	}

	public void setLongValue(String name, long value) throws IOException
	{
		throw noNatives();
	}

	public void setBinaryValue(String name, byte[] value) throws IOException
	{
		throw noNatives();
	}

	public void deleteValue(String name) throws IOException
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
