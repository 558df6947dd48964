package com.dalvinia.windows.ras;

import java.io.IOException;

/**
 * Stand-in for the load tester's access to Windows' remote access service (dial-up
 * connections), reached through a native library that only the Windows build ships. This
 * stand-in has no natives: every call fails with the {@link UnsatisfiedLinkError} the real
 * class raises when its library is not found.
 */
public class RasSupport
{
	/**
	 * @return the entries of the default phone books
	 */
	public RasEntryName[] getDefaultEntryNames() throws IOException
	{
		throw new UnsatisfiedLinkError("The RAS library is not available on this system");
	}
}
