package com.dalvinia.realbrowsers.model.locators;

import com.dalvinia.realbrowsers.model.elements.DOMElement;
import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;

import java.util.Collection;
import java.util.List;

import org.openqa.selenium.By;
import org.openqa.selenium.SearchContext;
import org.openqa.selenium.WebElement;

/**
 * Locates the first element matching a CSS selector.
 */
public class CssElementLocator implements ElementLocator
{
	private static final long serialVersionUID = 1L;

	public CssElementLocator(String selector)
	{
		_selector = selector;
	}

	public DOMElement locate(SteppedTestcaseExecutionContext context, SearchContext search_root) throws TestcaseFailure
	{
		List<WebElement> elements = search_root.findElements(By.cssSelector(_selector));
		if (elements.isEmpty())
			throw new TestcaseFailure("No element matches " + _selector);
		return new DOMElement(elements.get(0));
	}

	/**
	 * The selector is fixed text: it uses no data sources.
	 */
	public void getDatasources(Collection<DataSource<RealBrowser>> sources)
	{
	}

	public ElementLocator replaceReferences(DataSourceReplacementContext<RealBrowser> context)
	{
		return this;
	}

	public String getDescription(String lang)
	{
		return _selector;
	}

	private final String _selector;
}
