package com.dalvinia.realbrowsers.model.steps;

import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.locators.ElementLocator;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;

import org.openqa.selenium.WebDriverException;

/**
 * Clicks an element of the page.
 */
public class ClickStep extends BrowserStep
{
	private static final long serialVersionUID = 1L;

	public ClickStep(ElementLocator locator)
	{
		_locator = locator;
	}

	@Override
	public String getDescription()
	{
		return "Click " + _locator.getDescription(null);
	}

	@Override
	public void play(SteppedTestcaseExecutionContext context) throws TestcaseFailure
	{
		try
		{
			_locator.locate(context, context.getBrowserInstance().getDriver()).click();
		}
		catch (WebDriverException e)
		{
			throw new TestcaseFailure("Unable to click " + _locator.getDescription(null) + ": " + e.getRawMessage(), e);
		}
	}

	private final ElementLocator _locator;
}
