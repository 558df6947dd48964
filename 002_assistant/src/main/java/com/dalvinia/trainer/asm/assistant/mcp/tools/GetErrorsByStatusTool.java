/*
 * Lists load-test errors filtered by HTTP status code for an assistant client, with an optional
 * summary of counts per status. execute reads statusCode, limit and includeSummary with the same
 * defaults the schema advertises. It takes the current load-test context from the provider and
 * hands the facade, result, code and limit to a new ErrorFilterService. The reply copies the
 * service's test name, filter code, match total and each filtered error. When includeSummary is
 * true, it also adds the service's per-status counts for the whole result. With no load test
 * available, an error object is returned in place of the reply.
 */
package com.dalvinia.trainer.asm.assistant.mcp.tools;

import com.webperformance.metrics.analysis.ErrorFilterService;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisFacade;
import com.dalvinia.trainer.asm.assistant.mcp.ActiveLoadTestResultProvider;
import com.dalvinia.trainer.asm.assistant.mcp.McpTool;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * MCP tool that filters errors by HTTP status code.
 *
 * <p>This tool returns error details with timestamps and the user load
 * at the time of each error.</p>
 */
public class GetErrorsByStatusTool implements McpTool {

    /**
     * Can be null. execute checks it and then answers as if no load test were open.
     */
    private final ActiveLoadTestResultProvider resultProvider;

    /**
     * Creates a new GetErrorsByStatusTool.
     *
     * @param resultProvider Provider for accessing the open load test result
     */
    public GetErrorsByStatusTool(ActiveLoadTestResultProvider resultProvider) {
        this.resultProvider = resultProvider;
    }

    @Override
    public String getName() {
        return "get_errors_by_status";
    }

    @Override
    public String getDescription() {
        // The meaning of 0 as all errors is stated for the client. This class passes the code to
        // the service unchanged and does no filtering itself.
        return "Filter load test errors by HTTP status code. Returns errors with timestamps and user load at time of error. " +
               "Use statusCode=0 for all errors, or a specific code like 401, 403, 500 to filter. " +
               "Also provides a status code summary.";
    }

    @Override
    public JSONObject getInputSchema() {
        try {
            JSONObject schema = new JSONObject();
            schema.put("type", "object");

            JSONObject properties = new JSONObject();

            JSONObject statusCodeProp = new JSONObject();
            statusCodeProp.put("type", "integer");
            statusCodeProp.put("description", "HTTP status code to filter by (e.g., 401, 500). Use 0 for all errors.");
            // Schema defaults are only advertised. execute applies its own values (0, 50 and
            // true), so the two sets must be changed together.
            statusCodeProp.put("default", 0);
            properties.put("statusCode", statusCodeProp);

            JSONObject limitProp = new JSONObject();
            limitProp.put("type", "integer");
            limitProp.put("description", "Maximum number of errors to return (default 50)");
            limitProp.put("default", 50);
            // These bounds are stated for the client. execute forwards limit to the service as
            // read, without checking them.
            limitProp.put("minimum", 1);
            limitProp.put("maximum", 200);
            properties.put("limit", limitProp);

            JSONObject includeSummaryProp = new JSONObject();
            includeSummaryProp.put("type", "boolean");
            includeSummaryProp.put("description", "Include summary of error counts by status code (default true)");
            includeSummaryProp.put("default", true);
            properties.put("includeSummary", includeSummaryProp);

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
            // Get parameters with defaults
            int statusCode = arguments.optInt("statusCode", 0);
            // Absent keys take the defaults, so an empty arguments object means all errors, at
            // most 50, with the summary included.
            int limit = arguments.optInt("limit", 50);
            boolean includeSummary = arguments.optBoolean("includeSummary", true);

            // Same null-safe lookup as the other load-test tools. A null provider or context
            // leaves result null and isRunning false.
            ActiveLoadTestResultProvider.LoadTestContext context = resultProvider != null ? resultProvider.getActiveLoadTestContext() : null;
            LoadtestResult result = context != null ? context.getResult() : null;
            boolean isRunning = context != null && context.isRunning();

            // The parameters are already read at this point, but nothing uses them when no result
            // exists.
            if (result == null) {
                JSONObject error = new JSONObject();
                error.put("error", "No load test available");
                error.put("message", "No load test is currently running and no load test result (.wpt file) is open in the editor");
				return error;
            }

            // Create facade and run analysis
            LoadtestAnalysisFacade facade = new LoadtestAnalysisFacade(result);
            ErrorFilterService service = new ErrorFilterService();
            // Both the code and the limit go to the service, so matching and truncation happen
            // there. totalMatching and the errors array are both taken from its result.
            ErrorFilterService.ErrorFilterResult analysisResult =
                service.analyze(facade, result, statusCode, limit);

            // Build JSON response
            JSONObject json = new JSONObject();
            // The test name comes from the analysis result here, not from LoadtestResult.
            json.put("testName", analysisResult.testName);
            json.put("isRunning", isRunning);
            json.put("filterStatusCode", analysisResult.filterStatusCode);
            json.put("totalMatching", analysisResult.totalMatching);

            // Add error details
            JSONArray errorsArray = new JSONArray();
            if (analysisResult.errors != null) {
                // Errors are copied in the order the service returns them, one JSON object each,
                // with fixed keys plus an optional url.
                for (ErrorFilterService.FilteredError error : analysisResult.errors) {
                    JSONObject errorJson = new JSONObject();
                    errorJson.put("errorIndex", error.errorIndex);
                    errorJson.put("message", error.message);
                    errorJson.put("httpStatusCode", error.httpStatusCode);
                    errorJson.put("timestamp", error.timestamp);
                    errorJson.put("timeOffsetMs", error.timeOffsetMs);
                    errorJson.put("activeUsersAtTime", error.activeUsersAtTime);
                    // The url key appears only when the error has one, so clients have to treat it
                    // as optional.
                    if (error.url != null) {
                        errorJson.put("url", error.url);
                    }
                    errorsArray.put(errorJson);
                }
            }
            json.put("errors", errorsArray);

            // Add summary if requested
            if (includeSummary) {
                JSONArray summaryArray = new JSONArray();
                // The summary is computed from the whole result and does not depend on statusCode
                // or limit. Filtering to 401, for example, still gives counts for every status
                // present.
                List<ErrorFilterService.StatusCodeCount> summary =
                    service.getStatusCodeSummary(result);
                if (summary != null) {
                    for (ErrorFilterService.StatusCodeCount count : summary) {
                        JSONObject countJson = new JSONObject();
                        countJson.put("statusCode", count.statusCode);
                        countJson.put("count", count.count);
                        summaryArray.put(countJson);
                    }
                }
                // Written whenever includeSummary is true, even as an empty array, so callers who
                // asked for it can rely on the key.
                json.put("statusCodeSummary", summaryArray);
            }

            return json;

        } catch (JSONException e) {
            // Wraps any JSON failure from building the reply or the error object in a
            // RuntimeException, keeping the cause.
            throw new RuntimeException("Failed to create result JSON", e);
        }
    }
}
