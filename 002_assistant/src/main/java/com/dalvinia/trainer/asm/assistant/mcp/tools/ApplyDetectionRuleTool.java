package com.dalvinia.trainer.asm.assistant.mcp.tools;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.filing.PreferenceFile;
import com.dalvinia.filing.PreferenceFolder;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.extractor.HttpMessageFilter;
import com.dalvinia.net.http.extractor.HttpMessageFilters;
import com.dalvinia.trainer.asm.assistant.mcp.ActiveTestCaseProvider;
import com.dalvinia.trainer.asm.assistant.mcp.McpTool;
import com.dalvinia.trainer.asm.assistant.mcp.tools.detectionrules.DetectionRuleStorage;
import com.dalvinia.trainer.asm.assistant.security.RedosValidator;
import com.dalvinia.trainer.playback.fields.asm2.FieldAssignmentDetectorContext;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * MCP tool for applying detection rules to correlate dynamic values.
 * This tool creates Detection Files Configuration (DFC) entries.
 *
 * SECURITY: This tool integrates with RedosValidator to reject regexes with a
 * high Regular Expression Denial of Service (ReDoS) risk.
 *
 * WORKFLOW - Header-to-Header Detection:
 * 1. Check if the value comes down in a response header (e.g., "Frontastic-Session", "Authorization")
 * 2. If YES - use detectorType="hthd" with:
 *    - responseHeader: The header to extract from (e.g., "Frontastic-Session")
 *    - requestHeader: The header to inject into requests (usually same name)
 *
 * WORKFLOW - Body Token Detection (for non-header values):
 * 1. Use testMode=true with testPageIndex/testTransactionIndex to test your pattern
 * 2. Verify the extracted value is what you expect
 * 3. Only then use validateOnly=false to create the permanent rule
 *
 * Transactions in test mode are addressed by 1-based page and transaction position.
 */
public class ApplyDetectionRuleTool implements McpTool {

    /**
     * Either field may be null. Without detectorContext no reload happens; without
     * testCaseProvider test mode fails and source.app is "(no-test-case)".
     */
    private final FieldAssignmentDetectorContext detectorContext;
    private final ActiveTestCaseProvider testCaseProvider;
    /**
     * Create a tool with detector context for runtime reloading and
     * test case provider for source traceability.
     *
     * @param detectorContext The detector context for reloading detectors after rule creation
     * @param testCaseProvider Provider for obtaining the active test case (for source.app tracking)
     */
    public ApplyDetectionRuleTool(FieldAssignmentDetectorContext detectorContext,
            ActiveTestCaseProvider testCaseProvider) {
        // Both collaborators are stored as given. Null is allowed and handled at each use.
        this.detectorContext = detectorContext;
        this.testCaseProvider = testCaseProvider;
    }

    @Override
    public String getName() {
        // This name is what clients call. The success message in execute refers to the tool by it
        // in the apply_detection_rule -> run_asm -> run_replay sequence.
        return "apply_detection_rule";
    }

    @Override
    public String getDescription() {
        // The description text is guidance for the calling client. Its parameter names and
        // sourceFilter values must stay in line with getInputSchema and execute.
        return "PREFERRED TOOL for correlating session tokens, bearer tokens, JWTs, CSRF tokens, and ANY value "
                + "that appears in more than one request. ASM applies the rule across the entire test case in a "
                + "single pass via run_asm -- far less error-prone than hand-crafting per-transaction extractors. "
                + "If you are about to call create_boundary_extractor, create_regex_extractor, or "
                + "create_scripted_extractor for a value that could plausibly repeat, STOP and use this tool "
                + "first. "
                + "WORKFLOW: 1) Use testMode=true with testPageIndex/testTransactionIndex to test pattern "
                + "against actual response content. 2) Verify extracted values are correct. 3) Only then "
                + "use validateOnly=false to create permanent rule. 4) ALWAYS run run_asm and then a replay "
                + "after creating a rule to verify correlation works. "
                + "For header-to-header (hthd) rules: use responseHeader and requestHeader params instead of "
                + "searchPattern. "
                + "For values that live in a specific response header or in Set-Cookie (common for redirect "
                + "chains with empty bodies), set sourceFilter to restrict the scan — e.g. "
                + "sourceFilter='Header(Location)' for a redirect target, sourceFilter='Header(Set-Cookie)' "
                + "for a cookie value, or sourceFilter='HEADERS' for any header. Without sourceFilter, regex "
                + "detectors scan the response body only; empty-body 303 redirects cannot be matched without "
                + "it. "
                + "Validates regex for ReDoS vulnerabilities.";
    }

    @Override
    public JSONObject getInputSchema() {
        try {
            JSONObject schema = new JSONObject();
            schema.put("type", "object");

            JSONObject properties = new JSONObject();

            JSONObject ruleName = new JSONObject();
            ruleName.put("type", "string");
            ruleName.put("description", "Rule filename stem (e.g., 'my-session-token')");
            properties.put("ruleName", ruleName);

            JSONObject detectorName = new JSONObject();
            detectorName.put("type", "string");
            detectorName.put("description", "Human-readable detector name");
            properties.put("detectorName", detectorName);

            JSONObject searchPattern = new JSONObject();
            searchPattern.put("type", "string");
            searchPattern.put("description", "Regex pattern to detect field (will be validated for ReDoS)");
            properties.put("searchPattern", searchPattern);

            JSONObject detectorType = new JSONObject();
            detectorType.put("type", "string");
            detectorType.put("description", "Detector type: 'read' or 'regex' (RegEx patterns - default), 'sread' (sticky RegEx), 'cookie' or 'cad' (cookie detection), 'header' or 'hthd' (header-to-header correlation)");
            detectorType.put("default", "read");
            properties.put("detectorType", detectorType);

            JSONObject contentTypePattern = new JSONObject();
            contentTypePattern.put("type", "string");
            contentTypePattern.put("description", "Content-Type filter pattern");
            properties.put("contentTypePattern", contentTypePattern);

            JSONObject equivalencyFamily = new JSONObject();
            equivalencyFamily.put("type", "string");
            equivalencyFamily.put("description", "Equivalency family name (e.g., 'SessionTokens')");
            properties.put("equivalencyFamily", equivalencyFamily);

            // Params for header-to-header detector
            JSONObject responseHeader = new JSONObject();
            responseHeader.put("type", "string");
            responseHeader.put("description", "Response header name to extract value from. Required when detectorType is 'header' or 'hthd'. Supports both standard HTTP headers (e.g., 'Authorization') and custom headers (e.g., 'Frontastic-Session').");
            properties.put("responseHeader", responseHeader);

            JSONObject requestHeader = new JSONObject();
            requestHeader.put("type", "string");
            requestHeader.put("description", "Request header name to inject the extracted value into. Required when detectorType is 'header' or 'hthd'. Usually the same as responseHeader for custom session headers.");
            properties.put("requestHeader", requestHeader);

            JSONObject validateOnly = new JSONObject();
            validateOnly.put("type", "boolean");
            validateOnly.put("description", "If true, only validate regex without applying rule");
            validateOnly.put("default", false);
            properties.put("validateOnly", validateOnly);

            // Position-based transaction testing
            JSONObject testMode = new JSONObject();
            testMode.put("type", "boolean");
            testMode.put("description", "If true, test the pattern against actual response content. Requires testPageIndex and testTransactionIndex. Returns match results without creating rule.");
            testMode.put("default", false);
            properties.put("testMode", testMode);

            JSONObject testPageIndex = new JSONObject();
            testPageIndex.put("type", "integer");
            testPageIndex.put("description", "1-based page number containing the response to test against. Required when testMode=true.");
            properties.put("testPageIndex", testPageIndex);

            JSONObject testTransactionIndex = new JSONObject();
            testTransactionIndex.put("type", "integer");
            testTransactionIndex.put("description", "1-based transaction number containing the response to test against. Required when testMode=true.");
            properties.put("testTransactionIndex", testTransactionIndex);

            // Source filter — scope the regex detector to a specific part of
            // the HTTP message. Needed for Location/Set-Cookie/header
            // extraction, where the relevant value is NOT in the body. Without
            // this, regex detectors default to body-only and can't see
            // 303-redirect Location headers or Set-Cookie lines.
            JSONObject sourceFilter = new JSONObject();
            sourceFilter.put("type", "string");
            sourceFilter.put("description",
                    "Optional. Restricts regex scan to a specific part of the "
                    + "response. Omit to scan the response body (default). "
                    + "Values: 'CONTENT' (body, same as omitting), "
                    + "'HEADERS' (all response headers), "
                    + "'START_LINE', 'EVERYTHING', 'NOT_CONTENT' (start line "
                    + "+ headers), or 'Header(NAME)' for a specific header, "
                    + "e.g. 'Header(Location)', 'Header(Set-Cookie)', "
                    + "'Header(Authorization)'. Required when the value lives "
                    + "only in a response header (common for empty-body 303 "
                    + "redirects in OAuth/OIDC flows). When using "
                    + "'Header(Set-Cookie)', write the pattern to match the "
                    + "full Set-Cookie line, e.g. "
                    + "'_interaction=([A-Za-z0-9_-]{20,})'.");
            properties.put("sourceFilter", sourceFilter);

            schema.put("properties", properties);

            // Only these two are declared required. searchPattern, or the header pair for hthd, is
            // enforced in execute after the type is mapped.
            JSONArray required = new JSONArray();
            required.put("ruleName");
            required.put("detectorName");
            // searchPattern is required for regex detectors but not for header-to-header (hthd)
            // Validation is done dynamically based on detectorType
            schema.put("required", required);

            return schema;
        } catch (JSONException e) {
            // The keys and values here are fixed literals, so this wrap only covers an unexpected
            // library failure.
            throw new RuntimeException("Failed to create input schema", e);
        }
    }

    @Override
    public JSONObject execute(JSONObject args) throws Exception {
        try {
            // getString throws JSONException when the key is absent, and that surfaces as a
            // RuntimeException from the catch below. The blank checks further down only catch
            // empty or whitespace-only values.
            String ruleName = args.getString("ruleName");
            String detectorName = args.getString("detectorName");
            String searchPattern = args.optString("searchPattern", "");
            String detectorType = args.optString("detectorType", "read");
            String contentTypePattern = args.optString("contentTypePattern", null);
            String equivalencyFamily = args.optString("equivalencyFamily", null);
            String sourceFilter = args.optString("sourceFilter", null);
            boolean validateOnly = args.optBoolean("validateOnly", false);
            boolean testMode = args.optBoolean("testMode", false);
            int testPageIndex = args.optInt("testPageIndex", -1);
            int testTransactionIndex = args.optInt("testTransactionIndex", -1);
            // A blank or whitespace-only sourceFilter is treated exactly like an omitted one.
            // Later code can then use a plain null check to mean "scan the body".
            if (sourceFilter != null) {
                sourceFilter = sourceFilter.trim();
                if (sourceFilter.isEmpty()) {
                    sourceFilter = null;
                }
            }

            // Map alternative detector type names to the stored types
            detectorType = mapDetectorType(detectorType);

            // Validate ruleName
            if (ruleName == null || ruleName.trim().isEmpty()) {
                throw new IllegalArgumentException("ruleName cannot be empty");
            }

            // Validate detectorName
            if (detectorName == null || detectorName.trim().isEmpty()) {
                throw new IllegalArgumentException("detectorName cannot be empty");
            }

            // For header-to-header detectors, use responseHeader/requestHeader instead of searchPattern
            boolean isHeaderDetector = "hthd".equals(detectorType);
            // The hthd test above only works because mapDetectorType has already run, so 'header',
            // 'header-to-header' and 'HeaderToHeaderDetector' all reach this point as "hthd".
            String responseHeader = null;
            String requestHeader = null;

            if (!isHeaderDetector) {
                // A missing searchPattern throws. Missing hthd headers instead return a
                // success=false result, so the caller gets the explanatory message.
                if (searchPattern == null || searchPattern.trim().isEmpty()) {
                    throw new IllegalArgumentException("searchPattern is required for detector type '" + detectorType + "'");
                }
            } else {
                // Header-to-header detector - validate header parameters
                responseHeader = args.optString("responseHeader", null);
                requestHeader = args.optString("requestHeader", null);

                if (responseHeader == null || responseHeader.trim().isEmpty() ||
                    requestHeader == null || requestHeader.trim().isEmpty()) {
                    JSONObject result = new JSONObject();
                    result.put("success", false);
                    result.put("error", "Header-to-header detector (hthd) requires " +
                        "'responseHeader' and 'requestHeader' parameters. " +
                        "These specify which response header to extract from and which " +
                        "request header to inject into. " +
                        "Do NOT use 'searchPattern' with hthd - that is only for regex detectors.");
                    return result;
                }

                // Only the trimmed header names are stored. The comment line written into the file
                // and the duplicate check both read the raw argument values from args.
                responseHeader = responseHeader.trim();
                requestHeader = requestHeader.trim();
            }

            // Sanitize ruleName for filename
            String sanitizedRuleName = sanitizeFilename(ruleName);

            // Validate the regex (only for non-header detectors)
            JSONObject validationResult = new JSONObject();
            if (!isHeaderDetector) {
                // Regex validation runs for every non-hthd type, including "cad". The warnings are
                // returned even when the pattern passes.
                RedosValidator.ValidationResult validation = RedosValidator.validate(searchPattern);

                validationResult.put("isValid", validation.isValid());
                validationResult.put("riskLevel", validation.getRiskLevel().toString());

                JSONArray warningsArray = new JSONArray();
                for (String warning : validation.getWarnings()) {
                    warningsArray.put(warning);
                }
                validationResult.put("warnings", warningsArray);

                if (!validation.isValid()) {
                    JSONObject result = new JSONObject();
                    result.put("success", false);
                    result.put("validationResult", validationResult);
                    result.put("error", "Regex validation failed - HIGH ReDoS risk detected");
                    return result;
                }

                // Refuse to create a detection rule that would match
                // every response when applied as a body-scanning regex —
                // ".*", "(.*)", "(.+)", etc. — unless the rule is scoped by
                // a contentTypePattern or a sourceFilter.
                boolean bodyScanning = "read".equals(detectorType) || "sread".equals(detectorType);
                // Only the body-scanning types "read" and "sread" get the catch-all check. A
                // non-blank contentTypePattern or a sourceFilter (already trimmed, blank becomes
                // null) is enough to allow the pattern. This check also runs before testMode, so a
                // rejected catch-all cannot be tried in test mode.
                if (bodyScanning && RedosValidator.isEffectivelyCatchAll(searchPattern)) {
                    boolean hasContentType = contentTypePattern != null && !contentTypePattern.trim().isEmpty();
                    boolean hasSourceFilter = sourceFilter != null;
                    if (!hasContentType && !hasSourceFilter) {
                        JSONObject result = new JSONObject();
                        result.put("success", false);
                        result.put("validationResult", validationResult);
                        result.put("error",
                                "The pattern '" + searchPattern + "' is a catch-all that would scan entire "
                                + "response bodies, and the rule is unscoped. Either narrow the pattern, or "
                                + "scope the rule by setting contentTypePattern (e.g. \".*json.*\") and/or "
                                + "sourceFilter (e.g. \"Header(X-Token)\").");
                        return result;
                    }
                }
            } else {
                // Header-to-header detectors don't need regex validation
                validationResult.put("isValid", true);
                validationResult.put("riskLevel", "NONE");
                validationResult.put("warnings", new JSONArray());
            }

            // validateOnly is checked before testMode, so when both are true no pattern test runs.
            // Both return before the duplicate check, so neither mode reads or writes the rule
            // folder.
            if (validateOnly) {
                JSONObject result = new JSONObject();
                result.put("success", true);
                result.put("validationResult", validationResult);
                result.put("validateOnly", true);
                return result;
            }

            // TEST MODE: Test pattern against actual response content
            if (testMode) {
                // Test mode never writes a rule and skips the duplicate check. It returns the
                // match report instead.
                return executeTestMode(searchPattern, testPageIndex, testTransactionIndex, validationResult, sourceFilter);
            }

            // DUPLICATE CHECK: Prevent creating duplicate rules for the same detection target
            JSONObject duplicateCheck = checkForDuplicateRules(sanitizedRuleName, searchPattern, detectorName, args);
            // A non-null result is a finished success=false response, returned as is without
            // writing anything.
            if (duplicateCheck != null) {
                return duplicateCheck;
            }

            // Create DFC file
            PreferenceFolder dfcFolder = DetectionRuleStorage.dfcFolder();

            // Prevent overwriting existing rules
            PreferenceFile prefFile = dfcFolder.createUniqueFile(sanitizedRuleName, ".properties");

            // Write properties
            Properties props = new Properties();
            // The stored detector is the mapped short type, never the alias the caller sent.
            props.setProperty("detector.name", detectorName);
            props.setProperty("detector", detectorType);

            if (isHeaderDetector) {
                // Header-to-header detector properties
                props.setProperty("response.header", responseHeader);
                props.setProperty("request.header", requestHeader);
            } else {
                // Regex detector properties
                props.setProperty("search.pattern", searchPattern);
                // The stored rule uses one capture group. Test mode mirrors this by reporting
                // group 1 as the extracted value.
                props.setProperty("groups.count", "1");

                // contentTypePattern and sourceFilter are only written for regex-style detectors.
                // For hthd they are accepted but dropped.
                if (contentTypePattern != null && !contentTypePattern.isEmpty()) {
                    props.setProperty("content_type.pattern", contentTypePattern);
                }
                if (sourceFilter != null) {
                    props.setProperty("source-filter", sourceFilter);
                }
            }

            if (equivalencyFamily != null && !equivalencyFamily.isEmpty()) {
                props.setProperty("equivalency.name.family", equivalencyFamily);
            }

            // Add source traceability properties
            // These help identify which test case originated the rule
            HTTPTestCase activeTestCase = (testCaseProvider != null) ? testCaseProvider.getActiveTestCase() : null;
            String mainApp = null;
            if (activeTestCase != null) {
                mainApp = HTTPTestCase.computeMainApp(activeTestCase);
            }

            // Every written rule gets a source.app value. It is the computed main app,
            // "(no-test-case)" without an active test case, and "(no-transactions)" when
            // computeMainApp returns null.
            if (mainApp != null) {
                props.setProperty("source.app", mainApp);
            } else if (activeTestCase == null) {
                props.setProperty("source.app", "(no-test-case)");
            } else {
                props.setProperty("source.app", "(no-transactions)");
            }
            if (activeTestCase != null && activeTestCase.getName() != null) {
                props.setProperty("source.firstSeenTestCase", activeTestCase.getName());
            }
            // Instant.toString gives an ISO-8601 timestamp in UTC, independent of the local zone.
            props.setProperty("source.createdAt", Instant.now().toString());

            try (OutputStreamWriter writer = new OutputStreamWriter(
                    new FileOutputStream(prefFile.getDestination()), StandardCharsets.UTF_8)) {
                // These comment lines precede the properties. Properties.store then adds its own
                // timestamp comment and escapes the values; the pattern in the comment line is
                // unescaped and is not read back.
                writer.write("# AI-Generated Detection Rule\n");
                writer.write("# Generated by AI Assistant\n");
                if (isHeaderDetector) {
                    writer.write("# Header: " + args.optString("responseHeader", "") + " -> " + args.optString("requestHeader", "") + "\n\n");
                } else {
                    writer.write("# Pattern: " + searchPattern + "\n\n");
                }
                props.store(writer, null);
            }

            // Get the full file path
            String filePath = prefFile.getDestination().getAbsolutePath();

            // Reload detectors immediately so new rule takes effect in this session
            // If reload fails with exception, the detection rule file is invalid and must be removed
            String reloadStatus = "Detectors not reloaded (no detector context)";
            // Without a detector context the file is still written and success is returned; only
            // reloadStatus shows that the rule is not yet active in this session.
            if (detectorContext != null) {
                try {
                    detectorContext.reloadDetectors();
                    reloadStatus = "Detectors reloaded successfully";
                } catch (Exception reloadEx) {
                    // Detection rule file is invalid - delete the newly created file
                    // so the broken DFC does not persist, then reload without it
                    prefFile.getDestination().delete();
                    // The file was deleted first, so this second reload leaves the detector set
                    // without the broken rule. Its own failure is swallowed and the original
                    // reload error is the one reported.
                    try {
                        detectorContext.reloadDetectors();
                    } catch (Exception cleanupError) {
                        // Ignore - file is already deleted
                    }

                    JSONObject result = new JSONObject();
                    result.put("success", false);
                    result.put("error", "Detection rule validation failed: " + reloadEx.getMessage() +
                        ". The invalid rule file has been deleted. " +
                        "Check that all required properties are set correctly for detector type '" + detectorType + "'.");
                    result.put("validationResult", validationResult);
                    return result;
                }
            }

            // Build result
            JSONObject result = new JSONObject();
            // reloadStatus tells the caller whether the new rule is already live. A success result
            // can still mean the detectors were not reloaded.
            result.put("success", true);
            result.put("filePath", filePath);
            result.put("detectorName", detectorName);
            result.put("validationResult", validationResult);
            result.put("reloadStatus", reloadStatus);
            result.put("message", "Detection rule created and validated successfully. " +
                "IMPORTANT: You MUST now run ASM (run_asm tool) to apply the rule to the test case, then run a replay to verify the correlation works. " +
                "The workflow is: apply_detection_rule -> run_asm -> run_replay. " +
                "Do NOT skip ASM - without it, the rule exists but has no effect. " +
                "Do NOT declare success until replay confirms the correlation is working.");

            return result;

        } catch (JSONException e) {
            // Both checked failures are rethrown unchecked, so a write error propagates out of
            // execute with no result object.
            throw new RuntimeException("Failed to process JSON", e);
        } catch (IOException e) {
            throw new RuntimeException("Failed to write detection rule file", e);
        }
    }

    /**
     * Map alternative detector type names to the stored type names.
     * Supports CamelCase class-style names and simplified names.
     *
     * @param inputType The detector type from tool arguments
     * @return The mapped detector type for DFC storage
     */
    private String mapDetectorType(String inputType) {
        // A null type defaults to the plain regex detector, the same as an omitted argument.
        if (inputType == null) {
            return "read";
        }

        // Lowercasing and trimming make every alias case- and whitespace-insensitive, e.g. "
        // Sticky " -> "sread".
        String type = inputType.toLowerCase().trim();
        switch (type) {
            // CamelCase class-style names
            case "regexassignmentdetector":
                return "read";
            case "stickyregexassignmentdetector":
                return "sread";
            case "cookieassignmentdetector":
                return "cad";
            case "headertoheaderdetector":
                return "hthd";

            // Simple names
            case "regex":
            case "regexp":
            case "re":
                return "read";
            case "sticky":
            case "sticky-regex":
                return "sread";
            case "cookie":
                return "cad";
            case "header":
            case "header-to-header":
                return "hthd";

            // Cookie detector - additional names
            case "cookiedetector":
                return "cad";

            // Pass through current short names
            case "read":
            case "sread":
            case "cad":
            case "hthd":
                return "read".equals(type) ? "read" : type;

            // Unknown - default to read (RegEx) and log warning
            default:
                // An unknown type is not an error. It becomes "read", so the call then requires a
                // searchPattern like any regex rule.
                System.out.println("ApplyDetectionRuleTool: Unknown detector type '" + inputType +
                    "', defaulting to 'read' (RegEx)");
                return "read";
        }
    }

    /**
     * Sanitize filename by replacing invalid characters.
     * Allows alphanumeric, hyphens, and underscores only.
     *
     * @param filename Raw filename
     * @return Sanitized filename
     */
    private String sanitizeFilename(String filename) {
        // Every character outside [A-Za-z0-9_-] becomes '-', then the result is lowercased, e.g.
        // "My Session.Token" -> "my-session-token". Distinct names can collide ("a.b" and "a b"
        // both give "a-b"); the duplicate check rejects the second one.
        return filename.replaceAll("[^a-zA-Z0-9_\\-]", "-").toLowerCase();
    }

    /**
     * Execute test mode - test regex pattern against actual response content.
     *
     * Resolves the target transaction by 1-based page and transaction index.
     *
     * @param searchPattern The regex pattern to test
     * @param pageIndex 1-based page number
     * @param transactionIndex 1-based transaction number within the page
     * @param validationResult The regex validation result to include in output
     * @param sourceFilter Optional source filter ("CONTENT", "HEADERS",
     *                     "START_LINE", "EVERYTHING", "NOT_CONTENT", or
     *                     "Header(NAME)"). When null or "CONTENT", tests
     *                     against the response body (default). Otherwise
     *                     tests against the text captured by the filter,
     *                     e.g. for Location/Set-Cookie extractions where
     *                     the body is often empty.
     * @return JSON result with match information
     */
    private JSONObject executeTestMode(String searchPattern, int pageIndex, int transactionIndex,
            JSONObject validationResult, String sourceFilter) throws JSONException {

        // Every test-mode result, including error results, carries testMode=true and the
        // validation result computed in execute.
        JSONObject result = new JSONObject();
        result.put("testMode", true);
        result.put("validationResult", validationResult);

        // Validate tool inputs
        if (pageIndex < 0 || transactionIndex < 0) {
            // Reached when either index was omitted, since optInt defaults to -1. An explicit 0
            // passes this check and is rejected later as out of range.
            result.put("success", false);
            result.put("error", "testMode requires testPageIndex and testTransactionIndex parameters");
            return result;
        }

        // Check if test case provider is available
        if (testCaseProvider == null) {
            result.put("success", false);
            result.put("error", "testMode requires a test case provider (not available)");
            return result;
        }

        // Get the active test case
        HTTPTestCase testCase = testCaseProvider.getActiveTestCase();
        if (testCase == null) {
            result.put("success", false);
            result.put("error", "No test case is currently open. Please open a test case first.");
            return result;
        }

        // Get all pages from the test case
        List<WebPage> pages = new ArrayList<>();
        // The test case's children are taken as its pages, in enumeration order. That order
        // defines the 1-based page numbers.
        for (Enumeration<WebPage> e = testCase.getChildren(); e.hasMoreElements();) {
            pages.add(e.nextElement());
        }

        if (pages.isEmpty()) {
            result.put("success", false);
            result.put("error", "Test case has no pages.");
            return result;
        }

        // The indices are 1-based, e.g. testPageIndex=3 selects pages.get(2). With 4 pages the
        // error reports the valid range as "1-4".
        int pageIndex0Based = pageIndex - 1;
        int transactionIndex0Based = transactionIndex - 1;
        if (pageIndex0Based < 0 || pageIndex0Based >= pages.size()) {
            result.put("success", false);
            result.put("error", "Page " + pageIndex + " not found. " +
                "Test case has " + pages.size() + " pages (valid range: 1-" + pages.size() + ").");
            return result;
        }

        WebPage targetPage = pages.get(pageIndex0Based);
        List<HttpTransaction> currentTransactions = targetPage.getTransactions();
        // A null transaction list is reported the same way as an empty page.
        if (currentTransactions == null || currentTransactions.isEmpty()) {
            result.put("success", false);
            result.put("error", "Page " + pageIndex + " has no transactions.");
            return result;
        }
        if (transactionIndex0Based < 0 || transactionIndex0Based >= currentTransactions.size()) {
            result.put("success", false);
            result.put("error", "Transaction " + transactionIndex + " not found in page " + pageIndex + ". " +
                "Page has " + currentTransactions.size() + " transactions (valid range: 1-" + currentTransactions.size() + ").");
            return result;
        }

        HttpTransaction targetTransaction = currentTransactions.get(transactionIndex0Based);

        // Get the recorded response of the transaction
        HttpResponse response = targetTransaction.getResponse();
        if (response == null) {
            result.put("success", false);
            result.put("error", "Transaction has no response recorded.");
            return result;
        }


        // Resolve the text to test the pattern against. When a sourceFilter
        // (e.g. "Header(Location)") is set, test against the text it captures
        // so the pre-check reflects what the detector will actually match.
        String content;
        // "CONTENT" is matched case-insensitively and treated as no filter. Any other value is
        // resolved as a filter name.
        if (sourceFilter != null && !"CONTENT".equalsIgnoreCase(sourceFilter)) {
            try {
                // Only IllegalArgumentException is turned into an "Unknown sourceFilter" result.
                // Any other exception from the lookup or capture propagates out of execute.
                HttpMessageFilter f = HttpMessageFilters.findFilter(sourceFilter);
                content = f.captureText(response);
            } catch (IllegalArgumentException iae) {
                result.put("success", false);
                result.put("error", "Unknown sourceFilter '" + sourceFilter
                        + "'. Valid values: CONTENT, HEADERS, START_LINE, EVERYTHING, NOT_CONTENT, "
                        + "or Header(NAME) for a specific response header (e.g. Header(Location), Header(Set-Cookie)).");
                return result;
            }
        } else {
            content = response.getTextContent(50000);
        }
        // A filter that captures nothing, such as an absent named header, ends up here. The
        // message names CONTENT when no filter was given.
        if (content == null || content.isEmpty()) {
            result.put("success", false);
            result.put("error", "Response has no text content for sourceFilter='"
                    + (sourceFilter == null ? "CONTENT" : sourceFilter)
                    + "' (may be empty or the named header is absent).");
            return result;
        }

        // Test the regex
        Pattern pattern;
        try {
            // Compile errors are reported as a result rather than thrown. The pattern is compiled
            // without flags.
            pattern = Pattern.compile(searchPattern);
        } catch (Exception e) {
            result.put("success", false);
            result.put("error", "Failed to compile regex: " + e.getMessage());
            return result;
        }

        Matcher matcher = pattern.matcher(content);
        List<String> allMatches = new ArrayList<>();
        List<String> extractedValues = new ArrayList<>();
        int matchCount = 0;

        // At most 10 matches are collected. matchCount stops at 10, so "10 time(s)" in the message
        // can mean 10 or more.
        while (matcher.find()) {
            matchCount++;
            // Capture the full match
            allMatches.add(matcher.group(0));
            // Capture group 1 (extracted value) if present
            if (matcher.groupCount() >= 1) {
                String extracted = matcher.group(1);
                // Group 1 is null when it did not take part in this match. That match is still
                // counted but adds no extracted value, so extractedValues can be shorter than
                // matches.
                if (extracted != null) {
                    extractedValues.add(extracted);
                }
            }
            // Limit to first 10 matches to prevent overwhelming response
            if (matchCount >= 10) {
                break;
            }
        }

        // Build result
        result.put("success", true);
        result.put("matchCount", matchCount);

        JSONArray matchesArray = new JSONArray();
        for (String m : allMatches) {
            matchesArray.put(m);
        }
        result.put("matches", matchesArray);

        JSONArray extractedValuesArray = new JSONArray();
        for (String ev : extractedValues) {
            extractedValuesArray.put(ev);
        }
        result.put("extractedValues", extractedValuesArray);

        // extractedValue falls back to the whole first match when group 1 never produced a value.
        // With no match at all the key is absent.
        if (!extractedValues.isEmpty()) {
            result.put("extractedValue", extractedValues.get(0));
        } else if (!allMatches.isEmpty()) {
            result.put("extractedValue", allMatches.get(0));
        }

        // The reported capture follows the same fallback as extractedValue: group 1 when any match
        // produced one, else the whole first match.
        if (matchCount > 0) {
            result.put("message", "Pattern matched " + matchCount + " time(s). " +
                "The extraction would capture: " + (extractedValues.isEmpty() ? allMatches.get(0) : extractedValues.get(0)));
        } else {
            result.put("message", "Pattern did NOT match any content in the response. " +
                "Please verify the pattern or check a different transaction.");
        }

        // Add test metadata
        result.put("testPageIndex", pageIndex);
        result.put("testTransactionIndex", transactionIndex);
        // testedUrl is omitted when the transaction has no recorded request.
        if (targetTransaction.getRequest() != null) {
            result.put("testedUrl", targetTransaction.getRequest().getFullURL(targetTransaction.isSecure()));
        }

        return result;
    }

    /**
     * Check for duplicate detection rules before creating a new one:
     * a rule file with the same name, a header-to-header rule for the same
     * headers, or a rule with the same search pattern.
     *
     * @param ruleName The proposed rule filename
     * @param searchPattern The regex pattern being used
     * @param detectorName The detector name
     * @param args Original tool arguments (for header detection)
     * @return JSONObject with error if duplicate found, null if safe to create
     */
    private JSONObject checkForDuplicateRules(String ruleName, String searchPattern,
                                               String detectorName, JSONObject args) {
        try {
            PreferenceFolder dfcFolder = DetectionRuleStorage.dfcFolder();
            Collection<PreferenceFile> existingRules = dfcFolder.listFiles(".properties");

            // sanitizeFilename is idempotent and its output is already lowercase. Re-applying it
            // to the already-sanitized name passed in by execute changes nothing, e.g.
            // "my-session-token" stays "my-session-token".
            String sanitizedRuleName = sanitizeFilename(ruleName).toLowerCase();

            for (PreferenceFile prefFile : existingRules) {
                // Check 1 only compares file names, so a same-name file blocks creation even when
                // its contents cannot be parsed below.
                String existingName = prefFile.getDestination().getName().toLowerCase();

                // Check 1: Same rule filename (already exists)
                if (existingName.equals(sanitizedRuleName + ".properties")) {
                    JSONObject result = new JSONObject();
                    result.put("success", false);
                    result.put("error", "A detection rule named '" + ruleName + "' already exists. " +
                        "File: " + existingName + ". " +
                        "If this is the rule that should handle this value, the issue may be " +
                        "that the existing pattern doesn't match. Consider examining the existing rule.");
                    result.put("existingRuleFile", existingName);
                    result.put("suggestion", "Either modify the existing rule or use a different ruleName.");
                    return result;
                }

                // Check 2: Load existing rule and compare patterns/headers
                try {
                    Properties props = new Properties();
                    try (InputStream is = prefFile.openSource()) {
                        props.load(is);
                    }

                    // Missing keys default to "" so the comparisons below need no null checks.
                    String existingPattern = props.getProperty("search.pattern", "");
                    String existingDetectorName = props.getProperty("detector.name", "");

                    // Check 2a: For header detectors, check if same header is already configured
                    if ("hthd".equalsIgnoreCase(props.getProperty("detector", ""))) {
                        // The header comparison is case-insensitive and only runs against stored
                        // rules whose detector is "hthd". Rules of other types are never compared
                        // by header.
                        String newResponseHeader = args.optString("responseHeader", "");
                        String newRequestHeader = args.optString("requestHeader", "");
                        String existingResponseHeader = props.getProperty("response.header", "");
                        String existingRequestHeader = props.getProperty("request.header", "");

                        // Both new header names must be non-empty. A regex request arrives with
                        // these args absent and so never matches a stored header rule here.
                        if (!newResponseHeader.isEmpty() && !newRequestHeader.isEmpty() &&
                            newResponseHeader.equalsIgnoreCase(existingResponseHeader) &&
                            newRequestHeader.equalsIgnoreCase(existingRequestHeader)) {

                            JSONObject result = new JSONObject();
                            result.put("success", false);
                            result.put("error", "A header-to-header rule for '" + existingResponseHeader +
                                " -> " + existingRequestHeader + "' already exists: " +
                                existingDetectorName + " (file: " + existingName + ")");
                            result.put("existingRuleFile", existingName);
                            result.put("existingDetectorName", existingDetectorName);
                            result.put("suggestion", "This header correlation is already handled by the existing rule. " +
                                "No new rule needed.");
                            return result;
                        }
                    }

                    // Check 2b: For regex detectors, check if same pattern exists
                    if (!searchPattern.isEmpty() && searchPattern.equals(existingPattern)) {
                        // Reached only with a non-empty new pattern. Stored rules without
                        // search.pattern read back as "", so the isEmpty guard keeps a header
                        // rule's empty pattern from matching every such file.
                        JSONObject result = new JSONObject();
                        result.put("success", false);
                        result.put("error", "A detection rule with this exact pattern already exists: " +
                            existingDetectorName + " (file: " + existingName + ")");
                        result.put("existingRuleFile", existingName);
                        result.put("existingPattern", existingPattern);
                        result.put("existingDetectorName", existingDetectorName);
                        result.put("suggestion", "This pattern is already being detected by the existing rule. " +
                            "No new rule needed. If correlation isn't working, check if the existing rule is " +
                            "enabled and the pattern matches response content.");
                        return result;
                    }

                } catch (Exception e) {
                    // Failed to read/parse this rule file, skip it but don't fail the tool
                }
            }

        } catch (Exception e) {
            // Couldn't check for duplicates - log but don't fail the tool
            System.out.println("ApplyDetectionRuleTool: Could not check for duplicate rules: " + e.getMessage());
        }

        // Null means either no conflict was found or the folder could not be listed at all.
        // Unreadable individual files are skipped silently, so creation proceeds in both cases.
        return null; // No duplicate found, safe to create
    }
}
