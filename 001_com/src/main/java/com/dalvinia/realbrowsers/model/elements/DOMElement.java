package com.dalvinia.realbrowsers.model.elements;

import org.openqa.selenium.WebElement;

/**
 * An element of the page in the browser, as a locator found it.
 */
public class DOMElement
{
	public DOMElement(WebElement element)
	{
		_element = element;
	}

	public WebElement getWebElement()
	{
		return _element;
	}

	public void click()
	{
		_element.click();
	}

	public String getText()
	{
		return _element.getText();
	}

	private final WebElement _element;
}
