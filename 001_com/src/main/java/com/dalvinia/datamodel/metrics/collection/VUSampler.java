package com.dalvinia.datamodel.metrics.collection;

import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;

import java.util.Map;

/**
 * Takes samples of what a {@link VUMetricsAccumulator} accumulated, once per sample period:
 * when asked ({@link #sampleNow(long)}), or, once started, on a thread of its own that hands
 * each sample to its {@link VUSampleCache}. Stopped, it samples on until the users it measures
 * have ended, takes its last sample and hands over {@link #NO_MORE_SAMPLES}.
 */
public class VUSampler
{
	/** Handed to the cache after the last sample. */
	public static final EngineSampleList NO_MORE_SAMPLES = new EngineSampleList(-1);

	/**
	 * @param period the sample period, in milliseconds
	 * @param accumulator what the users measure into
	 */
	public VUSampler(long period, VUMetricsAccumulator accumulator)
	{
		this(period, accumulator, null);
	}

	/**
	 * @param cache receives the samples of the sampler's thread
	 */
	public VUSampler(long period, VUMetricsAccumulator accumulator, VUSampleCache cache)
	{
		_period = period;
		_accumulator = accumulator;
		_cache = cache;
	}

	/**
	 * Takes a sample now: what was accumulated since the last one.
	 * @param time the time of the sample, in milliseconds from the start of the test
	 * @return the samples, one per metric set that measured something
	 */
	public EngineSampleList sampleNow(long time)
	{
		EngineSampleList samples = new EngineSampleList(time, _period);
		for (Map.Entry<MetricSetDefinition, Map<MetricDefinition, Long>> entry : _accumulator.takeValues().entrySet())
			samples.addSample(entry.getKey(), entry.getValue());
		samples.addErrors(_accumulator.takeErrors());
		return samples;
	}

	public void setPriority(int priority)
	{
		_priority = priority;
	}

	/**
	 * Starts taking a sample each period on the sampler's thread.
	 *
	 * @param start_time the time (ms since 1970) the sample times count from
	 */
	public synchronized void start(long start_time)
	{
		_start_time = start_time;
		Thread thread = new Thread(new Runnable()
		{
			public void run()
			{
				runSamples();
			}
		}, "VUSampler");
		thread.setDaemon(true);
		thread.setPriority(_priority);
		thread.start();
	}

	/**
	 * Asks the sampler to stop once the users it measures have ended.
	 */
	public synchronized void stop()
	{
		_stopping = true;
		notifyAll();
	}

	private void runSamples()
	{
		long next = _start_time + _period;
		try
		{
			while (true)
			{
				boolean last;
				synchronized (this)
				{
					long left;
					while (!(last = isDone()) && (left = next - System.currentTimeMillis()) > 0)
						wait(_stopping ? Math.min(left, USER_CHECK_PERIOD) : left);
				}
				if (last)
					break;
				_cache.cacheSamples(sampleNow(next - _start_time));
				next += _period;
			}
		}
		catch (InterruptedException e)
		{
			// stop at once
		}
		_cache.cacheSamples(sampleNow(System.currentTimeMillis() - _start_time));
		_cache.cacheSamples(NO_MORE_SAMPLES);
	}

	private boolean isDone()
	{
		return _stopping && _accumulator.getRunningUsers() <= 0;
	}

	private final long _period;
	private final VUMetricsAccumulator _accumulator;
	private final VUSampleCache _cache;
	private int _priority = Thread.NORM_PRIORITY;
	private long _start_time;
	private boolean _stopping;

	/** How often a stopping sampler checks whether its users have ended (ms). */
	private static final long USER_CHECK_PERIOD = 50;
}
