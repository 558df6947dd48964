package com.dalvinia.trainer.asm.assistant.mcp.tools;

import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.trainer.asm.assistant.mcp.ActiveTestCaseProvider;
import com.dalvinia.trainer.asm.assistant.mcp.McpTool;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Meta-tool that composes current workflow state into a single deterministic
 * orientation snapshot. Designed to be the FIRST call any MCP-capable LLM
 * client makes when the user asks it to configure, fix, debug, or otherwise
 * make a test case replay correctly.
 *
 * It runs the orientation sub-tools (check_test_case_ready_for_replay,
 * get_asm_status, get_replay_status, get_unconfigured_fields,
 * list_detection_rules, detect_platforms), combines their results, and emits a
 * {@code recommendedRoute} that the LLM is told to obey.
 *
 * <h3>Partial-failure semantics</h3>
 *
 * Sub-tool exceptions are caught and recorded; {@code execute} then emits a
 * degraded snapshot with a {@code partialFailures} array. A missing test case
 * or a test case without pages yields an IDLE_NO_DATA snapshot rather than an
 * exception.
 */
public class GetWorkflowStateTool implements McpTool {

    private final ActiveTestCaseProvider testCaseProvider;
    private final CheckTestCaseReadyForReplayTool readyTool;
    private final GetAsmStatusTool asmStatusTool;
    private final GetReplayStatusTool replayStatusTool;
    private final GetUnconfiguredFieldsTool unconfiguredFieldsTool;
    private final ListDetectionRulesTool listRulesTool;
    private final DetectPlatformsTool detectPlatformsTool;

    public GetWorkflowStateTool(ActiveTestCaseProvider testCaseProvider) {
        this.testCaseProvider = testCaseProvider;
        this.readyTool = new CheckTestCaseReadyForReplayTool(testCaseProvider);
        this.asmStatusTool = new GetAsmStatusTool();
        this.replayStatusTool = new GetReplayStatusTool(testCaseProvider);
        this.unconfiguredFieldsTool = new GetUnconfiguredFieldsTool(testCaseProvider);
        this.listRulesTool = new ListDetectionRulesTool();
        this.detectPlatformsTool = new DetectPlatformsTool(testCaseProvider);
    }

    @Override
    public String getName() {
        return "get_workflow_state";
    }

    @Override
    public String getDescription() {
        return "Single Stage-1 orientation snapshot — call this FIRST when the user asks you to " +
               "configure, fix, debug, or make a test case replay correctly. Returns a deterministic " +
               "recommendedRoute (LOAD_RECIPE_THEN_ASM, RUN_ASM, ENABLE_RULE_THEN_ASM, DEBUG_REPLAY_ERROR, " +
               "MANUAL_EXTRACTOR_OK, IDLE_DONE, IDLE_NO_DATA) plus the underlying signals " +
               "(detectedPlatforms, asmStale, replay state, unconfigured fields, candidate platform " +
               "rules). Obey the route. ASM is the authoritative correlation engine; do not reach " +
               "for create_*_extractor before ASM has been considered.";
    }

    @Override
    public JSONObject getInputSchema() {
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
        JSONObject snapshot = new JSONObject();
        JSONArray partialFailures = new JSONArray();

        // No active test case (or one without pages) is a legitimate empty
        // state for the orientation tool, not an exception.
        HTTPTestCase testCase = testCaseProvider.getActiveTestCase();
        // This early return skips every sub-tool, so the snapshot carries no partialFailures, asm
        // or replay fields. hasActiveTestCase is still true for an open test case with zero pages.
        if (testCase == null || testCase.getNumberPages() == 0) {
            snapshot.put("success", true);
            snapshot.put("hasActiveTestCase", testCase != null);
            snapshot.put("recommendedRoute", "IDLE_NO_DATA");
            snapshot.put("recommendedRouteReason",
                    testCase == null
                            ? "No test case is currently open."
                            : "Test case '" + testCase.getName() + "' has no pages.");
            snapshot.put("recommendedRouteAlternatives", new JSONArray());
            return snapshot;
        }

        snapshot.put("hasActiveTestCase", true);
        snapshot.put("testCaseName", testCase.getName());
        snapshot.put("totalPages", testCase.getNumberPages());

        // Invoke each sub-tool independently. Failures are recorded in
        // partialFailures rather than propagated to the MCP transport.
        JSONObject readyResult = invoke("check_test_case_ready_for_replay", readyTool, partialFailures);
        JSONObject asmResult = invoke("get_asm_status", asmStatusTool, partialFailures);
        JSONObject replayResult = invoke("get_replay_status", replayStatusTool, partialFailures);
        JSONObject unconfiguredResult = invoke("get_unconfigured_fields", unconfiguredFieldsTool, partialFailures);
        // list_detection_rules is invoked so its failures are recorded, but its
        // result is not surfaced in the snapshot.
        invoke("list_detection_rules", listRulesTool, partialFailures);
        JSONObject platformsResult = invokePlatforms(partialFailures);

        composeAsmFields(snapshot, asmResult, readyResult, testCase.getName());
        composeReplayFields(snapshot, replayResult);
        composeUnconfiguredFields(snapshot, unconfiguredResult);

        JSONArray disabledPlatformCandidates = composeDisabledPlatformCandidates(platformsResult);
        // Always written, even as an empty array, so branch 3 can tell "none" from a failed
        // detect_platforms only through partialFailures.
        snapshot.put("disabledPlatformCandidateRules", disabledPlatformCandidates);
        // detectedPlatforms must be copied into the snapshot before applyRecommendedRoute, because
        // the mandatory-recipe branch reads it from there rather than from platformsResult.
        if (platformsResult != null) {
            JSONArray detected = platformsResult.optJSONArray("detectedPlatforms");
            if (detected != null) snapshot.put("detectedPlatforms", detected);
            JSONArray available = platformsResult.optJSONArray("availablePlatformRules");
            if (available != null) snapshot.put("availablePlatformRules", available);
        }

        if (partialFailures.length() > 0) {
            snapshot.put("partialFailures", partialFailures);
        }

        // The route reads asmStale, asmEverRunThisSession, disabledPlatformCandidateRules,
        // unconfiguredDynamicCandidates, replayState, detectedPlatforms and
        // unresolvedVariableReferences back out of the snapshot, so this call must stay after
        // every compose step above. hadFailures counts only failures that were actually recorded.
        applyRecommendedRoute(snapshot, partialFailures.length() > 0);

        // Success is true even when every sub-tool failed. Degradation is reported through
        // partialFailures and the "available" flags instead.
        snapshot.put("success", true);
        return snapshot;
    }

    /**
     * Invoke a sub-tool and return its JSONObject result. On Exception, append
     * a partialFailure entry and return null. The caller treats null as
     * "data unavailable" and emits a degraded field for that signal.
     */
    private JSONObject invoke(String label, McpTool tool, JSONArray partialFailures) {
        try {
            // Every sub-tool gets an empty argument object. Any exception, checked or unchecked,
            // becomes a failure entry, so one failing signal never aborts the snapshot.
            return tool.execute(new JSONObject());
        } catch (Exception e) {
            recordFailure(partialFailures, label, e);
            return null;
        }
    }

    private JSONObject invokePlatforms(JSONArray partialFailures) {
        try {
            return detectPlatformsTool.execute(new JSONObject());
        } catch (Exception e) {
            recordFailure(partialFailures, "detect_platforms", e);
            return null;
        }
    }

    private static void recordFailure(JSONArray partialFailures, String tool, Exception e) {
        try {
            JSONObject entry = new JSONObject();
            entry.put("tool", tool);
            // Only the simple class name and the message are kept. The message key is omitted when
            // the exception carries none.
            entry.put("error", e.getClass().getSimpleName());
            String msg = e.getMessage();
            if (msg != null) entry.put("message", msg);
            partialFailures.put(entry);
        } catch (JSONException ignored) {
            // entry construction failed; the failure is not recorded
        }
    }

    // -----------------------------------------------------------------------
    // Compose helpers — pull specific fields from sub-tool outputs by name.
    // -----------------------------------------------------------------------

    private void composeAsmFields(JSONObject snapshot, JSONObject asmResult,
                                  JSONObject readyResult, String activeTestCaseName)
            throws JSONException {
        String asmStatus = asmResult != null ? asmResult.optString("status", "UNKNOWN") : "UNKNOWN";
        snapshot.put("asmStatus", asmStatus);

        // Anything in IDLE/UNKNOWN means "not run this session".
        boolean asmEverRunThisSession =
                asmResult != null && !"UNKNOWN".equals(asmStatus) && !"IDLE".equals(asmStatus);
        // If the ASM job belongs to a different test case than the active one,
        // treat ASM as not run.
        if (asmEverRunThisSession && activeTestCaseName != null) {
            String jobTestCaseName = asmResult.optString("testCaseName", "");
            // An empty job name cannot be attributed to any test case, so the job still counts as
            // run for the active one.
            if (!jobTestCaseName.isEmpty() && !activeTestCaseName.equals(jobTestCaseName)) {
                asmEverRunThisSession = false;
            }
        }
        snapshot.put("asmEverRunThisSession", asmEverRunThisSession);

        JSONArray enabledRulesWithoutExtractors = new JSONArray();
        JSONArray unresolvedVariableRefs = new JSONArray();
        if (readyResult != null) {
            JSONArray src = readyResult.optJSONArray("enabledRulesWithNoMatchingExtractor");
            if (src != null) enabledRulesWithoutExtractors = src;
            JSONArray refs = readyResult.optJSONArray("unresolvedVariableReferences");
            if (refs != null) unresolvedVariableRefs = refs;
        }
        snapshot.put("enabledRulesWithoutExtractors", enabledRulesWithoutExtractors);
        snapshot.put("unresolvedVariableReferences", unresolvedVariableRefs);

        // ASM is "stale" when at least one enabled rule has no deployed extractor.
        boolean asmStale = enabledRulesWithoutExtractors.length() > 0;
        snapshot.put("asmStale", asmStale);
        if (asmStale) {
            snapshot.put("asmStaleReason", enabledRulesWithoutExtractors.length() +
                    " enabled rule(s) have no deployed extractor — run_asm has not materialized them.");
        }
    }

    private void composeReplayFields(JSONObject snapshot, JSONObject replayResult) throws JSONException {
        JSONObject replayState = new JSONObject();
        // Only "available": false is written here, so applyRecommendedRoute sees no errors and no
        // user stop when replay status is unavailable.
        if (replayResult == null) {
            replayState.put("available", false);
            snapshot.put("replayState", replayState);
            return;
        }
        // Pull the replay status fields directly off the top level.
        replayState.put("available", true);
        replayState.put("status", replayResult.optString("status", "UNKNOWN"));
        replayState.put("isRunning", replayResult.optBoolean("isRunning", false));
        replayState.put("wasStoppedByUser", replayResult.optBoolean("wasStoppedByUser", false));
        replayState.put("replayCount", replayResult.optInt("replayCount", 0));

        JSONObject mostRecent = replayResult.optJSONObject("mostRecentReplay");
        int errorCount = 0;
        boolean hasErrors = false;
        if (mostRecent != null) {
            errorCount = mostRecent.optInt("errorCount", 0);
            // An explicit hasErrors value wins over errorCount. For example, errorCount 3 without
            // a hasErrors key gives true, but errorCount 3 with hasErrors false gives false.
            hasErrors = mostRecent.optBoolean("hasErrors", errorCount > 0);
            replayState.put("mostRecentReplay", mostRecent);
        }
        replayState.put("errorCount", errorCount);
        replayState.put("hasErrors", hasErrors);

        snapshot.put("replayState", replayState);
    }

    private void composeUnconfiguredFields(JSONObject snapshot, JSONObject unconfiguredResult) throws JSONException {
        JSONObject candidates = new JSONObject();
        if (unconfiguredResult == null) {
            candidates.put("available", false);
            snapshot.put("unconfiguredDynamicCandidates", candidates);
            return;
        }
        candidates.put("available", true);
        // The sub-tool's fieldCount is renamed to totalFields, and applyRecommendedRoute reads
        // that name. A missing count gives 0, which does not trigger RUN_ASM.
        candidates.put("totalFields", unconfiguredResult.optInt("fieldCount", 0));
        JSONObject repeated = unconfiguredResult.optJSONObject("repeatedFieldNames");
        if (repeated != null) candidates.put("repeatedFieldNames", repeated);
        snapshot.put("unconfiguredDynamicCandidates", candidates);
    }

    /**
     * Compose the disabledPlatformCandidateRules array from the raw output of
     * detect_platforms: one entry per detected platform that has disabled
     * rules available.
     */
    private JSONArray composeDisabledPlatformCandidates(JSONObject platformsResult) throws JSONException {
        JSONArray out = new JSONArray();
        if (platformsResult == null) return out;
        JSONArray detected = platformsResult.optJSONArray("detectedPlatforms");
        if (detected == null || detected.length() == 0) return out;
        JSONArray availableRules = platformsResult.optJSONArray("availablePlatformRules");

        for (int i = 0; i < detected.length(); i++) {
            JSONObject platform = detected.optJSONObject(i);
            if (platform == null) continue;
            // A null default, not an empty string, so detected entries without an id are skipped
            // instead of producing an empty platform name.
            String platformId = platform.optString("id", null);
            if (platformId == null) continue;
            int disabledRulesForPlatform = lookupDisabledRuleCount(availableRules, platformId);
            // A platform that is detected but has zero disabled rules, or has no matching
            // availablePlatformRules entry, produces no candidate.
            if (disabledRulesForPlatform <= 0) continue;

            JSONObject entry = new JSONObject();
            entry.put("platform", platformId);
            entry.put("displayName", platform.optString("name", platformId));
            entry.put("matchCount", platform.optInt("matchCount", 0));
            entry.put("disabledRulesAvailable", disabledRulesForPlatform);
            entry.put("reason",
                    "Recorded content matched the " + platformId + " platform fingerprint and " +
                    disabledRulesForPlatform + " disabled rule(s) are available " +
                    "for that platform. Enable them via enable_platform_rules then run_asm.");
            out.put(entry);
        }
        return out;
    }

    private static int lookupDisabledRuleCount(JSONArray availableRules, String platformId) {
        if (availableRules == null) return 0;
        for (int i = 0; i < availableRules.length(); i++) {
            JSONObject rule = availableRules.optJSONObject(i);
            // The platform is matched case-insensitively and the first matching entry wins. For
            // example, id "Entra" matches a rule whose platform is "entra", and a later duplicate
            // entry is ignored.
            if (rule != null && platformId.equalsIgnoreCase(rule.optString("platform", ""))) {
                return rule.optInt("disabledRules", 0);
            }
        }
        return 0;
    }

    // -----------------------------------------------------------------------
    // Decision tree — hard-coded so the LLM doesn't get to "freestyle" before
    // ASM has been considered.
    // -----------------------------------------------------------------------

    /**
     * Apply the decision-tree rules to the snapshot and emit
     * recommendedRoute, recommendedRouteReason, and recommendedRouteAlternatives.
     *
     * Ordering (top match wins):
     * <ol>
     *   <li>Replay was stopped by user → REPLAY_STOPPED_ASK_USER</li>
     *   <li>Platform with a mandatory recipe detected + ASM has not run this
     *       session → LOAD_RECIPE_THEN_ASM (also sets requiredRecipes)</li>
     *   <li>Disabled platform candidate rules → ENABLE_RULE_THEN_ASM</li>
     *   <li>ASM stale OR unconfigured dynamic candidates AND ASM has not run
     *       this session → RUN_ASM</li>
     *   <li>Sub-tool failures + ASM has not run → RUN_ASM (fallback)</li>
     *   <li>Replay has errors → DEBUG_REPLAY_ERROR</li>
     *   <li>Unresolved variable refs → MANUAL_EXTRACTOR_OK</li>
     *   <li>Otherwise → IDLE_DONE</li>
     * </ol>
     */
    public static void applyRecommendedRoute(JSONObject snapshot, boolean hadFailures) throws JSONException {
        boolean asmStale = snapshot.optBoolean("asmStale", false);
        boolean asmEverRunThisSession = snapshot.optBoolean("asmEverRunThisSession", false);
        JSONArray disabledPlatformCandidates = snapshot.optJSONArray("disabledPlatformCandidateRules");
        boolean haveDisabledPlatformCandidate =
                disabledPlatformCandidates != null && disabledPlatformCandidates.length() > 0;

        JSONObject unconfigured = snapshot.optJSONObject("unconfiguredDynamicCandidates");
        boolean hasUnconfiguredDynamicCandidates = unconfigured != null
                && unconfigured.optBoolean("available", false)
                && unconfigured.optInt("totalFields", 0) > 0;

        JSONObject replayState = snapshot.optJSONObject("replayState");
        boolean replayHasErrors = replayState != null && replayState.optBoolean("hasErrors", false);
        boolean wasStoppedByUser = replayState != null && replayState.optBoolean("wasStoppedByUser", false);

        // Branch 1: replay stop overrides everything. Don't auto-act; ask.
        if (wasStoppedByUser) {
            snapshot.put("recommendedRoute", "REPLAY_STOPPED_ASK_USER");
            snapshot.put("recommendedRouteReason",
                    "The most recent replay was stopped by the user before completion. " +
                            "Results are incomplete; do NOT treat zero or few errors as success. " +
                            "Ask the user what they want to do next (re-run the replay, investigate " +
                            "partial errors, or abandon).");
            snapshot.put("recommendedRouteAlternatives", new JSONArray());
            return;
        }

        // Branch 2: platform match AND ASM has not run this session →
        // LOAD_RECIPE_THEN_ASM. Skipped if ASM has already run this session.
        if (!asmEverRunThisSession) {
            String recipeName = pickMandatoryRecipeForDetected(snapshot.optJSONArray("detectedPlatforms"));
            if (recipeName != null) {
                JSONArray required = new JSONArray();
                required.put(recipeName);
                snapshot.put("requiredRecipes", required);
                snapshot.put("recommendedRoute", "LOAD_RECIPE_THEN_ASM");
                snapshot.put("recommendedRouteReason",
                        "The recording fingerprints the '" + recipeName + "' platform and ASM has not run this session. " +
                        "Call get_recipe('" + recipeName + "') and follow its procedure before mutating the test case.");
                snapshot.put("recommendedRouteAlternatives", alternatives("ENABLE_RULE_THEN_ASM", "RUN_ASM"));
                return;
            }
        }

        // Branch 3: disabled platform candidate rules → ENABLE_RULE_THEN_ASM.
        if (haveDisabledPlatformCandidate) {
            JSONObject best = disabledPlatformCandidates.optJSONObject(0);
            // Falls back to the literal "platform" so the reason text stays well-formed when the
            // first entry lacks a platform.
            String platform = best != null ? best.optString("platform", "platform") : "platform";
            snapshot.put("recommendedRoute", "ENABLE_RULE_THEN_ASM");
            snapshot.put("recommendedRouteReason",
                    "The recording fingerprints the '" + platform + "' platform and disabled rules are available. " +
                    "Enable them via enable_platform_rules, then run_asm.");
            snapshot.put("recommendedRouteAlternatives", alternatives("RUN_ASM"));
            return;
        }

        // Branch 4: unconfigured dynamic candidates OR stale ASM AND ASM has
        // not run this session → RUN_ASM. Once ASM has run, the route is not
        // flipped back to RUN_ASM.
        if (!asmEverRunThisSession && (asmStale || hasUnconfiguredDynamicCandidates)) {
            snapshot.put("recommendedRoute", "RUN_ASM");
            String reason;
            if (asmStale) {
                reason = "ASM has not run this session and is stale (" +
                        snapshot.optString("asmStaleReason", "enabled rules without extractors") +
                        "). Run ASM before any manual correlation work.";
            } else {
                reason = "ASM has not run this session and the recording has unconfigured dynamic-looking fields. " +
                         "Run ASM first; it will correlate what it can.";
            }
            snapshot.put("recommendedRouteReason", reason);
            snapshot.put("recommendedRouteAlternatives", alternatives("ENABLE_RULE_THEN_ASM", "MANUAL_EXTRACTOR_OK"));
            return;
        }

        // Failure fallback: some orientation tools failed; nudge towards ASM
        // as the safe default, but only if ASM has not run.
        if (hadFailures && !asmEverRunThisSession) {
            snapshot.put("recommendedRoute", "RUN_ASM");
            snapshot.put("recommendedRouteReason",
                    "One or more orientation tools failed; ASM has not run this session, falling back to RUN_ASM as the safe default.");
            snapshot.put("recommendedRouteAlternatives", alternatives("DEBUG_REPLAY_ERROR", "MANUAL_EXTRACTOR_OK"));
            return;
        }

        // Branch 5: replay errors → DEBUG_REPLAY_ERROR.
        if (replayHasErrors) {
            snapshot.put("recommendedRoute", "DEBUG_REPLAY_ERROR");
            snapshot.put("recommendedRouteReason",
                    "The most recent replay has " +
                    replayState.optInt("errorCount", 0) +
                    " error(s) and ASM has been considered. Drill into the specific error.");
            snapshot.put("recommendedRouteAlternatives", alternatives("MANUAL_EXTRACTOR_OK"));
            return;
        }

        // Branch 5b: unresolved variable references → MANUAL_EXTRACTOR_OK.
        JSONArray unresolvedRefs = snapshot.optJSONArray("unresolvedVariableReferences");
        if (unresolvedRefs != null && unresolvedRefs.length() > 0) {
            snapshot.put("recommendedRoute", "MANUAL_EXTRACTOR_OK");
            snapshot.put("recommendedRouteReason",
                    "ASM has been considered but " + unresolvedRefs.length() +
                    " ${var} reference(s) have no declaring extractor. " +
                    "These are typically client-generated values (PKCE verifier, scripted computation) — " +
                    "manual extractor work is appropriate.");
            snapshot.put("recommendedRouteAlternatives", alternatives("DEBUG_REPLAY_ERROR"));
            return;
        }

        // Default: idle/done.
        snapshot.put("recommendedRoute", "IDLE_DONE");
        snapshot.put("recommendedRouteReason",
                "ASM has been considered, no replay errors, no unresolved variable references. " +
                "The test case looks configured.");
        snapshot.put("recommendedRouteAlternatives", new JSONArray());
    }

    private static JSONArray alternatives(String... routes) {
        JSONArray a = new JSONArray();
        for (String r : routes) a.put(r);
        return a;
    }

    /**
     * Pick the highest-priority required recipe among the detected platforms.
     * Priority is Entra > SAML > PKCE. Returns the recipe name or null if
     * nothing maps.
     */
    static String pickMandatoryRecipeForDetected(JSONArray detectedPlatforms) {
        if (detectedPlatforms == null) return null;
        boolean hasEntra = false;
        boolean hasSaml = false;
        boolean hasPkce = false;
        // Priority does not depend on array order. For example, detected [pkce, saml] returns
        // "saml". Only ids exactly equal to these three, ignoring case, count.
        for (int i = 0; i < detectedPlatforms.length(); i++) {
            JSONObject p = detectedPlatforms.optJSONObject(i);
            if (p == null) continue;
            String id = p.optString("id", "");
            if ("entra".equalsIgnoreCase(id)) hasEntra = true;
            else if ("saml".equalsIgnoreCase(id)) hasSaml = true;
            else if ("pkce".equalsIgnoreCase(id)) hasPkce = true;
        }
        if (hasEntra) return "entra";
        if (hasSaml) return "saml";
        if (hasPkce) return "pkce";
        return null;
    }
}
