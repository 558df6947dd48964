/*
 * Lists the extractors on a test case as JSON, choosing the test case by name through
 * ListPagesTool.resolveTestCase or else taking the injected provider's active test case. execute
 * checks the optional pageIndex and transactionIndex arguments, then dispatches to one of three
 * builders: one transaction, every transaction on one page, or every page of the test case. Each
 * builder turns extractors into entries via McpToolUtils.buildExtractorJson with a 1-based
 * position within their transaction. Lookup and argument failures come back as a success=false
 * object with an error code and message rather than as an exception.
 */
package com.dalvinia.trainer.asm.assistant.mcp.tools;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.extractor.HttpExtractorList;
import com.dalvinia.trainer.asm.assistant.mcp.ActiveTestCaseProvider;
import com.dalvinia.trainer.asm.assistant.mcp.McpTool;

import java.util.Enumeration;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tool to list extractors configured on a test case (the named one, or the active one).
 *
 * <p>Scope is selected by which parameters are supplied:</p>
 * <ul>
 *   <li>Neither {@code pageIndex} nor {@code transactionIndex}: all extractors across the entire test case.</li>
 *   <li>{@code pageIndex} only: all extractors for every transaction on that page.</li>
 *   <li>Both {@code pageIndex} and {@code transactionIndex}: extractors for the specific transaction.</li>
 * </ul>
 */
public class ListExtractorsTool implements McpTool {

    /**
     * Asked for the active test case on each execute call that has no usable testCaseName, so the
     * result follows whatever test case is open at that moment.
     */
    private final ActiveTestCaseProvider testCaseProvider;

    /**
     * Create a new ListExtractorsTool.
     *
     * @param testCaseProvider the provider of the active test case
     */
    public ListExtractorsTool(ActiveTestCaseProvider testCaseProvider) {
        this.testCaseProvider = testCaseProvider;
    }

    @Override
    public String getName() {
        return "list_extractors";
    }

    @Override
    public String getDescription() {
        return "List all extractors configured on a test case. When pageIndex and transactionIndex are both provided, returns extractors for that specific transaction. When only pageIndex is provided, returns all extractors for that page. When neither is provided, returns all extractors across the entire test case. Use this to see what values are already being captured from responses before creating new extractors.";
    }

    @Override
    public JSONObject getInputSchema() {
        try {
            JSONObject schema = new JSONObject();
            schema.put("type", "object");

            JSONObject properties = new JSONObject();

            JSONObject testCaseName = new JSONObject();
            testCaseName.put("type", "string");
            testCaseName.put("description", "Name of the test case to inspect. Optional; defaults to the active test case.");
            properties.put("testCaseName", testCaseName);

            JSONObject pageIndex = new JSONObject();
            pageIndex.put("type", "integer");
            pageIndex.put("description", "1-based page number (1 = first page). Omit to return extractors from all pages.");
            pageIndex.put("minimum", 1);
            properties.put("pageIndex", pageIndex);

            JSONObject transactionIndex = new JSONObject();
            transactionIndex.put("type", "integer");
            transactionIndex.put("description", "1-based transaction number within the page (1 = first transaction). Omit to return extractors from all transactions. Only valid when pageIndex is also provided.");
            transactionIndex.put("minimum", 1);
            properties.put("transactionIndex", transactionIndex);

            schema.put("properties", properties);

            return schema;

        } catch (JSONException e) {
            throw new RuntimeException("Failed to create input schema", e);
        }
    }

    @Override
    public JSONObject execute(JSONObject arguments) throws Exception {
        try {
            // Resolve test case: by name if supplied, otherwise the active test case.
            String testCaseNameArg = arguments.optString("testCaseName", null);
            HTTPTestCase testCase;
            if (testCaseNameArg != null && !testCaseNameArg.trim().isEmpty()) {
                testCase = ListPagesTool.resolveTestCase(testCaseNameArg);
                if (testCase == null) {
                    return errorResult("test_case_not_found",
                        "Test case '" + testCaseNameArg + "' not found in any loaded repository.");
                }
            } else {
                testCase = testCaseProvider.getActiveTestCase();
                if (testCase == null) {
                    return errorResult("no_test_case",
                        "No test case is currently open. Please open a test case first.");
                }
            }

            // Only the presence of the keys is checked here; the values are read later with
            // getInt, so a non-numeric index makes getInt throw a JSONException, which the catch
            // below rethrows as a RuntimeException.
            boolean hasPage = arguments.has("pageIndex");
            boolean hasTxn  = arguments.has("transactionIndex");

            // Transaction numbers only mean something within a page, so a transaction index
            // without a page is rejected before any lookup.
            if (hasTxn && !hasPage) {
                return errorResult("invalid_parameters",
                    "transactionIndex requires pageIndex to be specified.");
            }

            // Both indexes are passed on unchanged as the caller's 1-based numbers; the helpers
            // hand them to McpToolUtils for the lookups.
            if (hasPage && hasTxn) {
                return executeSingleTransaction(testCase,
                    arguments.getInt("pageIndex"),
                    arguments.getInt("transactionIndex"));
            } else if (hasPage) {
                return executePageTransactions(testCase, arguments.getInt("pageIndex"));
            } else {
                return executeAllTransactions(testCase);
            }

        } catch (JSONException e) {
            throw new RuntimeException("Failed to create result JSON", e);
        }
    }

    private JSONObject executeSingleTransaction(HTTPTestCase testCase,
                                                int pageIndex,
                                                int transactionIndex) throws JSONException {
        // The page is resolved first so that a bad page gives invalid_page_index with the test
        // case's page count, while a bad transaction on a valid page gives
        // invalid_transaction_index with that page's composite size.
        WebPage targetPage = McpToolUtils.findPage(testCase, pageIndex);
        if (targetPage == null) {
            return errorResult("invalid_page_index",
                McpToolUtils.invalidPageMessage(pageIndex, testCase.getNumberPages()));
        }

        HttpTransaction txn = McpToolUtils.findTransaction(testCase, pageIndex, transactionIndex);
        if (txn == null) {
            return errorResult("invalid_transaction_index",
                McpToolUtils.invalidTransactionMessage(pageIndex, transactionIndex,
                    targetPage.getCompositeSize()));
        }

        HttpExtractorList extractorList = txn.getExtractors();

        JSONObject result = new JSONObject();
        result.put("success", true);
        result.put("pageIndex", pageIndex);
        result.put("transactionIndex", transactionIndex);
        // count is the extractor list's size and entries are numbered i + 1, so a transaction with
        // three extractors gives count 3 and entries numbered 1, 2 and 3.
        result.put("count", extractorList.size());

        JSONArray extractorsArray = new JSONArray();
        for (int i = 0; i < extractorList.size(); i++) {
            extractorsArray.put(McpToolUtils.buildExtractorJson(i + 1, extractorList.get(i)));
        }
        result.put("extractors", extractorsArray);
        return result;
    }

    private JSONObject executePageTransactions(HTTPTestCase testCase, int pageIndex) throws JSONException {
        WebPage targetPage = McpToolUtils.findPage(testCase, pageIndex);
        if (targetPage == null) {
            return errorResult("invalid_page_index",
                McpToolUtils.invalidPageMessage(pageIndex, testCase.getNumberPages()));
        }

        JSONArray extractorsArray = new JSONArray();
        // Unlike the single-transaction form, each entry here also carries its page and 1-based
        // transaction number, because entries from several transactions share one array; extractor
        // numbers restart at 1 for each transaction.
        List<HttpTransaction> transactions = targetPage.getTransactions();
        for (int txnIdx = 0; txnIdx < transactions.size(); txnIdx++) {
            HttpTransaction txn = transactions.get(txnIdx);
            HttpExtractorList extractorList = txn.getExtractors();
            for (int i = 0; i < extractorList.size(); i++) {
                JSONObject entry = McpToolUtils.buildExtractorJson(i + 1, extractorList.get(i));
                entry.put("pageIndex", pageIndex);
                entry.put("transactionIndex", txnIdx + 1);
                extractorsArray.put(entry);
            }
        }

        JSONObject result = new JSONObject();
        result.put("success", true);
        result.put("pageIndex", pageIndex);
        // count is the length of the flattened array: two transactions holding 2 and 1 extractors
        // give count 3, and a page with no extractors still succeeds with count 0 and an empty
        // array.
        result.put("count", extractorsArray.length());
        result.put("extractors", extractorsArray);
        return result;
    }

    private JSONObject executeAllTransactions(HTTPTestCase testCase) throws JSONException {
        JSONArray extractorsArray = new JSONArray();
        // Pages are numbered 1-based in the order the enumeration returns them, and each entry
        // records that number together with its transaction's 1-based position.
        Enumeration<WebPage> pages = testCase.getChildren();
        int pageIdx = 1;
        while (pages.hasMoreElements()) {
            WebPage page = pages.nextElement();
            List<HttpTransaction> transactions = page.getTransactions();
            for (int txnIdx = 0; txnIdx < transactions.size(); txnIdx++) {
                HttpTransaction txn = transactions.get(txnIdx);
                HttpExtractorList extractorList = txn.getExtractors();
                for (int i = 0; i < extractorList.size(); i++) {
                    JSONObject entry = McpToolUtils.buildExtractorJson(i + 1, extractorList.get(i));
                    entry.put("pageIndex", pageIdx);
                    entry.put("transactionIndex", txnIdx + 1);
                    extractorsArray.put(entry);
                }
            }
            // Incremented after every page, including pages with no transactions or no extractors,
            // so a page's number depends only on its place in the enumeration and not on which
            // earlier pages held extractors.
            pageIdx++;
        }

        JSONObject result = new JSONObject();
        result.put("success", true);
        // Only the whole-test-case form reports the test case name; the two narrower forms report
        // the page index instead.
        result.put("testCaseName", testCase.getName());
        result.put("count", extractorsArray.length());
        result.put("extractors", extractorsArray);
        return result;
    }

    /**
     * Builds the failure shape shared by execute and both index-checking helpers: success false, a
     * machine-readable error code and a human-readable message. A JSONException here is swallowed,
     * so the method always returns an object holding whatever fields were set.
     */
    private JSONObject errorResult(String error, String message) {
        JSONObject result = new JSONObject();
        try {
            result.put("success", false);
            result.put("error", error);
            result.put("message", message);
        } catch (JSONException e) { /* not expected for plain string puts */ }
        return result;
    }
}
