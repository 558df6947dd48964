package com.webperformance.metrics.analysis;

import com.aldelix.trainer.model.PlaybackError;
import com.aldelix.util.Error;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisFacade;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The errors of a test with the HTTP status code of their response, filtered by status code,
 * with the users running when each happened.
 */
public class ErrorFilterService
{
	public static class FilteredError
	{
		/** The place of the error among all the errors of the test. */
		public int errorIndex;
		public String message;
		/** The status code of the response, 0 if the error had none. */
		public int httpStatusCode;
		/** Milliseconds since the epoch. */
		public long timestamp;
		public long timeOffsetMs;
		public int activeUsersAtTime;
		public String url;
	}

	public static class StatusCodeCount
	{
		public int statusCode;
		public int count;
	}

	public static class ErrorFilterResult
	{
		public String testName;
		public int filterStatusCode;
		public int totalMatching;
		public List<FilteredError> errors;
	}

	/**
	 * @param statusCode the status code of the errors wanted, 0 for all
	 * @param limit the most errors returned
	 */
	public ErrorFilterResult analyze(LoadtestAnalysisFacade facade, LoadtestResult result, int statusCode, int limit)
	{
		ErrorFilterResult filtered = new ErrorFilterResult();
		filtered.testName = result.getName();
		filtered.filterStatusCode = statusCode;
		filtered.errors = new ArrayList<FilteredError>();
		List<Error> errors = result.getErrors();
		for (int i = 0; i < errors.size(); i++) {
			Error error = errors.get(i);
			int status = getStatusCode(error);
			if (statusCode != 0 && status != statusCode)
				continue;
			filtered.totalMatching++;
			if (filtered.errors.size() >= limit)
				continue;
			FilteredError row = new FilteredError();
			row.errorIndex = i;
			row.message = error.getDescription();
			row.httpStatusCode = status;
			row.timeOffsetMs = error.getTime() - result.getStartTime();
			row.timestamp = error.getTime();
			row.activeUsersAtTime = LevelSample.usersAt(facade, row.timeOffsetMs);
			if (error instanceof PlaybackError)
				row.url = ((PlaybackError)error).getURL(result);
			filtered.errors.add(row);
		}
		return filtered;
	}

	/**
	 * @return the number of errors per status code, lowest code first
	 */
	public List<StatusCodeCount> getStatusCodeSummary(LoadtestResult result)
	{
		Map<Integer, Integer> counts = new TreeMap<Integer, Integer>();
		for (Error error : result.getErrors()) {
			int status = getStatusCode(error);
			Integer count = counts.get(status);
			counts.put(status, count == null ? 1 : count + 1);
		}
		List<StatusCodeCount> summary = new ArrayList<StatusCodeCount>();
		for (Map.Entry<Integer, Integer> entry : counts.entrySet()) {
			StatusCodeCount count = new StatusCodeCount();
			count.statusCode = entry.getKey();
			count.count = entry.getValue();
			summary.add(count);
		}
		return summary;
	}

	/**
	 * @return the status code of the response the error came with, else the one its
	 *         description names, else 0
	 */
	static int getStatusCode(Error error)
	{
		if (error instanceof PlaybackError && ((PlaybackError)error).getResponse() != null)
			return ((PlaybackError)error).getResponse().getStatusLine().getStatusCode();
		Matcher matcher = STATUS.matcher(error.getDescription() == null ? "" : error.getDescription());
		return matcher.find() ? Integer.parseInt(matcher.group(1)) : 0;
	}

	private static final Pattern STATUS = Pattern.compile("(?i)status(?: code)?:? *([1-5][0-9][0-9])\\b");
}
