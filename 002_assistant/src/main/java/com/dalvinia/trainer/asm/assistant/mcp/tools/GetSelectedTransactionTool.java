/*
 * Reports on whatever the user has selected in the test case editor, taking no arguments and
 * reading the state from ActiveSelectionProvider. If a transaction is selected, it returns its
 * URL, method, 1-based page and transaction numbers, and short request and response summaries. It
 * also adds a one-sentence summary that opens with a recording or replay marker. If no transaction
 * is selected, it returns either the open test case and its selection level, or a notice that no
 * test case is open. Unlike the response-content tool, any exception is turned into an error
 * object instead of being thrown.
 */
package com.dalvinia.trainer.asm.assistant.mcp.tools;

import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.trainer.asm.assistant.mcp.ActiveSelectionProvider;
import com.dalvinia.trainer.asm.assistant.mcp.McpTool;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Get the currently selected transaction in the test case editor.
 *
 * <p>Returns details about the transaction the user is currently viewing,
 * including the URL, pageIndex, and transactionIndex.</p>
 */
public class GetSelectedTransactionTool implements McpTool {

    /**
     * Each tool instance creates its own provider and asks it again on every execute call, so the
     * answer follows the current editor selection.
     */
    private final ActiveSelectionProvider selectionProvider = new ActiveSelectionProvider();

    @Override
    public String getName() {
        // The tool name clients use to call this tool.
        return "get_selected_transaction";
    }

    @Override
    public String getDescription() {
        // Callers are told to check viewMode because the same page and transaction numbers can
        // refer to either recorded or replayed data.
        return "Get details about the currently selected transaction in the test case editor. "
                + "Returns viewMode='recording' for the original recorded session or viewMode='replay' for a replayed session. "
                + "Use this when the user asks about 'this transaction', 'the selected request', "
                + "or refers to something they're looking at. "
                + "IMPORTANT: Always check viewMode to understand if you're looking at recorded or replayed data - "
                + "this affects what analysis is appropriate.";
    }

    @Override
    public JSONObject getInputSchema() {
        // The schema has no properties and no required list, and execute never reads args.
        JSONObject schema = new JSONObject();
        try {
            schema.put("type", "object");
            schema.put("properties", new JSONObject());
            // put on a fresh object with these keys is not expected to fail, so the schema is
            // returned whatever happens.
            schema.put("required", new JSONArray());
        } catch (Exception e) {
            // Should not happen
        }
        return schema;
    }

    @Override
    public JSONObject execute(JSONObject args) {
        JSONObject result = new JSONObject();
        try {
            ActiveSelectionProvider.TransactionInfo txnInfo = selectionProvider.getSelectedTransaction();

            // A null transaction can still mean a test case is open, for example when a whole page
            // or the whole test case is selected; the test-case query tells the two cases apart.
            if (txnInfo == null) {
                // Check if a test case is open but no transaction is selected
                ActiveSelectionProvider.TestCaseInfo tcInfo = selectionProvider.getSelectedTestCase();
                if (tcInfo != null) {
                    // Test case is open, but user may have selected the entire test case
                    result.put("selected", false);
                    result.put("selectionLevel", tcInfo.selectionLevel);
                    result.put("testCaseOpen", true);
                    result.put("testCaseName", tcInfo.testCase.getName());
                    result.put("totalPages", tcInfo.testCase.getNumberPages());
                    result.put("totalTransactions", tcInfo.testCase.getNumberTransactions());
                    result.put("viewMode", tcInfo.isReplay ? "replay" : "recording");
                    if (tcInfo.isReplay && tcInfo.replayName != null) {
                        result.put("replayName", tcInfo.replayName);
                    }
                    // Page details are added only when the selection sits inside a page;
                    // selectionLevel names what was selected.
                    if (tcInfo.webPage != null) {
                        result.put("pageTitle", tcInfo.testCase.getTitle(tcInfo.webPage));
                        result.put("transactionsInPage", tcInfo.webPage.getCompositeSize());
                    }
                    result.put("message", "The entire " + tcInfo.selectionLevel + " is selected (not a specific transaction). "
                            + "Use get_transaction_summary to see all pages and transactions in this test case.");
                } else {
                    result.put("selected", false);
                    result.put("testCaseOpen", false);
                    result.put("message", "No test case is currently open. The user needs to open a test case (.wpt file) before using AI Assistant.");
                }
                return result;
            }

            result.put("selected", true);
            HttpTransaction txn = txnInfo.transaction;
            HttpRequest request = txn.getRequest();
            HttpResponse response = txn.getResponse();

            // Add replay context - critical for understanding what's being viewed
            result.put("viewMode", txnInfo.isReplay ? "replay" : "recording");
            if (txnInfo.isReplay && txnInfo.replayName != null) {
                result.put("replayName", txnInfo.replayName);
            }

            // Basic identification
            result.put("url", txnInfo.url != null ? txnInfo.url : "unknown");
            result.put("method", request != null ? request.getRequestLine().getMethod() : "unknown");
            result.put("pageIndex", txnInfo.pageIndex + 1);  // 1-based for user display
            result.put("transactionIndex", txnInfo.transactionIndex + 1);  // 1-based
            result.put("isSecure", txn.isSecure());

            // Test case context
            if (txnInfo.testCase != null) {
                result.put("testCaseName", txnInfo.testCase.getName());
                result.put("totalPages", txnInfo.testCase.getNumberPages());
                result.put("totalTransactions", txnInfo.testCase.getNumberTransactions());
            }

            if (txnInfo.webPage != null) {
                // The page title needs the test case, so it falls back to "unknown" when the
                // selection carries no test case.
                result.put("pageTitle", txnInfo.testCase != null ? txnInfo.testCase.getTitle(txnInfo.webPage) : "unknown");
                result.put("transactionsInPage", txnInfo.webPage.getCompositeSize());
            }

            // Request context
            if (request != null) {
                JSONObject requestObj = new JSONObject();
                requestObj.put("path", request.getRequestLine().getUrlString());

                String contentType = request.getHeaders().getHeaderValueByID(HeaderID.CONTENT_TYPE);
                if (contentType != null) {
                    requestObj.put("contentType", contentType);
                }

                String host = request.getHeaders().getHeaderValueByID(HeaderID.HOST);
                if (host != null) {
                    requestObj.put("host", host);
                }

                // Check for cookies
                String cookie = request.getHeaders().getHeaderValueByID(HeaderID.COOKIE);
                // Only whether a non-empty Cookie header exists is reported; the value itself is
                // not returned.
                requestObj.put("hasCookies", cookie != null && !cookie.isEmpty());

                result.put("request", requestObj);
            }

            // Response context
            if (response != null) {
                JSONObject responseObj = new JSONObject();

                if (response.getStatusLine() != null) {
                    responseObj.put("statusCode", response.getStatusLine().getStatusCode());
                    responseObj.put("statusMessage", response.getStatusLine().getReasonPhrase());
                }

                String contentType = response.getHeaders().getHeaderValueByID(HeaderID.CONTENT_TYPE);
                if (contentType != null) {
                    responseObj.put("contentType", contentType);
                }

                // bodySize is the response's reported content length, not a measure of the stored
                // body.
                responseObj.put("bodySize", response.getContentLength());

                // Check for common indicators
                String server = response.getHeaders().getHeaderValueByID(HeaderID.SERVER);
                if (server != null) {
                    responseObj.put("server", server);
                }

                result.put("response", responseObj);
            }

            // Summary for AI
            result.put("summary", buildSummary(txnInfo));

        } catch (Exception e) {
            // Any failure, including one after some fields were written, adds error=true and a
            // message to the partly filled result, and that result is returned as is.
            try {
                result.put("error", true);
                result.put("message", "Error getting selected transaction: " + e.getMessage());
            } catch (Exception e2) {
                // Ignore
            }
        }

        return result;
    }

    /**
     * Builds one sentence such as "[VIEWING REPLAY: Run 2] The user has selected GET /login (Page
     * 1, Transaction 3). Response: 200 OK (HTML page)" from 0-based indexes 0 and 2.
     */
    private String buildSummary(ActiveSelectionProvider.TransactionInfo info) {
        StringBuilder sb = new StringBuilder();
        HttpTransaction txn = info.transaction;
        HttpRequest request = txn.getRequest();
        HttpResponse response = txn.getResponse();

        // Add replay context prefix so AI clearly knows what mode we're in
        if (info.isReplay) {
            sb.append("[VIEWING REPLAY");
            if (info.replayName != null) {
                sb.append(": ").append(info.replayName);
            }
            sb.append("] ");
        } else {
            sb.append("[VIEWING RECORDING] ");
        }

        sb.append("The user has selected ");

        if (request != null) {
            sb.append(request.getRequestLine().getMethod()).append(" ");
        }
        sb.append(info.url != null ? info.url : "a transaction");

        // A negative page index leaves out the whole position part, and the transaction number is
        // added only when the page index is known.
        if (info.pageIndex >= 0) {
            sb.append(" (Page ").append(info.pageIndex + 1);
            if (info.transactionIndex >= 0) {
                sb.append(", Transaction ").append(info.transactionIndex + 1);
            }
            sb.append(")");
        }

        if (response != null && response.getStatusLine() != null) {
            sb.append(". Response: ").append(response.getStatusLine().getStatusCode())
              .append(" ").append(response.getStatusLine().getReasonPhrase());

            // Add content type context
            String contentType = response.getHeaders().getHeaderValueByID(HeaderID.CONTENT_TYPE);
            if (contentType != null) {
                // Only the first matching keyword is used, in this order, and the match is
                // case-sensitive: "application/javascript" gives JavaScript, and a type with none
                // of the keywords adds nothing.
                if (contentType.contains("html")) {
                    sb.append(" (HTML page)");
                } else if (contentType.contains("json")) {
                    sb.append(" (JSON API)");
                } else if (contentType.contains("javascript")) {
                    sb.append(" (JavaScript)");
                } else if (contentType.contains("css")) {
                    sb.append(" (CSS)");
                } else if (contentType.contains("image")) {
                    sb.append(" (Image)");
                }
            }
        }

        return sb.toString();
    }
}
