/*
 * Runs one assistant turn by handing the user message to an injected legacy dispatcher and
 * wrapping its text, or its exception, in a TurnResult with timing from the injected clock.
 * Separately, three workflow hooks (before a turn, after a tool result, on continue) ask the
 * WorkflowEngine for actions, then emit one telemetry event per action before returning the list
 * unchanged. Each dependency is fixed at construction and must be non-null. Context and
 * conversation state are passed in on each call rather than kept here.
 */
package com.dalvinia.trainer.asm.assistant.core;

import com.dalvinia.trainer.asm.assistant.model.MessageRole;

import java.time.Clock;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

public final class AssistantRuntimeEnvironment {

    /**
     * Performs the actual turn and may throw any Exception, which executeTurn turns into an error
     * result.
     */
    @FunctionalInterface
    public interface LegacyTurnDispatcher {
        String dispatchLegacyTurn(
                String userMessage,
                String turnId,
                ProviderAdapter providerAdapter,
                ModelProfile modelProfile) throws Exception;
    }

    private final Clock clock;
    private final UuidGenerator uuidGenerator;
    private final WorkflowEngine workflowEngine;
    private final SystemContextRenderer contextRenderer;
    private final LegacyTurnDispatcher legacyDispatcher;

    public AssistantRuntimeEnvironment(
            Clock clock,
            UuidGenerator uuidGenerator,
            WorkflowEngine workflowEngine,
            SystemContextRenderer contextRenderer,
            LegacyTurnDispatcher legacyDispatcher) {
        this.clock = Objects.requireNonNull(clock, "clock");
        this.uuidGenerator = Objects.requireNonNull(uuidGenerator, "uuidGenerator");
        this.workflowEngine = Objects.requireNonNull(workflowEngine, "workflowEngine");
        this.contextRenderer = Objects.requireNonNull(contextRenderer, "contextRenderer");
        this.legacyDispatcher = Objects.requireNonNull(legacyDispatcher, "legacyDispatcher");
    }

    public TurnResult executeTurn(
            AssistantContext ctx,
            ConversationState state,
            String userMessage,
            ProviderAdapter providerAdapter,
            ModelProfile modelProfile) {
        Objects.requireNonNull(ctx, "ctx");
        Objects.requireNonNull(state, "state");
        Objects.requireNonNull(userMessage, "userMessage");
        long startMs = clock.millis();
        // The conversation id doubles as the turn id passed to the dispatcher.
        String turnId = state.conversationId();
        String finalText;
        // Any Exception, checked or runtime, becomes an ERROR result instead of propagating;
        // Errors still propagate.
        try {
            finalText = legacyDispatcher.dispatchLegacyTurn(userMessage, turnId, providerAdapter, modelProfile);
        } catch (RuntimeException re) {
            return errorResult(startMs, re);
        } catch (Exception e) {
            return errorResult(startMs, e);
        }

        // A null reply is treated as empty text, so a SUCCESS result always carries one message.
        if (finalText == null) {
            finalText = "";
        }
        long endMs = clock.millis();
        // The single assistant message is stamped with the end time and a freshly generated id.
        Message finalMessage = new Message(uuidGenerator.newId(), MessageRole.ASSISTANT, finalText, endMs);
        // Duration comes from the injected clock: a start of 1000 and an end of 1450 give 450 ms.
        // The other numeric fields are fixed values.
        TurnTelemetry telemetry = new TurnTelemetry(
                0,
                0,
                endMs - startMs,
                1,
                TurnTelemetry.TerminationReason.FINAL_TEXT);
        return new TurnResult(
                TurnResult.Outcome.SUCCESS,
                Collections.singletonList(finalMessage),
                Collections.emptyList(),
                Collections.emptyList(),
                telemetry,
                Optional.empty());
    }

    /**
     * provider, model and scenario are not null-checked and are used only for telemetry.
     */
    public List<WorkflowAction> runPreTurnTransitions(
            AssistantContext ctx,
            ConversationState state,
            String turnId,
            String provider,
            String model,
            String scenario) {
        Objects.requireNonNull(ctx, "ctx");
        Objects.requireNonNull(state, "state");
        Objects.requireNonNull(turnId, "turnId");
        List<WorkflowAction> actions = workflowEngine.evaluatePreTurn(state, ctx);
        return emitWorkflowTelemetryAndReturn(actions, turnId, provider, model, scenario);
    }

    public List<WorkflowAction> runPostToolTransitions(
            AssistantContext ctx,
            ConversationState state,
            ToolCall completedCall,
            String resultJson,
            String turnId,
            String provider,
            String model,
            String scenario) {
        Objects.requireNonNull(ctx, "ctx");
        Objects.requireNonNull(state, "state");
        Objects.requireNonNull(completedCall, "completedCall");
        Objects.requireNonNull(resultJson, "resultJson");
        Objects.requireNonNull(turnId, "turnId");
        List<WorkflowAction> actions =
                workflowEngine.evaluatePostToolResult(state, completedCall, resultJson, ctx);
        return emitWorkflowTelemetryAndReturn(actions, turnId, provider, model, scenario);
    }

    public List<WorkflowAction> runOnContinueTransitions(
            AssistantContext ctx,
            ConversationState state,
            String turnId,
            String provider,
            String model,
            String scenario) {
        Objects.requireNonNull(ctx, "ctx");
        Objects.requireNonNull(state, "state");
        Objects.requireNonNull(turnId, "turnId");
        List<WorkflowAction> actions = workflowEngine.evaluateOnContinue(state, ctx);
        return emitWorkflowTelemetryAndReturn(actions, turnId, provider, model, scenario);
    }

    /**
     * An empty list returns at once with no events. Otherwise each action emits
     * WORKFLOW_TRANSITION_FIRED carrying its transition name and concrete class name, so two
     * actions give two events, and the same list is returned.
     */
    private List<WorkflowAction> emitWorkflowTelemetryAndReturn(
            List<WorkflowAction> actions,
            String turnId,
            String provider,
            String model,
            String scenario) {
        if (actions.isEmpty()) {
            return actions;
        }
        for (WorkflowAction action : actions) {
            Map<String, Object> payload = new LinkedHashMap<>();
            payload.put("transitionId", action.originatingTransition().name());
            payload.put("actionVariant", action.getClass().getSimpleName());
            // Fully qualified because this package has its own TurnTelemetry class, which is used
            // for turn results.
            com.dalvinia.trainer.asm.assistant.telemetry.TurnTelemetry.emit(
                    com.dalvinia.trainer.asm.assistant.telemetry.TurnTelemetry.Event.WORKFLOW_TRANSITION_FIRED,
                    turnId, provider, model, scenario, payload);
        }
        return actions;
    }

    /**
     * An error result has no messages, carries the cause, and measures duration the same way as a
     * success.
     */
    private TurnResult errorResult(long startMs, Throwable cause) {
        long endMs = clock.millis();
        TurnTelemetry telemetry = new TurnTelemetry(
                0, 0, endMs - startMs, 1, TurnTelemetry.TerminationReason.ADAPTER_ERROR);
        return new TurnResult(
                TurnResult.Outcome.ERROR,
                Collections.emptyList(),
                Collections.emptyList(),
                Collections.emptyList(),
                telemetry,
                Optional.of(cause));
    }
}
