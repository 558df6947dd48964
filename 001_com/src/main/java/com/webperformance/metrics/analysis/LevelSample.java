package com.webperformance.metrics.analysis;

import static com.dalvinia.datamodel.metrics.PredefinedMetricDefinition.*;

import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.PageAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.PageStepAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.ProfileEntryAnalysisFacade;
import com.dalvinia.datamodel.metrics.merging.UserLevelMergedMetricSetFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * The metrics of a metric set at one user level: its samples merged over the time the test ran
 * that many users.
 */
class LevelSample
{
	LevelSample(ISample sample)
	{
		Object level = sample.getValue(TOTAL_USERS);
		users = level == null ? 0 : ((Number)level).intValue();
		avgDurationMs = value(sample, AVG_PAGE_DUR);
		minDurationMs = value(sample, MIN_PAGE_DUR);
		maxDurationMs = value(sample, MAX_PAGE_DUR);
		successes = value(sample, SUCCESSES);
		failures = value(sample, FAILURES);
		Number rate = sample.getValue(PAGE_FAILURE_RATE);
		failureRate = rate == null ? 0.0 : rate.doubleValue();
		Number hits = sample.getValue(HITS_SEC);
		hitsPerSec = hits == null ? 0.0 : hits.doubleValue();
	}

	private static long value(ISample sample, MetricDefinition metric)
	{
		Number value = sample.getValue(metric);
		return value == null ? 0 : value.longValue();
	}

	/**
	 * @return the test summary's metrics per user level of the test, fewest users first
	 */
	static List<LevelSample> ofSummary(LoadtestAnalysisFacade facade)
	{
		LoadtestResult result = facade.getResult();
		IMetricSet summary = facade.getSummaryMetricSet();
		if (summary == null)
			return new ArrayList<LevelSample>();
		MetricSetDefinition def = new MetricSetDefinition(0, result.getDefinition().getTestSummaryDefinition());
		return of(new UserLevelMergedMetricSetFactory(facade.getAnalysisUserLevels()).createMergedMetricSet(def, summary, result));
	}

	/**
	 * @return the metrics per user level of a set merged per user level (may be null)
	 */
	static List<LevelSample> of(IMetricSet merged)
	{
		List<LevelSample> levels = new ArrayList<LevelSample>();
		if (merged != null) {
			for (ISample sample : merged.getSampleList())
				levels.add(new LevelSample(sample));
		}
		return levels;
	}

	/**
	 * @return the users running at a time of the test (those of the first sample at or after it)
	 */
	static int usersAt(LoadtestAnalysisFacade facade, long offset)
	{
		IMetricSet summary = facade.getSummaryMetricSet();
		int users = 0;
		if (summary != null) {
			for (ISample sample : summary.getSampleList()) {
				Number value = sample.getValue(TOTAL_USERS);
				users = value == null ? users : value.intValue();
				if (sample.getTime() >= offset)
					break;
			}
		}
		return users;
	}

	/**
	 * @return the pages of every test case of the test, in the order of the profile
	 */
	static List<PageAnalysisFacade> pages(LoadtestAnalysisFacade facade)
	{
		List<PageAnalysisFacade> pages = new ArrayList<PageAnalysisFacade>();
		for (ProfileEntryAnalysisFacade entry : facade.getProfileEntries()) {
			for (PageStepAnalysisFacade page : entry.getPages())
				pages.add((PageAnalysisFacade)page);
		}
		return pages;
	}

	final int users;
	final long avgDurationMs;
	final long minDurationMs;
	final long maxDurationMs;
	final long successes;
	final long failures;
	final double failureRate;
	final double hitsPerSec;
}
