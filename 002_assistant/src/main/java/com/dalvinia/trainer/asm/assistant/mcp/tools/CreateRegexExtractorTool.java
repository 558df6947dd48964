/*
 * Exposes an MCP tool that adds a regular-expression extractor to one recorded HTTP transaction of
 * the active test case, or dry-runs that extractor without saving it. A caller reads the name,
 * description and JSON input schema, then calls execute with matching arguments. execute validates
 * the pattern and the capture-group names, resolves the 1-based page and transaction through
 * McpToolUtils, and builds a RegExExtractor from a per-match-instance parameter list, a decoder
 * and a message filter. In test mode, runTestMode runs that extractor against a chosen recorded
 * response into a throwaway UserState and reports what it captured. Otherwise the extractor is
 * added to the transaction's extractor list and the test case's VerificationState is bumped.
 */
package com.dalvinia.trainer.asm.assistant.mcp.tools;

import com.aldelix.net.WebPage;
import com.aldelix.param.MissingVariableError;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.util.URLEncoder;
import com.dalvinia.net.encoding.EntityDecoder;
import com.dalvinia.net.encoding.IVariableDecoder;
import com.dalvinia.net.encoding.JavascriptDecoder;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.extractor.ExtractorSourceNotFoundException;
import com.dalvinia.net.http.extractor.HttpExtractorList;
import com.dalvinia.net.http.extractor.HttpMessageFilter;
import com.dalvinia.net.http.extractor.HttpMessageFilters;
import com.dalvinia.net.http.extractor.RegExExtractor;
import com.dalvinia.trainer.asm.assistant.mcp.ActiveTestCaseProvider;
import com.dalvinia.trainer.asm.assistant.mcp.McpTool;
import com.dalvinia.trainer.asm.assistant.mcp.VerificationState;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * MCP tool that allows creating a regex-based extractor in an HTTP transaction.
 */
public class CreateRegexExtractorTool implements McpTool {

    /**
     * Supplies the test case to act on; execute asks it afresh on every call, so the tool always
     * works on whichever test case is active at that moment.
     */
    private final ActiveTestCaseProvider testCaseProvider;

    public CreateRegexExtractorTool(ActiveTestCaseProvider testCaseProvider) {
        this.testCaseProvider = testCaseProvider;
    }

    @Override
    public String getName() {
        // The name callers use to select this tool; changing it breaks any caller that invokes the
        // tool by this string.
        return "create_regex_extractor";
    }

    @Override
    public String getDescription() {
        // The text is aimed at the calling assistant and sets the intended workflow: try the ASM
        // path first, then call with testMode=true, and persist only after a confirmed match. The
        // result fields it names (matched, capturedValue) must stay in step with runTestMode.
        return "Manually create a regex extractor on a specific transaction. "
                + "Each capture group (parentheses) in the pattern can be assigned to a variable. "
                + "BEFORE USING THIS, CHECK WHETHER ASM CAN HANDLE THE CORRELATION: "
                + "call apply_detection_rule with the same regex, then run_asm. "
                + "ASM is the preferred path for session tokens, bearer tokens, JWTs, CSRF tokens, and ANY "
                + "value that appears in more than one request -- it walks the whole test case in one pass "
                + "and is far less error-prone than hand-crafted extractors. Use this tool only when: "
                + "(a) ASM has already been tried and could not match the value, (b) the value is unique to "
                + "a single transaction and will not correlate, or (c) the user explicitly asked for a manual "
                + "extractor. When you do use this tool, you MUST pass testMode=true first to verify the "
                + "pattern actually captures the intended value from the recorded response. Only after "
                + "testMode returns matched=true with the expected capturedValue should you call again "
                + "with testMode omitted to persist.";
    }

    @Override
    public JSONObject getInputSchema() {
        // Builds a JSON Schema object by hand. The minimum, minLength and default values here only
        // describe the input, because execute does not check them itself; it applies its own
        // defaults through optInt, optString and optBoolean.
        try {
            JSONObject schema = new JSONObject();
            schema.put("type", "object");

            JSONObject properties = new JSONObject();

            // pageIndex
            JSONObject pageIndex = new JSONObject();
            pageIndex.put("type", "integer");
            pageIndex.put("description", "1-based page number where the value should be extracted (1 = first page)");
            pageIndex.put("minimum", 1);
            properties.put("pageIndex", pageIndex);

            // transactionIndex
            JSONObject transactionIndex = new JSONObject();
            transactionIndex.put("type", "integer");
            transactionIndex.put("description", "1-based transaction number within the page (1 = first transaction)");
            transactionIndex.put("minimum", 1);
            properties.put("transactionIndex", transactionIndex);

            // pattern
            JSONObject pattern = new JSONObject();
            pattern.put("type", "string");
            pattern.put("description", "Regular expression pattern with capture groups. Example: token\":\"([^\"]+)\"");
            pattern.put("minLength", 1);
            properties.put("pattern", pattern);

            // captureGroups
            JSONObject captureGroups = new JSONObject();
            captureGroups.put("type", "array");
            // Each position in this array maps to a capture group in order, so entry 0 names group
            // 1 of the regex, not the whole match.
            captureGroups.put("description", "Array of variable names for each capture group (index 0 = first group). "
                    + "Use null or empty string to skip a group.");
            JSONObject captureGroupItem = new JSONObject();
            captureGroupItem.put("type", "string");
            captureGroups.put("items", captureGroupItem);
            captureGroups.put("minItems", 1);
            properties.put("captureGroups", captureGroups);

            // matchInstance (optional)
            JSONObject matchInstance = new JSONObject();
            matchInstance.put("type", "integer");
            matchInstance.put("description", "Which match instance to extract from (1 = first match). Defaults to 1.");
            matchInstance.put("minimum", 1);
            matchInstance.put("default", 1);
            properties.put("matchInstance", matchInstance);

            // extractionSource (optional)
            JSONObject extractionSource = new JSONObject();
            extractionSource.put("type", "string");
            // Each enum value here must match a case label in getMessageFilter; any other string
            // silently falls back to the body.
            extractionSource.put("description", "Where to search for the value. Defaults to 'body'.");
            JSONArray extractionSourceEnum = new JSONArray();
            extractionSourceEnum.put("body");
            extractionSourceEnum.put("headers");
            extractionSourceEnum.put("all");
            extractionSource.put("enum", extractionSourceEnum);
            properties.put("extractionSource", extractionSource);

            // decoding (optional)
            JSONObject decoding = new JSONObject();
            decoding.put("type", "string");
            // These values mirror the case labels in getDecoder; an unrecognised value means no
            // decoding rather than an error.
            decoding.put("description", "Decoding to apply to the extracted value. Defaults to 'none'.");
            JSONArray decodingEnum = new JSONArray();
            decodingEnum.put("none");
            decodingEnum.put("url");
            decodingEnum.put("html");
            decodingEnum.put("javascript");
            decoding.put("enum", decodingEnum);
            properties.put("decoding", decoding);

            // testMode (optional): verify the pattern matches the recorded response before committing
            JSONObject testMode = new JSONObject();
            testMode.put("type", "boolean");
            testMode.put("description", "If true, build the extractor in memory and run it against the recorded "
                    + "response for the transaction specified by testPageIndex/testTransactionIndex (defaults to "
                    + "pageIndex/transactionIndex). Does NOT persist the extractor. Returns "
                    + "{matched, capturedValue, capturedValues, reason, persisted:false} so you can verify the "
                    + "pattern produces the expected value before committing. Defaults to false.");
            testMode.put("default", false);
            properties.put("testMode", testMode);

            // testPageIndex (optional): page whose recorded response to run the test against
            JSONObject testPageIndex = new JSONObject();
            testPageIndex.put("type", "integer");
            testPageIndex.put("description", "1-based page number of the response to test against when "
                    + "testMode=true. Defaults to pageIndex.");
            testPageIndex.put("minimum", 1);
            properties.put("testPageIndex", testPageIndex);

            // testTransactionIndex (optional): transaction whose recorded response to run the test against
            JSONObject testTransactionIndex = new JSONObject();
            testTransactionIndex.put("type", "integer");
            testTransactionIndex.put("description", "1-based transaction number of the response to test against "
                    + "when testMode=true. Defaults to transactionIndex.");
            testTransactionIndex.put("minimum", 1);
            properties.put("testTransactionIndex", testTransactionIndex);

            schema.put("properties", properties);

            // Only these four properties are required; every other property has a fallback in
            // execute, and the two test indexes fall back to pageIndex and transactionIndex.
            JSONArray required = new JSONArray();
            required.put("pageIndex");
            required.put("transactionIndex");
            required.put("pattern");
            required.put("captureGroups");
            schema.put("required", required);

            return schema;
        } catch (JSONException e) {
            throw new RuntimeException("Failed to create input schema", e);
        }
    }

    @Override
    public JSONObject execute(JSONObject args) throws Exception {
        try {
            // The provider is queried on each call, so the tool reports no_test_case instead of
            // failing when nothing is open.
            HTTPTestCase testCase = testCaseProvider.getActiveTestCase();

            if (testCase == null) {
                return errorResult("no_test_case", "No test case is currently open. Please open a test case first.");
            }

            // Extract arguments
            int pageIndex = args.getInt("pageIndex");
            int transactionIndex = args.getInt("transactionIndex");
            String patternStr = args.getString("pattern");
            JSONArray captureGroupsArray = args.getJSONArray("captureGroups");
            int matchInstance = args.optInt("matchInstance", 1);
            String extractionSource = args.optString("extractionSource", "body");
            String decodingType = args.optString("decoding", "none");
            boolean testMode = args.optBoolean("testMode", false);
            // The test target defaults to the persist target, so testMode=true with no test
            // indexes checks the same transaction the extractor would later be added to.
            int testPageIndex = args.optInt("testPageIndex", pageIndex);
            int testTransactionIndex = args.optInt("testTransactionIndex", transactionIndex);

            // Compile and validate the regex pattern
            Pattern pattern;
            try {
                // The pattern is compiled once here; this one Pattern object is used both for the
                // group-count check and inside the extractor.
                pattern = Pattern.compile(patternStr);
            } catch (PatternSyntaxException e) {
                return errorResult("invalid_pattern", String.format("Invalid regex pattern: %s", e.getMessage()));
            }

            // Validate capture groups
            if (captureGroupsArray.length() == 0) {
                return errorResult("missing_capture_groups",
                        "At least one capture group variable name must be specified.");
            }

            // Check that pattern has enough capture groups
            int patternGroupCount = pattern.matcher("").groupCount();
            // Fewer names than groups is allowed, and trailing groups then have no variable. Only
            // more names than groups is rejected.
            if (captureGroupsArray.length() > patternGroupCount) {
                return errorResult("too_many_capture_groups",
                        String.format("Pattern has %d capture groups but %d variable names were provided.",
                                patternGroupCount, captureGroupsArray.length()));
            }

            // Check at least one variable name is provided
            boolean hasVariableName = false;
            // A list made only of blank or empty names, for example ["", "  "], passes the length
            // checks above but would capture nothing, so it is rejected here.
            for (int i = 0; i < captureGroupsArray.length(); i++) {
                String varName = captureGroupsArray.optString(i, "");
                if (varName != null && !varName.trim().isEmpty()) {
                    hasVariableName = true;
                    break;
                }
            }

            if (!hasVariableName) {
                return errorResult("missing_variable_names",
                        "At least one capture group must have a variable name assigned.");
            }

            // Find the target page and transaction
            WebPage targetPage = McpToolUtils.findPage(testCase, pageIndex);
            if (targetPage == null) {
                return errorResult("invalid_page_index",
                        McpToolUtils.invalidPageMessage(pageIndex, testCase.getNumberPages()));
            }

            // The transaction is looked up even in test mode, so a bad persist target is reported
            // before any test runs, even when the test indexes point somewhere valid.
            HttpTransaction txn = McpToolUtils.findTransaction(testCase, pageIndex, transactionIndex);
            if (txn == null) {
                return errorResult("invalid_transaction_index",
                        McpToolUtils.invalidTransactionMessage(pageIndex, transactionIndex, targetPage.getCompositeSize()));
            }

            // Build the capture parameters list
            // For matchInstance > 1, we need to add (matchInstance - 1) empty entries first
            List<List<RegExExtractor.CaptureParameter>> params = new ArrayList<>();

            // Add null placeholders for earlier match instances
            for (int i = 1; i < matchInstance; i++) {
                // The outer list index stands for the match instance. For matchInstance=3 and
                // captureGroups ["", "tok"], params becomes [null, null, [null, null,
                // CaptureParameter("tok")]], so only the third match binds tok. A matchInstance of
                // 0 or below adds no placeholders and therefore acts like 1.
                params.add(null);
            }

            // Build capture parameters for this match instance
            List<RegExExtractor.CaptureParameter> matchParams = new ArrayList<>();

            // The first parameter in the list is for the entire match (which we usually don't capture)
            matchParams.add(null);

            // Add capture parameters for each group
            for (int i = 0; i < captureGroupsArray.length(); i++) {
                String varName = captureGroupsArray.optString(i, "");
                if (varName != null && !varName.trim().isEmpty()) {
                    // Names are trimmed before use, so " tok " and "tok" set the same variable.
                    // Blank entries keep their slot as null so that the groups after them keep
                    // their positions.
                    matchParams.add(new RegExExtractor.CaptureParameter(varName.trim()));
                } else {
                    matchParams.add(null);
                }
            }

            params.add(matchParams);

            // Create the decoder
            IVariableDecoder decoder = getDecoder(decodingType);

            // Create the message filter
            HttpMessageFilter filter = getMessageFilter(extractionSource);

            // Build the extractor in memory. This is needed both for testMode (run it
            // against the recorded response) and for storage (addExtractor at the end).
            RegExExtractor extractor = new RegExExtractor(pattern, params, decoder, filter, null);

            // Collect variable names so testMode + storage both have them in scope.
            List<String> capturedVarNames = new ArrayList<>();
            // This list contains only the names that are not blank, in group order. runTestMode
            // reads variables in this order, and the first one that resolves becomes
            // capturedValue.
            for (int i = 0; i < captureGroupsArray.length(); i++) {
                String varName = captureGroupsArray.optString(i, "");
                if (varName != null && !varName.trim().isEmpty()) {
                    capturedVarNames.add(varName.trim());
                }
            }

            if (testMode) {
                // Test mode returns before the extractor list or VerificationState is touched, so
                // a dry run leaves the test case unchanged.
                return runTestMode(testCase, extractor, capturedVarNames, testPageIndex, testTransactionIndex);
            }

            // Persist mode (default): add the extractor to the target transaction.
            HttpExtractorList extractorList = txn.getExtractors();
            extractorList.addExtractor(extractor);
            // The bump happens only after a real addition to the transaction; the early returns
            // above leave VerificationState untouched.
            VerificationState.forTestCase(testCase).bump();

            // Build success result
            JSONObject result = new JSONObject();
            result.put("success", true);
            result.put("message", String.format("Created regex extractor with pattern: %s", patternStr));
            result.put("pageIndex", pageIndex);
            result.put("transactionIndex", transactionIndex);
            result.put("pattern", patternStr);
            result.put("patternGroupCount", patternGroupCount);
            result.put("matchInstance", matchInstance);
            result.put("extractionSource", extractionSource);
            result.put("decoding", decodingType);
            // This is the extractor list's size measured after the addition.
            result.put("extractorIndex", extractorList.size());

            // Include assigned variable names
            JSONArray varsArray = new JSONArray();
            // The name list is rebuilt here with the same trim-and-skip rule used for
            // capturedVarNames, so variableNames matches what the extractor binds.
            for (int i = 0; i < captureGroupsArray.length(); i++) {
                String varName = captureGroupsArray.optString(i, "");
                if (varName != null && !varName.trim().isEmpty()) {
                    varsArray.put(varName.trim());
                }
            }
            result.put("variableNames", varsArray);

            return result;

        } catch (JSONException e) {
            // JSON errors from reading the arguments also end up here, so this message can appear
            // for input problems as well as for problems building the result.
            throw new RuntimeException("Failed to create result JSON", e);
        }
    }

    /**
     * Run the just-built extractor against the recorded response of the chosen
     * test transaction and return what was captured. Does NOT persist anything.
     *
     * Returns a structured result describing the match outcome rather than throwing,
     * so an assistant can branch on {@code matched} without parsing message strings.
     */
    private JSONObject runTestMode(HTTPTestCase testCase, RegExExtractor extractor,
                                   List<String> variableNames, int testPageIndex,
                                   int testTransactionIndex) throws JSONException {
        // Every outcome of a dry run carries testMode=true and persisted=false, so a caller can
        // tell a dry-run reply apart from a persisted one.
        JSONObject result = new JSONObject();
        result.put("testMode", true);
        result.put("persisted", false);
        result.put("testPageIndex", testPageIndex);
        result.put("testTransactionIndex", testTransactionIndex);

        // The test transaction is resolved independently of the persist target, so a pattern can
        // be checked against another transaction's response, for example the one where the value
        // first appears.
        HttpTransaction testTxn = McpToolUtils.findTransaction(testCase, testPageIndex, testTransactionIndex);
        if (testTxn == null) {
            result.put("success", false);
            result.put("matched", false);
            result.put("reason", "invalid_test_transaction");
            result.put("message", String.format(
                    "testMode target not found: page %d, transaction %d does not exist in the current test case.",
                    testPageIndex, testTransactionIndex));
            return result;
        }

        HttpResponse response = testTxn.getResponse();
        // A transaction with no recorded response gives success=false, because the test could not
        // run at all, unlike a run that simply finds no match.
        if (response == null) {
            result.put("success", false);
            result.put("matched", false);
            result.put("reason", "no_response_recorded");
            result.put("message", "Test transaction has no recorded response to extract from.");
            return result;
        }

        // A new UserState keeps variables from real test runs out of the dry run and keeps the dry
        // run from writing into them.
        UserState state = new UserState();
        try {
            extractor.extractData(testTxn.getRequest(), response, state, null);
        } catch (ExtractorSourceNotFoundException e) {
            // No match counts as success=true with matched=false: the test ran correctly and the
            // pattern simply did not hit, and the caller branches on matched.
            result.put("success", true);
            result.put("matched", false);
            result.put("reason", e.getMessage());
            result.put("message", "Pattern did not match the recorded response.");
            return result;
        } catch (Exception e) {
            result.put("success", false);
            result.put("matched", false);
            // Any other failure is reported in the result instead of being thrown, with the
            // exception class and, when present, its message.
            result.put("reason", "internal_error: " + e.getClass().getSimpleName()
                    + (e.getMessage() != null ? ": " + e.getMessage() : ""));
            result.put("message", "testMode failed with an unexpected error; no extractor was persisted.");
            return result;
        }

        // Pull captured values for each variable in list order. Empty entries
        // (variable name was null/blank) are skipped at construction time, so
        // they will not appear here.
        JSONObject capturedValues = new JSONObject();
        String primaryCaptured = null;
        for (String varName : variableNames) {
            try {
                byte[] captured = state.getVariable(varName);
                // Captured bytes are decoded as UTF-8, and a null byte array is shown as an empty
                // string rather than as missing.
                String capturedStr = captured != null ? new String(captured, StandardCharsets.UTF_8) : "";
                capturedValues.put(varName, truncateForPreview(capturedStr));
                // The first variable that resolves becomes the primary value; if the first name
                // threw MissingVariableError, the next name that resolves takes its place.
                if (primaryCaptured == null) {
                    primaryCaptured = capturedStr;
                }
            } catch (MissingVariableError e) {
                // Pattern matched but this particular group did not bind. Record the gap.
                capturedValues.put(varName, JSONObject.NULL);
            }
        }

        result.put("success", true);
        result.put("matched", true);
        result.put("capturedValues", capturedValues);
        if (primaryCaptured != null) {
            result.put("capturedValue", truncateForPreview(primaryCaptured));
            // capturedLength is the length of the untruncated value, so it can exceed 200 even
            // though capturedValue is cut off.
            result.put("capturedLength", primaryCaptured.length());
        }
        // matched=true is set whenever extractData returned without throwing, even if every
        // variable came back as JSON null.
        result.put("message", "testMode: pattern matched. Call again with testMode omitted (or false) to persist.");
        return result;
    }

    /** Cap captured-value previews at 200 chars to keep MCP responses bounded. */
    private String truncateForPreview(String value) {
        // A null input is passed through unchanged so the caller can still tell a missing value
        // apart from an empty one.
        if (value == null) {
            return null;
        }
        if (value.length() <= 200) {
            return value;
        }
        // Example: a 250-character value becomes its first 200 characters followed by "... (50
        // more chars)". Lengths count Java chars, not bytes.
        return value.substring(0, 200) + "... (" + (value.length() - 200) + " more chars)";
    }

    private IVariableDecoder getDecoder(String decodingType) {
        if (decodingType == null) {
            // The null check is needed because toLowerCase below would otherwise throw.
            return IVariableDecoder.NULL_DECODER;
        }
        switch (decodingType.toLowerCase()) {
            case "url":
                // The URL choice returns the form URL encoder instance, which the constructor
                // takes as the extractor's IVariableDecoder.
                return URLEncoder.FORM_URL_ENCODER;
            case "html":
                return EntityDecoder.getHTMLEntityDecoder();
            case "javascript":
                return JavascriptDecoder.JAVASCRIPT_ONLY_DECODER;
            case "none":
            // The explicit "none" case and the default share one return, so typos decode nothing
            // instead of producing an error.
            default:
                return IVariableDecoder.NULL_DECODER;
        }
    }

    private HttpMessageFilter getMessageFilter(String extractionSource) {
        if (extractionSource == null) {
            // Null and any unrecognised value both mean the body, matching the schema's stated
            // default.
            return HttpMessageFilters.CONTENT;
        }
        switch (extractionSource.toLowerCase()) {
            case "headers":
                return HttpMessageFilters.HEADERS;
            case "all":
                // "all" searches everything HttpMessageFilters.EVERYTHING covers, which widens the
                // search beyond either the body or the headers alone.
                return HttpMessageFilters.EVERYTHING;
            case "body":
            default:
                return HttpMessageFilters.CONTENT;
        }
    }

    private JSONObject errorResult(String error, String message) {
        // Every error reply carries success=false plus a short machine-readable code in error and
        // a readable message; callers branch on the code.
        JSONObject result = new JSONObject();
        try {
            result.put("success", false);
            result.put("error", error);
            result.put("message", message);
        } catch (JSONException e) {
            // Should never happen
        }
        return result;
    }
}
