package com.webperformance.metrics.analysis;

import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisFacade;

import java.util.ArrayList;
import java.util.List;

/**
 * How a test scaled: its durations, throughput and failures at each user level, and the trend
 * of the durations from the fewest users to the most.
 */
public class ScalingAnalysisService
{
	public static class UserLevelMetrics
	{
		public int userLevel;
		/** The users the level spans, when it is a range; null for one number of users. */
		public String userLevelRange;
		public long avgDurationMs;
		public long minDurationMs;
		public long maxDurationMs;
		public double hitsPerSec;
		public long successes;
		public long failures;
		/** Failures as a fraction (0..1) of all completions. */
		public double failureRate;
	}

	public static class TrendAnalysis
	{
		/** The average duration at the most users over that at the fewest. */
		public double degradationFactor;
		public long minDurationMs;
		public int minDurationAtUsers;
		public long maxDurationMs;
		public int maxDurationAtUsers;
		/** LINEAR (durations hold), MODERATE_DEGRADATION or SEVERE_DEGRADATION. */
		public String scalingPattern;
		public String description;
	}

	public static class ScalingAnalysisResult
	{
		public int userLevelsAnalyzed;
		public List<UserLevelMetrics> userLevelMetrics;
		public TrendAnalysis trendAnalysis;
	}

	/**
	 * @param userLevels the user levels to report, or null for all of them
	 * @return the analysis, or null if the test has no samples at a user level
	 */
	public ScalingAnalysisResult analyze(LoadtestAnalysisFacade facade, LoadtestResult result, List<Integer> userLevels)
	{
		List<UserLevelMetrics> metrics = new ArrayList<UserLevelMetrics>();
		for (LevelSample level : LevelSample.ofSummary(facade)) {
			if (userLevels != null && !userLevels.isEmpty() && !userLevels.contains(level.users))
				continue;
			UserLevelMetrics m = new UserLevelMetrics();
			m.userLevel = level.users;
			m.avgDurationMs = level.avgDurationMs;
			m.minDurationMs = level.minDurationMs;
			m.maxDurationMs = level.maxDurationMs;
			m.hitsPerSec = level.hitsPerSec;
			m.successes = level.successes;
			m.failures = level.failures;
			m.failureRate = level.failureRate;
			metrics.add(m);
		}
		if (metrics.isEmpty())
			return null;
		ScalingAnalysisResult analysis = new ScalingAnalysisResult();
		analysis.userLevelsAnalyzed = metrics.size();
		analysis.userLevelMetrics = metrics;
		analysis.trendAnalysis = trend(metrics);
		return analysis;
	}

	private static TrendAnalysis trend(List<UserLevelMetrics> metrics)
	{
		TrendAnalysis trend = new TrendAnalysis();
		UserLevelMetrics fewest = metrics.get(0);
		UserLevelMetrics most = metrics.get(metrics.size() - 1);
		trend.minDurationMs = Long.MAX_VALUE;
		for (UserLevelMetrics m : metrics) {
			if (m.avgDurationMs < trend.minDurationMs) {
				trend.minDurationMs = m.avgDurationMs;
				trend.minDurationAtUsers = m.userLevel;
			}
			if (m.avgDurationMs > trend.maxDurationMs) {
				trend.maxDurationMs = m.avgDurationMs;
				trend.maxDurationAtUsers = m.userLevel;
			}
		}
		trend.degradationFactor = fewest.avgDurationMs <= 0 ? 1.0 : Math.round(most.avgDurationMs * 100.0 / fewest.avgDurationMs) / 100.0;
		if (trend.degradationFactor < 1.5) {
			trend.scalingPattern = "LINEAR";
			trend.description = "Response times held steady from " + fewest.userLevel + " to " + most.userLevel + " users.";
		} else if (trend.degradationFactor < 3.0) {
			trend.scalingPattern = "MODERATE_DEGRADATION";
			trend.description = "Response times grew " + trend.degradationFactor + "x from " + fewest.userLevel + " to " + most.userLevel + " users.";
		} else {
			trend.scalingPattern = "SEVERE_DEGRADATION";
			trend.description = "Response times grew " + trend.degradationFactor + "x from " + fewest.userLevel + " to " + most.userLevel
				+ " users; the system is past its capacity at the higher levels.";
		}
		return trend;
	}
}
