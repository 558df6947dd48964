/*
 * Lists every test case in the provider's active repository with its name and its transaction,
 * page, hit and replay counts. A null provider or no active repository yields an object with only
 * error and message keys. An empty or null test case list yields a zero count, an empty array and
 * an explanatory message.
 */
package com.dalvinia.trainer.asm.assistant.mcp.tools;

import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.repository.Repository;
import com.dalvinia.trainer.asm.assistant.mcp.ActiveTestCaseProvider;
import com.dalvinia.trainer.asm.assistant.mcp.McpTool;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tool for listing all testcases in the repository.
 */
public class ListTestcasesTool implements McpTool {

	private final ActiveTestCaseProvider testCaseProvider;

	public ListTestcasesTool(ActiveTestCaseProvider testCaseProvider) {
		this.testCaseProvider = testCaseProvider;
	}

	@Override
	public String getName() {
		return "list_testcases";
	}

	@Override
	public String getDescription() {
		return "List all testcases available in the current repository. Returns testcase names " +
			   "and basic information. Use this to discover available testcases when creating " +
			   "a load profile or to understand what testcases exist in the repository.";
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
		try {
			// Get active repository
			Repository repository = testCaseProvider != null ? 
				testCaseProvider.getActiveRepository() : null;

			if (repository == null) {
				JSONObject error = new JSONObject();
				error.put("error", "No repository available");
				error.put("message", "No test repository is currently open. Please open a .wpt7 file first.");
				return error;
			}

			// Get testcases
			List<HTTPTestCase> testcases = repository.getTestcaseList();
			JSONObject result = new JSONObject();

			// A null list is reported the same way as an empty one, with testcaseCount 0 rather
			// than an error.
			if (testcases == null || testcases.isEmpty()) {
				result.put("testcaseCount", 0);
				result.put("testcases", new JSONArray());
				result.put("message", "No testcases found in this repository");
				return result;
			}

			JSONArray testcasesArray = new JSONArray();

			// Build testcase information
			for (HTTPTestCase testcase : testcases) {
				JSONObject tcObj = new JSONObject();
				tcObj.put("name", testcase.getName());
				
				// Add basic stats
				int transactionCount = testcase.getNumberTransactions();
				tcObj.put("transactionCount", transactionCount);
				
				int pageCount = testcase.getNumberPages();
				tcObj.put("pageCount", pageCount);
				
				int hitCount = testcase.getNumHits();
				tcObj.put("hitCount", hitCount);
				
				int replayCount = testcase.getNumberReplays();
				tcObj.put("replayCount", replayCount);

				testcasesArray.put(tcObj);
			}

			result.put("testcases", testcasesArray);
			// testcaseCount is the list size, which equals the array length since every test case
			// in the list adds one entry.
			result.put("testcaseCount", testcases.size());

			return result;
		} catch (JSONException e) {
			throw new RuntimeException("Failed to create result JSON", e);
		}
	}
}
