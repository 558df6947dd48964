package com.webperformance.metrics.analysis;

import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisFacade;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Finds where a test's performance changed sharply from one user level to the next: response
 * time jumps (more than 1.5 times), error rate spikes (more than 5 percentage points) and
 * throughput declines (more than 10% fewer hits/sec).
 */
public class DegradationPointService
{
	public static class DegradationPoint
	{
		/** RESPONSE_TIME_JUMP, ERROR_RATE_SPIKE or THROUGHPUT_DECLINE. */
		public String type;
		/** CRITICAL, WARNING or INFO. */
		public String severity;
		public int fromUserLevel;
		public int toUserLevel;
		public double fromValue;
		public double toValue;
		public double changeFactor;
		public String description;
	}

	public static class DegradationPointsResult
	{
		public int userLevelsAnalyzed;
		public int criticalCount;
		public int warningCount;
		public int infoCount;
		/** Most severe first. */
		public List<DegradationPoint> degradationPoints;
	}

	/**
	 * @return the points, or null if the test has fewer than 2 user levels
	 */
	public DegradationPointsResult analyze(LoadtestAnalysisFacade facade, LoadtestResult result)
	{
		List<LevelSample> levels = LevelSample.ofSummary(facade);
		if (levels.size() < 2)
			return null;
		List<DegradationPoint> points = new ArrayList<DegradationPoint>();
		for (int i = 1; i < levels.size(); i++) {
			LevelSample from = levels.get(i - 1);
			LevelSample to = levels.get(i);
			if (from.avgDurationMs > 0 && to.avgDurationMs > 1.5 * from.avgDurationMs) {
				double factor = (double)to.avgDurationMs / from.avgDurationMs;
				points.add(point("RESPONSE_TIME_JUMP", factor >= 3 ? "CRITICAL" : factor >= 2 ? "WARNING" : "INFO", from, to,
					from.avgDurationMs, to.avgDurationMs, factor, String.format("Average page duration rose %.1fx from %d ms at %d users to %d ms at %d users",
						factor, from.avgDurationMs, from.users, to.avgDurationMs, to.users)));
			}
			double from_pct = from.failureRate * 100, to_pct = to.failureRate * 100;
			if (to_pct - from_pct > 5) {
				double rise = to_pct - from_pct;
				points.add(point("ERROR_RATE_SPIKE", rise >= 20 ? "CRITICAL" : rise >= 10 ? "WARNING" : "INFO", from, to,
					from_pct, to_pct, from_pct > 0 ? to_pct / from_pct : to_pct, String.format("Error rate rose from %.1f%% at %d users to %.1f%% at %d users",
						from_pct, from.users, to_pct, to.users)));
			}
			if (from.hitsPerSec > 0 && to.hitsPerSec < 0.9 * from.hitsPerSec) {
				double drop = 1 - to.hitsPerSec / from.hitsPerSec;
				points.add(point("THROUGHPUT_DECLINE", drop >= 0.3 ? "CRITICAL" : drop >= 0.2 ? "WARNING" : "INFO", from, to,
					from.hitsPerSec, to.hitsPerSec, to.hitsPerSec / from.hitsPerSec, String.format("Throughput fell %.0f%% from %.1f hits/sec at %d users to %.1f hits/sec at %d users",
						drop * 100, from.hitsPerSec, from.users, to.hitsPerSec, to.users)));
			}
		}
		final List<String> order = java.util.Arrays.asList("CRITICAL", "WARNING", "INFO");
		Collections.sort(points, new Comparator<DegradationPoint>() {
			public int compare(DegradationPoint a, DegradationPoint b)
			{
				int c = order.indexOf(a.severity) - order.indexOf(b.severity);
				return c != 0 ? c : a.fromUserLevel - b.fromUserLevel;
			}
		});
		DegradationPointsResult analysis = new DegradationPointsResult();
		analysis.userLevelsAnalyzed = levels.size();
		analysis.degradationPoints = points;
		for (DegradationPoint point : points) {
			if (point.severity.equals("CRITICAL"))
				analysis.criticalCount++;
			else if (point.severity.equals("WARNING"))
				analysis.warningCount++;
			else
				analysis.infoCount++;
		}
		return analysis;
	}

	private static DegradationPoint point(String type, String severity, LevelSample from, LevelSample to, double from_value, double to_value, double factor, String description)
	{
		DegradationPoint point = new DegradationPoint();
		point.type = type;
		point.severity = severity;
		point.fromUserLevel = from.users;
		point.toUserLevel = to.users;
		point.fromValue = from_value;
		point.toValue = to_value;
		point.changeFactor = Math.round(factor * 100.0) / 100.0;
		point.description = description;
		return point;
	}
}
