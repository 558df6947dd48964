package com.dalvinia.realbrowsers.model.exceptions;

import com.aldelix.trainer.model.PlaybackError;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;

/**
 * An error of a step of a browser test case: it keeps the step's description (in the place
 * of a transaction's URL), and the screenshot and page HTML taken when it happened.
 */
public class BrowserStepError extends PlaybackError
{
	private static final long serialVersionUID = 1L;

	public BrowserStepError(String description, String long_description, String step_description,
	                        byte[] screenshot, String html)
	{
		super(description, long_description, false);
		_step_description = step_description;
		_screenshot = screenshot;
		_html = html;
	}

	@Override
	public String getURL(LoadtestResult result)
	{
		return _step_description;
	}

	public byte[] getScreenshot()
	{
		return _screenshot;
	}

	public String getHTML()
	{
		return _html;
	}

	private final String _step_description;
	private final byte[] _screenshot;
	private final String _html;
}
