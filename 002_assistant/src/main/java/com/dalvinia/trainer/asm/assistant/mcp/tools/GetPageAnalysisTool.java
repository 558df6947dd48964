/*
 * Finds one page in the active load test result by case-insensitive substring match on test case
 * and page name, then returns its summary metrics, a per-user-level breakdown and its HTTP
 * transactions as JSON. execute reads both filters and gets the result through the shared
 * provider. It wraps the result in a LoadtestAnalysisFacade and walks the profile entries and
 * their pages until the first match. When there is no result or no match, it returns an error
 * object instead of throwing. The helpers getMetricLong and getMetricDouble turn raw sample values
 * into numbers and fall back to zero.
 */
package com.dalvinia.trainer.asm.assistant.mcp.tools;

import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.PageAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.PageStepAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.ProfileEntryAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.TransactionAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.UserLevel;
import com.dalvinia.trainer.asm.assistant.mcp.ActiveLoadTestResultProvider;
import com.dalvinia.trainer.asm.assistant.mcp.McpTool;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Deep drill-down for a specific page within a test case.
 * Returns per-user-level performance breakdown, HTTP transactions,
 * and summary metrics from the loadtest result model.
 */
public class GetPageAnalysisTool implements McpTool {

    /**
     * May be null; execute treats a null provider the same as having no load test available.
     */
    private final ActiveLoadTestResultProvider resultProvider;

    public GetPageAnalysisTool(ActiveLoadTestResultProvider resultProvider) {
        this.resultProvider = resultProvider;
    }

    @Override
    public String getName() {
        return "get_page_analysis";
    }

    @Override
    public String getDescription() {
        // The text names get_test_structure, another tool, so clients know where to find valid
        // names before calling this one.
        return "Deep drill-down for a specific page within a test case. " +
                "Returns per-user-level performance breakdown (how duration changes as load increases), " +
                "HTTP transactions within the page, and a summary. " +
                "Use get_test_structure first to discover available testcase and page names.";
    }

    @Override
    public JSONObject getInputSchema() {
        try {
            JSONObject schema = new JSONObject();
            schema.put("type", "object");

            JSONObject properties = new JSONObject();

            JSONObject testcaseProp = new JSONObject();
            testcaseProp.put("type", "string");
            testcaseProp.put("description", "Test case name (case-insensitive substring match). Use get_test_structure to find exact names.");
            properties.put("testcase", testcaseProp);

            JSONObject pageNameProp = new JSONObject();
            pageNameProp.put("type", "string");
            pageNameProp.put("description", "Page name (case-insensitive substring match). Use get_test_structure to find exact names.");
            properties.put("pageName", pageNameProp);

            schema.put("properties", properties);

            JSONArray required = new JSONArray();
            required.put("testcase");
            required.put("pageName");
            schema.put("required", required);

            return schema;
        } catch (JSONException e) {
            // A JSONException is checked, so it is wrapped in an unchecked exception to fit the
            // getInputSchema signature.
            throw new RuntimeException("Failed to create input schema", e);
        }
    }

    @Override
    public JSONObject execute(JSONObject args) throws Exception {
        try {
            // If either argument is missing, getString throws JSONException; the outer catch turns
            // it into a RuntimeException, not an error object.
            String testcaseFilter = args.getString("testcase");
            String pageNameFilter = args.getString("pageName");

            // Get load test result from shared infrastructure
            ActiveLoadTestResultProvider.LoadTestContext context = resultProvider != null ? resultProvider.getActiveLoadTestContext() : null;
            // Either a null provider or a null context leaves testResult null, so both cases reach
            // the same error below.
            LoadtestResult testResult = context != null ? context.getResult() : null;

            if (testResult == null) {
                JSONObject error = new JSONObject();
                error.put("error", "No load test available");
                error.put("message", "No load test is currently running and no load test result (.wpt file) is open in the editor");
                return error;
            }

            LoadtestAnalysisFacade analysis = new LoadtestAnalysisFacade(testResult);

            // Find the matching page across all profile entries
            PageAnalysisFacade matchedPage = null;
            String matchedTestcase = null;

            // The first match wins, so the order of profile entries and pages decides the result.
            // For example, the page filter "log" matches both "Login" and "Logout", and whichever
            // comes first is returned. An empty filter matches every name, because contains("") is
            // true.
            for (ProfileEntryAnalysisFacade entry : analysis.getProfileEntries()) {
                if (!entry.getName().toLowerCase().contains(testcaseFilter.toLowerCase())) {
                    continue;
                }
                for (PageStepAnalysisFacade pageStep : entry.getPages()) {
                    // Steps that are not PageAnalysisFacade instances are skipped even when their
                    // name matches, so the cast below cannot fail.
                    if (pageStep instanceof PageAnalysisFacade && pageStep.getName().toLowerCase().contains(pageNameFilter.toLowerCase())) {
                        matchedPage = (PageAnalysisFacade) pageStep;
                        matchedTestcase = entry.getName();
                        break;
                    }
                }
                // Leaves the outer loop too, so a later profile entry cannot replace the first
                // match.
                if (matchedPage != null) {
                    break;
                }
            }

            if (matchedPage == null) {
                JSONObject error = new JSONObject();
                error.put("error", "Page not found");
                error.put("message", "No page matching '" + pageNameFilter + "' in testcase matching '" + testcaseFilter +
                        "'. Use get_test_structure to discover available names.");
                return error;
            }

            // Build result
            JSONObject result = new JSONObject();
            result.put("testcase", matchedTestcase);
            result.put("pageName", matchedPage.getName());

            // Summary
            JSONObject summary = new JSONObject();
            summary.put("avgDurationMs", matchedPage.getAverageDurationValue());
            // Rounds to the nearest 10 ms and expresses the value in seconds with two decimals.
            // For example, 1234 ms gives 123.4, which rounds to 123 and becomes 1.23.
            summary.put("avgDurationSec", Math.round(matchedPage.getAverageDurationValue() / 10.0) / 100.0);
            summary.put("minDurationMs", matchedPage.getMinimumDurationValue());
            summary.put("maxDurationMs", matchedPage.getPeakMaxDurationValue());
            summary.put("totalCompletions", matchedPage.getCompletionsValue());
            summary.put("totalFailures", matchedPage.getFailuresValue());
            // Scales by 100 and keeps two decimals. For example, 0.12345 gives 1234.5, which
            // Math.round turns into 1235, so the value is 12.35.
            summary.put("failureRate", Math.round(matchedPage.getFailureRateValue() * 10000.0) / 100.0);
            result.put("summary", summary);

            // User level metrics - iterate samples from getUserLevelMetricSet
            JSONArray userLevelArray = new JSONArray();
            // Any exception in this block is swallowed. Rows already added stay in the array, so
            // userLevelMetrics may be empty or partial but is always present.
            try {
                IMetricSet ulSet = matchedPage.getUserLevelMetricSet();
                MetricSetDefinition ulDef = matchedPage.getUserLevelMetricSetDefinition();
                if (ulSet != null && ulDef != null) {
                    // Find metric indexes, preferring the page duration metric for the average
                    int avgDurIdx = ulDef.findDefinitionIndex(PredefinedMetricDefinition.AVG_PAGE_DUR);
                    // Falls back to the generic average duration when the set has no page-specific
                    // one.
                    if (avgDurIdx < 0) {
                        avgDurIdx = ulDef.findDefinitionIndex(PredefinedMetricDefinition.AVG_DUR);
                    }
                    int minDurIdx = ulDef.findDefinitionIndex(PredefinedMetricDefinition.MIN_DUR);
                    int maxDurIdx = ulDef.findDefinitionIndex(PredefinedMetricDefinition.MAX_DUR);
                    int successesIdx = ulDef.findDefinitionIndex(PredefinedMetricDefinition.SUCCESSES);
                    int failuresIdx = ulDef.findDefinitionIndex(PredefinedMetricDefinition.FAILURES);
                    int failureRateIdx = ulDef.findDefinitionIndex(PredefinedMetricDefinition.PAGE_FAILURE_RATE);
                    int userLevelIdx = ulDef.findDefinitionIndex(PredefinedMetricDefinition.USER_LEVEL);

                    // Each sample becomes one row. The user level may be stored either as a
                    // UserLevel or as a plain Number.
                    for (ISample sample : ulSet.getSampleList()) {
                        // Without a user-level column, ulObj is null for every sample, every
                        // sample is skipped, and the array stays empty.
                        Object ulObj = userLevelIdx >= 0 ? sample.getMetric(userLevelIdx) : null;
                        int users;
                        if (ulObj instanceof UserLevel) {
                            users = ((UserLevel) ulObj).getValue().intValue();
                        } else if (ulObj instanceof Number) {
                            users = ((Number) ulObj).intValue();
                        } else {
                            // Samples whose user level is neither type carry no load figure to key
                            // the row on, so they are dropped.
                            continue;
                        }

                        JSONObject ulJson = new JSONObject();
                        ulJson.put("userLevel", users);

                        // Each metric is optional: its key is left out of the row when the
                        // definition has no such column, rather than being written as zero.
                        if (avgDurIdx >= 0) {
                            // A non-numeric or null cell reads as 0, so the row still gets a
                            // value.
                            long avgDur = getMetricLong(sample, avgDurIdx);
                            ulJson.put("avgDurationMs", avgDur);
                            ulJson.put("avgDurationSec", Math.round(avgDur / 10.0) / 100.0);
                        }
                        if (minDurIdx >= 0) {
                            ulJson.put("minDurationMs", getMetricLong(sample, minDurIdx));
                        }
                        if (maxDurIdx >= 0) {
                            ulJson.put("maxDurationMs", getMetricLong(sample, maxDurIdx));
                        }
                        if (successesIdx >= 0) {
                            ulJson.put("successes", getMetricLong(sample, successesIdx));
                        }
                        if (failuresIdx >= 0) {
                            ulJson.put("failures", getMetricLong(sample, failuresIdx));
                        }
                        if (failureRateIdx >= 0) {
                            // Uses the same times-100, two-decimal rounding as the summary
                            // failureRate.
                            ulJson.put("failureRate", Math.round(getMetricDouble(sample, failureRateIdx) * 10000.0) / 100.0);
                        }

                        userLevelArray.put(ulJson);
                    }
                }
            } catch (Exception e) {
                // User level metrics may not be available
            }
            result.put("userLevelMetrics", userLevelArray);

            // Transactions
            JSONArray txnArray = new JSONArray();
            List<TransactionAnalysisFacade> txns = matchedPage.getTransactions();
            for (TransactionAnalysisFacade txn : txns) {
                JSONObject txnJson = new JSONObject();
                txnJson.put("name", txn.getName());
                txnJson.put("url", txn.getUrl());
                // Called on each transaction right before getAverageDuration is read. avgDuration
                // is passed through as a string, unlike the numeric millisecond fields in the
                // summary.
                txn.analyzeDurations();
                String avgDurStr = txn.getAverageDuration();
                txnJson.put("avgDuration", avgDurStr);
                long completions = txn.getCompletionsValue();
                txnJson.put("completions", completions);
                long failures = txn.getFailuresValue();
                txnJson.put("failures", failures);
                txnArray.put(txnJson);
            }
            result.put("transactions", txnArray);

            return result;

        } catch (JSONException e) {
            throw new RuntimeException("Failed to create result JSON", e);
        }
    }

    /**
     * Returns 0 for null or non-numeric cells. Fractional values are truncated by longValue, so
     * 12.9 becomes 12.
     */
    private static long getMetricLong(ISample sample, int index) {
        Object obj = sample.getMetric(index);
        if (obj instanceof Number) {
            return ((Number) obj).longValue();
        }
        return 0;
    }

    /**
     * Same as getMetricLong, but keeps the fraction; used for failure rates.
     */
    private static double getMetricDouble(ISample sample, int index) {
        Object obj = sample.getMetric(index);
        if (obj instanceof Number) {
            return ((Number) obj).doubleValue();
        }
        return 0.0;
    }
}
