/*
 * Exposes one transaction's URL query parameters and POST form fields as JSON, together with how
 * each value is sourced during playback. `execute` takes the active test case from the provider
 * and finds the page with `McpToolUtils.findPage`. It then picks the transaction from that page's
 * list and wraps it in an `HttpRequestFieldFacade`, and each field found through that facade goes
 * through `McpToolUtils.buildFieldDatasourceJson`. The entries are then tallied by `sourceType`.
 * Lookup failures come back as a JSON object with `success` false and an error code, while JSON
 * construction failures are rethrown unchecked.
 */
package com.dalvinia.trainer.asm.assistant.mcp.tools;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.HttpUrl;
import com.dalvinia.trainer.asm.assistant.mcp.ActiveTestCaseProvider;
import com.dalvinia.trainer.asm.assistant.mcp.McpTool;
import com.dalvinia.trainer.playback.fields.HttpRequestFieldFacade;
import com.dalvinia.trainer.playback.fields.NameValueBinaryFieldFacade;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * MCP tool to list form fields and query parameters with their datasource configuration.
 */
public class ListFieldDatasourcesTool implements McpTool {

    /**
     * The active test case is looked up again on every `execute` call. No other state is kept, so
     * results always reflect whatever is open at call time.
     */
    private final ActiveTestCaseProvider testCaseProvider;

    public ListFieldDatasourcesTool(ActiveTestCaseProvider testCaseProvider) {
        this.testCaseProvider = testCaseProvider;
    }

    @Override
    public String getName() {
        // Clients invoke the tool by this string, and other tool descriptions refer to tools by
        // such names, so renaming it breaks those references.
        return "list_field_datasources";
    }

    @Override
    public String getDescription() {
        // Headers are not read by `execute`, which is why the description sends callers to the
        // header tools instead.
        return "List all form fields and query parameters for a transaction, showing their current "
            + "datasource configuration (recorded, variable, constant, or dataset). Use this to see how "
            + "field values will be populated during playback. NOTE: does NOT include HTTP request headers "
            + "-- use list_header_datasources for per-transaction header datasources, or "
            + "get_unconfigured_fields (with fieldName or includeHeaders=true) for bulk header audits "
            + "across the test case.";
    }

    @Override
    public JSONObject getInputSchema() {
        // The checked `JSONException` is rethrown as a `RuntimeException`, so a schema-building
        // failure surfaces as an unchecked error rather than a null schema.
        try {
            JSONObject schema = new JSONObject();
            schema.put("type", "object");

            JSONObject properties = new JSONObject();

            // pageIndex
            JSONObject pageIndex = new JSONObject();
            pageIndex.put("type", "integer");
            pageIndex.put("description", "1-based page number (1 = first page, matches the UI)");
            // The minimum of 1 matches the 1-based convention that `execute` converts with
            // `transactionIndex - 1`.
            pageIndex.put("minimum", 1);
            properties.put("pageIndex", pageIndex);

            // transactionIndex
            JSONObject transactionIndex = new JSONObject();
            transactionIndex.put("type", "integer");
            transactionIndex.put("description", "1-based transaction number within the page (1 = first transaction)");
            transactionIndex.put("minimum", 1);
            properties.put("transactionIndex", transactionIndex);

            // includeQueryParams
            JSONObject includeQueryParams = new JSONObject();
            includeQueryParams.put("type", "boolean");
            includeQueryParams.put("description", "Include URL query parameters. Defaults to true.");
            properties.put("includeQueryParams", includeQueryParams);

            // includeFormFields
            JSONObject includeFormFields = new JSONObject();
            includeFormFields.put("type", "boolean");
            includeFormFields.put("description", "Include POST form fields. Defaults to true.");
            properties.put("includeFormFields", includeFormFields);

            schema.put("properties", properties);
            // Only the two indexes are required. The include flags are left out because `execute`
            // defaults each of them to true.
            JSONArray required = new JSONArray();
            required.put("pageIndex");
            required.put("transactionIndex");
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
            // Having no open test case is reported as an error result rather than thrown, so the
            // caller gets a readable message.
            if (testCase == null) {
                return errorResult("no_test_case", "No test case is currently open. Please open a test case first.");
            }

            // `getInt` throws `JSONException` when a key is missing or not numeric. That exception
            // is caught at the bottom and rethrown unchecked, so a missing index surfaces as an
            // exception, not as an `errorResult`.
            int pageIndex = args.getInt("pageIndex");
            int transactionIndex = args.getInt("transactionIndex");
            // When both flags are omitted, both kinds of field are listed. When both are false,
            // the result has an empty `fields` array and every count is 0.
            boolean includeQueryParams = args.optBoolean("includeQueryParams", true);
            boolean includeFormFields = args.optBoolean("includeFormFields", true);

            // Get the target page via shared helper.
            WebPage targetPage = McpToolUtils.findPage(testCase, pageIndex);
            // A null page means the 1-based `pageIndex` did not resolve. The message built from
            // `getNumberPages()` tells the caller the valid range.
            if (targetPage == null) {
                return errorResult("invalid_page_index",
                    McpToolUtils.invalidPageMessage(pageIndex, testCase.getNumberPages()));
            }

            // Get the transaction from the page's transaction list.
            List<HttpTransaction> transactions = targetPage.getTransactions();
            // The check is against the page's own transaction list. On a page with 3 transactions,
            // 1 to 3 pass and 4 or 0 return `invalid_transaction_index` with size 3 in the
            // message.
            if (transactionIndex < 1 || transactionIndex > transactions.size()) {
                return errorResult("invalid_transaction_index",
                    McpToolUtils.invalidTransactionMessage(pageIndex, transactionIndex,
                        transactions.size()));
            }

            // Converts to a zero-based list index, so transaction 1 reads `get(0)`. This is safe
            // only because of the range check above.
            HttpTransaction txn = transactions.get(transactionIndex - 1);
            HttpRequest request = txn.getRequest();
            // A transaction without a request has no fields to list, so it is reported before the
            // facade is built.
            if (request == null) {
                return errorResult("no_request", "Transaction has no request data.");
            }

            // A single facade over the whole transaction serves both the query-parameter and the
            // form-field lookups below.
            HttpRequestFieldFacade requestFacade = new HttpRequestFieldFacade(txn);

            JSONObject result = new JSONObject();
            result.put("success", true);
            result.put("pageIndex", pageIndex);
            result.put("transactionIndex", transactionIndex);
            result.put("method", request.getRequestLine().getMethod());
            // The transaction's `isSecure()` flag is passed so the reported full URL is built for
            // that transaction's connection.
            result.put("url", request.getFullURL(txn.isSecure()));

            JSONArray fieldsArray = new JSONArray();
            // Tracks entries across both groups, so it ends up equal to `fieldsArray.length()`.
            int totalCount = 0;

            // Get query parameters
            if (includeQueryParams) {
                List<NameValueBinaryFieldFacade> queryParams = McpToolUtils.getQueryParameters(requestFacade);
                for (int i = 0; i < queryParams.size(); i++) {
                    NameValueBinaryFieldFacade field = queryParams.get(i);
                    // Positions are 1-based within each group. Two query parameters and one form
                    // field are therefore numbered 1, 2 and 1, and `fieldType` tells them apart.
                    JSONObject fieldInfo = McpToolUtils.buildFieldDatasourceJson("query_parameter", field, i + 1);
                    fieldsArray.put(fieldInfo);
                    totalCount++;
                }

                // Diagnostic: warn if FieldFacade tree has 0 query params but the raw URL has query params.
                // This means the URL query string wasn't decomposed into individual field facades.
                if (queryParams.isEmpty()) {
                    HttpUrl httpUrl = request.getRequestLine().getUrl();
                    // A request line without a parsed URL skips the comparison entirely.
                    if (httpUrl != null) {
                        int rawParamCount = httpUrl.getNumberQueryParameters();
                        if (rawParamCount > 0) {
                            result.put("queryParamDiagnostic",
                                "WARNING: FieldFacade tree has 0 query parameters, but the raw URL has "
                                + rawParamCount + " query parameters. The URL's query string may not be "
                                + "decomposed into individual field facades. Use get_unconfigured_fields "
                                + "to find the paramIndex values.");
                            result.put("rawQueryParamCount", rawParamCount);
                        }
                    }
                }
            }

            // Get form fields
            if (includeFormFields) {
                // Form fields are appended after any query parameters, so the array lists the
                // query group first.
                List<NameValueBinaryFieldFacade> formFields = McpToolUtils.getFormFields(requestFacade);
                for (int i = 0; i < formFields.size(); i++) {
                    NameValueBinaryFieldFacade field = formFields.get(i);
                    JSONObject fieldInfo = McpToolUtils.buildFieldDatasourceJson("form_field", field, i + 1);
                    fieldsArray.put(fieldInfo);
                    totalCount++;
                }
            }

            result.put("fields", fieldsArray);
            result.put("count", totalCount);

            // Count by source type
            int recordedCount = 0;
            int variableCount = 0;
            int datasetCount = 0;
            int constantCount = 0;
            for (int i = 0; i < fieldsArray.length(); i++) {
                JSONObject field = fieldsArray.getJSONObject(i);
                // An entry with no `sourceType` counts as recorded. Values outside the four named
                // here are counted nowhere, so the four counts can add up to less than `count`.
                String sourceType = field.optString("sourceType", "recorded");
                if ("recorded".equals(sourceType)) recordedCount++;
                else if ("variable".equals(sourceType)) variableCount++;
                else if ("dataset".equals(sourceType)) datasetCount++;
                else if ("constant".equals(sourceType)) constantCount++;
            }
            result.put("recordedCount", recordedCount);
            result.put("variableCount", variableCount);
            result.put("datasetCount", datasetCount);
            result.put("constantCount", constantCount);

            return result;
        } catch (JSONException e) {
            throw new RuntimeException("Failed to create result JSON", e);
        }
    }

    /**
     * Any `JSONException` while filling the object is swallowed so that the error path itself
     * cannot throw. In that case the returned object may be only partly filled.
     */
    private JSONObject errorResult(String error, String message) {
        JSONObject result = new JSONObject();
        try {
            result.put("success", false);
            result.put("error", error);
            result.put("message", message);
        } catch (JSONException ex) {
            // Ignore
        }
        return result;
    }
}
