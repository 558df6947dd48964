/*
 * Runs three ordered lists of transition rules, one for each hook of the WorkflowEngine contract:
 * before a turn, after a tool call returns, and when the conversation continues. Each evaluate
 * method passes its arguments to every rule in its list, in list order. It gathers the actions
 * that rules return as present, and rules that return empty add nothing. The engine's own lists
 * never change after construction.
 */
package com.dalvinia.trainer.asm.assistant.workflow;

import com.dalvinia.trainer.asm.assistant.core.AssistantContext;
import com.dalvinia.trainer.asm.assistant.core.ConversationState;
import com.dalvinia.trainer.asm.assistant.core.ToolCall;
import com.dalvinia.trainer.asm.assistant.core.WorkflowAction;
import com.dalvinia.trainer.asm.assistant.core.WorkflowEngine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public final class DefaultWorkflowEngine implements WorkflowEngine {

    private final List<PreTurnTransition> preTurnTransitions;
    private final List<PostToolTransition> postToolTransitions;
    private final List<OnContinueTransition> onContinueTransitions;

    public DefaultWorkflowEngine(List<PreTurnTransition> preTurnTransitions,
                                 List<PostToolTransition> postToolTransitions,
                                 List<OnContinueTransition> onContinueTransitions) {
        // List.copyOf makes an unmodifiable copy and throws NullPointerException on a null
        // element, so later changes to the caller's list do not reach the engine.
        this.preTurnTransitions = List.copyOf(Objects.requireNonNull(preTurnTransitions, "preTurnTransitions"));
        this.postToolTransitions = List.copyOf(Objects.requireNonNull(postToolTransitions, "postToolTransitions"));
        this.onContinueTransitions = List.copyOf(Objects.requireNonNull(onContinueTransitions, "onContinueTransitions"));
    }

    /**
     * Engine with no rules, so each hook returns an empty list.
     */
    public static DefaultWorkflowEngine empty() {
        return new DefaultWorkflowEngine(Collections.emptyList(), Collections.emptyList(), Collections.emptyList());
    }

    @Override
    public List<WorkflowAction> evaluatePreTurn(ConversationState state, AssistantContext ctx) {
        Objects.requireNonNull(state, "state");
        Objects.requireNonNull(ctx, "ctx");
        // Skips the allocation when no rules are registered; the result is the same empty list
        // either way.
        if (preTurnTransitions.isEmpty()) {
            return Collections.emptyList();
        }
        List<WorkflowAction> actions = new ArrayList<>();
        // Every rule runs even after an earlier one yields an action, so one call can return
        // several actions, ordered as the rules were given to the constructor. An exception from a
        // rule propagates and no list is returned.
        for (PreTurnTransition t : preTurnTransitions) {
            t.evaluate(state, ctx).ifPresent(actions::add);
        }
        return Collections.unmodifiableList(actions);
    }

    @Override
    public List<WorkflowAction> evaluatePostToolResult(ConversationState state, ToolCall completedCall, String resultJson, AssistantContext ctx) {
        Objects.requireNonNull(state, "state");
        Objects.requireNonNull(completedCall, "completedCall");
        Objects.requireNonNull(resultJson, "resultJson");
        Objects.requireNonNull(ctx, "ctx");
        if (postToolTransitions.isEmpty()) {
            return Collections.emptyList();
        }
        List<WorkflowAction> actions = new ArrayList<>();
        // Each rule sees the same completed call and raw result JSON and decides for itself
        // whether it applies, for example by tool name.
        for (PostToolTransition t : postToolTransitions) {
            t.evaluate(state, completedCall, resultJson, ctx).ifPresent(actions::add);
        }
        return Collections.unmodifiableList(actions);
    }

    @Override
    public List<WorkflowAction> evaluateOnContinue(ConversationState state, AssistantContext ctx) {
        Objects.requireNonNull(state, "state");
        Objects.requireNonNull(ctx, "ctx");
        if (onContinueTransitions.isEmpty()) {
            return Collections.emptyList();
        }
        List<WorkflowAction> actions = new ArrayList<>();
        for (OnContinueTransition t : onContinueTransitions) {
            t.evaluate(state, ctx).ifPresent(actions::add);
        }
        return Collections.unmodifiableList(actions);
    }
}
