/*
 * Builds a prefix/suffix string-delimited extractor from JSON tool arguments and either attaches
 * it to one transaction of the open test case or dry-runs it against a recorded response. execute
 * checks the arguments against the active test case and resolves the 1-based page and transaction
 * through McpToolUtils. It then maps the decoding and source strings to a decoder and a message
 * filter and constructs the StringDelimitedExtractor. In test mode, runTestMode runs the extractor
 * with a fresh UserState and reads the variable back, leaving the test case untouched. Otherwise
 * the extractor is appended to the transaction's extractor list and the test case's
 * VerificationState is bumped.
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
import com.dalvinia.net.http.extractor.StringDelimitedExtractor;
import com.dalvinia.trainer.asm.assistant.mcp.ActiveTestCaseProvider;
import com.dalvinia.trainer.asm.assistant.mcp.McpTool;
import com.dalvinia.trainer.asm.assistant.mcp.VerificationState;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * MCP tool to create a boundary/delimiter extractor (prefix/suffix style)
 * on a specific transaction
 */
public class CreateBoundaryExtractorTool implements McpTool {

    /**
     * Consulted on every execute call, so the tool acts on whichever test case is open at call
     * time rather than at construction.
     */
    private final ActiveTestCaseProvider testCaseProvider;

    public CreateBoundaryExtractorTool(ActiveTestCaseProvider testCaseProvider) {
        this.testCaseProvider = testCaseProvider;
    }

    @Override
    public String getName() {
        return "create_boundary_extractor";
    }

    @Override
    public String getDescription() {
        // The description asks callers to verify with testMode=true before persisting, but execute
        // does not enforce that order: any call with testMode absent or false persists
        // immediately, whether or not a test run happened.
        return "Manually create a boundary/delimiter extractor (prefix/suffix) on a "
            + "specific transaction. The extracted value is stored in a user "
            + "variable for use in subsequent requests. "
            + "BEFORE USING THIS, CHECK WHETHER ASM CAN HANDLE THE CORRELATION: call "
            + "apply_detection_rule with a regex, then run_asm. ASM is the preferred "
            + "path for session tokens, bearer tokens, JWTs, CSRF tokens, and ANY "
            + "value that appears in more than one request -- it walks the whole "
            + "test case in one pass and is far less error-prone than hand-crafted "
            + "extractors. Use this tool only when: (a) ASM has already been tried "
            + "and could not match the value, (b) the value is unique to a single "
            + "transaction and will not correlate, or (c) the user explicitly asked "
            + "for a manual extractor. "
            + "When you do use this tool, you MUST pass testMode=true first to "
            + "verify the prefix/suffix actually capture the intended value from "
            + "the recorded response -- extractors that capture empty strings "
            + "or the wrong substring cause silent replay failures (empty headers, "
            + "401/403). Only after testMode returns matched=true with the expected "
            + "capturedValue should you call again with testMode omitted to persist.";
    }

    @Override
    public JSONObject getInputSchema() {
        // The schema declares minimums, minLength and enums, but execute enforces none of them
        // apart from rejecting a blank variable name. Out-of-enum decoding or source values
        // silently fall back to the defaults in getDecoder and getMessageFilter.
        try {
            JSONObject schema = new JSONObject();
            schema.put("type", "object");

            JSONObject properties = new JSONObject();

            JSONObject pageIndex = new JSONObject();
            pageIndex.put("type", "integer");
            pageIndex.put("description",
                "1-based page number where the value should be extracted (1 = first page)");
            pageIndex.put("minimum", 1);
            properties.put("pageIndex", pageIndex);

            JSONObject transactionIndex = new JSONObject();
            transactionIndex.put("type", "integer");
            transactionIndex.put("description",
                "1-based transaction number within the page (1 = first transaction)");
            transactionIndex.put("minimum", 1);
            properties.put("transactionIndex", transactionIndex);

            JSONObject variableName = new JSONObject();
            variableName.put("type", "string");
            variableName.put("description", "Name of the variable to store the extracted value");
            variableName.put("minLength", 1);
            properties.put("variableName", variableName);

            JSONObject prefix = new JSONObject();
            prefix.put("type", "string");
            prefix.put("description",
                "Text that appears before the value to extract. Omit for start of line.");
            // An omitted prefix reaches the extractor as null, which the runTestMode hint
            // describes as a fallback to line start.
            properties.put("prefix", prefix);

            JSONObject suffix = new JSONObject();
            suffix.put("type", "string");
            suffix.put("description",
                "Text that appears after the value to extract. Omit for end of line.");
            properties.put("suffix", suffix);

            JSONObject matchCount = new JSONObject();
            matchCount.put("type", "integer");
            matchCount.put("description",
                "Which occurrence of the prefix to use (1 = first). Defaults to 1.");
            matchCount.put("minimum", 1);
            // The same default of 1 is applied by optInt in execute, so the schema default and the
            // runtime default must be changed together.
            matchCount.put("default", 1);
            properties.put("matchCount", matchCount);

            JSONObject extractionSource = new JSONObject();
            extractionSource.put("type", "string");
            extractionSource.put("description",
                "Where to search for the value. Defaults to 'body'.");
            JSONArray extractionSourceEnum = new JSONArray();
            extractionSourceEnum.put("body");
            extractionSourceEnum.put("headers");
            extractionSourceEnum.put("all");
            extractionSource.put("enum", extractionSourceEnum);
            properties.put("extractionSource", extractionSource);

            JSONObject decoding = new JSONObject();
            decoding.put("type", "string");
            decoding.put("description", "Decoding to apply to the extracted value. Defaults to 'none'.");
            JSONArray decodingEnum = new JSONArray();
            decodingEnum.put("none");
            decodingEnum.put("url");
            decodingEnum.put("html");
            decodingEnum.put("javascript");
            decoding.put("enum", decodingEnum);
            properties.put("decoding", decoding);

            JSONObject testMode = new JSONObject();
            testMode.put("type", "boolean");
            testMode.put("description",
                "If true, build the extractor in memory and run it against the recorded "
                + "response for the transaction specified by testPageIndex/"
                + "testTransactionIndex (defaults to pageIndex/transactionIndex). "
                + "Does NOT persist the extractor. Returns {matched, capturedValue, "
                + "reason, persisted:false} so you can verify the prefix/suffix "
                + "produce the expected value before committing. Defaults to false.");
            testMode.put("default", false);
            properties.put("testMode", testMode);

            // The test target may differ from the transaction the extractor would be attached to,
            // so an extractor can be checked against another recorded response.
            JSONObject testPageIndex = new JSONObject();
            testPageIndex.put("type", "integer");
            testPageIndex.put("description",
                "1-based page number of the response to test against when testMode=true. "
                + "Defaults to pageIndex.");
            testPageIndex.put("minimum", 1);
            properties.put("testPageIndex", testPageIndex);

            JSONObject testTransactionIndex = new JSONObject();
            testTransactionIndex.put("type", "integer");
            testTransactionIndex.put("description",
                "1-based transaction number of the response to test against when "
                + "testMode=true. Defaults to transactionIndex.");
            testTransactionIndex.put("minimum", 1);
            properties.put("testTransactionIndex", testTransactionIndex);

            schema.put("properties", properties);

            // Only these three keys are mandatory; every other property gets a default through the
            // opt* calls in execute.
            JSONArray required = new JSONArray();
            required.put("pageIndex");
            required.put("transactionIndex");
            required.put("variableName");
            schema.put("required", required);

            return schema;
        } catch (JSONException e) {
            // getInputSchema declares no checked exceptions, so JSONException is rethrown
            // unchecked.
            throw new RuntimeException("Failed to create input schema", e);
        }
    }

    @Override
    public JSONObject execute(JSONObject args) throws Exception {
        try {
            // A missing test case is reported as a JSON error result instead of an exception, so
            // the caller gets a readable message.
            HTTPTestCase testCase = testCaseProvider.getActiveTestCase();
            if (testCase == null) {
                return errorResult("no_test_case",
                    "No test case is currently open. Please open a test case first.");
            }

            // getInt and getString throw JSONException when a required key is missing or has the
            // wrong type. That exception is caught at the bottom of execute and rethrown as
            // RuntimeException, not returned as an error result.
            int pageIndex = args.getInt("pageIndex");
            int transactionIndex = args.getInt("transactionIndex");
            // Trimming makes a whitespace-only name such as "  " empty so the check below rejects
            // it. The trimmed form is used everywhere after this, including the UserState lookup
            // in test mode.
            String variableName = args.getString("variableName").trim();

            if (variableName.isEmpty()) {
                return errorResult("invalid_variable_name",
                    "Variable name cannot be empty.");
            }

            // Only a missing or JSON-null key yields null here; any supplied string, even a
            // zero-length one, is kept and converted to bytes below.
            String prefixStr = args.optString("prefix", null);
            String suffixStr = args.optString("suffix", null);
            int matchCount = args.optInt("matchCount", 1);
            String extractionSource = args.optString("extractionSource", "body");
            String decodingType = args.optString("decoding", "none");
            boolean testMode = args.optBoolean("testMode", false);
            // Without explicit test indices, test mode checks the target transaction's own
            // recorded response.
            int testPageIndex = args.optInt("testPageIndex", pageIndex);
            int testTransactionIndex = args.optInt("testTransactionIndex", transactionIndex);

            // At least one boundary must be present; with both absent the extractor would have no
            // anchor at all.
            if (prefixStr == null && suffixStr == null) {
                return errorResult("missing_boundaries",
                    "At least one of prefix or suffix must be specified. "
                    + "Both cannot be empty.");
            }

            // The page is looked up on its own first so a bad page and a bad transaction produce
            // different errors, and the transaction error can cite the page's composite size.
            WebPage targetPage = McpToolUtils.findPage(testCase, pageIndex);
            if (targetPage == null) {
                return errorResult("invalid_page_index",
                    McpToolUtils.invalidPageMessage(pageIndex, testCase.getNumberPages()));
            }

            HttpTransaction txn = McpToolUtils.findTransaction(testCase, pageIndex, transactionIndex);
            if (txn == null) {
                return errorResult("invalid_transaction_index",
                    McpToolUtils.invalidTransactionMessage(pageIndex, transactionIndex,
                        targetPage.getCompositeSize()));
            }

            // Boundaries are turned into UTF-8 bytes for the extractor; null is passed through
            // unchanged to mean that side has no boundary.
            byte[] prefix = prefixStr != null ? prefixStr.getBytes(StandardCharsets.UTF_8) : null;
            byte[] suffix = suffixStr != null ? suffixStr.getBytes(StandardCharsets.UTF_8) : null;

            IVariableDecoder decoder = getDecoder(decodingType);
            HttpMessageFilter filter = getMessageFilter(extractionSource);

            // The same construction serves both branches, so a test run exercises exactly the
            // configuration a later persist call with the same arguments would store.
            StringDelimitedExtractor extractor = new StringDelimitedExtractor(
                prefix, suffix, matchCount, decoder, variableName, filter);

            // Returning here, before the extractor list or VerificationState is touched, keeps
            // test mode free of side effects on the test case.
            if (testMode) {
                return runTestMode(testCase, extractor, variableName,
                    prefixStr, suffixStr, testPageIndex, testTransactionIndex);
            }

            HttpExtractorList extractorList = txn.getExtractors();
            // No check for an existing extractor on the same variable is made, so each repeated
            // persist call with identical arguments appends another extractor.
            extractorList.addExtractor(extractor);
            // The bump happens only on the persist path, after the extractor list has changed.
            VerificationState.forTestCase(testCase).bump();

            JSONObject result = new JSONObject();
            result.put("success", true);
            result.put("message", String.format(
                "Created boundary extractor for variable '%s'", variableName));
            result.put("pageIndex", pageIndex);
            result.put("transactionIndex", transactionIndex);
            result.put("variableName", variableName);
            // Absent boundaries are echoed as readable placeholders rather than null.
            result.put("prefix", prefixStr != null ? prefixStr : "(start of line)");
            result.put("suffix", suffixStr != null ? suffixStr : "(end of line)");
            result.put("matchCount", matchCount);
            result.put("extractionSource", extractionSource);
            result.put("decoding", decodingType);
            // Reports the list size after the add; if addExtractor appends at the end, this is the
            // new extractor's 1-based position. For example, a list that held two extractors
            // reports 3.
            result.put("extractorIndex", extractorList.size());

            return result;
        } catch (JSONException e) {
            throw new RuntimeException("Failed to create result JSON", e);
        }
    }

    /**
     * Matching ignores case, so "URL" selects the form URL decoder. A null or unrecognised value
     * such as "base64" yields the null decoder, while the result JSON still echoes the raw string.
     */
    private IVariableDecoder getDecoder(String decodingType) {
        if (decodingType == null) return IVariableDecoder.NULL_DECODER;
        switch (decodingType.toLowerCase()) {
            case "url":
                return URLEncoder.FORM_URL_ENCODER;
            case "html":
                return EntityDecoder.getHTMLEntityDecoder();
            case "javascript":
                return JavascriptDecoder.JAVASCRIPT_ONLY_DECODER;
            case "none":
            default:
                return IVariableDecoder.NULL_DECODER;
        }
    }

    /**
     * Maps the source name case-insensitively: for example "Headers" gives HEADERS. A null or
     * unknown value falls back to CONTENT, the same as "body".
     */
    private HttpMessageFilter getMessageFilter(String extractionSource) {
        if (extractionSource == null) return HttpMessageFilters.CONTENT;
        switch (extractionSource.toLowerCase()) {
            case "headers":
                return HttpMessageFilters.HEADERS;
            case "all":
                return HttpMessageFilters.EVERYTHING;
            case "body":
            default:
                return HttpMessageFilters.CONTENT;
        }
    }

    /**
     * Run the extractor against the recorded response of the given transaction
     * without adding it to the test case. Returns a structured result describing
     * whether the prefix/suffix would have captured a value and, if so, what.
     */
    private JSONObject runTestMode(HTTPTestCase testCase,
                                    StringDelimitedExtractor extractor,
                                    String variableName,
                                    String prefixStr,
                                    String suffixStr,
                                    int testPageIndex,
                                    int testTransactionIndex) throws JSONException {
        // These fields are set before any branch so every return path below carries testMode,
        // persisted=false and the test indices.
        JSONObject result = new JSONObject();
        result.put("testMode", true);
        result.put("persisted", false);
        result.put("testPageIndex", testPageIndex);
        result.put("testTransactionIndex", testTransactionIndex);

        HttpTransaction testTxn = McpToolUtils.findTransaction(testCase,
            testPageIndex, testTransactionIndex);
        // An unknown test target is returned as a structured miss with a reason code rather than
        // through errorResult, keeping the test-mode response shape uniform.
        if (testTxn == null) {
            result.put("success", false);
            result.put("matched", false);
            result.put("reason", "invalid_test_transaction");
            result.put("message", String.format(
                "testMode target not found: page %d, transaction %d does not "
                + "exist in the current test case.",
                testPageIndex, testTransactionIndex));
            return result;
        }

        HttpResponse response = testTxn.getResponse();
        if (response == null) {
            result.put("success", false);
            result.put("matched", false);
            result.put("reason", "no_response_recorded");
            result.put("message",
                "Test transaction has no recorded response to extract from.");
            return result;
        }

        // A fresh UserState means a value can only be found afterwards if this extraction wrote
        // it; no earlier replay state can be mistaken for a capture.
        UserState state = new UserState();
        try {
            extractor.extractData(testTxn.getRequest(), response, state, null);
        } catch (ExtractorSourceNotFoundException e) {
            // Here success is true and matched is false: the tool itself ran normally, but the
            // boundaries did not locate a value in the response.
            result.put("success", true);
            result.put("matched", false);
            result.put("reason", e.getMessage());
            // A missing boundary makes the extractor fall back to line start/end;
            // add a hint when the failure points at that missing boundary.
            String hint = null;
            // The hint depends on the exception message containing the words "suffix" or "prefix".
            // It is only given when the matching boundary was actually omitted, so different
            // message wording would suppress it.
            if (suffixStr == null && e.getMessage() != null
                    && e.getMessage().toLowerCase().contains("suffix")) {
                hint = "No suffix was specified, so the extractor fell back to "
                    + "end-of-line. If the response body has no newline between "
                    + "the prefix and end-of-content (single-line JSON, RSC "
                    + "streams, minified HTML), this fallback fails. Set an "
                    + "explicit suffix (e.g. a literal byte sequence that "
                    + "appears right after the value) and call testMode again.";
            } else if (prefixStr == null && e.getMessage() != null
                    && e.getMessage().toLowerCase().contains("prefix")) {
                hint = "No prefix was specified. Consider setting an explicit "
                    + "prefix that uniquely anchors the start of the value.";
            }
            if (hint != null) {
                result.put("hint", hint);
            }
            result.put("message",
                "Extractor did not capture a value from the recorded response.");
            return result;
        } catch (Exception e) {
            // Any other exception from extractData is reported as success=false with the
            // exception's simple class name and message, so the caller can tell a tool error from
            // a plain miss.
            result.put("success", false);
            result.put("matched", false);
            result.put("reason", "internal_error: " + e.getClass().getSimpleName()
                + (e.getMessage() != null ? ": " + e.getMessage() : ""));
            result.put("message",
                "testMode failed with an unexpected error; no extractor was persisted.");
            return result;
        }

        byte[] captured;
        try {
            // getVariable signals an unset variable by throwing MissingVariableError instead of
            // returning null, so the miss is handled in the catch.
            captured = state.getVariable(variableName);
        } catch (MissingVariableError e) {
            // extractData completed without raising a source-not-found error but
            // the variable was never set. Treat as a miss.
            result.put("success", false);
            result.put("matched", false);
            result.put("reason", "variable_not_captured");
            result.put("message", "Extractor ran without error but did not "
                + "populate the variable '" + variableName + "'. This usually "
                + "means the captured range was empty.");
            return result;
        }

        // A null value is previewed as an empty string rather than failing the UTF-8 conversion.
        String capturedStr = captured != null
            ? new String(captured, StandardCharsets.UTF_8) : "";

        result.put("success", true);
        result.put("matched", true);
        result.put("capturedValue", truncateForPreview(capturedStr));
        // The length is that of the full decoded string in chars, even when capturedValue is
        // truncated, so the caller can see how much was cut.
        result.put("capturedLength", capturedStr.length());
        result.put("variableName", variableName);
        result.put("message", String.format(
            "testMode: would capture %d-char value into '%s'. "
            + "Call again with testMode omitted (or false) to persist.",
            capturedStr.length(), variableName));
        return result;
    }

    /**
     * Caps previews at 200 chars and notes the remainder. For example, a 250-char value becomes
     * its first 200 chars followed by "... (50 more chars)".
     */
    private String truncateForPreview(String value) {
        if (value == null) return null;
        int max = 200;
        if (value.length() <= max) return value;
        return value.substring(0, max) + "... ("
            + (value.length() - max) + " more chars)";
    }

    /**
     * Builds the flat success=false, error, message shape used for argument and lookup failures in
     * execute. A JSONException while filling it is swallowed, so the object is still returned.
     */
    private JSONObject errorResult(String error, String message) {
        JSONObject result = new JSONObject();
        try {
            result.put("success", false);
            result.put("error", error);
            result.put("message", message);
        } catch (JSONException e) {
            // Ignore
        }
        return result;
    }
}
