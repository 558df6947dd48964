package com.dalvinia.trainer.playback.datasource2.browser;

import com.dalvinia.realbrowsers.model.elements.DOMElement;
import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;
import com.dalvinia.trainer.playback.datasource2.CanReplaceDatasources;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;

import java.util.Collection;

/**
 * Converts a DOMElement to its corresponding ASCII representation. The precise text to be returned by the conversion
 * may be determined by the DOMElement at conversion time.
 */
public interface DOMElementToText extends CanReplaceDatasources<RealBrowser> {
    /**
     * Returns the ASCII representation of this text field for the provided DOMElement
     * @param execcontext The stepped testcase execution context in which this request will be executed
     * @param element The DOMElement to obtain the text for
     * @return The ASCII representation of this text field
     * @throws TestcaseFailure If one of the parameters which desribes this field cannot be sourced
     */
    public String getText( SteppedTestcaseExecutionContext execcontext, DOMElement element ) throws TestcaseFailure;

    /**
     * Gets all data sources which can be reasonably considered parameters for this line component source
     * @param sources The source collection in which results should be placed
     */
    public void getDatasources( Collection<DataSource<RealBrowser>> sources );

    /**
     * Narrows the return type so a replaced text source can still be used as a DOMElementToText
     * without a cast. Implementations return this same interface type, either themselves or a copy
     * holding the replaced data sources.
     */
    @Override
    public DOMElementToText replaceReferences(DataSourceReplacementContext<RealBrowser> context);
}
