package com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity;

import java.io.Serializable;

/**
 * A number of users a test ran at for a while (a step of its test plan); the samples taken
 * while that many users ran belong to it.
 */
public class UserLevel implements Comparable<UserLevel>, Serializable
{
	private static final long serialVersionUID = 1L;

	public UserLevel(int users)
	{
		_users = users;
	}

	/**
	 * @return the number of users
	 */
	public Integer getValue()
	{
		return _users;
	}

	/**
	 * @return whether a sample taken while this many users ran belongs to the level
	 */
	public boolean contains(int users)
	{
		return users == _users;
	}

	public int compareTo(UserLevel other)
	{
		return Integer.compare(_users, other._users);
	}

	@Override
	public boolean equals(Object other)
	{
		return other instanceof UserLevel && ((UserLevel)other)._users == _users;
	}

	@Override
	public int hashCode()
	{
		return _users;
	}

	@Override
	public String toString()
	{
		return Integer.toString(_users);
	}

	private final int _users;
}
