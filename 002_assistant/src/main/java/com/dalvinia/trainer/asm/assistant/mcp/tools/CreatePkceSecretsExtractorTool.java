/*
 * Installs a fixed JavaScript extractor that generates PKCE and OAuth2 random values onto one HTTP
 * transaction of the currently open test case, which is picked by 1-based page and transaction
 * numbers. execute gets the active test case from the provider and looks up the page and then the
 * transaction through McpToolUtils. If any step finds nothing, it returns a structured error
 * object. On success it wraps the constant script in an ExtractorScript, adds a ScriptedExtractor
 * to the transaction's extractor list, and reports the variable names with hints on where each one
 * belongs. getInputSchema describes the two required integer arguments that execute reads.
 */
package com.dalvinia.trainer.asm.assistant.mcp.tools;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.javascript.ExtractorScript;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.extractor.HttpExtractorList;
import com.dalvinia.net.http.extractor.ScriptedExtractor;
import com.dalvinia.trainer.asm.assistant.mcp.ActiveTestCaseProvider;
import com.dalvinia.trainer.asm.assistant.mcp.McpTool;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tool that installs a fixed "PKCE + OAuth2 random generator" JavaScript extractor on a transaction
 * (the AI's pick of pageIndex/transactionIndex). This tool has <b>no</b> {@code scriptText} input --
 * the script body is a server-side constant carried in this class, so the crypto cannot be
 * paraphrased incorrectly.
 *
 * The constant produces four user-state variables in a single call:
 * <ul>
 *   <li>{@code pkce_code_verifier}    -- 256-bit random, URL-safe Base64, no padding</li>
 *   <li>{@code pkce_code_challenge}   -- SHA-256 of the US-ASCII verifier, URL-safe Base64, no padding</li>
 *   <li>{@code generated_state}       -- 256-bit random, URL-safe Base64, no padding</li>
 *   <li>{@code generated_nonce}       -- 256-bit random, URL-safe Base64, no padding</li>
 * </ul>
 *
 * After install the AI can wire these to fields via
 * {@code configure_field_datasource}. Per-IdP field-name
 * variation is the AI's responsibility -- this tool only handles the crypto-correct generation.
 */
public class CreatePkceSecretsExtractorTool implements McpTool {

    /**
     * Used both as the ExtractorScript name and, unchanged, as scriptName in the success result.
     */
    public static final String SCRIPT_NAME = "PKCE + OAuth2 random generator";
    
    /** Primary user-state variable name given to the installed scripted extractor. */
    public static final String PRIMARY_VARIABLE_NAME = "pkce";
    
    /**
     * PKCE script body.
     *
     * Variables produced (in the returned map): pkce_code_verifier, pkce_code_challenge,
     * generated_state, generated_nonce.
     */
    public static final String PKCE_SCRIPT_TEXT =
            "function extract(response, user_state) {\n" +
            "  var random = new java.security.SecureRandom();\n" +
            "  var result = new java.util.HashMap();\n" +
            "  var verifierBytes = java.lang.reflect.Array.newInstance(java.lang.Byte.TYPE, 32);\n" +
            "  random.nextBytes(verifierBytes);\n" +
            "  var verifier = java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(verifierBytes);\n" +
            "  result.put('pkce_code_verifier', verifier);\n" +
            "  var digest = java.security.MessageDigest.getInstance('SHA-256');\n" +
            "  var hash = digest.digest(verifier.getBytes('US-ASCII'));\n" +
            "  result.put('pkce_code_challenge', java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(hash));\n" +
            "  var stateBytes = java.lang.reflect.Array.newInstance(java.lang.Byte.TYPE, 32);\n" +
            "  random.nextBytes(stateBytes);\n" +
            "  result.put('generated_state', java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(stateBytes));\n" +
            "  var nonceBytes = java.lang.reflect.Array.newInstance(java.lang.Byte.TYPE, 32);\n" +
            "  random.nextBytes(nonceBytes);\n" +
            "  result.put('generated_nonce', java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(nonceBytes));\n" +
            "  return result;\n" +
            "}\n";

    /**
     * Queried on every execute call rather than once at construction, so the tool acts on
     * whichever test case is active when it is called.
     */
    private final ActiveTestCaseProvider testCaseProvider;

    public CreatePkceSecretsExtractorTool(ActiveTestCaseProvider testCaseProvider) {
        this.testCaseProvider = testCaseProvider;
    }

    @Override
    public String getName() {
        return "create_pkce_secrets_extractor";
    }

    @Override
    public String getDescription() {
        // Names the same consumer fields that execute returns as wiringHints, so both texts must
        // change together if a variable or field name changes.
        return "Install the OAuth2 PKCE secret generator on a transaction BEFORE /authorize. " +
               "Use this instead of create_scripted_extractor for PKCE -- the script is a fixed, " +
               "server-side constant (no scriptText input) so the crypto can never be paraphrased " +
               "incorrectly. Produces four user-state variables: pkce_code_verifier, " +
               "pkce_code_challenge, generated_state, generated_nonce. After installing, wire each " +
               "variable to its consumer field with configure_field_datasource (code_challenge / " +
               "state / nonce on /authorize as query parameters; code_verifier on /token as a form " +
               "field). Per-IdP field-name variation is the AI's job -- this tool only handles the " +
               "crypto.";
    }

    @Override
    public JSONObject getInputSchema() {
        // The schema is built only from constants, so a JSONException here is turned into an
        // unchecked exception instead of being declared.
        try {
            JSONObject schema = new JSONObject();
            schema.put("type", "object");

            JSONObject properties = new JSONObject();

            JSONObject pageIndex = new JSONObject();
            pageIndex.put("type", "integer");
            pageIndex.put("description",
                    "1-based page number containing the transaction where the extractor should be " +
                    "installed. The transaction must be BEFORE /authorize in the page sequence so " +
                    "the variables are populated when /authorize fires.");
            // The minimum of 1 matches the 1-based numbering but only advises the caller; execute
            // still rejects out-of-range numbers through the null checks on the lookups.
            pageIndex.put("minimum", 1);
            properties.put("pageIndex", pageIndex);

            JSONObject transactionIndex = new JSONObject();
            transactionIndex.put("type", "integer");
            transactionIndex.put("description",
                    "1-based transaction number within the page.");
            transactionIndex.put("minimum", 1);
            properties.put("transactionIndex", transactionIndex);

            schema.put("properties", properties);

            // Both fields are required because execute reads them with getInt, which throws
            // JSONException when a key is missing or not numeric. That exception ends up rethrown
            // from the outer catch, not returned as an error result.
            org.json.JSONArray required = new org.json.JSONArray();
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
            // A missing test case yields a normal result with success false, not an exception, so
            // the caller can report it and retry.
            HTTPTestCase testCase = testCaseProvider.getActiveTestCase();
            if (testCase == null) {
                return errorResult("no_test_case", "No test case is currently open. Please open a test case first.");
            }

            int pageIndex = args.getInt("pageIndex");
            int transactionIndex = args.getInt("transactionIndex");

            // The page is resolved first so that a bad transaction number can be reported together
            // with the page's composite size.
            WebPage targetPage = McpToolUtils.findPage(testCase, pageIndex);
            if (targetPage == null) {
                return errorResult("invalid_page_index",
                    McpToolUtils.invalidPageMessage(pageIndex, testCase.getNumberPages()));
            }

            // The lookup takes the page number again rather than the page already found;
            // targetPage is used only for the size in the message.
            HttpTransaction txn = McpToolUtils.findTransaction(testCase, pageIndex, transactionIndex);
            if (txn == null) {
                return errorResult("invalid_transaction_index",
                    McpToolUtils.invalidTransactionMessage(pageIndex, transactionIndex,
                            targetPage.getCompositeSize()));
            }

            // Each run of the script creates a new SecureRandom and draws three separate 32-byte
            // arrays. A 32-byte array is 256 bits, and 256 divided by 6 rounds up to 43, so each
            // value encodes to 43 URL-safe Base64 characters without padding. The challenge is the
            // SHA-256 of the verifier string's ASCII bytes, not of the raw random bytes.
            ExtractorScript script = new ExtractorScript(SCRIPT_NAME, PKCE_SCRIPT_TEXT);
            // The installed extractor is registered under the variable name pkce, while the
            // script's returned map carries the four named values.
            ScriptedExtractor extractor = new ScriptedExtractor(script, PRIMARY_VARIABLE_NAME, false);

            HttpExtractorList extractorList = txn.getExtractors();
            // The transaction's own list is changed in place, so the extractor becomes part of the
            // open test case. No check for an existing PKCE extractor is made, so repeated calls
            // add further copies.
            extractorList.addExtractor(extractor);

            JSONObject result = new JSONObject();
            result.put("success", true);
            result.put("message", "Installed PKCE secret generator. Wire each variable to its " +
                    "consumer field with configure_field_datasource.");
            result.put("pageIndex", pageIndex);
            result.put("transactionIndex", transactionIndex);
            result.put("scriptName", SCRIPT_NAME);
            // The list size is read after the add, so a transaction that already had two
            // extractors reports 3 here.
            result.put("extractorIndex", extractorList.size());

            // These names must match the keys the script puts into its result map exactly, or
            // wiring by name will refer to variables that are never set.
            org.json.JSONArray variables = new org.json.JSONArray();
            variables.put("pkce_code_verifier");
            variables.put("pkce_code_challenge");
            variables.put("generated_state");
            variables.put("generated_nonce");
            result.put("variables", variables);

            JSONObject wiringHints = new JSONObject();
            wiringHints.put("pkce_code_verifier", "code_verifier form field on /token");
            wiringHints.put("pkce_code_challenge", "code_challenge query parameter on /authorize");
            wiringHints.put("generated_state", "state query parameter on /authorize");
            wiringHints.put("generated_nonce", "nonce query parameter on /authorize");
            result.put("wiringHints", wiringHints);

            return result;
        } catch (JSONException e) {
            throw new RuntimeException("Failed to create result JSON", e);
        }
    }

    /**
     * Uses the same success key as the success result, so callers can branch on that one field.
     * error holds a short machine-readable code and message holds the text for the user.
     */
    private JSONObject errorResult(String error, String message) {
        JSONObject result = new JSONObject();
        try {
            result.put("success", false);
            result.put("error", error);
            result.put("message", message);
        } catch (JSONException e) {
            throw new RuntimeException("Failed to construct error JSON", e);
        }
        return result;
    }
}
