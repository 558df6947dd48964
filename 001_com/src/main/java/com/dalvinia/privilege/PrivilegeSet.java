package com.dalvinia.privilege;

import java.util.UUID;

/**
 * The privileges one license grants: the license's serial and, for a license
 * locked to a user, the id of that user (see {@link UserIdentifier}).
 */
public class PrivilegeSet
{
	/**
	 * @param serial the serial of the license
	 * @param user_id the user the license is locked to, or null if it is not user-locked
	 */
	public PrivilegeSet(String serial, UUID user_id)
	{
		_serial = serial;
		_user_id = user_id;
	}

	public String getSerial()
	{
		return _serial;
	}

	/**
	 * @return the user the license is locked to, or null if it is not user-locked
	 */
	public UUID getUserIdentifier()
	{
		return _user_id;
	}

	private final String _serial;
	private final UUID _user_id;
}
