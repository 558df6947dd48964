package com.dalvinia.trainer.asm.assistant.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Represents a conversation message in the test assistant chat.
 */
public class Message {
    
    private final MessageRole role;
    private final String content;
    private final List<String> toolCalls;
    private final long timestamp;
    
    /**
     * Creates a new message.
     * 
     * @param role the message role
     * @param content the message content
     */
    public Message(MessageRole role, String content) {
        this(role, content, null);
    }
    
    /**
     * Creates a new message with tool calls.
     * 
     * @param role the message role
     * @param content the message content
     * @param toolCalls list of tool calls (can be null)
     */
    public Message(MessageRole role, String content, List<String> toolCalls) {
        if (role == null) {
            throw new IllegalArgumentException("Message role cannot be null");
        }
        // Whitespace-only content is rejected the same way as null or empty content.
        if (content == null || content.trim().isEmpty()) {
            throw new IllegalArgumentException("Message content cannot be null or empty");
        }
        
        this.role = role;
        this.content = content;
        // The list is copied, so later changes to the caller's list do not reach this message. A
        // null list becomes an empty one.
        this.toolCalls = toolCalls != null ? new ArrayList<>(toolCalls) : new ArrayList<>();
        this.timestamp = System.currentTimeMillis();
    }
    
    public MessageRole getRole() {
        return role;
    }
    
    public String getContent() {
        return content;
    }
    
    public List<String> getToolCalls() {
        // Callers get a read-only view, so the copy cannot be changed through this getter.
        return Collections.unmodifiableList(toolCalls);
    }
    
    public long getTimestamp() {
        return timestamp;
    }
    
    public boolean hasToolCalls() {
        return !toolCalls.isEmpty();
    }
    
    public int getToolCallCount() {
        return toolCalls.size();
    }
    
    @Override
    public String toString() {
        // Content longer than 50 characters is cut to 50 and followed by "...".
        return "Message{" +
                "role=" + role +
                ", content='" + (content.length() > 50 ? content.substring(0, 50) + "..." : content) + '\'' +
                ", toolCalls=" + toolCalls.size() +
                ", timestamp=" + timestamp +
                '}';
    }
}
