/*
 * Finds cookies that requests in the active test case send without an earlier Set-Cookie for the
 * same name, and reports one of them at a time, with advice on how to supply its value. execute
 * walks every page and transaction once to build three maps: Set-Cookie origins, cookie usages,
 * and transactions keyed by position. It then flags usages with no earlier origin as orphans and
 * skips cookies whose orphan transactions already carry a matching CookieProcessor. For the first
 * cookie that still needs work, the response adds value-pattern analysis, matches in earlier
 * response bodies and any detection rule that already covers it, all built from the helpers below.
 */
package com.dalvinia.trainer.asm.assistant.mcp.tools;

import com.aldelix.net.Cookie;
import com.aldelix.net.CookieJar;
import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.filing.PreferenceFile;
import com.dalvinia.filing.PreferenceFolder;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.RequestLine;
import com.dalvinia.net.http.processor.CookieProcessor;
import com.dalvinia.net.http.processor.TransactionProcessor;
import com.dalvinia.trainer.asm.assistant.mcp.ActiveTestCaseProvider;
import com.dalvinia.trainer.asm.assistant.mcp.McpTool;
import com.dalvinia.trainer.asm.assistant.mcp.tools.detectionrules.DetectionRuleStorage;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * MCP Tool that detects "orphan" cookies - cookies that appear in requests but were
 * never properly set by a Set-Cookie header (typically set by JavaScript).
 *
 * This tool returns information in a structured format to guide the LLM through
 * the process of identifying the cookie's value source and creating the appropriate
 * CookieProcessor or extractor/variable.
 */
public class DetectOrphanCookiesTool implements McpTool {

    /**
     * Queried on every execute call, so the tool always works on whichever test case is active at
     * that moment.
     */
    private final ActiveTestCaseProvider testCaseProvider;

    // Patterns for identifying common value types
    // Unix timestamps in seconds (10 digits, typically starting with 1)
    private static final Pattern TIMESTAMP_SECONDS = Pattern.compile("^1[0-9]{9}$");
    // Unix timestamps in milliseconds (13 digits)
    private static final Pattern TIMESTAMP_MILLIS = Pattern.compile("^1[0-9]{12}$");
    // UUID pattern
    private static final Pattern UUID_PATTERN = Pattern.compile(
            "^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$");
    // Common hash patterns (MD5, SHA-256)
    private static final Pattern HEX_HASH_32 = Pattern.compile("^[0-9a-fA-F]{32}$"); // MD5
    private static final Pattern HEX_HASH_64 = Pattern.compile("^[0-9a-fA-F]{64}$"); // SHA-256

    /**
     * The provider is held, not the test case itself, so the lookup is repeated each time the tool
     * runs.
     */
    public DetectOrphanCookiesTool(ActiveTestCaseProvider testCaseProvider) {
        this.testCaseProvider = testCaseProvider;
    }

    @Override
    public String getName() {
        // The description below tells the caller to call this tool again by this exact name after
        // each fix.
        return "detect_orphan_cookies";
    }

    @Override
    public String getDescription() {
        // Each call returns at most one cookie; progress comes from the CookieProcessors that
        // hasCookieProcessor finds on later calls.
        return "Detect cookies in requests that were never set by Set-Cookie headers (likely set by JavaScript). " +
               "Returns ONE orphan cookie at a time for systematic processing. " +
               "After fixing each cookie, call this tool again to get the next one. " +
               "Automatically skips cookies that already have CookieProcessors.";
    }

    @Override
    public JSONObject getInputSchema() {
        // The schema declares no properties and no required fields, so callers pass an empty
        // object; execute never reads args.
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
        // JSON failures are rethrown as a RuntimeException; other exceptions from the test case
        // model propagate through the declared throws clause.
        try {
            HTTPTestCase testCase = testCaseProvider.getActiveTestCase();
            // Without an open test case the tool returns an error object instead of throwing, so
            // the caller gets a readable message.
            if (testCase == null) {
                JSONObject error = new JSONObject();
                error.put("error", "no_test_case");
                error.put("message", "No test case is currently open. Please open a test case first.");
                return error;
            }

            // Track set cookie names and their locations
            Map<String, List<SetCookieInfo>> setCookieOrigins = new HashMap<>();
            // Track cookie usages - cookie name -> list of (pageIndex, txnIndex, requestUrl, value)
            Map<String, List<CookieUsage>> cookieUsages = new HashMap<>();
            // Track all transactions for later processing
            Map<String, HttpTransaction> transactionMap = new HashMap<>();

            // Pages are numbered by their position in the enumeration and transactions by their
            // list position, both zero-based; the orphan logic and transactionMap both depend on
            // these indexes being consistent.
            int pageIndex = 0;
            Enumeration<WebPage> pages = testCase.getChildren();
            while (pages.hasMoreElements()) {
                WebPage page = pages.nextElement();
                List<HttpTransaction> transactions = page.getTransactions();
                for (int txnIndex = 0; txnIndex < transactions.size(); txnIndex++) {
                    HttpTransaction txn = transactions.get(txnIndex);
                    HttpRequest request = txn.getRequest();
                    HttpResponse response = txn.getResponse();
                    // Key format is "page:txn", for example "2:5" for the sixth transaction on the
                    // third page; the orphan-fix loop rebuilds the same string to look
                    // transactions up.
                    String txnKey = pageIndex + ":" + txnIndex;
                    transactionMap.put(txnKey, txn);

                    // An empty string is kept when the request or its URL is missing, so usage
                    // records never hold a null URL.
                    String requestUrl = "";
                    if (request != null) {
                        RequestLine rl = request.getRequestLine();
                        if (rl != null && rl.getUrl() != null) {
                            requestUrl = rl.getUrl().toString();
                        }
                    }

                    // Collect Set-Cookie headers from responses
                    if (response != null) {
                        // The response is scanned before the request of the same transaction, but
                        // only strictly earlier origins count in the orphan check, so a cookie set
                        // by this response does not cover this request.
                        HeaderSet headers = response.getHeaders();
                        if (headers != null) {
                            for (int h = 0; h < headers.getNumberHeaders(); h++) {
                                String headerName = headers.getHeaderName(h);
                                // Header names are compared case-insensitively, whereas cookie
                                // names are map keys and so must match exactly, case included.
                                if ("Set-Cookie".equalsIgnoreCase(headerName)) {
                                    String setCookieValue = headers.getHeaderValue(h);
                                    // Headers without a usable name (no '=' or an empty name part)
                                    // are ignored rather than recorded.
                                    String cookieName = parseCookieName(setCookieValue);
                                    if (cookieName != null) {
                                        SetCookieInfo info = new SetCookieInfo(pageIndex, txnIndex, requestUrl, setCookieValue);
                                        // Several Set-Cookie headers for one name accumulate in a
                                        // list, so the orphan check can compare a usage against
                                        // every place the cookie was set.
                                        setCookieOrigins.computeIfAbsent(cookieName, k -> new ArrayList<>()).add(info);
                                    }
                                }
                            }
                        }
                    }

                    // Collect cookies sent in requests
                    if (request != null) {
                        CookieJar cookies = request.getCookies();
                        if (cookies != null) {
                            for (int c = 0; c < cookies.getTotalCookies(); c++) {
                                Cookie cookie = cookies.getCookie(c);
                                // Name and value are copied into new Strings built from whatever
                                // the Cookie getters return; the value copy becomes the sample
                                // later analysed.
                                String cookieName = new String(cookie.getName());
                                String cookieValue = new String(cookie.getValue());
                                CookieUsage usage = new CookieUsage(pageIndex, txnIndex, requestUrl, cookieValue);
                                // Each sending of a cookie is its own usage entry, so a cookie
                                // sent on ten transactions yields ten usages to check.
                                cookieUsages.computeIfAbsent(cookieName, k -> new ArrayList<>()).add(usage);
                            }
                        }
                    }
                }
                pageIndex++;
            }

            // Find orphans with transaction details
            Map<String, List<CookieUsage>> orphansByName = new LinkedHashMap<>();
            // cookieUsages is a HashMap, so the order in which orphans are recorded, and thus
            // which one is returned first, follows its iteration order rather than the recording
            // order.
            for (Map.Entry<String, List<CookieUsage>> entry : cookieUsages.entrySet()) {
                String cookieName = entry.getKey();
                List<CookieUsage> usages = entry.getValue();
                // Null when the cookie was never named in any Set-Cookie header; every usage of
                // such a cookie has no origin.
                List<SetCookieInfo> origins = setCookieOrigins.get(cookieName);

                for (CookieUsage usage : usages) {
                    boolean hasOrigin = false;
                    if (origins != null) {
                        for (SetCookieInfo origin : origins) {
                            // An origin counts only if it lies strictly before the usage: an
                            // earlier page, or the same page with a lower transaction index. For
                            // example, a Set-Cookie at 0:1 covers a usage at 0:2 or 1:0 but not
                            // one at 0:1 or 0:0.
                            if (origin.pageIndex < usage.pageIndex ||
                                (origin.pageIndex == usage.pageIndex && origin.txnIndex < usage.txnIndex)) {
                                hasOrigin = true;
                                break;
                            }
                        }
                    }

                    // Skip first page, first transaction
                    if (!hasOrigin && (usage.pageIndex != 0 || usage.txnIndex != 0)) {
                        // Orphans are judged per usage, so a cookie set partway through the
                        // recording lists only the usages before its first Set-Cookie. The very
                        // first transaction is never flagged, since it has nothing before it.
                        orphansByName.computeIfAbsent(cookieName, k -> new ArrayList<>()).add(usage);
                    }
                }
            }

            // Find first orphan cookie that is NOT yet fully handled (all usages have processors)
            // Loop until we find one with unhandled usages, or until we've checked all cookies
            int totalOrphans = orphansByName.size();
            // Counts orphan cookies skipped as already handled before the one returned; it feeds
            // the progress numbers in the response.
            int fixedCount = 0;

            // Iteration stops at the first cookie with an unhandled usage, so at most one cookie
            // is reported per call.
            for (Map.Entry<String, List<CookieUsage>> entry : orphansByName.entrySet()) {
                String cookieName = entry.getKey();
                List<CookieUsage> usages = entry.getValue();

                // Check if ALL usages have processors
                boolean allFixed = true;
                List<CookieUsage> unfixedUsages = new ArrayList<>();

                for (CookieUsage usage : usages) {
                    String txnKey = usage.pageIndex + ":" + usage.txnIndex;
                    HttpTransaction txn = transactionMap.get(txnKey);
                    // A usage is unfixed only when its transaction exists and lacks a matching
                    // CookieProcessor; only those usages are passed on, so the caller is not asked
                    // to repeat work already done.
                    if (txn != null && !hasCookieProcessor(txn, cookieName)) {
                        allFixed = false;
                        unfixedUsages.add(usage);
                    }
                }

                // A cookie whose every orphan usage already has a processor is counted and
                // skipped; if all are skipped the loop ends and the completion result is returned.
                if (allFixed) {
                    // This cookie is fully handled, count it and continue to next
                    fixedCount++;
                    continue;
                }

                // Found an unhandled cookie - return it for processing
                return buildOrphanCookieResponse(testCase, cookieName, usages.get(0).cookieValue,
                        unfixedUsages, totalOrphans, fixedCount);
            }

            // All orphan cookies have been fixed!
            JSONObject result = new JSONObject();
            // Reached when there are no orphans at all (totalOrphans is 0) or every orphan cookie
            // is handled; in both cases fixedCount equals totalOrphans.
            result.put("status", "complete");
            result.put("message", "SUCCESS! All " + totalOrphans + " orphan cookies have CookieProcessors configured.");
            result.put("totalOrphanCookiesFound", totalOrphans);
            result.put("cookiesFixed", fixedCount);
            result.put("nextAction", "NOW you can run replay to verify the cookies are being set correctly.");
            return result;

        } catch (JSONException e) {
            throw new RuntimeException("Failed to create result JSON", e);
        }
    }

    /**
     * Check if a transaction already has a CookieProcessor for the given cookie name.
     */
    private boolean hasCookieProcessor(HttpTransaction txn, String cookieName) {
        // Only processors that are CookieProcessor instances count; other post-processors that
        // mention the name are ignored.
        for (TransactionProcessor processor : txn.getPostProcessors()) {
            if (processor instanceof CookieProcessor) {
                String desc = processor.getDescription().toString().toLowerCase();
                // Matches the lowercased cookie name as a whole token in the lowercased
                // description, where letters, digits, '_' and '-' are token characters. For cookie
                // "sid", "set sid to x" matches but "my-sid" and "sid_2" do not. Pattern.quote
                // keeps regex characters in the name literal.
                if (Pattern.compile("(?<![\\w-])" + Pattern.quote(cookieName.toLowerCase()) + "(?![\\w-])")
                        .matcher(desc).find()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Build the response for an orphan cookie that needs processing.
     */
    private JSONObject buildOrphanCookieResponse(HTTPTestCase testCase, String cookieName,
                                                  String sampleValue, List<CookieUsage> unfixedUsages,
                                                  int totalOrphans, int fixedCount) throws JSONException {
        // The top-level object carries status and progress, and the per-cookie detail goes under
        // "orphanCookie".
        JSONObject result = new JSONObject();

        result.put("status", "found_orphan");
        // For example, with 5 orphans of which 2 were skipped as handled, this gives 3 remaining
        // and the message says cookie 3 of 5.
        int remaining = totalOrphans - fixedCount;
        result.put("IMPORTANT", "Processing orphan cookie " + (fixedCount + 1) + " of " + totalOrphans +
                   ". After fixing this cookie, IMMEDIATELY call detect_orphan_cookies again. " +
                   "Do NOT run replay until ALL orphan cookies show status='complete'.");
        result.put("totalOrphanCookies", totalOrphans);
        result.put("alreadyFixed", fixedCount);
        result.put("remainingToFix", remaining);

        JSONObject orphan = new JSONObject();
        orphan.put("cookieName", cookieName);
        orphan.put("sampleValue", sampleValue);

        // Value pattern analysis
        JSONObject valueAnalysis = analyzeValue(sampleValue);
        orphan.put("valueAnalysis", valueAnalysis);

        // List ONLY the specific transactions that need this cookie's processor
        JSONArray usageLocations = new JSONArray();
        // The first unfixed usage bounds the search of earlier responses, so only bodies received
        // before that request are searched.
        CookieUsage firstUsage = unfixedUsages.get(0);
        for (CookieUsage usage : unfixedUsages) {
            JSONObject loc = new JSONObject();
            // Indexes are shifted to one-based here, so the reported positions start at 1 while
            // internal records stay zero-based.
            loc.put("pageIndex", usage.pageIndex + 1);
            loc.put("transactionIndex", usage.txnIndex + 1);
            loc.put("url", usage.requestUrl);
            usageLocations.put(loc);
        }
        orphan.put("transactionsNeedingProcessor", usageLocations);
        orphan.put("transactionCount", unfixedUsages.size());

        // Check if an extractor already exists that handles this cookie type
        String existingExtractor = findExistingExtractorForCookie(cookieName);

        // Advice is chosen in priority order: an existing detection rule first, then a value found
        // in earlier responses, then a value type generated by code, and finally a request to
        // investigate.
        if (existingExtractor != null) {
            // An extractor already exists - just need to add CookieProcessor to transactions
            orphan.put("existingExtractorFound", existingExtractor);
            orphan.put("recommendedApproach", "use_existing_extractor");
            orphan.put("instructions", "An existing extractor '" + existingExtractor + "' already handles this cookie type. " +
                "Create CookieProcessor on EACH transaction listed in 'transactionsNeedingProcessor' " +
                "using valueType='variable' and valueVariable='" + existingExtractor + "'.");
        } else {
            // No existing extractor - check if value comes from prior responses
            JSONArray valueOrigins = findValueInPriorResponses(testCase, sampleValue, firstUsage.pageIndex, firstUsage.txnIndex);
            // sampleValue comes from the cookie's first usage overall, which may be an
            // already-fixed one, while the search limit comes from the first unfixed usage.
            if (valueOrigins.length() > 0) {
                orphan.put("valueFoundInResponses", valueOrigins);
                orphan.put("recommendedApproach", "extractor");
                // The page number read back from the first match is already one-based, as
                // findValueInPriorResponses stores it that way.
                orphan.put("instructions", "1. Create an extractor on page " + (valueOrigins.getJSONObject(0).getInt("pageIndex")) +
                    " to capture this value. 2. Then create CookieProcessor on EACH transaction listed in " +
                    "'transactionsNeedingProcessor' using valueType='variable' and the extractor's variable name.");
            } else {
                orphan.put("valueNotFoundInResponses", true);
                // Only timestamp, UUID and boolean-like values carry a suggested type; hashes,
                // long numbers and unknown values fall to the investigate branch.
                String valueType = valueAnalysis.optString("suggestedValueType", null);
                if (valueType != null) {
                    orphan.put("recommendedApproach", "programmatic");
                    orphan.put("recommendedValueType", valueType);
                    orphan.put("instructions", "Create CookieProcessor on EACH transaction listed in 'transactionsNeedingProcessor' " +
                        "using valueType='" + valueType + "'. No extractor needed - the value is generated automatically.");
                } else {
                    orphan.put("recommendedApproach", "investigate");
                    orphan.put("instructions", "The value pattern is not recognized. " +
                        "Examine the sample value and prior responses to determine how to generate or extract this value.");
                }
            }
        }

        result.put("orphanCookie", orphan);
        result.put("nextAction", "IMMEDIATELY call detect_orphan_cookies again after creating the CookieProcessors. " +
                   "Do NOT run replay or check errors until this tool returns status='complete'.");

        return result;
    }

    /**
     * Analyze the value to determine its type/pattern.
     */
    private JSONObject analyzeValue(String value) throws JSONException {
        // The raw value and its length are always included, whatever branch below classifies it.
        JSONObject analysis = new JSONObject();
        analysis.put("value", value);
        analysis.put("length", value.length());

        // Check various patterns
        if (TIMESTAMP_MILLIS.matcher(value).matches()) {
            analysis.put("pattern", "Unix timestamp (milliseconds)");
            analysis.put("suggestedValueType", "timestamp_millis");
            // Verify it's a reasonable timestamp (within about a year of now)
            try {
                // Thirteen digits always fit in a long, so parsing succeeds for any value that
                // passed the pattern.
                long ts = Long.parseLong(value);
                long now = System.currentTimeMillis();
                // 31536000000 ms is 365 days, so confidence is high only within a year either side
                // of the current clock; a 13-digit value far outside that window gets medium.
                if (ts > now - 31536000000L && ts < now + 31536000000L) {
                    analysis.put("confidence", "high");
                } else {
                    analysis.put("confidence", "medium");
                }
            } catch (NumberFormatException e) {
                analysis.put("confidence", "low");
            }
        } else if (TIMESTAMP_SECONDS.matcher(value).matches()) {
            analysis.put("pattern", "Unix timestamp (seconds)");
            analysis.put("suggestedValueType", "timestamp_seconds");
            try {
                // Seconds are scaled to milliseconds for the same one-year window; 1700000000
                // becomes 1700000000000 before the comparison.
                long ts = Long.parseLong(value) * 1000;
                long now = System.currentTimeMillis();
                if (ts > now - 31536000000L && ts < now + 31536000000L) {
                    analysis.put("confidence", "high");
                } else {
                    analysis.put("confidence", "medium");
                }
            } catch (NumberFormatException e) {
                analysis.put("confidence", "low");
            }
        } else if (UUID_PATTERN.matcher(value).matches()) {
            // Any 8-4-4-4-12 hex value gets this label; the regex does not look at individual
            // digits within the groups.
            analysis.put("pattern", "UUID v4");
            analysis.put("suggestedValueType", "uuid");
            analysis.put("confidence", "high");
        } else if (HEX_HASH_32.matcher(value).matches()) {
            // Hash-looking values get a note but no suggested type, since the source value and
            // algorithm must be found elsewhere.
            analysis.put("pattern", "32-character hex (possibly MD5 hash)");
            analysis.put("note", "This looks like a hash. Look for the source value and hashing algorithm.");
        } else if (HEX_HASH_64.matcher(value).matches()) {
            analysis.put("pattern", "64-character hex (possibly SHA-256 hash)");
            analysis.put("note", "This looks like a hash. Look for the source value and hashing algorithm.");
        } else if (value.matches("^\\d+$") && value.length() >= 6) {
            // Needs at least six digits, so short numbers such as "42" fall through to the later
            // checks; 13-digit numbers not starting with 1 also land here.
            analysis.put("pattern", "Numeric (possibly timestamp or ID)");
            analysis.put("note", "Large number - could be a timestamp in non-standard format or a sequence ID.");
        } else if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false") ||
                   value.equalsIgnoreCase("yes") || value.equalsIgnoreCase("no") ||
                   value.equals("1") || value.equals("0")) {
            // "1" and "0" reach this branch only because the numeric branch above needs six or
            // more digits. The value is echoed back as the fixed value to reuse.
            analysis.put("pattern", "Boolean/flag value");
            analysis.put("suggestedValueType", "fixed");
            analysis.put("suggestedFixedValue", value);
            analysis.put("confidence", "high");
        } else {
            // Unknown values get no suggested type, which leads buildOrphanCookieResponse to
            // recommend investigation.
            analysis.put("pattern", "Unknown");
        }

        return analysis;
    }

    /**
     * Parse cookie name from a Set-Cookie header value.
     */
    private String parseCookieName(String setCookieValue) {
        // Null or empty header values yield no name, so the caller records nothing for them.
        if (setCookieValue == null || setCookieValue.isEmpty()) {
            return null;
        }
        int eqPos = setCookieValue.indexOf('=');
        // Requiring eqPos > 0 rejects a header that starts with '='. For "sid=abc; Path=/" the
        // name is "sid", and surrounding spaces are trimmed.
        if (eqPos > 0) {
            return setCookieValue.substring(0, eqPos).trim();
        }
        return null;
    }

    /**
     * Search prior responses for an exact value match.
     * Searches all responses before the orphan cookie's transaction, not just the most recent,
     * and returns at most three matches.
     */
    private JSONArray findValueInPriorResponses(HTTPTestCase testCase, String searchValue,
                                                 int maxPageIndex, int maxTxnIndex) {
        // An empty array means no match or a value too short to search; the caller treats both as
        // not found.
        JSONArray results = new JSONArray();
        // Values shorter than four characters are not searched, as they would match too many
        // bodies by chance.
        if (searchValue == null || searchValue.isEmpty() || searchValue.length() < 4) {
            return results;
        }

        try {
            // Get all pages up to and including the one we're analyzing
            Enumeration<WebPage> pages = testCase.getChildren();
            int pageIndex = 0;
            // Pages after the usage's page are never read; on that page txnLimit is exclusive, so
            // the usage's own transaction and later ones are excluded.
            while (pages.hasMoreElements() && pageIndex <= maxPageIndex) {
                WebPage page = pages.nextElement();
                List<HttpTransaction> transactions = page.getTransactions();

                // Determine the last transaction to check on the current page
                int txnLimit = (pageIndex == maxPageIndex) ? maxTxnIndex : transactions.size();

                // The three-match cap stops this inner loop; later pages may still be enumerated
                // but add nothing once three results exist.
                for (int txnIndex = 0; txnIndex < txnLimit && results.length() < 3; txnIndex++) {
                    HttpTransaction txn = transactions.get(txnIndex);
                    HttpResponse response = txn.getResponse();
                    if (response != null) {
                        // Only the response text content is searched, and only its first
                        // occurrence of the value is used for context.
                        String body = response.getTextContent();
                        if (body != null && body.contains(searchValue)) {
                            // Found a match! Extract context around the match
                            int pos = body.indexOf(searchValue);
                            // Context spans up to 50 characters either side, clamped to the body;
                            // a match at position 30 with a 10-character value yields characters 0
                            // to 90.
                            int contextStart = Math.max(0, pos - 50);
                            int contextEnd = Math.min(body.length(), pos + searchValue.length() + 50);
                            String context = body.substring(contextStart, contextEnd);

                            JSONObject match = new JSONObject();
                            // Stored one-based, matching the positions in
                            // transactionsNeedingProcessor.
                            match.put("pageIndex", pageIndex + 1);
                            match.put("transactionIndex", txnIndex + 1);
                            match.put("context", context);

                            // Check if context suggests JavaScript cookie setting
                            if (context.contains("document.cookie") || context.contains("setCookie") ||
                                context.contains(".cookie")) {
                                // The flag is added only when true; callers should treat a missing
                                // key as false.
                                match.put("likelyJavaScript", true);
                            }

                            results.put(match);
                        }
                    }
                }
                pageIndex++;
            }
        } catch (JSONException e) {
            // Ignore JSON errors during search
        }
        return results;
    }

    /**
     * Check if an existing detection-rule extractor already handles this cookie.
     * Looks for extractors whose search pattern would capture this cookie's value.
     */
    private String findExistingExtractorForCookie(String cookieName) {
        try {
            // Detection rules are read from the .properties files in this folder, and each file is
            // parsed independently.
            PreferenceFolder dfcFolder = DetectionRuleStorage.dfcFolder();
            Collection<PreferenceFile> existingRules = dfcFolder.listFiles(".properties");

            // Strip a trailing "_<digits>_<digits>" suffix (e.g. "extpf_Is_Buy_here_1_5" -> "extpf_Is_Buy_here")
            String baseName = cookieName;
            // Only a suffix of two underscore-separated digit groups is stripped; a name ending in
            // a single "_5" keeps it.
            if (cookieName.matches(".*_\\d+_\\d+$")) {
                baseName = cookieName.replaceAll("_\\d+_\\d+$", "");
            }

            for (PreferenceFile prefFile : existingRules) {
                try {
                    Properties props = new Properties();
                    try (InputStream is = prefFile.openSource()) {
                        props.load(is);
                    }

                    // A rule is considered only when both keys are present and non-empty, as the
                    // next check requires.
                    String pattern = props.getProperty("search.pattern", "");
                    String detectorName = props.getProperty("detector.name", "");

                    // Check if this extractor's pattern might capture our cookie
                    if (!pattern.isEmpty() && !detectorName.isEmpty()) {
                        // Look for patterns that might match this cookie name
                        // Common patterns: cookie name in pattern, or the base name, or variations
                        if (pattern.contains(cookieName) ||
                            pattern.contains(baseName) ||
                            pattern.toLowerCase().contains(baseName.toLowerCase().replace("_", "[_-]?"))) {
                            // The first rule that qualifies wins, so with several candidates the
                            // result depends on the order listFiles returns. The third test looks
                            // for the base name with each '_' replaced by the literal text
                            // "[_-]?", so "ab_cd" matches a pattern containing "ab[_-]?cd" in any
                            // case.
                            return detectorName;
                        }
                    }
                } catch (Exception e) {
                    // Skip files that can't be read
                }
            }
        } catch (Exception e) {
            // Ignore errors - just proceed without finding existing extractor
        }
        return null;
    }

    /**
     * Data class to store info about where a Set-Cookie header was found.
     */
    private static class SetCookieInfo {
        /**
         * Zero-based position of the response that set the cookie; the orphan check compares these
         * two indexes against each usage.
         */
        final int pageIndex;
        final int txnIndex;
        final String requestUrl;
        final String setCookieValue;

        /**
         * The raw header value is kept whole, attributes included.
         */
        SetCookieInfo(int pageIndex, int txnIndex, String requestUrl, String setCookieValue) {
            this.pageIndex = pageIndex;
            this.txnIndex = txnIndex;
            this.requestUrl = requestUrl;
            this.setCookieValue = setCookieValue;
        }
    }

    /**
     * Data class to store info about where a cookie was used in a request.
     */
    private static class CookieUsage {
        /**
         * Zero-based position of the request that sent the cookie, also used to rebuild the
         * transactionMap key.
         */
        final int pageIndex;
        final int txnIndex;
        final String requestUrl;
        final String cookieValue;

        /**
         * cookieValue is the value as sent in that request; the first usage of a cookie supplies
         * the sample that is analysed and searched for.
         */
        CookieUsage(int pageIndex, int txnIndex, String requestUrl, String cookieValue) {
            this.pageIndex = pageIndex;
            this.txnIndex = txnIndex;
            this.requestUrl = requestUrl;
            this.cookieValue = cookieValue;
        }
    }
}
