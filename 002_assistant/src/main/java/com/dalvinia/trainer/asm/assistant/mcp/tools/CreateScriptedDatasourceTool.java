/*
 * Attaches a JavaScript-backed value source to one request-body field of a recorded transaction in
 * the currently open test case. execute first checks the arguments and the script, then finds the
 * page, transaction and request. It flattens the request body into name-value leaves through
 * HttpRequestFieldFacade and McpToolUtils, picks a leaf by its 1-based index, and sets a
 * ScriptedFieldSource on that leaf's value facade. A rejected case returns a JSON object with
 * success=false, an error code and a message instead of throwing. After a successful change the
 * provider is asked to refresh the UI.
 */
package com.dalvinia.trainer.asm.assistant.mcp.tools;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.javascript.DatasourceScript;
import com.dalvinia.javascript.Script;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.trainer.asm.assistant.mcp.ActiveTestCaseProvider;
import com.dalvinia.trainer.asm.assistant.mcp.McpTool;
import com.dalvinia.trainer.playback.datasource.ScriptedFieldSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementConflictHandler;
import com.dalvinia.trainer.playback.fields.BaseBinaryFieldFacade;
import com.dalvinia.trainer.playback.fields.HttpRequestFieldFacade;
import com.dalvinia.trainer.playback.fields.NameValueBinaryFieldFacade;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateScriptedDatasourceTool implements McpTool {
	/**
	 * Read again on every execute, so each call works on whichever test case is open at that
	 * moment; it is also what refreshes the UI after a change.
	 */
	private final ActiveTestCaseProvider testCaseProvider;

	public CreateScriptedDatasourceTool(ActiveTestCaseProvider testCaseProvider) {
		this.testCaseProvider = testCaseProvider;
	}

	@Override
	public String getName() {
		return "create_scripted_datasource";
	}

	@Override
	public String getDescription() {
		return "Create a JavaScript datasource on a request-body field of any Content-Type "
			+ "(form-urlencoded, multipart, application/json, application/x-amz-json-1.1, and any other body type the parser registry decomposes into name-value pairs). The script must define a getValue(userState) function that returns the field value. "
			+ "The script can access user state variables and use Java classes. "
			+ "fieldIndex is the 1-based pre-order index into the request body's FieldFacade leaves, matching the rawFieldIndex emitted by get_unconfigured_fields for form_field, json_body_field, and body_field entries. "
			+ "Query parameters are not supported.";
	}

	/**
	 * The minimum and minLength bounds here only describe the input to the caller; execute repeats
	 * the emptiness and range checks itself rather than relying on them.
	 */
	@Override
	public JSONObject getInputSchema() {
		try {
			JSONObject schema = new JSONObject();
			schema.put("type", "object");

			JSONObject properties = new JSONObject();

			JSONObject pageIndex = new JSONObject();
			pageIndex.put("type", "integer");
			pageIndex.put("description", "1-based page number (1 = first page)");
			pageIndex.put("minimum", 1);
			properties.put("pageIndex", pageIndex);

			JSONObject transactionIndex = new JSONObject();
			transactionIndex.put("type", "integer");
			transactionIndex.put("description", "1-based transaction number within the page (1 = first transaction)");
			transactionIndex.put("minimum", 1);
			properties.put("transactionIndex", transactionIndex);

			JSONObject fieldIndex = new JSONObject();
			fieldIndex.put("type", "integer");
			fieldIndex.put("description",
				"1-based pre-order index into the request body's FieldFacade leaves. "
				+ "Matches the rawFieldIndex emitted by get_unconfigured_fields for form_field, json_body_field, and body_field entries; "
				+ "also accepts the 1-based form-field index returned by list_field_datasources for form bodies (the two coincide when the body is flat).");
			fieldIndex.put("minimum", 1);
			properties.put("fieldIndex", fieldIndex);

			JSONObject scriptName = new JSONObject();
			scriptName.put("type", "string");
			scriptName.put("description", "Descriptive name for the script (e.g. 'timestamp generator')");
			scriptName.put("minLength", 1);
			properties.put("scriptName", scriptName);

			JSONObject scriptText = new JSONObject();
			scriptText.put("type", "string");
			scriptText.put("description",
				"JavaScript source code. Must define function getValue(userState) that returns the field value as a string.");
			scriptText.put("minLength", 1);
			properties.put("scriptText", scriptText);

			schema.put("properties", properties);

			JSONArray required = new JSONArray();
			required.put("pageIndex");
			required.put("transactionIndex");
			required.put("fieldIndex");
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

			// getInt and getString throw JSONException when a required key is missing or has the
			// wrong type, and the outer catch turns that into a RuntimeException rather than an
			// error result.
			int pageIndex = args.getInt("pageIndex");
			int transactionIndex = args.getInt("transactionIndex");
			int fieldIndex = args.getInt("fieldIndex");
			// Turns the index into a list index: fieldIndex 1 selects leaves.get(0).
			int zeroBasedFieldIndex = fieldIndex - 1;
			// Trimming happens before the emptiness checks below, so a name or script made only of
			// whitespace counts as empty and is rejected.
			String scriptName = args.getString("scriptName").trim();
			String scriptText = args.getString("scriptText").trim();

			if (scriptName.isEmpty()) {
				return errorResult("empty_script_name", "Script name cannot be empty.");
			}
			if (scriptText.isEmpty()) {
				return errorResult("empty_script_text", "Script text cannot be empty.");
			}

			// The script checks run before any lookup in the test case, so a broken script is
			// reported even when the indices are also wrong; a non-null result is the compiler's
			// message.
			String compileError = Script.getCompileError(scriptText);
			if (compileError != null) {
				return errorResult("script_compile_error", "Script has a compile error: " + compileError);
			}

			DatasourceScript script = new DatasourceScript(scriptName, scriptText);
			if (!script.hasFunction("getValue")) {
				return errorResult("missing_getvalue_function",
					"Script must define a function named 'getValue(userState)'.");
			}

			// The page is looked up on its own first so that an invalid transaction index can be
			// reported together with that page's composite size.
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

			HttpRequest request = txn.getRequest();
			if (request == null) {
				return errorResult("no_request", "Transaction has no request data.");
			}

			// fieldIndex addresses the request body's FieldFacade leaves in pre-order,
			// so nested bodies (JSON, multipart, ...) are addressed the same way as flat forms.
			HttpRequestFieldFacade requestFacade = new HttpRequestFieldFacade(txn);
			List<NameValueBinaryFieldFacade> leaves = McpToolUtils.getAllBodyLeaves(requestFacade);

			// An empty leaf list gets its own error, apart from an out-of-range index, because no
			// index could be valid for it.
			if (leaves.isEmpty()) {
				return errorResult("no_body_fields",
					"Transaction's request body has no addressable name-value leaves. The body is either empty or its "
					+ "Content-Type does not decompose into name-value pairs via the parser registry.");
			}

			// The lower bound catches 0 or negative values that ignore the schema minimum; for
			// example, with 3 leaves fieldIndex 4 gives 3, which is not below 3, so it is rejected
			// with the range 1-3.
			if (zeroBasedFieldIndex < 0 || zeroBasedFieldIndex >= leaves.size()) {
				return errorResult("invalid_field_index",
					String.format("Field %d not found. Request body has %d addressable leaf(s) (valid range: 1-%d).",
						fieldIndex, leaves.size(), leaves.size()));
			}

			NameValueBinaryFieldFacade leaf = leaves.get(zeroBasedFieldIndex);
			BaseBinaryFieldFacade nameFacade = leaf.getName();
			// The name is used only in the result, but a leaf without a readable name is still
			// refused before anything is changed.
			String fieldName = (nameFacade != null) ? nameFacade.getStringValue() : null;
			if (fieldName == null) {
				return errorResult("unresolvable_field_name",
					String.format("Field %d resolves to a leaf with no resolvable name. This is a parser or "
						+ "body-shape anomaly, not an index range error.", fieldIndex));
			}
			BaseBinaryFieldFacade valueFacade = leaf.getValue();
			if (valueFacade == null) {
				return errorResult("unresolvable_field_value",
					String.format("Field %d resolves to a leaf with no addressable value facade. This is a parser "
						+ "or body-shape anomaly, not an index range error.", fieldIndex));
			}

			// A new user-initiated context is created for each call, and the source is attached
			// with REPLACE_ALL as its conflict handler; this setSource call is the only step that
			// changes the test case.
			ScriptedFieldSource scriptedSource = new ScriptedFieldSource(
				DataSourceInitializer.createUserInitiatedContext(), script);
			valueFacade.setSource(scriptedSource, false, DataSourceReplacementConflictHandler.REPLACE_ALL);

			// Reached only after the source has been set, so the UI is refreshed once for each
			// successful change and never for a rejected request.
			testCaseProvider.refreshUI();

			// The result echoes the 1-based indices the caller sent along with the resolved field
			// name, so the caller can match it to its request.
			JSONObject result = new JSONObject();
			result.put("success", true);
			result.put("message", String.format("Created scripted datasource '%s' on body field '%s'", scriptName, fieldName));
			result.put("pageIndex", pageIndex);
			result.put("transactionIndex", transactionIndex);
			result.put("fieldIndex", fieldIndex);
			result.put("fieldName", fieldName);
			result.put("scriptName", scriptName);

			return result;
		} catch (JSONException e) {
			throw new RuntimeException("Failed to create result JSON", e);
		}
	}

	/**
	 * Builds the failure shape used throughout execute: success=false, a short machine-readable
	 * error code and a readable message.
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
