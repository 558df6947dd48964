package com.aldelix.util;

/**
 * Averages the most recent samples of a measurement, e.g. disk utilization,
 * so that a single spike does not swing the result.
 */
public class RollingIntegerCalculator
{
	private final int[] _samples;
	private int _count = 0;
	private int _next = 0;
	private long _sum = 0;

	/**
	 * @param size how many of the latest samples are averaged.
	 */
	public RollingIntegerCalculator(int size)
	{
		if (size < 1)
			throw new IllegalArgumentException("size must be at least 1: " + size);
		_samples = new int[size];
	}

	public synchronized void addSample(int sample)
	{
		if (_count == _samples.length)
			_sum -= _samples[_next];
		else
			_count++;
		_samples[_next] = sample;
		_sum += sample;
		_next = (_next + 1) % _samples.length;
	}

	/**
	 * @return the rounded average of the latest samples, or 0 before the first sample.
	 */
	public synchronized int getAverage()
	{
		if (_count == 0)
			return 0;
		return (int) Math.round((double) _sum / _count);
	}
}
