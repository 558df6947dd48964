/*
 * Converts an internal block-based conversation into a core ConversationState, turns a JSON tool
 * list into ToolSchema records, and renders a state back to indented JSON for dumps.
 * toConversationState first merges adjacent user messages. It then encodes user content as plain
 * text or a JSON block array, and splits assistant content into joined text plus tool calls whose
 * inputs are rebuilt key by key through a sorted map. Reasoning payloads are attached by counting
 * assistant messages in order. All methods are static and keep no state between calls.
 */
package com.dalvinia.trainer.asm.assistant.core;

import com.dalvinia.trainer.asm.assistant.client.ConversationBlockModel;
import com.dalvinia.trainer.asm.assistant.model.MessageRole;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AdapterBridge {

    private AdapterBridge() {
    }

    /**
     * The reasoning map is keyed by an assistant message's zero-based position among assistant
     * messages after merging, not by overall index. For roles [U, A, U, U, A] the merged list is
     * [U, A, U, A], the assistants get ordinals 0 and 1, and their ids start "m-1-" and "m-3-". A
     * null map attaches no reasoning.
     */
    public static ConversationState toConversationState(
            ConversationBlockModel.Conversation internal,
            String conversationId,
            Map<Integer, List<String>> reasoningByAssistantOrdinal) {

        if (internal == null) {
            throw new IllegalArgumentException("internal must be non-null");
        }
        if (conversationId == null || conversationId.isEmpty()) {
            throw new IllegalArgumentException("conversationId must be non-empty");
        }

        List<Message> messages = new ArrayList<>();
        List<ReasoningItem> reasoningItems = new ArrayList<>();

        int assistantOrdinal = 0;
        // Every message built in this call shares this one timestamp.
        long now = System.currentTimeMillis();
        for (ConversationBlockModel.Message m : coalesceConsecutiveSameRole(internal.getMessages())) {
            // The index comes from the output list, so ids follow merged positions rather than
            // input positions.
            String messageId = newMessageId(messages.size());

            // Any role other than USER maps to ASSISTANT.
            MessageRole role = (m.getRole() == ConversationBlockModel.Role.USER)
                    ? MessageRole.USER
                    : MessageRole.ASSISTANT;

            if (role == MessageRole.USER) {
                String content = encodeUserContent(m);
                messages.add(new Message(messageId, role, content, now));
            } else {
                String text = extractAssistantText(m);
                List<ToolCall> toolCalls = extractAssistantToolCalls(m);
                messages.add(new Message(messageId, role, text, toolCalls, now));

                if (reasoningByAssistantOrdinal != null) {
                    List<String> rawPayloads = reasoningByAssistantOrdinal.get(assistantOrdinal);
                    if (rawPayloads != null) {
                        for (String payload : rawPayloads) {
                            // Null or empty payloads are dropped, so a list holding only such
                            // entries yields no ReasoningItem for that message.
                            if (payload == null || payload.isEmpty()) {
                                continue;
                            }
                            reasoningItems.add(new ReasoningItem(messageId, payload));
                        }
                    }
                }
                // The ordinal advances for every assistant message, including those without a map
                // entry, so later lookups stay aligned.
                assistantOrdinal++;
            }
        }

        return new ConversationState(
                messages,
                Collections.emptyList(),
                reasoningItems,
                conversationId);
    }

    /**
     * Only consecutive USER messages are merged; adjacent assistant messages stay separate. A
     * merge builds a new message whose blocks are the earlier blocks followed by the later ones,
     * so three user messages in a row become one message holding all their blocks in order.
     */
    private static List<ConversationBlockModel.Message> coalesceConsecutiveSameRole(
            List<ConversationBlockModel.Message> in) {
        List<ConversationBlockModel.Message> out = new ArrayList<>();
        for (ConversationBlockModel.Message m : in) {
            if (!out.isEmpty() && m.getRole() == ConversationBlockModel.Role.USER
                    && out.get(out.size() - 1).getRole() == m.getRole()) {
                ConversationBlockModel.Message prev = out.remove(out.size() - 1);
                List<ConversationBlockModel.Block> merged = new ArrayList<>(prev.getBlocks());
                merged.addAll(m.getBlocks());
                out.add(new ConversationBlockModel.Message(prev.getRole(), merged));
            } else {
                out.add(m);
            }
        }
        return out;
    }

    /**
     * A null or empty array gives an immutable empty list. Entries that are not objects, or that
     * lack a non-empty "name", are skipped. A missing or non-object "input_schema" becomes "{}",
     * and a missing description becomes "".
     */
    public static List<ToolSchema> toToolSchemaList(JSONArray toolsArray) {
        if (toolsArray == null || toolsArray.length() == 0) {
            return Collections.emptyList();
        }
        List<ToolSchema> result = new ArrayList<>(toolsArray.length());
        for (int i = 0; i < toolsArray.length(); i++) {
            JSONObject t = toolsArray.optJSONObject(i);
            if (t == null) {
                continue;
            }
            String name = t.optString("name", "");
            if (name.isEmpty()) {
                continue;
            }
            String description = t.optString("description", "");
            JSONObject schema = t.optJSONObject("input_schema");
            String schemaJson = (schema == null) ? "{}" : schema.toString();
            result.add(new ToolSchema(name, description, schemaJson));
        }
        return result;
    }

    /**
     * With no reasoning items the result is a bare JSON array of messages; with at least one it is
     * an object holding "messages" and "reasoningItems". A null state gives "[]". Reasoning
     * entries record only the payload's String length under "payloadBytes", never the payload
     * text.
     */
    public static String formatTranscriptDump(ConversationState state, List<ToolSchema> tools) {
        try {
            JSONArray messagesJson = new JSONArray();
            if (state != null) {
                for (Message m : state.messages()) {
                    JSONObject mo = new JSONObject();
                    mo.put("role", m.role().name().toLowerCase());
                    mo.put("content", m.content());
                    if (m.hasToolCalls()) {
                        JSONArray tcArr = new JSONArray();
                        for (ToolCall tc : m.toolCalls()) {
                            JSONObject tco = new JSONObject();
                            tco.put("type", "tool_use");
                            tco.put("id", tc.id());
                            tco.put("name", tc.name());
                            // The canonical parameters are re-parsed so they nest as a JSON
                            // object; if they do not parse as an object, the raw string is stored
                            // instead.
                            try {
                                tco.put("input", new JSONObject(tc.parametersCanonicalJson()));
                            } catch (JSONException e) {
                                tco.put("input", tc.parametersCanonicalJson());
                            }
                            tcArr.put(tco);
                        }
                        mo.put("tool_uses", tcArr);
                    }
                    messagesJson.put(mo);
                }
                if (!state.reasoningItems().isEmpty()) {
                    JSONArray ri = new JSONArray();
                    for (ReasoningItem item : state.reasoningItems()) {
                        JSONObject riObj = new JSONObject();
                        riObj.put("assistantMessageId", item.assistantMessageId());
                        riObj.put("payloadBytes", item.payload() == null ? 0 : item.payload().length());
                        ri.put(riObj);
                    }
                    JSONObject wrapper = new JSONObject();
                    wrapper.put("messages", messagesJson);
                    wrapper.put("reasoningItems", ri);
                    return wrapper.toString(2);
                }
            }
            return messagesJson.toString(2);
        } catch (JSONException je) {
            return "[transcript-dump failed: " + je.getMessage() + "]";
        }
    }


    /**
     * The index prefix orders ids by position, and the random UUID keeps them distinct across
     * calls; the third message, for example, gets "m-2-" followed by a UUID.
     */
    private static String newMessageId(int messageIndex) {
        return "m-" + messageIndex + "-" + UUID.randomUUID();
    }

    /**
     * A lone text block passes through as plain text. Anything else, including zero blocks (which
     * gives "[]"), becomes a JSON array string of text and tool_result objects, such as
     * [{"type":"text",...},{"type":"tool_result","tool_use_id":...,"content":...}]. Blocks of any
     * other type are left out.
     */
    private static String encodeUserContent(ConversationBlockModel.Message m) {
        List<ConversationBlockModel.Block> blocks = m.getBlocks();
        if (blocks.size() == 1
                && blocks.get(0) instanceof ConversationBlockModel.TextBlock) {
            return ((ConversationBlockModel.TextBlock) blocks.get(0)).getText();
        }
        JSONArray arr = new JSONArray();
        try {
            for (ConversationBlockModel.Block b : blocks) {
                if (b instanceof ConversationBlockModel.TextBlock) {
                    JSONObject obj = new JSONObject();
                    obj.put("type", "text");
                    obj.put("text", ((ConversationBlockModel.TextBlock) b).getText());
                    arr.put(obj);
                } else if (b instanceof ConversationBlockModel.ToolResultBlock) {
                    ConversationBlockModel.ToolResultBlock tr = (ConversationBlockModel.ToolResultBlock) b;
                    JSONObject obj = new JSONObject();
                    obj.put("type", "tool_result");
                    obj.put("tool_use_id", tr.getToolUseId());
                    obj.put("content", tr.getContent());
                    arr.put(obj);
                }
            }
        } catch (JSONException e) {
            StringBuilder sb = new StringBuilder();
            for (ConversationBlockModel.Block b : blocks) {
                if (b instanceof ConversationBlockModel.TextBlock) {
                    if (sb.length() > 0) {
                        sb.append('\n');
                    }
                    sb.append(((ConversationBlockModel.TextBlock) b).getText());
                }
            }
            return sb.toString();
        }
        return arr.toString();
    }

    /**
     * Joins text blocks with single newlines and ignores all other blocks; a message with no text
     * blocks gives "".
     */
    private static String extractAssistantText(ConversationBlockModel.Message m) {
        StringBuilder sb = new StringBuilder();
        for (ConversationBlockModel.Block b : m.getBlocks()) {
            if (b instanceof ConversationBlockModel.TextBlock) {
                if (sb.length() > 0) {
                    sb.append('\n');
                }
                sb.append(((ConversationBlockModel.TextBlock) b).getText());
            }
        }
        return sb.toString();
    }

    /**
     * Collects tool-use blocks in message order; ToolCall takes the name, the canonical input and
     * the id, in that order.
     */
    private static List<ToolCall> extractAssistantToolCalls(ConversationBlockModel.Message m) {
        List<ToolCall> toolCalls = new ArrayList<>();
        for (ConversationBlockModel.Block b : m.getBlocks()) {
            if (b instanceof ConversationBlockModel.ToolUseBlock) {
                ConversationBlockModel.ToolUseBlock tub = (ConversationBlockModel.ToolUseBlock) b;
                toolCalls.add(new ToolCall(
                        tub.getName(),
                        canonicalize(tub.getInput()),
                        tub.getId()));
            }
        }
        return toolCalls;
    }

    /**
     * Null or empty input becomes "{}", so every tool call carries an object string.
     */
    private static String canonicalize(JSONObject input) {
        if (input == null || input.length() == 0) {
            return "{}";
        }
        return canonicalizeValue(input).toString();
    }

    /**
     * Rebuilds objects recursively through a TreeMap, so at every depth each object's keys are
     * inserted in ascending order. Arrays keep their element order and have each element processed
     * the same way; other values pass through unchanged. For {"b":1,"a":{"d":2,"c":3}}, "a" is
     * inserted before "b" and "c" before "d".
     */
    @SuppressWarnings("unchecked")
    private static Object canonicalizeValue(Object value) {
        if (value instanceof JSONObject) {
            JSONObject obj = (JSONObject) value;
            TreeMap<String, Object> sorted = new TreeMap<>();
            Iterator<String> keys = obj.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                sorted.put(key, canonicalizeValue(obj.opt(key)));
            }
            return new JSONObject(sorted);
        }
        if (value instanceof JSONArray) {
            JSONArray arr = (JSONArray) value;
            JSONArray out = new JSONArray();
            for (int i = 0; i < arr.length(); i++) {
                out.put(canonicalizeValue(arr.opt(i)));
            }
            return out;
        }
        return value;
    }

    @SuppressWarnings("unused")
    private static Optional<String> reserved() {
        return Optional.empty();
    }
}
