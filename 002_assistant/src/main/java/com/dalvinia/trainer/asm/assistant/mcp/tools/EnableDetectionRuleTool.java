/*
 * Implements the enable_detection_rule tool. Given a rule name, it finds the matching .properties
 * file in the detection-rule folder, rewrites the disabled detector entry in place and returns a
 * JSON summary. Lookup goes through DetectionRuleStorage.dfcFolder() and compares destination file
 * names exactly. When nothing matches, the same file list is searched for case-insensitive
 * suggestions. Enabling is a plain text rewrite, so the rest of the file keeps its layout;
 * Properties parses the file only afterwards, to report its name, detector and patterns. Expected
 * outcomes such as not found, already enabled or an unrecognised format come back as JSON rather
 * than as exceptions.
 */
package com.dalvinia.trainer.asm.assistant.mcp.tools;

import com.dalvinia.filing.PreferenceFile;
import com.dalvinia.filing.PreferenceFolder;
import com.dalvinia.trainer.asm.assistant.mcp.McpTool;
import com.dalvinia.trainer.asm.assistant.mcp.tools.detectionrules.DetectionRuleStorage;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collection;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tool that enables an already-present but disabled detection rule.
 * Preferred over creating new rules as existing rules are already optimized.
 */
public class EnableDetectionRuleTool implements McpTool {

    @Override
    public String getName() {
        return "enable_detection_rule";
    }

    @Override
    public String getDescription() {
        return "Enable a disabled detection rule. Many rules (like OAuth2) are disabled by default for performance. " +
               "Use list_detection_rules first to find available rules, then enable the ones needed. " +
               "This is preferred over creating new rules as existing rules are already optimized.";
    }

    /**
     * Declares one required string property, ruleName. A JSONException from building it is wrapped
     * as a RuntimeException because this method declares no checked exceptions.
     */
    @Override
    public JSONObject getInputSchema() {
        try {
            return new JSONObject()
                .put("type", "object")
                .put("properties", new JSONObject()
                    .put("ruleName", new JSONObject()
                        .put("type", "string")
                        .put("description", "The rule name (without .properties extension). Example: 'oauth2-access-token', 'oauth2-jwt-token'")))
                .put("required", new JSONArray()
                    .put("ruleName"));
        } catch (JSONException e) {
            throw new RuntimeException("Failed to create input schema", e);
        }
    }

    @Override
    public JSONObject execute(JSONObject args) throws Exception {
        try {
            // getString throws JSONException when ruleName is absent; the outer catch rethrows
            // that as a RuntimeException.
            String ruleName = args.getString("ruleName");

            // Remove .properties extension if provided
            if (ruleName.endsWith(".properties")) {
                // Accepts both 'oauth2-access-token' and 'oauth2-access-token.properties'; the
                // extension is added back below to form the exact file name.
                ruleName = ruleName.replace(".properties", "");
            }

            PreferenceFolder dfcFolder = DetectionRuleStorage.dfcFolder();
            String targetFileName = ruleName + ".properties";

            // Find the rule file
            File ruleFile = null;
            // Kept in allFiles so the not-found branch can build suggestions without listing the
            // folder again.
            Collection<PreferenceFile> allFiles = dfcFolder.listFiles(".properties");
            for (PreferenceFile prefFile : allFiles) {
                // The match is exact and case-sensitive on the destination file name, and the
                // first match wins.
                if (prefFile.getDestination().getName().equals(targetFileName)) {
                    ruleFile = prefFile.getDestination();
                    break;
                }
            }

            // The exists() check means a listed entry whose destination is not on disk is reported
            // the same way as an unknown name.
            if (ruleFile == null || !ruleFile.exists()) {
                // Rule not found - search for similar rules
                String searchName = ruleName.toLowerCase();
                JSONArray suggestions = new JSONArray();

                for (PreferenceFile prefFile : allFiles) {
                    String name = prefFile.getDestination().getName();
                    // Suggestions are case-insensitive substring matches, so 'jwt' would suggest
                    // 'oauth2-jwt-token' if that file is listed.
                    if (name.toLowerCase().contains(searchName) && name.endsWith(".properties")) {
                        suggestions.put(name.replace(".properties", ""));
                    }
                }

                JSONObject result = new JSONObject();
                result.put("success", false);

                // With suggestions, the error omits the extension; without them, it names the full
                // file and points to list_detection_rules.
                if (suggestions.length() > 0) {
                    result.put("error", "Rule not found: " + ruleName);
                    result.put("suggestions", suggestions);
                    result.put("message", "Did you mean one of these?");
                } else {
                    result.put("error", "Rule not found: " + ruleName + ".properties");
                    result.put("hint", "Use list_detection_rules to see available rules");
                }
                return result;
            }

            // Read the file content
            String content = new String(Files.readAllBytes(ruleFile.toPath()), StandardCharsets.UTF_8);

            // Check if already enabled
            if (!content.contains("disabled:") && !content.contains("disabled :")) {
                // Reached when neither 'disabled:' nor 'disabled :' appears anywhere in the text;
                // the file is not touched and success is true.
                JSONObject result = new JSONObject();
                result.put("success", true);
                result.put("ruleName", ruleName);
                result.put("alreadyEnabled", true);
                result.put("message", "Rule '" + ruleName + "' is already enabled.");
                return result;
            }

            // Enable the rule by replacing disabled: with the actual detector
            // Pattern: detector=disabled:xxx -> detector=xxx
            // Also handle: detector = disabled: xxx -> detector = xxx
            String updatedContent = content.replaceAll(
                "(detector\\s*=\\s*)disabled\\s*:\\s*",
                "$1"
            );

            // Also update enabled flag if present
            updatedContent = updatedContent.replaceAll(
                "enabled\\s*=\\s*false",
                "enabled=true"
            );

            // Worked case: 'detector = disabled: json' becomes 'detector = json', because group 1
            // keeps 'detector = ' and the marker with its spaces is dropped. 'enabled = false'
            // becomes 'enabled=true'. If neither rewrite changed anything, nothing is written and
            // failure is reported.
            if (updatedContent.equals(content)) {
                JSONObject result = new JSONObject();
                result.put("success", false);
                result.put("ruleName", ruleName);
                result.put("error", "Could not find disabled detector in rule file. The rule format may be unexpected.");
                return result;
            }

            // Write the updated content
            Files.write(ruleFile.toPath(), updatedContent.getBytes(StandardCharsets.UTF_8));

            // Read back the rule details
            Properties props = new Properties();
            // The file is reloaded after the write, so the reported detector value is the
            // rewritten one without the disabled: prefix.
            try (FileInputStream fis = new FileInputStream(ruleFile)) {
                props.load(fis);
            }

            JSONObject result = new JSONObject();
            result.put("success", true);
            result.put("ruleName", ruleName);
            // displayName falls back to the rule name, and detectorType falls back to 'unknown'.
            result.put("displayName", props.getProperty("detector.name", ruleName));
            result.put("detectorType", props.getProperty("detector", "unknown"));
            result.put("enabled", true);
            result.put("message", "Successfully enabled rule '" + ruleName + "'. " +
                "It will be active for the next ASM run.");

            // Include important rule properties
            String hostPattern = props.getProperty("host.pattern", null);
            String contentTypePattern = props.getProperty("content_type.pattern", null);
            // host.pattern and content_type.pattern are added only when the file defines them.
            if (hostPattern != null) {
                result.put("hostPattern", hostPattern);
            }
            if (contentTypePattern != null) {
                result.put("contentTypePattern", contentTypePattern);
            }

            return result;
        } catch (JSONException e) {
            // Only JSONException is wrapped here; I/O exceptions from reading or writing the file
            // propagate through the declared throws Exception.
            throw new RuntimeException("Failed to process JSON", e);
        }
    }
}
