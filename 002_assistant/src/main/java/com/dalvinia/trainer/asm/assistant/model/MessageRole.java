package com.dalvinia.trainer.asm.assistant.model;

/**
 * Represents the role of a message in a conversation.
 */
public enum MessageRole {
    /**
     * Message from the user/human.
     */
    USER,
    
    /**
     * Message from the AI assistant.
     */
    ASSISTANT
}
