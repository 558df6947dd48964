package com.dalvinia.privilege;

/**
 * Thrown when the unique id of the user (see {@link UserIdentifier}) can be
 * neither looked up nor created.
 */
public class IdentifierLookupException extends Exception
{
	public IdentifierLookupException(Throwable cause)
	{
		super(cause);
	}
}
