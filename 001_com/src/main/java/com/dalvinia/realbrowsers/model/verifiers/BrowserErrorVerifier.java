/*
 * Verifier that fails a step when the browser shows its own error page. Only Firefox instances are
 * checked, by looking for an element with id errorPageContainer; every other browser passes.
 */
package com.dalvinia.realbrowsers.model.verifiers;

import com.dalvinia.realbrowsers.model.browsers.BrowserInstance;
import com.dalvinia.realbrowsers.model.browsers.firefox.FirefoxBrowserInstance;
import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;

import org.openqa.selenium.By;

public class BrowserErrorVerifier implements Verifier
{
    @Override
    public boolean verify(SteppedTestcaseExecutionContext context) throws TestcaseFailure
    {
        BrowserInstance browser = context.getBrowserInstance();
        
        if (browser instanceof FirefoxBrowserInstance)
        {
            // findElements returns an empty list when nothing matches, so a missing container
            // means pass; a TestcaseFailure from getDriver propagates.
            return (browser.getDriver().findElements(By.id("errorPageContainer")).isEmpty());
        }
        
        return true;
    }

    @Override
    public String getFailureDescription()
    {
        return "Unexpected browser error";
    }
}
