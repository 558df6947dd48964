package com.aldelix.trainer.server.distributions;

/**
 * A slot of a user distribution: one test case (profile entry) on one engine.
 */
public class EngineAndTestcaseIndex
{
	public EngineAndTestcaseIndex(int engine, int testcase)
	{
		_engine = engine;
		_testcase = testcase;
	}

	public int getEngine()
	{
		return _engine;
	}

	public int getTestcase()
	{
		return _testcase;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof EngineAndTestcaseIndex))
			return false;
		EngineAndTestcaseIndex other = (EngineAndTestcaseIndex) obj;
		return _engine == other._engine && _testcase == other._testcase;
	}

	@Override
	public int hashCode()
	{
		return _engine * 31 + _testcase;
	}

	@Override
	public String toString()
	{
		return "engine " + _engine + ", testcase " + _testcase;
	}

	private final int _engine;
	private final int _testcase;
}
