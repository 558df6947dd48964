package com.dalvinia.windows.registry;

import java.io.IOException;

/**
 * Stand-in for the load tester's access to the roots of the Windows registry, which
 * goes through a native library that only the Windows build ships. This stand-in has
 * no natives: every call fails with the {@link UnsatisfiedLinkError} the real class
 * raises when its library is not found, and callers take their other branch.
 */
public class RegistryRoot
{
	/** HKEY_LOCAL_MACHINE, always open. */
	public static final RegistryKey HKEY_LOCAL_MACHINE = new RegistryKey();

	/**
	 * Opens HKEY_CURRENT_USER.
	 *
	 * @param access the access rights asked for (a Windows access mask)
	 */
	public static RegistryKey openRegistryCurrentUser(int access) throws IOException
	{
		throw RegistryKey.noNatives();
	}

	/**
	 * Opens a sub key of HKEY_CURRENT_USER.
	 *
	 * @param access the access rights asked for (a Windows access mask)
	 * @throws java.util.NoSuchElementException if there is no such key
	 */
	public static RegistryKey openRegistryCurrentUserSubKey(String name, int access) throws IOException
	{
		throw RegistryKey.noNatives();
	}
}
