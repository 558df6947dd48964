package com.dalvinia.trainer.asm.assistant.mcp.tools;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.HTTPTestCaseReplay;
import com.aldelix.trainer.model.PlaybackError;
import com.dalvinia.analyzer.replay.Replayer;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.realbrowsers.model.exceptions.BrowserStepError;
import com.dalvinia.realbrowsers.model.testcase.BrowserTestcase;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.realbrowsers.model.testcase.replay.BrowserTestcaseReplay;
import com.dalvinia.trainer.asm.assistant.mcp.ActiveTestCaseProvider;
import com.dalvinia.trainer.asm.assistant.mcp.McpTool;

import java.util.Base64;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * MCP Tool: get_replay_errors
 * 
 * Retrieves errors from the replay history of the currently open test case.
 * This tool is essential for diagnosing why recorded ASM rules didn't work
 * during replay - showing correlation failures and validation errors.
 */
public class GetReplayErrorsTool implements McpTool {
	
	// Matches the description of "Missing user variable: foo" playback errors.
	// Anchored to the end of the text; trailing whitespace is excluded from the name.
	private static final Pattern MISSING_VARIABLE_PATTERN =
		Pattern.compile("Missing user variable:\\s*(.+?)\\s*$");
	
	private final ActiveTestCaseProvider testCaseProvider;
	
	public GetReplayErrorsTool(ActiveTestCaseProvider testCaseProvider) {
		this.testCaseProvider = testCaseProvider;
	}

	@Override
	public String getName() {
		return "get_replay_errors";
	}

	@Override
	public String getDescription() {
		return "Get errors from the most recent test case replay. Returns a list of correlation failures "
			+ "and validation errors that occurred when the test case was replayed. Each error includes "
			+ "pageIndex and transactionIndex for use with select_transaction. For real browser replay "
			+ "failures, includes stepDescription and html (filtered DOM at failure time \u2014 scripts/styles "
			+ "stripped, selector-relevant attributes kept \u2014 use this to diagnose why a selector failed "
			+ "and suggest alternatives). Use this to understand what needs to be fixed with ASM detection "
			+ "rules. When any returned error contains a `lineage` sub-object (attached automatically to "
			+ "'Missing user variable' errors), your FIRST ACTION on that error MUST be to read "
			+ "`lineage.suggestions`. The suggestions array already classifies the failure as an ASM orphan "
			+ "(`lineage.isAsmGenerated: true` with empty `declaringExtractors`), a legacy Filter-API orphan "
			+ "(non-empty `filterBindings`, empty `declaringExtractors`), or a scripted-extractor phase-"
			+ "ordering bug. Do not propose a fix, claim a resolution, or mutate any field/header until you "
			+ "have reported what `lineage.suggestions` says. If `lineage.declaringExtractors` is empty, do "
			+ "not assert any extractor declares the variable.";
	}

	@Override
	public JSONObject getInputSchema() {
		try {
			JSONObject schema = new JSONObject();
			schema.put("type", "object");
			
			JSONObject properties = new JSONObject();
			
			JSONObject replayIndex = new JSONObject();
			replayIndex.put("type", "integer");
			replayIndex.put("description", "Index of replay to get errors from (0 = first, -1 = most recent). Defaults to most recent.");
			replayIndex.put("default", -1);
			properties.put("replayIndex", replayIndex);
			
			JSONObject maxErrors = new JSONObject();
			maxErrors.put("type", "integer");
			maxErrors.put("description", "Maximum number of errors to return. Defaults to 50.");
			maxErrors.put("default", 50);
			properties.put("maxErrors", maxErrors);
			
			JSONObject maxHtmlChars = new JSONObject();
			maxHtmlChars.put("type", "integer");
			maxHtmlChars.put("description", "Maximum characters of filtered DOM to include per browser step error. The DOM is pre-filtered (scripts/styles/SVG stripped, only selector-relevant attributes kept) so it is typically 80-95% smaller than the raw page. Defaults to 100000. Only increase if the page is unusually large.");
			maxHtmlChars.put("default", 100000);
			properties.put("maxHtmlChars", maxHtmlChars);
			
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
			JSONObject result = new JSONObject();
			
			// Get active test case
			HTTPTestCase testCase = testCaseProvider.getActiveTestCase();
			
			// An open HTTP test case takes precedence. The browser test case is only consulted
			// when no HTTP test case is active, and "no_test_case" is returned only when neither
			// kind is open.
			if (testCase == null) {
				// Check if a browser test case is active
				BrowserTestcase browserTestcase = testCaseProvider.getActiveBrowserTestcase();
				if (browserTestcase != null) {
					if (browserTestcase instanceof SteppedTestcase) {
						return executeBrowserTestcase((SteppedTestcase) browserTestcase, args);
					} else {
						// Only stepped browser test cases are supported
						result.put("error", "unsupported_testcase_type");
						result.put("message", "The active browser test case type is not supported for error diagnosis. "
							+ "Only stepped browser test cases (SteppedTestcase) are supported.");
						return result;
					}
				}
				
				// No test case of any type is open
				result.put("error", "no_test_case");
				result.put("message", "No test case is currently open in the editor. "
					+ "Please open a test case to analyze its replay errors.");
				return result;
			}
			
			// Check if replay is currently running - warn LLM that results are incomplete
			com.dalvinia.analyzer.replay.Replayer replayer = 
				com.dalvinia.analyzer.replay.Replayer.getInstance();
			// Only the "warning" and "replayRunning" keys are sure to survive. The "message" set
			// here is replaced by any later "message" put, such as the no-errors text or the
			// truncation notice.
			boolean replayInProgress = replayer.isPlaying();
			
			if (replayInProgress) {
				// Warn the caller that results may be incomplete
				result.put("warning", "replay_in_progress");
				result.put("replayRunning", true);
				result.put("message", 
					"WARNING: A replay is currently running! Errors shown may be incomplete. "
					+ "Wait for the replay to finish (use get_replay_status) before checking errors.");
			}
			
			// Get parameters
			int replayIndex = args.optInt("replayIndex", -1);
			// maxErrors is not range-checked. With 0 or below, the errors array comes back empty
			// while errorCount still reports the full total, and truncated is set.
			int maxErrors = args.optInt("maxErrors", 50);
			
			// Get replays
			List<HTTPTestCaseReplay> replays = testCase.getReplays();
			
			if (replays == null || replays.isEmpty()) {
				result.put("testCaseId", testCase.getName());
				result.put("error", "no_replays");
				result.put("message", "No replays found for this test case. Please run a replay first to see errors.");
				return result;
			}
			
			// Determine which replay to use
			HTTPTestCaseReplay replay;
			// Any negative index, not just -1, selects the most recent replay. The index is then
			// rewritten so the response reports a concrete position; for example, 3 replays and -1
			// give replayIndex 2.
			if (replayIndex < 0) {
				replay = replays.get(replays.size() - 1);
				replayIndex = replays.size() - 1;
			} else if (replayIndex < replays.size()) {
				replay = replays.get(replayIndex);
			} else {
				// Example: with 3 replays, index 5 is rejected with the message "(0-2)".
				result.put("testCaseId", testCase.getName());
				result.put("error", "invalid_replay_index");
				result.put("message", "Replay index " + replayIndex + " is out of range. "
					+ "There are " + replays.size() + " replays (0-" + (replays.size() - 1) + ").");
				return result;
			}
			
			// Get errors from the replay
			List<com.aldelix.util.Error> errors = replay.getErrors();
			
		// Get the loadtest result - this is the reliable source for replay → test case mapping
		LoadtestResult loadtestResult = replay.getResult();
		
		// Get replay metadata
			result.put("testCaseId", testCase.getName());
			result.put("replayIndex", replayIndex);
			result.put("totalReplays", replays.size());
			
			// Get testcase info from replay
			HTTPTestCase replayTestCase = replay.getTestcase();
			// The fallback name is 1-based, so replay index 0 is shown as "Replay 1".
			String replayName = replayTestCase != null ? replayTestCase.getName() : "Replay " + (replayIndex + 1);
			result.put("replayName", replayName);
			
			// errorCount is 0 both when the list is null and when it is empty. A running replay
			// turns the status into "incomplete" instead of "success".
			if (errors == null || errors.isEmpty()) {
				result.put("errorCount", 0);
				result.put("errors", new JSONArray());
				
				// If replay is still running, warn that there might be errors coming
				if (replayInProgress) {
					result.put("status", "incomplete");
					result.put("message", 
						"No errors YET - but replay is still running! "
						+ "Wait for replay to complete before concluding there are no errors. "
						+ "Use get_replay_status to check if replay has finished.");
				} else {
					result.put("status", "success");
					result.put("message", "No errors in this replay - the test case ran successfully!");
				}
				return result;
			}
			
			result.put("errorCount", errors.size());
			
			// Format errors
			JSONArray errorsArray = new JSONArray();
			int count = 0;
			
			for (com.aldelix.util.Error error : errors) {
				if (count >= maxErrors) {
					break;
				}
				
				JSONObject errorJson = new JSONObject();
				
				// Basic error info
				errorJson.put("time", error.getTime());
				errorJson.put("description", error.getDescription());
				
				String longDesc = error.getLongDescription();
				if (longDesc != null && !longDesc.isEmpty()) {
					errorJson.put("longDescription", longDesc);
				}
				
				// Warning vs error
				errorJson.put("isWarning", error.isWarningOnly());
				
				// Error type
				String errorType = error.getClass().getSimpleName();
				errorJson.put("type", errorType);
				
			// Add PlaybackError details if applicable
			if (error instanceof PlaybackError) {
				PlaybackError playbackError = (PlaybackError) error;
				int metricSetId = playbackError.getMetricSetId();
				// -1 is treated as "no metric set". That id is neither reported nor used for the
				// result-based lookup.
				if (metricSetId != -1) {
					errorJson.put("metricSetId", metricSetId);
				}
			
				// Add pageIndex and transactionIndex for easy navigation
				// Try metricSetId mapping first (more accurate during replay),
				// fall back to URL matching if metricSetId lookup fails
				int[] indices = null;
				// The metricSetId mapping is tried first. URL matching is only a fallback because
				// it returns the first transaction with an equal URL, which can be wrong when URLs
				// repeat.
				if (loadtestResult != null && metricSetId != -1) {
					indices = findTransactionIndicesFromResult(testCase, loadtestResult, metricSetId);
				}
				
				// Always try to get URL for display, and as fallback for index lookup
				HttpRequest request = playbackError.getRequest();
				if (request != null) {
					String url = request.getFullURL(true);
					if (url != null) {
						errorJson.put("url", url);
					}
					// Fall back to URL matching if metricSetId didn't work
					if (indices == null && url != null) {
						indices = findTransactionIndices(testCase, url);
					}
				}
				
				if (indices != null) {
					// The lookups return 0-based positions, but the response is 1-based. For
					// example, internal {0, 2} is reported as pageIndex 1 and transactionIndex 3.
					errorJson.put("pageIndex", indices[0] + 1);
					errorJson.put("transactionIndex", indices[1] + 1);
				}
			}
			
			// If the description names a user variable that never got resolved, attach the
			// variable's lineage diagnostics so the caller does not have to infer it from
			// the error text alone.
			annotateMissingVariable(errorJson, testCase, error);
			
			errorsArray.put(errorJson);
			count++;
		}
			
			result.put("errors", errorsArray);
			
			// This is the same count test as the loop's break. The truncation message overwrites
			// any replay-in-progress message set earlier.
			if (errors.size() > maxErrors) {
				result.put("truncated", true);
				result.put("message", "Showing " + maxErrors + " of " + errors.size() + " total errors. "
					+ "Increase maxErrors parameter to see more.");
			}
			
			result.put("status", "success");
			return result;
			
		} catch (JSONException e) {
			throw new RuntimeException("Failed to process JSON", e);
		}
	}
	
	/**
	 * Handles error retrieval for a browser test case.
	 * Note: BrowserTestcase only has the most recent replay (no replay history),
	 * so replayIndex is not supported - only the most recent replay is available.
	 */
	private JSONObject executeBrowserTestcase(SteppedTestcase testCase, JSONObject args) throws Exception {
		JSONObject result = new JSONObject();
		
		result.put("testCaseId", testCase.getName());
		result.put("testCaseType", "browser");
		
		// replayIndex is ignored for browser test cases - only most recent replay is available
		// The BrowserTestcase API only stores the most recent replay (no replay history)
		int requestedIndex = args.optInt("replayIndex", -1);
		// This condition only fires for indices above 0. Index 0 and any negative value are
		// accepted silently, since both mean the single retained replay.
		if (requestedIndex >= 0 && requestedIndex != 0) {
			result.put("warning", "Browser test cases only retain the most recent replay. replayIndex parameter ignored.");
		}
		
		// Get the most recent replay directly from the test case
		BrowserTestcaseReplay replay = testCase.getLastReplay();
		if (replay == null) {
			result.put("error", "no_replays");
			result.put("message", "No replay found for this browser test case. Please run a replay first to see errors.");
			return result;
		}
		
		// Get errors from the replay
		List<com.aldelix.util.Error> errors = replay.getErrors();
		
		// Set replay metadata (always 0 for browser test cases since only most recent is kept)
		result.put("totalReplays", 1);
		// These values are fixed because a browser test case exposes only its last replay.
		result.put("replayIndex", 0);
		result.put("replayName", testCase.getName());
		
		if (errors == null || errors.isEmpty()) {
			result.put("errorCount", 0);
			result.put("errors", new JSONArray());
			result.put("status", "success");
			result.put("message", "No errors in this replay - the browser test case ran successfully!");
			return result;
		}
		
		// Get parameters
		int maxErrors = args.optInt("maxErrors", 50);
		
		result.put("errorCount", errors.size());
		
		// Format errors
		JSONArray errorsArray = new JSONArray();
		int count = 0;
		
		for (com.aldelix.util.Error error : errors) {
			if (count >= maxErrors) {
				break;
			}
			
			JSONObject errorJson = new JSONObject();
			
			// Basic error info
			errorJson.put("time", error.getTime());
			errorJson.put("description", error.getDescription());
			
			String longDesc = error.getLongDescription();
			if (longDesc != null && !longDesc.isEmpty()) {
				errorJson.put("longDescription", longDesc);
			}
			
			// Warning vs error
			errorJson.put("isWarning", error.isWarningOnly());
			
			// Error type
			errorJson.put("type", error.getClass().getSimpleName());
			
			// Add BrowserStepError details if applicable
			if (error instanceof BrowserStepError) {
				BrowserStepError bse = (BrowserStepError) error;
				
				// Step description gives context about which step failed
				String stepDesc = bse.getURL(null); // BrowserStepError stores step description in URL field
				// The step description is read through getURL(null). It is only reported when
				// non-null.
				if (stepDesc != null) {
					errorJson.put("stepDescription", stepDesc);
				}
				
				errorJson.put("isBrowserStepError", true);
				
				// Screenshot availability and size; the data itself is included only when small enough
				byte[] screenshot = bse.getScreenshot();
				if (screenshot != null) {
					errorJson.put("hasScreenshot", true);
					errorJson.put("screenshotSizeBytes", screenshot.length);
					
					// Include base64-encoded screenshot if the raw image is at most 384KB
					if (screenshot.length <= 393216) {
						// Base64 grows output by 4/3. The 393216-byte cap (384 × 1024) therefore
						// yields at most 524288 characters per screenshot.
						String base64Screenshot = Base64.getEncoder().encodeToString(screenshot);
						errorJson.put("screenshotBase64", base64Screenshot);
					} else {
						errorJson.put("screenshotTruncated", true);
					}
				} else {
					errorJson.put("hasScreenshot", false);
				}
				
				// Include filtered page HTML for LLM diagnosis of selector failures.
				// Raw HTML is stripped of scripts/styles/SVG and reduced to structurally
				// relevant elements and selector-useful attributes.
				String html = bse.getHTML();
				if (html != null) {
					errorJson.put("hasHtml", true);
					errorJson.put("htmlRawLength", html.length());
					// Both raw and filtered lengths are reported so the caller can see how much
					// the filter removed, even when the HTML is later truncated.
					String filteredHtml = DomFilter.filterForDiagnostics(html);
					errorJson.put("htmlFilteredLength", filteredHtml.length());
					// The limit applies per browser step error, not to the whole response. It
					// counts characters of the filtered text, not of the raw page.
					int maxHtmlChars = args.optInt("maxHtmlChars", 100000);
					if (filteredHtml.length() <= maxHtmlChars) {
						errorJson.put("html", filteredHtml);
					} else {
						// A plain prefix cut can end inside a tag or attribute. The truncated html
						// is therefore not guaranteed to be well-formed.
						errorJson.put("html", filteredHtml.substring(0, maxHtmlChars));
						errorJson.put("htmlTruncated", true);
					}
				} else {
					errorJson.put("hasHtml", false);
				}
			}
			
			errorsArray.put(errorJson);
			count++;
		}
		
		result.put("errors", errorsArray);
		
		if (errors.size() > maxErrors) {
			result.put("truncated", true);
			result.put("message", "Showing " + maxErrors + " of " + errors.size() + " total errors.");
		}
		
		result.put("status", "success");
		return result;
	}
	
	// ========== Missing-variable diagnostics ==========
	
	/**
	 * Extracts the variable name from a playback "Missing user variable: X" description.
	 * Returns null if the description does not match the expected pattern.
	 */
	private static String extractMissingVariableName(String description) {
		if (description == null) return null;
		// find() lets text precede "Missing user variable:". Because '.' stops at line breaks and
		// '$' has no MULTILINE flag, the name must sit on the last line. For example, "Missing
		// user variable: sessionId  " yields "sessionId".
		Matcher m = MISSING_VARIABLE_PATTERN.matcher(description);
		if (!m.find()) return null;
		String candidate = m.group(1);
		return (candidate == null || candidate.isEmpty()) ? null : candidate;
	}
	
	/**
	 * If {@code error} reports a missing user variable, attaches a "lineage" sub-object to
	 * {@code errorJson} holding the lineage diagnostics from the test case itself.
	 * Silently no-ops if the description does not match the expected pattern or
	 * if the diagnostic step throws a JSONException.
	 */
	private void annotateMissingVariable(JSONObject errorJson, HTTPTestCase testCase, com.aldelix.util.Error error) {
		// Called for every HTTP error, not only PlaybackError. Errors whose text names no variable
		// are left untouched.
		if (testCase == null) return;
		// Try description first, then long description.
		String variableName = extractMissingVariableName(error.getDescription());
		// The short description wins. The long description is only parsed when the short one
		// yields no name.
		if (variableName == null) {
			variableName = extractMissingVariableName(error.getLongDescription());
		}
		if (variableName == null) return;
		
		try {
			// Only JSONException is swallowed. Any other exception from the diagnosis propagates
			// out of execute and fails the whole call.
			JSONObject explanation = DiagnoseVariableTool.diagnoseVariable(testCase, variableName);
			errorJson.put("lineage", explanation);
		} catch (JSONException ignored) {
			// Leave the error unannotated rather than failing the whole tool call.
		}
	}
	
	/**
	 * Finds the pageIndex and transactionIndex for a transaction with the given target URL.
	 * Normalizes URLs by stripping http:// and https:// prefixes for matching.
	 * URL matching is unreliable when multiple transactions share the same URL, so it is
	 * only used when {@link #findTransactionIndicesFromResult} finds nothing.
	 * @param testCase The test case to search
	 * @param targetUrl The full URL to search for
	 * @return int[]{pageIndex, transactionIndex} (0-based) or null if not found
	 */
	private int[] findTransactionIndices(HTTPTestCase testCase, String targetUrl) {
		if (testCase == null || targetUrl == null) return null;
		
		// Normalize the target URL by stripping protocol
		String normalizedTarget = normalizeUrl(targetUrl);
		
		Enumeration<WebPage> pages = testCase.getChildren();
		int pageIndex = 0;
		
		// Pages and transactions are scanned in enumeration order, and the first normalized match
		// wins. A later transaction with the same URL is never returned.
		while (pages.hasMoreElements()) {
			WebPage page = pages.nextElement();
			List<HttpTransaction> transactions = page.getTransactions();
			int txnIndex = 0;
			
			for (HttpTransaction txn : transactions) {
				HttpRequest request = txn.getRequest();
				if (request != null) {
					// Each transaction's URL is built with its own secure flag, so its scheme can
					// differ from the target's. normalizeUrl removes that difference.
					String txnUrl = request.getFullURL(txn.isSecure());
					// Normalize and compare URLs
					if (txnUrl != null && normalizedTarget.equals(normalizeUrl(txnUrl))) {
						return new int[] { pageIndex, txnIndex };
					}
				}
				txnIndex++;
			}
			pageIndex++;
		}
		
		return null;
	}
	
	/**
	 * Normalizes a URL by stripping the protocol (http:// or https://).
	 * This ensures URLs can be compared regardless of how the test case was recorded.
	 */
	private String normalizeUrl(String url) {
		if (url == null) return null;
		if (url.startsWith("https://")) {
			return url.substring(8); // Remove "https://"
		}
		if (url.startsWith("http://")) {
			return url.substring(7); // Remove "http://"
		}
		return url;
	}
	
	/**
	 * Finds the pageIndex and transactionIndex for a transaction using metricSetId.
	 * Uses the LoadtestResult to find the matching transaction and resolve its
	 * transaction ID to a specific location in the test case tree.
	 * 
	 * <p>This is the preferred method for correlating replay errors to test case
	 * transactions because it uses the replay ID mapping rather than URL
	 * matching (which can fail with duplicate URLs).</p>
	 * 
	 * @param testCase The test case being analyzed
	 * @param loadtestResult The loadtest result from the replay
	 * @param metricSetId The metric set ID from the error
	 * @return int[]{pageIndex, transactionIndex} (0-based) or null if not found
	 */
	private int[] findTransactionIndicesFromResult(HTTPTestCase testCase, LoadtestResult loadtestResult, int metricSetId) {
		// Negative ids are rejected here as well, not only the -1 that execute already filters
		// out.
		if (testCase == null || loadtestResult == null || metricSetId < 0) return null;
		
		// Find the transaction with the given metricSetId
		HttpTransaction recordedTxn = loadtestResult.findTransaction(metricSetId);
		if (recordedTxn == null) return null;
		
		// Get the transaction ID from the recorded transaction
		int txnId = recordedTxn.getTransactionId();
		// A transaction id of 0 is treated as unset. It is never searched for, so such errors fall
		// back to URL matching.
		if (txnId == 0) return null; // Transaction ID not set
		
		// Search all pages for this transaction ID
		Enumeration<WebPage> pages = testCase.getChildren();
		int pageIndex = 0;
		
		while (pages.hasMoreElements()) {
			WebPage page = pages.nextElement();
			// A negative index means the id is not on this page. The first page containing it
			// wins.
			int txnIndex = page.findTransactionIndexByTestId(txnId);
			if (txnIndex >= 0) {
				return new int[] { pageIndex, txnIndex };
			}
			pageIndex++;
		}
		
		return null;
	}
}
