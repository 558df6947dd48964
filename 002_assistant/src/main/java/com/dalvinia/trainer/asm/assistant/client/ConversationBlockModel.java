package com.dalvinia.trainer.asm.assistant.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.json.JSONObject;

/**
 * Provider-neutral conversation: an ordered list of messages, each with a
 * role and a list of content blocks (text, tool use, tool result, thinking).
 * Adapters translate it to and from their own wire format.
 */
public final class ConversationBlockModel {

    private ConversationBlockModel() {
    }

    /** Who wrote a message. Tool results travel in USER messages. */
    public enum Role {
        USER,
        ASSISTANT
    }

    /** The kind of a {@link Block}. */
    public enum BlockKind {
        TEXT,
        TOOL_USE,
        TOOL_RESULT,
        THINKING
    }

    /** One piece of message content. */
    public abstract static class Block {
        public abstract BlockKind getKind();
    }

    /** Plain text. */
    public static final class TextBlock extends Block {
        private final String text;

        public TextBlock(String text) {
            this.text = text == null ? "" : text;
        }

        public String getText() {
            return text;
        }

        @Override
        public BlockKind getKind() {
            return BlockKind.TEXT;
        }
    }

    /** A tool call made by the model: call id, tool name and input. */
    public static final class ToolUseBlock extends Block {
        private final String id;
        private final String name;
        private final JSONObject input;

        public ToolUseBlock(String id, String name, JSONObject input) {
            this.id = Objects.requireNonNull(id, "id");
            this.name = Objects.requireNonNull(name, "name");
            this.input = input == null ? new JSONObject() : input;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public JSONObject getInput() {
            return input;
        }

        @Override
        public BlockKind getKind() {
            return BlockKind.TOOL_USE;
        }
    }

    /** The result of a tool call, keyed by the id of its {@link ToolUseBlock}. */
    public static final class ToolResultBlock extends Block {
        private final String toolUseId;
        private final String content;

        public ToolResultBlock(String toolUseId, String content) {
            this.toolUseId = Objects.requireNonNull(toolUseId, "toolUseId");
            this.content = content == null ? "" : content;
        }

        public String getToolUseId() {
            return toolUseId;
        }

        public String getContent() {
            return content;
        }

        @Override
        public BlockKind getKind() {
            return BlockKind.TOOL_RESULT;
        }
    }

    /** The model's reasoning text. */
    public static final class ThinkingBlock extends Block {
        private final String text;

        public ThinkingBlock(String text) {
            this.text = text == null ? "" : text;
        }

        public String getText() {
            return text;
        }

        @Override
        public BlockKind getKind() {
            return BlockKind.THINKING;
        }
    }

    /** A message: role and blocks, in order. */
    public static final class Message {
        private final Role role;
        private final List<Block> blocks;

        public Message(Role role, List<Block> blocks) {
            this.role = Objects.requireNonNull(role, "role");
            this.blocks = blocks == null
                    ? Collections.<Block>emptyList()
                    : Collections.unmodifiableList(new ArrayList<Block>(blocks));
        }

        public Role getRole() {
            return role;
        }

        public List<Block> getBlocks() {
            return blocks;
        }
    }

    /** The messages of one conversation, in order. */
    public static final class Conversation {
        private final List<Message> messages;

        public Conversation(List<Message> messages) {
            this.messages = messages == null
                    ? Collections.<Message>emptyList()
                    : Collections.unmodifiableList(new ArrayList<Message>(messages));
        }

        public List<Message> getMessages() {
            return messages;
        }

        public int size() {
            return messages.size();
        }
    }
}
