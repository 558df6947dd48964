/*
 * Rule run after a tool call returns: it sees the finished call and its raw result JSON and
 * returns at most one workflow action, or empty.
 */
package com.dalvinia.trainer.asm.assistant.workflow;

import com.dalvinia.trainer.asm.assistant.core.AssistantContext;
import com.dalvinia.trainer.asm.assistant.core.ConversationState;
import com.dalvinia.trainer.asm.assistant.core.ToolCall;
import com.dalvinia.trainer.asm.assistant.core.WorkflowAction;

import java.util.Optional;

public interface PostToolTransition {
    Optional<WorkflowAction> evaluate(ConversationState state, ToolCall completedCall, String resultJson, AssistantContext ctx);
}
