/*
 * Renames one page of the open test case from an MCP call. execute trims and checks the title,
 * fetches the active test case from the provider, and resolves the 1-based index through
 * McpToolUtils.findPage. It then writes the title as the page's user-defined title and asks the
 * provider to refresh viewers for the "Title" property. Each failure comes back as a JSON object
 * with success false, an error and a message instead of an exception.
 */
package com.dalvinia.trainer.asm.assistant.mcp.tools;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.trainer.asm.assistant.mcp.ActiveTestCaseProvider;
import com.dalvinia.trainer.asm.assistant.mcp.McpTool;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tool to set page title/name (user-defined page label).
 * 
 * <p>
 * <strong>Parameters:</strong>
 * </p>
 * <ul>
 * <li><strong>pageIndex</strong> - 1-based page number (1 = first page)</li>
 * <li><strong>title</strong> - New page title (1-500 characters)</li>
 * </ul>
 * 
 * <p>
 * This tool sets the user-defined title for a page, which appears in:
 * </p>
 * <ul>
 * <li>Reports and metrics</li>
 * </ul>
 */
public class SetPageTitleTool implements McpTool {

	/**
	 * Supplies both the active test case and the viewer refresh hook; the tool keeps no other
	 * state between calls.
	 */
	private final ActiveTestCaseProvider testCaseProvider;

	public SetPageTitleTool(ActiveTestCaseProvider testCaseProvider) {
		this.testCaseProvider = testCaseProvider;
	}

	@Override
	public String getName() {
		return "set_page_title";
	}

	@Override
	public String getDescription() {
		return "Set the title/name of a web page. " +
				"Use descriptive names like 'Login Page' or 'Search Results' to make the test case easier to understand. "
				+
				"Page names appear in metrics and reports.";
	}

	@Override
	public JSONObject getInputSchema() {
		// JSONException from put is wrapped in an unchecked exception, since getInputSchema
		// declares no checked exceptions.
		JSONObject schema = new JSONObject();
		try {
			schema.put("type", "object");

			JSONObject properties = new JSONObject();

			JSONObject pageIndexProp = new JSONObject();
			pageIndexProp.put("type", "integer");
			pageIndexProp.put("description", "1-based page number (1 = first page)");
			properties.put("pageIndex", pageIndexProp);

			JSONObject titleProp = new JSONObject();
			titleProp.put("type", "string");
			titleProp.put("description", "New page title (1-500 characters). " +
					"Use descriptive names like 'Login' or 'Search Results'.");
			titleProp.put("minLength", 1);
			titleProp.put("maxLength", 500);
			properties.put("title", titleProp);

			schema.put("properties", properties);

			JSONArray required = new JSONArray();
			required.put("pageIndex");
			required.put("title");
			schema.put("required", required);

		} catch (JSONException e) {
			throw new RuntimeException("Failed to build input schema", e);
		}
		return schema;
	}

	@Override
	public JSONObject execute(JSONObject arguments) throws Exception {
		int pageIndex = arguments.getInt("pageIndex");
		String title = arguments.getString("title");

		// Validate title
		if (title == null) {
			return errorResult("Invalid title", "Title cannot be null");
		}

		// Trimming comes before both checks, so "   " is rejected as empty, and a 502-character
		// value with one leading and one trailing space passes as 500.
		title = title.trim();
		if (title.isEmpty()) {
			return errorResult("Invalid title", "Title cannot be empty");
		}

		// The limit counts UTF-16 chars via String.length, matching the schema's maxLength of 500.
		if (title.length() > 500) {
			return errorResult("Invalid title",
					String.format("Title too long (max 500 characters, got %d)", title.length()));
		}

		// Get active test case
		HTTPTestCase testCase = testCaseProvider.getActiveTestCase();
		// The title is validated before the test case is looked up, so a bad title is reported
		// even when nothing is open.
		if (testCase == null) {
			return errorResult("No test case loaded",
					"Please open a test case (.wpt file) in the editor before using this tool.");
		}

		// Find target page
		WebPage page = McpToolUtils.findPage(testCase, pageIndex);

		// findPage returns null for an index outside the pages, e.g. 0 or 6 when there are 5, and
		// the message quotes the page count.
		if (page == null) {
			return errorResult("Invalid page index",
					McpToolUtils.invalidPageMessage(pageIndex, testCase.getNumberPages()));
		}

		// Store old value
		String oldTitle = page.getUserDefinedTitle();

		// Update title
		page.setUserDefinedTitle(title);

		// Refresh viewers
		testCaseProvider.updateViewerElements(new Object[] { page }, new String[] { "Title" });

		// Build success response
		JSONObject result = new JSONObject();
		// success, pageIndex and the stored trimmed title form the reply; the old title only shows
		// up in the message.
		result.put("success", true);
		result.put("pageIndex", pageIndex);
		result.put("title", title);

		// A null or empty old title means the page had no user-defined label, so the message reads
		// "Page 2 title set to 'Login'" rather than "changed from '' to 'Login'".
		if (oldTitle != null && !oldTitle.isEmpty()) {
			result.put("message", String.format("Page %d title changed from '%s' to '%s'",
					pageIndex, oldTitle, title));
		} else {
			result.put("message", String.format("Page %d title set to '%s'",
					pageIndex, title));
		}

		return result;
	}

	/**
	 * Create an error result JSON
	 */
	private JSONObject errorResult(String error, String message) {
		JSONObject result = new JSONObject();
		// The JSONException is swallowed, so errorResult always returns an object even if a field
		// could not be added.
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
