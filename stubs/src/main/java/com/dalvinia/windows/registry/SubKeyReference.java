package com.dalvinia.windows.registry;

import java.io.IOException;

/**
 * A sub key below a root key of the registry (HKEY_LOCAL_MACHINE) or below another reference.
 */
public class SubKeyReference implements RegistryReference
{
	private static final long serialVersionUID = 1L;

	public SubKeyReference(RegistryKey root, String path)
	{
		_root = root;
		_parent = null;
		_path = path;
	}

	public SubKeyReference(RegistryReference parent, String path)
	{
		_root = null;
		_parent = parent;
		_path = path;
	}

	public RegistryKey openKey(int access) throws IOException
	{
		if (_root != null)
			return _root.openSubKey(_path, access);
		RegistryKey parent = _parent.openKey(access);
		try
		{
			return parent.openSubKey(_path, access);
		}
		finally
		{
			parent.close();
		}
	}

	@Override
	public boolean equals(Object other)
	{
		if (!(other instanceof SubKeyReference))
			return false;
		SubKeyReference reference = (SubKeyReference)other;
		return _path.equalsIgnoreCase(reference._path) && _root == reference._root
		       && (_parent == null ? reference._parent == null : _parent.equals(reference._parent));
	}

	@Override
	public int hashCode()
	{
		return _path.toLowerCase().hashCode();
	}

	private final transient RegistryKey _root;
	private final RegistryReference _parent;
	private final String _path;
}
