/*
 * Adds a JavaScript extractor to a recorded transaction's extractor list or, in test mode, runs it
 * once against a recorded response without adding it. execute trims and checks the arguments and
 * refuses a script that reads a dataset but not the response unless the caller acknowledges it. It
 * then checks that the script compiles and defines extract, finds the target page and transaction,
 * and builds a ScriptedExtractor. In test mode that extractor goes to runTestMode, which finds a
 * test transaction that may differ from the target, runs extractData into a new UserState and
 * reports every variable found there. Otherwise the extractor is appended through the
 * transaction's HttpExtractorList.
 */
package com.dalvinia.trainer.asm.assistant.mcp.tools;

import com.aldelix.net.WebPage;
import com.aldelix.param.MissingVariableError;
import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.javascript.ExtractorScript;
import com.dalvinia.javascript.Script;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.extractor.ExtractorSourceNotFoundException;
import com.dalvinia.net.http.extractor.HttpExtractorList;
import com.dalvinia.net.http.extractor.ScriptedExtractor;
import com.dalvinia.trainer.asm.assistant.mcp.ActiveTestCaseProvider;
import com.dalvinia.trainer.asm.assistant.mcp.McpTool;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateScriptedExtractorTool implements McpTool {
	/**
	 * Read again on every execute, so each call acts on the test case that is open at that moment;
	 * this class never asks it to refresh the UI after adding an extractor.
	 */
	private final ActiveTestCaseProvider testCaseProvider;

	public CreateScriptedExtractorTool(ActiveTestCaseProvider testCaseProvider) {
		this.testCaseProvider = testCaseProvider;
	}

	@Override
	public String getName() {
		return "create_scripted_extractor";
	}

	@Override
	public String getDescription() {
		return "Create a JavaScript extractor that runs custom code on a response. " +
			"The script must define an extract(response, user_state) function that returns a value (stored in variableName) or a java.util.HashMap for multiple variables. " +
			"The script can use Java classes like java.security.SecureRandom and java.security.MessageDigest. " +
			"Use this for PKCE flows, HMAC signatures, or any dynamic value generation that cannot be handled by ASM. "
			+ "BEFORE USING THIS, CHECK WHETHER ASM CAN HANDLE THE CORRELATION: call apply_detection_rule with a regex, then run_asm. "
			+ "ASM is the preferred path for session tokens, bearer tokens, JWTs, CSRF tokens, and ANY value that appears in more than one request -- "
			+ "scripted extractors are correct for genuinely computed values (PKCE verifier, HMAC, etc.) but the wrong answer for pulling a token out of a response. "
			+ "Do NOT use this to stitch a DATASET value into a string: a script that reads a dataset "
			+ "(getDatasetParameter) but not the response is REFUSED — configure the target field with "
			+ "configure_field_datasource (text_with_replaced_regions / concatenation / dataset) instead. "
			+ "When you do use this tool, you MUST pass testMode=true first to verify the script actually captures the intended value from the recorded response. "
			+ "Only after testMode returns matched=true with the expected capturedValue should you call again with testMode omitted to persist.";
	}

	/**
	 * Only the first five properties are required; execute applies the defaults of the optional
	 * ones itself through optBoolean and optInt, not from the schema's default entries.
	 */
	@Override
	public JSONObject getInputSchema() {
		try {
			JSONObject schema = new JSONObject();
			schema.put("type", "object");

			JSONObject properties = new JSONObject();

			JSONObject pageIndex = new JSONObject();
			pageIndex.put("type", "integer");
			pageIndex.put("description", "1-based page number where the extractor should be added (1 = first page)");
			pageIndex.put("minimum", 1);
			properties.put("pageIndex", pageIndex);

			JSONObject transactionIndex = new JSONObject();
			transactionIndex.put("type", "integer");
			transactionIndex.put("description", "1-based transaction number within the page (1 = first transaction)");
			transactionIndex.put("minimum", 1);
			properties.put("transactionIndex", transactionIndex);

			JSONObject variableName = new JSONObject();
			variableName.put("type", "string");
			variableName.put("description", "Name of the variable to store the extracted value. If the script returns a HashMap, this is the default variable name.");
			variableName.put("minLength", 1);
			properties.put("variableName", variableName);

			JSONObject scriptName = new JSONObject();
			scriptName.put("type", "string");
			scriptName.put("description", "Descriptive name for the script (e.g. 'PKCE generator')");
			scriptName.put("minLength", 1);
			properties.put("scriptName", scriptName);

			JSONObject scriptText = new JSONObject();
			scriptText.put("type", "string");
			scriptText.put("description", "JavaScript source code. Must define function extract(response, user_state). Can return a single value or a java.util.HashMap for multiple variables.");
			scriptText.put("minLength", 1);
			properties.put("scriptText", scriptText);

			JSONObject requiresBody = new JSONObject();
			requiresBody.put("type", "boolean");
			requiresBody.put("description", "Controls which extraction phase the script runs in. When false, the script runs in the header/start-line phase BEFORE any body-reading extractors (json_array_collector, boundary, regex) on the same transaction — if the script reads a variable set by one of those siblings, it will see stale or missing data. When true (default), the script runs in the body-parsing phase alongside body-reading extractors; extractor index order then sequences them within that phase. Use false ONLY for purely generative scripts (PKCE code verifier, random nonce, Basic-auth token composed from datasets) that neither read response content nor depend on other same-transaction extractors.");
			properties.put("requiresBody", requiresBody);

			JSONObject testMode = new JSONObject();
			testMode.put("type", "boolean");
			testMode.put("description", "If true, build the extractor in memory and run the script against the recorded response for the transaction specified by testPageIndex/testTransactionIndex (defaults to pageIndex/transactionIndex). Does NOT persist the extractor. Returns {matched, capturedValue, capturedValues, reason, persisted:false} so you can verify the script before committing. Defaults to false.");
			testMode.put("default", false);
			properties.put("testMode", testMode);

			JSONObject testPageIndex = new JSONObject();
			testPageIndex.put("type", "integer");
			testPageIndex.put("description", "1-based page number of the response to test against when testMode=true. Defaults to pageIndex.");
			testPageIndex.put("minimum", 1);
			properties.put("testPageIndex", testPageIndex);

			JSONObject testTransactionIndex = new JSONObject();
			testTransactionIndex.put("type", "integer");
			testTransactionIndex.put("description", "1-based transaction number of the response to test against when testMode=true. Defaults to transactionIndex.");
			testTransactionIndex.put("minimum", 1);
			properties.put("testTransactionIndex", testTransactionIndex);

			JSONObject ackDatasetOnly = new JSONObject();
			ackDatasetOnly.put("type", "boolean");
			ackDatasetOnly.put("description", "Override the dataset-only guard. By default this tool REFUSES a script that reads a dataset (getDatasetParameter) but never reads the response, because that is just stitching a dataset value into a variable — which belongs on the field via configure_field_datasource (text_with_replaced_regions / concatenation / dataset). Set true ONLY when the script performs a genuine computation on dataset input (e.g. HMAC/base64 of a dataset secret).");
			ackDatasetOnly.put("default", false);
			properties.put("acknowledgeDatasetOnly", ackDatasetOnly);

			schema.put("properties", properties);

			JSONArray required = new JSONArray();
			required.put("pageIndex");
			required.put("transactionIndex");
			required.put("variableName");
			required.put("scriptName");
			required.put("scriptText");
			schema.put("required", required);

			return schema;
		} catch (JSONException e) {
			throw new RuntimeException("Failed to create input schema", e);
		}
	}

	@Override
	public JSONObject execute(JSONObject args) throws Exception {
		try {
			HTTPTestCase testCase = testCaseProvider.getActiveTestCase();
			if (testCase == null) {
				return errorResult("no_test_case", "No test case is currently open. Please open a test case first.");
			}

			int pageIndex = args.getInt("pageIndex");
			int transactionIndex = args.getInt("transactionIndex");
			// The values are trimmed before the emptiness checks below, so a value of only spaces
			// counts as empty; missing required keys throw JSONException, which the outer catch
			// turns into a RuntimeException.
			String variableName = args.getString("variableName").trim();
			String scriptName = args.getString("scriptName").trim();
			String scriptText = args.getString("scriptText").trim();
			// Leaving requiresBody out places the script in the body phase. The test indices fall
			// back to the target indices, so by default test mode runs against the same
			// transaction the extractor would be added to.
			boolean requiresBody = args.optBoolean("requiresBody", true);
			boolean testMode = args.optBoolean("testMode", false);
			int testPageIndex = args.optInt("testPageIndex", pageIndex);
			int testTransactionIndex = args.optInt("testTransactionIndex", transactionIndex);

			if (variableName.isEmpty()) {
				return errorResult("empty_variable_name", "Variable name cannot be empty.");
			}
			if (scriptName.isEmpty()) {
				return errorResult("empty_script_name", "Script name cannot be empty.");
			}
			if (scriptText.isEmpty()) {
				return errorResult("empty_script_text", "Script text cannot be empty.");
			}

			// A genuine scripted extractor is for pulling a value out of the RESPONSE or for
			// cryptographic generation on dataset input. A script that reads a dataset but
			// never reads the response is just stitching a dataset value into a string —
			// that belongs on the field via configure_field_datasource (text_with_replaced_regions /
			// concatenation / dataset), not as a response extractor. Refuse it unless the
			// caller explicitly acknowledges a compute-from-dataset case.
			boolean acknowledgeDatasetOnly = args.optBoolean("acknowledgeDatasetOnly", false);
			// Both checks are plain text matches on the script source, so a mention inside a
			// JavaScript comment or string literal also counts; the dataset check is a substring
			// search for the method name.
			boolean readsDataset = scriptText.contains("getDatasetParameter");
			// RESPONSE_ACCESS needs the identifier response followed by optional spaces and then a
			// dot or a bracket: "response.body" and "response ['x']" match, but
			// "responseText.length" does not, and neither does an extract parameter with another
			// name, such as r.body.
			boolean readsResponse = RESPONSE_ACCESS.matcher(scriptText).find();
			// The refusal needs all three conditions: a script that calls getDatasetParameter and
			// also reads response.headers passes, as does any dataset-only script with
			// acknowledgeDatasetOnly=true. Because this check comes before compilation, a refused
			// script is never compiled.
			if (readsDataset && !readsResponse && !acknowledgeDatasetOnly) {
				return errorResult("dataset_only_scripted_extractor",
					"This script reads a dataset (getDatasetParameter) but never reads the response, so it is just "
					+ "building a value from dataset data and storing it in a user variable. Do NOT use a scripted "
					+ "extractor for that. Configure the TARGET FIELD directly with configure_field_datasource: "
					+ "sourceType=text_with_replaced_regions to embed a dataset value inside a literal (e.g. replace "
					+ "'tenanta' in 'tenanta.portal.example' with the dataset column), concatenation to join "
					+ "parts, transform to encode/hash, or a plain dataset datasource when the whole value is the "
					+ "column. These work on query parameters and body fields and need no variable plumbing. "
					+ "Scripted extractors are for values derived from the RESPONSE or genuine cryptographic "
					+ "computation (HMAC, SHA-256). If this script truly performs such a computation on dataset "
					+ "input, re-call with acknowledgeDatasetOnly=true.");
			}

			String compileError = Script.getCompileError(scriptText);
			if (compileError != null) {
				return errorResult("script_compile_error", "Script has a compile error: " + compileError);
			}

			ExtractorScript script = new ExtractorScript(scriptName, scriptText);
			if (!script.hasFunction("extract")) {
				return errorResult("missing_extract_function",
					"Script must define a function named 'extract(response, user_state)'.");
			}

			// The target page and transaction are checked even in test mode, so testMode fails
			// with invalid_page_index or invalid_transaction_index when the persistence target is
			// wrong, even if the test target exists.
			WebPage targetPage = McpToolUtils.findPage(testCase, pageIndex);
			if (targetPage == null) {
				return errorResult("invalid_page_index",
					McpToolUtils.invalidPageMessage(pageIndex, testCase.getNumberPages()));
			}

			HttpTransaction txn = McpToolUtils.findTransaction(testCase, pageIndex, transactionIndex);
			if (txn == null) {
				return errorResult("invalid_transaction_index",
					McpToolUtils.invalidTransactionMessage(pageIndex, transactionIndex, targetPage.getCompositeSize()));
			}

			// The same extractor object serves both paths: test mode runs it and then drops it,
			// while the persisting path adds it to the transaction.
			ScriptedExtractor extractor = new ScriptedExtractor(script, variableName, requiresBody);

			// Returning here, before getExtractors is called, is what keeps test mode from
			// changing the test case.
			if (testMode) {
				return runTestMode(testCase, extractor, variableName, testPageIndex, testTransactionIndex);
			}

			HttpExtractorList extractorList = txn.getExtractors();
			extractorList.addExtractor(extractor);

			JSONObject result = new JSONObject();
			result.put("success", true);
			result.put("message", String.format("Created scripted extractor '%s' for variable '%s'", scriptName, variableName));
			result.put("pageIndex", pageIndex);
			result.put("transactionIndex", transactionIndex);
			result.put("variableName", variableName);
			result.put("scriptName", scriptName);
			result.put("requiresBody", requiresBody);
			// This is the list size after the add, so it counts every extractor on the
			// transaction, including ones added earlier.
			result.put("extractorIndex", extractorList.size());

			return result;
		} catch (JSONException e) {
			throw new RuntimeException("Failed to create result JSON", e);
		}
	}

	/**
	 * Runs the unsaved extractor once against a recorded response and reports what it captured.
	 * success describes the tool run itself: a script that finds nothing still gives success=true
	 * with matched=false, while a missing test transaction, a missing response or an unexpected
	 * exception gives success=false. persisted is false on every path.
	 */
	private JSONObject runTestMode(HTTPTestCase testCase, ScriptedExtractor extractor,
							  String primaryVariableName, int testPageIndex, int testTransactionIndex)
			throws JSONException {
		JSONObject result = new JSONObject();
		result.put("testMode", true);
		result.put("persisted", false);
		result.put("testPageIndex", testPageIndex);
		result.put("testTransactionIndex", testTransactionIndex);

		// The test target is looked up here rather than in execute because it may be a different
		// page and transaction from the one the extractor would be attached to.
		HttpTransaction testTxn = McpToolUtils.findTransaction(testCase, testPageIndex, testTransactionIndex);
		if (testTxn == null) {
			result.put("success", false);
			result.put("matched", false);
			result.put("reason", "invalid_test_transaction");
			result.put("message", String.format(
				"testMode target not found: page %d, transaction %d does not exist in the current test case.",
				testPageIndex, testTransactionIndex));
			return result;
		}

		HttpResponse response = testTxn.getResponse();
		if (response == null) {
			result.put("success", false);
			result.put("matched", false);
			result.put("reason", "no_response_recorded");
			result.put("message", "Test transaction has no recorded response to run the script against.");
			return result;
		}

		// A new UserState is used rather than any playback state, so the reported variables come
		// from this run's own state object.
		UserState state = new UserState();
		try {
			// ExtractorSourceNotFoundException is treated as an ordinary no-match, with its
			// message returned as the reason. Any other exception is caught below, and its class
			// name and message are reported instead of being thrown on.
			extractor.extractData(testTxn.getRequest(), response, state, null);
		} catch (ExtractorSourceNotFoundException e) {
			result.put("success", true);
			result.put("matched", false);
			result.put("reason", e.getMessage());
			result.put("message", "Script did not produce a value from the recorded response.");
			return result;
		} catch (Exception e) {
			result.put("success", false);
			result.put("matched", false);
			result.put("reason", "internal_error: " + e.getClass().getSimpleName()
				+ (e.getMessage() != null ? ": " + e.getMessage() : ""));
			result.put("message", "testMode failed with an unexpected error; no extractor was persisted.");
			return result;
		}

		JSONObject capturedValues = new JSONObject();
		String primaryCaptured = null;
		// Every variable name in the state is reported, so variables other than
		// primaryVariableName also appear in capturedValues.
		Collection<String> names = state.getUserVariableNames();
		if (names != null) {
			for (String varName : names) {
				try {
					byte[] captured = state.getVariable(varName);
					// A null byte array is shown as an empty string; the bytes are decoded as
					// UTF-8 only for display.
					String capturedStr = (captured != null) ? new String(captured, StandardCharsets.UTF_8) : "";
					capturedValues.put(varName, truncateForPreview(capturedStr));
					// The primary value is kept untruncated so that capturedLength below reports
					// its full length.
					if (varName.equals(primaryVariableName)) {
						primaryCaptured = capturedStr;
					}
				} catch (MissingVariableError e) {
					// A listed name whose value cannot be fetched still appears, as JSON null, and
					// counts toward the variable total in the message.
					capturedValues.put(varName, JSONObject.NULL);
				}
			}
		}

		result.put("success", true);
		// matched is true whenever extractData returned normally, even if the primary variable was
		// never set; in that case capturedValue and capturedLength are left out.
		result.put("matched", true);
		result.put("capturedValues", capturedValues);
		if (primaryCaptured != null) {
			result.put("capturedValue", truncateForPreview(primaryCaptured));
			result.put("capturedLength", primaryCaptured.length());
		}
		result.put("message", "testMode: script ran and populated " + capturedValues.length()
			+ " variable(s). Call again with testMode omitted (or false) to persist.");
		return result;
	}

	// Caps a captured value at 200 characters for the testMode preview.
	private String truncateForPreview(String value) {
		if (value == null) return null;
		int max = 200;
		if (value.length() <= max) return value;
		// For a 250-character value this keeps the first 200 characters and appends "... (50 more
		// chars)".
		return value.substring(0, max) + "... (" + (value.length() - max) + " more chars)";
	}

	// A script reads the RESPONSE if it touches a JS `response` object (response.body, response.headers,
	// response.cookies, ... / response[...]). Scripted extractors are only for values FROM the response
	// or genuine computation (crypto/encoding) on dataset input; pure dataset stitching must be configured
	// on the field instead and is refused by this tool.
	private static final Pattern RESPONSE_ACCESS =
		Pattern.compile("\\bresponse\\s*[.\\[]");

	/**
	 * Used by execute for each refusal; the test-mode failures in runTestMode build their own
	 * objects with a reason field instead of this shape.
	 */
	private JSONObject errorResult(String error, String message) {
		JSONObject result = new JSONObject();
		try {
			result.put("success", false);
			result.put("error", error);
			result.put("message", message);
		} catch (JSONException e) {
			// won't happen with simple string puts
		}
		return result;
	}
}
