package com.dalvinia.windows.registry;

import java.io.IOException;
import java.io.Serializable;

/**
 * Where a key of the Windows registry is, kept so the key can be opened again later (to restore
 * a value read from it).
 */
public interface RegistryReference extends Serializable
{
	/**
	 * @param access the access rights asked for (a Windows access mask)
	 * @throws java.util.NoSuchElementException if there is no such key
	 */
	RegistryKey openKey(int access) throws IOException;
}
