/*
 * Summarizes the HTTP test case open in the editor by walking its pages in enumeration order. For
 * each transaction it records the method, URL, request content type, response status and a coarse
 * response type, plus correlation counts from McpToolUtils. Counters kept across the walk give the
 * page and transaction totals, the set of distinct hosts and an overall correlationStatus block.
 * The result object is built only after the walk, because it needs those totals. When there is no
 * active test case, an error object is returned instead.
 */
package com.dalvinia.trainer.asm.assistant.mcp.tools;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.HttpUrl;
import com.dalvinia.net.http.RequestLine;
import com.dalvinia.trainer.asm.assistant.mcp.ActiveTestCaseProvider;
import com.dalvinia.trainer.asm.assistant.mcp.McpTool;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * MCP tool to get high-level summary of a test case.
 */
public class GetTransactionSummaryTool implements McpTool {

    private final ActiveTestCaseProvider testCaseProvider;

    public GetTransactionSummaryTool(ActiveTestCaseProvider testCaseProvider) {
        this.testCaseProvider = testCaseProvider;
    }

    @Override
    public String getName() {
        return "get_transaction_summary";
    }

    @Override
    public String getDescription() {
        return "Get high-level summary of test case including transaction count, unique domains, and correlation status. " +
               "Use this first to understand the scope of the test case.";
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
            HTTPTestCase testCase = testCaseProvider.getActiveTestCase();

            if (testCase == null) {
                JSONObject error = new JSONObject();
                error.put("error", "No test case loaded");
                error.put("message", "Please open a test case (.wpt file) in the editor before using this tool. " +
                                    "The AI Assistant works with the currently active test case tab.");
                return error;
            }

            int totalTransactions = 0;
            Set<String> domains = new HashSet<>();
            JSONArray pagesArray = new JSONArray();
            // Zero-based during the loop but written out one-based; after the loop it equals the
            // number of pages and is reused as totalPages.
            int pageIndex = 0;
            int totalExtractors = 0;
            int totalConfiguredDatasources = 0;
            int totalUnconfiguredFields = 0;

            Enumeration<WebPage> pages = testCase.getChildren();
            while (pages.hasMoreElements()) {
                WebPage page = pages.nextElement();
                List<HttpTransaction> transactions = page.getTransactions();
                JSONObject pageObj = new JSONObject();
                pageObj.put("pageIndex", pageIndex + 1);

                // Get page title
                String pageTitle;
                // If looking up the title throws, a numbered fallback is used, e.g. the third page
                // becomes "Page 3".
                try {
                    pageTitle = testCase.getTitle(page);
                } catch (Exception e) {
                    pageTitle = "Page " + (pageIndex + 1);
                }
                pageObj.put("pageTitle", pageTitle);
                pageObj.put("transactionCount", transactions.size());

                // Get details for each transaction on this page
                JSONArray txnArray = new JSONArray();
                int txnIndex = 0;
                for (HttpTransaction txn : transactions) {
                    // Counts every transaction, including those with no request, so the total can
                    // exceed the number that show a method or URL.
                    totalTransactions++;

                    JSONObject txnObj = new JSONObject();
                    txnObj.put("transactionIndex", txnIndex + 1);

                    HttpRequest request = txn.getRequest();
                    if (request != null) {
                        // Only non-empty hosts are added, and the set keeps each host once even
                        // when it appears on several pages.
                        String domain = extractDomain(request);
                        if (domain != null && !domain.isEmpty()) {
                            domains.add(domain);
                        }

                        // Add method and URL
                        if (request.getRequestLine() != null) {
                            txnObj.put("method", request.getRequestLine().getMethod());
                        }
                        // The URL is built with the transaction's own secure flag so the scheme
                        // matches the recorded traffic.
                        txnObj.put("url", request.getFullURL(txn.isSecure()));

                        // Add content type if present
                        String contentType = request.getHeaders().getHeaderValueByID(HeaderID.CONTENT_TYPE);
                        if (contentType != null) {
                            txnObj.put("requestContentType", contentType);
                        }
                    }

                    // Add response status code if present
                    HttpResponse response = txn.getResponse();
                    // statusCode and type are added only when a status line exists, and type only
                    // when the response has a content type header.
                    if (response != null && response.getStatusLine() != null) {
                        txnObj.put("statusCode", response.getStatusLine().getStatusCode());

                        // Add response content type
                        String respContentType = response.getHeaders().getHeaderValueByID(HeaderID.CONTENT_TYPE);
                        if (respContentType != null) {
                            // Simplify content type for summary
                            if (respContentType.contains("html")) {
                                txnObj.put("type", "HTML");
                            } else if (respContentType.contains("json")) {
                                txnObj.put("type", "JSON");
                            } else if (respContentType.contains("javascript")) {
                                txnObj.put("type", "JS");
                            } else if (respContentType.contains("css")) {
                                txnObj.put("type", "CSS");
                            } else if (respContentType.contains("image")) {
                                txnObj.put("type", "Image");
                            } else {
                                txnObj.put("type", "Other");
                            }
                        }
                    }

                    // Add correlation stats for this transaction
                    int extractorCount = McpToolUtils.countExtractorsForTransaction(txn);
                    int configuredDatasourceCount = McpToolUtils.countConfiguredDatasourcesForTransaction(txn);
                    int unconfiguredFieldCount = McpToolUtils.countUnconfiguredFieldsForTransaction(txn);

                    txnObj.put("extractorCount", extractorCount);
                    txnObj.put("configuredDatasourceCount", configuredDatasourceCount);
                    txnObj.put("unconfiguredFieldCount", unconfiguredFieldCount);

                    totalExtractors += extractorCount;
                    totalConfiguredDatasources += configuredDatasourceCount;
                    totalUnconfiguredFields += unconfiguredFieldCount;

                    txnArray.put(txnObj);
                    txnIndex++;
                }
                pageObj.put("transactions", txnArray);
                pagesArray.put(pageObj);
                pageIndex++;
            }

            JSONObject result = new JSONObject();
            result.put("testCaseId", testCase.getName());
            result.put("totalPages", pageIndex);
            result.put("totalTransactions", totalTransactions);

            JSONArray domainsArray = new JSONArray();
            // HashSet iteration order is not defined, so the order of domains in the output can
            // vary between calls.
            for (String domain : domains) {
                domainsArray.put(domain);
            }
            result.put("domains", domainsArray);
            result.put("pages", pagesArray);

            // Add overall correlation summary
            JSONObject correlationStatus = new JSONObject();
            correlationStatus.put("totalExtractors", totalExtractors);
            correlationStatus.put("totalConfiguredDatasources", totalConfiguredDatasources);
            correlationStatus.put("totalUnconfiguredFields", totalUnconfiguredFields);
            result.put("correlationStatus", correlationStatus);

            return result;

        } catch (JSONException e) {
            throw new RuntimeException("Failed to create result JSON", e);
        }
    }

    /**
     * Extract domain from request.
     */
    private String extractDomain(HttpRequest request) {
        // Prefers the host from the request line's URL. Only when that is missing or empty does it
        // parse the full URL with java.net.URL. There the secure flag does not matter, since only
        // the host is read.
        try {
            RequestLine requestLine = request.getRequestLine();
            if (requestLine == null)
                return null;

            HttpUrl httpUrl = requestLine.getUrl();
            if (httpUrl != null) {
                String host = httpUrl.getHost();
                if (host != null && !host.isEmpty()) {
                    return host;
                }
            }

            // Fall back to parsing the full URL
            String fullUrl = request.getFullURL(false);
            if (fullUrl == null)
                return null;

            // Any exception, including a malformed URL, yields null, which the caller skips; an
            // empty host from a URL without one is also filtered out by the caller.
            URL url = new URL(fullUrl);
            return url.getHost();

        } catch (MalformedURLException e) {
            return null;
        } catch (Exception e) {
            return null;
        }
    }
}
