/*
 * Serves triage guidance for load test analysis as a three-level hierarchy. execute reads level,
 * symptom and listAvailable, then either returns a catalog from listAvailablePrompts or maps the
 * pair to a prompt id through resolvePromptId and loads that text from the PromptManager
 * singleton. The two static name arrays are shared by validation, error hints and L0 navigation,
 * so a name added to one of them is accepted and listed at once. Bad input and missing prompts
 * come back as JSON objects with an "error" key, while JSON building failures are rethrown as
 * RuntimeException.
 */
package com.dalvinia.trainer.asm.assistant.mcp.tools;

import com.dalvinia.trainer.asm.assistant.mcp.McpTool;
import com.dalvinia.trainer.asm.assistant.prompts.PromptManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tool that provides diagnostic guidance for load test triage.
 * 
 * Supports a hierarchical prompt system based on 457 historical analyses:
 * - L0 (Entry): classification based on error rate, latency and throughput
 * - L1 (Symptom Domain): 40% timeouts, 26% HTTP 500, 18% gateway/HTTP 502, 13% load balancer, 10% unavailable, 5% connection errors, 10% performance
 * - L2 (Specific): 13 prompts with targeted diagnostic patterns
 */
public class GetTriagePromptTool implements McpTool {

    /**
     * Accepted L1 symptom domains, all lowercase; resolvePromptId compares against them
     * case-insensitively and prefixes the match with "L1_", and both createError and the L0
     * navigation list them verbatim.
     */
    private static final String[] L1_DOMAINS = {
        "timeout", "http500", "gateway", "loadbalancer", 
        "unavailable", "connection", "performance"
    };

    /**
     * Accepted L2 pattern names, resolved the same way into "L2_" ids. The catalog in
     * listAvailablePrompts keeps its own copy of these names, so both must change together for
     * every listed id to resolve on a follow-up call.
     */
    private static final String[] L2_PATTERNS = {
        "timeout_with_500", "timeout_server", "timeout_gateway",
        "500_threshold", "500_specific", "502_backend", "504_slow",
        "lb_distribution", "lb_config", "503_external",
        "connection_reset", "perf_degradation", "perf_throughput"
    };

    @Override
    public String getName() {
        return "get_triage_prompt";
    }

    @Override
    public String getDescription() {
        return "Get diagnostic guidance for load test analysis. Start with level='L0' for initial " +
               "symptom detection and classification. Then use level='L1' with a symptom domain " +
               "(e.g., 'timeout', 'http500', 'gateway'). Then level='L2' for specific patterns " +
               "(e.g., 'timeout_with_500'). This hierarchy is based on patterns from 457 historical analyses.";
    }

    @Override
    public JSONObject getInputSchema() {
        // Only "level" is required and limited to the three level names; symptom and listAvailable
        // are optional, and the symptom text is not enumerated because its valid values depend on
        // the level.
        try {
            JSONObject schema = new JSONObject();
            schema.put("type", "object");
            
            JSONObject properties = new JSONObject();
            
            // Level selector
            JSONObject levelProp = new JSONObject();
            levelProp.put("type", "string");
            levelProp.put("description", 
                "The triage level: 'L0' (entry/classification), 'L1' (symptom domain), " +
                "or 'L2' (specific diagnosis). Start with L0.");
            JSONArray levelEnum = new JSONArray();
            levelEnum.put("L0");
            levelEnum.put("L1");
            levelEnum.put("L2");
            levelProp.put("enum", levelEnum);
            properties.put("level", levelProp);
            
            // Symptom parameter (used for L1 and L2)
            JSONObject symptomProp = new JSONObject();
            symptomProp.put("type", "string");
            symptomProp.put("description", 
                "For L1: symptom domain (timeout, http500, gateway, loadbalancer, unavailable, connection, performance). " +
                "For L2: specific pattern (e.g., timeout_with_500, 500_threshold, lb_distribution).");
            properties.put("symptom", symptomProp);
            
            // Optional: list available options
            JSONObject listProp = new JSONObject();
            listProp.put("type", "boolean");
            listProp.put("description", 
                "If true, returns a list of available prompts instead of prompt content. " +
                "Useful for discovering available options at each level.");
            properties.put("listAvailable", listProp);
            
            schema.put("properties", properties);
            
            JSONArray required = new JSONArray();
            required.put("level");
            schema.put("required", required);
            
            return schema;
        } catch (JSONException e) {
            throw new RuntimeException("Failed to create input schema", e);
        }
    }

    @Override
    public JSONObject execute(JSONObject args) throws Exception {
        try {
            // A missing level falls back to L0 even though the schema marks it required; optString
            // with a null default leaves symptom null when absent, which the later null checks
            // rely on.
            String level = args.optString("level", "L0");
            String symptom = args.optString("symptom", null);
            boolean listAvailable = args.optBoolean("listAvailable", false);

            // Listing returns before any validation, so symptom is ignored and an unknown level
            // yields an object holding only the level.
            if (listAvailable) {
                return listAvailablePrompts(level);
            }

            // Build prompt ID
            String promptId = resolvePromptId(level, symptom);
            // A null id means the level is unknown or the symptom is missing or unrecognised;
            // createError works out again which of these applied.
            if (promptId == null) {
                return createError(level, symptom);
            }

            String promptContent = PromptManager.getInstance().getTriagePrompt(promptId);
            
            // Validation only checks names, so a resolved id may still have no text in
            // PromptManager; null and empty content are both reported as not found instead of
            // returning an empty prompt.
            if (promptContent == null || promptContent.isEmpty()) {
                JSONObject error = new JSONObject();
                error.put("error", "Prompt not found");
                error.put("message", "No triage prompt found for: " + promptId);
                error.put("suggestion", "Use listAvailable=true to see available prompts for this level");
                return error;
            }

            JSONObject result = new JSONObject();
            result.put("level", level);
            // The symptom is echoed exactly as the caller sent it, so "HTTP500" appears here while
            // promptId reads "L1_http500".
            if (symptom != null) {
                result.put("symptom", symptom);
            }
            result.put("promptId", promptId);
            result.put("content", promptContent);

            // Add navigation hints based on level
            JSONObject navigation = new JSONObject();
            // Only L0, L1 or L2 can reach this point, because any other level resolved to null
            // above, so the final else covers L2 alone.
            if ("L0".equals(level)) {
                navigation.put("nextStep", "Based on error rate and primary symptom, call get_triage_prompt with level='L1' and appropriate symptom");
                JSONArray domains = new JSONArray();
                for (String domain : L1_DOMAINS) {
                    domains.put(domain);
                }
                navigation.put("availableDomains", domains);
            } else if ("L1".equals(level)) {
                navigation.put("nextStep", "Based on pattern analysis, call get_triage_prompt with level='L2' and specific pattern");
                navigation.put("suggestion", "Check the prompt content for routing guidance to L2 patterns");
            } else {
                navigation.put("nextStep", "L2 provides specific diagnosis and recommendations - apply to analysis");
            }
            result.put("navigation", navigation);

            return result;
        } catch (JSONException e) {
            throw new RuntimeException("Failed to create result JSON", e);
        }
    }

    /**
     * The level must match exactly, so "l1" counts as unknown, while the symptom matches
     * case-insensitively: level L1 with "Gateway" yields "L1_gateway", and level L2 with
     * "TIMEOUT_WITH_500" yields "L2_timeout_with_500". L0 ignores the symptom and always gives
     * "L0_entry".
     */
    private String resolvePromptId(String level, String symptom) {
        if ("L0".equals(level)) {
            return "L0_entry";
        } else if ("L1".equals(level)) {
            if (symptom == null || symptom.isEmpty()) {
                return null;
            }
            // Validate symptom domain
            for (String domain : L1_DOMAINS) {
                if (domain.equalsIgnoreCase(symptom)) {
                    return "L1_" + domain.toLowerCase();
                }
            }
            return null;
        } else if ("L2".equals(level)) {
            if (symptom == null || symptom.isEmpty()) {
                return null;
            }
            // Validate pattern
            for (String pattern : L2_PATTERNS) {
                if (pattern.equalsIgnoreCase(symptom)) {
                    return "L2_" + pattern.toLowerCase();
                }
            }
            return null;
        }
        return null;
    }

    /**
     * Reconstructs why resolvePromptId returned null, checking a missing symptom before an unknown
     * one, and attaches the valid names for that level. L0 never arrives here because it always
     * resolves, so the last branch only covers unrecognised levels such as "L3" or lowercase "l0".
     */
    private JSONObject createError(String level, String symptom) throws JSONException {
        JSONObject error = new JSONObject();
        error.put("error", "Invalid parameters");
        
        if ("L1".equals(level) && (symptom == null || symptom.isEmpty())) {
            error.put("message", "L1 requires a 'symptom' parameter specifying the domain");
            JSONArray available = new JSONArray();
            for (String domain : L1_DOMAINS) {
                available.put(domain);
            }
            error.put("availableDomains", available);
        } else if ("L2".equals(level) && (symptom == null || symptom.isEmpty())) {
            error.put("message", "L2 requires a 'symptom' parameter specifying the pattern");
            JSONArray available = new JSONArray();
            for (String pattern : L2_PATTERNS) {
                available.put(pattern);
            }
            error.put("availablePatterns", available);
        } else if ("L1".equals(level) || "L2".equals(level)) {
            error.put("message", "Unknown symptom: " + symptom);
            if ("L1".equals(level)) {
                JSONArray available = new JSONArray();
                for (String domain : L1_DOMAINS) {
                    available.put(domain);
                }
                error.put("availableDomains", available);
            } else {
                JSONArray available = new JSONArray();
                for (String pattern : L2_PATTERNS) {
                    available.put(pattern);
                }
                error.put("availablePatterns", available);
            }
        } else {
            error.put("message", "Unknown level: " + level + ". Valid levels are L0, L1, L2.");
        }
        
        return error;
    }

    /**
     * Builds the catalog from hard-coded tables rather than from PromptManager, so listed ids are
     * not checked for existing content; each promptId is formed the same way resolvePromptId forms
     * it. A level other than L0, L1 or L2 returns just the level field with no prompts array.
     */
    private JSONObject listAvailablePrompts(String level) throws JSONException {
        JSONObject result = new JSONObject();
        result.put("level", level);
        
        if ("L0".equals(level)) {
            result.put("description", "L0 is the entry point - no variants");
            JSONArray prompts = new JSONArray();
            JSONObject entry = new JSONObject();
            entry.put("promptId", "L0_entry");
            entry.put("description", "Triage based on error rate, latency, throughput - route to symptom domain");
            prompts.put(entry);
            result.put("prompts", prompts);
        } else if ("L1".equals(level)) {
            result.put("description", "L1 symptom domains based on historical frequency");
            JSONArray prompts = new JSONArray();
            // Each row holds the symptom, a frequency label and a description; the frequency
            // strings are display text only and take no part in routing.
            String[][] domains = {
                {"timeout", "40%", "Socket timeout, gateway timeout, connection timeout"},
                {"http500", "26%", "Internal server errors, application failures"},
                {"gateway", "18%", "502 Bad Gateway, 504 Gateway Timeout"},
                {"loadbalancer", "13%", "Uneven distribution, config issues"},
                {"unavailable", "10%", "503 Service Unavailable"},
                {"connection", "5%", "Connection reset, refused"},
                {"performance", "10%", "Response time degradation without errors"}
            };
            for (String[] domain : domains) {
                JSONObject entry = new JSONObject();
                entry.put("symptom", domain[0]);
                entry.put("promptId", "L1_" + domain[0]);
                entry.put("frequency", domain[1]);
                entry.put("description", domain[2]);
                prompts.put(entry);
            }
            result.put("prompts", prompts);
        } else if ("L2".equals(level)) {
            result.put("description", "L2 specific diagnosis patterns");
            JSONArray prompts = new JSONArray();
            // Each row holds only the symptom and a description, so L2 entries carry no frequency
            // field.
            String[][] patterns = {
                {"timeout_with_500", "MOST COMMON combo (35 reports) - cascading failure"},
                {"timeout_server", "Server-side timeout - processing too slow"},
                {"timeout_gateway", "504 Gateway Timeout - upstream slow"},
                {"500_threshold", "HTTP 500 appearing at load threshold"},
                {"500_specific", "HTTP 500 on specific pages/endpoints"},
                {"502_backend", "Backend server unavailable"},
                {"504_slow", "Backend too slow for proxy timeout"},
                {"lb_distribution", "Uneven load distribution"},
                {"lb_config", "Load balancer configuration issues"},
                {"503_external", "External dependency unavailable"},
                {"connection_reset", "Connection reset by peer"},
                {"perf_degradation", "Response time growth under load"},
                {"perf_throughput", "Throughput plateau - capacity limit"}
            };
            for (String[] pattern : patterns) {
                JSONObject entry = new JSONObject();
                entry.put("symptom", pattern[0]);
                entry.put("promptId", "L2_" + pattern[0]);
                entry.put("description", pattern[1]);
                prompts.put(entry);
            }
            result.put("prompts", prompts);
        }
        
        return result;
    }

}
