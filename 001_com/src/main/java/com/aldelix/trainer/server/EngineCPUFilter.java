package com.aldelix.trainer.server;

import com.aldelix.util.RollingIntegerCalculator;

/**
 * Smooths the CPU load samples of an engine, so that a single busy moment does not stop the
 * engine from taking more users: the load is the average of the latest samples.
 */
public class EngineCPUFilter
{
	/**
	 * @param samples how many of the latest samples are averaged
	 */
	public EngineCPUFilter(int samples)
	{
		_samples = samples;
		reset();
	}

	/**
	 * Forgets the samples taken so far (for a new test).
	 */
	public synchronized void reset()
	{
		_average = new RollingIntegerCalculator(_samples);
	}

	/**
	 * @param load the CPU load (0-100) measured now
	 */
	public synchronized void recordSample(int load)
	{
		_average.addSample(load);
	}

	/**
	 * @return the average load of the latest samples, 0 before the first
	 */
	public synchronized int getAverageLoad()
	{
		return _average.getAverage();
	}

	private final int _samples;
	private RollingIntegerCalculator _average;
}
