/*
 * Lists the request headers of one transaction with how each header value is sourced during
 * playback. `execute` resolves the test case by name through `ListPagesTool.resolveTestCase`, or
 * else takes the active one. It validates the page with `McpToolUtils.findPage`, fetches the
 * transaction with `McpToolUtils.findTransaction`, and then reads headers through an
 * `HttpRequestFieldFacade`. Each header becomes JSON via `McpToolUtils.buildHeaderDatasourceJson`,
 * and the results are tallied across five source types. Lookup failures return a `success` false
 * object with an error code, and JSON failures are rethrown unchecked.
 */
package com.dalvinia.trainer.asm.assistant.mcp.tools;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.trainer.asm.assistant.mcp.ActiveTestCaseProvider;
import com.dalvinia.trainer.asm.assistant.mcp.McpTool;
import com.dalvinia.trainer.playback.fields.HttpRequestFieldFacade;
import com.dalvinia.trainer.playback.fields.NameValueFieldFacade;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * MCP tool to list HTTP request headers with their datasource configuration.
 */
public class ListHeaderDatasourcesTool implements McpTool {

    /**
     * Used only when `testCaseName` is absent or blank.
     */
    private final ActiveTestCaseProvider testCaseProvider;

    public ListHeaderDatasourcesTool(ActiveTestCaseProvider testCaseProvider) {
        this.testCaseProvider = testCaseProvider;
    }

    @Override
    public String getName() {
        return "list_header_datasources";
    }

    @Override
    public String getDescription() {
        // Unlike the field tool, header entries can also report an `auth_token` source, which
        // `execute` counts separately.
        return "List all HTTP request headers for a transaction, showing their current datasource "
            + "configuration (recorded, variable, auth_token, constant, or dataset). Use this to see how "
            + "header values will be populated during playback, especially for Authorization headers "
            + "that need token substitution.";
    }

    @Override
    public JSONObject getInputSchema() {
        try {
            JSONObject schema = new JSONObject();
            schema.put("type", "object");

            JSONObject properties = new JSONObject();

            // pageIndex
            JSONObject pageIndex = new JSONObject();
            pageIndex.put("type", "integer");
            pageIndex.put("description", "1-based page number (1 = first page, matches the UI)");
            pageIndex.put("minimum", 1);
            properties.put("pageIndex", pageIndex);

            // transactionIndex
            JSONObject transactionIndex = new JSONObject();
            transactionIndex.put("type", "integer");
            transactionIndex.put("description", "1-based transaction number within the page (1 = first transaction)");
            transactionIndex.put("minimum", 1);
            properties.put("transactionIndex", transactionIndex);

            JSONObject testCaseNameProp = new JSONObject();
            testCaseNameProp.put("type", "string");
            testCaseNameProp.put("description", "Name of the test case to list headers for. Optional; defaults to the active test case.");
            properties.put("testCaseName", testCaseNameProp);

            schema.put("properties", properties);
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
            // An absent key gives null, which takes the active-test-case branch below.
            String testCaseName = args.optString("testCaseName", null);
            HTTPTestCase testCase;

            // Resolve the test case: explicit name (cross-repository) or active.
            if (testCaseName != null && !testCaseName.trim().isEmpty()) {
                testCase = ListPagesTool.resolveTestCase(testCaseName);
                if (testCase == null) {
                    return errorResult("test_case_not_found",
                        "Test case '" + testCaseName + "' not found in any loaded repository.");
                }
            } else {
                testCase = testCaseProvider.getActiveTestCase();
                if (testCase == null) {
                    return errorResult("no_test_case",
                        "No test case is currently open. Open a test case or pass testCaseName.");
                }
            }

            // A missing or non-numeric index makes `getInt` throw a `JSONException`, which the
            // outer catch rethrows unchecked.
            int pageIndex = args.getInt("pageIndex");
            int transactionIndex = args.getInt("transactionIndex");

            // Get the target page via shared helper.
            WebPage targetPage = McpToolUtils.findPage(testCase, pageIndex);
            // Checking the page first gives a bad page its own `invalid_page_index` code. Without
            // it, the transaction lookup below would report it as a transaction error.
            if (targetPage == null) {
                return errorResult("invalid_page_index",
                    McpToolUtils.invalidPageMessage(pageIndex, testCase.getNumberPages()));
            }

            // Get the transaction via shared helper.
            HttpTransaction txn = McpToolUtils.findTransaction(testCase, pageIndex, transactionIndex);
            // Because the page is already known to be valid here, its composite size gives the
            // caller the real transaction count in the message.
            if (txn == null) {
                return errorResult("invalid_transaction_index",
                    McpToolUtils.invalidTransactionMessage(pageIndex, transactionIndex,
                        targetPage.getCompositeSize()));
            }

            HttpRequest request = txn.getRequest();
            // A transaction with no request has no headers, so it is reported before the facade is
            // built.
            if (request == null) {
                return errorResult("no_request", "Transaction has no request data.");
            }

            HttpRequestFieldFacade requestFacade = new HttpRequestFieldFacade(txn);

            JSONObject result = new JSONObject();
            result.put("success", true);
            result.put("pageIndex", pageIndex);
            result.put("transactionIndex", transactionIndex);
            result.put("method", request.getRequestLine().getMethod());
            // The URL is built using the transaction's `isSecure()` flag.
            result.put("url", request.getFullURL(txn.isSecure()));

            JSONArray headersArray = new JSONArray();
            List<NameValueFieldFacade> headers = McpToolUtils.getHeaders(requestFacade);

            for (int i = 0; i < headers.size(); i++) {
                NameValueFieldFacade header = headers.get(i);
                // Positions are 1-based in the order `getHeaders` returns them.
                JSONObject headerInfo = McpToolUtils.buildHeaderDatasourceJson(header, i + 1);
                headersArray.put(headerInfo);
            }

            result.put("headers", headersArray);
            // `count` is the number of header entries, the same as the length of the `headers`
            // array.
            result.put("count", headersArray.length());

            // Count by source type
            int recordedCount = 0;
            int variableCount = 0;
            int datasetCount = 0;
            int constantCount = 0;
            int authTokenCount = 0;
            for (int i = 0; i < headersArray.length(); i++) {
                JSONObject header = headersArray.getJSONObject(i);
                // A missing `sourceType` counts as recorded. Any value outside these five is
                // counted nowhere, so the five counts can add up to less than `count`.
                String sourceType = header.optString("sourceType", "recorded");
                if ("recorded".equals(sourceType)) recordedCount++;
                else if ("variable".equals(sourceType)) variableCount++;
                else if ("dataset".equals(sourceType)) datasetCount++;
                else if ("constant".equals(sourceType)) constantCount++;
                else if ("auth_token".equals(sourceType)) authTokenCount++;
            }
            result.put("recordedCount", recordedCount);
            result.put("variableCount", variableCount);
            result.put("datasetCount", datasetCount);
            result.put("constantCount", constantCount);
            result.put("authTokenCount", authTokenCount);

            return result;
        } catch (JSONException e) {
            throw new RuntimeException("Failed to create result JSON", e);
        }
    }

    /**
     * JSON errors are swallowed so building the error result cannot throw, though the object may
     * then be incomplete.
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
