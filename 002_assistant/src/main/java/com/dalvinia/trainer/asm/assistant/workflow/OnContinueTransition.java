/*
 * Rule for the continue hook: returns at most one workflow action for the conversation and
 * context, or empty when it does not apply.
 */
package com.dalvinia.trainer.asm.assistant.workflow;

import com.dalvinia.trainer.asm.assistant.core.AssistantContext;
import com.dalvinia.trainer.asm.assistant.core.ConversationState;
import com.dalvinia.trainer.asm.assistant.core.WorkflowAction;

import java.util.Optional;

public interface OnContinueTransition {
    Optional<WorkflowAction> evaluate(ConversationState state, AssistantContext ctx);
}
