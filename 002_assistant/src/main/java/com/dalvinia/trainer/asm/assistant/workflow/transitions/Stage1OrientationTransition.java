/*
 * Before a turn, injects the workflow state once per context when the conversation holds its first
 * message. The action names get_workflow_state with empty JSON parameters under the label Workflow
 * State.
 */
package com.dalvinia.trainer.asm.assistant.workflow.transitions;

import com.dalvinia.trainer.asm.assistant.core.AssistantContext;
import com.dalvinia.trainer.asm.assistant.core.ConversationState;
import com.dalvinia.trainer.asm.assistant.core.InjectSystemContext;
import com.dalvinia.trainer.asm.assistant.core.TransitionId;
import com.dalvinia.trainer.asm.assistant.core.WorkflowAction;
import com.dalvinia.trainer.asm.assistant.workflow.PreTurnTransition;

import java.util.Objects;
import java.util.Optional;

public final class Stage1OrientationTransition implements PreTurnTransition {

    @Override
    public Optional<WorkflowAction> evaluate(ConversationState state, AssistantContext ctx) {
        Objects.requireNonNull(state, "state");
        Objects.requireNonNull(ctx, "ctx");
        if (ctx.orientationPerformed()) {
            return Optional.empty();
        }
        if (!isFirstUserMessageOfConversation(state)) {
            return Optional.empty();
        }
        // The flag is set only when the action is produced, so later turns on the same context
        // skip orientation.
        ctx.setOrientationPerformed(true);
        WorkflowAction action = new InjectSystemContext(
                "Workflow State",
                "get_workflow_state",
                "{}",
                TransitionId.STAGE1_ORIENTATION);
        return Optional.of(action);
    }

    private static boolean isFirstUserMessageOfConversation(ConversationState state) {
        // Counts all messages whatever their role, so the test holds only when the list has
        // exactly one entry.
        if (state.messages().size() == 1) {
            return true;
        }
        return false;
    }
}
