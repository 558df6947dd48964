/*
 * Answers one tool call by finding a single HTTP response in the active test case, or in one of
 * its replays, and returning it as JSON metadata: status line, headers, parsed Set-Cookie values,
 * content type and lengths. The body is sent only on request. For text bodies the call can return
 * either literal or regex matches with surrounding context, a body cut to a length cap, or both.
 * Bodies that are not text, or that cannot be read as text, go to BinaryBodyRenderer instead.
 * Lookup failures come back as a JSON object with "error" and "message" keys rather than as
 * exceptions, while JSON building errors are rethrown unchecked.
 */
package com.dalvinia.trainer.asm.assistant.mcp.tools;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.HTTPTestCaseReplay;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.MessageBody;
import com.dalvinia.trainer.asm.assistant.mcp.ActiveTestCaseProvider;
import com.dalvinia.trainer.asm.assistant.mcp.McpTool;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Get the content/body of a specific HTTP response.
 *
 * <p>
 * IMPORTANT: This tool returns METADATA by default, NOT the full body.
 * Use searchString or searchPattern to find specific content - this returns
 * matching snippets with context, not the entire response.
 * Use includeBody=true only when you truly need the complete raw content.
 * </p>
 *
 * @see HttpResponse
 */
public class GetResponseContentTool implements McpTool {

    /**
     * Characters of context kept on each side of a search match; execute and the input schema both
     * use it, so the default the client sees stays the one applied.
     */
    private static final int DEFAULT_CONTEXT_CHARS = 100;
    /**
     * Default cap on how many match objects one search returns.
     */
    private static final int DEFAULT_MAX_MATCHES = 10;
    /**
     * Default cap on the returned body: characters on the text path, and a byte budget passed to
     * BinaryBodyRenderer on the binary path.
     */
    private static final int DEFAULT_MAX_BODY_LENGTH = 10000;
    /**
     * Longer searchPattern values are rejected before compiling, so a match is never attempted
     * with them.
     */
    private static final int MAX_PATTERN_LENGTH = 500;

    // Patterns that could cause ReDoS (Regular Expression Denial of Service)
    // Nested quantifiers like (a+)+ or (a*)* are dangerous
    private static final Pattern REDOS_PATTERN =
        Pattern.compile("\\([^)]*[+*][^)]*\\)[+*]|\\([^)]*\\|[^)]*\\)[+*]");

    /**
     * Asked for the active test case on every execute call, so the tool always works on whatever
     * test case is open at that moment.
     */
    private final ActiveTestCaseProvider testCaseProvider;

    /**
     * Creates a new GetResponseContentTool.
     *
     * @param testCaseProvider provider for the active test case
     */
    public GetResponseContentTool(ActiveTestCaseProvider testCaseProvider) {
        this.testCaseProvider = testCaseProvider;
    }

    @Override
    public String getName() {
        // The tool name clients use to call this tool; it must stay unique among the registered
        // tools.
        return "get_response_content";
    }

    @Override
    public String getDescription() {
        // This text is what the client reads to decide how to call the tool, so it must match
        // execute: metadata by default, snippets for searches, and base64 only for binary bodies
        // with includeBody.
        return "Get HTTP response details including status code, headers, cookies. "
            + "By default returns metadata only (not the full body). "
            + "Use searchString or searchPattern to find specific content in the body - returns matching snippets with surrounding context. "
            + "Use includeBody=true only when you need the raw content. "
            + "Use replayIndex to compare recorded vs replayed responses. "
            + "Binary or non-text bodies surface as isBinary=true plus contentEncoding, bodyByteLength, "
            + "and a leading-bytes hex preview (bodyHexPreview); pass includeBody=true on a binary body "
            + "to retrieve the full payload base64-encoded (body field, bodyEncoding=\"base64\").";
    }

    @Override
    public JSONObject getInputSchema() {
        // JSONException can only come from put here and is rethrown unchecked, because the
        // interface method does not declare it.
        try {
            JSONObject schema = new JSONObject();
            schema.put("type", "object");

            JSONObject properties = new JSONObject();

            JSONObject pageIndex = new JSONObject();
            pageIndex.put("type", "integer");
            pageIndex.put("description", "1-based page number (1 = first page)");
            properties.put("pageIndex", pageIndex);

            JSONObject transactionIndex = new JSONObject();
            transactionIndex.put("type", "integer");
            transactionIndex.put("description", "1-based transaction number within the page (1 = first transaction)");
            properties.put("transactionIndex", transactionIndex);

            JSONObject replayIndex = new JSONObject();
            replayIndex.put("type", "integer");
            replayIndex.put("description", "Replay index (-1 for recorded/original, 0+ for specific replay). Default: -1");
            replayIndex.put("default", -1);
            properties.put("replayIndex", replayIndex);

            JSONObject searchString = new JSONObject();
            searchString.put("type", "string");
            searchString.put("description", "Find this exact string in body, returns matches with context");
            properties.put("searchString", searchString);

            JSONObject searchPattern = new JSONObject();
            searchPattern.put("type", "string");
            searchPattern.put("description", "Regex pattern to search body, returns matches with context");
            properties.put("searchPattern", searchPattern);

            JSONObject contextChars = new JSONObject();
            contextChars.put("type", "integer");
            contextChars.put("description", "Characters of context around matches. Default: " + DEFAULT_CONTEXT_CHARS);
            contextChars.put("default", DEFAULT_CONTEXT_CHARS);
            properties.put("contextChars", contextChars);

            JSONObject maxMatches = new JSONObject();
            maxMatches.put("type", "integer");
            maxMatches.put("description", "Maximum matches to return. Default: " + DEFAULT_MAX_MATCHES);
            maxMatches.put("default", DEFAULT_MAX_MATCHES);
            properties.put("maxMatches", maxMatches);

            JSONObject includeBody = new JSONObject();
            includeBody.put("type", "boolean");
            includeBody.put("description", "Return full body (use sparingly!). Default: false");
            includeBody.put("default", false);
            properties.put("includeBody", includeBody);

            JSONObject maxBodyLength = new JSONObject();
            maxBodyLength.put("type", "integer");
            maxBodyLength.put("description", "Cap on body returned when includeBody=true. Counts CHARACTERS for text "
                + "bodies and BYTES (pre-base64) for binary bodies. Default: " + DEFAULT_MAX_BODY_LENGTH + ". "
                + "Output fields: bodyLength = chars in decoded text body (always 0 on binary path); "
                + "bodyByteLength = real wire byte count.");
            maxBodyLength.put("default", DEFAULT_MAX_BODY_LENGTH);
            properties.put("maxBodyLength", maxBodyLength);

            schema.put("properties", properties);

            // Only the two position fields are required; execute still falls back to 1 for each if
            // a caller leaves them out.
            JSONArray required = new JSONArray();
            required.put("pageIndex");
            required.put("transactionIndex");
            schema.put("required", required);

            return schema;
        } catch (JSONException e) {
            throw new RuntimeException("Failed to create input schema", e);
        }
    }

    @Override
    public JSONObject execute(JSONObject args) throws Exception {
        try {
            JSONObject result = new JSONObject();

            // Each failure below returns at once with an error code, so later steps can assume a
            // test case, pages, a transaction and a response all exist.
            HTTPTestCase testCase = testCaseProvider.getActiveTestCase();
            if (testCase == null) {
                result.put("error", "no_test_case");
                result.put("message", "No test case is currently open. Please open a test case first.");
                return result;
            }

            // testCaseId and pageCount are taken from the recorded test case before any replay
            // swap, so they still describe the recording when a replay is asked for.
            result.put("testCaseId", testCase.getName());

            List<WebPage> pages = testCase.getWebPages();
            if (pages == null || pages.isEmpty()) {
                result.put("error", "no_pages");
                result.put("message", "Test case has no pages.");
                return result;
            }

            // Get parameters
            int pageIdx = args.optInt("pageIndex", 1);
            int txnIdx = args.optInt("transactionIndex", 1);
            int replayIndex = args.optInt("replayIndex", -1);

            result.put("pageCount", pages.size());

            // Handle replay request
            if (replayIndex >= 0) {
                List<HTTPTestCaseReplay> replays = testCase.getReplays();
                if (replays == null || replays.isEmpty()) {
                    result.put("error", "no_replays");
                    result.put("message", "No replays available. Run a replay first.");
                    return result;
                }

                if (replayIndex >= replays.size()) {
                    result.put("error", "invalid_replay_index");
                    result.put("message", "Replay index " + replayIndex + " out of range. Available: 0-" + (replays.size() - 1));
                    return result;
                }

                HTTPTestCaseReplay replay = replays.get(replayIndex);
                testCase = replay.getTestcase();
            }

            // Validate page index
            WebPage page = McpToolUtils.findPage(testCase, pageIdx);
            if (page == null) {
                result.put("error", "invalid_page_index");
                result.put("message", McpToolUtils.invalidPageMessage(pageIdx, testCase.getNumberPages()));
                return result;
            }

            // Validate transaction index
            HttpTransaction txn = McpToolUtils.findTransaction(testCase, pageIdx, txnIdx);
            if (txn == null) {
                result.put("error", "invalid_transaction_index");
                result.put("message", McpToolUtils.invalidTransactionMessage(pageIdx, txnIdx, page.getCompositeSize()));
                return result;
            }

            HttpResponse response = txn.getResponse();
            if (response == null) {
                result.put("error", "no_response");
                result.put("message", "No response data available for this transaction.");
                return result;
            }

            // Add context
            result.put("pageIndex", pageIdx);
            result.put("transactionIndex", txnIdx);
            result.put("replayIndex", replayIndex);
            // A negative replayIndex, including the default -1, means the recorded response.
            result.put("isRecorded", replayIndex < 0);

            // Get URL from request
            if (txn.getRequest() != null) {
                String url = txn.getRequest().getFullURL(txn.isSecure());
                if (url != null) {
                    result.put("url", url);
                }
            }

            // Response details
            if (response.getStatusLine() != null) {
                result.put("statusCode", response.getStatusLine().getStatusCode());
                result.put("statusReason", response.getStatusLine().getReasonPhrase());
            }

            int contentLength = response.getContentLength();
            // The header value is reported as is; it can differ from the bodyLength and
            // bodyByteLength reported below.
            result.put("contentLength", contentLength);

            // Response headers
            HeaderSet headers = response.getHeaders();
            if (headers != null) {
                JSONArray headersArray = new JSONArray();
                // Headers are copied in order and duplicates are kept, so repeated names such as
                // several Set-Cookie lines all appear.
                for (int i = 0; i < headers.getNumberHeaders(); i++) {
                    JSONObject h = new JSONObject();
                    h.put("name", headers.getHeaderName(i));
                    h.put("value", headers.getHeaderValue(i));
                    headersArray.put(h);
                }
                result.put("headers", headersArray);

                // Content type
                String contentType = headers.getHeaderValueByID(HeaderID.CONTENT_TYPE);
                if (contentType != null) {
                    result.put("contentType", contentType);
                }

                // Set-Cookie headers
                JSONArray setCookies = extractSetCookies(headers);
                if (setCookies.length() > 0) {
                    result.put("setCookies", setCookies);
                }
            }

            // Body handling: the text is read only for text-like content types;
            // anything else is reported as structured metadata by BinaryBodyRenderer.
            String contentTypeForBody = headers != null ? headers.getHeaderValueByID(HeaderID.CONTENT_TYPE) : null;
            boolean isTextLike = BinaryBodyRenderer.isTextLikeContentType(contentTypeForBody);
            // The text is read only for text-like types; for any other type body stays null, so
            // the binary branch is taken.
            String body = isTextLike ? safeResponseTextContent(response) : null;
            // Three cases reach this branch: a type that is not text-like, text that failed to
            // read, and text that reads as empty. Search arguments are ignored here.
            if (body == null || body.isEmpty()) {
                // No readable text: report the raw byte length, and render the
                // bytes when there are any.
                result.put("bodyLength", 0);
                MessageBody rawBody = response.getBody();
                // Text that reads as empty may still have raw bytes, so the byte count decides
                // between the empty message and binary rendering.
                int byteLen = (rawBody == null) ? 0 : rawBody.getLength();
                if (byteLen <= 0) {
                    result.put("bodyByteLength", 0);
                    result.put("message", "Response body is empty.");
                } else {
                    boolean includeBody = args.optBoolean("includeBody", false);
                    // The same maxBodyLength argument is read here as a byte budget, in contrast
                    // to the character cap used on the text path.
                    int maxBytes = args.optInt("maxBodyLength", DEFAULT_MAX_BODY_LENGTH);
                    BinaryBodyRenderer.renderBinaryBody(result, response, includeBody, maxBytes);
                }
            } else {
                result.put("bodyLength", body.length());

                // Handle search
                String searchString = args.optString("searchString", null);
                String searchPattern = args.optString("searchPattern", null);
                // Negative inputs are clamped to 0: contextChars 0 gives snippets of just the
                // match, and maxMatches 0 gives an empty matches array.
                int contextChars = Math.max(0, args.optInt("contextChars", DEFAULT_CONTEXT_CHARS));
                int maxMatches = Math.max(0, args.optInt("maxMatches", DEFAULT_MAX_MATCHES));

                // When both are given, only searchString runs and searchPattern is ignored.
                if (searchString != null && !searchString.isEmpty()) {
                    // String search
                    JSONArray matches = findStringMatches(body, searchString, contextChars, maxMatches);
                    result.put("matches", matches);
                    result.put("matchCount", matches.length());
                } else if (searchPattern != null && !searchPattern.isEmpty()) {
                    // Validate pattern for length and potential ReDoS attacks
                    String patternError = validateRegexPattern(searchPattern);
                    if (patternError != null) {
                        result.put("searchError", patternError);
                    } else {
                        try {
                            JSONArray matches = findRegexMatches(body, searchPattern, contextChars, maxMatches);
                            result.put("matches", matches);
                            result.put("matchCount", matches.length());
                        } catch (PatternSyntaxException e) {
                            result.put("searchError", "Invalid regex pattern: " + e.getMessage());
                        }
                    }
                }

                // Include body if requested
                if (args.optBoolean("includeBody", false)) {
                    int maxLen = args.optInt("maxBodyLength", DEFAULT_MAX_BODY_LENGTH);
                    // With the default 10000 and a 25000-character body, the first 10000
                    // characters are returned and bodyTruncated is true.
                    if (body.length() > maxLen) {
                        result.put("body", body.substring(0, maxLen));
                        result.put("bodyTruncated", true);
                    } else {
                        result.put("body", body);
                        result.put("bodyTruncated", false);
                    }
                }
            }

            // Reached only when no error key was added; searchError alone still ends in success.
            result.put("status", "success");
            return result;
        } catch (JSONException e) {
            throw new RuntimeException("Failed to process JSON", e);
        }
    }

    /**
     * Safe wrapper around {@link HttpResponse#getTextContent()}.
     *
     * @param response the response to inspect
     * @return the body text when available, or {@code null} if reading it fails
     */
    private String safeResponseTextContent(HttpResponse response) {
        try {
            return response.getTextContent();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Scans every header rather than using a by-ID lookup, so that each repeated Set-Cookie line
     * gives one entry.
     */
    private JSONArray extractSetCookies(HeaderSet headers) throws JSONException {
        JSONArray cookies = new JSONArray();
        for (int i = 0; i < headers.getNumberHeaders(); i++) {
            String name = headers.getHeaderName(i);
            // The name comparison ignores case, so "set-cookie" and "SET-COOKIE" are both picked
            // up.
            if ("Set-Cookie".equalsIgnoreCase(name)) {
                String value = headers.getHeaderValue(i);
                if (value != null) {
                    JSONObject cookie = new JSONObject();
                    cookie.put("raw", value);
                    // Parse name and value (first part before ';')
                    int eqIdx = value.indexOf('=');
                    int semiIdx = value.indexOf(';');
                    // With no '=', or with '=' as the first character, only the raw string is
                    // stored and no name or value keys are added.
                    if (eqIdx > 0) {
                        String cookieName = value.substring(0, eqIdx);
                        String cookieValue = semiIdx > eqIdx
                            ? value.substring(eqIdx + 1, semiIdx)
                            : value.substring(eqIdx + 1);
                        cookie.put("name", cookieName);
                        cookie.put("value", cookieValue);
                    }
                    cookies.put(cookie);
                }
            }
        }
        return cookies;
    }

    /**
     * Validate a regex pattern for potential ReDoS attacks and length limits.
     * Returns an error message if the pattern is invalid, or null if valid.
     *
     * @param pattern the regex pattern to validate
     * @return error message string, or null if pattern is acceptable
     */
    private String validateRegexPattern(String pattern) {
        if (pattern == null || pattern.isEmpty()) {
            return "Pattern cannot be empty";
        }
        if (pattern.length() > MAX_PATTERN_LENGTH) {
            return "Pattern too long (max " + MAX_PATTERN_LENGTH + " characters)";
        }
        // The scan flags a group that contains + or * and is itself followed by + or *, as in
        // "(a+)+", and a group that contains | and is followed by + or *, as in "(a|b)*".
        if (REDOS_PATTERN.matcher(pattern).find()) {
            return "Pattern contains potentially dangerous constructs (nested quantifiers)";
        }
        return null;
    }

    /**
     * Matches are found by literal indexOf, so regex characters in the search string have no
     * special meaning here.
     */
    private JSONArray findStringMatches(String body, String search, int context, int max) throws JSONException {
        JSONArray matches = new JSONArray();
        int pos = 0;
        while (matches.length() < max && (pos = body.indexOf(search, pos)) >= 0) {
            // Each snippet spans context characters on each side, clipped at the body ends: with
            // context 100, a 5-character hit at position 40 gives the substring from 0 to 145.
            int start = Math.max(0, pos - context);
            int end = Math.min(body.length(), pos + search.length() + context);

            JSONObject match = new JSONObject();
            match.put("position", pos);
            match.put("snippet", body.substring(start, end));
            match.put("value", search);
            matches.put(match);

            // Stepping past the whole hit makes matches non-overlapping: "aa" in "aaaa" is found
            // at positions 0 and 2 only.
            pos += search.length();
        }
        return matches;
    }

    private JSONArray findRegexMatches(String body, String pattern, int context, int max) throws JSONException {
        JSONArray matches = new JSONArray();
        // Compiled on every call; a PatternSyntaxException goes to the caller in execute.
        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(body);

        // The max check comes first, so no further find is tried once the cap is reached; a
        // zero-length match still advances, because Matcher.find moves past it.
        while (matches.length() < max && m.find()) {
            int start = Math.max(0, m.start() - context);
            int end = Math.min(body.length(), m.end() + context);

            JSONObject match = new JSONObject();
            match.put("position", m.start());
            match.put("snippet", body.substring(start, end));
            match.put("value", m.group());

            // Add capture groups if any
            if (m.groupCount() > 0 && m.group(1) != null) {
                match.put("group1", m.group(1));
            }

            matches.put(match);
        }
        return matches;
    }
}
