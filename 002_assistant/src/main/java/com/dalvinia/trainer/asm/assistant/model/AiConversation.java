package com.dalvinia.trainer.asm.assistant.model;

import com.dalvinia.trainer.asm.assistant.client.ConversationBlockModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an AI conversation associated with a test case.
 */
public class AiConversation {

    /**
     * When an append pushes the count past this limit, truncateIfNeeded trims the history back
     * toward it.
     */
    private static final int MAX_MESSAGES = 150; // ~75 turns (user + assistant pairs)

    private final String conversationId;
    private final String testCaseId;
    private final List<Message> messages;
    private final PrivacySettings privacySettings;
    private final List<String> detectionRulesGenerated;

    /**
     * Creates a new AI conversation with default privacy settings
     *
     * @param testCaseId The test case ID this conversation is associated with
     */
    public AiConversation(String testCaseId) {
        this(testCaseId, new PrivacySettings());
    }

    /**
     * Creates a new AI conversation
     *
     * @param testCaseId The test case ID this conversation is associated with
     * @param privacySettings The privacy settings for this conversation
     */
    public AiConversation(String testCaseId, PrivacySettings privacySettings) {
        if (testCaseId == null || testCaseId.trim().isEmpty()) {
            throw new IllegalArgumentException("Test case ID cannot be null or empty");
        }
        if (privacySettings == null) {
            throw new IllegalArgumentException("Privacy settings cannot be null");
        }

        // The ID is random for each instance, so two conversations for the same test case never
        // share one.
        this.conversationId = UUID.randomUUID().toString();
        this.testCaseId = testCaseId;
        this.messages = new ArrayList<>();
        this.privacySettings = privacySettings;
        this.detectionRulesGenerated = new ArrayList<>();
    }

    /**
     * Gets the unique conversation ID
     *
     * @return The conversation ID
     */
    public String getConversationId() {
        return conversationId;
    }

    /**
     * Gets the test case ID this conversation is for
     *
     * @return The test case ID
     */
    public String getTestCaseId() {
        return testCaseId;
    }

    /**
     * Gets the list of messages in this conversation
     *
     * @return Unmodifiable list of messages
     */
    public List<Message> getMessages() {
        // This is a read-only live view: later appends and truncation show through it, but callers
        // cannot change the list.
        return Collections.unmodifiableList(messages);
    }

    /**
     * Gets the privacy settings for this conversation
     *
     * @return The privacy settings
     */
    public PrivacySettings getPrivacySettings() {
        return privacySettings;
    }

    /**
     * Gets the list of detection rules that have been generated for this conversation
     *
     * @return Unmodifiable list of rule names
     */
    public List<String> getDetectionRulesGenerated() {
        return Collections.unmodifiableList(detectionRulesGenerated);
    }

    /**
     * Adds a user message to the conversation
     *
     * @param content The message content
     * @return The created message
     */
    public Message addUserMessage(String content) {
        if (content == null || content.trim().isEmpty()) {
            throw new IllegalArgumentException("Message content cannot be null or empty");
        }

        Message message = new Message(MessageRole.USER, content);
        messages.add(message);
        // Truncation runs after every append. Because the loop never touches the last two
        // messages, the message just added is never removed.
        truncateIfNeeded();
        return message;
    }

    /**
     * Adds an assistant message to the conversation
     *
     * @param content The message content
     * @return The created message
     */
    public Message addAssistantMessage(String content) {
        if (content == null || content.trim().isEmpty()) {
            throw new IllegalArgumentException("Message content cannot be null or empty");
        }

        Message message = new Message(MessageRole.ASSISTANT, content);
        messages.add(message);
        truncateIfNeeded();
        return message;
    }

    /**
     * Adds an assistant message with tool calls to the conversation
     *
     * @param content The message content
     * @param toolCalls The tool calls made in this message
     * @return The created message
     */
    public Message addAssistantMessage(String content, List<String> toolCalls) {
        if (content == null || content.trim().isEmpty()) {
            throw new IllegalArgumentException("Message content cannot be null or empty");
        }

        Message message = new Message(MessageRole.ASSISTANT, content, toolCalls);
        messages.add(message);
        truncateIfNeeded();
        return message;
    }

    /**
     * Records that a detection rule was generated for this conversation
     *
     * @param ruleName The name of the generated rule
     */
    public void recordDetectionRuleGenerated(String ruleName) {
        if (ruleName == null || ruleName.trim().isEmpty()) {
            throw new IllegalArgumentException("Rule name cannot be null or empty");
        }

        // Duplicates are ignored by exact, case-sensitive match, so the list keeps first-insertion
        // order.
        if (!detectionRulesGenerated.contains(ruleName)) {
            detectionRulesGenerated.add(ruleName);
        }
    }

    /**
     * Gets the total number of messages in this conversation
     *
     * @return The message count
     */
    public int getMessageCount() {
        return messages.size();
    }

    /**
     * Checks if the conversation ends with a user message
     *
     * @return true if the last message is from the user
     */
    public boolean endsWithUserMessage() {
        return !messages.isEmpty() &&
               messages.get(messages.size() - 1).getRole() == MessageRole.USER;
    }

    /**
     * Gets the number of detection rules generated in this conversation
     *
     * @return The count of generated rules
     */
    public int getDetectionRulesCount() {
        return detectionRulesGenerated.size();
    }

    /**
     * Clears all messages from this conversation
     */
    public void clearMessages() {
        // Only messages are cleared; the conversation ID and the recorded detection rules stay as
        // they are.
        messages.clear();
    }

    /**
     * Removes the last message from the conversation
     *
     * @return true if a message was removed, false if the conversation was empty
     */
    public boolean removeLastMessage() {
        if (messages.isEmpty()) {
            return false;
        }
        messages.remove(messages.size() - 1);
        return true;
    }

    /**
     * Truncates conversation history if it exceeds the maximum message limit.
     * Preserves the first 2 messages (initial context) and removes the oldest
     * messages after them, keeping tool_use/tool_result pairs together.
     */
    private void truncateIfNeeded() {
        // Example: 151 messages gives toRemove = 1; 150 or fewer returns with no change.
        if (messages.size() <= MAX_MESSAGES) {
            return;
        }

        // Indices 0 and 1 are never removed, because removal starts at index 2.
        int keepFirst = 2; // Keep the initial context messages
        int startRemoveIndex = keepFirst;

        int toRemove = messages.size() - MAX_MESSAGES;
        int removed = 0;

        // The loop stops when enough have been removed, when the size is back at MAX_MESSAGES, or
        // when the scan reaches the last two messages. Messages it skips are kept, so the size can
        // stay above the limit.
        while (removed < toRemove && messages.size() > MAX_MESSAGES && startRemoveIndex < messages.size() - 2) {
            Message msg = messages.get(startRemoveIndex);
            String content = msg.getContent();

            // Check if this is a tool_use message (assistant message with tool calls)
            if (msg.getRole() == MessageRole.ASSISTANT && isToolUseMessage(content)) {
                // Check if next message is the tool_result
                if (startRemoveIndex + 1 < messages.size()) {
                    Message nextMsg = messages.get(startRemoveIndex + 1);
                    if (nextMsg.getRole() == MessageRole.USER && isToolResultMessage(nextMsg.getContent())) {
                        // Remove both tool_use and tool_result together
                        messages.remove(startRemoveIndex); // Remove tool_use
                        messages.remove(startRemoveIndex); // Remove tool_result (now at same index)
                        // A pair removal can overshoot. For example, 151 messages with toRemove =
                        // 1 removes two and leaves 149.
                        removed += 2;
                        continue;
                    }
                }
                // If tool_use doesn't have a paired tool_result, skip it to avoid breaking conversation
                startRemoveIndex++;
                continue;
            }

            // Don't remove orphaned tool_result messages
            if (msg.getRole() == MessageRole.USER && isToolResultMessage(content)) {
                // Skip - this shouldn't happen if conversation is well-formed
                startRemoveIndex++;
                continue;
            }

            // Remove regular messages (text-only user or assistant messages)
            messages.remove(startRemoveIndex);
            removed++;
        }

        // This is printed every time the limit was exceeded, even if every candidate was skipped
        // and removed is 0.
        System.out.println("AiConversation: Truncated conversation history - removed " + removed + " messages (keeping " + messages.size() + " messages)");
    }

    /**
     * Checks if a message content represents a tool_use message
     */
    private boolean isToolUseMessage(String content) {
        // Tool use messages in Anthropic format are JSON arrays starting with [
        // and containing "type":"tool_use"
        return content != null && content.startsWith("[") && content.contains("\"type\":\"tool_use\"");
    }

    /**
     * Checks if a message content represents a tool_result message
     */
    private boolean isToolResultMessage(String content) {
        // Tool result messages in Anthropic format are JSON arrays starting with [
        // or JSON objects starting with {, containing "type":"tool_result"
        return content != null && content.startsWith("[") && content.contains("\"type\":\"tool_result\"") ||
            content.startsWith("{") && content.contains("\"type\":\"tool_result\"");
    }

    /**
     * Renders this conversation as a provider-neutral
     * {@link ConversationBlockModel.Conversation}.
     *
     * <p>A message whose stored content is empty produces a
     * {@link ConversationBlockModel.Message} with an empty blocks list
     * (rather than being dropped). Conversation order is preserved.</p>
     *
     * <p>Malformed stored content (e.g. legacy plaintext, partial JSON)
     * preserves as a single {@link ConversationBlockModel.TextBlock}
     * carrying the raw content.</p>
     */
    public ConversationBlockModel.Conversation asBlockModel() throws JSONException {
        List<ConversationBlockModel.Message> result = new ArrayList<>(messages.size());
        for (Message msg : messages) {
            // Only USER maps to USER; every other role becomes ASSISTANT.
            ConversationBlockModel.Role role = msg.getRole() == MessageRole.USER
                ? ConversationBlockModel.Role.USER
                : ConversationBlockModel.Role.ASSISTANT;
            List<ConversationBlockModel.Block> blocks = parseContentToBlocks(msg.getContent());
            result.add(new ConversationBlockModel.Message(role, blocks));
        }
        return new ConversationBlockModel.Conversation(result);
    }

    /**
     * Replaces the target conversation's message list from a block model.
     * Content is serialized back to the storage representation used by
     * {@link Message#getContent()}.
     *
     * <p>Mapping rules:</p>
     * <ul>
     *   <li>Single non-blank text block message: serialize as plain text.</li>
     *   <li>Any other block message: serialize as Anthropic-style JSON array.</li>
     *   <li>Empty-blocks message: serialize as {@code "[]"}.</li>
     * </ul>
     *
     * @param target  receiver
     * @param source  the model
     * @throws IllegalArgumentException if either argument is null
     */
    public static void applyBlockModel(
        AiConversation target,
        ConversationBlockModel.Conversation source) throws JSONException {
        if (target == null) {
            throw new IllegalArgumentException("target must be non-null");
        }
        if (source == null) {
            throw new IllegalArgumentException("source must be non-null");
        }
        // The new list is built in full before target is touched, so a JSONException during
        // serialization leaves target's messages unchanged.
        List<Message> rebuilt = new ArrayList<>(source.getMessages().size());
        for (ConversationBlockModel.Message msg : source.getMessages()) {
            String content = serializeBlocksToContent(msg.getBlocks());
            // Messages here are built directly, not through the add methods, so their non-blank
            // check does not apply; this keeps stored content non-blank anyway.
            if (content == null || content.trim().isEmpty()) {
                content = "[]";
            }
            MessageRole role = msg.getRole() == ConversationBlockModel.Role.USER
                ? MessageRole.USER
                : MessageRole.ASSISTANT;
            rebuilt.add(new Message(role, content));
        }
        // Only the message list is replaced. The ID, privacy settings and recorded rules are kept,
        // and no truncation runs here, so the size may exceed MAX_MESSAGES until the next append.
        target.messages.clear();
        target.messages.addAll(rebuilt);
    }

    /**
     * Parses a Message.content string into a list of blocks. Content
     * shapes accepted:
     *   plain text:      "hello"             -> [TextBlock("hello")]
     *   Anthropic array: [{type:"text",...}, {type:"tool_use",...}]
     *   single JSON obj: {type:"tool_use",...} -> [ToolUseBlock(...)]
     *   empty / null message -> Collections.emptyList()
     * Malformed JSON (anything starting with '[' or '{' that fails to
     * parse): preserved as a TextBlock carrying the raw content. Never
     * drops the content silently.
     */
    private static List<ConversationBlockModel.Block> parseContentToBlocks(String content)
        throws JSONException {
        // Only null or "" gives no blocks. Whitespace-only content does not start with a bracket
        // after trimming, so it becomes a TextBlock holding the whitespace.
        if (content == null || content.isEmpty()) {
            return Collections.emptyList();
        }
        String trimmed = content.trim();
        if (!trimmed.startsWith("[") && !trimmed.startsWith("{")) {
            // Plain text message.
            List<ConversationBlockModel.Block> single = new ArrayList<>(1);
            // The untrimmed original is kept, so leading and trailing whitespace survive.
            single.add(new ConversationBlockModel.TextBlock(content));
            return single;
        }
        // JSON content path. Attempt to parse; on failure, preserve raw
        // as a single TextBlock so no content is silently dropped.
        try {
            if (trimmed.startsWith("[")) {
                // "[]", which applyBlockModel writes for empty messages, parses to an empty block
                // list, so empty messages round-trip.
                JSONArray arr = new JSONArray(trimmed);
                List<ConversationBlockModel.Block> blocks = new ArrayList<>(arr.length());
                for (int i = 0; i < arr.length(); i++) {
                    // Elements that are not objects or strings, such as numbers or nested arrays,
                    // become a TextBlock of their string form.
                    Object item = arr.opt(i);
                    if (item instanceof JSONObject) {
                        blocks.add(blockFromJsonPreserving((JSONObject) item));
                    } else if (item instanceof String) {
                        blocks.add(new ConversationBlockModel.TextBlock((String) item));
                    } else if (item != null) {
                        blocks.add(new ConversationBlockModel.TextBlock(item.toString()));
                    }
                }
                return blocks;
            }
            // Single JSON object.
            JSONObject obj = new JSONObject(trimmed);
            List<ConversationBlockModel.Block> single = new ArrayList<>(1);
            single.add(blockFromJsonPreserving(obj));
            return single;
        } catch (JSONException e) {
            // Malformed JSON inside content: preserve raw string as text
            // rather than silently losing data.
            List<ConversationBlockModel.Block> single = new ArrayList<>(1);
            // Falls back to the untrimmed original, matching the plain-text path.
            single.add(new ConversationBlockModel.TextBlock(content));
            return single;
        }
    }

    /**
     * Typed dispatch over Anthropic-style block JSON. Malformed blocks
     * for typed variants (missing required fields) preserve the full
     * JSON as a TextBlock rather than dropping. Unknown type values
     * preserve the JSON as TextBlock with a stderr WARN.
     */
    private static ConversationBlockModel.Block blockFromJsonPreserving(JSONObject obj) {
        // A missing type reads as "", which falls through to the unknown-type branch.
        String type = obj.optString("type", "");
        if ("text".equals(type)) {
            // A text block without a "text" field becomes an empty TextBlock rather than an error.
            return new ConversationBlockModel.TextBlock(obj.optString("text", ""));
        }
        if ("tool_use".equals(type)) {
            String id = obj.optString("id", "");
            String name = obj.optString("name", "");
            if (id.isEmpty() || name.isEmpty()) {
                System.err.println("AiConversation.parse: malformed tool_use "
                    + "(missing id or name) preserved as TextBlock: " + obj);
                return new ConversationBlockModel.TextBlock(obj.toString());
            }
            // A missing or non-object "input" becomes an empty object, so ToolUseBlock always gets
            // an input.
            JSONObject input = obj.optJSONObject("input");
            return new ConversationBlockModel.ToolUseBlock(
                id, name, input == null ? new JSONObject() : input);
        }
        if ("tool_result".equals(type)) {
            String id = obj.optString("tool_use_id", "");
            if (id.isEmpty()) {
                System.err.println("AiConversation.parse: malformed tool_result "
                    + "(missing tool_use_id) preserved as TextBlock: " + obj);
                return new ConversationBlockModel.TextBlock(obj.toString());
            }
            Object c = obj.opt("content");
            // Non-string content, such as an array of nested blocks, is kept as its JSON text.
            String contentStr = c == null ? "" : c.toString();
            return new ConversationBlockModel.ToolResultBlock(id, contentStr);
        }
        if ("thinking".equals(type)) {
            // Reads "thinking" first and falls back to "text". blockToJson writes only "thinking",
            // so a block read through "text" is saved back under "thinking".
            return new ConversationBlockModel.ThinkingBlock(obj.optString("thinking", obj.optString("text", "")));
        }
        // Unknown type: preserve entire JSON as TextBlock with WARN.
        System.err.println("AiConversation.parse: unknown block type '" + type
            + "' preserved as TextBlock: " + obj);
        return new ConversationBlockModel.TextBlock(obj.toString());
    }

    /**
     * Serializes a blocks list to a Message.content string. Mapping:
     *   empty list                  -> "[]"
     *   single non-blank TextBlock  -> plain text content (avoids forcing JSON wrapper for plain text)
     *   any other shape             -> Anthropic-style JSON array
     */
    private static String serializeBlocksToContent(List<ConversationBlockModel.Block> blocks)
        throws JSONException {
        if (blocks == null || blocks.isEmpty()) {
            return "[]";
        }
        // A single blank TextBlock does not take the plain-text path. For example, " " is written
        // as [{"type":"text","text":" "}], so stored content never becomes blank.
        if (blocks.size() == 1
            && blocks.get(0).getKind() == ConversationBlockModel.BlockKind.TEXT) {
            String text = ((ConversationBlockModel.TextBlock) blocks.get(0)).getText();
            // Text that itself begins with '[' or '{' is read back through the JSON path of
            // parseContentToBlocks, not as plain text.
            if (text != null && !text.trim().isEmpty()) {
                // Plain-text single-text-block is written back as plain text,
                // not as a JSON array, so single-text round-trips preserve a
                // human-readable storage representation.
                return text;
            }
        }
        JSONArray arr = new JSONArray();
        for (ConversationBlockModel.Block b : blocks) {
            arr.put(blockToJson(b));
        }
        return arr.toString();
    }

    private static JSONObject blockToJson(ConversationBlockModel.Block b) throws JSONException {
        JSONObject j = new JSONObject();
        switch (b.getKind()) {
            case TEXT:
                j.put("type", "text");
                j.put("text", ((ConversationBlockModel.TextBlock) b).getText());
                break;
            case TOOL_USE: {
                ConversationBlockModel.ToolUseBlock t = (ConversationBlockModel.ToolUseBlock) b;
                j.put("type", "tool_use");
                j.put("id", t.getId());
                j.put("name", t.getName());
                j.put("input", t.getInput());
                break;
            }
            case TOOL_RESULT: {
                ConversationBlockModel.ToolResultBlock t = (ConversationBlockModel.ToolResultBlock) b;
                j.put("type", "tool_result");
                j.put("tool_use_id", t.getToolUseId());
                j.put("content", t.getContent());
                break;
            }
            case THINKING:
                j.put("type", "thinking");
                j.put("thinking", ((ConversationBlockModel.ThinkingBlock) b).getText());
                break;
            default:
                // Only reached by a BlockKind with no case above; each new kind needs a case here
                // or serialization throws.
                throw new IllegalStateException("Unknown block kind: " + b.getKind());
        }
        return j;
    }

    @Override
    public String toString() {
        // Prints counts only; message content never appears in the output.
        return "AiConversation{" +
               "conversationId='" + conversationId + '\'' +
               ", testCaseId='" + testCaseId + '\'' +
               ", messageCount=" + messages.size() +
               ", rulesGenerated=" + detectionRulesGenerated.size() +
               '}';
    }
}
