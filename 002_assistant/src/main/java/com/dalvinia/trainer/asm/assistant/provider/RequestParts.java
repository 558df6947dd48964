package com.dalvinia.trainer.asm.assistant.provider;

import com.dalvinia.trainer.asm.assistant.core.ConversationState;
import com.dalvinia.trainer.asm.assistant.core.Message;
import com.dalvinia.trainer.asm.assistant.core.ModelProfile;
import com.dalvinia.trainer.asm.assistant.core.RuntimeContextSegment;
import com.dalvinia.trainer.asm.assistant.core.ToolCall;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request pieces shared by the two HTTP adapters ({@link AnthropicMessagesAdapter},
 * {@link OpenAIResponsesAdapter}): the volatile system-prompt suffix, the content
 * blocks of an in-memory {@link Message}, canonical JSON for tool-call parameters,
 * and the per-request options read from {@link ModelProfile#extraParams()}.
 *
 * <h3>Content blocks</h3>
 *
 * <p>An in-memory message carries its content in one of these shapes:
 * <ul>
 *   <li>an assistant message with {@link Message#toolCalls()} (prose in
 *       {@link Message#content()}, possibly empty);</li>
 *   <li>a single {@code {"type":"tool_result",...}} JSON envelope;</li>
 *   <li>a serialized content-block array
 *       ({@code [{"type":"text"|"tool_use"|"tool_result",...}]});</li>
 *   <li>plain text.</li>
 * </ul>
 * {@link #contentBlocks(Message)} decodes all of them into the same block list:
 * {@code {type:"text",text}}, {@code {type:"tool_use",id,name,input}} with an
 * object {@code input}, and {@code {type:"tool_result",tool_use_id,content}} with
 * a string {@code content}. Each adapter maps those blocks to its wire format.
 */
final class RequestParts {

    /** ModelProfile.extraParams key for a per-request timeout override (ms). */
    static final String EXTRA_PARAMS_REQUEST_TIMEOUT_MS = "requestTimeoutMs";
    /** ModelProfile.extraParams key for temperature override. Read per-request. */
    static final String EXTRA_PARAMS_TEMPERATURE = "temperature";
    /** ModelProfile.extraParams key for topP override. Read per-request. */
    static final String EXTRA_PARAMS_TOP_P = "topP";

    /** Per-request timeout default (ms). */
    private static final long DEFAULT_REQUEST_TIMEOUT_MS = 120_000L;

    private RequestParts() {
    }

    /**
     * Returns the volatile system-context suffix that follows the static base
     * prompt: {@link ConversationState#systemContextSuffix()} when set, else the
     * runtime context segments rendered as {@code ## label} sections. May be
     * empty. Keeping it apart from the base lets the cache-aware layouts put a
     * cache marker between the two.
     */
    static String volatileSuffix(String base, ConversationState state) {
        String suffix = state.systemContextSuffix();
        if (suffix != null && !suffix.isEmpty()) {
            return suffix;
        }
        List<RuntimeContextSegment> segments = state.runtimeContextSegments();
        if (segments.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder(256);
        if (!base.isEmpty() && !base.endsWith("\n")) {
            sb.append('\n');
        }
        for (RuntimeContextSegment segment : segments) {
            sb.append("## ").append(segment.contextLabel()).append('\n');
            sb.append(segment.content());
            if (!segment.content().endsWith("\n")) {
                sb.append('\n');
            }
        }
        return sb.toString();
    }

    /**
     * Decodes the content of an in-memory message into provider-neutral blocks
     * (see the class comment). A serialized array that does not parse, or holds
     * no known block, is sent as raw text so the turn isn't dropped.
     *
     * @throws JSONException when a tool call's parameters are not a JSON object
     *                       or a tool_result envelope lacks its {@code tool_use_id}
     */
    static List<JSONObject> contentBlocks(Message m) throws JSONException {
        List<JSONObject> blocks = new ArrayList<>();

        if (m.hasToolCalls()) {
            // Only emit a text block when the message has prose.
            if (!m.content().isEmpty()) {
                blocks.add(textBlock(m.content()));
            }
            for (ToolCall call : m.toolCalls()) {
                JSONObject input;
                try {
                    input = call.parametersCanonicalJson().trim().isEmpty()
                            ? new JSONObject()
                            : new JSONObject(call.parametersCanonicalJson());
                } catch (JSONException e) {
                    throw new JSONException("ToolCall " + call.id() + " (" + call.name()
                            + ") parametersCanonicalJson must be a JSON object: " + e.getMessage());
                }
                blocks.add(toolUseBlock(call.id(), call.name(), input));
            }
            return blocks;
        }

        String content = m.content();
        if (content.startsWith("{\"type\":\"tool_result\"")) {
            blocks.add(toolResultBlock(new JSONObject(content)));
        } else if (content.startsWith("[")) {
            try {
                JSONArray arr = new JSONArray(content);
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject b = arr.getJSONObject(i);
                    String type = b.optString("type");
                    if ("text".equals(type)) {
                        blocks.add(textBlock(b.optString("text", "")));
                    } else if ("tool_use".equals(type)) {
                        JSONObject input = b.optJSONObject("input");
                        blocks.add(toolUseBlock(b.getString("id"), b.getString("name"),
                                input == null ? new JSONObject() : input));
                    } else if ("tool_result".equals(type)) {
                        blocks.add(toolResultBlock(b));
                    }
                }
            } catch (JSONException e) {
                // Not a valid content-block array: fall back to raw text below.
                blocks.clear();
            }
            if (blocks.isEmpty()) {
                blocks.add(textBlock(content));
            }
        } else {
            blocks.add(textBlock(content));
        }
        return blocks;
    }

    private static JSONObject textBlock(String text) throws JSONException {
        JSONObject b = new JSONObject();
        b.put("type", "text");
        b.put("text", text);
        return b;
    }

    private static JSONObject toolUseBlock(String id, String name, JSONObject input) throws JSONException {
        JSONObject b = new JSONObject();
        b.put("type", "tool_use");
        b.put("id", id);
        b.put("name", name);
        b.put("input", input);
        return b;
    }

    /** The tool_result content is sent as text (its string form). */
    private static JSONObject toolResultBlock(JSONObject envelope) throws JSONException {
        Object content = envelope.opt("content");
        JSONObject b = new JSONObject();
        b.put("type", "tool_result");
        b.put("tool_use_id", envelope.getString("tool_use_id"));
        b.put("content", content == null || content == JSONObject.NULL ? "" : content.toString());
        return b;
    }

    /**
     * Serializes a JSON object with sorted keys at every level, the canonical
     * form of {@link ToolCall#parametersCanonicalJson()}.
     */
    static String canonicalJson(JSONObject obj) {
        StringBuilder sb = new StringBuilder();
        appendCanonical(sb, obj);
        return sb.toString();
    }

    private static void appendCanonical(StringBuilder sb, Object value) {
        if (value == null || value == JSONObject.NULL) {
            sb.append("null");
        } else if (value instanceof JSONObject) {
            JSONObject obj = (JSONObject) value;
            TreeSet<String> keys = new TreeSet<>();
            for (Iterator<String> it = obj.keys(); it.hasNext();) {
                keys.add(it.next());
            }
            sb.append('{');
            boolean first = true;
            for (String key : keys) {
                if (!first) {
                    sb.append(',');
                }
                first = false;
                sb.append(JSONObject.quote(key)).append(':');
                appendCanonical(sb, obj.opt(key));
            }
            sb.append('}');
        } else if (value instanceof JSONArray) {
            JSONArray arr = (JSONArray) value;
            sb.append('[');
            for (int i = 0; i < arr.length(); i++) {
                if (i > 0) {
                    sb.append(',');
                }
                appendCanonical(sb, arr.opt(i));
            }
            sb.append(']');
        } else if (value instanceof Boolean || value instanceof Number) {
            sb.append(JSONObject.valueToString(value));
        } else {
            sb.append(JSONObject.quote(value.toString()));
        }
    }

    /**
     * Reads a Float-typed value from {@code modelProfile.extraParams} for the
     * given key, returning {@code null} when absent or non-numeric. Used for
     * {@code temperature} / {@code topP}.
     */
    static Float readFloatParam(ModelProfile profile, String key) {
        Object raw = profile.extraParams().get(key);
        if (raw instanceof Number) {
            return ((Number) raw).floatValue();
        }
        if (raw instanceof String) {
            try {
                return Float.valueOf(((String) raw).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Per-request timeout: {@code modelProfile.extraParams["requestTimeoutMs"]}
     * when it is a positive number, else {@value #DEFAULT_REQUEST_TIMEOUT_MS} ms.
     */
    static long requestTimeoutMs(ModelProfile profile) {
        Object raw = profile.extraParams().get(EXTRA_PARAMS_REQUEST_TIMEOUT_MS);
        long timeout = 0L;
        if (raw instanceof Number) {
            timeout = ((Number) raw).longValue();
        } else if (raw instanceof String) {
            try {
                timeout = Long.parseLong(((String) raw).trim());
            } catch (NumberFormatException e) {
                timeout = 0L;
            }
        }
        return timeout > 0L ? timeout : DEFAULT_REQUEST_TIMEOUT_MS;
    }
}
