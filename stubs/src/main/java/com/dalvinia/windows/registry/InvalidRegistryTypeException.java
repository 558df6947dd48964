package com.dalvinia.windows.registry;

import java.io.IOException;

/**
 * A value of the registry was read as one type and holds another: TYPE tells which
 * (REG_SZ 1, REG_EXPAND_SZ 2, REG_BINARY 3, REG_DWORD 4, REG_MULTI_SZ 7, REG_QWORD 11).
 */
public class InvalidRegistryTypeException extends IOException
{
	private static final long serialVersionUID = 1L;

	public InvalidRegistryTypeException(String name, int type)
	{
		super("Registry value " + name + " is of type " + type);
		TYPE = type;
	}

	public final int TYPE;
}
