/*
 * Ranks the pages of the active load test by total time consumed and returns the ranking as JSON.
 * execute gets the context from the provider supplied at construction, wraps the context's
 * LoadtestResult in a LoadtestAnalysisFacade and runs CumulativeImpactService.analyze with the
 * requested limit. It then copies the totals and each PageImpact into JSON, adding second and
 * percentage values rounded to two decimals. When there is no provider, no context or no result,
 * an error object is returned instead of a ranking.
 */
package com.dalvinia.trainer.asm.assistant.mcp.tools;

import com.webperformance.metrics.analysis.CumulativeImpactService;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisFacade;
import com.dalvinia.trainer.asm.assistant.mcp.ActiveLoadTestResultProvider;
import com.dalvinia.trainer.asm.assistant.mcp.McpTool;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * MCP Tool that analyzes cumulative impact of each page on the system.
 *
 * Cumulative Impact Score = Avg Duration × Completions
 *
 * This identifies pages that consume the most total time, regardless
 * of whether they're "slow" per se: a fast page called very often may
 * matter more than a slow page called rarely.
 */
public class GetCumulativeImpactTool implements McpTool {

    private final ActiveLoadTestResultProvider resultProvider;

    /**
     * Create a new GetCumulativeImpactTool with the specified result provider.
     *
     * @param resultProvider The provider to get the active load test result from
     */
    public GetCumulativeImpactTool(ActiveLoadTestResultProvider resultProvider) {
        // The provider may be null; execute treats that the same as having no active load test.
        this.resultProvider = resultProvider;
    }

    @Override
    public String getName() {
        return "get_cumulative_impact";
    }

    @Override
    public String getDescription() {
        return "Rank pages by total time consumed (avg duration x completions). " +
               "Shows which pages contribute most to overall system load. " +
               "A fast page called millions of times may matter more than a slow page called rarely.";
    }

    @Override
    public JSONObject getInputSchema() {
        try {
            JSONObject schema = new JSONObject();
            schema.put("type", "object");

            JSONObject properties = new JSONObject();

            JSONObject limitProp = new JSONObject();
            limitProp.put("type", "integer");
            limitProp.put("description", "Maximum number of pages to return (default 15)");
            // execute applies the same default of 15 when limit is absent, and passes the value to
            // analyze as given.
            limitProp.put("default", 15);
            limitProp.put("minimum", 1);
            limitProp.put("maximum", 100);
            properties.put("limit", limitProp);

            schema.put("properties", properties);
            schema.put("required", new JSONArray());

            return schema;
        } catch (JSONException e) {
            throw new RuntimeException("Failed to create input schema", e);
        }
    }

    @Override
    public JSONObject execute(JSONObject arguments) throws Exception {
        try {
            // optInt also falls back to 15 when limit is present but cannot be read as an int.
            int limit = arguments.optInt("limit", 15);

            // Get load test result
            ActiveLoadTestResultProvider.LoadTestContext context =
                resultProvider != null ? resultProvider.getActiveLoadTestContext() : null;
            LoadtestResult result = context != null ? context.getResult() : null;
            // isRunning is false without a context, and it is echoed in the output so the caller
            // can tell whether the figures come from a test still in progress.
            boolean isRunning = context != null && context.isRunning();

            // A null result covers all three empty cases: no provider, no context, and a context
            // without a result.
            if (result == null) {
                JSONObject errorResult = new JSONObject();
                errorResult.put("error", "No load test available");
                errorResult.put("message", "No load test is currently running and no load test result (.wpt file) is open in the editor");
                return errorResult;
            }

            // Perform cumulative impact analysis
            LoadtestAnalysisFacade analysis = new LoadtestAnalysisFacade(result);
            CumulativeImpactService service = new CumulativeImpactService();
            CumulativeImpactService.CumulativeImpactResult impactResult =
                service.analyze(analysis, limit);

            // Build JSON result
            JSONObject resultJson = new JSONObject();
            resultJson.put("testName", result.getName());
            resultJson.put("isRunning", isRunning);
            resultJson.put("totalPages", impactResult.totalPages);
            resultJson.put("totalCumulativeTimeMs", impactResult.totalCumulativeTimeMs);
            // This converts milliseconds to seconds rounded to two decimals: 123456 ms becomes
            // 12345.6, rounds to 12346 and divides to 123.46.
            resultJson.put("totalCumulativeTimeSec", Math.round(impactResult.totalCumulativeTimeMs / 10.0) / 100.0);

            // Add page impacts
            JSONArray pagesArray = new JSONArray();
            // A null page list still yields an empty "pages" array, so the key is always present.
            if (impactResult.pages != null) {
                for (CumulativeImpactService.PageImpact impact : impactResult.pages) {
                    JSONObject impactJson = new JSONObject();
                    impactJson.put("rank", impact.rank);
                    impactJson.put("pageName", impact.pageName);
                    impactJson.put("testcaseName", impact.testcaseName);
                    impactJson.put("avgDurationMs", impact.avgDurationMs);
                    impactJson.put("avgDurationSec", Math.round(impact.avgDurationMs / 10.0) / 100.0);
                    impactJson.put("completions", impact.completions);
                    impactJson.put("cumulativeTimeMs", impact.cumulativeTimeMs);
                    impactJson.put("cumulativeTimeSec", Math.round(impact.cumulativeTimeMs / 10.0) / 100.0);
                    impactJson.put("percentOfTotal", impact.percentOfTotal);
                    impactJson.put("failures", impact.failures);
                    // failureRate is treated as a fraction and converted to a percentage with two
                    // decimals: 0.012345 becomes 123.45, rounds to 123 and divides to 1.23.
                    impactJson.put("failureRate", Math.round(impact.failureRate * 10000.0) / 100.0);
                    pagesArray.put(impactJson);
                }
            }
            resultJson.put("pages", pagesArray);

            return resultJson;

        } catch (JSONException e) {
            throw new RuntimeException("Failed to create result JSON", e);
        }
    }
}
