/*
 * Implements the delete_extractor tool. Execute resolves the active test case and follows a
 * 1-based page number to a transaction, then to one extractor in that transaction's list. It
 * removes that extractor and bumps the test case's verification state. A missing test case, page,
 * transaction or extractor returns a JSON object with success=false, an error code and a message
 * instead of throwing. Only the extractor index is converted to 0-based here; the page and
 * transaction numbers go to McpToolUtils unchanged.
 */
package com.dalvinia.trainer.asm.assistant.mcp.tools;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.extractor.HttpExtractor;
import com.dalvinia.net.http.extractor.HttpExtractorList;
import com.dalvinia.trainer.asm.assistant.mcp.ActiveTestCaseProvider;
import com.dalvinia.trainer.asm.assistant.mcp.McpTool;
import com.dalvinia.trainer.asm.assistant.mcp.VerificationState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * MCP tool that deletes an extractor from a transaction by index.
 */
public class DeleteExtractorTool implements McpTool {

    /**
     * Supplies whichever test case is open at the moment execute runs; the tool keeps no test case
     * of its own between calls.
     */
    private final ActiveTestCaseProvider testCaseProvider;

    public DeleteExtractorTool(ActiveTestCaseProvider testCaseProvider) {
        this.testCaseProvider = testCaseProvider;
    }

    @Override
    public String getName() {
        return "delete_extractor";
    }

    @Override
    public String getDescription() {
        // The index is a position in the transaction's extractor list, which is why callers are
        // sent to list_extractors to read it first.
        return "Delete an extractor from a transaction by its index. " +
               "Use list_extractors first to find the index of the extractor you want to delete.";
    }

    @Override
    public JSONObject getInputSchema() {
        // Declares all three indices as required integers with minimum 1, but execute still
        // range-checks the extractor index against the real list size.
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

            JSONObject extractorIndex = new JSONObject();
            extractorIndex.put("type", "integer");
            extractorIndex.put("description", "1-based extractor index (from list_extractors)");
            extractorIndex.put("minimum", 1);
            properties.put("extractorIndex", extractorIndex);

            schema.put("properties", properties);

            JSONArray required = new JSONArray();
            required.put("pageIndex");
            required.put("transactionIndex");
            required.put("extractorIndex");
            schema.put("required", required);

            return schema;
        } catch (JSONException e) {
            throw new RuntimeException("Failed to create input schema", e);
        }
    }

    @Override
    public JSONObject execute(JSONObject input) throws Exception {
        try {
            HTTPTestCase testCase = testCaseProvider.getActiveTestCase();
            if (testCase == null) {
                return errorResult("no_test_case",
                    "No test case is currently open. Please open a test case first.");
            }

            // getInt throws JSONException when a key is missing or not numeric, and the catch
            // below turns that into a RuntimeException rather than an error result.
            int pageIndex = input.getInt("pageIndex");
            int transactionIndex = input.getInt("transactionIndex");
            int extractorIndex = input.getInt("extractorIndex");

            // Convert 1-based to 0-based
            int extractorIndex0Based = extractorIndex - 1;

            // Find the page
            WebPage targetPage = McpToolUtils.findPage(testCase, pageIndex);
            // The page lookup receives the 1-based number as given; a null result is reported as
            // invalid_page_index together with the page count.
            if (targetPage == null) {
                return errorResult("invalid_page_index",
                    McpToolUtils.invalidPageMessage(pageIndex, testCase.getNumberPages()));
            }

            // Find the transaction
            HttpTransaction txn = McpToolUtils.findTransaction(testCase, pageIndex, transactionIndex);
            // The transaction lookup is given the page number again rather than targetPage, which
            // here only supplies its composite size for the message.
            if (txn == null) {
                return errorResult("invalid_transaction_index",
                    McpToolUtils.invalidTransactionMessage(pageIndex, transactionIndex, targetPage.getCompositeSize()));
            }

            // Get extractors and validate index
            HttpExtractorList extractorList = txn.getExtractors();
            // Example: with 3 extractors, extractorIndex 4 becomes 3, which is not below 3, so it
            // is rejected with range 1-3; extractorIndex 0 becomes -1 and fails the first test.
            if (extractorIndex0Based < 0 || extractorIndex0Based >= extractorList.size()) {
                return errorResult("invalid_extractor_index",
                    String.format("Extractor %d not found. Transaction has %d extractors (valid range: 1-%d).",
                        extractorIndex, extractorList.size(), extractorList.size()));
            }

            // Get the extractor details before deletion
            HttpExtractor extractor = extractorList.get(extractorIndex0Based);
            // The name and description are read before removal because the response echoes them
            // once the extractor is no longer in the list.
            String variableName = extractor.getVariableName();
            String description = extractor.getDescription().toString();

            // Remove the extractor
            extractorList.removeExtractor(extractorIndex0Based);

            // Record the modification in the test case's verification state
            VerificationState.forTestCase(testCase).bump();

            // Build success response
            JSONObject result = new JSONObject();
            result.put("success", true);
            result.put("message", String.format("Deleted extractor for variable '%s'", variableName));
            result.put("pageIndex", pageIndex);
            result.put("transactionIndex", transactionIndex);
            result.put("deletedExtractorIndex", extractorIndex);
            result.put("deletedVariableName", variableName);
            result.put("deletedDescription", description);
            // Read after removal, so this is one less than the size checked during validation.
            result.put("remainingExtractorCount", extractorList.size());

            return result;

        } catch (JSONException e) {
            throw new RuntimeException("Failed to create result JSON", e);
        }
    }

    /**
     * Builds the structured failure reply; a JSONException is swallowed, so the caller gets
     * whatever fields were set before it.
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
