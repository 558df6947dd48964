/*
 * Searches the currently open test case for one literal value and returns a JSON report of where
 * it occurs: request URLs, response status lines, headers and bodies. execute checks the arguments
 * and picks the testcases to scan: the recorded one, one replay, or the recorded one plus every
 * replay. It walks each testcase page by page and transaction by transaction, scanning the request
 * side and then the response side. Every scan method appends to one shared ScanContext whose match
 * list and cap end all loops once the list is full. addHints then adds a likely-origin guess and
 * warnings about repeated occurrences.
 */
package com.dalvinia.trainer.asm.assistant.mcp.tools;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.RequestLine;
import com.dalvinia.net.http.StatusLine;
import com.dalvinia.trainer.asm.assistant.mcp.ActiveTestCaseProvider;
import com.dalvinia.trainer.asm.assistant.mcp.McpTool;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tool that searches all transactions in a test case for a specific value,
 * in request URLs, response status lines, headers and bodies.
 *
 * <p>Useful for finding where a dynamic value originates (e.g., for creating
 * a detection rule) and where it is later sent back in requests.</p>
 */
public class FindValueOriginTool implements McpTool {

    /**
     * Number of body characters kept on each side of the first body match in the "context" field.
     * For example, a 12-character match at offset 120 in a 500-character body gives context
     * 70..182.
     */
    private static final int CONTEXT_CHARS = 50;

    /**
     * Default cap on the number of matches returned. The result's
     * {@code maxMatchesReached} flag tells the caller when results were truncated.
     */
    private static final int DEFAULT_MAX_MATCHES = 20;

    /**
     * Queried on every execute call, so each call scans whichever test case is active at that
     * moment rather than one fixed at construction.
     */
    private final ActiveTestCaseProvider testCaseProvider;

    public FindValueOriginTool(ActiveTestCaseProvider testCaseProvider) {
        this.testCaseProvider = testCaseProvider;
    }

    @Override
    public String getName() {
        // Identifier under which callers invoke this tool; it must stay stable for existing
        // clients.
        return "find_value_origin";
    }

    @Override
    public String getDescription() {
        // Text the calling client reads to decide how to use the tool. It states the unconditional
        // URL and status-line scanning and the replayIndex values, so keep it in step with
        // execute, scanRequest and scanResponse.
        return "Search every transaction in the test case for occurrences of a value. "
                + "Covers both request side (URL, headers, body) and response side "
                + "(status, headers, body). Use to find the origin of a dynamic value "
                + "(typically a response-side match earlier in the flow) so you can "
                + "create a detection rule to extract it, AND to find downstream "
                + "request-side consumers of the same value. Every match carries "
                + "direction (request|response) and replayIndex; header matches "
                + "also carry position (zero-based char offset within the header "
                + "value) and headerType (set_cookie|cookie|normal). Request URL "
                + "and response status line are scanned unconditionally \u2014 only "
                + "headers and bodies are gated by searchHeaders / searchBody. "
                + "Use replayIndex=-1 (default) for the recorded testcase, "
                + "replayIndex>=0 for a specific replay, or replayIndex=-2 for a "
                + "recorded+all-replays union.";
    }

    @Override
    public JSONObject getInputSchema() {
        try {
            // Built fresh on each call. Only searchValue is required; the defaults stated in the
            // descriptions are applied in execute, not declared in the schema.
            JSONObject schema = new JSONObject();
            schema.put("type", "object");

            JSONObject properties = new JSONObject();

            JSONObject searchValue = new JSONObject();
            searchValue.put("type", "string");
            searchValue.put("description",
                    "The value to search for (e.g., a dynamic path segment like '5eaf848a0845')");
            properties.put("searchValue", searchValue);

            JSONObject searchHeaders = new JSONObject();
            searchHeaders.put("type", "boolean");
            searchHeaders.put("description", "Search in headers (request and response). Defaults to true.");
            properties.put("searchHeaders", searchHeaders);

            JSONObject searchBody = new JSONObject();
            searchBody.put("type", "boolean");
            searchBody.put("description", "Search in bodies (request and response). Defaults to true.");
            properties.put("searchBody", searchBody);

            JSONObject caseSensitive = new JSONObject();
            caseSensitive.put("type", "boolean");
            caseSensitive.put("description", "Whether search is case-sensitive. Defaults to true.");
            properties.put("caseSensitive", caseSensitive);

            JSONObject replayIndex = new JSONObject();
            replayIndex.put("type", "integer");
            replayIndex.put("description",
                    "Which testcase to scan. -1 (default) = recorded; "
                    + ">= 0 = a specific replay; -2 = recorded plus every replay, "
                    + "unioned with per-match replayIndex disambiguation.");
            properties.put("replayIndex", replayIndex);

            JSONObject maxMatches = new JSONObject();
            maxMatches.put("type", "integer");
            maxMatches.put("description",
                    "Cap on the number of matches returned. Defaults to 20. "
                    + "Raise when scanning replays where the same value is "
                    + "expected to appear many times across iterations. Header "
                    + "match position is the zero-based character offset within "
                    + "the header value.");
            // Advertised minimum only. execute does not reject smaller values but resets any value
            // below 1 to DEFAULT_MAX_MATCHES.
            maxMatches.put("minimum", 1);
            properties.put("maxMatches", maxMatches);

            schema.put("properties", properties);

            JSONArray required = new JSONArray();
            required.put("searchValue");
            schema.put("required", required);

            return schema;
        } catch (JSONException e) {
            // JSONException is checked and getInputSchema declares no exceptions, so it is wrapped
            // in an unchecked exception.
            throw new RuntimeException("Failed to create input schema", e);
        }
    }

    @Override
    public JSONObject execute(JSONObject args) throws Exception {
        // Only JSONException from building the result is converted here; anything else thrown
        // while scanning propagates through the declared throws Exception.
        try {
            HTTPTestCase testCase = testCaseProvider.getActiveTestCase();
            // A missing test case yields a structured error object rather than an exception, so
            // the caller can show the message.
            if (testCase == null) {
                return errorResult("no_test_case",
                        "No test case is currently open. Please open a test case first.");
            }

            // A missing key falls back to the empty string and is then reported as
            // missing_search_value.
            String searchValue = args.optString("searchValue", "");
            if (searchValue.isEmpty()) {
                return errorResult("missing_search_value", "searchValue is required");
            }

            boolean searchHeaders = args.optBoolean("searchHeaders", true);
            boolean searchBody = args.optBoolean("searchBody", true);
            boolean caseSensitive = args.optBoolean("caseSensitive", true);
            int replayIndex = args.optInt("replayIndex", -1);
            int maxMatches = args.optInt("maxMatches", DEFAULT_MAX_MATCHES);
            // Zero or negative caps fall back to the default; for example, maxMatches=0 scans with
            // a cap of 20.
            if (maxMatches < 1) maxMatches = DEFAULT_MAX_MATCHES;

            // Validate replayIndex against the replays the test case actually has.
            int numReplays = testCase.getNumberReplays();
            // With numReplays=3, the accepted values are -2, -1, 0, 1 and 2, while 3 or -3 is
            // rejected. With no replays, only -1 and -2 pass, and Math.max keeps the message from
            // printing "0..-1".
            if (replayIndex < -2 || replayIndex >= numReplays) {
                return errorResult("invalid_replay_index",
                        String.format("replayIndex=%d is out of range. "
                                + "Valid: -1 (recorded), -2 (recorded + all replays), "
                                + "or 0..%d (this test case has %d replay(s)).",
                                replayIndex, Math.max(0, numReplays - 1), numReplays));
            }

            // Safe to call only after the range check above, since resolveScanTargets looks up the
            // replay index directly.
            List<ScanTarget> targets = resolveScanTargets(testCase, replayIndex, numReplays);

            List<JSONObject> matches = new ArrayList<>();
            // The same list object is held by ctx and appended to by every scan method, so after
            // the loop it holds every match in scan order.
            ScanContext ctx = new ScanContext(searchValue, caseSensitive,
                    searchHeaders, searchBody, maxMatches, matches);

            for (ScanTarget target : targets) {
                // The first cap check; scanTestcase and each scan method repeat it, so matchCount
                // never exceeds maxMatches.
                if (matches.size() >= maxMatches) break;
                scanTestcase(target.testcase, target.replayIndex, ctx);
            }

            JSONObject result = new JSONObject();
            result.put("testCaseId", testCase.getName());
            result.put("searchValue", searchValue);
            // Echoes the requested mode (for example -2 for the union), while each match carries
            // the replayIndex of the testcase it was found in.
            result.put("replayIndex", replayIndex);
            result.put("matchCount", matches.size());
            // Flag truncation so the caller knows there may be more matches
            // behind the cap.
            result.put("maxMatchesReached", matches.size() >= maxMatches);

            JSONArray matchesArray = new JSONArray();
            for (JSONObject m : matches) {
                matchesArray.put(m);
            }
            result.put("matches", matchesArray);

            // Adds a "hint" when nothing was found; otherwise adds likelyOrigin and the catalog
            // and multiple-occurrence warnings.
            addHints(result, matches);
            return result;
        } catch (JSONException e) {
            throw new RuntimeException("Failed to create result JSON", e);
        }
    }

    /** A (testcase, replayIndex) pair tagged for each match's stamp. */
    private static final class ScanTarget {
        final HTTPTestCase testcase;
        /**
         * -1 marks the recorded testcase; 0 or more is the replay position passed to
         * getReplayTestcase.
         */
        final int replayIndex;
        ScanTarget(HTTPTestCase tc, int idx) {
            this.testcase = tc;
            this.replayIndex = idx;
        }
    }

    /** Shared scan state carried through the scan of all targets. */
    private static final class ScanContext {
        final String searchValue;
        final boolean searchHeaders;
        final boolean searchBody;
        final int maxMatches;
        final List<JSONObject> matches;
        /**
         * Compiled once per execute and reused for every URL, status line, header and body scanned
         * in that call.
         */
        final Pattern searchPattern;
        ScanContext(String searchValue, boolean caseSensitive,
                boolean searchHeaders, boolean searchBody,
                int maxMatches, List<JSONObject> matches) {
            this.searchValue = searchValue;
            this.searchHeaders = searchHeaders;
            this.searchBody = searchBody;
            this.maxMatches = maxMatches;
            this.matches = matches;
            // LITERAL makes regex metacharacters in the search value match themselves, so "a.b"
            // matches only "a.b" and not "axb". UNICODE_CASE extends case-insensitive matching
            // beyond ASCII.
            int flags = Pattern.LITERAL;
            if (!caseSensitive) {
                flags |= Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;
            }
            this.searchPattern = Pattern.compile(searchValue, flags);
        }
    }

    /**
     * Build the list of {@link ScanTarget ScanTargets} for the requested
     * {@code replayIndex} semantics:
     * <ul>
     *   <li>{@code -1} &mdash; recorded testcase only</li>
     *   <li>{@code >= 0} &mdash; a specific replay</li>
     *   <li>{@code -2} &mdash; recorded + every replay (ordered recorded first,
     *       then ascending replay index)</li>
     * </ul>
     */
    private List<ScanTarget> resolveScanTargets(HTTPTestCase testCase,
            int replayIndex, int numReplays) {
        // Expects a replayIndex that execute has already validated. For example, -2 with
        // numReplays=2 yields [(recorded,-1), (replay 0,0), (replay 1,1)].
        List<ScanTarget> targets = new ArrayList<>();
        if (replayIndex == -1) {
            targets.add(new ScanTarget(testCase, -1));
        } else if (replayIndex == -2) {
            targets.add(new ScanTarget(testCase, -1));
            for (int i = 0; i < numReplays; i++) {
                targets.add(new ScanTarget(testCase.getReplayTestcase(i), i));
            }
        } else {
            targets.add(new ScanTarget(testCase.getReplayTestcase(replayIndex),
                    replayIndex));
        }
        return targets;
    }

    /**
     * Walks a single testcase (recorded or replay) and appends matches
     * to {@code ctx.matches} tagged with {@code replayIndex}. Stops once the
     * cap is reached. URL and status-line matches fire unconditionally; header
     * and body matches are gated by the corresponding flags.
     */
    private void scanTestcase(HTTPTestCase testcase, int replayIndex, ScanContext ctx) {
        // Counts every page returned by getChildren, including pages without transactions, so
        // indices follow enumeration order; baseMatch reports them one-based.
        int pageIndex = 0;
        Enumeration<WebPage> pages = testcase.getChildren();
        // Checking the cap in both loop conditions stops the walk as soon as the shared list is
        // full, even partway through a page.
        while (pages.hasMoreElements() && ctx.matches.size() < ctx.maxMatches) {
            WebPage page = pages.nextElement();
            List<HttpTransaction> transactions = page.getTransactions();

            for (int txnIndex = 0; txnIndex < transactions.size()
                    && ctx.matches.size() < ctx.maxMatches; txnIndex++) {
                HttpTransaction txn = transactions.get(txnIndex);
                // The URL is extracted once and passed to both sides, so response-side matches
                // also carry the URL of the request that produced them.
                String requestUrl = extractRequestUrl(txn);

                scanRequest(txn, pageIndex, txnIndex, replayIndex, requestUrl, ctx);
                // Once the request side fills the cap, the response side of this transaction is
                // skipped instead of being scanned for nothing.
                if (ctx.matches.size() >= ctx.maxMatches) break;

                scanResponse(txn, pageIndex, txnIndex, replayIndex, requestUrl, ctx);
            }
            pageIndex++;
        }
    }

    private String extractRequestUrl(HttpTransaction txn) {
        HttpRequest req = txn.getRequest();
        // A missing request or request line yields "", which scanRequest treats as nothing to scan
        // and which appears as requestUrl in that transaction's response matches.
        if (req == null) return "";
        RequestLine rl = req.getRequestLine();
        if (rl != null && rl.getUrl() != null) {
            return rl.getUrl().toString();
        }
        return "";
    }

    private void scanRequest(HttpTransaction txn, int pageIndex, int txnIndex,
                             int replayIndex, String requestUrl, ScanContext ctx) {
        HttpRequest req = txn.getRequest();
        if (req == null) return;

        // URL (request line) — unconditional scanning, no flag gates this.
        if (!requestUrl.isEmpty() && ctx.matches.size() < ctx.maxMatches) {
            Matcher urlMatcher = ctx.searchPattern.matcher(requestUrl);
            if (urlMatcher.find()) {
                try {
                    JSONObject m = baseMatch(pageIndex, txnIndex, replayIndex,
                            "request", "url", requestUrl);
                    m.put("position", urlMatcher.start());
                    m.put("urlLength", requestUrl.length());
                    ctx.matches.add(m);
                } catch (JSONException ignored) {
                }
            }
        }

        // No cap check here, because scanHeaders checks the cap before each header itself.
        if (ctx.searchHeaders) {
            scanHeaders(req.getHeaders(), "request", pageIndex, txnIndex,
                    replayIndex, requestUrl, ctx);
        }
        if (ctx.searchBody && ctx.matches.size() < ctx.maxMatches) {
            // Null or empty text is handled inside scanBody, which then adds nothing.
            String body = req.getTextContent();
            scanBody(body, "request", pageIndex, txnIndex, replayIndex, requestUrl, ctx);
        }
    }

    private void scanResponse(HttpTransaction txn, int pageIndex, int txnIndex,
                              int replayIndex, String requestUrl, ScanContext ctx) {
        HttpResponse resp = txn.getResponse();
        if (resp == null) return;

        // Status line — unconditional, like URL. Built as "<code> <reason>".
        StatusLine sl = resp.getStatusLine();
        // For example, code "200" with reason "OK" gives "200 OK", and searching "OK" reports
        // position 4. A null reason leaves only the code string.
        if (sl != null && ctx.matches.size() < ctx.maxMatches) {
            String reason = sl.getReasonPhrase();
            String statusLineStr = sl.getStatusCodeString();
            if (reason != null) statusLineStr = statusLineStr + " " + reason;
            Matcher slMatcher = ctx.searchPattern.matcher(statusLineStr);
            if (slMatcher.find()) {
                try {
                    JSONObject m = baseMatch(pageIndex, txnIndex, replayIndex,
                            "response", "status_line", requestUrl);
                    m.put("position", slMatcher.start());
                    m.put("statusLine", statusLineStr);
                    ctx.matches.add(m);
                } catch (JSONException ignored) {
                }
            }
        }

        if (ctx.searchHeaders) {
            scanHeaders(resp.getHeaders(), "response", pageIndex, txnIndex,
                    replayIndex, requestUrl, ctx);
        }
        if (ctx.searchBody && ctx.matches.size() < ctx.maxMatches) {
            String body = resp.getTextContent();
            scanBody(body, "response", pageIndex, txnIndex, replayIndex, requestUrl, ctx);
        }
    }

    /**
     * Adds at most one match per header, at the first occurrence in its value; header names are
     * not searched. Headers are visited in index order, and the cap is rechecked before each one.
     */
    private void scanHeaders(HeaderSet headers, String direction,
                             int pageIndex, int txnIndex, int replayIndex,
                             String requestUrl, ScanContext ctx) {
        if (headers == null) return;
        for (int h = 0; h < headers.getNumberHeaders(); h++) {
            if (ctx.matches.size() >= ctx.maxMatches) return;
            String headerName = headers.getHeaderName(h);
            String headerValue = headers.getHeaderValue(h);
            // Headers with a null value cannot be matched and are skipped.
            if (headerValue == null) continue;
            Matcher hMatcher = ctx.searchPattern.matcher(headerValue);
            if (hMatcher.find()) {
                try {
                    JSONObject m = baseMatch(pageIndex, txnIndex, replayIndex,
                            direction, "header", requestUrl);
                    m.put("headerName", headerName);
                    m.put("headerValue", headerValue);
                    m.put("position", hMatcher.start());
                    // Lets the caller tell a value the server sets (set_cookie) from one the
                    // client sends back (cookie).
                    m.put("headerType", classifyHeaderType(headerName));
                    ctx.matches.add(m);
                } catch (JSONException ignored) {
                }
            }
        }
    }

    /**
     * Produces at most one match per body: the first occurrence with its surrounding text, plus a
     * count of all occurrences. find advances past each match, so the count covers non-overlapping
     * occurrences; "ab" in "abab ab" counts 3.
     */
    private void scanBody(String body, String direction,
                          int pageIndex, int txnIndex, int replayIndex,
                          String requestUrl, ScanContext ctx) {
        if (body == null || body.isEmpty()) return;

        Matcher matcher = ctx.searchPattern.matcher(body);
        int occurrencesInThisBody = 0;
        int firstPos = -1;
        int matchLen = 0;
        while (matcher.find()) {
            if (firstPos < 0) {
                firstPos = matcher.start();
                // The length is taken from the matcher's bounds, and only for the first
                // occurrence, which is the one the context, prefix and suffix are built around.
                matchLen = matcher.end() - matcher.start();
            }
            occurrencesInThisBody++;
        }
        // No occurrence in this body means no match record at all.
        if (firstPos < 0) return;

        try {
            JSONObject m = baseMatch(pageIndex, txnIndex, replayIndex,
                    direction, "body", requestUrl);
            m.put("position", firstPos);

            // Context = the first match plus CONTEXT_CHARS on each side.
            int contextStart = Math.max(0, firstPos - CONTEXT_CHARS);
            // Both ends are clamped to the body. For example, firstPos=20, matchLen=10 and a
            // 100-character body give context 0..80, prefix 0..20 and suffix 30..60.
            int contextEnd = Math.min(body.length(),
                    firstPos + matchLen + CONTEXT_CHARS);
            m.put("context", body.substring(contextStart, contextEnd));

            // Up to 30 chars immediately before and after the first match.
            int prefixStart = Math.max(0, firstPos - 30);
            int suffixEnd = Math.min(body.length(), firstPos + matchLen + 30);
            m.put("prefix", body.substring(prefixStart, firstPos));
            m.put("suffix", body.substring(firstPos + matchLen, suffixEnd));

            // Per-body count, reported under both names.
            m.put("occurrencesInBody", occurrencesInThisBody);
            // The same per-body count is stored under two keys; addHints reads occurrencesInBody
            // first and this key second.
            m.put("occurrencesInResponse", occurrencesInThisBody);

            // A repeat inside one body produces the per-match warning; addHints raises the
            // result-level warnings separately.
            if (occurrencesInThisBody > 1) {
                m.put("warning", "Value appears " + occurrencesInThisBody
                        + " times in this body \u2014 may be CATALOG DATA (product info) rather than session data");
            }
            ctx.matches.add(m);
        } catch (JSONException ignored) {
        }
    }

    /** Common envelope for every match — adds direction / replayIndex. */
    private JSONObject baseMatch(int pageIndex, int txnIndex, int replayIndex,
                                 String direction, String location,
                                 String requestUrl) throws JSONException {
        JSONObject m = new JSONObject();
        // Page and transaction indices are converted to one-based numbers, while replayIndex is
        // kept as-is, with -1 for the recorded testcase.
        m.put("pageIndex", pageIndex + 1);
        m.put("transactionIndex", txnIndex + 1);
        m.put("replayIndex", replayIndex);
        m.put("direction", direction);
        m.put("location", location);
        m.put("requestUrl", requestUrl);
        return m;
    }

    /** Semantic classification for header matches — set-cookie / cookie / normal. */
    private String classifyHeaderType(String headerName) {
        if (headerName == null) return "normal";
        // Header names are compared case-insensitively, so "Set-Cookie" and "SET-COOKIE" both
        // yield set_cookie.
        String lower = headerName.toLowerCase();
        if ("set-cookie".equals(lower)) return "set_cookie";
        if ("cookie".equals(lower)) return "cookie";
        return "normal";
    }

    /**
     * Reads only the match objects built above: direction, location, pageIndex, transactionIndex,
     * replayIndex and the body occurrence counts.
     */
    private void addHints(JSONObject result, List<JSONObject> matches) throws JSONException {
        if (matches.isEmpty()) {
            result.put("hint", "Value not found. It may be in JavaScript, a cookie not "
                    + "captured here, or generated client-side. Try replayIndex=-2 "
                    + "to include replays in the search.");
            return;
        }

        // Prefer a response-side match for "likelyOrigin" — that's where the
        // value usually originates. Fall back to the first match otherwise.
        JSONObject originCandidate = null;
        // Takes the first response-side match in scan order. Because the recorded testcase is
        // scanned first, in union mode this favours the recorded flow and earlier pages.
        for (JSONObject m : matches) {
            if ("response".equals(m.optString("direction"))) {
                originCandidate = m;
                break;
            }
        }
        if (originCandidate == null) {
            originCandidate = matches.get(0);
        }
        result.put("likelyOrigin", String.format(
                "Page %d, transaction %d, replayIndex %d, %s side, %s \u2014 "
                + "typically where the value originates.",
                originCandidate.optInt("pageIndex"),
                originCandidate.optInt("transactionIndex"),
                originCandidate.optInt("replayIndex"),
                originCandidate.optString("direction"),
                originCandidate.optString("location")));

        // Multiple occurrences in a single body is the catalog-data smell
        // (e.g., a dropdown of variants that carries product IDs).
        int totalOccurrences = 0;
        boolean hasMultipleInSingleBody = false;
        for (JSONObject m : matches) {
            if (!"body".equals(m.optString("location"))) continue;
            // scanBody sets both count keys, so n is normally the per-body count; the fallback of
            // 1 applies only if both are absent.
            int n = m.optInt("occurrencesInBody", m.optInt("occurrencesInResponse", 1));
            totalOccurrences += n;
            if (n > 1) hasMultipleInSingleBody = true;
        }

        // Only body matches add to the total. Two bodies with 2 occurrences each give 4, which
        // sets this warning and the one below; a single body with 3 gives only the
        // multiple-occurrence warning.
        if (totalOccurrences > 3) {
            result.put("catalogDataWarning", "\u26a0\ufe0f WARNING: Value appears "
                    + totalOccurrences + " times across "
                    + matches.size() + " matches. "
                    + "This may be CATALOG DATA (product info, "
                    + "content) rather than session-specific data. Catalog data should NOT "
                    + "be correlated \u2014 the recorded values are correct.");
        }

        if (hasMultipleInSingleBody) {
            result.put("multipleOccurrencesWarning", "\u26a0\ufe0f This value appears "
                    + "multiple times in a single body. If these are different variants "
                    + "(e.g., product sizes/colors), correlating will cause the WRONG "
                    + "variant to be used.");
        }
    }

    /**
     * Returns {error, message} instead of throwing; execute uses it for every validation failure.
     */
    private JSONObject errorResult(String error, String message) {
        JSONObject result = new JSONObject();
        try {
            result.put("error", error);
            result.put("message", message);
        } catch (JSONException ignored) {
        }
        return result;
    }
}
