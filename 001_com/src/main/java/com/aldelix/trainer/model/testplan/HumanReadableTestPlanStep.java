package com.aldelix.trainer.model.testplan;

import com.aldelix.util.TranslatableText;

import java.io.Serializable;

/**
 * A step of a test plan as the user reads it, as a test result keeps it.
 */
public class HumanReadableTestPlanStep implements IHumanReadableTestPlanStep, Serializable
{
	private static final long serialVersionUID = 1L;

	public TranslatableText getName()
	{
		return _name;
	}

	public void setName(TranslatableText name)
	{
		_name = name;
	}

	public long getUserLevel()
	{
		return _user_level;
	}

	public void setUserLevel(long user_level)
	{
		_user_level = user_level;
	}

	public long getDurationMillis()
	{
		return _duration_millis;
	}

	public void setDurationMillis(long duration_millis)
	{
		_duration_millis = duration_millis;
	}

	public long getStartTimeMillis()
	{
		return _start_time_millis;
	}

	public void setStartTimeMillis(long start_time_millis)
	{
		_start_time_millis = start_time_millis;
	}

	public boolean isPlateau()
	{
		return _is_plateau;
	}

	public void setIsPlateau(boolean is_plateau)
	{
		_is_plateau = is_plateau;
	}

	@Override
	public String toString()
	{
		return _name + ": " + _user_level + " users for " + _duration_millis + "ms";
	}

	private TranslatableText _name;
	private long _user_level;
	private long _duration_millis;
	private long _start_time_millis;
	private boolean _is_plateau;
}
