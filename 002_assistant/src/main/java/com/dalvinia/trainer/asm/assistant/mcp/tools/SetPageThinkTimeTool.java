package com.dalvinia.trainer.asm.assistant.mcp.tools;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.trainer.asm.assistant.mcp.ActiveTestCaseProvider;
import com.dalvinia.trainer.asm.assistant.mcp.McpTool;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tool to set page think time (delay before next page).
 * Think time simulates user reading/thinking time between actions.
 * 
 * <p>
 * <strong>Parameters:</strong>
 * </p>
 * <ul>
 * <li><strong>pageIndex</strong> - 1-based page number (1 = first page)</li>
 * <li><strong>thinkTimeMs</strong> - Think time in milliseconds (must be >= 0)</li>
 * </ul>
 * 
 * <p>
 * <strong>Recommended values:</strong>
 * </p>
 * <ul>
 * <li>0-5000ms: Fast workflows</li>
 * <li>5000-15000ms: Normal browsing</li>
 * </ul>
 */
public class SetPageThinkTimeTool implements McpTool {

	private final ActiveTestCaseProvider testCaseProvider;

	public SetPageThinkTimeTool(ActiveTestCaseProvider testCaseProvider) {
		this.testCaseProvider = testCaseProvider;
	}

	@Override
	public String getName() {
		// This name is the identifier clients use to call the tool, so renaming it breaks existing
		// callers.
		return "set_page_think_time";
	}

	@Override
	public String getDescription() {
		return "Set think time (delay before next page) in milliseconds. " +
				"Think time simulates user reading/thinking before next action. " +
				"Typical values: 0-5000ms for fast workflows, 5000-15000ms for normal browsing.";
	}

	@Override
	public JSONObject getInputSchema() {
		JSONObject schema = new JSONObject();
		try {
			schema.put("type", "object");

			JSONObject properties = new JSONObject();

			JSONObject pageIndexProp = new JSONObject();
			pageIndexProp.put("type", "integer");
			pageIndexProp.put("description", "1-based page number (1 = first page)");
			properties.put("pageIndex", pageIndexProp);

			JSONObject thinkTimeProp = new JSONObject();
			thinkTimeProp.put("type", "integer");
			thinkTimeProp.put("description", "Think time in milliseconds (must be >= 0). " +
					"Typical: 0-5000ms for fast, 5000-15000ms for normal.");
			thinkTimeProp.put("minimum", 0);
			properties.put("thinkTimeMs", thinkTimeProp);

			schema.put("properties", properties);

			JSONArray required = new JSONArray();
			required.put("pageIndex");
			required.put("thinkTimeMs");
			schema.put("required", required);

		} catch (JSONException e) {
			// JSONException is checked and getInputSchema declares no exceptions, so it is
			// rethrown unchecked.
			throw new RuntimeException("Failed to build input schema", e);
		}
		return schema;
	}

	@Override
	public JSONObject execute(JSONObject arguments) throws Exception {
		// getInt and getLong throw JSONException when a key is missing or not numeric, so that
		// failure leaves execute as an exception rather than an error result.
		int pageIndex = arguments.getInt("pageIndex");
		// The schema minimum of 0 is only a hint to the client; the check below enforces it here.
		long thinkTimeMs = arguments.getLong("thinkTimeMs");

		// Validate think time
		if (thinkTimeMs < 0) {
			return errorResult("Invalid think time",
					String.format("Think time must be >= 0 milliseconds (got: %d)", thinkTimeMs));
		}

		// Get active test case
		HTTPTestCase testCase = testCaseProvider.getActiveTestCase();
		if (testCase == null) {
			return errorResult("No test case loaded",
					"Please open a test case (.wpt file) in the editor before using this tool.");
		}

		// Find target page
		WebPage page = McpToolUtils.findPage(testCase, pageIndex);

		// A null page means pageIndex matched no page. The message includes the page count so the
		// caller can pick a valid index.
		if (page == null) {
			return errorResult("Invalid page index",
					McpToolUtils.invalidPageMessage(pageIndex, testCase.getNumberPages()));
		}

		// Store old value
		long oldThinkTime = page.getTimeDelay();

		// Update think time
		page.setTimeDelay(thinkTimeMs);

		// Refresh viewers
		testCaseProvider.updateViewerElements(new Object[] { page }, new String[] { "ThinkTime" });

		// Build success response
		JSONObject result = new JSONObject();
		// The old value was read before setTimeDelay, so the reply can show the change, e.g. "Page
		// 2 think time changed from 0ms to 5000ms".
		result.put("success", true);
		result.put("pageIndex", pageIndex);
		result.put("thinkTimeMs", thinkTimeMs);
		result.put("oldThinkTimeMs", oldThinkTime);
		result.put("message", String.format("Page %d think time changed from %dms to %dms",
				pageIndex, oldThinkTime, thinkTimeMs));

		return result;
	}

	/**
	 * Create an error result JSON
	 */
	private JSONObject errorResult(String error, String message) {
		// Failures are returned as a normal result with success=false rather than thrown, so the
		// caller sees the reason.
		JSONObject result = new JSONObject();
		try {
			result.put("success", false);
			result.put("error", error);
			result.put("message", message);
		} catch (JSONException e) {
			// Should never happen
		}
		return result;
	}
}
