package com.dalvinia.trainer.asm.assistant.mcp.tools;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.HTTPTestCaseReplay;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.HttpUrl;
import com.dalvinia.net.http.RequestLine;
import com.dalvinia.trainer.asm.assistant.mcp.ActiveTestCaseProvider;
import com.dalvinia.trainer.asm.assistant.mcp.McpTool;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * MCP tool that retrieves HTTP request details from an open test case.
 *
 * This tool gives direct access to request data for understanding and modifying
 * requests in agent mode. It returns the actual request as recorded or replayed.
 *
 * By default returns only metadata (method, URL, headers) without the full body.
 * Use includeBody=true to get the body, or searchString/searchPattern to find
 * specific values within the body.
 */
public class GetRequestDetailsTool implements McpTool {

    /**
     * These defaults are repeated in the schema descriptions as literal text, so both must change
     * together.
     */
    private static final int DEFAULT_CONTEXT_CHARS = 100;
    private static final int DEFAULT_MAX_MATCHES = 10;
    private static final int DEFAULT_MAX_BODY_LENGTH = 10000;

    // Security: Limits for regex validation to prevent ReDoS attacks
    private static final int MAX_PATTERN_LENGTH = 500;
    // Pattern to detect potentially dangerous nested quantifiers that cause ReDoS
    // Matches patterns like (a+)+ or (a*)* which are the main ReDoS vectors
    private static final java.util.regex.Pattern REDOS_PATTERN = 
        java.util.regex.Pattern.compile("\\([^)]*[+*][^)]*\\)[+*]|\\([^)]*\\|[^)]*\\)[+*]");

    // Headers to ignore in comparison output (dynamic/infrastructure headers)
    private static final java.util.Set<String> IGNORE_HEADERS = java.util.Collections.unmodifiableSet(
        new java.util.HashSet<>(java.util.Arrays.asList(
            "content-length", "date", "host", "user-agent"
        ))
    );

    private final ActiveTestCaseProvider testCaseProvider;

    public GetRequestDetailsTool(ActiveTestCaseProvider testCaseProvider) {
        this.testCaseProvider = testCaseProvider;
    }

    @Override
    public String getName() {
        // Clients call the tool by this name, so renaming it breaks existing callers.
        return "get_request_details";
    }

    @Override
    public String getDescription() {
        // The description names other tools and output fields that clients rely on. Keep it in
        // step with the fields execute actually writes.
        return "Get HTTP request details including method, URL, headers, cookies, query params. "
             + "By default returns metadata only (not the full body). Use searchString or searchPattern "
             + "to find specific values in the body. Use includeBody=true only when you need the raw "
             + "POST content. Use replayIndex to compare recorded vs replayed requests. "
             + "NOTE: header values returned here are the RAW recorded strings; they do NOT show "
             + "datasource substitutions (variables, bearer tokens, datasets). For header datasource "
             + "state use list_header_datasources (per transaction) or get_unconfigured_fields with "
             + "fieldName/includeHeaders=true (cross-transaction). "
             + "Binary or non-text bodies surface as isBinary=true plus contentEncoding, "
             + "bodyByteLength, and a leading-bytes hex preview (bodyHexPreview); pass includeBody=true "
             + "on a binary body to retrieve the full payload base64-encoded "
             + "(body field, bodyEncoding=\"base64\").";
    }

    @Override
    public JSONObject getInputSchema() {
        try {
            JSONObject schema = new JSONObject();
            schema.put("type", "object");

            JSONObject properties = new JSONObject();

            // pageIndex property
            JSONObject pageIndex = new JSONObject();
            pageIndex.put("type", "integer");
            pageIndex.put("description", "1-based page number (1 = first page)");
            properties.put("pageIndex", pageIndex);

            // transactionIndex property
            JSONObject transactionIndex = new JSONObject();
            transactionIndex.put("type", "integer");
            transactionIndex.put("description", "1-based transaction number within the page (1 = first transaction)");
            properties.put("transactionIndex", transactionIndex);

            // replayIndex property (for comparing recorded vs replayed)
            JSONObject replayIndex = new JSONObject();
            replayIndex.put("type", "integer");
            replayIndex.put("description", "Replay index (-1 for recorded/original, 0+ for specific replay). Default: -1");
            replayIndex.put("default", -1);
            properties.put("replayIndex", replayIndex);

            // Search properties
            JSONObject searchString = new JSONObject();
            searchString.put("type", "string");
            searchString.put("description", "Find this exact string in body, returns matches with context");
            properties.put("searchString", searchString);

            JSONObject searchPattern = new JSONObject();
            searchPattern.put("type", "string");
            searchPattern.put("description", "Regex pattern to search body, returns matches with context");
            properties.put("searchPattern", searchPattern);

            // Context and limits
            JSONObject contextChars = new JSONObject();
            contextChars.put("type", "integer");
            contextChars.put("description", "Characters of context around matches. Default: 100");
            contextChars.put("default", DEFAULT_CONTEXT_CHARS);
            properties.put("contextChars", contextChars);

            JSONObject maxMatches = new JSONObject();
            maxMatches.put("type", "integer");
            maxMatches.put("description", "Maximum matches to return. Default: 10");
            maxMatches.put("default", DEFAULT_MAX_MATCHES);
            properties.put("maxMatches", maxMatches);

            JSONObject includeBody = new JSONObject();
            includeBody.put("type", "boolean");
            includeBody.put("description", "Return full body (use sparingly!). Default: false");
            includeBody.put("default", false);
            properties.put("includeBody", includeBody);

            JSONObject maxBodyLength = new JSONObject();
            maxBodyLength.put("type", "integer");
            maxBodyLength.put("description", "Cap on body returned when includeBody=true. Counts CHARACTERS for text " +
                    "bodies and BYTES (pre-base64) for binary bodies. Default: 10000. Output fields: bodyLength = " +
                    "chars in decoded text body (always 0 on binary path); bodyByteLength = real wire byte count.");
            maxBodyLength.put("default", DEFAULT_MAX_BODY_LENGTH);
            properties.put("maxBodyLength", maxBodyLength);

            // Replay comparison
            JSONObject compareWithReplay = new JSONObject();
            compareWithReplay.put("type", "boolean");
            compareWithReplay.put("description", "Compare recorded request with most recent replay, returning structured diff of headers, cookies, queryParams, and body params. Default: false");
            compareWithReplay.put("default", false);
            properties.put("compareWithReplay", compareWithReplay);

            schema.put("properties", properties);

            // Only the two indices are required. Every other argument falls back to the defaults
            // read in execute.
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

            // Get the active test case from the provider
            HTTPTestCase testCase = testCaseProvider.getActiveTestCase();
            // Error results carry "error" and "message" but no "status" field. Only a full success
            // sets status.
            if (testCase == null) {
                result.put("error", "no_test_case");
                result.put("message", "No test case is currently open. Please open a test case first.");
                return result;
            }

            // Read the requested indices
            int pageIdx = args.getInt("pageIndex");
            int txnIdx = args.getInt("transactionIndex");
            // Any negative value, not only -1, selects the recording and makes isRecorded true.
            int replayIndex = args.optInt("replayIndex", -1);

            // Resolve test case (recorded or replayed)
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
                // From here on, testCase is the replayed one. The page and transaction lookups and
                // their error messages refer to the replay's pages, not the recording's.
                testCase = replay.getTestcase();
            }

            // Find the page
            WebPage page = McpToolUtils.findPage(testCase, pageIdx);
            if (page == null) {
                result.put("error", "invalid_page_index");
                result.put("message", McpToolUtils.invalidPageMessage(pageIdx, testCase.getNumberPages()));
                return result;
            }

            // Find the transaction
            HttpTransaction txn = McpToolUtils.findTransaction(testCase, pageIdx, txnIdx);
            if (txn == null) {
                result.put("error", "invalid_transaction_index");
                result.put("message", McpToolUtils.invalidTransactionMessage(pageIdx, txnIdx, page.getCompositeSize()));
                return result;
            }

            HttpRequest request = txn.getRequest();
            if (request == null) {
                result.put("error", "no_request");
                result.put("message", "No request data available for this transaction.");
                return result;
            }


            // Build the response
            result.put("pageIndex", pageIdx);
            result.put("transactionIndex", txnIdx);
            result.put("replayIndex", replayIndex);
            result.put("isRecorded", replayIndex < 0);


            // Request line info
            RequestLine requestLine = request.getRequestLine();
            if (requestLine != null) {
                result.put("method", requestLine.getMethod());
                HttpUrl url = requestLine.getUrl();
                if (url != null) {
                    result.put("host", url.getHost());
                    result.put("path", url.getPath());
                    String query = url.getQuery();
                    if (query != null && !query.isEmpty()) {
                        result.put("query", query);
                        result.put("queryParams", parseQueryString(query));
                    }
                }
            }

            // Full URL
            result.put("url", request.getFullURL(txn.isSecure()));
            result.put("isSecure", txn.isSecure());

            // Headers
            HeaderSet headers = request.getHeaders();
            if (headers != null) {
                JSONArray headersArray = new JSONArray();
                int numHeaders = headers.getNumberHeaders();
                for (int i = 0; i < numHeaders; i++) {
                    JSONObject h = new JSONObject();
                    h.put("name", headers.getHeaderName(i));
                    h.put("value", headers.getHeaderValue(i));
                    headersArray.put(h);
                }
                result.put("headers", headersArray);

                // Content-Type (useful for understanding body)
                String contentType = headers.getHeaderValueByID(HeaderID.CONTENT_TYPE);
                if (contentType != null) {
                    result.put("contentType", contentType);
                }

                // Cookies extracted separately for convenience
                JSONArray cookies = extractCookies(headers);
                if (cookies.length() > 0) {
                    result.put("cookies", cookies);
                }
            }

            // Body handling
            // Split text-like vs binary on Content-Type: text-like bodies are
            // produced via getTextContent(). Binary bodies skip the String
            // decode entirely and surface as metadata + hex preview +
            // base64-on-opt-in (see BinaryBodyRenderer.renderBinaryBody).
            String contentTypeForBody = headers != null ? headers.getHeaderValueByID(HeaderID.CONTENT_TYPE) : null;
            boolean isTextLike = BinaryBodyRenderer.isTextLikeContentType(contentTypeForBody);
            // Non-text-like types never reach getTextContent, so body is null and control goes to
            // the else branch. A text-like but empty body goes there too, and is then reported by
            // byte length.
            String body = isTextLike ? getRequestBodyAsString(request) : null;
            if (body != null && !body.isEmpty()) {
                // Always include body length
                result.put("bodyLength", body.length());

                String searchString = args.optString("searchString", null);
                String searchPattern = args.optString("searchPattern", null);
                // Clamp negatives to 0 so a bad value ("contextChars": -1)
                // can't produce invalid substring bounds.
                int contextChars = Math.max(0, args.optInt("contextChars", DEFAULT_CONTEXT_CHARS));
                int maxMatches = Math.max(0, args.optInt("maxMatches", DEFAULT_MAX_MATCHES));

                // Search mode
                if (searchString != null && !searchString.isEmpty()) {
                    JSONArray matches = findStringMatches(body, searchString, contextChars, maxMatches);
                    result.put("matches", matches);
                    result.put("matchCount", matches.length());
                }
                else if (searchPattern != null && !searchPattern.isEmpty()) {
                    // Security: Validate regex pattern before use
                    String patternError = validateRegexPattern(searchPattern);
                    if (patternError != null) {
                        result.put("searchError", patternError);
                    } else {
                        try {
                            JSONArray matches = findRegexMatches(body, searchPattern, contextChars, maxMatches);
                            result.put("matches", matches);
                            result.put("matchCount", matches.length());
                        } catch (java.util.regex.PatternSyntaxException e) {
                            // A pattern that passes validation but does not compile produces
                            // searchError. The rest of the response, including the body, is still
                            // built.
                            result.put("searchError", "Invalid regex pattern: " + e.getMessage());
                        }
                    }
                }

                // Include full body if requested
                if (args.optBoolean("includeBody", false)) {
                    int maxLen = args.optInt("maxBodyLength", DEFAULT_MAX_BODY_LENGTH);
                    // On this path, maxBodyLength counts characters of the decoded text.
                    if (body.length() > maxLen) {
                        result.put("body", body.substring(0, maxLen));
                        result.put("bodyTruncated", true);
                    } else {
                        result.put("body", body);
                        result.put("bodyTruncated", false);
                    }
                }
            } else {
                // No text-decodable body. Two sub-cases:
                //   (a) raw wire bytes present but not text-like -> binary
                //       body; render metadata + hex preview + optional base64.
                //   (b) no body at all -> bodyByteLength=0.
                result.put("bodyLength", 0);
                com.dalvinia.net.http.MessageBody rawBody = request.getBody();
                // A missing body and a zero-length body are treated the same.
                int byteLen = (rawBody == null) ? 0 : rawBody.getLength();
                if (byteLen > 0) {
                    boolean includeBody = args.optBoolean("includeBody", false);
                    int maxBytes = args.optInt("maxBodyLength",
                            DEFAULT_MAX_BODY_LENGTH);
                    // On this path, maxBodyLength caps raw bytes before base64, not characters.
                    BinaryBodyRenderer.renderBinaryBody(result, request, includeBody, maxBytes);
                } else {
                    // Empty body: only report a zero byte length.
                    result.put("bodyByteLength", 0);
                }
            }

            // Add replay comparison if requested
            if (args.optBoolean("compareWithReplay", false)) {
                // The comparison always starts from the active test case and its most recent
                // replay, even when replayIndex picked a different replay above. The request
                // returned in the rest of the result and the pair being compared can therefore
                // differ.
                HTTPTestCase origTestCase = testCaseProvider.getActiveTestCase();
                JSONObject comparison = buildComparison(origTestCase, pageIdx, txnIdx);
                if (comparison != null) {
                    result.put("comparison", comparison);
                }
            }

            result.put("status", "success");
            return result;

        } catch (JSONException e) {
            throw new RuntimeException("Failed to process JSON", e);
        }
    }

    /**
     * Parses a query string into a JSON array of {name, value} objects.
     * Properly handles URL-encoded values in query parameter names and values.
     */
    private JSONArray parseQueryString(String query) throws JSONException {
        JSONArray params = new JSONArray();
        if (query == null || query.isEmpty()) {
            return params;
        }

        String[] pairs = query.split("&");
        for (String pair : pairs) {
            int eqIdx = pair.indexOf('=');
            JSONObject param = new JSONObject();
            // A pair with no '=' or with '=' first is kept as a name with an empty value. "flag"
            // gives name "flag", and "=x" gives name "=x" with value "". queryParamsToMap drops
            // both kinds, so this listing can show parameters that the comparison never sees.
            if (eqIdx > 0) {
                String rawName = pair.substring(0, eqIdx);
                String rawValue = eqIdx < pair.length() - 1 ? pair.substring(eqIdx + 1) : "";
                // URL-decode both name and value to handle encoded characters
                param.put("name", urlDecode(rawName));
                param.put("value", urlDecode(rawValue));
            } else {
                param.put("name", urlDecode(pair));
                param.put("value", "");
            }
            params.put(param);
        }
        return params;
    }
    
    /**
     * URL-decodes a string, handling encoding errors gracefully.
     * @param value The string to decode
     * @return Decoded string, or original if decoding fails
     */
    private String urlDecode(String value) {
        if (value == null) {
            return null;
        }
        try {
            // URLDecoder also turns '+' into a space. A malformed escape such as "%zz" throws
            // IllegalArgumentException, and the undecoded input is returned.
            return java.net.URLDecoder.decode(value, "UTF-8");
        } catch (java.io.UnsupportedEncodingException | IllegalArgumentException e) {
            // UTF-8 is always supported, but return original on any failure
            return value;
        }
    }
    
    /**
     * Validates a regex pattern for safety.
     * Security: Prevents ReDoS attacks and other dangerous patterns.
     * @param pattern The pattern to validate
     * @return Error message if invalid, null if valid
     */
    private String validateRegexPattern(String pattern) {
        // Check for null or empty
        if (pattern == null || pattern.isEmpty()) {
            return "Pattern cannot be empty";
        }
        
        // Check length to prevent resource exhaustion
        if (pattern.length() > MAX_PATTERN_LENGTH) {
            return "Pattern too long (max " + MAX_PATTERN_LENGTH + " characters)";
        }
        
        // Check for known ReDoS patterns (nested quantifiers)
        if (REDOS_PATTERN.matcher(pattern).find()) {
            return "Pattern contains potentially dangerous constructs (nested quantifiers)";
        }
        
        return null; // Valid
    }

    /**
     * Extracts cookies from the Cookie header.
     */
    private JSONArray extractCookies(HeaderSet headers) throws JSONException {
        JSONArray cookies = new JSONArray();
        String cookieHeader = headers.getHeaderValueByID(HeaderID.COOKIE);
        if (cookieHeader != null && !cookieHeader.isEmpty()) {
            // Cookie header format: name1=value1; name2=value2
            String[] cookiePairs = cookieHeader.split(";");
            for (String cookie : cookiePairs) {
                // Cookie pairs are separated by "; ", so each piece is trimmed before it is split
                // on '='.
                cookie = cookie.trim();
                int eqIdx = cookie.indexOf('=');
                JSONObject c = new JSONObject();
                // As with query pairs, a cookie without a usable '=' is listed here with an empty
                // value, but cookiesToMap skips it.
                if (eqIdx > 0) {
                    String rawName = cookie.substring(0, eqIdx);
                    // The explicit check gives "" when '=' is the last character, the same result
                    // substring(eqIdx + 1) would give.
                    String rawValue = eqIdx < cookie.length() - 1 
                        ? cookie.substring(eqIdx + 1) : "";
                    c.put("name", rawName);
                    c.put("value", rawValue);
                } else {
                    c.put("name", cookie);
                    c.put("value", "");
                }
                cookies.put(c);
            }
        }
        return cookies;
    }

    /**
     * Gets the request body as a string.
     */
    private String getRequestBodyAsString(HttpRequest request) {
        try {
            if (request == null) return null;
            // Check if body exists first
            if (request.getBody() == null) return null;
            return request.getTextContent();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Finds string matches in body and returns them with context.
     */
    private JSONArray findStringMatches(String body, String search, int context, int max) throws JSONException {
        JSONArray matches = new JSONArray();
        int pos = 0;
        // The caller must pass a non-empty search string. With an empty one, indexOf keeps
        // returning the same position and pos never advances, so the loop stops only at max and
        // yields max copies of one match. Matches never overlap because pos jumps past each hit:
        // searching "aa" in "aaaa" gives positions 0 and 2, not 0, 1 and 2.
        while (matches.length() < max && (pos = body.indexOf(search, pos)) >= 0) {
            int start = Math.max(0, pos - context);
            int end = Math.min(body.length(), pos + search.length() + context);
            JSONObject match = new JSONObject();
            match.put("position", pos);
            match.put("snippet", body.substring(start, end));
            match.put("value", search);
            matches.put(match);
            pos += search.length();
        }
        return matches;
    }

    /**
     * Finds regex matches in body and returns them with context.
     */
    private JSONArray findRegexMatches(String body, String pattern, int context, int max) throws JSONException {
        JSONArray matches = new JSONArray();
        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(body);
        // Matcher.find steps past zero-length matches, so a pattern like "x*" still ends, but it
        // can fill the result with empty values up to max.
        while (matches.length() < max && m.find()) {
            // Snippet bounds are clamped to the body. In a 50-character body, a 5-character match
            // at 10 with context 100 gives the snippet [0, 50).
            int start = Math.max(0, m.start() - context);
            int end = Math.min(body.length(), m.end() + context);
            JSONObject match = new JSONObject();
            match.put("position", m.start());
            match.put("snippet", body.substring(start, end));
            match.put("value", m.group());
            // Include the first captured group if any
            if (m.groupCount() > 0 && m.group(1) != null) {
                match.put("group1", m.group(1));
            }
            matches.put(match);
        }
        return matches;
    }

    // ========== Replay Comparison ==========

    /**
     * Builds a comparison between the most recent replay and the original recorded request.
     *
     * @param originalTestCase The original test case (not replay)
     * @param pageIdx The page index (1-based)
     * @param txnIdx The transaction index (1-based)
     * @return JSON object with comparison details or an error entry, or null if there is no test case
     * @throws JSONException If JSON manipulation fails
     */
    private JSONObject buildComparison(HTTPTestCase originalTestCase, int pageIdx, int txnIdx) throws JSONException {
        if (originalTestCase == null) {
            return null;
        }

        List<HTTPTestCaseReplay> replays = originalTestCase.getReplays();
        // When there is no replay, an error object is still returned and goes under "comparison".
        // Only a missing test case returns null and omits the key.
        if (replays == null || replays.isEmpty()) {
            JSONObject result = new JSONObject();
            result.put("error", "No replays available for comparison");
            return result;
        }

        // Get most recent replay (last in list)
        HTTPTestCaseReplay mostRecentReplay = replays.get(replays.size() - 1);
        HTTPTestCase replayedTestCase = mostRecentReplay.getTestcase();

        HttpRequest recordedRequest = getRequestAt(originalTestCase, pageIdx, txnIdx);
        if (recordedRequest == null) {
            JSONObject result = new JSONObject();
            result.put("error", "Cannot find recorded request at specified location");
            return result;
        }

        HttpRequest replayedRequest = getRequestAt(replayedTestCase, pageIdx, txnIdx);
        if (replayedRequest == null) {
            JSONObject result = new JSONObject();
            result.put("error", "Cannot find replayed request at specified location");
            return result;
        }

        JSONObject comparison = new JSONObject();
        // This is always the last replay's index, independent of the replayIndex argument.
        comparison.put("replayIndex", replays.size() - 1);

        // Get transaction-specific secure flags from the test cases (not just request)
        HttpTransaction recordedTxn = getTransactionAt(originalTestCase, pageIdx, txnIdx);
        HttpTransaction replayedTxn = getTransactionAt(replayedTestCase, pageIdx, txnIdx);

        // Build full URLs for both to compare
        String recordedUrl = recordedRequest.getFullURL(recordedTxn != null && recordedTxn.isSecure());
        String replayedUrl = replayedRequest.getFullURL(replayedTxn != null && replayedTxn.isSecure());
        comparison.put("recordedUrl", recordedUrl);
        comparison.put("replayedUrl", replayedUrl);

        // 1. URL Path comparison (segment by segment)
        JSONObject urlPathDiff = compareUrlPaths(recordedUrl, replayedUrl);
        if (urlPathDiff != null) {
            comparison.put("urlPathDiff", urlPathDiff);
        }

        // 2. Headers comparison
        JSONArray headerDiffs = compareHeaders(recordedRequest, replayedRequest);
        if (headerDiffs.length() > 0) {
            comparison.put("headerDiffs", headerDiffs);
        }

        // 3. Cookies comparison
        JSONArray cookieDiffs = compareCookies(recordedRequest, replayedRequest);
        if (cookieDiffs.length() > 0) {
            comparison.put("cookieDiffs", cookieDiffs);
        }

        // 4. Query params comparison
        JSONArray queryParamDiffs = compareQueryParams(recordedRequest, replayedRequest);
        if (queryParamDiffs.length() > 0) {
            comparison.put("queryParamDiffs", queryParamDiffs);
        }

        // 5. Body params comparison (for form-urlencoded)
        JSONArray bodyParamDiffs = compareBodyParams(recordedRequest, replayedRequest);
        if (bodyParamDiffs.length() > 0) {
            comparison.put("bodyParamDiffs", bodyParamDiffs);
        }

        // Calculate total differences
        int totalDiffs = headerDiffs.length() + cookieDiffs.length() +
                        queryParamDiffs.length() + bodyParamDiffs.length();
        boolean urlPathChanged = urlPathDiff != null;
        // A changed path adds exactly one to the total, however many segments differ.
        if (urlPathChanged) {
            totalDiffs++;
        }
        comparison.put("totalDifferences", totalDiffs);
        comparison.put("hasDifferences", totalDiffs > 0);
        comparison.put("urlPathChanged", urlPathChanged);

        return comparison;
    }

    /**
     * Gets a request from the test case at the specified indices.
     *
     * @param testCase The test case
     * @param pageIdx The page index (1-based)
     * @param txnIdx The transaction index (1-based)
     * @return The request, or null if not found
     */
    private HttpRequest getRequestAt(HTTPTestCase testCase, int pageIdx, int txnIdx) {
        HttpTransaction txn = getTransactionAt(testCase, pageIdx, txnIdx);
        return txn != null ? txn.getRequest() : null;
    }

    /**
     * Gets a transaction from the test case at the specified indices.
     *
     * @param testCase The test case
     * @param pageIdx The page index (1-based)
     * @param txnIdx The transaction index (1-based)
     * @return The transaction, or null if not found
     */
    private HttpTransaction getTransactionAt(HTTPTestCase testCase, int pageIdx, int txnIdx) {
        return McpToolUtils.findTransaction(testCase, pageIdx, txnIdx);
    }

    /**
     * Compares URL paths segment by segment between recorded and replayed URLs.
     *
     * @param recordedUrl The recorded request URL
     * @param replayedUrl The replayed request URL
     * @return JSON object with path differences, or null if paths match
     */
    private JSONObject compareUrlPaths(String recordedUrl, String replayedUrl) throws JSONException {
        if (recordedUrl == null || replayedUrl == null) {
            return null;
        }

        // Extract paths from URLs (handle both http://host/path and just /path formats)
        String recordedPath = extractPath(recordedUrl);
        String replayedPath = extractPath(replayedUrl);

        // extractPath never returns null, so equals is safe to call here.
        if (recordedPath.equals(replayedPath)) {
            return null; // No difference
        }

        JSONObject diff = new JSONObject();
        diff.put("type", "url_path_modified");
        diff.put("recordedPath", recordedPath);
        diff.put("replayedPath", replayedPath);

        // Segment-by-segment comparison for detailed diff
        String[] recordedSegments = recordedPath.split("/");
        String[] replayedSegments = replayedPath.split("/");

        JSONArray segmentDiffs = new JSONArray();
        int maxLen = Math.max(recordedSegments.length, replayedSegments.length);

        for (int i = 0; i < maxLen; i++) {
            String recSeg = i < recordedSegments.length ? recordedSegments[i] : null;
            String repSeg = i < replayedSegments.length ? replayedSegments[i] : null;

            if (recSeg == null && repSeg != null) {
                // Added segment in replay
                JSONObject segDiff = new JSONObject();
                segDiff.put("index", i);
                segDiff.put("type", "added_in_replay");
                segDiff.put("replayedValue", repSeg);
                segmentDiffs.put(segDiff);
            } else if (recSeg != null && repSeg == null) {
                // Removed segment in replay
                JSONObject segDiff = new JSONObject();
                segDiff.put("index", i);
                segDiff.put("type", "missing_in_replay");
                segDiff.put("recordedValue", recSeg);
                segmentDiffs.put(segDiff);
            } else if (recSeg != null && !recSeg.equals(repSeg)) {
                // Modified segment
                JSONObject segDiff = new JSONObject();
                segDiff.put("index", i);
                segDiff.put("type", "modified");
                segDiff.put("recordedValue", recSeg);
                segDiff.put("replayedValue", repSeg);
                segmentDiffs.put(segDiff);
            }
        }

        if (segmentDiffs.length() > 0) {
            diff.put("segmentDiffs", segmentDiffs);
        }

        return diff;
    }

    /**
     * Extracts the path portion from a URL string.
     *
     * @param url The full URL
     * @return The path portion (e.g., "/path/to/resource"), without query string
     */
    private String extractPath(String url) {
        if (url == null) {
            return "";
        }

        // Remove protocol and host if present
        int schemeEnd = url.indexOf("://");
        if (schemeEnd > 0) {
            int pathStart = url.indexOf('/', schemeEnd + 3);
            if (pathStart > 0) {
                url = url.substring(pathStart);
            } else {
                return "/";
            }
        }

        // Remove query string
        int queryStart = url.indexOf('?');
        // The check is > 0 rather than >= 0, so a URL that is only a query, like "?a=1", is
        // returned unchanged.
        if (queryStart > 0) {
            url = url.substring(0, queryStart);
        }

        return url;
    }

    /**
     * Compares two maps of string key-value pairs and returns a JSONArray of differences.
     * This is a helper method that consolidates the common comparison logic used by
     * compareHeaders, compareCookies, compareQueryParams, and compareBodyParams.
     *
     * @param recordedMap The map from the recorded request
     * @param replayedMap The map from the replayed request
     * @param ignoreKeys Set of lowercase keys to ignore (matched case-insensitively, can be null)
     * @param truncateValues Whether to truncate the reported values (for body params)
     * @return JSONArray of difference objects
     * @throws JSONException If JSON manipulation fails
     */
    private JSONArray compareMaps(Map<String, String> recordedMap, Map<String, String> replayedMap,
            java.util.Set<String> ignoreKeys, boolean truncateValues) throws JSONException {
        JSONArray diffs = new JSONArray();

        // Iteration order of the HashSet decides the order of the reported diffs, so that order is
        // not stable between runs.
        java.util.Set<String> allNames = new java.util.HashSet<>();
        allNames.addAll(recordedMap.keySet());
        allNames.addAll(replayedMap.keySet());

        for (String name : allNames) {
            // Skip ignored keys
            if (ignoreKeys != null && ignoreKeys.contains(name.toLowerCase())) {
                continue;
            }

            String recordedVal = recordedMap.get(name);
            String replayedVal = replayedMap.get(name);

            if (recordedVal == null && replayedVal != null) {
                // Added in replay
                JSONObject diff = new JSONObject();
                diff.put("name", name);
                diff.put("type", "added_in_replay");
                diff.put("replayedValue", truncateValues ? truncateValue(replayedVal) : replayedVal);
                diffs.put(diff);
            } else if (recordedVal != null && replayedVal == null) {
                // Missing in replay
                JSONObject diff = new JSONObject();
                diff.put("name", name);
                diff.put("type", "missing_in_replay");
                diff.put("recordedValue", truncateValues ? truncateValue(recordedVal) : recordedVal);
                diffs.put(diff);
            } else if (recordedVal != null && !recordedVal.equals(replayedVal)) {
                // Modified
                JSONObject diff = new JSONObject();
                diff.put("name", name);
                diff.put("type", "modified");
                diff.put("recordedValue", truncateValues ? truncateValue(recordedVal) : recordedVal);
                diff.put("replayedValue", truncateValues ? truncateValue(replayedVal) : replayedVal);
                diffs.put(diff);
            }
        }

        return diffs;
    }

    /**
     * Compares headers between recorded and replayed requests.
     * Headers like content-length and date are ignored as they're
     * dynamic and not useful for comparison.
     */
    private JSONArray compareHeaders(HttpRequest recorded, HttpRequest replayed) throws JSONException {
        Map<String, String> recordedHeaders = headersToMap(recorded.getHeaders());
        Map<String, String> replayedHeaders = headersToMap(replayed.getHeaders());
        return compareMaps(recordedHeaders, replayedHeaders, IGNORE_HEADERS, false);
    }

    /**
     * Compares cookies between recorded and replayed requests.
     */
    private JSONArray compareCookies(HttpRequest recorded, HttpRequest replayed) throws JSONException {
        Map<String, String> recordedCookies = cookiesToMap(recorded.getHeaders());
        Map<String, String> replayedCookies = cookiesToMap(replayed.getHeaders());
        return compareMaps(recordedCookies, replayedCookies, null, false);
    }

    /**
     * Compares query parameters between recorded and replayed requests.
     */
    private JSONArray compareQueryParams(HttpRequest recorded, HttpRequest replayed) throws JSONException {
        Map<String, String> recordedParams = queryParamsToMap(recorded);
        Map<String, String> replayedParams = queryParamsToMap(replayed);
        return compareMaps(recordedParams, replayedParams, null, false);
    }

    /**
     * Compares body parameters for form-urlencoded requests.
     */
    private JSONArray compareBodyParams(HttpRequest recorded, HttpRequest replayed) throws JSONException {
        Map<String, String> recordedParams = bodyParamsToMap(recorded);
        Map<String, String> replayedParams = bodyParamsToMap(replayed);

        // Nothing to compare if neither has parameters
        if (recordedParams.isEmpty() && replayedParams.isEmpty()) {
            return new JSONArray();
        }

        // Use compareMaps with truncateValues=true for body params (long values)
        return compareMaps(recordedParams, replayedParams, null, true);
    }

    // ========== Helper Methods for Parsing ==========

    /**
     * Converts HeaderSet to a Map for comparison.
     */
    private Map<String, String> headersToMap(HeaderSet headers) {
        Map<String, String> map = new HashMap<>();
        if (headers != null) {
            int numHeaders = headers.getNumberHeaders();
            for (int i = 0; i < numHeaders; i++) {
                // Names are used as map keys case-sensitively. A repeated header keeps only its
                // last value, so for the comparison "Accept" and "accept" are distinct names, and
                // two "Cookie" lines collapse to one.
                map.put(headers.getHeaderName(i), headers.getHeaderValue(i));
            }
        }
        return map;
    }

    /**
     * Converts Cookie header to a Map for comparison.
     */
    private Map<String, String> cookiesToMap(HeaderSet headers) {
        Map<String, String> map = new HashMap<>();
        if (headers == null) {
            return map;
        }

        String cookieHeader = headers.getHeaderValueByID(HeaderID.COOKIE);
        if (cookieHeader != null && !cookieHeader.isEmpty()) {
            String[] pairs = cookieHeader.split(";");
            for (String pair : pairs) {
                pair = pair.trim();
                int eqIdx = pair.indexOf('=');
                if (eqIdx > 0) {
                    String name = pair.substring(0, eqIdx);
                    String value = eqIdx < pair.length() - 1 ? pair.substring(eqIdx + 1) : "";
                    map.put(name, value);
                }
            }
        }
        return map;
    }

    /**
     * Converts query string to a Map for comparison.
     * Properly handles URL-encoded values in query parameter names and values.
     */
    private Map<String, String> queryParamsToMap(HttpRequest request) {
        Map<String, String> map = new HashMap<>();
        RequestLine requestLine = request.getRequestLine();
        if (requestLine == null) {
            return map;
        }

        HttpUrl url = requestLine.getUrl();
        if (url == null) {
            return map;
        }

        String query = url.getQuery();
        if (query != null && !query.isEmpty()) {
            String[] pairs = query.split("&");
            for (String pair : pairs) {
                int eqIdx = pair.indexOf('=');
                if (eqIdx > 0) {
                    // URL-decode the name and value for proper comparison
                    String name = urlDecode(pair.substring(0, eqIdx));
                    String value = eqIdx < pair.length() - 1 ? urlDecode(pair.substring(eqIdx + 1)) : "";
                    map.put(name, value);
                }
            }
        }
        return map;
    }

    /**
     * Converts form-urlencoded body to a Map for comparison.
     */
    private Map<String, String> bodyParamsToMap(HttpRequest request) {
        Map<String, String> map = new HashMap<>();
        // Unlike execute, this decodes the body without first checking whether the Content-Type is
        // text-like.
        String body = getRequestBodyAsString(request);
        if (body == null || body.isEmpty()) {
            return map;
        }

        // Check Content-Type to see if it's form-urlencoded
        HeaderSet headers = request.getHeaders();
        // When there is no header set, the body is parsed as form data without any Content-Type
        // check. With headers present, the match is a case-sensitive substring test, so
        // "application/x-www-form-urlencoded; charset=UTF-8" qualifies.
        if (headers != null) {
            String contentType = headers.getHeaderValueByID(HeaderID.CONTENT_TYPE);
            if (contentType == null || !contentType.contains("application/x-www-form-urlencoded")) {
                return map;
            }
        }

        String[] pairs = body.split("&");
        for (String pair : pairs) {
            int eqIdx = pair.indexOf('=');
            if (eqIdx > 0) {
                // URL-decode the name and value for proper comparison
                String name = urlDecode(pair.substring(0, eqIdx));
                String value = eqIdx < pair.length() - 1 ? urlDecode(pair.substring(eqIdx + 1)) : "";
                map.put(name, value);
            }
        }
        return map;
    }

    // ========== Utility Methods ==========

    /**
     * Truncates a value if it exceeds a maximum length.
     */
    private String truncateValue(String value) {
        if (value == null) {
            return null;
        }
        // Only body-parameter values are cut. A 250-character value becomes its first 200
        // characters plus "...[truncated]", 214 characters in all.
        int maxLen = 200;
        if (value.length() > maxLen) {
            return value.substring(0, maxLen) + "...[truncated]";
        }
        return value;
    }
}
