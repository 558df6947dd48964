package com.webperformance.metrics.analysis;

import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.PageAnalysisFacade;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The metrics of each page of a test over the whole test and per user level, ranked.
 */
public class PageMetricsService
{
	public static class UserLevelDataPoint
	{
		public int userLevel;
		public long avgDurationMs;
	}

	public static class PageMetricData
	{
		public String pageName;
		public String testcaseName;
		public long avgDurationMs;
		public long minDurationMs;
		public long maxDurationMs;
		public long completions;
		public long failures;
		/** Failures as a fraction (0..1) of completions and failures. */
		public double failureRate;
		public double throughputPerMin;
		public List<UserLevelDataPoint> userLevelData;
	}

	public static class PageMetricsResult
	{
		public long testDurationMs;
		public String sortedBy;
		public int totalPagesFound;
		public List<PageMetricData> pages;
	}

	/**
	 * @param sortBy avgDuration (slowest first), maxDuration, failureRate or completions (most first)
	 * @param testcaseFilter only the pages of test cases whose name contains this, or null
	 * @param limit the most pages returned
	 */
	public PageMetricsResult analyze(LoadtestAnalysisFacade facade, long testDurationMs, final String sortBy, String testcaseFilter, int limit)
	{
		List<PageMetricData> pages = new ArrayList<PageMetricData>();
		for (PageAnalysisFacade page : LevelSample.pages(facade)) {
			String testcase = page.getProfileEntry().getName();
			if (testcaseFilter != null && !testcaseFilter.isEmpty() && !testcase.toLowerCase().contains(testcaseFilter.toLowerCase()))
				continue;
			if (page.getCompletionsValue() == 0 && page.getFailuresValue() == 0)
				continue;
			PageMetricData data = new PageMetricData();
			data.pageName = page.getName();
			data.testcaseName = testcase;
			data.avgDurationMs = page.getAverageDurationValue();
			data.minDurationMs = page.getMinimumDurationValue();
			data.maxDurationMs = page.getMaximumDurationValue();
			data.completions = page.getCompletionsValue();
			data.failures = page.getFailuresValue();
			data.failureRate = page.getFailureRateValue();
			data.throughputPerMin = testDurationMs <= 0 ? 0 : Math.round(data.completions * 60000.0 * 100 / testDurationMs) / 100.0;
			data.userLevelData = new ArrayList<UserLevelDataPoint>();
			for (LevelSample level : LevelSample.of(page.getUserLevelMetricSet())) {
				if (level.successes == 0)
					continue;
				UserLevelDataPoint point = new UserLevelDataPoint();
				point.userLevel = level.users;
				point.avgDurationMs = level.avgDurationMs;
				data.userLevelData.add(point);
			}
			pages.add(data);
		}
		Collections.sort(pages, new Comparator<PageMetricData>() {
			public int compare(PageMetricData a, PageMetricData b)
			{
				if ("maxDuration".equals(sortBy))
					return Long.compare(b.maxDurationMs, a.maxDurationMs);
				if ("failureRate".equals(sortBy))
					return Double.compare(b.failureRate, a.failureRate);
				if ("completions".equals(sortBy))
					return Long.compare(b.completions, a.completions);
				return Long.compare(b.avgDurationMs, a.avgDurationMs);
			}
		});
		PageMetricsResult result = new PageMetricsResult();
		result.testDurationMs = testDurationMs;
		result.sortedBy = sortBy;
		result.totalPagesFound = pages.size();
		result.pages = pages.size() > limit ? new ArrayList<PageMetricData>(pages.subList(0, limit)) : pages;
		return result;
	}
}
