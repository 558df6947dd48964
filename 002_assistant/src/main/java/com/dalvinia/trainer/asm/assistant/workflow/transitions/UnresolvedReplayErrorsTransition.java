/*
 * Before each turn, asks a check supplied by the caller whether replay errors are unresolved. If
 * they are, it injects a fixed block of investigation instructions under the label Investigation
 * Required. Nothing is remembered between turns, so the block is injected on every turn for as
 * long as the check returns true.
 */
package com.dalvinia.trainer.asm.assistant.workflow.transitions;

import com.dalvinia.trainer.asm.assistant.core.AssistantContext;
import com.dalvinia.trainer.asm.assistant.core.ConversationState;
import com.dalvinia.trainer.asm.assistant.core.InjectStaticSystemContext;
import com.dalvinia.trainer.asm.assistant.core.TransitionId;
import com.dalvinia.trainer.asm.assistant.core.WorkflowAction;
import com.dalvinia.trainer.asm.assistant.workflow.PreTurnTransition;

import java.util.Objects;
import java.util.Optional;
import java.util.function.BooleanSupplier;

public final class UnresolvedReplayErrorsTransition implements PreTurnTransition {

    public static final String CONTEXT_LABEL = "Investigation Required";

    /**
     * Queried afresh on every evaluation; the transition keeps no copy of its answer.
     */
    private final BooleanSupplier hasUnresolvedErrorsSupplier;

    public UnresolvedReplayErrorsTransition(BooleanSupplier hasUnresolvedErrorsSupplier) {
        this.hasUnresolvedErrorsSupplier = Objects.requireNonNull(hasUnresolvedErrorsSupplier, "hasUnresolvedErrorsSupplier");
    }

    @Override
    public Optional<WorkflowAction> evaluate(ConversationState state, AssistantContext ctx) {
        Objects.requireNonNull(state, "state");
        Objects.requireNonNull(ctx, "ctx");
        if (!hasUnresolvedErrorsSupplier.getAsBoolean()) {
            return Optional.empty();
        }
        // Unlike the other injecting transitions, which pass a tool name and parameters, this one
        // passes the literal text below as the context body.
        WorkflowAction action = new InjectStaticSystemContext(
                CONTEXT_LABEL,
                GUARDRAIL_TEXT,
                TransitionId.UNRESOLVED_REPLAY_ERRORS_INVESTIGATION);
        return Optional.of(action);
    }

    /**
     * Markdown instructions passed verbatim as the injected context. The tool names and the
     * replayState.hasErrors field inside it are plain literals, and nothing in this code checks
     * them.
     */
    public static final String GUARDRAIL_TEXT =
        "**MANDATORY: investigate a failing transaction before concluding.**\n"
      + "\n"
      + "If `replayState.hasErrors` is true and you have not yet inspected a failing transaction in this conversation, your very next tool call MUST be `get_request_details(pageIndex, transactionIndex, compareWithReplay=true)` on a failing transaction. Follow with `get_response_content(pageIndex, transactionIndex, includeBody=true)` on the same transaction before drawing any conclusion about that error.\n"
      + "\n"
      + "Use `get_unconfigured_fields(pageIndex, transactionIndex)` and `find_value_origin(...)` for follow-on investigation after the initial recorded-vs-replayed comparison.\n"
      + "\n"
      + "Until at least one investigation tool has returned for a failing transaction, you must NOT:\n"
      + "\n"
      + "- list possible causes, speculate, or hypothesize\n"
      + "- recommend deleting transactions\n"
      + "- recommend accepting the 404 / setting expected status codes\n"
      + "- pattern-match on adjacent errors from earlier replays\n"
      + "- ask the user what to look at\n"
      + "\n"
      + "State what the recorded request was, what the replayed request was, what differs, and what configuration change closes the gap. Then call the configuration tool.\n";
}
