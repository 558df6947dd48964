/*
 * Workflow engine that never proposes anything: each of the three hooks returns an empty list at
 * once. Unlike the default engine it checks no arguments, so null inputs give an empty list
 * instead of an exception. Apart from that null handling, it behaves like the default engine built
 * with no rules.
 */
package com.dalvinia.trainer.asm.assistant.workflow;

import com.dalvinia.trainer.asm.assistant.core.AssistantContext;
import com.dalvinia.trainer.asm.assistant.core.ConversationState;
import com.dalvinia.trainer.asm.assistant.core.ToolCall;
import com.dalvinia.trainer.asm.assistant.core.WorkflowAction;
import com.dalvinia.trainer.asm.assistant.core.WorkflowEngine;

import java.util.Collections;
import java.util.List;

public final class NoopWorkflowEngine implements WorkflowEngine {
    @Override
    public List<WorkflowAction> evaluatePreTurn(ConversationState state, AssistantContext ctx) {
        return Collections.emptyList();
    }

    @Override
    public List<WorkflowAction> evaluatePostToolResult(ConversationState state, ToolCall completedCall, String resultJson, AssistantContext ctx) {
        return Collections.emptyList();
    }

    @Override
    public List<WorkflowAction> evaluateOnContinue(ConversationState state, AssistantContext ctx) {
        return Collections.emptyList();
    }
}
