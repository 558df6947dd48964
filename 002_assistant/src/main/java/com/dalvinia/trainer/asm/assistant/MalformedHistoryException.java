package com.dalvinia.trainer.asm.assistant;

public class MalformedHistoryException extends RuntimeException {

    public enum Reason {
        ORPHAN_TOOL_USE,
        ORPHAN_TOOL_RESULT,
        FIRST_MESSAGE_NOT_USER,
        EMPTY_CONVERSATION,
        MIXED_ASSISTANT_CONTENT,
        PAIR_ID_MISMATCH
    }

    private final Reason reason;
    private final int messageIndex;

    public MalformedHistoryException(Reason reason, int messageIndex, String detail) {
        super(format(reason, messageIndex, detail));
        this.reason = reason;
        this.messageIndex = messageIndex;
    }

    public Reason getReason() {
        return reason;
    }

    public int getMessageIndex() {
        return messageIndex;
    }

    private static String format(Reason reason, int messageIndex, String detail) {
        StringBuilder sb = new StringBuilder("Malformed conversation history: ")
            .append(reason.name())
            .append(" at message[")
            .append(messageIndex)
            .append("]");
        if (detail != null && !detail.isEmpty()) {
            sb.append(" \u2014 ").append(detail);
        }
        return sb.toString();
    }
}
