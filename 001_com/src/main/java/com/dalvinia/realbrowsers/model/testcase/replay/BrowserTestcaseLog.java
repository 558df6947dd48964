package com.dalvinia.realbrowsers.model.testcase.replay;

import java.io.Serializable;

/**
 * A log of a browser replay, kept with it.
 */
public abstract class BrowserTestcaseLog implements Serializable
{
	private static final long serialVersionUID = 1L;

	protected BrowserTestcaseLog(BrowserTestcaseReplayLogType type)
	{
		_type = type;
	}

	public BrowserTestcaseReplayLogType getType()
	{
		return _type;
	}

	/**
	 * @return the text of the log
	 */
	public abstract String getText();

	private final BrowserTestcaseReplayLogType _type;
}
