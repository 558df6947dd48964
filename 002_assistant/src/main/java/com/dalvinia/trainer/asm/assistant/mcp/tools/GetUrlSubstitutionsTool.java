/*
 * Scans the request URLs of the currently open test case, supplied by ActiveTestCaseProvider, and
 * reports two kinds of finding per transaction: ${name} placeholders already present in the URL,
 * and path segments whose shape suggests generated values. execute walks the pages in order,
 * optionally limited to one page, and collects both kinds into lists tagged with 1-based page and
 * transaction indices. classifyDynamicSegment attaches a readable hint to each dynamic segment.
 * The result carries counts alongside the lists and adds a recommendation only when dynamic
 * segments were found.
 */
package com.dalvinia.trainer.asm.assistant.mcp.tools;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.RequestLine;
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
 * Tool that lists configured URL substitutions and identifies potentially dynamic URLs.
 * Helps users find and correlate dynamic values in URLs.
 */
public class GetUrlSubstitutionsTool implements McpTool {

    /**
     * Captures the name inside ${...}: for "/cart/${sid}/view" group 1 is "sid" and group 0 is
     * "${sid}". The name cannot contain '}', so the first closing brace ends each match.
     */
    private static final Pattern VARIABLE_PATTERN = Pattern.compile("\\$\\{([^}]+)\\}");
    
    // Patterns that suggest a URL segment might be dynamic
    private static final Pattern DYNAMIC_PATH_PATTERN = Pattern.compile(
        "/([a-f0-9]{8,}|[0-9]+:[0-9]+:[a-zA-Z0-9_-]+|[a-zA-Z0-9_-]{20,})(?=/|$)",
        Pattern.CASE_INSENSITIVE
    );

    /**
     * Queried on every execute call, so results always follow whichever test case is open at that
     * moment.
     */
    private final ActiveTestCaseProvider testCaseProvider;

    public GetUrlSubstitutionsTool(ActiveTestCaseProvider testCaseProvider) {
        this.testCaseProvider = testCaseProvider;
    }

    @Override
    public String getName() {
        return "get_url_substitutions";
    }

    @Override
    public String getDescription() {
        return "Show what URL variable substitutions (${variable} patterns) are configured, " +
               "and identify potentially dynamic URL segments that may need correlation.";
    }

    @Override
    public JSONObject getInputSchema() {
        try {
            JSONObject schema = new JSONObject();
            schema.put("type", "object");

            JSONObject properties = new JSONObject();

            JSONObject showPotentialDynamic = new JSONObject();
            showPotentialDynamic.put("type", "boolean");
            showPotentialDynamic.put("description", 
                "Also identify URL segments that look dynamic but aren't configured. Defaults to true.");
            properties.put("showPotentialDynamic", showPotentialDynamic);

            JSONObject pageIndex = new JSONObject();
            pageIndex.put("type", "integer");
            pageIndex.put("description", "Limit to specific page (1-based). Omit to scan all pages.");
            properties.put("pageIndex", pageIndex);

            schema.put("properties", properties);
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
                error.put("error", "no_test_case");
                error.put("message", "No test case is currently open. Please open a test case first.");
                return error;
            }

            boolean showPotentialDynamic = args.optBoolean("showPotentialDynamic", true);
            int limitToPageInput = args.optInt("pageIndex", -1);
            // pageIndex arrives 1-based; an absent value or anything below 1 becomes -1, meaning
            // scan all pages. Input 3 selects internal index 2, and a number past the last page
            // simply yields empty lists.
            int limitToPage = limitToPageInput >= 1 ? limitToPageInput - 1 : -1;

            List<JSONObject> configuredSubstitutions = new ArrayList<>();
            List<JSONObject> potentialDynamic = new ArrayList<>();

            int pageIndex = 0;
            Enumeration<WebPage> pages = testCase.getChildren();
            while (pages.hasMoreElements()) {
                WebPage page = pages.nextElement();

                // The counter must also advance on skipped pages, otherwise it would fall out of
                // step with the enumeration and the selected page would never match.
                if (limitToPage >= 0 && pageIndex != limitToPage) {
                    pageIndex++;
                    continue;
                }

                List<HttpTransaction> transactions = page.getTransactions();
                for (int txnIndex = 0; txnIndex < transactions.size(); txnIndex++) {
                    HttpTransaction txn = transactions.get(txnIndex);
                    HttpRequest request = txn.getRequest();
                    // Skipped transactions still use up their position, so reported transaction
                    // indices match their place in the page's list.
                    if (request == null) continue;

                    RequestLine rl = request.getRequestLine();
                    if (rl == null || rl.getUrl() == null) continue;

                    // Placeholders are searched in the whole URL string, while dynamic segments
                    // are searched only in the path.
                    String url = rl.getUrl().toString();
                    String path = rl.getUrl().getPath();

                    // Find configured substitutions
                    Matcher varMatcher = VARIABLE_PATTERN.matcher(url);
                    // Each occurrence produces its own entry, so a URL using the same variable
                    // twice is listed twice.
                    while (varMatcher.find()) {
                        JSONObject sub = new JSONObject();
                        sub.put("pageIndex", pageIndex + 1);
                        sub.put("transactionIndex", txnIndex + 1);
                        sub.put("variableName", varMatcher.group(1));
                        sub.put("fullMatch", varMatcher.group(0));
                        sub.put("url", url);
                        configuredSubstitutions.add(sub);
                    }

                    // Find potentially dynamic segments
                    if (showPotentialDynamic && path != null) {
                        // A match needs a slash, then a segment that is at least 8 hex digits,
                        // digits:digits:token, or at least 20 letters, digits, '_' or '-', then a
                        // slash or the end. The lookahead leaves the next slash unconsumed, so
                        // adjacent segments can each match: in "/u/12345678/deadbeefcafe" both
                        // segments are found, while a 6-digit id is not.
                        Matcher dynMatcher = DYNAMIC_PATH_PATTERN.matcher(path);
                        while (dynMatcher.find()) {
                            String segment = dynMatcher.group(1);
                            // Don't flag if already a variable
                            if (segment.startsWith("${")) continue;
                            
                            JSONObject dyn = new JSONObject();
                            dyn.put("pageIndex", pageIndex + 1);
                            dyn.put("transactionIndex", txnIndex + 1);
                            dyn.put("segment", segment);
                            dyn.put("url", url);
                            dyn.put("hint", classifyDynamicSegment(segment));
                            potentialDynamic.add(dyn);
                        }
                    }
                }
                pageIndex++;
            }

            JSONObject result = new JSONObject();
            // The test case name is what identifies it in the result.
            result.put("testCaseId", testCase.getName());

            JSONArray configuredArray = new JSONArray();
            for (JSONObject sub : configuredSubstitutions) {
                configuredArray.put(sub);
            }
            result.put("configuredSubstitutions", configuredArray);
            result.put("configuredCount", configuredSubstitutions.size());

            // When showPotentialDynamic is false the potentialDynamic keys are left out entirely
            // rather than sent empty.
            if (showPotentialDynamic) {
                JSONArray potentialArray = new JSONArray();
                for (JSONObject dyn : potentialDynamic) {
                    potentialArray.put(dyn);
                }
                result.put("potentialDynamic", potentialArray);
                result.put("potentialDynamicCount", potentialDynamic.size());

                if (!potentialDynamic.isEmpty()) {
                    result.put("recommendation", 
                        "Found " + potentialDynamic.size() + " potentially dynamic URL segments. " +
                        "Use find_value_origin to locate where each value originates, " +
                        "then create detection rules to extract and substitute them.");
                }
            }

            return result;
        } catch (JSONException e) {
            throw new RuntimeException("Failed to create result JSON", e);
        }
    }

    /**
     * Checks run in order and the first match wins: exact hash lengths come before the
     * 20-character token rule that would also accept them, and all-digit strings before the short
     * hex rule. String.matches here is case-sensitive, unlike the scan pattern, so a 32-character
     * uppercase hex segment gets the long token hint. An 18-character hex segment containing a
     * letter passes none of the checks and gets the generic hint.
     */
    private String classifyDynamicSegment(String segment) {
        if (segment.matches("[a-f0-9]{32}")) {
            return "Looks like MD5 hash (32 hex chars)";
        } else if (segment.matches("[a-f0-9]{40}")) {
            return "Looks like SHA1 hash (40 hex chars)";
        } else if (segment.matches("[a-f0-9]{64}")) {
            return "Looks like SHA256 hash (64 hex chars)";
        } else if (segment.matches("[0-9]+")) {
            return "Numeric ID";
        } else if (segment.matches("[0-9]+:[0-9]+:.*")) {
            return "Timestamp/token pattern (colon-separated)";
        } else if (segment.matches("[a-zA-Z0-9_-]{20,}")) {
            return "Long alphanumeric token";
        } else if (segment.matches("[a-f0-9]{8,16}")) {
            return "Short hex token";
        }
        return "Dynamic-looking segment";
    }

}
