package com.dalvinia.trainer.asm.assistant.report;

import com.aldelix.util.Debug;
import com.dalvinia.trainer.asm.assistant.client.ConversationBlockModel;
import com.dalvinia.trainer.asm.assistant.core.AdapterBridge;
import com.dalvinia.trainer.asm.assistant.core.AdapterResponse;
import com.dalvinia.trainer.asm.assistant.core.CancellationToken;
import com.dalvinia.trainer.asm.assistant.core.ConversationState;
import com.dalvinia.trainer.asm.assistant.core.ModelProfile;
import com.dalvinia.trainer.asm.assistant.core.ProviderAdapter;
import com.dalvinia.trainer.asm.assistant.prompts.PromptManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Generates AI narrative content into report SectionContent instances
 * via the ProviderAdapter. Runs the DeterministicFindingsEngine first and
 * then appends AI observation blocks after the deterministic tier.
 *
 * <p>Graceful degradation: if the AI call for a section fails, that
 * section is finalized with deterministic blocks only. Without an adapter
 * the draft is flagged as data-only.
 */
public class NarrativeStreamer {

    private final ReportDraft _draft;
    private final ProviderAdapter _adapter;
    private final ModelProfile _profile;
    private volatile boolean _cancelled;

    private static final String SYSTEM_PROMPT_BASE =
            "You are a performance analysis expert. Provide concise, "
            + "data-driven observations. Each observation should reference "
            + "specific metrics from the data provided.";

    /**
     * Builds the system prompt string for any AI observation generation
     * call, embedding the voice spec from writing-voice.md via
     * {@link PromptManager}. If writing-voice.md cannot be loaded, falls
     * back to the base prompt unchanged and logs the failure.
     */
    private static String buildSystemPromptWithVoice() {
        // The prompt file is reloaded on every call, and generateAiObservations calls this once
        // per section. Any load failure, or a blank file, falls back to SYSTEM_PROMPT_BASE alone.
        String voice = null;
        try {
            voice = PromptManager.getInstance().loadPromptFile("writing-voice.md");
        } catch (Exception e) {
            Debug.log.out("NarrativeStreamer: writing-voice.md load failed: " + e.getMessage());
        }
        if (voice == null || voice.trim().isEmpty()) {
            return SYSTEM_PROMPT_BASE;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(SYSTEM_PROMPT_BASE);
        sb.append("\n\n## Writing Voice\n\n");
        sb.append("Follow this voice specification for all observations:\n\n");
        sb.append(voice);
        return sb.toString();
    }

    /**
     * Creates a new NarrativeStreamer.
     *
     * @param draft    the ReportDraft containing ReportData and SectionContent
     * @param adapter  the ProviderAdapter for AI communication (may be null for offline mode)
     * @param profile  the ModelProfile for LLM invocation parameters (may be null for offline mode)
     */
    public NarrativeStreamer(ReportDraft draft, ProviderAdapter adapter,
                             ModelProfile profile) {
        if (draft == null) {
            throw new IllegalArgumentException("draft must not be null");
        }
        // Adapter and profile must be both null or both set. A null adapter means data-only mode,
        // and the profile is only passed to the adapter.
        if (adapter == null != (profile == null)) {
            throw new IllegalArgumentException(
                    "adapter and profile must both be null or both be non-null");
        }
        _draft = draft;
        _adapter = adapter;
        _profile = profile;
    }

    /**
     * Generates the full narrative by:
     * 1. Running the DeterministicFindingsEngine to populate deterministic blocks
     * 2. For each section, invoking the AI with constructed prompts
     * 3. Appending AI observation blocks after the deterministic tier
     *
     * <p>This method is designed to run on a background thread. Call
     * {@link #cancel()} to abort processing.
     *
     * <p>If the ProviderAdapter is unavailable (null), deterministic blocks
     * are still produced and the draft is flagged as data-only.
     */
    public void generate() {
        // Resetting the flag here means a cancel() made before generate() starts has no effect.
        // Only a cancel during the run stops it.
        _cancelled = false;
        _draft.setLifecycleState(ReportDraft.LifecycleState.STREAMING_NARRATIVE);

        try {
            // Step 1: Produce deterministic blocks from findings engine
            DeterministicFindingsEngine engine = new DeterministicFindingsEngine();
            engine.analyze(_draft);

            // A cancel during the engine pass skips every AI call. The finally block still moves
            // the draft to PREVIEW_READY.
            if (_cancelled) {
                return;
            }

            // Step 2: Generate AI observations for each section (if adapter available)
            if (_adapter == null) {
                // Offline/data-only mode
                _draft.setDataOnlyReport(true);
                // Only this path sets the data-only flag. A run whose AI calls all fail keeps the
                // flag false.
                return;
            }

            // Sections are processed in draft insertion order, one at a time. The flag is checked
            // only between sections; a call already in flight sees it through the token.
            for (String sectionId : _draft.getSectionIds()) {
                if (_cancelled) {
                    return;
                }
                generateAiObservations(sectionId);
            }
        } finally {
            // Every exit, including cancellation and exceptions from the engine, ends in
            // PREVIEW_READY.
            _draft.setLifecycleState(ReportDraft.LifecycleState.PREVIEW_READY);
        }
    }

    /**
     * Generates AI observations for a single section and appends them
     * after the deterministic blocks.
     *
     * @param sectionId the section to process
     */
    private void generateAiObservations(String sectionId) {
        SectionContent section = _draft.getSection(sectionId);
        if (section == null) {
            return;
        }

        SectionContent.Snapshot snap = section.getSnapshot();
        // Only sections the deterministic pass left COMPLETE get AI text. The snapshot blocks are
        // the baseline restored on failure.
        if (snap.status != SectionContent.Status.COMPLETE) {
            return;
        }

        // Build the prompt
        String prompt = ReportPromptBuilder.buildSectionPrompt(
                sectionId,
                _draft.getReportData(),
                _draft.getReportData().getAnalysisWindow(),
                snap.blocks);

        try {
            // STREAMING marks the section as in progress while the adapter call runs. Both the
            // success and failure paths set it back to COMPLETE.
            section.setStatus(SectionContent.Status.STREAMING);

            // Send to AI via adapter
            List<ConversationBlockModel.Block> blocks = new ArrayList<ConversationBlockModel.Block>();
            blocks.add(new ConversationBlockModel.TextBlock(prompt));

            List<ConversationBlockModel.Message> messages = new ArrayList<ConversationBlockModel.Message>();
            messages.add(new ConversationBlockModel.Message(
                    ConversationBlockModel.Role.USER, blocks));

            ConversationBlockModel.Conversation conv =
                    new ConversationBlockModel.Conversation(messages);

            // Convert Conversation to ConversationState via AdapterBridge
            String conversationId = "narrative-" + sectionId + "-"
                    + System.currentTimeMillis();
            ConversationState state = AdapterBridge.toConversationState(conv,
                    conversationId, null);

            // Build cancellation token from our volatile flag
            CancellationToken cancellation = new CancellationToken() {
                // Reads the live flag, so a cancel() issued during send() reaches the adapter.
                public boolean isCanceled() {
                    return _cancelled;
                }
            };

            // Call adapter.send() — returns AdapterResponse
            AdapterResponse adapterResponse = _adapter.send(
                    state,
                    Collections.emptyList(),
                    buildSystemPromptWithVoice(),
                    _profile,
                    cancellation);

            // Extract text from response
            String responseText;
            // Any other response type, or a null text, yields "". That finalizes the section with
            // deterministic blocks only.
            if (adapterResponse instanceof AdapterResponse.FinalTextResponse) {
                String text = ((AdapterResponse.FinalTextResponse) adapterResponse).text();
                responseText = text != null ? text : "";
            } else if (adapterResponse instanceof AdapterResponse.ToolUseResponse) {
                responseText = ((AdapterResponse.ToolUseResponse) adapterResponse)
                        .accompanyingText().orElse("");
            } else {
                responseText = "";
            }

            // Step 3: Append AI observation blocks after deterministic tier
            finalizeAiObservations(section, snap.blocks, sectionId, responseText);

        } catch (Exception e) {
            // Graceful degradation: finalize with deterministic blocks only
            System.err.println("NarrativeStreamer: Failed to generate AI observations for "
                    + sectionId + ": " + e.getMessage());

            // Ensure deterministic blocks remain and section completes
            section.updateBlocks(snap.blocks);
            section.setStatus(SectionContent.Status.COMPLETE);
        }
    }

    /**
     * Appends AI observation blocks after the deterministic tier and
     * finalizes the section. AI observations whose supporting metrics
     * overlap with deterministic block metrics are marked as removed.
     *
     * <p>This method accepts the AI-produced text and creates ContentBlocks.
     *
     * @param section              the SectionContent to update
     * @param deterministicBlocks  the deterministic tier blocks
     * @param sectionId            the section identifier
     * @param aiResponseText       the AI-generated observation text
     */
    private void finalizeAiObservations(SectionContent section,
                                         List<ContentBlock> deterministicBlocks,
                                         String sectionId,
                                         String aiResponseText) {
        // Start with all deterministic blocks (unchanged, in original order)
        List<ContentBlock> allBlocks = new ArrayList<ContentBlock>(deterministicBlocks);

        // Blank or null text adds no AI blocks, but the section is still rewritten and marked
        // COMPLETE.
        if (aiResponseText != null && !aiResponseText.trim().isEmpty()) {
            // Collect all metric IDs from deterministic blocks for conflict checking
            Set<String> deterministicMetrics = collectDeterministicMetrics(deterministicBlocks);

            // Split AI response into individual observations
            // at each line that starts a numbered item
            String[] observations = aiResponseText.split("(?<=\\n)(?=\\d+\\.)");
            int obsIndex = 0;
            for (String obs : observations) {
                obs = obs.trim();
                if (obs.isEmpty()) {
                    continue;
                }

                // Ids count only non-empty pieces, so they run contiguously:
                // response_time_ai_obs_0, _1, and so on. The plain text is kept alongside the
                // escaped HTML.
                ContentBlock aiBlock = new ContentBlock(
                        sectionId + "_ai_obs_" + obsIndex,
                        ContentBlock.Tier.AI_OBSERVATION,
                        "<div class=\"ai-observation\"><span class=\"ai-badge\">AI Observation</span> "
                                + escapeHtml(obs) + "</div>",
                        obs,
                        null);
                obsIndex++;

                // Flag observations that cite metrics also in deterministic tier
                if (hasConflict(aiBlock, deterministicMetrics)) {
                    // A conflicting observation is still appended, in its removed form, so it
                    // keeps its position and id.
                    aiBlock = aiBlock.remove();
                }

                allBlocks.add(aiBlock);
            }
        }

        // Update section with all blocks (deterministic first, then AI)
        section.updateBlocks(allBlocks);
        section.setStatus(SectionContent.Status.COMPLETE);
    }

    /**
     * Collects all metric IDs cited by deterministic blocks.
     *
     * @param deterministicBlocks the deterministic tier blocks
     * @return set of metric IDs
     */
    private static Set<String> collectDeterministicMetrics(
            List<ContentBlock> deterministicBlocks) {
        Set<String> metrics = new HashSet<String>();
        for (ContentBlock block : deterministicBlocks) {
            // Only DETERMINISTIC-tier blocks count. AI blocks already in the snapshot from an
            // earlier run contribute no metrics.
            if (block.getTier() == ContentBlock.Tier.DETERMINISTIC
                    && block.getSupportingMetrics() != null) {
                metrics.addAll(block.getSupportingMetrics());
            }
        }
        return metrics;
    }

    /**
     * Checks if an AI observation block conflicts with deterministic metrics.
     * A conflict occurs when the AI block cites a metric already present in
     * the deterministic tier.
     *
     * @param aiBlock             the AI observation block
     * @param deterministicMetrics the set of metric IDs from deterministic blocks
     * @return true if the AI block should be removed
     */
    private static boolean hasConflict(ContentBlock aiBlock,
                                        Set<String> deterministicMetrics) {
        List<String> aiMetrics = aiBlock.getSupportingMetrics();
        // With no metrics on either side, nothing can conflict, so the observation is kept.
        if (aiMetrics == null || aiMetrics.isEmpty() || deterministicMetrics.isEmpty()) {
            return false;
        }
        for (String metric : aiMetrics) {
            if (deterministicMetrics.contains(metric)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Requests cancellation. The flag is checked between sections and
     * through the cancellation token passed to the adapter.
     */
    public void cancel() {
        _cancelled = true;
    }

    /**
     * Returns whether this streamer has been cancelled.
     *
     * @return true if cancel() was called
     */
    public boolean isCancelled() {
        return _cancelled;
    }

    private static String escapeHtml(String text) {
        // "&" must be replaced first; otherwise the "&lt;" and "&gt;" produced below would become
        // "&amp;lt;" and "&amp;gt;". Quotes are left as is; the result is used as element text.
        return text.replace("&", "&amp;")
                   .replace("<", "&lt;")
                   .replace(">", "&gt;");
    }
}
