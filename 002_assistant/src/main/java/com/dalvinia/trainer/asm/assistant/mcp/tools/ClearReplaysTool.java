/*
 * Clears the stored replay history of one HTTP test case and resets its configured flag, exposed
 * as a tool named clear_replays. execute resolves the target, either the test case named in the
 * arguments or the active one from the provider. It then records the replay count and configured
 * state, and schedules the changes through BackupTestcaseTool.runOnUiThread. After that it asks
 * the provider to refresh the UI and returns a JSON summary, or a structured error when no test
 * case can be found.
 */
package com.dalvinia.trainer.asm.assistant.mcp.tools;

import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.trainer.asm.assistant.mcp.ActiveTestCaseProvider;
import com.dalvinia.trainer.asm.assistant.mcp.McpTool;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Clears all replays from a test case and resets its configured flag. Use when replay data
 * references transactions that no longer exist in the current test case structure.
 * The test case structure itself is untouched.
 */
public class ClearReplaysTool implements McpTool {

	/**
	 * Supplies both the active test case and the UI refresh used after clearing.
	 */
	private final ActiveTestCaseProvider testCaseProvider;

	public ClearReplaysTool(ActiveTestCaseProvider testCaseProvider) {
		this.testCaseProvider = testCaseProvider;
	}

	@Override
	public String getName() {
		return "clear_replays";
	}

	@Override
	public String getDescription() {
		return "Remove all stored replays from a test case and reset its configured flag. Use when "
				+ "Transaction Compare fails because prior replays reference transactions that no "
				+ "longer exist (typically after page-structure edits from pre-7.0 builds). Does "
				+ "not affect the test case structure — only the replay history.";
	}

	@Override
	public JSONObject getInputSchema() {
		try {
			JSONObject schema = new JSONObject();
			schema.put("type", "object");

			JSONObject properties = new JSONObject();

			JSONObject testCaseName = new JSONObject();
			testCaseName.put("type", "string");
			testCaseName.put("description", "Name of the test case to clear. Optional; defaults to the active test case.");
			properties.put("testCaseName", testCaseName);

			schema.put("properties", properties);
			// An empty required array makes testCaseName optional.
			schema.put("required", new JSONArray());

			return schema;
		} catch (JSONException e) {
			throw new RuntimeException("Failed to create input schema", e);
		}
	}

	@Override
	public JSONObject execute(JSONObject args) throws Exception {
		try {
			// With a null default, optString returns null when the key is absent, which later
			// selects the active test case.
			String testCaseName = args.optString("testCaseName", null);
			final HTTPTestCase testCase = resolveTestCase(testCaseName);
			if (testCase == null) {
				// An explicitly named but unresolved test case gets its own error code; a missing
				// or blank name falls through to no_test_case.
				if (testCaseName != null && !testCaseName.trim().isEmpty()) {
					return errorResult("test_case_not_found",
							"Test case '" + testCaseName + "' not found in any loaded repository.");
				}
				return errorResult("no_test_case",
						"No test case is currently open. Open one or pass testCaseName.");
			}

			// The count and flag are read before the change is scheduled, so the result reports
			// the prior state; e.g. 3 replays and configured=true yields "Cleared 3 replay(s) from
			// 'X' and reset configured flag."
			final int replayCount = (testCase.getReplays() == null) ? 0 : testCase.getReplays().size();
			final boolean wasConfigured = testCase.isConfigured();

			BackupTestcaseTool.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// A null replay list counts as zero, so removeAllReplays is skipped in that
					// case.
					if (replayCount > 0) {
						testCase.removeAllReplays();
					}
					if (wasConfigured) {
						testCase.setConfigured(false);
					}
				}
			});

			// Force a UI refresh so views pick up the new state.
			testCaseProvider.refreshUI();

			JSONObject result = new JSONObject();
			result.put("success", true);
			result.put("testCaseName", testCase.getName());
			result.put("replaysCleared", replayCount);
			result.put("configuredStateReset", wasConfigured);
			result.put("message", "Cleared " + replayCount + " replay(s) from '" + testCase.getName() + "'"
					+ (wasConfigured ? " and reset configured flag." : "."));
			return result;
		} catch (JSONException e) {
			throw new RuntimeException("Failed to create result JSON", e);
		}
	}

	/**
	 * The name must be non-blank to be looked up, so whitespace-only input uses the active test
	 * case, which may be null.
	 */
	private HTTPTestCase resolveTestCase(String testCaseName) {
		if (testCaseName != null && !testCaseName.trim().isEmpty()) {
			return ListPagesTool.resolveTestCase(testCaseName);
		}
		return testCaseProvider.getActiveTestCase();
	}

	/**
	 * Builds a failure payload with success=false, an error code and a readable message.
	 */
	private JSONObject errorResult(String error, String message) {
		JSONObject result = new JSONObject();
		try {
			result.put("success", false);
			result.put("error", error);
			result.put("message", message);
		} catch (JSONException e) {
			// Shouldn't happen
		}
		return result;
	}
}
