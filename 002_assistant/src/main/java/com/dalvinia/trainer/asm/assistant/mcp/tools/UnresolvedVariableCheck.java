package com.dalvinia.trainer.asm.assistant.mcp.tools;

import com.aldelix.trainer.model.HTTPTestCase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared helper for test-case mutation tools. When a referenced
 * {@code ${varName}} does not resolve to any extractor in the test case, the
 * response gets a {@code warnings} array entry telling the agent:
 *
 * <ul>
 *   <li>the variable name it just referenced</li>
 *   <li>that no extractor in the test case declares it</li>
 *   <li>that replay will fail with "Missing user variable: {name}"</li>
 *   <li>the specific next tool call to run
 *       ({@code diagnose_variable(variableName=...)}) for confirmation</li>
 * </ul>
 *
 * <p>When the variable resolves, no warnings array key is added.</p>
 */
public final class UnresolvedVariableCheck {

    /**
     * Static helper; not meant to be instantiated.
     */
    private UnresolvedVariableCheck() { /* static helper */ }

    /**
     * Check whether a variable referenced by a mutated test case is declared by
     * an extractor and, when it is not, attach a {@code warnings[]} array on the result.
     * Does nothing if the test case is null or variableName is blank.
     *
     * @param result       mutable response JSON the caller is about to return
     * @param testCase     test case that was just mutated
     * @param variableName variable name the caller referenced (e.g.
     *                     {@code SF_Token_W1} for {@code Authorization: OAuth ${SF_Token_W1}})
     * @param sourceType   short label for the mutation source, e.g.
     *                     {@code "HTTP_HEADER"} or {@code "URL_PARAM"}
     */
    public static void addWarningIfUnresolved(JSONObject result, HTTPTestCase testCase,
                                        String variableName, String sourceType)
            throws JSONException {
        // A null test case or a blank name skips the check and adds no warning.
        if (testCase == null || variableName == null || variableName.trim().isEmpty()) {
            return;
        }
        // Only declaringExtractors is read from the diagnosis. A missing or empty array counts as
        // unresolved.
        JSONObject diag = DiagnoseVariableTool.diagnoseVariable(testCase, variableName);
        JSONArray declaring = diag.optJSONArray("declaringExtractors");
        if (declaring != null && declaring.length() > 0) {
            return; // Resolves — nothing to warn about
        }
        // Appends to any existing warnings array, so repeated calls accumulate entries. A repeated
        // name is not merged and adds another entry.
        JSONArray warnings = result.optJSONArray("warnings");
        if (warnings == null) {
            warnings = new JSONArray();
            result.put("warnings", warnings);
        }
        JSONObject warning = new JSONObject();
        warning.put("type",         "unresolved_variable_reference");
        warning.put("variableName", variableName);
        warning.put("sourceType",   sourceType);
        // The message carries the exact follow-up call with the variable name filled in, so the
        // agent can run it directly.
        warning.put("message",
                "This header/field now references ${" + variableName + "} but no extractor in the "
              + "test case declares that variable. Replay will fail with 'Missing user variable: "
              + variableName + "'. Call diagnose_variable(variableName=\"" + variableName + "\") "
              + "to confirm, then either create the extractor or run_asm to materialize an existing "
              + "detection rule.");
        warnings.put(warning);
    }
}
