package com.dalvinia.trainer.asm.assistant.prompts;

import com.dalvinia.trainer.asm.assistant.mcp.SensitiveToolRegistry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Mutable per-conversation state: the retained routing decision, whether
 * the last assistant turn ended with a question, the turn history and the
 * conversation-scoped sensitive-tool auth state.
 */
public final class ConversationState {

    private final List<String> turnHistory = new ArrayList<>();
    /**
     * Created once per instance and returned by reference, so grants recorded through
     * getAuthState() last as long as this conversation and are never replaced.
     */
    private final SensitiveToolRegistry.SensitiveToolAuthState authState =
            new SensitiveToolRegistry.SensitiveToolAuthState();

    /**
     * Most-recent retained scenario decision. {@code null} until one is set.
     */
    private RoutingDecision activeScenario;

    /**
     * {@code true} if the most-recently-completed assistant turn ended with
     * a question. {@code false} until set.
     */
    private boolean lastAssistantEndedWithQuestion;

    public RoutingDecision getActiveScenario() {
        return activeScenario;
    }

    public void setActiveScenario(RoutingDecision decision) {
        this.activeScenario = decision;
    }

    public boolean isLastAssistantEndedWithQuestion() {
        return lastAssistantEndedWithQuestion;
    }

    public void setLastAssistantEndedWithQuestion(boolean endedWithQuestion) {
        this.lastAssistantEndedWithQuestion = endedWithQuestion;
    }

    /**
     * Record a turn identifier. {@code null} or empty identifiers are ignored.
     *
     * @param turnId opaque turn identifier
     */
    public void recordTurn(String turnId) {
        // Duplicate identifiers are kept, so the history can list the same turn twice.
        if (turnId != null && !turnId.isEmpty()) {
            turnHistory.add(turnId);
        }
    }

    /** Turn history (immutable view). */
    public List<String> getTurnHistory() {
        // This is a read-only view, not a copy: it reflects later recordTurn calls, and any
        // attempt to modify it throws UnsupportedOperationException.
        return Collections.unmodifiableList(turnHistory);
    }

    /**
     * Conversation-scoped auth-grant state. It lives as long as this
     * {@code ConversationState} instance.
     *
     * @return the live auth state; never {@code null}
     */
    public SensitiveToolRegistry.SensitiveToolAuthState getAuthState() {
        return authState;
    }
}
