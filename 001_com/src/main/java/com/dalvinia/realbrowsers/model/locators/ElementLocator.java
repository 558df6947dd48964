/*
 * Contract for finding a DOMElement during stepped testcase playback, starting from a given
 * Selenium SearchContext. Locators are Serializable and take part in data-source replacement: they
 * report the data sources they use and give back a locator with its references replaced.
 */
package com.dalvinia.realbrowsers.model.locators;

import com.dalvinia.realbrowsers.model.elements.DOMElement;
import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;
import com.dalvinia.trainer.playback.datasource2.CanReplaceDatasources;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;

import java.io.Serializable;
import java.util.Collection;

import org.openqa.selenium.SearchContext;

public interface ElementLocator extends Serializable, CanReplaceDatasources<RealBrowser>
{
    /** 
     * Locates the DOMElement specified by this locator type:
     */
    
    public DOMElement locate(SteppedTestcaseExecutionContext context, SearchContext search_root) throws TestcaseFailure;
    
    /**
     * Adds this locator's data sources to the caller's collection instead of returning a new one.
     */
    public void getDatasources(Collection<DataSource<RealBrowser>> sources);
    
    /**
     * Callers use the returned locator; the interface does not say whether it is this instance or
     * a new one.
     */
    public ElementLocator replaceReferences(DataSourceReplacementContext<RealBrowser> context);
    
    /** A Human-readable description of this locator */
    public String getDescription(String lang);
}
