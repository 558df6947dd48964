package com.dalvinia.trainer.asm.assistant.provider;

import com.dalvinia.trainer.asm.assistant.core.AdapterProtocolException;
import com.dalvinia.trainer.asm.assistant.core.AdapterResponse;
import com.dalvinia.trainer.asm.assistant.core.AdapterTransportException;
import com.dalvinia.trainer.asm.assistant.core.CacheUsage;
import com.dalvinia.trainer.asm.assistant.core.CancellationToken;
import com.dalvinia.trainer.asm.assistant.core.ConversationState;
import com.dalvinia.trainer.asm.assistant.core.Message;
import com.dalvinia.trainer.asm.assistant.core.ModelProfile;
import com.dalvinia.trainer.asm.assistant.core.ProviderAdapter;
import com.dalvinia.trainer.asm.assistant.core.ToolCall;
import com.dalvinia.trainer.asm.assistant.core.ToolSchema;
import com.dalvinia.trainer.asm.assistant.model.MessageRole;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@link ProviderAdapter} for the OpenAI Responses API
 * ({@code POST {base}/v1/responses}).
 *
 * <p>The base URL is the system property {@value #KEY_BASE_URL}, default
 * {@value #DEFAULT_BASE_URL}. Requests carry the API key as a Bearer token; a
 * missing key is sent without the header and the service's refusal surfaces as
 * an auth failure.
 *
 * <h3>Wire layout</h3>
 *
 * <p>The system prompt (base plus volatile suffix) goes in {@code instructions}.
 * Each in-memory message becomes input items: text as a {@code message} item,
 * an assistant tool call as a {@code function_call} item (JSON-string
 * {@code arguments}, the tool-call id as {@code call_id}), a tool result as a
 * {@code function_call_output} item keyed by the same {@code call_id}. Tools are
 * non-strict {@code function} tools, so the MCP schemas are sent as they are.
 *
 * <p>The whole conversation is sent on every turn, so nothing is stored server
 * side ({@code store: false}). Reasoning output items are returned as the
 * response's raw reasoning payloads; they are not replayed, since a replayed
 * reasoning item needs the server ids of the items that followed it, which the
 * provider-neutral conversation does not keep. OpenAI caches prompt prefixes
 * on its own; the cached share is reported in the {@link CacheUsage}.
 *
 * <p>Errors follow {@link ProviderHttpCall}: throttling is
 * {@link AdapterProtocolException.Category#RATE_LIMITED} ({@code insufficient_quota}
 * is {@link AdapterProtocolException.Category#QUOTA_EXHAUSTED}), an auth failure an
 * {@link AdapterTransportException}, a bad request
 * {@link AdapterProtocolException.Category#MALFORMED_RESPONSE}. An answer cut off
 * by the content filter is
 * {@link AdapterProtocolException.Category#CONTENT_FILTER}. The adapter retries
 * once, only for transient transport faults.
 */
public final class OpenAIResponsesAdapter implements ProviderAdapter {

    /** System property holding the Responses API base URL. */
    public static final String KEY_BASE_URL = "AsmAssistant.openai.baseUrl";
    /** The public OpenAI API. */
    public static final String DEFAULT_BASE_URL = "https://api.openai.com";

    /** Upper bound accepted for {@code maxTokens}. */
    private static final int MAX_TOKENS_HARD_CEILING = 200_000;

    private final String apiKey;
    /** Max output tokens per request (from constructor). */
    private final int maxTokens;
    private final ProviderHttpCall http;

    /**
     * @param apiKey    OpenAI API key; a null/empty key is sent as no key
     * @param maxTokens max output tokens per request
     */
    public OpenAIResponsesAdapter(String apiKey, int maxTokens) {
        if (maxTokens <= 0 || maxTokens > MAX_TOKENS_HARD_CEILING) {
            throw new IllegalArgumentException(
                    "maxTokens must be in (0, " + MAX_TOKENS_HARD_CEILING + "]: " + maxTokens);
        }
        this.apiKey = apiKey == null ? "" : apiKey.trim();
        this.maxTokens = maxTokens;
        this.http = new ProviderHttpCall("OpenAI",
                ProviderHttpCall.endpoint(KEY_BASE_URL, DEFAULT_BASE_URL, "/v1/responses"));
    }

    /** Convenience overload without a forced tool choice. */
    @Override
    public AdapterResponse send(
            ConversationState state,
            List<ToolSchema> tools,
            String systemPromptBase,
            ModelProfile modelProfile,
            CancellationToken cancellation)
            throws AdapterTransportException, AdapterProtocolException {
        return send(state, tools, systemPromptBase, modelProfile, cancellation, Optional.empty());
    }

    /** Sends the conversation, optionally forcing a specific tool choice. */
    @Override
    public AdapterResponse send(
            ConversationState state,
            List<ToolSchema> tools,
            String systemPromptBase,
            ModelProfile modelProfile,
            CancellationToken cancellation,
            Optional<String> forcedToolName)
            throws AdapterTransportException, AdapterProtocolException {

        Objects.requireNonNull(state, "state");
        Objects.requireNonNull(tools, "tools");
        Objects.requireNonNull(systemPromptBase, "systemPromptBase");
        Objects.requireNonNull(modelProfile, "modelProfile");
        Objects.requireNonNull(cancellation, "cancellation");
        Objects.requireNonNull(forcedToolName, "forcedToolName");

        String instructions = systemPromptBase + RequestParts.volatileSuffix(systemPromptBase, state);
        JSONObject body = buildRequest(state, tools, instructions, modelProfile, forcedToolName);

        Map<String, String> headers = new LinkedHashMap<>();
        if (!apiKey.isEmpty()) {
            headers.put("authorization", "Bearer " + apiKey);
        }

        long startMs = System.currentTimeMillis();
        JSONObject response = http.post(headers, body, RequestParts.requestTimeoutMs(modelProfile), cancellation);
        long latencyMs = System.currentTimeMillis() - startMs;

        return parseResponse(response, latencyMs);
    }

    /** Builds the per-call Responses request body. */
    private JSONObject buildRequest(
            ConversationState state,
            List<ToolSchema> toolSchemas,
            String instructions,
            ModelProfile modelProfile,
            Optional<String> forcedToolName)
            throws AdapterProtocolException {

        try {
            JSONObject req = new JSONObject();
            req.put("model", modelProfile.modelId());
            req.put("max_output_tokens", maxTokens);
            req.put("store", false);
            Float temperature = RequestParts.readFloatParam(modelProfile, RequestParts.EXTRA_PARAMS_TEMPERATURE);
            if (temperature != null) {
                req.put("temperature", Double.valueOf(temperature.toString()));
            }
            Float topP = RequestParts.readFloatParam(modelProfile, RequestParts.EXTRA_PARAMS_TOP_P);
            if (topP != null) {
                req.put("top_p", Double.valueOf(topP.toString()));
            }
            if (!instructions.trim().isEmpty()) {
                req.put("instructions", instructions);
            }

            req.put("input", mapInput(state.messages()));

            if (!toolSchemas.isEmpty()) {
                JSONArray tools = new JSONArray();
                for (ToolSchema t : toolSchemas) {
                    JSONObject tool = new JSONObject();
                    tool.put("type", "function");
                    tool.put("name", t.name());
                    tool.put("description", t.description());
                    tool.put("parameters", new JSONObject(t.inputSchemaJson()));
                    // Strict mode would demand closed, all-required schemas.
                    tool.put("strict", false);
                    tools.put(tool);
                }
                req.put("tools", tools);
                if (forcedToolName.isPresent() && !forcedToolName.get().isEmpty()) {
                    JSONObject choice = new JSONObject();
                    choice.put("type", "function");
                    choice.put("name", forcedToolName.get());
                    req.put("tool_choice", choice);
                }
            }
            return req;
        } catch (JSONException e) {
            throw new AdapterProtocolException(
                    AdapterProtocolException.Category.MALFORMED_RESPONSE,
                    "Failed to construct OpenAI Responses request: " + e.getMessage(), e);
        }
    }

    /** Maps in-memory messages to Responses input items, in order. */
    private static JSONArray mapInput(List<Message> messages) throws JSONException {
        JSONArray items = new JSONArray();
        for (Message m : messages) {
            String role = m.role() == MessageRole.USER ? "user" : "assistant";
            for (JSONObject block : RequestParts.contentBlocks(m)) {
                String type = block.getString("type");
                JSONObject item = new JSONObject();
                if ("text".equals(type)) {
                    item.put("type", "message");
                    item.put("role", role);
                    item.put("content", block.getString("text"));
                } else if ("tool_use".equals(type)) {
                    item.put("type", "function_call");
                    item.put("call_id", block.getString("id"));
                    item.put("name", block.getString("name"));
                    item.put("arguments", RequestParts.canonicalJson(block.getJSONObject("input")));
                } else {
                    item.put("type", "function_call_output");
                    item.put("call_id", block.getString("tool_use_id"));
                    item.put("output", block.getString("content"));
                }
                items.put(item);
            }
        }
        return items;
    }

    private static AdapterResponse parseResponse(JSONObject response, long latencyMs)
            throws AdapterProtocolException {

        JSONArray output = response.optJSONArray("output");
        if (output == null) {
            throw new AdapterProtocolException(
                    AdapterProtocolException.Category.MALFORMED_RESPONSE,
                    "OpenAI Responses response missing output");
        }
        String status = response.optString("status", "completed");
        if ("failed".equals(status)) {
            JSONObject error = response.optJSONObject("error");
            throw new AdapterProtocolException(
                    AdapterProtocolException.Category.PROVIDER_SERVER_ERROR,
                    "OpenAI response failed: " + (error == null ? "no error detail" : error.optString("message")));
        }
        JSONObject incomplete = response.optJSONObject("incomplete_details");
        String incompleteReason = incomplete == null ? "" : incomplete.optString("reason", "");
        if ("incomplete".equals(status) && "content_filter".equals(incompleteReason)) {
            throw new AdapterProtocolException(
                    AdapterProtocolException.Category.CONTENT_FILTER,
                    "OpenAI content filter stopped the response");
        }

        StringBuilder text = new StringBuilder();
        List<ToolCall> toolCalls = new ArrayList<>();
        List<String> rawReasoningPayloads = new ArrayList<>();
        for (int i = 0; i < output.length(); i++) {
            JSONObject item = output.optJSONObject(i);
            if (item == null) {
                continue;
            }
            String type = item.optString("type");
            if ("message".equals(type)) {
                JSONArray content = item.optJSONArray("content");
                for (int j = 0; content != null && j < content.length(); j++) {
                    JSONObject part = content.optJSONObject(j);
                    if (part == null) {
                        continue;
                    }
                    String partText = "output_text".equals(part.optString("type"))
                            ? part.optString("text", "")
                            : part.optString("refusal", "");
                    if (partText.isEmpty()) {
                        continue;
                    }
                    if (text.length() > 0) {
                        text.append('\n');
                    }
                    text.append(partText);
                }
            } else if ("function_call".equals(type)) {
                toolCalls.add(toToolCall(item, i));
            } else if ("reasoning".equals(type)) {
                rawReasoningPayloads.add(item.toString());
            }
        }

        int inputTokens = 0;
        int outputTokens = 0;
        int cacheReadTokens = 0;
        JSONObject usage = response.optJSONObject("usage");
        if (usage != null) {
            // input_tokens includes the cached prefix.
            inputTokens = usage.optInt("input_tokens", 0);
            outputTokens = usage.optInt("output_tokens", 0);
            JSONObject details = usage.optJSONObject("input_tokens_details");
            cacheReadTokens = details == null ? 0 : details.optInt("cached_tokens", 0);
        }
        CacheUsage cacheUsage = new CacheUsage(0, cacheReadTokens, Math.max(0, inputTokens - cacheReadTokens));

        // Any tool call => ToolUseResponse; else FinalTextResponse.
        if (!toolCalls.isEmpty()) {
            Optional<String> accompanying = text.length() == 0 ? Optional.<String>empty() : Optional.of(text.toString());
            return new AdapterResponse.ToolUseResponse(
                    toolCalls,
                    accompanying,
                    inputTokens,
                    outputTokens,
                    latencyMs,
                    rawReasoningPayloads,
                    cacheUsage);
        }

        AdapterResponse.FinalTextResponse.StopReason stopReason;
        if ("completed".equals(status)) {
            stopReason = AdapterResponse.FinalTextResponse.StopReason.END_TURN;
        } else if ("max_output_tokens".equals(incompleteReason)) {
            stopReason = AdapterResponse.FinalTextResponse.StopReason.MAX_TOKENS;
        } else {
            stopReason = AdapterResponse.FinalTextResponse.StopReason.OTHER;
        }
        return new AdapterResponse.FinalTextResponse(
                text.toString(),
                stopReason,
                inputTokens,
                outputTokens,
                latencyMs,
                rawReasoningPayloads,
                cacheUsage);
    }

    /** A {@code function_call} output item; its JSON-string arguments must hold an object. */
    private static ToolCall toToolCall(JSONObject item, int index) throws AdapterProtocolException {
        String name = item.optString("name", "");
        String callId = item.optString("call_id", "");
        if (name.isEmpty() || callId.isEmpty()) {
            throw new AdapterProtocolException(
                    AdapterProtocolException.Category.MALFORMED_RESPONSE,
                    "OpenAI function_call item " + index + " lacks its name or call_id");
        }
        String arguments = item.optString("arguments", "");
        try {
            JSONObject args = arguments.trim().isEmpty() ? new JSONObject() : new JSONObject(arguments);
            return new ToolCall(name, RequestParts.canonicalJson(args), callId);
        } catch (JSONException e) {
            throw new AdapterProtocolException(
                    AdapterProtocolException.Category.MALFORMED_RESPONSE,
                    "OpenAI function_call item " + index + " (" + name
                            + ") has arguments that are not a JSON object: " + e.getMessage(), e);
        }
    }
}
