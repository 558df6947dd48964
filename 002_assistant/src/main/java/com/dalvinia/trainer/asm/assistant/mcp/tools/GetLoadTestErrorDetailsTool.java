/*
 * Answers a request for one load-test error by finding a playback error in the active result and
 * turning its actual request and response, its recorded parameter substitutions and a comparison
 * with the recorded transaction of the same metric set into a JSON object. execute reads the
 * active context from the provider, checks the arguments, and picks the error either by a
 * case-insensitive substring match on its descriptions or by its position in the result's error
 * list. When a step finds nothing, execute returns early with an object holding only "error" and
 * "message". The actual request and response are read once and then reused by the serialization,
 * the recorded comparison and the debug hints. extractPath reduces both URLs to bare paths for the
 * path-change check.
 */
package com.dalvinia.trainer.asm.assistant.mcp.tools;

import com.aldelix.net.Cookie;
import com.aldelix.net.CookieJar;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.ParameterSubstitution;
import com.aldelix.trainer.model.ParameterSubstitutionList;
import com.aldelix.trainer.model.PlaybackError;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.trainer.asm.assistant.mcp.ActiveLoadTestResultProvider;
import com.dalvinia.trainer.asm.assistant.mcp.McpTool;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * MCP tool: Get detailed information about a specific error including request/response.
 *
 * This tool retrieves the actual HTTP request/response associated with an error,
 * showing:
 * - The actual request sent (method, URL, headers, cookies)
 * - The actual response received (status, headers, optionally body)
 * - What parameter substitutions were applied (if any)
 * - Comparison to recorded test case (when available)
 */
public class GetLoadTestErrorDetailsTool implements McpTool {

    /**
     * May be null; execute then reports that no load test is available rather than failing.
     */
    private final ActiveLoadTestResultProvider resultProvider;

    /**
     * Creates a new GetLoadTestErrorDetailsTool.
     *
     * @param resultProvider the provider for active load test results
     */
    public GetLoadTestErrorDetailsTool(ActiveLoadTestResultProvider resultProvider) {
        this.resultProvider = resultProvider;
    }

    @Override
    public String getName() {
        return "get_load_test_error_details";
    }

    @Override
    public String getDescription() {
        return "Get detailed request/response information for a specific load test error. " +
               "Shows the actual request sent (headers, cookies, body), the response received, " +
               "what substitutions were applied, and comparison to the recorded test case. " +
               "Use errorDescription to find an error by its description text, or errorIndex " +
               "to get details for a specific error from the get_load_test_errors list.";
    }

    @Override
    public JSONObject getInputSchema() {
        // The schema requires no property; execute itself rejects a call that supplies neither
        // errorDescription nor a non-negative errorIndex.
        try {
            JSONObject schema = new JSONObject();
            schema.put("type", "object");

            JSONObject properties = new JSONObject();

            // errorDescription - find error by partial description match
            JSONObject descProp = new JSONObject();
            descProp.put("type", "string");
            descProp.put("description", "Error description text to search for (partial match)");
            properties.put("errorDescription", descProp);

            // errorIndex - direct index into chronological error list
            JSONObject indexProp = new JSONObject();
            indexProp.put("type", "integer");
            // The index is applied straight to the list from getErrors, and metricSetId is not
            // used when an index is given.
            indexProp.put("description", "Index of error in the chronological error list (0-based). " +
                          "Note: this is chronological order, NOT the sorted order from get_load_test_errors. " +
                          "Prefer using errorDescription + metricSetId instead.");
            properties.put("errorIndex", indexProp);

            // includeBody - whether to include full response body
            JSONObject bodyProp = new JSONObject();
            bodyProp.put("type", "boolean");
            // When requested, the body is cut to 10000 characters in execute.
            bodyProp.put("description", "Include response body content (default: false, can be large)");
            properties.put("includeBody", bodyProp);

            // metricSetId - filter to errors from specific transaction
            JSONObject metricProp = new JSONObject();
            metricProp.put("type", "integer");
            metricProp.put("description", "Filter to errors from this specific transaction " +
                          "(metricSetId from get_load_test_errors transactions array)");
            properties.put("metricSetId", metricProp);

            // compareToRecorded - whether to compare to recorded test case
            JSONObject compareProp = new JSONObject();
            compareProp.put("type", "boolean");
            compareProp.put("description", "Compare against recorded test case transaction (default: true)");
            properties.put("compareToRecorded", compareProp);

            schema.put("properties", properties);
            schema.put("required", new JSONArray());  // No required params - use errorDescription or errorIndex

            return schema;
        } catch (JSONException e) {
            throw new RuntimeException("Failed to create input schema", e);
        }
    }

    @Override
    public JSONObject execute(JSONObject args) throws Exception {
        try {
            // Get active test result from the editor
            ActiveLoadTestResultProvider.LoadTestContext context = resultProvider != null ? resultProvider.getActiveLoadTestContext() : null;
            LoadtestResult testResult = context != null ? context.getResult() : null;

            if (testResult == null) {
                JSONObject error = new JSONObject();
                error.put("error", "No load test available");
                error.put("message", "No load test is currently running and no load test result is open");
                return error;
            }

            // Parse parameters
            String errorDescription = args.optString("errorDescription", null);
            int errorIndex = args.optInt("errorIndex", -1);
            int filterMetricSetId = args.optInt("metricSetId", -1);
            boolean includeBody = args.optBoolean("includeBody", false);
            boolean compareToRecorded = args.optBoolean("compareToRecorded", true);

            // Get the error - either by description or index
            if (errorDescription == null && errorIndex < 0) {
                JSONObject error = new JSONObject();
                error.put("error", "Missing parameter");
                error.put("message", "Provide either 'errorDescription' or 'errorIndex' to identify the error");
                return error;
            }

            // Access all errors from the test result
            List<com.aldelix.util.Error> allErrors = testResult.getErrors();
            if (allErrors == null || allErrors.isEmpty()) {
                JSONObject error = new JSONObject();
                error.put("error", "No errors found");
                error.put("message", "The load test has no errors to examine");
                return error;
            }

            // Find the error, preferring one with detailed page information
            PlaybackError targetError = null;

            // A non-negative index takes precedence, and errorDescription is then ignored;
            // otherwise the earlier check guarantees the description is non-null.
            if (errorIndex < 0) {
                // Search by description - first match with detailed info, otherwise first match
                String searchText = errorDescription.toLowerCase();
                // The scan keeps the first match as a fallback but continues until it finds a
                // match with detailed page information. For example, matches at positions 2 (no
                // details) and 7 (details) select 7; if neither has details, 2 is kept. Entries
                // that are not PlaybackError are skipped.
                for (com.aldelix.util.Error err : allErrors) {
                    if (err instanceof PlaybackError) {
                        String desc = err.getDescription();
                        String longDesc = err.getLongDescription();
                        boolean matchesDesc = (desc != null && desc.toLowerCase().contains(searchText)) ||
                                           (longDesc != null && longDesc.toLowerCase().contains(searchText));
                        if (matchesDesc) {
                            PlaybackError pe = (PlaybackError) err;

                            // If metricSetId filter specified, check it matches
                            if (filterMetricSetId >= 0 && pe.getMetricSetId() != filterMetricSetId) {
                                continue;
                            }

                            // Found a match - if it has detailed info, use it
                            if (pe.hasDetailedPageInformation()) {
                                targetError = pe;
                                break;
                            }

                            // Save first match as fallback
                            if (targetError == null) {
                                targetError = pe;
                            }
                        }
                    }
                }
            } else {
                // Use direct index
                if (errorIndex >= allErrors.size()) {
                    JSONObject error = new JSONObject();
                    error.put("error", "Invalid index");
                    error.put("message", "Error index " + errorIndex + " is out of range. " +
                              "Valid range: 0 to " + (allErrors.size() - 1));
                    return error;
                }

                com.aldelix.util.Error err = allErrors.get(errorIndex);
                // An entry at a valid index that is not a PlaybackError leaves targetError null
                // and produces the "not a PlaybackError" reply below.
                if (err instanceof PlaybackError) {
                    targetError = (PlaybackError) err;
                }
            }

            // If no matching playback error was found, return error
            if (targetError == null) {
                JSONObject error = new JSONObject();
                error.put("error", "Error not found");
                error.put("message", errorIndex >= 0
                    ? "Error at index " + errorIndex + " is not a PlaybackError with request details"
                    : "No error found matching description: " + errorDescription);
                return error;
            }

            // Build response with error details
            JSONObject result = new JSONObject();

            // Basic error info
            result.put("errorDescription", targetError.getDescription());
            result.put("errorTime", targetError.getTime());
            result.put("hasDetailedInfo", targetError.hasDetailedPageInformation());

            // If no detailed information, return basic info with warning
            if (!targetError.hasDetailedPageInformation()) {
                result.put("warning", "This error does not have detailed request/response information. " +
                    "Load tests only store full details for the first N errors to save memory. " +
                    "Try an earlier error with the same description.");
                return result;  // Return basic error info without request/response
            }

            // Get actual request and response
            HttpRequest actualRequest = targetError.getRequest();
            HttpResponse actualResponse = targetError.getResponse();

            // Actual request details
            if (actualRequest != null) {
                JSONObject reqJson = new JSONObject();
                reqJson.put("method", actualRequest.getRequestLine().getMethod());
                // The actual URL is built with false, while the recorded URL below uses the
                // transaction's isSecure flag.
                reqJson.put("url", actualRequest.getFullURL(false));

                // Headers
                JSONObject headers = new JSONObject();
                HeaderSet reqHeaders = actualRequest.getHeaders();
                if (reqHeaders != null) {
                    // Headers go into a JSONObject keyed by name, so a repeated header name keeps
                    // only its last value.
                    for (int h = 0; h < reqHeaders.getNumberHeaders(); h++) {
                        headers.put(reqHeaders.getHeaderName(h), reqHeaders.getHeaderValue(h));
                    }
                }
                reqJson.put("headers", headers);

                // Cookies
                com.aldelix.net.CookieJar cookies = actualRequest.getCookies();
                // The cookies and cookieCount keys appear only when there is at least one cookie.
                if (cookies != null && cookies.getTotalCookies() > 0) {
                    JSONArray cookieArray = new JSONArray();
                    for (int i = 0; i < cookies.getTotalCookies(); i++) {
                        com.aldelix.net.Cookie c = cookies.getCookie(i);
                        JSONObject cookieJson = new JSONObject();
                        // Name and value are converted to String before they are stored in the
                        // JSON.
                        cookieJson.put("name", new String(c.getName()));
                        cookieJson.put("value", new String(c.getValue()));
                        cookieArray.put(cookieJson);
                    }
                    reqJson.put("cookies", cookieArray);
                    reqJson.put("cookieCount", cookies.getTotalCookies());
                }

                result.put("actualRequest", reqJson);
            }

            // Actual response details
            if (actualResponse != null) {
                JSONObject respJson = new JSONObject();
                // Status fields are left out when the response has no status line, but headers are
                // still written.
                if (actualResponse.getStatusLine() != null) {
                    respJson.put("statusCode", actualResponse.getStatusLine().getStatusCode());
                    respJson.put("statusMessage", actualResponse.getStatusLine().getReasonPhrase());
                }

                // Response headers
                JSONObject respHeaders = new JSONObject();
                HeaderSet respHeaderSet = actualResponse.getHeaders();
                if (respHeaderSet != null) {
                    for (int h = 0; h < respHeaderSet.getNumberHeaders(); h++) {
                        respHeaders.put(respHeaderSet.getHeaderName(h), respHeaderSet.getHeaderValue(h));
                    }
                }
                respJson.put("headers", respHeaders);

                // Response body
                if (includeBody) {
                    String bodyStr = actualResponse.getTextContent();
                    if (bodyStr != null) {
                        // Truncate very large bodies
                        if (bodyStr.length() > 10000) {
                            bodyStr = bodyStr.substring(0, 10000) + "\n... [truncated]";
                        }
                        respJson.put("body", bodyStr);
                    }
                }

                result.put("actualResponse", respJson);
            }

            // Substitutions applied
            ParameterSubstitutionList subs = targetError.getSubstitutions();
            // Each substitution is reported with its recorded value as originalValue, next to the
            // value sent in the test.
            if (subs != null && subs.size() > 0) {
                JSONArray subsArray = new JSONArray();
                for (int i = 0; i < subs.size(); i++) {
                    ParameterSubstitution sub = subs.get(i);
                    JSONObject subJson = new JSONObject();
                    subJson.put("fieldName", sub.getName());
                    subJson.put("originalValue", sub.getRecordedValue());
                    subJson.put("substitutedValue", sub.getSubstitutedValue());
                    subsArray.put(subJson);
                }
                result.put("substitutionsApplied", subsArray);
                result.put("substitutionCount", subs.size());
            }

            // Compare to recorded test case
            if (compareToRecorded) {
                // Both the test case and the recorded transaction are looked up by the error's
                // metric set id; if either is missing, the comparison is left out without any
                // notice.
                int metricSetId = targetError.getMetricSetId();
                HTTPTestCase testcase = testResult.getTestcase(metricSetId);
                HttpTransaction recordedTxn = testResult.findTransaction(metricSetId);

                if (testcase != null && recordedTxn != null) {
                    JSONObject comparison = new JSONObject();
                    comparison.put("pageName", testcase.getTitle(recordedTxn));

                    // URL comparison
                    HttpRequest recordedRequest = recordedTxn.getRequest();
                    // URL and cookie comparison need both requests; otherwise the comparison holds
                    // only pageName.
                    if (recordedRequest != null && actualRequest != null) {
                        String recordedUrl = recordedRequest.getFullURL(recordedTxn.isSecure());
                        String actualUrl = actualRequest.getFullURL(false);

                        comparison.put("recordedUrl", recordedUrl);
                        comparison.put("actualUrl", actualUrl);

                        // Check if URL path changed (important for correlation debugging)
                        String recordedPath = extractPath(recordedUrl);
                        String actualPath = extractPath(actualUrl);
                        if (!recordedPath.equals(actualPath)) {
                            JSONObject urlDiff = new JSONObject();
                            urlDiff.put("recordedPath", recordedPath);
                            urlDiff.put("actualPath", actualPath);
                            urlDiff.put("warning", "URL PATH CHANGED - correlation may have modified a static URL incorrectly");
                            comparison.put("urlPathDiff", urlDiff);
                        }

                        // Cookie comparison
                        com.aldelix.net.CookieJar recordedCookies = recordedRequest.getCookies();
                        com.aldelix.net.CookieJar actualCookies = actualRequest.getCookies();

                        JSONObject cookieComparison = new JSONObject();
                        cookieComparison.put("recordedCount", recordedCookies != null ? recordedCookies.getTotalCookies() : 0);
                        cookieComparison.put("actualCount", actualCookies != null ? actualCookies.getTotalCookies() : 0);

                        // Find cookies in recorded but missing/different in actual
                        JSONArray missingCookies = new JSONArray();
                        JSONArray differentValues = new JSONArray();
                        if (recordedCookies != null) {
                            for (int i = 0; i < recordedCookies.getTotalCookies(); i++) {
                                com.aldelix.net.Cookie recCookie = recordedCookies.getCookie(i);
                                String cookieName = new String(recCookie.getName());
                                String recordedValue = new String(recCookie.getValue());

                                // Find matching actual cookie
                                String actualValue = null;
                                if (actualCookies != null) {
                                    for (int j = 0; j < actualCookies.getTotalCookies(); j++) {
                                        com.aldelix.net.Cookie actCookie = actualCookies.getCookie(j);
                                        if (cookieName.equals(new String(actCookie.getName()))) {
                                            actualValue = new String(actCookie.getValue());
                                            break;
                                        }
                                    }
                                }

                                // A recorded cookie with no same-named actual cookie counts as
                                // missing; one with a different value is listed with both values.
                                if (actualValue == null) {
                                    missingCookies.put(cookieName);
                                } else if (!recordedValue.equals(actualValue)) {
                                    JSONObject diff = new JSONObject();
                                    diff.put("name", cookieName);
                                    diff.put("recorded", recordedValue);
                                    diff.put("actual", actualValue);
                                    differentValues.put(diff);
                                }
                            }
                        }

                        // Each array is attached only when it is non-empty, so an absent key means
                        // no difference of that kind.
                        if (missingCookies.length() > 0) {
                            cookieComparison.put("missingInActual", missingCookies);
                        }
                        if (differentValues.length() > 0) {
                            cookieComparison.put("differentValues", differentValues);
                        }

                        comparison.put("cookies", cookieComparison);
                    }

                    result.put("comparisonToRecorded", comparison);
                }
            }

            // Add helpful hints based on what we found
            StringBuilder hints = new StringBuilder();

            // Check for common issues
            if (actualRequest != null) {
                // This hint is added whenever the actual request has no cookies, whatever the
                // status code.
                com.aldelix.net.CookieJar cookies = actualRequest.getCookies();
                if (cookies == null || cookies.getTotalCookies() == 0) {
                    hints.append("WARNING: No cookies in actual request - session may not be established. ");
                }
            }

            if (actualResponse != null && actualResponse.getStatusLine() != null) {
                int statusCode = actualResponse.getStatusLine().getStatusCode();
                // Any status of 400 or above triggers this hint, including 4xx codes.
                if (statusCode >= 400) {
                    hints.append("Response status ").append(statusCode).append(" indicates server error. ");
                }
            }

            if (hints.length() > 0) {
                // trim drops the trailing space left by the last appended hint, and the key is
                // left out when no hint applies.
                result.put("debugHints", hints.toString().trim());
            }

            return result;

        } catch (JSONException e) {
            // JSON construction failures become unchecked exceptions; other exceptions pass
            // through the method's throws clause.
            throw new RuntimeException("Failed to create result JSON", e);
        }
    }

    /**
     * Extract path from a URL string (without scheme, host, query params).
     */
    private String extractPath(String url) {
        // A null URL gives an empty path.
        if (url == null) {
            return "";
        }

        // Remove scheme and host
        int schemeEnd = url.indexOf("://");
        if (schemeEnd > 0) {
            int pathStart = url.indexOf('/', schemeEnd + 3);
            if (pathStart > 0) {
                url = url.substring(pathStart);
            } else {
                return "/";
            }
        }

        // Remove query params
        int queryStart = url.indexOf('?');
        if (queryStart > 0) {
            url = url.substring(0, queryStart);
        }

        return url;
    }
}
