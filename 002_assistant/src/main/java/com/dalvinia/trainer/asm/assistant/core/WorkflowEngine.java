package com.dalvinia.trainer.asm.assistant.core;

import java.util.List;

/**
 * Produces workflow actions from the conversation state and assistant
 * context at three points of a turn:
 * <ul>
 *   <li>{@link #evaluatePreTurn(ConversationState, AssistantContext)}
 *       — at the start of a turn.</li>
 *   <li>{@link #evaluatePostToolResult(ConversationState, ToolCall, String, AssistantContext)}
 *       — after a tool call returns.</li>
 *   <li>{@link #evaluateOnContinue(ConversationState, AssistantContext)}
 *       — when a turn is continued.</li>
 * </ul>
 *
 * <p>Each method returns a {@link List} of actions, empty when there is
 * nothing to fire.
 */
public interface WorkflowEngine {

    /**
     * Evaluate at the start of a turn.
     */
    List<WorkflowAction> evaluatePreTurn(ConversationState state, AssistantContext context);

    /**
     * Evaluate after a tool call returns.
     *
     * @param state      conversation state at the time the tool returned.
     * @param toolCall   the model's call (name + canonical
     *                   parameters JSON + id).
     * @param toolOutput the tool's textual result.
     * @param context    assistant context.
     */
    List<WorkflowAction> evaluatePostToolResult(ConversationState state,
                                                ToolCall toolCall,
                                                String toolOutput,
                                                AssistantContext context);

    /**
     * Evaluate when a turn is continued.
     */
    List<WorkflowAction> evaluateOnContinue(ConversationState state, AssistantContext context);
}
