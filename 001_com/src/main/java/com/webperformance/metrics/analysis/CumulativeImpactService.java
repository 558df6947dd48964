package com.webperformance.metrics.analysis;

import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.PageAnalysisFacade;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Ranks the pages of a test by the time the users spent in them in all (average duration times
 * completions): a fast page loaded very often may weigh more than a slow one loaded rarely.
 */
public class CumulativeImpactService
{
	public static class PageImpact
	{
		public int rank;
		public String pageName;
		public String testcaseName;
		public long avgDurationMs;
		public long completions;
		public long cumulativeTimeMs;
		public double percentOfTotal;
		public long failures;
		public double failureRate;
	}

	public static class CumulativeImpactResult
	{
		public int totalPages;
		public long totalCumulativeTimeMs;
		public List<PageImpact> pages;
	}

	public CumulativeImpactResult analyze(LoadtestAnalysisFacade facade, int limit)
	{
		List<PageImpact> pages = new ArrayList<PageImpact>();
		long total = 0;
		for (PageAnalysisFacade page : LevelSample.pages(facade)) {
			PageImpact impact = new PageImpact();
			impact.pageName = page.getName();
			impact.testcaseName = page.getProfileEntry().getName();
			impact.avgDurationMs = page.getAverageDurationValue();
			impact.completions = page.getCompletionsValue();
			impact.cumulativeTimeMs = page.getTotalDurationValue();
			impact.failures = page.getFailuresValue();
			impact.failureRate = page.getFailureRateValue();
			total += impact.cumulativeTimeMs;
			pages.add(impact);
		}
		Collections.sort(pages, new Comparator<PageImpact>() {
			public int compare(PageImpact a, PageImpact b)
			{
				return Long.compare(b.cumulativeTimeMs, a.cumulativeTimeMs);
			}
		});
		for (int i = 0; i < pages.size(); i++) {
			PageImpact impact = pages.get(i);
			impact.rank = i + 1;
			impact.percentOfTotal = total == 0 ? 0 : Math.round(impact.cumulativeTimeMs * 10000.0 / total) / 100.0;
		}
		CumulativeImpactResult result = new CumulativeImpactResult();
		result.totalPages = pages.size();
		result.totalCumulativeTimeMs = total;
		result.pages = pages.size() > limit ? new ArrayList<PageImpact>(pages.subList(0, limit)) : pages;
		return result;
	}
}
