package com.dalvinia.realbrowsers.model.browsers.firefox;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Tracks the launches of Firefox on this machine: a launch is slow and loads the machine, so a
 * load engine takes fewer real browser users while much of its time goes into launches.
 */
public class FirefoxLaunchTracker
{
	public static FirefoxLaunchTracker getInstance()
	{
		return INSTANCE;
	}

	/**
	 * @return the time the launch started, for {@link #launchEnded(long)}
	 */
	public synchronized long launchStarted()
	{
		_launching++;
		return System.currentTimeMillis();
	}

	public synchronized void launchEnded(long started)
	{
		_launching--;
		_launches.addLast(new long[] { started, System.currentTimeMillis() });
	}

	/**
	 * @return the share (0-1) of the last minute spent launching Firefox, counting the launches
	 *         in progress as ongoing; launches at once count once
	 */
	public synchronized float getPercentTimeInStartup()
	{
		long now = System.currentTimeMillis();
		long from = now - WINDOW_MS;
		while (!_launches.isEmpty() && _launches.peekFirst()[1] < from)
			_launches.removeFirst();
		if (_launching > 0)
			return 1;
		long busy = 0;
		long covered = from;
		for (long[] launch : _launches)
		{
			long start = Math.max(covered, launch[0]);
			if (launch[1] > start)
			{
				busy += launch[1] - start;
				covered = launch[1];
			}
		}
		return busy / (float) WINDOW_MS;
	}

	private int _launching;
	private final Deque<long[]> _launches = new ArrayDeque<long[]>();

	private static final long WINDOW_MS = 60000;
	private static final FirefoxLaunchTracker INSTANCE = new FirefoxLaunchTracker();
}
