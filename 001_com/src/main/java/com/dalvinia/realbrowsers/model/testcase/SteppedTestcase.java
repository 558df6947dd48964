package com.dalvinia.realbrowsers.model.testcase;

import com.dalvinia.realbrowsers.model.testcase.replay.BrowserTestcaseReplay;

/**
 * A browser test case made of steps (go to a URL, click, type...).
 *
 * Only what the replay needs for now: the steps come with the real-browser support.
 */
public class SteppedTestcase extends BrowserTestcase implements ITestcase
{
	private static final long serialVersionUID = 1L;

	/**
	 * @return false: the steps use no data sources until the real-browser support brings them
	 */
	public boolean hasDataSourceAuthor(Object author)
	{
		return false;
	}

	/**
	 * @return the most recent replay (browser test cases keep only that one), or null
	 */
	public BrowserTestcaseReplay getLastReplay()
	{
		return _last_replay;
	}

	public void setLastReplay(BrowserTestcaseReplay replay)
	{
		_last_replay = replay;
	}

	private BrowserTestcaseReplay _last_replay;
}
