package com.dalvinia.realbrowsers.model.steps;

import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;

import org.openqa.selenium.WebDriverException;

/**
 * Goes to a URL, as typed in the address bar.
 */
public class NavigateStep extends BrowserStep
{
	private static final long serialVersionUID = 1L;

	public NavigateStep(String url)
	{
		_url = url;
	}

	@Override
	public String getDescription()
	{
		return "Go to " + _url;
	}

	@Override
	public void play(SteppedTestcaseExecutionContext context) throws TestcaseFailure
	{
		try
		{
			context.getBrowserInstance().getDriver().get(_url);
		}
		catch (WebDriverException e)
		{
			throw new TestcaseFailure("Unable to load " + _url + ": " + e.getRawMessage(), e);
		}
	}

	private final String _url;
}
