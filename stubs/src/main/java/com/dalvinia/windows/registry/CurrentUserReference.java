package com.dalvinia.windows.registry;

import java.io.IOException;

/**
 * HKEY_CURRENT_USER, opened for the user running the program.
 */
public class CurrentUserReference implements RegistryReference
{
	private static final long serialVersionUID = 1L;

	public RegistryKey openKey(int access) throws IOException
	{
		return RegistryRoot.openRegistryCurrentUser(access);
	}

	@Override
	public boolean equals(Object other)
	{
		return other instanceof CurrentUserReference;
	}

	@Override
	public int hashCode()
	{
		return CurrentUserReference.class.hashCode();
	}
}
