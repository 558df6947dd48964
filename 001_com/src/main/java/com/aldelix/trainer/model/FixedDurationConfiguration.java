package com.aldelix.trainer.model;

import com.dalvinia.util.Duration;

/**
 * A load test that runs for a fixed time, then stops.
 */
public class FixedDurationConfiguration extends TestDurationConfiguration
{
	private static final long serialVersionUID = 1L;

	public FixedDurationConfiguration(Duration duration)
	{
		_duration = duration;
	}

	@Override
	public Duration getDuration()
	{
		return _duration;
	}

	@Override
	public String toString()
	{
		return "fixed duration of " + _duration.toMilliSeconds() + "ms";
	}

	private final Duration _duration;
}
