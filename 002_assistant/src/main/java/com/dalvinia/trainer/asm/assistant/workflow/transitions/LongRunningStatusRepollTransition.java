/*
 * On a continue, produces a status check for a long-running tool when the user's last message is a
 * bare go-ahead. It first checks that the final message is a user message equal to one of a few
 * keywords. It then picks the newest RUNNING entry from the context's last-known tool status map
 * and maps that entry's tool name to its status tool. If any step fails, the result is empty.
 * Otherwise the action names the status tool with empty JSON parameters under the label Status
 * Update.
 */
package com.dalvinia.trainer.asm.assistant.workflow.transitions;

import com.dalvinia.trainer.asm.assistant.core.AssistantContext;
import com.dalvinia.trainer.asm.assistant.core.ConversationState;
import com.dalvinia.trainer.asm.assistant.core.InjectSystemContext;
import com.dalvinia.trainer.asm.assistant.core.Message;
import com.dalvinia.trainer.asm.assistant.core.ToolStatusSnapshot;
import com.dalvinia.trainer.asm.assistant.core.TransitionId;
import com.dalvinia.trainer.asm.assistant.core.WorkflowAction;
import com.dalvinia.trainer.asm.assistant.model.MessageRole;
import com.dalvinia.trainer.asm.assistant.workflow.OnContinueTransition;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

public final class LongRunningStatusRepollTransition implements OnContinueTransition {

    /**
     * The whole message is matched after trimming and lowercasing, not as a prefix: "  OK "
     * matches, "ok thanks" does not.
     */
    private static final Set<String> CONTINUATION_KEYWORDS;
    static {
        Set<String> s = new HashSet<>();
        s.add("continue");
        s.add("go on");
        s.add("keep going");
        s.add("ok");
        s.add("yes");
        CONTINUATION_KEYWORDS = Collections.unmodifiableSet(s);
    }

    /**
     * Only tools listed here can trigger the action. If the newest RUNNING snapshot is for any
     * other tool name, evaluate returns empty, even if an older snapshot of a listed tool is also
     * running.
     */
    private static final Map<String, String> RUNNING_TOOL_TO_STATUS_TOOL;
    static {
        Map<String, String> m = new HashMap<>();
        m.put("run_replay", "get_replay_status");
        m.put("run_asm", "get_asm_status");
        RUNNING_TOOL_TO_STATUS_TOOL = Collections.unmodifiableMap(m);
    }

    @Override
    public Optional<WorkflowAction> evaluate(ConversationState state, AssistantContext ctx) {
        Objects.requireNonNull(state, "state");
        Objects.requireNonNull(ctx, "ctx");
        if (!lastUserMessageIsContinuationKeyword(state)) {
            return Optional.empty();
        }
        Optional<ToolStatusSnapshot> running = mostRecentRunningSnapshot(ctx);
        if (!running.isPresent()) {
            return Optional.empty();
        }
        String statusTool = RUNNING_TOOL_TO_STATUS_TOOL.get(running.get().toolName());
        if (statusTool == null) {
            return Optional.empty();
        }
        WorkflowAction action = new InjectSystemContext(
                "Status Update",
                statusTool,
                "{}",
                TransitionId.LONG_RUNNING_STATUS_REPOLL);
        return Optional.of(action);
    }

    private static boolean lastUserMessageIsContinuationKeyword(ConversationState state) {
        List<Message> messages = state.messages();
        if (messages.isEmpty()) {
            return false;
        }
        Message last = messages.get(messages.size() - 1);
        // Only the very last message counts; if anything but a user message came after the
        // keyword, no repoll happens.
        if (last.role() != MessageRole.USER) {
            return false;
        }
        String content = last.content();
        if (content == null) {
            return false;
        }
        String normalized = content.trim().toLowerCase(Locale.ROOT);
        return CONTINUATION_KEYWORDS.contains(normalized);
    }

    /**
     * Most-recently-observed RUNNING snapshot. Ties on observedAtEpochMillis are broken
     * by lexicographic ordering of tool name so the choice is deterministic.
     */
    private static Optional<ToolStatusSnapshot> mostRecentRunningSnapshot(AssistantContext ctx) {
        ToolStatusSnapshot best = null;
        for (ToolStatusSnapshot snapshot : ctx.lastKnownToolStatus().values()) {
            // Status must equal RUNNING exactly; the comparison is case-sensitive.
            if (!"RUNNING".equals(snapshot.status())) {
                continue;
            }
            if (best == null) {
                best = snapshot;
                continue;
            }
            long bestObserved = best.observedAtEpochMillis();
            long candidateObserved = snapshot.observedAtEpochMillis();
            if (candidateObserved > bestObserved) {
                best = snapshot;
            } else if (candidateObserved == bestObserved) {
                // Deterministic tie-break.
                if (snapshot.toolName().compareTo(best.toolName()) > 0) {
                    best = snapshot;
                }
            }
        }
        return Optional.ofNullable(best);
    }
}
