package com.aldelix.trainer.model.replay;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.SystemProperties;
import com.dalvinia.util.Duration;

import java.io.Serializable;

/**
 * Gives a virtual user the think time to wait after each page: the page's recorded
 * think time, no longer than a limit (none if the limit is null).
 */
public class ThinkTimeGenerator implements Serializable
{
	/**
	 * @param limit the longest think time, or null for the recorded think times as they are
	 */
	public ThinkTimeGenerator(Duration limit)
	{
		_limit = limit;
	}

	/**
	 * @return the generator of replays: recorded think times, limited to the replay's
	 *         longest think time (a setting).
	 */
	public static ThinkTimeGenerator getDefaultGenerator()
	{
		return new ThinkTimeGenerator(SystemProperties.getInstance().getReplayMaxThinkTime());
	}

	/**
	 * @return the think time after the page, in milliseconds.
	 */
	public long getThinkTime(WebPage page)
	{
		long think_time = page.getTimeDelay();
		if (_limit != null) {
			think_time = Math.min(think_time, _limit.toMilliSeconds());
		}
		return Math.max(0, think_time);
	}

	private final Duration _limit;
	private static final long serialVersionUID = 1L;
}
