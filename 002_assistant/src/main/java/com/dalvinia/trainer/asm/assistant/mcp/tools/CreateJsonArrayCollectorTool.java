/*
 * Exposes an MCP tool that attaches a JSON array collector extractor to one HTTP transaction of
 * the active test case. getInputSchema describes the accepted arguments. execute reads them, turns
 * blank optional paths into null, and checks the base name and extraction source. It then resolves
 * the 1-based page and transaction through McpToolUtils and adds a new JsonArrayCollectorExtractor
 * to that transaction's extractor list. Rejected input comes back from errorResult as an object
 * with success false, an error code and a message, while a JSONException escapes as a
 * RuntimeException.
 */
package com.dalvinia.trainer.asm.assistant.mcp.tools;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.extractor.HttpExtractorList;
import com.dalvinia.net.http.extractor.HttpMessageFilter;
import com.dalvinia.net.http.extractor.HttpMessageFilters;
import com.dalvinia.net.http.extractor.JsonArrayCollectorExtractor;
import com.dalvinia.trainer.asm.assistant.mcp.ActiveTestCaseProvider;
import com.dalvinia.trainer.asm.assistant.mcp.McpTool;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * MCP tool for creating JSON array collector extractors that store:
 * - Array elements as numbered variables (varName_0, varName_1, ..., varName_N)
 * - A count variable (varName_count) with the total number of elements found
 * The extractor navigates to a JSON array at the specified path in the
 * selected part of the response and extracts a value from each element.
 */
public class CreateJsonArrayCollectorTool implements McpTool {
    
    /**
     * Queried on every execute call, so the tool works on whichever test case is active at that
     * moment, not the one active at construction.
     */
    private final ActiveTestCaseProvider testCaseProvider;
    
    /**
     * Creates a new CreateJsonArrayCollectorTool.
     *
     * @param testCaseProvider Provider for accessing the active test case
     */
    public CreateJsonArrayCollectorTool(ActiveTestCaseProvider testCaseProvider) {
        this.testCaseProvider = testCaseProvider;
    }
    
    @Override
    public String getName() {
        return "create_json_array_collector";
    }
    
    @Override
    public String getDescription() {
        // The naming pattern promised here (baseName_0 … baseName_N plus baseName_count) matches
        // the variablePattern and countVariable strings that execute reports back.
        return "Create a JSON array collector extractor that parses a JSON array response and extracts a value from each element into numbered variables (baseName_0, baseName_1, ..., baseName_N) plus a baseName_count variable. Use this when a response contains a JSON array with a variable number of elements and you need to capture values from each element for use in subsequent requests. Supports nested arrays via jsonArrayPath and nested fields via jsonFieldPath.";
    }
    
    @Override
    public JSONObject getInputSchema() {
        // Only pageIndex, transactionIndex and variableBaseName are listed as required. The
        // minimum and minLength constraints are not rechecked in execute: out-of-range indexes are
        // caught only by the null results of the McpToolUtils lookups.
        try {
            JSONObject schema = new JSONObject();
            schema.put("type", "object");
            
            JSONObject properties = new JSONObject();
            
            // pageIndex parameter (1-based)
            JSONObject pageIndex = new JSONObject();
            pageIndex.put("type", "integer");
            pageIndex.put("description", "1-based page number where the extractor should be added (1 = first page)");
            pageIndex.put("minimum", 1);
            properties.put("pageIndex", pageIndex);
            
            // transactionIndex parameter (1-based)
            JSONObject transactionIndex = new JSONObject();
            transactionIndex.put("type", "integer");
            transactionIndex.put("description", "1-based transaction number within the page (1 = first transaction)");
            transactionIndex.put("minimum", 1);
            properties.put("transactionIndex", transactionIndex);
            
            // variableBaseName parameter
            JSONObject variableBaseName = new JSONObject();
            variableBaseName.put("type", "string");
            variableBaseName.put("description", "Base name for the numbered variables. Variables will be stored as baseName_0, baseName_1, ..., baseName_N, plus baseName_count.");
            // minLength 1 still admits "  ", which execute trims to empty and rejects itself.
            variableBaseName.put("minLength", 1);
            properties.put("variableBaseName", variableBaseName);
            
            // jsonArrayPath parameter
            JSONObject jsonArrayPath = new JSONObject();
            jsonArrayPath.put("type", "string");
            jsonArrayPath.put("description", "Dot-notation path to the JSON array within the response. For example, 'data.disclosures' or 'response.results.items'. Omit ONLY when the response body IS a JSON array at the root (body starts with '['). If the array is nested inside any object, supply the full path. Common mistake: pointing at the object whose property holds the array — set jsonArrayPath to that property name (e.g., for '{\"items\": [...]}', pass 'items').");
            properties.put("jsonArrayPath", jsonArrayPath);
            
            // jsonFieldPath parameter
            JSONObject jsonFieldPath = new JSONObject();
            jsonFieldPath.put("type", "string");
            jsonFieldPath.put("description", "Dot-notation path to the value to extract from each array element. For example, 'id' or 'payLoad.accountId'. Omit to extract the element value directly (for simple value arrays).");
            properties.put("jsonFieldPath", jsonFieldPath);
            
            // extractionSource parameter
            JSONObject extractionSource = new JSONObject();
            extractionSource.put("type", "string");
            extractionSource.put("description", "Where to extract from: 'body' (default), 'headers', or 'all'.");
            // These three values must stay in step with the switch cases in execute, or an
            // advertised source would be rejected there as invalid.
            JSONArray sourceEnum = new JSONArray();
            sourceEnum.put("body");
            sourceEnum.put("headers");
            sourceEnum.put("all");
            extractionSource.put("enum", sourceEnum);
            properties.put("extractionSource", extractionSource);
            
            schema.put("properties", properties);
            
            // Required parameters
            JSONArray required = new JSONArray();
            required.put("pageIndex");
            required.put("transactionIndex");
            required.put("variableBaseName");
            schema.put("required", required);
            
            return schema;
            
        } catch (JSONException e) {
            // Wrapping lets getInputSchema declare no checked exception; with these literal keys
            // and values the put calls are not expected to fail.
            throw new RuntimeException("Failed to create input schema", e);
        }
    }
    
    @Override
    public JSONObject execute(JSONObject args) throws Exception {
        try {
            // Check if a test case is available
            HTTPTestCase testCase = testCaseProvider.getActiveTestCase();
            // A missing test case is reported as an error result rather than thrown, so the caller
            // can tell the user to open one.
            if (testCase == null) {
                return errorResult("no_test_case", "No test case is currently open. Please open a test case first.");
            }
            
            // Get parameters
            int pageIndex = args.getInt("pageIndex");
            int transactionIndex = args.getInt("transactionIndex");
            String variableBaseName = args.getString("variableBaseName").trim();
            String jsonArrayPath = args.optString("jsonArrayPath", null);
            String jsonFieldPath = args.optString("jsonFieldPath", null);
            String extractionSourceStr = args.optString("extractionSource", "body");
            
            // A blank path is treated the same as an omitted one and is also left out of the
            // result. A non-blank path is passed on untrimmed, exactly as given.
            if (jsonArrayPath != null && jsonArrayPath.trim().isEmpty()) {
                jsonArrayPath = null;
            }
            if (jsonFieldPath != null && jsonFieldPath.trim().isEmpty()) {
                jsonFieldPath = null;
            }
            
            // Validate variable base name
            if (variableBaseName.isEmpty()) {
                return errorResult("empty_variable_base_name", "Variable base name cannot be empty.");
            }

            // The check is case-sensitive: "items_count" is rejected but "items_COUNT" passes.
            if (variableBaseName.endsWith("_count")) {
                return errorResult("invalid_variable_base_name", "Variable base name cannot end with '_count' — this suffix is reserved for the count variable.");
            }
            
            // Parse extraction source
            HttpMessageFilter extractionSource;
            // Lowercasing accepts "Body" or "ALL" even though the schema enum lists only lowercase
            // values. The error message echoes the caller's original spelling.
            switch (extractionSourceStr.toLowerCase()) {
                case "body":
                    extractionSource = HttpMessageFilters.CONTENT;
                    break;
                case "headers":
                    extractionSource = HttpMessageFilters.HEADERS;
                    break;
                case "all":
                    extractionSource = HttpMessageFilters.EVERYTHING;
                    break;
                default:
                    return errorResult("invalid_extraction_source",
                        "Invalid extraction source '" + extractionSourceStr + "'. Use 'body', 'headers', or 'all'.");
            }
            
            // Find the page
            WebPage targetPage = McpToolUtils.findPage(testCase, pageIndex);
            if (targetPage == null) {
                return errorResult("invalid_page_index",
                    McpToolUtils.invalidPageMessage(pageIndex, testCase.getNumberPages()));
            }
            
            // Find the transaction
            HttpTransaction txn = McpToolUtils.findTransaction(testCase, pageIndex, transactionIndex);
            if (txn == null) {
                return errorResult("invalid_transaction_index",
                    McpToolUtils.invalidTransactionMessage(pageIndex, transactionIndex, targetPage.getCompositeSize()));
            }
            
            // Create the extractor
            JsonArrayCollectorExtractor extractor = new JsonArrayCollectorExtractor(
                variableBaseName, jsonArrayPath, jsonFieldPath, extractionSource);
            
            // Add extractor to transaction
            HttpExtractorList extractorList = txn.getExtractors();
            // Nothing checks for an existing collector with the same base name, so repeating the
            // call adds another extractor to the same transaction.
            extractorList.addExtractor(extractor);
            
            // Build the result
            JSONObject result = new JSONObject();
            result.put("success", true);
            result.put("message", String.format("Created JSON array collector for variable '%s'", variableBaseName));
            result.put("pageIndex", pageIndex);
            result.put("transactionIndex", transactionIndex);
            result.put("variableBaseName", variableBaseName);
            if (jsonArrayPath != null) {
                result.put("jsonArrayPath", jsonArrayPath);
            }
            if (jsonFieldPath != null) {
                result.put("jsonFieldPath", jsonFieldPath);
            }
            // This is a display string for the caller, built from the trimmed base name; the
            // extractor never reads it.
            result.put("variablePattern", variableBaseName + "_0, " + variableBaseName + "_1, ..., " + variableBaseName + "_N");
            result.put("countVariable", variableBaseName + "_count");
            // Reports the list size after the add, e.g. 3 when the transaction already had two
            // extractors and the new one was appended.
            result.put("extractorIndex", extractorList.size());
            
            return result;
            
        } catch (JSONException e) {
            // Also reached when a required argument is missing, since getInt and getString throw
            // JSONException.
            throw new RuntimeException("Failed to create result JSON", e);
        }
    }
    
    /**
     * Creates an error result JSON object.
     *
     * @param error Error code
     * @param message Error message
     * @return JSON object with error details
     */
    private JSONObject errorResult(String error, String message) {
        // The keys are fixed and the values are strings, so the exception is swallowed and the
        // object is returned even if a put were to fail.
        JSONObject result = new JSONObject();
        try {
            result.put("success", false);
            result.put("error", error);
            result.put("message", message);
        } catch (JSONException e) {
            // Should not happen with these values
        }
        return result;
    }
}
