/*
 * Turns the load test results the provider reports for the open repository into a JSON listing for
 * a tool that takes no arguments. execute fetches the summaries once and converts each one into an
 * entry. Each entry carries raw millisecond times, readable copies of those times, a formatted
 * duration and the selection flags. execute then adds the entry count and the selected result
 * name. A null provider produces the same response shape with an empty array, a zero count and
 * JSON null for the selection.
 */
package com.dalvinia.trainer.asm.assistant.mcp.tools;

import com.dalvinia.trainer.asm.assistant.mcp.ActiveLoadTestResultProvider;
import com.dalvinia.trainer.asm.assistant.mcp.McpTool;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Enumerates every load test result in the currently-open repository so callers can
 * discover available results before pinning a specific one.
 */
public class ListLoadTestResultsTool implements McpTool {

	/**
	 * May be null; execute checks it first and, when null, returns an empty listing rather than
	 * failing.
	 */
	private final ActiveLoadTestResultProvider resultProvider;

	public ListLoadTestResultsTool(ActiveLoadTestResultProvider resultProvider) {
		this.resultProvider = resultProvider;
	}

	@Override
	public String getName() {
		return "list_load_test_results";
	}

	@Override
	public String getDescription() {
		return "List every load test result in the currently-open repository (.wpt file). " +
				"Use this to discover available results before pinning a specific one with " +
				"`select_load_test_result`. Returns name, start time, duration, and flags " +
				"identifying the currently selected result (isSelected) and the result the " +
				"default resolution chain would pick (isActive). When no repository is open, " +
				"returns an empty results array rather than an error.";
	}

	@Override
	public JSONObject getInputSchema() {
		try {
			JSONObject schema = new JSONObject();
			schema.put("type", "object");
			schema.put("properties", new JSONObject());
			schema.put("required", new JSONArray());
			return schema;
		} catch (JSONException e) {
			throw new RuntimeException("Failed to create input schema", e);
		}
	}

	@Override
	public JSONObject execute(JSONObject args) throws Exception {
		JSONObject out = new JSONObject();
		if (resultProvider == null) {
			out.put("results", new JSONArray());
			out.put("count", 0);
			out.put("selectedResultName", JSONObject.NULL);
			return out;
		}

		List<ActiveLoadTestResultProvider.LoadtestResultSummary> summaries =
				resultProvider.listResultsInOpenRepository();
		// A fresh formatter is built per call and formats in the JVM default time zone, so the
		// formatted times depend on where the tool runs.
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		JSONArray arr = new JSONArray();
		for (ActiveLoadTestResultProvider.LoadtestResultSummary s : summaries) {
			JSONObject entry = new JSONObject();
			// A null name is replaced with an empty string so the name key is always present;
			// org.json would otherwise drop a key whose value is null.
			entry.put("name", s.getName() == null ? "" : s.getName());
			entry.put("startTime", s.getStartTime());
			// Readable start and stop times are emitted only for positive values, so consumers
			// must treat the formatted keys as optional.
			if (s.getStartTime() > 0) {
				entry.put("startTimeFormatted", fmt.format(new Date(s.getStartTime())));
			}
			entry.put("stopTime", s.getStopTime());
			if (s.getStopTime() > 0) {
				entry.put("stopTimeFormatted", fmt.format(new Date(s.getStopTime())));
			}
			entry.put("durationMs", s.getDurationMs());
			entry.put("durationFormatted", formatDuration(s.getDurationMs()));
			entry.put("complete", s.isComplete());
			entry.put("isSelected", s.isSelected());
			entry.put("isActive", s.isActive());
			arr.put(entry);
		}
		out.put("results", arr);
		out.put("count", arr.length());
		String selected = resultProvider.getSelectedResultName();
		// JSONObject.NULL keeps the key present with an explicit null when nothing is selected.
		out.put("selectedResultName", selected == null ? JSONObject.NULL : selected);
		return out;
	}

	/**
	 * Splits milliseconds into hours, minutes and seconds and drops the hours field when it is
	 * zero. For example, 3725000 ms gives 3725 s, 62 min and 1 h, then 5 s and 2 min after the
	 * modulo steps, and prints 1:02:05. 59000 ms prints 0:59, and any non-positive value prints
	 * 0:00.
	 */
	private static String formatDuration(long durationMs) {
		if (durationMs <= 0) {
			return "0:00";
		}
		long seconds = durationMs / 1000;
		long minutes = seconds / 60;
		long hours = minutes / 60;
		seconds = seconds % 60;
		minutes = minutes % 60;
		if (hours > 0) {
			return String.format("%d:%02d:%02d", hours, minutes, seconds);
		}
		return String.format("%d:%02d", minutes, seconds);
	}
}
