/*
 * Answers the "get_estimated_capacity" tool call by estimating how many concurrent users a load
 * test sustained within a duration threshold and an error-rate threshold. execute fetches the
 * active test from the provider, and executeThresholdBased merges the test-summary metrics into
 * one row per user level. It then computes a duration and an error rate for each level, judges
 * them with CapacityThresholdEvaluator and builds a JSON report with per-level results, capacity
 * fields, an analysis window and a summary sentence. Thresholds default to the test's analysis
 * settings, and call arguments override them.
 */
package com.dalvinia.trainer.asm.assistant.mcp.tools;

import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisSettings;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.StepAnalysisUserLevelSelector;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.UserLevel;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.UserLevelSelector;
import com.dalvinia.datamodel.metrics.merging.UserLevelMergedMetricSetFactory;
import com.dalvinia.trainer.asm.assistant.mcp.ActiveLoadTestResultProvider;
import com.dalvinia.trainer.asm.assistant.mcp.McpTool;
import com.dalvinia.trainer.asm.assistant.report.CapacityThresholdEvaluator;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no state besides the provider; each execute call reads the active context again, so the
 * report reflects whichever test is active at call time.
 */
public class GetEstimatedCapacityTool implements McpTool {

	/**
	 * May be null; execute then behaves as if no test were available rather than failing.
	 */
	private final ActiveLoadTestResultProvider resultProvider;

	public GetEstimatedCapacityTool(ActiveLoadTestResultProvider resultProvider) {
		this.resultProvider = resultProvider;
	}

	@Override
	public String getName() {
		return "get_estimated_capacity";
	}

	@Override
	public String getDescription() {
		return "Get estimated capacity analysis from a load test. " +
			"When threshold parameters are provided (durationThresholdMs, errorThresholdPercent, analysisMetric), " +
			"calculates capacity using those thresholds (matches dashboard behavior). " +
			"Without parameters, uses configured performance goals. " +
			"Returns minimum capacity (all goals passed), maximum capacity, and exceeded capacity.";
	}

	@Override
	public JSONObject getInputSchema() {
		try {
			JSONObject schema = new JSONObject();
			schema.put("type", "object");

			JSONObject properties = new JSONObject();

			// durationThresholdMs parameter (optional)
			JSONObject durationThreshold = new JSONObject();
			durationThreshold.put("type", "integer");
			durationThreshold.put("description",
				"Duration threshold in milliseconds (e.g., 2000 for 2 seconds). " +
				"If provided, uses threshold-based calculation instead of goal-based.");
			properties.put("durationThresholdMs", durationThreshold);

			// errorThresholdPercent parameter (optional)
			JSONObject errorThreshold = new JSONObject();
			errorThreshold.put("type", "number");
			errorThreshold.put("description",
				"Error rate threshold as percentage 0-100 (e.g., 1.0 for 1%). Default: 1.0");
			properties.put("errorThresholdPercent", errorThreshold);

			// analysisMetric parameter (optional)
			JSONObject analysisMetric = new JSONObject();
			analysisMetric.put("type", "string");
			analysisMetric.put("enum", new JSONArray()
				.put("average")
				.put("max")
				.put("min"));
			analysisMetric.put("description",
				"Which duration metric to analyze: 'average', 'max', or 'min'. Default: 'average'");
			properties.put("analysisMetric", analysisMetric);

			schema.put("properties", properties);
			// The empty required array makes every property optional, so a call with an empty
			// argument object is valid and uses the settings-derived defaults.
			schema.put("required", new JSONArray());

			return schema;
		} catch (JSONException e) {
			// getInputSchema declares no checked exceptions, so the JSONException is rethrown
			// unchecked.
			throw new RuntimeException("Failed to create input schema", e);
		}
	}

	@Override
	public JSONObject execute(JSONObject args) throws Exception {
		try {
			// Get active load test context once
			ActiveLoadTestResultProvider.LoadTestContext context =
				resultProvider != null ? resultProvider.getActiveLoadTestContext() : null;

			LoadtestResult testResult = context != null ? context.getResult() : null;
			// A missing context yields a null result and isRunning false, which leads to the error
			// object below.
			boolean isRunning = context != null && context.isRunning();

			// The missing-test case is reported as an ordinary result object with "error" and
			// "message" keys instead of an exception.
			if (testResult == null) {
				JSONObject error = new JSONObject();
				error.put("error", "No load test available");
				error.put("message", "No load test is currently running and no load test result (.wpt file) is open in the editor");
				return error;
			}

			// Always use threshold-based calculation
			return executeThresholdBased(testResult, isRunning, args);

		} catch (JSONException e) {
			// Only JSONException is wrapped here; other exceptions propagate through the declared
			// throws clause.
			throw new RuntimeException("Failed to create result JSON", e);
		}
	}

	/**
	 * Executes threshold-based capacity calculation
	 */
	private JSONObject executeThresholdBased(LoadtestResult testResult, boolean isRunning, JSONObject args) throws JSONException {
		// Default threshold parameters come from the analysis settings
		LoadtestAnalysisSettings settings = testResult.getAnalysisSettings();
		
		// Extract settings
		int defaultDurationMs = settings.getDurationThreshold();
		// The settings store a fraction, so a stored 0.01 becomes 1.0 here, matching the
		// percentage scale of the errorThresholdPercent argument.
		float defaultErrorPct = settings.getErrorThreshold() * 100.0f; // Convert from decimal (0.01) to percentage (1.0)
		MetricDefinition defaultMetric = settings.getAnalysisMetric();
		String defaultMetricName = metricDefinitionToName(defaultMetric);

		// Fallback to defaults if settings are missing/zero
		if (defaultErrorPct <= 0) defaultErrorPct = 1.0f;
		// These fallbacks run before the arguments are read, so an explicit argument still wins;
		// for example, a stored error threshold of 0 gives a 1.0% default.
		if (defaultDurationMs <= 0) defaultDurationMs = 3000;

		// Arguments override the defaults from the analysis settings
		int durationThresholdMs = args.optInt("durationThresholdMs", defaultDurationMs);
		// The opt getters return the default when a key is absent, so each parameter falls back
		// independently of the others.
		double errorThresholdPercent = args.optDouble("errorThresholdPercent", defaultErrorPct);
		// The metric name is not validated here; the switch below lowercases it and maps anything
		// other than "max" or "min" to the average duration.
		String analysisMetric = args.optString("analysisMetric", defaultMetricName);

		JSONObject result = new JSONObject();
		result.put("testName", testResult.getName());
		result.put("isRunning", isRunning);
		result.put("calculationMode", "threshold-based");

		// Settings used for calculation
		JSONObject settingsJson = new JSONObject();
		settingsJson.put("durationThresholdMs", durationThresholdMs);
		settingsJson.put("errorThresholdPercent", errorThresholdPercent);
		settingsJson.put("analysisMetric", analysisMetric);
		// Echoes the effective thresholds so the caller can see which defaults were applied.
		result.put("settings", settingsJson);

		// Get test summary metrics (per-sample data)
		MetricSetDefinition summaryDef = testResult.getDefinition().getTestSummaryDefinition();
		IMetricSet summarySet = testResult.getMetricSetMap().getSet(summaryDef.getSetId());

		// Error results still carry testName, isRunning and settings, because those were put into
		// result earlier.
		if (summaryDef == null || summarySet == null) {
			result.put("error", "No test summary metrics found");
			return result;
		}

		// Extract user levels from test
		List<UserLevel> userLevels = extractUserLevels(testResult);
		if (userLevels.isEmpty()) {
			result.put("error", "No user levels found in test");
			return result;
		}

		// Use UserLevelMergedMetricSetFactory to merge the summary metrics per user level
		MetricSetDefinition aggregatedDef = new MetricSetDefinition(0, summaryDef);
		UserLevelMergedMetricSetFactory factory = new UserLevelMergedMetricSetFactory(userLevels);
		// The factory groups the summary samples into one merged row per extracted user level,
		// using the new definition built from the summary definition.
		IMetricSet aggregatedSet = factory.createMergedMetricSet(aggregatedDef, summarySet, testResult);

		// A null or empty merged set ends the calculation before any column lookup.
		if (aggregatedSet == null || aggregatedSet.getNumberSamples() == 0) {
			result.put("error", "User-level aggregation produced no data");
			return result;
		}

		// Get the metric index for duration based on analysisMetric
		MetricDefinition durationMetricDef;
		switch (analysisMetric.toLowerCase()) {
			case "max":
				durationMetricDef = PredefinedMetricDefinition.MAX_PAGE_DUR;
				break;
			case "min":
				durationMetricDef = PredefinedMetricDefinition.MIN_PAGE_DUR;
				break;
			case "average":
			default:
				durationMetricDef = PredefinedMetricDefinition.AVG_PAGE_DUR;
				break;
		}

		int numColumns = aggregatedDef.getNumberDefinitions();
		// The user level is read from the last column of the merged definition; rows whose value
		// there is not a UserLevel are skipped in the loop.
		int userLevelIndex = numColumns - 1;
		int durationIndex = aggregatedDef.findDefinitionIndex(durationMetricDef);
		// findDefinitionIndex returns -1 for an absent metric; a failure-rate column is preferred,
		// and the failed and completed page counts are used only when it is absent.
		int failureRateIndex = aggregatedDef.findDefinitionIndex(PredefinedMetricDefinition.PAGE_FAILURE_RATE);
		int failedPagesIndex = aggregatedDef.findDefinitionIndex(PredefinedMetricDefinition.PAGES_FAILED);
		int totalPagesIndex = aggregatedDef.findDefinitionIndex(PredefinedMetricDefinition.PAGES_COMPLETED);

		// Only the duration column is mandatory; without either error source every level gets an
		// error rate of 0.
		if (durationIndex == -1) {
			result.put("error", "Could not find duration metric in aggregated data");
			return result;
		}

		JSONArray userLevelResults = new JSONArray();
		Integer minCapacity = null;  // Highest passing level
		Double minCapacityDurationMs = null;
		Integer exceededCapacity = null;  // First failing level
		Double exceededCapacityDurationMs = null;
		// Keeps every evaluated level in sample order for AnalysisWindowResolver below.
		java.util.List<com.dalvinia.trainer.asm.assistant.report.CapacityThresholdEvaluator.LevelResult> orderedLevels = new java.util.ArrayList<>();

		// Iterate through aggregated samples (one per user level, user level column appears last)
		java.util.List<ISample> samples = aggregatedSet.getSampleList();
		for (ISample sample : samples) {
			Object userLevelObj = sample.getMetric(userLevelIndex);
			if (userLevelObj == null || !(userLevelObj instanceof UserLevel)) {
				continue;
			}

			UserLevel userLevelWrapper = (UserLevel) userLevelObj;
			// intValue drops any fractional part of the level value.
			int userLevel = userLevelWrapper.getValue().intValue();

			// Skip zero-user level rows
			if (userLevel == 0) {
				// Zero-user rows are left out of both the JSON results and the evaluator input.
				continue;
			}

			// Get duration metric
			Object durationObj = sample.getMetric(durationIndex);
			// A missing duration value is treated as 0.0 ms.
			double durationMs = durationObj != null ? ((Number) durationObj).doubleValue() : 0.0;

			// Calculate error rate
			double errorRate = 0.0;
			if (failureRateIndex >= 0) {
				Object failureRateObj = sample.getMetric(failureRateIndex);
				if (failureRateObj != null) {
					// The column holds a fraction, so 0.025 becomes an error rate of 2.5.
					errorRate = ((Number) failureRateObj).doubleValue() * 100.0;
				}
			} else if (failedPagesIndex >= 0 && totalPagesIndex >= 0) {
				Object failedObj = sample.getMetric(failedPagesIndex);
				Object totalObj = sample.getMetric(totalPagesIndex);
				if (failedObj != null && totalObj != null) {
					double failed = ((Number) failedObj).doubleValue();
					double completed = ((Number) totalObj).doubleValue();
					double totalAttempts = failed + completed;
					// Completed pages do not include failed ones, so both are summed; for example,
					// 5 failed and 95 completed give 5 / 100 * 100 = 5.0%, and zero attempts give
					// 0.
					errorRate = totalAttempts > 0 ? (failed / totalAttempts) * 100.0 : 0.0;
				}
			}

			// Evaluate against thresholds via shared evaluator.
			CapacityThresholdEvaluator.LevelResult eval = CapacityThresholdEvaluator.evaluate(
				userLevel, durationMs, errorRate, durationThresholdMs, errorThresholdPercent);
			orderedLevels.add(eval);
			String status = eval.passed ? "passed" : "failed";

			// Add to userLevelResults in JSON
			JSONObject levelJson = new JSONObject();
			levelJson.put("userLevel", userLevel);
			levelJson.put("durationMs", durationMs);
			levelJson.put("errorRate", errorRate);
			levelJson.put("durationPassed", eval.durationPassed);
			levelJson.put("errorPassed", eval.errorPassed);
			levelJson.put("status", status);
			userLevelResults.put(levelJson);

			// Track min capacity (highest passing level)
			if (eval.passed) {
				// Each passing level overwrites minCapacity, while exceededCapacity is set only
				// once; for levels 10 pass, 20 pass, 30 fail, 40 pass this ends with minCapacity
				// 40 and exceededCapacity 30.
				minCapacity = userLevel;
				minCapacityDurationMs = durationMs;
			} else if (exceededCapacity == null) {
				// First failing level is the "exceeded" point
				exceededCapacity = userLevel;
				exceededCapacityDurationMs = durationMs;
			}
		}

		result.put("userLevelResults", userLevelResults);

		// Set summary fields
		if (minCapacity != null) {
			result.put("minCapacity", minCapacity);
			result.put("minCapacityDurationMs", minCapacityDurationMs);
			// Max capacity is reported the same as min capacity
			result.put("maxCapacity", minCapacity);
			result.put("maxCapacityDurationMs", minCapacityDurationMs);
		}

		// The exceeded fields are omitted entirely when no level failed.
		if (exceededCapacity != null) {
			result.put("exceededCapacity", exceededCapacity);
			result.put("exceededCapacityDurationMs", exceededCapacityDurationMs);
		}

		// Analysis window from the per-level results
		com.dalvinia.trainer.asm.assistant.report.AnalysisWindowResolver.AnalysisWindow window =
			com.dalvinia.trainer.asm.assistant.report.AnalysisWindowResolver.computeFromInputs(orderedLevels);
		// The window is computed from all evaluated levels, including when none of them passed or
		// the list is empty.
		result.put("analysisWindow", com.dalvinia.trainer.asm.assistant.report.AnalysisWindowJson.build(window));

		// Generate interpretation
		JSONObject interpretation = new JSONObject();
		// The else branch also covers the case where every row was skipped, so an empty
		// userLevelResults array produces the "no user level met" summary.
		if (minCapacity != null) {
			interpretation.put("summary", "System capacity: " + minCapacity + " users at " +
				String.format("%.1f", minCapacityDurationMs) + "ms (below " + durationThresholdMs +
				"ms threshold, <" + errorThresholdPercent + "% errors)");
		} else {
			interpretation.put("summary", "No user level met both duration (<" + durationThresholdMs +
				"ms) and error (<" + errorThresholdPercent + "%) thresholds");
		}
		result.put("interpretation", interpretation);

		return result;
	}

	/**
	 * Extracts user levels from the test result
	 */
	private java.util.List<UserLevel> extractUserLevels(LoadtestResult testResult) {
		UserLevelSelector selector = testResult.getUserLevelSelector();
		if (selector == null) {
			// Falls back to a step-analysis selector when the test result has no selector of its
			// own.
			selector = new StepAnalysisUserLevelSelector();
		}

		java.util.List<UserLevel> levels = selector.getLevels(testResult);
		// A null list is normalized to an empty one so the isEmpty check in executeThresholdBased
		// can report the missing levels.
		return levels != null ? levels : new java.util.ArrayList<>();
	}

	/**
	 * Converts MetricDefinition to string name for JSON output
	 */
	private String metricDefinitionToName(MetricDefinition metricDef) {
		// A null metric yields the same name as the switch default below.
		if (metricDef == null) {
			return "average";
		}

		// Try to extract type from PredefinedMetricDefinition
		int type = -1;
		// Definitions that are not PredefinedMetricDefinition keep type -1 and therefore map to
		// "average".
		if (metricDef instanceof PredefinedMetricDefinition) {
			type = ((PredefinedMetricDefinition) metricDef).getType();
		}

		// Type codes 16 and 27 map to "max", codes 14 and 25 map to "min", and every other code
		// maps to "average", the names accepted by the switch in executeThresholdBased.
		switch (type) {
			case 16:
			case 27:
				return "max";
			case 14:
			case 25:
				return "min";
			default:
				return "average";
		}
	}
}
