/*
 * Builds the system prompt and the fixed user message for agentic report generation.
 * getAgenticSystemPrompt loads a required template through the PromptManager singleton, fills in
 * the author and organization placeholders, and then appends an optional writing-voice section. A
 * missing or blank template throws, while a voice file that fails to load or is blank leaves the
 * prompt unchanged.
 */
package com.dalvinia.trainer.asm.assistant.report;

import com.aldelix.util.Debug;
import com.dalvinia.trainer.asm.assistant.prompts.PromptManager;

/**
 * Entry point for report generation prompts: loads the agentic system prompt,
 * injects author and organization metadata, then appends the writing-voice
 * specification when one is available.
 */
public class ReportPromptTemplate {

    private static final String AGENTIC_PROMPT_FILE = "report_agentic.md";

    /**
     * Metadata is injected before the voice text is appended, so any {author} or {organization}
     * text inside the voice file stays as written.
     */
    public static String getAgenticSystemPrompt(String authorName, String organizationName) {
        String template = loadPrompt(AGENTIC_PROMPT_FILE);
        String withMetadata = injectMetadata(template, authorName, organizationName);
        return appendWritingVoice(withMetadata);
    }

    private static String appendWritingVoice(String basePrompt) {
        String voice = null;
        try {
            // Any exception here is logged and swallowed, so the report prompt can still be built
            // without a voice specification.
            voice = PromptManager.getInstance().loadPromptFile("writing-voice.md");
        } catch (Exception e) {
            Debug.log.out("ReportPromptTemplate: writing-voice.md load failed: " + e.getMessage());
        }
        // A null result and whitespace-only content are handled the same way: the base prompt is
        // returned as is.
        if (voice == null || voice.trim().isEmpty()) {
            return basePrompt;
        }
        return basePrompt
                + "\n\n## Writing Voice\n\n"
                + "Follow this voice specification for all prose in the report:\n\n"
                + voice;
    }

    /**
     * Returns the same constant text on every call, so the data-gathering and root-cause
     * instructions reach the model as the user turn.
     */
    public static String getAgenticUserMessage() {
        return "Generate a complete performance analysis report for the currently loaded load test result. "
            + "Start by calling the data tools to gather all the metrics you need, then write the report.\n\n"
            + "Root-cause discipline (important): when an error category is an extraction, parse, or correlation "
            + "failure (for example a \"Could not update variable(s)\" message), do NOT infer the cause from the "
            + "error text alone. Call get_load_test_error_details with that error's description (errorDescription) "
            + "and includeBody=true to read the ACTUAL captured response body and the substitutions that were "
            + "applied, then state the real cause based on what the response actually contained (for example an "
            + "empty data[] array, a missing field, or an error page instead of the expected payload). If "
            + "get_load_test_error_details reports that no detailed information is available for that error, say "
            + "so explicitly rather than speculating. Investigate the highest-impact error categories first and "
            + "keep your attention proportional to each category's share of total errors. For every root cause "
            + "you state, label it as either \"confirmed from response evidence\" or \"inferred from metrics\".";
    }

    private static String loadPrompt(String filename) {
        PromptManager pm = PromptManager.getInstance();
        String content = pm.loadPromptFile(filename);
        // Content with any non-whitespace character is returned untrimmed; null or blank content
        // falls through to the exception naming the file.
        if (content != null && !content.trim().isEmpty()) {
            return content;
        }
        throw new RuntimeException("ReportPromptTemplate: Failed to load prompt file: " + filename
                + ". Check that the file exists in resources/prompts/md/ or is accessible via S3.");
    }

    /**
     * A null or blank name yields an empty line, so the placeholder is erased rather than left in
     * the prompt. For example, authorName "X" gives "Author: X", while " " gives "".
     */
    private static String injectMetadata(String template, String authorName, String organizationName) {
        String authorLine = (authorName != null && !authorName.trim().isEmpty())
            ? "Author: " + authorName : "";
        String orgLine = (organizationName != null && !organizationName.trim().isEmpty())
            ? "Organization: " + organizationName : "";
        // String.replace swaps every literal occurrence, so repeated placeholders are all filled.
        template = template.replace("{author}", authorLine);
        template = template.replace("{organization}", orgLine);
        return template;
    }
}
