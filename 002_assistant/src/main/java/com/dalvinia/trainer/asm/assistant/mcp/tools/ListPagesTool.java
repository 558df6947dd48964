/*
 * Lists the pages of one test case, chosen by an optional name or else taken from the active test
 * case provider. Each page is reported with its one-based position, title, transaction count and
 * the URL and method of its first transaction. Lookup failures come back as success=false objects
 * carrying an error code, not as exceptions. The two package-visible static helpers walk the
 * RepositoryManager's repository list, skipping closed repositories and non-Repository entries.
 * One finds a test case by name; the other finds the repository whose lookup by that name returns
 * the very same object.
 */
package com.dalvinia.trainer.asm.assistant.mcp.tools;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.RepositoryManager;
import com.dalvinia.trainer.asm.assistant.mcp.ActiveTestCaseProvider;
import com.dalvinia.trainer.asm.assistant.mcp.McpTool;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists pages with their first-transaction URL/method and transaction count
 */
public class ListPagesTool implements McpTool {

	private final ActiveTestCaseProvider testCaseProvider;

	public ListPagesTool(ActiveTestCaseProvider testCaseProvider) {
		this.testCaseProvider = testCaseProvider;
	}

	@Override
	public String getName() {
		return "list_pages";
	}

	@Override
	public String getDescription() {
		return "List every page in a test case with its title, transaction count, and the URL/method of its first transaction. " +
				"Use this to locate specific pages (e.g. login pages, checkout steps) before calling delete_pages or copy_pages_from_testcase. " +
				"Defaults to the active test case; pass testCaseName to inspect any other loaded test case.";
	}

	@Override
	public JSONObject getInputSchema() {
		try {
			JSONObject schema = new JSONObject();
			schema.put("type", "object");
			JSONObject properties = new JSONObject();
			JSONObject nameProp = new JSONObject();
			nameProp.put("type", "string");
			nameProp.put("description", "Name of the test case to list. Optional; defaults to the active test case.");
			properties.put("testCaseName", nameProp);
			schema.put("properties", properties);
			schema.put("required", new JSONArray());
			return schema;
		} catch (JSONException e) {
			throw new RuntimeException("Failed to create input schema", e);
		}
	}

	@Override
	public JSONObject execute(JSONObject args) throws Exception {
		try {
			// A missing key yields null here; a blank or whitespace-only name is treated like a
			// missing one and falls back to the active test case.
			String testCaseName = args.optString("testCaseName", null);
			HTTPTestCase testCase;
			if (testCaseName != null && !testCaseName.trim().isEmpty()) {
				testCase = resolveTestCase(testCaseName);
				if (testCase == null) {
					return errorResult("test_case_not_found", "Test case '" + testCaseName + "' not found in any loaded repository.");
				}
			} else {
				testCase = testCaseProvider.getActiveTestCase();
				if (testCase == null) {
					return errorResult("no_test_case", "No active test case. Open a test case or pass testCaseName.");
				}
			}

			JSONArray pages = new JSONArray();
			int pageCount = testCase.getNumberPages();
			for (int i = 0; i < pageCount; i++) {
				WebPage page = testCase.getPage(i);
				JSONObject pageInfo = new JSONObject();
				// Page positions are reported one-based, so page 0 of the test case appears as
				// pageIndex 1.
				pageInfo.put("pageIndex", i + 1);
				String title = page.getUserDefinedTitle();
				pageInfo.put("title", title == null ? "" : title);
				pageInfo.put("transactionCount", page.getCompositeSize());

				// firstUrl and firstMethod are only added when the page has a first transaction
				// whose request is present, so either key can be absent from a page entry.
				if (page.getCompositeSize() > 0) {
					HttpTransaction firstTxn = page.getTransaction(0);
					if (firstTxn != null && firstTxn.getRequest() != null) {
						HttpRequest req = firstTxn.getRequest();
						String url = req.getFullURL(firstTxn.isSecure());
						pageInfo.put("firstUrl", url == null ? "" : url);
						// Guards each step of the request line chain; a missing line or method
						// becomes an empty string rather than omitting the key.
						String method = req.getRequestLine() != null && req.getRequestLine().getMethod() != null
								? req.getRequestLine().getMethod().toString()
								: null;
						pageInfo.put("firstMethod", method == null ? "" : method);
					}
				}
				pages.put(pageInfo);
			}

			JSONObject result = new JSONObject();
			result.put("success", true);
			result.put("testCaseName", testCase.getName());
			result.put("pageCount", pageCount);
			result.put("pages", pages);
			return result;
		} catch (JSONException e) {
			throw new RuntimeException("Failed to create result JSON", e);
		}
	}

	/**
	 * Looks up a test case by exact name across every loaded, non-closed repository.
	 */
	static HTTPTestCase resolveTestCase(String name) {
		// The first matching repository in list order wins, so a same-named test case in a later
		// repository is never returned.
		if (name == null) {
			return null;
		}
		RepositoryManager mgr = RepositoryManager.getInstance();
		if (mgr == null) {
			return null;
		}
		for (Object obj : mgr.getRepositoryList()) {
			if (!(obj instanceof Repository)) {
				continue;
			}
			Repository repo = (Repository) obj;
			if (repo.isClosed()) {
				continue;
			}
			HTTPTestCase tc = repo.getTestCase(name);
			if (tc != null) {
				return tc;
			}
		}
		return null;
	}

	/**
	 * Walks the repository list to find the Repository that owns the given test case.
	 */
	static Repository resolveRepositoryOf(HTTPTestCase testCase) {
		if (testCase == null) {
			return null;
		}
		RepositoryManager mgr = RepositoryManager.getInstance();
		if (mgr == null) {
			return null;
		}
		// Re-resolves by name and then compares by reference, so a repository holding a different
		// test case object with the same name is skipped.
		String name = testCase.getName();
		for (Object obj : mgr.getRepositoryList()) {
			if (!(obj instanceof Repository)) {
				continue;
			}
			Repository repo = (Repository) obj;
			if (repo.isClosed()) {
				continue;
			}
			HTTPTestCase tc = repo.getTestCase(name);
			if (tc == testCase) {
				return repo;
			}
		}
		return null;
	}

	/**
	 * Builds the failure shape shared by both lookup errors: success false, a machine-readable
	 * error code and a human-readable message.
	 */
	private JSONObject errorResult(String error, String message) {
		JSONObject result = new JSONObject();
		try {
			result.put("success", false);
			result.put("error", error);
			result.put("message", message);
		} catch (JSONException e) {
			// Ignore
		}
		return result;
	}
}
