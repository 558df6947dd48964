package com.dalvinia.datamodel.metrics.loadtest.analysis;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.LoadProfileEntry;
import com.dalvinia.datamodel.metrics.loadtest.ProfileEntryMetricSetDefinition;

import java.util.ArrayList;
import java.util.List;

/**
 * The analysis of an entry of the load profile: the users playing one test case, with the
 * totals of its pages.
 */
public class ProfileEntryAnalysisFacade extends MetricSetAnalysisFacade
{
	ProfileEntryAnalysisFacade(LoadtestAnalysisFacade analysis, ProfileEntryMetricSetDefinition definition)
	{
		super(analysis, definition);
		_entry = definition.getProfileEntry();
	}

	public LoadProfileEntry getProfileEntry()
	{
		return _entry;
	}

	/**
	 * @return the pages of the test case, in their order
	 */
	public List<PageStepAnalysisFacade> getPages()
	{
		List<PageStepAnalysisFacade> pages = new ArrayList<PageStepAnalysisFacade>();
		for (WebPage page : ((ProfileEntryMetricSetDefinition)getSetDefinition()).getPages())
			pages.add(new PageAnalysisFacade(_analysis, this, page));
		return pages;
	}

	/**
	 * @return the times the users played the whole test case (the pages completed over the
	 *         pages of the test case)
	 */
	public long getTotalRepeatsValue()
	{
		int pages = ((ProfileEntryMetricSetDefinition)getSetDefinition()).getPages().size();
		return pages == 0 ? 0 : getCompletionsValue() / pages;
	}

	private final LoadProfileEntry _entry;
}
