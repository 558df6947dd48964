/*
 * Implements the enable_platform_rules tool. It scans every .properties rule in the detection-rule
 * folder, keeps those whose platform property equals the requested one and rewrites each disabled
 * detector entry to enable it. Each file is read through openSource() twice: once with Properties
 * to test platform and detector, and once as raw UTF-8 text for the rewrite. The result is written
 * back through openDestination(). Per-rule outcomes are collected into enabled, already-enabled
 * and failed arrays, and one JSON summary is built at the end.
 */
package com.dalvinia.trainer.asm.assistant.mcp.tools;

import com.aldelix.net.StreamUtils;
import com.dalvinia.filing.PreferenceFile;
import com.dalvinia.filing.PreferenceFolder;
import com.dalvinia.trainer.asm.assistant.mcp.McpTool;
import com.dalvinia.trainer.asm.assistant.mcp.tools.detectionrules.DetectionRuleStorage;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tool that enables all detection rules belonging to a specific platform.
 */
public class EnablePlatformRulesTool implements McpTool {

    @Override
    public String getName() {
        return "enable_platform_rules";
    }

    @Override
    public String getDescription() {
        return "Enable all detection rules for a specific platform. Platforms include: oauth2, entra, generic-json. " +
               "Use detect_platforms first to identify which platforms the application uses, " +
               "then enable rules for those platforms. (ContentStack is detected but has no enableable rules \u2014 " +
               "strip its static asset requests instead of correlating them.)";
    }

    /**
     * The schema requires a single string property, platform.
     */
    @Override
    public JSONObject getInputSchema() {
        try {
            return new JSONObject()
                .put("type", "object")
                .put("properties", new JSONObject()
                    .put("platform", new JSONObject()
                        .put("type", "string")
                        .put("description", "The platform to enable rules for. Examples: 'oauth2', 'entra', 'generic-json'")))
                .put("required", new JSONArray()
                    .put("platform"));
        } catch (JSONException e) {
            throw new RuntimeException("Failed to create input schema", e);
        }
    }

    @Override
    public JSONObject execute(JSONObject args) throws Exception {
        try {
            // Lower-cased and trimmed, so 'Entra ' matches a rule whose platform property is
            // 'entra'; the rule side is normalised the same way below.
            String platform = args.getString("platform").toLowerCase().trim();

            PreferenceFolder dfcFolder = DetectionRuleStorage.dfcFolder();
            Collection<PreferenceFile> ruleFiles = dfcFolder.listFiles(".properties");

            JSONArray enabledRules = new JSONArray();
            JSONArray alreadyEnabledRules = new JSONArray();
            JSONArray failedRules = new JSONArray();
            int totalForPlatform = 0;

            for (PreferenceFile ruleFile : ruleFiles) {
                // Read file properties; skip rules whose source cannot be opened
                Properties props = new Properties();
                // A null source stream skips the file without counting it toward the platform.
                // IOExceptions from opening or loading are not caught here and abort the whole
                // call.
                try (InputStream is = ruleFile.openSource()) {
                    if (is == null) {
                        continue;
                    }
                    props.load(is);
                }

                // Check if this rule belongs to the requested platform
                String rulePlatform = props.getProperty("platform", "").toLowerCase().trim();
                // A rule with no platform property defaults to '' and so never matches a non-empty
                // platform.
                if (!rulePlatform.equals(platform)) {
                    continue;
                }

                totalForPlatform++;
                String ruleName = ruleFile.getDestination().getName().replace(".properties", "");

                // Check if already enabled
                String detector = props.getProperty("detector", "");
                // Case-insensitive check on the parsed detector value only. A rule whose detector
                // does not mention 'disabled' counts as already enabled and is not rewritten.
                if (!detector.toLowerCase().contains("disabled")) {
                    alreadyEnabledRules.put(ruleName);
                    continue;
                }

                // Enable the rule
                try {
                    String content;
                    // The source is reopened because the first stream was consumed and closed by
                    // the earlier try-with-resources.
                    try (InputStream is = ruleFile.openSource()) {
                        ByteArrayOutputStream buf = new ByteArrayOutputStream();
                        StreamUtils.copyAndCloseInput(is, buf);
                        content = buf.toString(StandardCharsets.UTF_8.name());
                    }

                    // Replace disabled: with actual detector
                    String updatedContent = content.replaceAll(
                        "(detector\\s*=\\s*)disabled\\s*:\\s*",
                        "$1"
                    );

                    // Also update enabled flag if present
                    updatedContent = updatedContent.replaceAll(
                        "enabled\\s*=\\s*false",
                        "enabled=true"
                    );

                    // Uses the same rewrite as enable_detection_rule: 'detector=disabled:xxx'
                    // becomes 'detector=xxx'. The file is written only if the text changed;
                    // otherwise the rule goes to failedRules as a bare name.
                    if (!updatedContent.equals(content)) {
                        try (OutputStream out = ruleFile.openDestination()) {
                            out.write(updatedContent.getBytes(StandardCharsets.UTF_8));
                        }
                        enabledRules.put(ruleName);
                    } else {
                        failedRules.put(ruleName);
                    }
                } catch (Exception e) {
                    // An exception during the rewrite is recorded for that rule as an object with
                    // rule and error, and the loop moves on to the next file.
                    JSONObject failed = new JSONObject();
                    failed.put("rule", ruleName);
                    failed.put("error", e.getMessage());
                    failedRules.put(failed);
                }
            }

            JSONObject result = new JSONObject();
            // success starts as true and is set to false below only when no rule matched the
            // platform; failed rewrites alone leave it true.
            result.put("success", true);
            result.put("platform", platform);
            result.put("totalRulesForPlatform", totalForPlatform);
            result.put("enabledCount", enabledRules.length());
            result.put("alreadyEnabledCount", alreadyEnabledRules.length());

            // Each name list is included only when non-empty, while the counts are always present.
            if (enabledRules.length() > 0) {
                result.put("enabledRules", enabledRules);
            }
            if (alreadyEnabledRules.length() > 0) {
                result.put("alreadyEnabledRules", alreadyEnabledRules);
            }
            if (failedRules.length() > 0) {
                result.put("failedRules", failedRules);
            }

            // Worked case: platform 'entra' with two matching rules, one already enabled and one
            // rewritten, gives totalRulesForPlatform 2, enabledCount 1 and alreadyEnabledCount 1.
            if (totalForPlatform == 0) {
                result.put("success", false);
                result.put("error", "No rules found for platform: " + platform);
                result.put("hint", "Available platforms: oauth2, entra, contentstack, generic-json");
            } else {
                result.put("message", String.format(
                    "Enabled %d rules for platform '%s'. They will be active for the next ASM run.",
                    enabledRules.length(), platform));
            }

            return result;
        } catch (JSONException e) {
            // Only JSONException is wrapped; I/O exceptions escape through throws Exception.
            throw new RuntimeException("Failed to process JSON", e);
        }
    }
}
