package com.webperformance.metrics.analysis;

import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.PageAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.UserLevel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * How each page's durations changed over the user levels of a test: the trend from its
 * fastest level to its slowest, so the pages that degrade most under load stand out.
 */
public class PageDegradationService
{
	public static class UserLevelMetrics
	{
		public int users;
		public long avgDurationMs;
		public long minDurationMs;
		public long maxDurationMs;
		public long successes;
		public long failures;
		public double failureRate;
		public double hitsPerSec;
	}

	public static class PageTrendData
	{
		public String pageName;
		public String testcaseName;
		/** The average duration at the page's highest level over that at its lowest. */
		public double degradationFactor;
		/** NONE (below 1.5x), MODERATE (below 3x) or SEVERE. */
		public String degradationLevel;
		public long overallAvgDurationMs;
		public List<UserLevelMetrics> userLevelMetrics;
	}

	public static class PageDegradationResult
	{
		public int userLevelsAnalyzed;
		public String sortedBy;
		public int totalPagesAnalyzed;
		public List<Integer> userLevels;
		public List<PageTrendData> pageTrends;
	}

	/**
	 * @param sortBy degradationFactor (worst first), avgDuration (slowest first) or name
	 * @return the trends, or null if the test has fewer than 2 user levels
	 */
	public PageDegradationResult analyze(LoadtestAnalysisFacade facade, String pageFilter, int limit, final String sortBy)
	{
		List<UserLevel> levels = facade.getAnalysisUserLevels();
		if (levels.size() < 2)
			return null;
		List<PageTrendData> trends = new ArrayList<PageTrendData>();
		for (PageAnalysisFacade page : LevelSample.pages(facade)) {
			if (pageFilter != null && !pageFilter.isEmpty() && !page.getName().toLowerCase().contains(pageFilter.toLowerCase()))
				continue;
			PageTrendData trend = new PageTrendData();
			trend.pageName = page.getName();
			trend.testcaseName = page.getProfileEntry().getName();
			trend.overallAvgDurationMs = page.getAverageDurationValue();
			trend.userLevelMetrics = new ArrayList<UserLevelMetrics>();
			for (LevelSample level : LevelSample.of(page.getUserLevelMetricSet())) {
				UserLevelMetrics m = new UserLevelMetrics();
				m.users = level.users;
				m.avgDurationMs = level.avgDurationMs;
				m.minDurationMs = level.minDurationMs;
				m.maxDurationMs = level.maxDurationMs;
				m.successes = level.successes;
				m.failures = level.failures;
				m.failureRate = level.failureRate;
				m.hitsPerSec = level.hitsPerSec;
				trend.userLevelMetrics.add(m);
			}
			List<UserLevelMetrics> timed = new ArrayList<UserLevelMetrics>();
			for (UserLevelMetrics m : trend.userLevelMetrics) {
				if (m.successes > 0)
					timed.add(m);
			}
			if (timed.size() < 2)
				continue;
			long first = timed.get(0).avgDurationMs;
			long last = timed.get(timed.size() - 1).avgDurationMs;
			trend.degradationFactor = first <= 0 ? 1.0 : (double)last / first;
			trend.degradationLevel = trend.degradationFactor < 1.5 ? "NONE" : trend.degradationFactor < 3 ? "MODERATE" : "SEVERE";
			trends.add(trend);
		}
		Collections.sort(trends, new Comparator<PageTrendData>() {
			public int compare(PageTrendData a, PageTrendData b)
			{
				if ("name".equals(sortBy))
					return a.pageName.compareToIgnoreCase(b.pageName);
				if ("avgDuration".equals(sortBy))
					return Long.compare(b.overallAvgDurationMs, a.overallAvgDurationMs);
				return Double.compare(b.degradationFactor, a.degradationFactor);
			}
		});
		PageDegradationResult result = new PageDegradationResult();
		result.userLevelsAnalyzed = levels.size();
		result.sortedBy = sortBy;
		result.totalPagesAnalyzed = trends.size();
		result.userLevels = new ArrayList<Integer>();
		for (UserLevel level : levels)
			result.userLevels.add(level.getValue());
		result.pageTrends = trends.size() > limit ? new ArrayList<PageTrendData>(trends.subList(0, limit)) : trends;
		return result;
	}
}
