/*
 * Builds a JSON description of how the active load test is configured. It asks the result provider
 * for the current context, takes the load profile from that context's result, and copies into the
 * response the name, duration, sample period, estimated users, per-testcase weights and a summary
 * sentence. Ramp settings are added only when the profile's plan is a LegacyTestPlan. A missing
 * context, result or profile produces a JSON object with an error key instead of an exception, and
 * JSONException is rethrown unchecked.
 */
package com.dalvinia.trainer.asm.assistant.mcp.tools;

import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.trainer.model.LoadProfileEntry;
import com.aldelix.trainer.model.testplan.ISteppedTestPlanFactory;
import com.aldelix.trainer.model.testplan.factories.LegacyTestPlan;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.trainer.asm.assistant.mcp.ActiveLoadTestResultProvider;
import com.dalvinia.trainer.asm.assistant.mcp.McpTool;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * MCP tool that returns the configuration details of a load test profile,
 * including testcases, weights, duration, sample period, and user configuration.
 */
public class GetLoadTestProfileTool implements McpTool {

	/**
	 * May be null; execute then behaves as if no load test were available.
	 */
	private final ActiveLoadTestResultProvider resultProvider;

	/**
	 * Creates a new GetLoadTestProfileTool.
	 *
	 * @param resultProvider provider for accessing the active load test result
	 */
	public GetLoadTestProfileTool(ActiveLoadTestResultProvider resultProvider) {
		this.resultProvider = resultProvider;
	}

	@Override
	public String getName() {
		return "get_load_test_profile";
	}

	@Override
	public String getDescription() {
		return "Get the configuration details of a load test profile. " +
			"Returns information about the testcases being run, their weights, " +
			"test duration, sample period, user configuration, and ramp configuration " +
			"(initial VUs, ramp duration, hold duration, VUs per step, max VUs, ramp type). " +
			"Use this to understand how the load test is set up and how users are ramped.";
	}

	@Override
	public JSONObject getInputSchema() {
		// The schema declares an object with no properties and nothing required, so callers pass
		// empty arguments and execute never reads args.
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
		try {
			// Get the active load test context with result and running state
			ActiveLoadTestResultProvider.LoadTestContext context = resultProvider != null ? resultProvider.getActiveLoadTestContext() : null;
			LoadtestResult testResult = context != null ? context.getResult() : null;
			// Without a context the test counts as not running.
			boolean isRunning = context != null && context.isRunning();

			// One check covers a null provider, a null context and a context with no result; the
			// problem is reported as ordinary output rather than thrown.
			if (testResult == null) {
				JSONObject error = new JSONObject();
				error.put("error", "No load test available");
				error.put("message", "No load test is currently running and no load test result (.wpt file) is open in the editor");
				return error;
			}

			LoadProfile loadProfile = testResult.getLoadProfile();
			if (loadProfile == null) {
				JSONObject error = new JSONObject();
				error.put("error", "No load profile available");
				error.put("message", "The load test result does not have an associated load profile");
				return error;
			}

			JSONObject result = new JSONObject();

			// Basic profile info
			result.put("testName", testResult.getName());
			result.put("isRunning", isRunning);
			result.put("profileName", loadProfile.getName());
			
			// Duration info
			long totalDuration = loadProfile.getTotalDuration();
			result.put("estimatedDurationMs", totalDuration);
			result.put("estimatedDurationFormatted", McpToolUtils.formatDuration(totalDuration));
			
			// Sample period
			int samplePeriodMs = loadProfile.getSamplePeriod();
			result.put("samplePeriodMs", samplePeriodMs);
			// Integer division truncates, so 2500 ms is reported as 2 seconds.
			result.put("samplePeriodSeconds", samplePeriodMs / 1000);
			
			// User configuration
			result.put("estimatedMaxUsers", loadProfile.getEstimatedMaxUsers());
			
			// Ramp configuration (from LegacyTestPlan)
			ISteppedTestPlanFactory testPlan = loadProfile.getTestPlan();
			// Other plan types leave out the rampConfiguration key entirely, and the summary below
			// then also skips the ramp sentence.
			if (testPlan instanceof LegacyTestPlan) {
				LegacyTestPlan legacyPlan = (LegacyTestPlan) testPlan;
				JSONObject rampConfig = new JSONObject();
				
				// Initial users
				rampConfig.put("initialVUs", legacyPlan.getInitialVUs());
				
				// Ramp duration
				long rampMs = legacyPlan.getRampMilliseconds();
				rampConfig.put("rampDurationMs", rampMs);
				rampConfig.put("rampDurationFormatted", McpToolUtils.formatDuration(rampMs));
				
				// Hold duration
				long holdMs = legacyPlan.getHoldMilliseconds();
				rampConfig.put("holdDurationMs", holdMs);
				rampConfig.put("holdDurationFormatted", McpToolUtils.formatDuration(holdMs));
				
				// VUs per ramp step
				rampConfig.put("vusPerRampStep", legacyPlan.getRampVUs());
				
				// Exponential ramp percentage (0 = linear, 100 = exponential)
				rampConfig.put("exponentialRampPercent", legacyPlan.getExponentialVUs());
				
				// Maximum VUs
				rampConfig.put("maximumVUs", legacyPlan.getMaximumVUs());
				
				// Total test duration
				long totalMs = legacyPlan.getLoadtestMilliseconds();
				rampConfig.put("totalDurationMs", totalMs);
				rampConfig.put("totalDurationFormatted", McpToolUtils.formatDuration(totalMs));
				
				// Ramp type description
				long exponential = legacyPlan.getExponentialVUs();
				String rampType;
				if (exponential == 0) {
					rampType = "linear";
				} else if (exponential == 100) {
					rampType = "exponential";
				} else {
					rampType = "mixed (linear + " + exponential + "% exponential)";
				}
				rampConfig.put("rampType", rampType);
				
				result.put("rampConfiguration", rampConfig);
			}
			
			// Testcases with weights
			// Create a snapshot of the entries to avoid ConcurrentModificationException
			List<LoadProfileEntry> liveEntries = loadProfile.getEntries();
			List<LoadProfileEntry> entries;
			if (liveEntries == null) {
				entries = new ArrayList<>();
			} else {
				// The copy is made while holding the list's own monitor, and the loop then
				// iterates the copy; this only keeps out writers that lock the same list.
				synchronized (liveEntries) {
					entries = new ArrayList<>(liveEntries);
				}
			}
			
			JSONArray testcasesArray = new JSONArray();
			// The total comes from the profile itself and is not summed from the copied entries.
			int totalWeight = loadProfile.getTotalWeight();
			
			for (LoadProfileEntry entry : entries) {
				JSONObject tcObj = new JSONObject();
				tcObj.put("name", entry.getName());
				tcObj.put("weight", entry.getWeight());
				
				// Calculate percentage
				if (totalWeight > 0) {
					double percentage = (entry.getWeight() / (double) totalWeight) * 100;
					tcObj.put("percentage", Math.round(percentage * 10) / 10.0); // Round to 1 decimal
				}
				
				// Add testcase type if available
				if (entry.getITestcase() != null) {
					// The value is the runtime simple class name of the testcase object, not a
					// configured label.
					String className = entry.getITestcase().getClass().getSimpleName();
					tcObj.put("type", className);
				}
				
				// Add maximum repeats if set
				int maxRepeats = entry.getMaximumRepeats();
				// Zero or negative values are treated as unset, and the key is left out.
				if (maxRepeats > 0) {
					tcObj.put("maxRepeats", maxRepeats);
				}
				
				testcasesArray.put(tcObj);
			}
			
			result.put("testcases", testcasesArray);
			// The count is the size of the copy, so it matches the testcases array above.
			result.put("testcaseCount", entries.size());
			result.put("totalWeight", totalWeight);
			
			// Summary description
			StringBuilder summary = new StringBuilder();
			// For example, this produces "Profile 'P' has 2 testcase(s) configured to run for …",
			// with the duration and user figures reused from the fields already written.
			summary.append("Profile '").append(loadProfile.getName()).append("' ");
			summary.append("has ").append(entries.size()).append(" testcase(s) ");
			summary.append("configured to run for ").append(McpToolUtils.formatDuration(totalDuration));
			summary.append(" with up to ").append(loadProfile.getEstimatedMaxUsers()).append(" users.");
			
			if (testPlan instanceof LegacyTestPlan) {
				LegacyTestPlan legacyPlan = (LegacyTestPlan) testPlan;
				summary.append(" Ramp: starts at ").append(legacyPlan.getInitialVUs()).append(" VU(s), ");
				summary.append("adds ").append(legacyPlan.getRampVUs()).append(" VU(s) per step, ");
				summary.append("max ").append(legacyPlan.getMaximumVUs()).append(" VU(s).");
			}
			
			result.put("summary", summary.toString());
			
			return result;

		} catch (JSONException e) {
			// Any JSON building failure, including one from the error branches above, surfaces as
			// an unchecked exception.
			throw new RuntimeException("Failed to create result JSON", e);
		}
	}
}
