/*
 * Builds a nested JSON view of the active load test. Each profile entry is listed as a test case
 * with its weight, and under it each page step with its average duration and completion count.
 * Steps that are PageAnalysisFacade instances also list their transactions' names and URLs. The
 * result is read through the provider's load test context, so a running test and an opened result
 * file take the same path. execute returns an error object instead of throwing when there is no
 * result or no profile entries; the tool takes no arguments.
 */
package com.dalvinia.trainer.asm.assistant.mcp.tools;

import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.PageAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.PageStepAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.ProfileEntryAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.TransactionAnalysisFacade;
import com.dalvinia.trainer.asm.assistant.mcp.ActiveLoadTestResultProvider;
import com.dalvinia.trainer.asm.assistant.mcp.McpTool;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * MCP tool to get the test case -> page -> transaction hierarchy for a load test result.
 * Works with both live running tests and saved .wpt files.
 */
public class GetTestStructureTool implements McpTool {

    /**
     * May be null; execute then reports that no load test is available.
     */
    private final ActiveLoadTestResultProvider resultProvider;

    public GetTestStructureTool(ActiveLoadTestResultProvider resultProvider) {
        this.resultProvider = resultProvider;
    }

    @Override
    public String getName() {
        return "get_test_structure";
    }

    @Override
    public String getDescription() {
        return "Get the test case -> page -> transaction hierarchy for the load test. " +
               "Returns the full structure so you know what test cases, pages, and HTTP transactions exist. " +
               "Use this first to understand the test before drilling into specific pages with get_page_analysis.";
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
            // Get the test result using context (works for both live and open WPT tests)
            ActiveLoadTestResultProvider.LoadTestContext context =
                resultProvider != null ? resultProvider.getActiveLoadTestContext() : null;
            // A null context and a context without a result both lead to the same error reply.
            LoadtestResult testResult = context != null ? context.getResult() : null;

            if (testResult == null) {
                JSONObject error = new JSONObject();
                error.put("error", "No load test available");
                error.put("message", "No load test is currently running and no load test result (.wpt file) is open in the editor");
                return error;
            }

            // Use the analysis facade to get hierarchical analysis
            LoadtestAnalysisFacade analysisFacade = new LoadtestAnalysisFacade(testResult);
            // An empty or null entry list gives an error reply, not a result with an empty
            // testCases array.
            List<ProfileEntryAnalysisFacade> profileEntries = analysisFacade.getProfileEntries();

            if (profileEntries == null || profileEntries.isEmpty()) {
                JSONObject error = new JSONObject();
                error.put("error", "No profile entries found");
                error.put("message", "The load test has no profile entry data");
                return error;
            }

            JSONObject result = new JSONObject();
            result.put("testName", testResult.getName());

            JSONArray testCasesArray = new JSONArray();

            // Iterate through each test case profile entry
            for (ProfileEntryAnalysisFacade profileEntry : profileEntries) {
                JSONObject tcJson = new JSONObject();
                tcJson.put("name", profileEntry.getName());
                // The weight comes from the underlying profile entry, not from the analysis
                // facade.
                int weight = profileEntry.getProfileEntry().getWeight();
                tcJson.put("weight", weight);

                JSONArray pagesArray = new JSONArray();
                List<PageStepAnalysisFacade> pages = profileEntry.getPages();

                for (PageStepAnalysisFacade pageStep : pages) {
                    long completions = pageStep.getCompletionsValue();
                    pageStep.getFailuresValue();

                    JSONObject pageJson = new JSONObject();
                    pageJson.put("pageName", pageStep.getName());
                    pageJson.put("avgDurationMs", pageStep.getAverageDurationValue());
                    pageJson.put("completions", completions);

                    // If the page has transactions, include them
                    if (pageStep instanceof PageAnalysisFacade) {
                        PageAnalysisFacade pageAnalysis = (PageAnalysisFacade) pageStep;
                        List<TransactionAnalysisFacade> transactions = pageAnalysis.getTransactions();
                        JSONArray txnArray = new JSONArray();
                        for (TransactionAnalysisFacade txn : transactions) {
                            JSONObject txnJson = new JSONObject();
                            txnJson.put("name", txn.getName());
                            txnJson.put("url", txn.getUrl());
                            txnArray.put(txnJson);
                        }
                        pageJson.put("transactions", txnArray);
                    }

                    pagesArray.put(pageJson);
                }

                tcJson.put("pages", pagesArray);
                testCasesArray.put(tcJson);
            }

            result.put("testCases", testCasesArray);
            return result;

        } catch (JSONException e) {
            // Only JSON building errors are wrapped; failures inside the analysis facades pass
            // through the declared throws clause.
            throw new RuntimeException("Failed to create result JSON", e);
        }
    }
}
