package com.dalvinia.realbrowsers.model.testcase;

import com.dalvinia.realbrowsers.model.steps.BrowserStep;
import com.dalvinia.realbrowsers.model.testcase.replay.BrowserTestcaseReplay;

import java.util.ArrayList;
import java.util.List;

/**
 * A browser test case made of steps (go to a URL, click, type...), played in turn.
 */
public class SteppedTestcase extends BrowserTestcase implements ITestcase
{
	private static final long serialVersionUID = 1L;

	public SteppedTestcase(String name)
	{
		super(name);
	}

	public List<BrowserStep> getSteps()
	{
		return _steps;
	}

	public void addStep(BrowserStep step)
	{
		_steps.add(step);
	}

	/**
	 * @return false: the steps use no data sources (locators and typed text are fixed)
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

	private final List<BrowserStep> _steps = new ArrayList<BrowserStep>();
	private BrowserTestcaseReplay _last_replay;
}
