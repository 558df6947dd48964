package com.dalvinia.trainer.asm.assistant.prompts;

import com.aldelix.util.Debug;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Loads system prompts for scenario-based agent routing.
 *
 * If prompts cannot be loaded from any source, a minimal built-in prompt is used.
 *
 */
public class PromptManager {

    // S3 configuration
    private static final String S3_BUCKET = "prompt-store";
    private static final String S3_REGION = "us-east-1";
    private static final String S3_BASE_URL = "https://prompt-store.example/configuration-agent/prompts/md/";

    // Cache directory name
    private static final String CACHE_DIR = "ai-prompts";

    // Locally bundled prompt files (fallback when S3 and cache unavailable)
    private static final String BUNDLED_PROMPTS_PATH = "/resources/prompts/md/";

    /**
     * Top-level prompt scopes that have per-variant files.
     *
     * <p>A lookup of {@code "stage1.md"} with variantName {@code "x"} becomes
     * {@code "stage1/x.md"}. Filenames not in this set are served
     * verbatim.</p>
     */
    private static final Set<String> CONTRACT_VARIANT_SCOPES = Collections.unmodifiableSet(
            new HashSet<>(Arrays.asList("policy_core", "stage1", "initial_config", "debug_errors")));

    // HTTP timeouts - fast S3 fetch with immediate fallback to cache/bundled
    private static final int CONNECT_TIMEOUT_MS = 5000;   // 5 seconds
    /**
     * The read timeout applies to each blocking read, not to the whole download, so a slow
     * response can take longer than 15 seconds in total before the fallback is used.
     */
    private static final int READ_TIMEOUT_MS = 10000;     // 10 seconds

    // Scenario to file mappings
    private static final Map<String, String> SCENARIO_FILES = new HashMap<>();

    static {
        // Values are paths relative to S3_BASE_URL, the cache directory and BUNDLED_PROMPTS_PATH
        // alike. ROUTER and QUESTION_CLASSIFIER are mapped here but are not in
        // RoutingDecision.VALID_SCENARIOS.
        SCENARIO_FILES.put("ROUTER", "router.md");
        SCENARIO_FILES.put("QUESTION_CLASSIFIER", "question_classifier.md");
        SCENARIO_FILES.put("STAGE_1_GENERAL", "stage1.md");
        SCENARIO_FILES.put("LIVE_TEST_MONITORING", "live_test_monitoring.md");
        SCENARIO_FILES.put("PERFORMANCE_ANALYSIS", "performance_analysis.md");
        SCENARIO_FILES.put("ANALYZE", "analyze.md");
        SCENARIO_FILES.put("DEBUG_ERRORS", "debug_errors.md");
        SCENARIO_FILES.put("INITIAL_CONFIG", "initial_config.md");
        SCENARIO_FILES.put("PLATFORM_DETECTION", "platform_detection.md");
        SCENARIO_FILES.put("CDN_DETECTION", "cdn_detection.md");
        SCENARIO_FILES.put("CORRELATION_SETUP", "correlation_setup.md");
        SCENARIO_FILES.put("ASM_ANALYSIS", "asm_analysis.md");
        SCENARIO_FILES.put("RUN_REPLAY", "run_replay.md");
        SCENARIO_FILES.put("FIELD_CONFIG", "field_config.md");
        SCENARIO_FILES.put("GENERAL", "general.md");
    }

    // Singleton
    private static PromptManager instance;

    // Loaded prompt contents (file path -> content)
    private Map<String, String> loadedPrompts = new ConcurrentHashMap<>();

    /**
     * Synchronized so concurrent first callers cannot create two instances with separate prompt
     * maps.
     */
    public static synchronized PromptManager getInstance() {
        if (instance == null) {
            instance = new PromptManager();
        }
        return instance;
    }

    private PromptManager() {
        // On-demand loading - no initialization required
        Debug.log.out("PromptManager: Initialized (on-demand loading from S3)");
    }

    /**
     * Fetch prompt file from S3.
     */
    private String fetchFromS3(String filename) {
        String urlString = S3_BASE_URL + filename;
        HttpURLConnection conn = null;
        try {
            Debug.log.out("PromptManager: Fetching from S3: " + urlString);
            URL url = new URL(urlString);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Accept", "text/markdown, text/plain");

            int responseCode = conn.getResponseCode();
            // Any non-200 status counts as unavailable and sends the lookup on to the local cache.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                Debug.log.out("PromptManager: S3 returned HTTP " + responseCode + " for " + filename);
                return null;
            }

            StringBuilder content = new StringBuilder();
            // Decoded as UTF-8 explicitly. The cache files are read and written with the platform
            // default charset instead.
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(conn.getInputStream(), "UTF-8"))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Every line gets a trailing newline, including the last one. A loaded file
                    // therefore never equals the minimal fallback, which ends in "{context}"
                    // without a newline, so equality with the fallback reliably means nothing was
                    // found.
                    content.append(line).append("\n");
                }
            }
            return content.toString();
        } catch (Exception e) {
            Debug.log.out("PromptManager: S3 fetch failed for " + filename + ": " + e.getMessage());
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Load prompt from local cache file.
     */
    private String loadFromCache(String filename) {
        try {
            File cacheFile = getCacheFile(filename);
            if (!cacheFile.exists()) {
                return null;
            }
            StringBuilder content = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new FileReader(cacheFile))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    content.append(line).append("\n");
                }
            }
            Debug.log.out("PromptManager: Loaded from cache: " + filename);
            return content.toString();
        } catch (Exception e) {
            Debug.log.out("PromptManager: Cache read failed for " + filename + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * Save prompt to local cache file.
     */
    private void saveToCache(String filename, String content) {
        try {
            File cacheFile = getCacheFile(filename);
            // Also creates subdirectories for nested names such as "triage/x.md" or "stage1/x.md".
            cacheFile.getParentFile().mkdirs();
            // A write failure is only logged; the content fetched from S3 is still returned to the
            // caller.
            try (FileWriter writer = new FileWriter(cacheFile)) {
                writer.write(content);
            }
            Debug.log.out("PromptManager: Cached prompt: " + filename);
        } catch (Exception e) {
            Debug.log.out("PromptManager: Failed to cache " + filename + ": " + e.getMessage());
        }
    }

    /**
     * Get cache file path for a filename.
     */
    private File getCacheFile(String filename) {
        String userHome = System.getProperty("user.home");
        // For example, "stage1/x.md" maps to <user.home>/LoadApp7/config/ai-prompts/stage1/x.md.
        return new File(userHome, "LoadApp7/config/" + CACHE_DIR + "/" + filename);
    }
    /**
     * Load prompt from a markdown file.
     * Priority: 1. S3 (fresh), 2. Local cache (fallback), 3. Bundled resources, 4. Minimal fallback prompt
     */
    private String loadPrompt(String filename) {
        // The result is kept for the life of the process, including the minimal fallback for a
        // missing file, until refresh() or clearAllCaches() is called. The network fetch runs
        // inside computeIfAbsent, so other callers asking for the same key wait for it.
        // loadPromptFromSources never returns null, so every key ends up cached.
        return loadedPrompts.computeIfAbsent(filename, this::loadPromptFromSources);
    }

    /**
     * Load prompt from sources in priority order.
     * S3 is always tried first for fresh prompts. On failure, falls back
     * to local cache, then bundled resources (which return the minimal
     * fallback prompt if the resource is missing).
     */
    private String loadPromptFromSources(String filename) {
        String content = null;
        String source = null;

        // Priority 1: Try S3 first (fresh prompts)
        content = fetchFromS3(filename);
        if (content != null) {
            source = "s3";
            // A successful S3 fetch always overwrites the cached copy, so the cache holds the last
            // good S3 version.
            saveToCache(filename, content);  // Cache for next startup
        }

        // Priority 2: Local cache (fallback when S3 unavailable)
        if (content == null) {
            content = loadFromCache(filename);
            if (content != null) {
                source = "cache";
            }
        }

        // Priority 3: Bundled resources
        if (content == null) {
            // The bundled step always yields content, falling back to the minimal prompt, so this
            // is the last step and content is non-null from here on.
            content = loadBundledResource(filename);
            source = "bundled";
        }

        Debug.log.out("PromptManager: Loaded " + filename + " from " + source);
        return content;
    }

    /**
     * Get the scenario-specific prompt content.
     */
    public String getScenarioPrompt(String scenario) {
        // A null or unknown scenario falls back to GENERAL rather than failing; HashMap.get(null)
        // returns null here.
        String filename = SCENARIO_FILES.get(scenario);
        if (filename == null) {
            Debug.log.out("PromptManager: Unknown scenario '" + scenario + "', using GENERAL");
            filename = SCENARIO_FILES.get("GENERAL");
        }
        return loadPrompt(filename);
    }

    /**
     * Load a prompt file by filename.
     * Allows specialized callers (e.g., question classifier) to load specific prompt files
     * outside of the normal scenario-based lookup.
     *
     * @param filename the prompt file name (e.g., "question_classifier.md")
     * @return the prompt content, or null if the filename is null or empty
     */
    public String loadPromptFile(String filename) {
        if (filename == null || filename.isEmpty()) {
            return null;
        }
        return loadPrompt(filename);
    }

    /**
     * Load a prompt file by filename with variant-aware routing.
     *
     * <p>For contract-scope filenames (see {@link #CONTRACT_VARIANT_SCOPES}),
     * the filename is rewritten to {@code {scope}/{variantName}.md} before
     * loading. For other filenames, {@code variantName} is ignored.</p>
     *
     * <p>If a contract-scope lookup only yields the minimal fallback prompt,
     * {@code null} is returned instead.</p>
     *
     * @param filename    prompt file name (e.g., "stage1.md", "router.md")
     * @param variantName variant name, or {@code null} for verbatim loading
     * @return variant content, or {@code null} if unavailable
     */
    public String loadPromptFileForVariant(String filename, String variantName) {
        if (filename == null || filename.isEmpty()) {
            return null;
        }
        String resolved = resolveVariantPath(filename, variantName);
        String content = loadPrompt(resolved);
        // The check uses the original filename, not the resolved one. Only contract scopes turn
        // the fallback into null; any other file returns the fallback text itself. Example:
        // ("stage1.md", "x") resolves to "stage1/x.md", and if no source has it, null is returned.
        // With a null variant, "stage1.md" is loaded verbatim and the same null rule applies.
        if (isContractScopeFilename(filename) && isMinimalFallback(content)) {
            return null;
        }
        return content;
    }

    /**
     * Get the scenario-specific prompt content with variant-aware routing.
     * See {@link #loadPromptFileForVariant(String, String)}.
     *
     * @param scenario    scenario name (e.g., "STAGE_1_GENERAL")
     * @param variantName variant name, or {@code null} for verbatim loading
     * @return variant content for that scenario, or {@code null} if
     *         unavailable
     */
    public String getScenarioPromptForVariant(String scenario, String variantName) {
        String filename = SCENARIO_FILES.get(scenario);
        if (filename == null) {
            Debug.log.out("PromptManager: Unknown scenario '" + scenario
                    + "', using GENERAL");
            filename = SCENARIO_FILES.get("GENERAL");
        }
        String resolved = resolveVariantPath(filename, variantName);
        String content = loadPrompt(resolved);
        // Same contract-scope rule as loadPromptFileForVariant, applied after the GENERAL
        // fallback.
        if (isContractScopeFilename(filename) && isMinimalFallback(content)) {
            return null;
        }
        return content;
    }

    /**
     * True if {@code filename} is a top-level contract scope where
     * variant-aware loading is expected.
     */
    private static boolean isContractScopeFilename(String filename) {
        // A name containing '/' is already a path, such as "stage1/x.md", and is never treated as
        // a scope.
        if (filename == null || filename.indexOf('/') >= 0) return false;
        if (!filename.endsWith(".md")) return false;
        String scope = filename.substring(0, filename.length() - ".md".length());
        return CONTRACT_VARIANT_SCOPES.contains(scope);
    }

    /**
     * True if {@code content} is the minimal fallback prompt.
     */
    private boolean isMinimalFallback(String content) {
        return content != null && content.equals(getMinimalFallback());
    }

    /**
     * Rewrite a top-level contract-scope filename to its variant path
     * ({@code {scope}/{variantName}.md}); any other filename is returned unchanged.
     */
    public static String resolveVariantPath(String filename, String variantName) {
        // Examples: ("stage1.md", "x") gives "stage1/x.md"; ("router.md", "x") and ("stage1/x.md",
        // "y") are returned unchanged, as is any call with a null or empty variant.
        if (filename == null || variantName == null || variantName.isEmpty()) return filename;
        if (!filename.endsWith(".md")) return filename;
        if (filename.indexOf('/') >= 0) return filename;
        String scope = filename.substring(0, filename.length() - ".md".length());
        if (!CONTRACT_VARIANT_SCOPES.contains(scope)) return filename;
        return scope + "/" + variantName + ".md";
    }

    /**
     * Get the triage prompt content by prompt ID.
     * Triage prompts are located in the triage/ directory.
     *
     * @param promptId the triage prompt identifier
     * @return the prompt content, or null if not found
     */
    public String getTriagePrompt(String promptId) {
        if (promptId == null || promptId.isEmpty()) {
            return null;
        }
        String filename = "triage/" + promptId + ".md";
        String content = loadPrompt(filename);
        // Return null if we got the minimal fallback (prompt not found)
        if (content != null && content.equals(getMinimalFallback())) {
            Debug.log.out("PromptManager: Triage prompt not found: " + promptId);
            return null;
        }
        return content;
    }

    /**
     * Get the recipe prompt content by recipe ID.
     * Recipe prompts are located in the recipes/ directory.
     *
     * @param recipeId the recipe identifier
     * @return the prompt content, or null if not found
     */
    public String getRecipePrompt(String recipeId) {
        if (recipeId == null || recipeId.isEmpty()) {
            return null;
        }
        String filename = "recipes/" + recipeId + ".md";
        String content = loadPrompt(filename);
        // Return null if we got the minimal fallback (prompt not found)
        if (content != null && content.equals(getMinimalFallback())) {
            Debug.log.out("PromptManager: Recipe prompt not found: " + recipeId);
            return null;
        }
        return content;
    }

    /**
     * Get list of all scenario names.
     *
     * @return array of scenario name strings
     */
    public String[] getScenarioNames() {
        // HashMap iteration order is unspecified, so the order of names can vary. The array
        // includes ROUTER and QUESTION_CLASSIFIER.
        return SCENARIO_FILES.keySet().toArray(new String[0]);
    }

    /**
     * Force reload of all prompts (clears in-memory cache, triggers fresh load on next request).
     */
    public void refresh() {
        Debug.log.out("PromptManager: Clearing cache for refresh");
        // Only the in-memory map is cleared. The next load tries S3 first and still falls back to
        // the disk cache.
        loadedPrompts.clear();
    }

    /**
     * Clear the in-memory cache and the files in the cache directory,
     * without deleting the cache directory itself.
     */
    public void clearAllCaches() {
        Debug.log.out("PromptManager: Clearing all caches");

        // 1. Clear in-memory cache
        loadedPrompts.clear();

        // 2. Clear disk cache
        String userHome = System.getProperty("user.home");
        // This path must match the one built in getCacheFile; it repeats CACHE_DIR as a literal.
        File cacheDir = new File(userHome, "LoadApp7/config/ai-prompts");
        if (cacheDir.exists()) {
            // Only direct children are deleted. File.delete fails on non-empty directories, so
            // variant subdirectories such as stage1/ keep their files.
            for (File file : cacheDir.listFiles()) {
                file.delete();
            }
        }

    }

    /**
     * Load a bundled prompt resource from the plugin JAR or classpath.
     *
     * @param filename the prompt filename
     * @return prompt content from bundled resource, or the minimal fallback prompt if that fails
     */
    private String loadBundledResource(String filename) {
        String resourcePath = BUNDLED_PROMPTS_PATH + filename;
        try (InputStream is = getClass().getResourceAsStream(resourcePath)) {
            if (is == null) {
                Debug.log.out("PromptManager: Bundled resource not found: " + resourcePath);
                // This value doubles as the "not found" marker that callers detect with equals.
                return getMinimalFallback();
            }
            StringBuilder content = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    content.append(line).append("\n");
                }
            }
            return content.toString();
        } catch (Exception e) {
            Debug.log.out("PromptManager: Failed to load bundled resource " + filename + ": " + e.getMessage());
            return getMinimalFallback();
        }
    }

    /**
     * Minimal fallback prompt when all sources fail.
     */
    private String getMinimalFallback() {
        // Callers detect a missing prompt by comparing against this exact text. Any change must
        // still never match a real prompt file's content.
        return "You are a load testing configuration assistant. Help the user configure their test case using the available tools.\n\n" +
               "## CONTEXT\n{context}";
    }

}
