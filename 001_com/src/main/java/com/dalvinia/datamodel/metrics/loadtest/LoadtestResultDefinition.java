package com.dalvinia.datamodel.metrics.loadtest;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.trainer.model.LoadProfileEntry;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.net.http.HttpTransaction;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Defines the metric sets of a test's results, from its load profile: one for the whole test,
 * one per profile entry and one per transaction of an entry's test case.
 */
public class LoadtestResultDefinition implements Serializable
{
	private static final long serialVersionUID = 1L;

	public LoadtestResultDefinition(LoadProfile profile)
	{
		_summary = new TestSummaryMetricSetDefinition(_next_id++, profile.getName());
		_all.add(_summary);
		for (LoadProfileEntry entry : profile.getEntries()) {
			ProfileEntryMetricSetDefinition entry_def = new ProfileEntryMetricSetDefinition(_next_id++, entry);
			_summary.getProfileEntryDefinitions().add(entry_def);
			_all.add(entry_def);
			if (entry.getITestcase() instanceof HTTPTestCase) {
				HTTPTestCase testcase = (HTTPTestCase)entry.getITestcase();
				testcase.assignTransactionIds();
				for (WebPage page : testcase.getWebPages()) {
					MetricSetDefinition page_def = new MetricSetDefinition(_next_id++, testcase.getTitle(page));
					entry_def.addPageDefinition(page, page_def);
					_all.add(page_def);
					for (HttpTransaction txn : page.getTransactions()) {
						MetricSetDefinition txn_def = new MetricSetDefinition(_next_id++, testcase.getTitle(txn));
						entry_def.addTransactionDefinition(txn, txn_def);
						_all.add(txn_def);
					}
				}
			}
		}
	}

	public TestSummaryMetricSetDefinition getTestSummaryDefinition()
	{
		return _summary;
	}

	/**
	 * @return every metric set of the results
	 */
	public List<MetricSetDefinition> getMetricSetDefinitions()
	{
		return _all;
	}

	/**
	 * Reserves an id for a metric set added to the results later (such as an engine's).
	 * @return an id no metric set of the results has
	 */
	public synchronized int getNextSetID()
	{
		return _next_id++;
	}

	private int _next_id = 0;
	private final TestSummaryMetricSetDefinition _summary;
	private final List<MetricSetDefinition> _all = new ArrayList<MetricSetDefinition>();
}
