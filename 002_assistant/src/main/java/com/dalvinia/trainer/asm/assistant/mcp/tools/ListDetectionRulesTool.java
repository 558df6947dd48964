package com.dalvinia.trainer.asm.assistant.mcp.tools;

import com.dalvinia.filing.PreferenceFile;
import com.dalvinia.filing.PreferenceFolder;
import com.dalvinia.trainer.asm.assistant.mcp.McpTool;
import com.dalvinia.trainer.asm.assistant.mcp.tools.detectionrules.DetectionRuleStorage;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tool to list all available detection rules.
 *
 * <p>Returns a consolidated list of all detection rules from the DFC folder,
 * showing enabled/disabled status and brief information.</p>
 */
public class ListDetectionRulesTool implements McpTool {

    @Override
    public String getName() {
        return "list_detection_rules";
    }

    @Override
    public String getDescription() {
        // This text promises producesUserVariables and semanticsSummary on each rule. Keep it
        // consistent with the two helpers above, which decide those values.
        return "Returns all detection rules with enabled/disabled status AND whether " +
               "each rule produces user variables vs directly copies headers/cookies. " +
               "An enabled rule is NOT the same as a deployed extractor — you must " +
               "call run_asm after creating or enabling a rule before the rule actually " +
               "affects playback, and you can call check_test_case_ready_for_replay to " +
               "see which enabled rules have no matching extractor in the current test " +
               "case. Each rule object includes producesUserVariables (true for " +
               "regex/sread/read — these create extractors that populate ${var} " +
               "references; false for hthd/cad/cookie — these copy headers or cookies " +
               "directly and do NOT populate the ${var} system) and semanticsSummary " +
               "(one-line description of what the detector actually does). Many rules " +
               "(like OAuth2) are disabled by default and can be enabled when needed.";
    }

    /**
     * Classify whether a rule's detector type populates the {@code ${var}}
     * user-variable system or simply copies a header/cookie value to a later
     * request. hthd and CAD do NOT create user variables; SREAD/READ/SDD/VDD,
     * the JSON detectors and tag-finding detectors do.
     *
     * @return {@code Boolean.TRUE} → populates a user variable; {@code Boolean.FALSE}
     *         → does not (copies header/cookie directly); {@code null} → unknown
     */
    public static Boolean producesUserVariables(String detectorType) {
        // A null type yields null ("unknown"), not FALSE, so callers can leave the field off
        // instead of claiming the rule copies headers.
        if (detectorType == null) return null;
        // Trimmed and lower-cased so values like " HTHD" or "Sread" match the exact names below.
        String t = detectorType.trim().toLowerCase();
        // A blank type is also unknown, not FALSE.
        if (t.isEmpty()) return null;
        // hthd / headertoheaderdetector / CAD — direct copy, no variable.
        if ("hthd".equals(t) || "headertoheaderdetector".equals(t) || "cad".equals(t)) return Boolean.FALSE;
        // sread / read / sdd / vdd / json-* — create an extractor (variable).
        if ("sread".equals(t) || "read".equals(t) || "sdd".equals(t) || "vdd".equals(t) || "json-native".equals(t) || "json-array-collector".equals(t)) {
            return Boolean.TRUE;
        }
        // Any type that starts with "find" and contains "tag" counts as a variable producer. This
        // runs only after every exact name above has failed to match.
        if (t.startsWith("find") && t.contains("tag")) return Boolean.TRUE;
        // Unknown detector type — do not claim either way.
        return null;
    }

    /**
     * Produce a human-readable one-line summary of what the detection rule
     * actually does, based on its detector type.
     */
    public static String semanticsSummary(String detectorType) {
        // Only null gets this fixed text. An empty or blank type falls through to the "not
        // recognized" message at the end.
        if (detectorType == null) return "Unknown detector type.";
        String t = detectorType.trim().toLowerCase();
        if ("hthd".equals(t) || "headertoheaderdetector".equals(t)) {
            return "Copies a recorded response header directly into the same-named "
                + "request header on later transactions. Does NOT populate a user "
                + "variable — the ${var} system is unrelated.";
        }
        if ("cad".equals(t)) {
            return "Copies a cookie value into a request header on later "
                + "transactions. Does NOT populate a user variable — the "
                + "${var} system is unrelated.";
        }
        if ("sread".equals(t) || "read".equals(t)) {
            return "Creates an extractor on each matching transaction that captures "
                + "into a user variable. Variable is available for ${var} references "
                + "after run_asm materializes the extractor.";
        }
        if ("sdd".equals(t) || "vdd".equals(t)) {
            return "Creates a sticky/viewstate extractor that captures into a user "
                + "variable. Variable is available for ${var} references after run_asm "
                + "materializes the extractor.";
        }
        if ("json-native".equals(t)) {
            return "Extracts a typed JSON value into a user variable. Available "
                + "for ${var} references after run_asm.";
        }
        if ("json-array-collector".equals(t)) {
            return "Creates a JsonArrayCollectorExtractor that captures each "
                + "matching JSON array element into a numbered user-variable "
                + "family (baseName_0, baseName_1, ..., baseName_count). "
                + "Variables available for ${var} references after run_asm "
                + "materializes the extractor.";
        }
        if (t.startsWith("find") && t.contains("tag")) {
            return "XML/HTML tag-finding extractor that captures into a user "
                + "variable. Available for ${var} references after run_asm.";
        }
        // Echoes the caller's original string, not the trimmed, lower-cased form used for
        // matching.
        return "Detector type '" + detectorType + "' is not recognized by this "
            + "helper; see the rule's .properties file for behavior.";
    }

    @Override
    public JSONObject getInputSchema() {
        try {
            JSONObject schema = new JSONObject();
            schema.put("type", "object");

            JSONObject properties = new JSONObject();

            // Filter parameter
            JSONObject filterProp = new JSONObject();
            filterProp.put("type", "string");
            filterProp.put("description", "Optional filter string to match rule names (case-insensitive). Example: 'oauth2' to list only OAuth2 rules.");
            properties.put("filter", filterProp);

            // Show disabled only
            JSONObject disabledOnlyProp = new JSONObject();
            disabledOnlyProp.put("type", "boolean");
            disabledOnlyProp.put("description", "If true, only show disabled rules (useful for finding rules to enable).");
            properties.put("showDisabledOnly", disabledOnlyProp);

            schema.put("properties", properties);
            // Both parameters are optional, so an empty arguments object lists every rule.
            schema.put("required", new JSONArray());

            return schema;
        } catch (JSONException e) {
            throw new RuntimeException("Failed to create input schema", e);
        }
    }

    @Override
    public JSONObject execute(JSONObject arguments) throws Exception {
        try {
            // Absent "filter" gives null, which later also keeps the "filter" key out of the
            // result.
            String filter = arguments.optString("filter", null);
            boolean showDisabledOnly = arguments.optBoolean("showDisabledOnly", false);

            // Get detection rules folder from DFC
            PreferenceFolder dfcFolder = DetectionRuleStorage.dfcFolder();

            // List all detection rule files
            Collection<PreferenceFile> ruleFiles = dfcFolder.listFiles(".properties");

            // Sort files by name for consistent ordering
            List<PreferenceFile> sortedFiles = new ArrayList<>(ruleFiles);
            // Sorting makes the output order independent of listFiles order. String.compareTo is
            // case-sensitive, so names starting with uppercase letters sort before lowercase ones.
            Collections.sort(sortedFiles, new Comparator<PreferenceFile>() {
                @Override
                public int compare(PreferenceFile f1, PreferenceFile f2) {
                    return f1.getDestination().getName().compareTo(f2.getDestination().getName());
                }
            });

            // Build result array
            JSONArray rulesArray = new JSONArray();
            int enabledCount = 0;
            int disabledCount = 0;

            for (PreferenceFile prefFile : sortedFiles) {
                String fileName = prefFile.getDestination().getName();

                // Skip README files
                if (fileName.contains("README")) {
                    // Any file whose name contains "README" is skipped, and the match is
                    // case-sensitive. Skipped files are not counted.
                    continue;
                }

                // Load properties to check enabled status
                Properties props = new Properties();
                // Try-with-resources closes the stream. An IOException from opening or loading is
                // not caught here, so one unreadable file aborts the whole listing.
                try (InputStream is = prefFile.openSource()) {
                    if (is != null) {
                        props.load(is);
                    } else {
                        // A file with no readable source is skipped silently and is neither listed
                        // nor counted.
                        continue;
                    }
                }

                // Extract rule information
                String ruleName = fileName.replace(".properties", "");
                // When "detector.name" is missing, the display name falls back to the file-derived
                // rule name.
                String detectorName = props.getProperty("detector.name", ruleName);
                // A missing "detector" becomes "". That does not start with "disabled", so such a
                // rule is reported as enabled.
                String detector = props.getProperty("detector", "");
                String hostPattern = props.getProperty("host.pattern", null);
                String contentTypePattern = props.getProperty("content_type.pattern", null);

                // Check if enabled (detector starting with "disabled" means it's disabled)
                boolean isDisabled = detector.toLowerCase().startsWith("disabled");

                // Apply filters
                if (filter != null && !filter.isEmpty()) {
                    // The filter matches either the file-derived name or the display name,
                    // ignoring case. An empty filter is treated as no filter.
                    if (!ruleName.toLowerCase().contains(filter.toLowerCase()) &&
                        !detectorName.toLowerCase().contains(filter.toLowerCase())) {
                        continue;
                    }
                }

                // Applied after the name filter. When it is set, enabledCount is always 0.
                if (showDisabledOnly && !isDisabled) {
                    continue;
                }

                // Counting happens only after both filters, so enabledCount + disabledCount always
                // equals totalCount.
                if (isDisabled) {
                    disabledCount++;
                } else {
                    enabledCount++;
                }

                // Build rule JSON
                JSONObject ruleObj = new JSONObject();
                ruleObj.put("fileName", fileName);
                ruleObj.put("ruleName", ruleName);
                ruleObj.put("displayName", detectorName);
                ruleObj.put("enabled", !isDisabled);

                // Include the detector type, without any "disabled:" prefix, so the
                // caller can see what kind of detection the rule performs.
                String strippedDetectorType = isDisabled
                        ? detector.substring(detector.indexOf(":") + 1).trim()
                        : detector;
                // Example: "disabled: sread" becomes "sread". If there is no colon, indexOf
                // returns -1 and the whole value is kept, so "disabled" stays "disabled" and is
                // classified as unknown. Enabled values are passed untrimmed, but both helpers
                // trim internally.
                ruleObj.put("detectorType", strippedDetectorType);

                // Whether this detector creates user variables vs simply copying a
                // header/cookie to a later request. Only emitted when the answer is
                // definite; unknown types leave it off.
                Boolean produces = producesUserVariables(strippedDetectorType);
                if (produces != null) {
                    ruleObj.put("producesUserVariables", produces.booleanValue());
                }
                // A one-line human description derived from the detector type.
                ruleObj.put("semanticsSummary", semanticsSummary(strippedDetectorType));

                // Optional properties are omitted when absent, never written as null.
                if (hostPattern != null) {
                    ruleObj.put("hostPattern", hostPattern);
                }

                if (contentTypePattern != null) {
                    ruleObj.put("contentTypePattern", contentTypePattern);
                }

                // Equivalency family, if any
                String family = props.getProperty("equivalency.name.family", null);
                if (family != null) {
                    ruleObj.put("family", family);
                }

                // Provenance fields, included only when present
                String sourceApp = props.getProperty("source.app", null);
                if (sourceApp != null) ruleObj.put("sourceApp", sourceApp);
                String firstSeenTestCase = props.getProperty("source.firstSeenTestCase", null);
                if (firstSeenTestCase != null) ruleObj.put("sourceFirstSeenTestCase", firstSeenTestCase);
                String createdAt = props.getProperty("source.createdAt", null);
                if (createdAt != null) ruleObj.put("sourceCreatedAt", createdAt);

                rulesArray.put(ruleObj);
            }

            // Build final result
            JSONObject result = new JSONObject();
            result.put("success", true);
            result.put("rules", rulesArray);
            // This reflects only the rules that passed the filters, not every file in the folder.
            result.put("totalCount", rulesArray.length());
            result.put("enabledCount", enabledCount);
            result.put("disabledCount", disabledCount);

            // An empty filter string is still echoed, even though it did not narrow the list.
            if (filter != null) {
                result.put("filter", filter);
            }

            return result;

        } catch (JSONException e) {
            // Only JSON errors are wrapped. I/O errors propagate unchanged through "throws
            // Exception".
            throw new RuntimeException("Failed to process JSON", e);
        }
    }

}
