/*
 * After a tool call finishes, proposes a replay run when the call was run_asm and its result looks
 * successful. The checks run in this order: tool name, the result JSON success test, whether the
 * context reports this proposal as recently declined for this call's id, and whether the user's
 * latest plain-text message only asks for an explanation. When all of them pass, it returns a
 * sensitive tool-call proposal for run_replay with fixed parameters and a prompt for the user.
 */
package com.dalvinia.trainer.asm.assistant.workflow.transitions;

import com.dalvinia.trainer.asm.assistant.core.AssistantContext;
import com.dalvinia.trainer.asm.assistant.core.ConversationState;
import com.dalvinia.trainer.asm.assistant.core.Message;
import com.dalvinia.trainer.asm.assistant.core.ProposeSensitiveToolCall;
import com.dalvinia.trainer.asm.assistant.core.ToolCall;
import com.dalvinia.trainer.asm.assistant.core.TransitionId;
import com.dalvinia.trainer.asm.assistant.core.WorkflowAction;
import com.dalvinia.trainer.asm.assistant.model.MessageRole;
import com.dalvinia.trainer.asm.assistant.workflow.PostToolTransition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

import org.json.JSONException;
import org.json.JSONObject;

public final class PostAsmReplayProposalTransition implements PostToolTransition {

    private static final String RUN_ASM_TOOL_NAME = "run_asm";
    private static final String RUN_REPLAY_TOOL_NAME = "run_replay";

    /**
     * The same parameters go with every proposal; nothing from the ASM result flows into them.
     */
    private static final String CANONICAL_RUN_REPLAY_PARAMS_JSON =
            "{\"playMode\":\"fast\",\"waitForCompletion\":true}";

    private static final String USER_FACING_PROMPT_TEXT =
            "ASM has completed. Run replay to verify?";

    private static final List<String> EXPLAIN_ONLY_PREFIXES;
    static {
        List<String> prefixes = new ArrayList<>();
        prefixes.add("explain");
        prefixes.add("describe");
        prefixes.add("what is");
        prefixes.add("what does");
        prefixes.add("how does");
        prefixes.add("why does");
        EXPLAIN_ONLY_PREFIXES = Collections.unmodifiableList(prefixes);
    }

    @Override
    public Optional<WorkflowAction> evaluate(ConversationState state,
                                             ToolCall completedCall,
                                             String resultJson,
                                             AssistantContext ctx) {
        Objects.requireNonNull(state, "state");
        Objects.requireNonNull(completedCall, "completedCall");
        Objects.requireNonNull(resultJson, "resultJson");
        Objects.requireNonNull(ctx, "ctx");

        if (!RUN_ASM_TOOL_NAME.equals(completedCall.name())) {
            return Optional.empty();
        }
        if (!isSuccessResult(resultJson)) {
            return Optional.empty();
        }

        // The completed call's id is passed as the marker for the decline check, which ties that
        // check to this particular run_asm call.
        String triggeringEventMarker = completedCall.id();
        if (ctx.wasRecentlyDeclined(TransitionId.POST_ASM_REPLAY_PROPOSAL, triggeringEventMarker)) {
            return Optional.empty();
        }

        if (isMostRecentUserMessageExplainOnly(state)) {
            return Optional.empty();
        }

        WorkflowAction action = new ProposeSensitiveToolCall(
                RUN_REPLAY_TOOL_NAME,
                CANONICAL_RUN_REPLAY_PARAMS_JSON,
                USER_FACING_PROMPT_TEXT,
                TransitionId.POST_ASM_REPLAY_PROPOSAL);
        return Optional.of(action);
    }

    /**
     * The result counts as success unless one of these holds: it does not parse as a JSON object;
     * it has an error key with any value; success is present and reads false; or status is FAILED,
     * CANCELLED or RUNNING in any case. Example: {"status":"done"} passes, while {"success":false}
     * and {"status":"running"} fail. A result with no status passes, because optString falls back
     * to an empty string.
     */
    private static boolean isSuccessResult(String resultJson) {
        JSONObject parsed;
        try {
            parsed = new JSONObject(resultJson);
        } catch (JSONException e) {
            return false;
        }
        if (parsed.has("error")) {
            return false;
        }
        // optBoolean falls back to true when success is neither a boolean nor a "true"/"false"
        // string, so only an explicit false rejects the result.
        if (parsed.has("success") && !parsed.optBoolean("success", true)) {
            return false;
        }
        String status = parsed.optString("status", "");
        if ("FAILED".equalsIgnoreCase(status) || "CANCELLED".equalsIgnoreCase(status) || "RUNNING".equalsIgnoreCase(status)) {
            return false;
        }
        return true;
    }

    // User messages that are empty or look like JSON are skipped in favour of earlier ones.
    private static boolean isMostRecentUserMessageExplainOnly(ConversationState state) {
        List<Message> messages = state.messages();
        // Scans backward for the newest user message with real text; that one message alone
        // decides, and if none is found the proposal goes ahead.
        for (int i = messages.size() - 1; i >= 0; i--) {
            Message m = messages.get(i);
            if (m.role() != MessageRole.USER) {
                continue;
            }
            String content = m.content();
            if (content == null) {
                continue;
            }
            String trimmed = content.trim();
            if (trimmed.isEmpty()) {
                continue;
            }
            char first = trimmed.charAt(0);
            if (first == '{' || first == '[') {
                continue;
            }
            String normalized = trimmed.toLowerCase(Locale.ROOT);
            // Prefix test on the lowercased text: "Explain the diff" and "What is this?" count as
            // explain-only, while "run it" does not.
            for (String prefix : EXPLAIN_ONLY_PREFIXES) {
                if (normalized.startsWith(prefix)) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }
}
