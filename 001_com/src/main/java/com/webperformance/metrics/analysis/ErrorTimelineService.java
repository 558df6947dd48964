package com.webperformance.metrics.analysis;

import com.aldelix.util.Error;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisFacade;

import java.util.ArrayList;
import java.util.List;

/**
 * The errors of a test counted per time bucket beside the users running then, and whether
 * they came with the load.
 */
public class ErrorTimelineService
{
	public static class TimeBucket
	{
		public long timeOffsetMs;
		public int activeUsers;
		public int errorCount;
		public double errorRatePerMin;
	}

	public static class CorrelationAnalysis
	{
		/** When the first error happened, in milliseconds from the start; -1 if none did. */
		public long errorsStartedAtMs = -1;
		public int usersAtErrorStart;
		/** NO_ERRORS, FROM_START, LOAD_RELATED or INTERMITTENT. */
		public String pattern;
		public String description;
	}

	public static class ErrorTimelineResult
	{
		public String testName;
		public long bucketSizeMs;
		public long testDurationMs;
		public List<TimeBucket> timeline;
		public CorrelationAnalysis correlation;
		/** The time of the latest error, in milliseconds since the epoch (0 if none). */
		public long latestErrorTimestamp;
	}

	/**
	 * @param since only the errors after this time, in milliseconds since the epoch (0 for all)
	 */
	public ErrorTimelineResult analyze(LoadtestAnalysisFacade facade, LoadtestResult result, long bucketSizeMs, long since)
	{
		if (bucketSizeMs <= 0)
			bucketSizeMs = 60000;
		ErrorTimelineResult timeline = new ErrorTimelineResult();
		timeline.testName = result.getName();
		timeline.bucketSizeMs = bucketSizeMs;
		long duration = result.getDuration();
		List<Error> errors = new ArrayList<Error>();
		for (Error error : result.getErrors()) {
			if (error.getTime() > since) {
				errors.add(error);
				duration = Math.max(duration, error.getTime() - result.getStartTime());
				timeline.latestErrorTimestamp = Math.max(timeline.latestErrorTimestamp, error.getTime());
			}
		}
		timeline.testDurationMs = duration;
		timeline.timeline = new ArrayList<TimeBucket>();
		for (long start = 0; start < duration; start += bucketSizeMs) {
			TimeBucket bucket = new TimeBucket();
			bucket.timeOffsetMs = start;
			bucket.activeUsers = LevelSample.usersAt(facade, start + bucketSizeMs);
			for (Error error : errors) {
				long offset = error.getTime() - result.getStartTime();
				if (offset >= start && offset < start + bucketSizeMs)
					bucket.errorCount++;
			}
			bucket.errorRatePerMin = Math.round(bucket.errorCount * 60000.0 * 100 / bucketSizeMs) / 100.0;
			timeline.timeline.add(bucket);
		}
		timeline.correlation = correlate(facade, timeline.timeline, errors, bucketSizeMs);
		return timeline;
	}

	private static CorrelationAnalysis correlate(LoadtestAnalysisFacade facade, List<TimeBucket> buckets, List<Error> errors, long bucketSizeMs)
	{
		CorrelationAnalysis correlation = new CorrelationAnalysis();
		if (errors.isEmpty()) {
			correlation.pattern = "NO_ERRORS";
			correlation.description = "No errors occurred.";
			return correlation;
		}
		long first = Long.MAX_VALUE;
		for (Error error : errors)
			first = Math.min(first, error.getTime() - facade.getResult().getStartTime());
		correlation.errorsStartedAtMs = first;
		correlation.usersAtErrorStart = LevelSample.usersAt(facade, first);
		// do the buckets with more users have more errors than those with fewer?
		double with_errors_users = 0, without_errors_users = 0;
		int with_errors = 0, without_errors = 0;
		for (TimeBucket bucket : buckets) {
			if (bucket.errorCount > 0) {
				with_errors_users += bucket.activeUsers;
				with_errors++;
			} else {
				without_errors_users += bucket.activeUsers;
				without_errors++;
			}
		}
		if (first < bucketSizeMs) {
			correlation.pattern = "FROM_START";
			correlation.description = "Errors occurred from the start of the test, at " + correlation.usersAtErrorStart
				+ " users: likely a functional problem of the test case rather than of the load.";
		} else if (without_errors > 0 && with_errors_users / with_errors > without_errors_users / without_errors) {
			correlation.pattern = "LOAD_RELATED";
			correlation.description = "Errors started at " + (first / 1000) + " s into the test, at " + correlation.usersAtErrorStart
				+ " users, and came while more users ran: the system reached its capacity.";
		} else {
			correlation.pattern = "INTERMITTENT";
			correlation.description = "Errors started at " + (first / 1000) + " s into the test and did not follow the number of users.";
		}
		return correlation;
	}
}
