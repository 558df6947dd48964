package com.aldelix.trainer.model;

import com.dalvinia.util.Duration;

import java.io.Serializable;

/**
 * How long a load test of a profile runs.
 */
public abstract class TestDurationConfiguration implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * @return how long the test runs at most
	 */
	public abstract Duration getDuration();
}
