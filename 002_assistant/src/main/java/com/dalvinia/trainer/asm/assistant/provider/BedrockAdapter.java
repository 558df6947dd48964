package com.dalvinia.trainer.asm.assistant.provider;

import com.dalvinia.trainer.asm.assistant.AsmAssistantConfig;
import com.dalvinia.trainer.asm.assistant.core.AdapterProtocolException;
import com.dalvinia.trainer.asm.assistant.core.AdapterResponse;
import com.dalvinia.trainer.asm.assistant.core.AdapterTransportException;
import com.dalvinia.trainer.asm.assistant.core.CacheUsage;
import com.dalvinia.trainer.asm.assistant.core.CancellationToken;
import com.dalvinia.trainer.asm.assistant.core.ConversationState;
import com.dalvinia.trainer.asm.assistant.core.ModelProfile;
import com.dalvinia.trainer.asm.assistant.core.ProviderAdapter;
import com.dalvinia.trainer.asm.assistant.core.RuntimeContextSegment;
import com.dalvinia.trainer.asm.assistant.core.ToolCall;
import com.dalvinia.trainer.asm.assistant.core.ToolSchema;
import com.dalvinia.trainer.asm.assistant.model.MessageRole;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.DefaultCredentialsProvider;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.core.SdkNumber;
import software.amazon.awssdk.core.document.Document;
import software.amazon.awssdk.core.exception.SdkClientException;
import software.amazon.awssdk.core.exception.SdkException;
import software.amazon.awssdk.core.retry.RetryPolicy;
import software.amazon.awssdk.http.SdkHttpClient;
import software.amazon.awssdk.http.apache.ApacheHttpClient;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.bedrockruntime.BedrockRuntimeClient;
import software.amazon.awssdk.services.bedrockruntime.model.AccessDeniedException;
import software.amazon.awssdk.services.bedrockruntime.model.CachePointBlock;
import software.amazon.awssdk.services.bedrockruntime.model.CachePointType;
import software.amazon.awssdk.services.bedrockruntime.model.ContentBlock;
import software.amazon.awssdk.services.bedrockruntime.model.ConversationRole;
import software.amazon.awssdk.services.bedrockruntime.model.ConverseRequest;
import software.amazon.awssdk.services.bedrockruntime.model.ConverseResponse;
import software.amazon.awssdk.services.bedrockruntime.model.InferenceConfiguration;
import software.amazon.awssdk.services.bedrockruntime.model.InternalServerException;
import software.amazon.awssdk.services.bedrockruntime.model.Message;
import software.amazon.awssdk.services.bedrockruntime.model.ModelErrorException;
import software.amazon.awssdk.services.bedrockruntime.model.ModelNotReadyException;
import software.amazon.awssdk.services.bedrockruntime.model.ModelTimeoutException;
import software.amazon.awssdk.services.bedrockruntime.model.ResourceNotFoundException;
import software.amazon.awssdk.services.bedrockruntime.model.ServiceQuotaExceededException;
import software.amazon.awssdk.services.bedrockruntime.model.ServiceUnavailableException;
import software.amazon.awssdk.services.bedrockruntime.model.SpecificToolChoice;
import software.amazon.awssdk.services.bedrockruntime.model.StopReason;
import software.amazon.awssdk.services.bedrockruntime.model.SystemContentBlock;
import software.amazon.awssdk.services.bedrockruntime.model.ThrottlingException;
import software.amazon.awssdk.services.bedrockruntime.model.TokenUsage;
import software.amazon.awssdk.services.bedrockruntime.model.Tool;
import software.amazon.awssdk.services.bedrockruntime.model.ToolChoice;
import software.amazon.awssdk.services.bedrockruntime.model.ToolConfiguration;
import software.amazon.awssdk.services.bedrockruntime.model.ToolInputSchema;
import software.amazon.awssdk.services.bedrockruntime.model.ToolResultBlock;
import software.amazon.awssdk.services.bedrockruntime.model.ToolResultContentBlock;
import software.amazon.awssdk.services.bedrockruntime.model.ToolSpecification;
import software.amazon.awssdk.services.bedrockruntime.model.ToolUseBlock;
import software.amazon.awssdk.services.bedrockruntime.model.ValidationException;

/**
 * AWS Bedrock-backed {@link ProviderAdapter} using the Converse API, with cache-marker support.
 *
 * <h3>Cache markers</h3>
 *
 * <p>When the asm.xml {@code <cache-enabled>} flag is true AND the
 * {@link ModelProfile#supportsPromptCaching()} bit is true, this adapter emits
 * Bedrock {@link CachePointBlock}s at three positions:
 *
 * <ul>
 *   <li><b>Tool-list end</b> — appended as a {@link Tool#fromCachePoint(CachePointBlock)}
 *       member of {@code toolConfig.tools()}. The cache covers the full preceding
 *       tool array.</li>
 *   <li><b>System-prompt end</b> — appended as a
 *       {@link SystemContentBlock#fromCachePoint(CachePointBlock)} entry right after
 *       the non-empty static base; a volatile suffix, if present, sits AFTER the
 *       cache point so the cacheable prefix is the static base.</li>
 *   <li><b>Message-list end</b> — appended as the trailing content block of the
 *       most recent message.</li>
 * </ul>
 *
 * <p>The adapter inspects {@link ConversationState#systemContextSuffix()} (or the
 * runtime context segments) to determine the volatile part of the system prompt.
 *
 * <p>The SDK client is built with {@link RetryPolicy#none()}; the adapter itself
 * retries once, only for transient transport faults.
 */
public final class BedrockAdapter implements ProviderAdapter, AutoCloseable {

    /**
     * This is used by the constructors that take no maxTokens argument.
     */
    private static final int DEFAULT_MAX_TOKENS = 4096;
    /** Upper bound accepted for {@code maxTokens}. */
    private static final int MAX_TOKENS_HARD_CEILING = 200_000;

    /** Per-request timeout default (ms). */
    private static final long DEFAULT_REQUEST_TIMEOUT_MS = 120_000L;
    /** ModelProfile.extraParams key for a per-request timeout override (ms). */
    private static final String EXTRA_PARAMS_REQUEST_TIMEOUT_MS = "requestTimeoutMs";
    /** ModelProfile.extraParams key for temperature override. Read per-request. */
    private static final String EXTRA_PARAMS_TEMPERATURE = "temperature";
    /** ModelProfile.extraParams key for topP override. Read per-request. */
    private static final String EXTRA_PARAMS_TOP_P = "topP";
    /** Backoff before the single auto-retry. */
    private static final long RETRY_BACKOFF_MS = 500L;

    /**
     * One client is shared by every send call until close.
     */
    private final BedrockRuntimeClient bedrockClient;
    /** Max tokens per request (from constructor). */
    private final int maxTokens;

    /**
     * Constructs a Bedrock adapter that uses the AWS SDK's default credential provider chain.
     *
     * @param region the AWS region to use (e.g. {@code "us-east-1"}); required
     */
    public BedrockAdapter(String region) {
        // Null keys select the default credential chain.
        this(region, null, null, DEFAULT_MAX_TOKENS);
    }

    /**
     * Region + max-tokens convenience constructor.
     *
     * @param region    AWS region
     * @param maxTokens max tokens per request; Bedrock requires this field
     */
    public BedrockAdapter(String region, int maxTokens) {
        this(region, null, null, maxTokens);
    }

    /**
     * Region + explicit credentials + max-tokens constructor.
     *
     * <p>If {@code accessKey} is null or empty, the AWS SDK v2 default credential
     * provider chain is used.
     *
     * @param region    AWS region (required)
     * @param accessKey AWS access key ID; null/empty = use default chain
     * @param secretKey AWS secret access key; null/empty when accessKey is empty
     * @param maxTokens max tokens per request
     */
    public BedrockAdapter(String region, String accessKey, String secretKey, int maxTokens) {
        if (region == null || region.trim().isEmpty()) {
            throw new IllegalArgumentException("region must not be null or empty");
        }
        // The accepted range is 1 to 200,000 inclusive.
        if (maxTokens <= 0 || maxTokens > MAX_TOKENS_HARD_CEILING) {
            throw new IllegalArgumentException(
                    "maxTokens must be in (0, " + MAX_TOKENS_HARD_CEILING + "]: " + maxTokens);
        }
        // Reject partial credential sets: a lone accessKey would otherwise fall
        // back to the default chain, which may resolve to a different account.
        boolean accessKeyPresent = accessKey != null && !accessKey.trim().isEmpty();
        boolean secretKeyPresent = secretKey != null && !secretKey.trim().isEmpty();
        // A whitespace-only key counts as missing.
        if (accessKeyPresent != secretKeyPresent) {
            throw new IllegalArgumentException(
                    "Partial credentials: accessKey=" + (accessKeyPresent ? "set" : "missing")
                            + ", secretKey=" + (secretKeyPresent ? "set" : "missing")
                            + ". Provide both or neither.");
        }
        // Validation runs before the client is built, so an invalid argument never creates HTTP
        // resources.
        this.maxTokens = maxTokens;
        this.bedrockClient = buildClient(region, accessKey, secretKey);
    }

    /** Constructs the SDK client with default or static creds. */
    private static BedrockRuntimeClient buildClient(String region, String accessKey, String secretKey) {
        AwsCredentialsProvider credentials;
        // Only accessKey is checked because the constructor already guarantees secretKey is
        // present with it.
        if (accessKey != null && !accessKey.trim().isEmpty()) {
            // accessKey and secretKey co-presence is enforced by the public constructor.
            credentials = StaticCredentialsProvider.create(
                    AwsBasicCredentials.create(accessKey, secretKey));
        } else {
            credentials = DefaultCredentialsProvider.create();
        }
        // Apache HTTP client with explicit timeouts suited to long-running Bedrock requests.
        SdkHttpClient httpClient = ApacheHttpClient.builder()
                .connectionTimeout(Duration.ofSeconds(30))
                // 10-minute socket timeout accommodates long reasoning runs.
                .socketTimeout(Duration.ofMinutes(10))
                // 10-second wait for a connection from the pool — fail fast if the
                // pool is exhausted.
                .connectionAcquisitionTimeout(Duration.ofSeconds(10))
                // Reuse connections for 5 minutes.
                .connectionTimeToLive(Duration.ofMinutes(5))
                .maxConnections(10)
                .build();
        // Disable AWS SDK client-level retry; retrying is handled by this adapter
        // and at the conversation level.
        return BedrockRuntimeClient.builder()
                .region(Region.of(region))
                .credentialsProvider(credentials)
                .httpClient(httpClient)
                .overrideConfiguration(o -> o.retryPolicy(RetryPolicy.none()))
                .build();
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
        // A token that is already canceled fails before any request is built.
        checkCanceled(cancellation);

        // Base and volatile suffix are kept apart so the cache-enabled path can
        // place a cache point between them.
        String systemSuffix = resolveVolatileSuffix(systemPromptBase, state);

        ConverseRequest request = buildConverseRequest(
                state, tools, systemPromptBase, systemSuffix, modelProfile, forcedToolName);

        return executeWithRetry(request, cancellation);
    }

    /**
     * Returns the volatile system-context suffix to feed into the Bedrock system-
     * block layout. May be empty (no volatile context).
     */
    private static String resolveVolatileSuffix(String base, ConversationState state) {
        String suffix = state.systemContextSuffix();
        if (suffix != null && !suffix.isEmpty()) {
            return suffix;
        }
        // Fall back to assembling from runtimeContextSegments when no dedicated
        // suffix is supplied. For the Bedrock cache-aware layout we treat all
        // segments as the volatile suffix so the static base stays cacheable.
        if (!state.runtimeContextSegments().isEmpty()) {
            // The substring works because assembleSystemPrompt always starts its output with base
            // unchanged. For base "A" (no trailing newline) and one segment labelled "L" with
            // content "x", fused is "A\n## L\nx\n", so the suffix is "\n## L\nx\n" and the
            // separating newline travels with the suffix.
            String fused = assembleSystemPrompt(base, state.runtimeContextSegments());
            return fused.substring(base.length());
        }
        return "";
    }

    /**
     * An empty segment list returns base unchanged. Otherwise each segment becomes a "## label"
     * line followed by its content, and every part ends in a newline.
     */
    private static String assembleSystemPrompt(String base, List<RuntimeContextSegment> segments) {
        if (segments.isEmpty()) {
            return base;
        }
        StringBuilder sb = new StringBuilder(base.length() + 256);
        sb.append(base);
        if (!base.endsWith("\n")) {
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

    /** Builds the per-call Bedrock request. */
    private ConverseRequest buildConverseRequest(
            ConversationState state,
            List<ToolSchema> toolSchemas,
            String systemBase,
            String systemSuffix,
            ModelProfile modelProfile,
            Optional<String> forcedToolName)
            throws AdapterProtocolException {

        // org.json's JSONException is itself a RuntimeException, so its catch clause must come
        // before the RuntimeException one. Any mapping or SDK builder failure leaves this method
        // only as an AdapterProtocolException.
        try {
            // Emit cache markers only when both the config flag and the model support it.
            boolean cacheEnabled = AsmAssistantConfig.isCacheEnabled() && modelProfile.supportsPromptCaching();

            // Full system prompt for the non-cached system-message path.
            String combinedSystem = systemBase + systemSuffix;

            // The same cacheEnabled flag drives all three cache markers: tools, system and last
            // message.
            List<Message> sdkMessages = mapMessages(state.messages(), cacheEnabled);

            InferenceConfiguration.Builder infer = InferenceConfiguration.builder()
                    .maxTokens(maxTokens);
            // Per-request sampling parameters from the ModelProfile:
            //   - temperature: ModelProfile.extraParams["temperature"] -> InferenceConfiguration.
            //   - topP: ModelProfile.extraParams["topP"] -> InferenceConfiguration.
            Float temperature = readFloatParam(modelProfile, EXTRA_PARAMS_TEMPERATURE);
            if (temperature != null) {
                infer.temperature(temperature);
            }
            Float topP = readFloatParam(modelProfile, EXTRA_PARAMS_TOP_P);
            if (topP != null) {
                infer.topP(topP);
            }

            ConverseRequest.Builder req = ConverseRequest.builder()
                    .modelId(modelProfile.modelId())
                    .messages(sdkMessages)
                    .inferenceConfig(infer.build());

            // System-block layout:
            //   - cache OFF: single SystemContentBlock.fromText(combinedSystem).
            //   - cache ON: base + cache point (when base is non-empty), then the
            //     volatile suffix (when non-empty).
            if (!combinedSystem.trim().isEmpty()) {
                // A whitespace-only combined prompt sends no system blocks at all.
                if (cacheEnabled) {
                    List<SystemContentBlock> sys = new ArrayList<>();
                    // An empty base gets no cache point, so the suffix alone is sent uncached.
                    if (!systemBase.isEmpty()) {
                        sys.add(SystemContentBlock.fromText(systemBase));
                        sys.add(SystemContentBlock.fromCachePoint(defaultCachePoint()));
                    }
                    if (!systemSuffix.isEmpty()) {
                        sys.add(SystemContentBlock.fromText(systemSuffix));
                    }
                    req.system(sys);
                } else {
                    req.system(SystemContentBlock.fromText(combinedSystem));
                }
            }

            // An empty tool list omits toolConfig entirely, which also drops any forced tool
            // choice.
            if (!toolSchemas.isEmpty()) {
                req.toolConfig(mapToolConfig(toolSchemas, forcedToolName, cacheEnabled));
            }

            return req.build();

        } catch (JSONException e) {
            throw new AdapterProtocolException(
                    AdapterProtocolException.Category.MALFORMED_RESPONSE,
                    "Failed to construct Bedrock Converse request: " + e.getMessage(), e);
        } catch (RuntimeException e) {
            // Route unexpected SDK / mapping failures through the adapter's
            // exception contract.
            throw new AdapterProtocolException(
                    AdapterProtocolException.Category.MALFORMED_RESPONSE,
                    "Failed to construct Bedrock Converse request: " + e.getMessage(), e);
        }
    }

    /**
     * Maps in-memory messages (core Message, referenced by full name to avoid
     * clashing with the SDK Message) to Bedrock SDK messages. When
     * {@code cacheLastMessage} is true, the most-recent message gets a
     * {@link ContentBlock#fromCachePoint} appended if it has any content blocks.
     */
    private static List<Message> mapMessages(
            List<com.dalvinia.trainer.asm.assistant.core.Message> messages,
            boolean cacheLastMessage)
            throws JSONException {

        List<Message> out = new ArrayList<>();
        for (int i = 0; i < messages.size(); i++) {
            com.dalvinia.trainer.asm.assistant.core.Message m = messages.get(i);
            // Every role other than USER is sent as ASSISTANT.
            ConversationRole role = (m.role() == MessageRole.USER)
                    ? ConversationRole.USER : ConversationRole.ASSISTANT;

            List<ContentBlock> blocks = mapMessageContent(m);
            // Only the last message gets a cache point, and only when it has at least one block. A
            // message is never made of a cache point alone.
            if (cacheLastMessage && (i == messages.size() - 1) && !blocks.isEmpty()) {
                blocks.add(ContentBlock.fromCachePoint(defaultCachePoint()));
            }
            out.add(Message.builder().role(role).content(blocks).build());
        }
        return out;
    }

    /**
     * Maps the model-agnostic in-memory content to Bedrock SDK content blocks.
     * Respects {@link com.dalvinia.trainer.asm.assistant.core.Message#toolCalls()}
     * when present (assistant tool_use) and decodes the serialized tool_result
     * envelope and serialized content-block arrays.
     */
    private static List<ContentBlock> mapMessageContent(
            com.dalvinia.trainer.asm.assistant.core.Message m)
            throws JSONException {

        List<ContentBlock> blocks = new ArrayList<>();

        if (m.hasToolCalls()) {
            // Assistant message with one or more tool_use blocks. Only emit a
            // text block when the message has prose; an empty text block is not
            // sent.
            if (!m.content().isEmpty()) {
                blocks.add(ContentBlock.fromText(m.content()));
            }
            for (ToolCall call : m.toolCalls()) {
                // A null or empty parameter string becomes an empty map, which passes the object
                // check below.
                Document inputDoc = jsonStringToDocument(call.parametersCanonicalJson());
                // Bedrock's ToolUseBlock input must be a map Document.
                if (!inputDoc.isMap()) {
                    throw new JSONException("ToolCall " + call.id() + " (" + call.name()
                            + ") parametersCanonicalJson must be a JSON object;"
                            + " got " + describeDocumentVariant(inputDoc));
                }
                blocks.add(ContentBlock.fromToolUse(ToolUseBlock.builder()
                        .toolUseId(call.id())
                        .name(call.name())
                        .input(inputDoc)
                        .build()));
            }
            return blocks;
        }

        // Message without tool calls. Peek at the content to detect a
        // tool_result JSON envelope OR a serialized content-block array.
        String content = m.content();
        // This is an exact prefix match. An envelope with leading whitespace or a different first
        // key is not recognised here and goes through the text or array branches instead. A
        // malformed envelope that does match throws, which becomes an AdapterProtocolException.
        if (content.startsWith("{\"type\":\"tool_result\"")) {
            JSONObject obj = new JSONObject(content);
            blocks.add(toolResultBlockFromJson(obj));
        } else if (content.startsWith("[")) {
            // Try decoding as a content-block array. If parsing succeeds, emit
            // the matching ContentBlock values. If parsing fails, fall back to
            // emitting raw text so the turn isn't dropped.
            try {
                JSONArray arr = new JSONArray(content);
                boolean appendedAny = false;
                for (int i = 0; i < arr.length(); i++) {
                    // A non-object element, or a tool_use without "id" or "name", throws
                    // JSONException. The catch below then adds the whole content as raw text.
                    JSONObject b = arr.getJSONObject(i);
                    String type = b.optString("type");
                    if ("text".equals(type)) {
                        blocks.add(ContentBlock.fromText(b.optString("text", "")));
                        appendedAny = true;
                    } else if ("tool_use".equals(type)) {
                        // A tool_use without "input" is sent with an empty object input.
                        Document input = b.has("input")
                                ? jsonValueToDocument(b.opt("input"))
                                : Document.fromMap(Collections.<String, Document>emptyMap());
                        blocks.add(ContentBlock.fromToolUse(ToolUseBlock.builder()
                                .toolUseId(b.getString("id"))
                                .name(b.getString("name"))
                                .input(input)
                                .build()));
                        appendedAny = true;
                    } else if ("tool_result".equals(type)) {
                        blocks.add(toolResultBlockFromJson(b));
                        appendedAny = true;
                    }
                }
                // An array whose elements all have unrecognised types is still sent, as one text
                // block holding the original string.
                if (!appendedAny) {
                    blocks.add(ContentBlock.fromText(content));
                }
            } catch (JSONException e) {
                // Not a valid content-block array — fall back to raw text so the
                // turn isn't silently dropped.
                blocks.add(ContentBlock.fromText(content));
            }
        } else {
            blocks.add(ContentBlock.fromText(content));
        }
        return blocks;
    }

    /**
     * Decodes a tool_result JSON envelope into a Bedrock
     * {@link ToolResultBlock} content block.
     */
    private static ContentBlock toolResultBlockFromJson(JSONObject obj)
            throws JSONException {
        // This throws JSONException when "tool_use_id" is absent.
        String toolUseId = obj.getString("tool_use_id");
        // The "content" field is sent as text (its string form).
        Object content = obj.opt("content");
        // A JSON object or array content is sent as its JSON text, and a missing "content" is sent
        // as an empty string.
        String contentStr = content == null ? "" : content.toString();
        ToolResultBlock block = ToolResultBlock.builder()
                .toolUseId(toolUseId)
                .content(ToolResultContentBlock.fromText(contentStr))
                .build();
        return ContentBlock.fromToolResult(block);
    }

    /**
     * Builds the Bedrock {@link ToolConfiguration}. When {@code cacheEnabled}
     * is true, appends a {@link CachePointBlock} at the end of the tool list.
     */
    private static ToolConfiguration mapToolConfig(
            List<ToolSchema> toolSchemas,
            Optional<String> forcedToolName,
            boolean cacheEnabled)
            throws JSONException {

        List<Tool> tools = new ArrayList<>();
        for (ToolSchema t : toolSchemas) {
            // An empty schema string yields an empty-object schema.
            Document schemaDoc = jsonStringToDocument(t.inputSchemaJson());
            ToolSpecification spec = ToolSpecification.builder()
                    .name(t.name())
                    .description(t.description())
                    .inputSchema(ToolInputSchema.fromJson(schemaDoc))
                    .build();
            tools.add(Tool.builder().toolSpec(spec).build());
        }

        // Trailing cachePoint Tool block (cache covers preceding tool array).
        if (cacheEnabled && !tools.isEmpty()) {
            // The cache point is appended only after at least one real tool spec, so it always has
            // a prefix to cover.
            tools.add(Tool.fromCachePoint(defaultCachePoint()));
        }

        ToolConfiguration.Builder builder = ToolConfiguration.builder().tools(tools);
        // An empty forced name is treated like no forced name. Forcing is only possible when tools
        // are sent at all, because send omits toolConfig for an empty list.
        if (forcedToolName.isPresent() && !forcedToolName.get().isEmpty()) {
            SpecificToolChoice specific = SpecificToolChoice.builder()
                    .name(forcedToolName.get())
                    .build();
            ToolChoice choice = ToolChoice.builder().tool(specific).build();
            builder.toolChoice(choice);
        }
        return builder.build();
    }

    /** Returns a new {@link CachePointBlock} of type {@link CachePointType#DEFAULT}. */
    private static CachePointBlock defaultCachePoint() {
        return CachePointBlock.builder().type(CachePointType.DEFAULT).build();
    }

    /**
     * Reads a Float-typed value from {@code modelProfile.extraParams} for the
     * given key, returning {@code null} when absent or non-numeric. Used for
     * {@code temperature} / {@code topP}.
     */
    private static Float readFloatParam(ModelProfile profile, String key) {
        // Values of other types, such as Boolean, are treated as absent by the final return.
        Object raw = profile.extraParams().get(key);
        if (raw == null) {
            return null;
        }
        // Any Number is narrowed to float, so 0.7 arrives as 0.7f.
        if (raw instanceof Number) {
            return ((Number) raw).floatValue();
        }
        if (raw instanceof String) {
            try {
                // Surrounding whitespace is allowed, so " 0.9 " parses. An unparseable string is
                // treated as absent.
                return Float.valueOf(((String) raw).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------------
    // Document <-> JSON conversion helpers
    // ---------------------------------------------------------------------
    //
    // The SDK's Document type is an opaque JSON-tree representation. The
    // adapter operates in canonical-JSON-string space — at the wire boundary
    // we convert canonical-JSON-string -> SDK Document and back via org.json.

    /**
     * Parses a JSON value (object, array, or scalar) from {@code canonicalJson}
     * and converts the result to the matching SDK {@link Document} variant.
     * A null or empty input yields an empty map Document.
     */
    private static Document jsonStringToDocument(String canonicalJson) throws JSONException {
        // An empty input is mapped to {} instead of a parse error.
        if (canonicalJson == null || canonicalJson.isEmpty()) {
            return Document.fromMap(Collections.<String, Document>emptyMap());
        }
        Object parsed = parseJsonValue(canonicalJson);
        return jsonValueToDocument(parsed);
    }

    /**
     * Parses {@code raw} as an object, an array, or a bare scalar; scalars are
     * returned as-is for {@link #jsonValueToDocument(Object)} to wrap.
     */
    private static Object parseJsonValue(String raw) throws JSONException {
        String trimmed = raw.trim();
        if (trimmed.startsWith("{")) {
            return new JSONObject(trimmed);
        }
        if (trimmed.startsWith("[")) {
            return new JSONArray(trimmed);
        }
        // Bare scalar (string/number/boolean/null). org.json doesn't have a
        // single-value parser, so wrap it in a JSONObject and unwrap it.
        JSONObject wrapper = new JSONObject("{\"v\":" + trimmed + "}");
        // A scalar such as 42 is parsed as {"v":42}, and the Integer 42 is unwrapped here.
        return wrapper.opt("v");
    }

    /**
     * Returns a short label for a {@link Document}'s variant — used in
     * diagnostic messages when a contract check expects a specific shape
     * (e.g., {@code parametersCanonicalJson} must be a JSON object).
     */
    private static String describeDocumentVariant(Document doc) {
        // A Java null and a JSON null are both reported as "null".
        if (doc == null || doc.isNull()) {
            return "null";
        }
        if (doc.isBoolean()) {
            return "boolean";
        }
        if (doc.isNumber()) {
            return "number";
        }
        if (doc.isString()) {
            return "string";
        }
        if (doc.isList()) {
            return "array";
        }
        if (doc.isMap()) {
            return "object";
        }
        return "unknown";
    }

    @SuppressWarnings("unchecked")
    private static Document jsonValueToDocument(Object value) throws JSONException {
        if (value == null || value == JSONObject.NULL) {
            return Document.fromNull();
        }
        if (value instanceof JSONObject) {
            JSONObject obj = (JSONObject) value;
            // TreeMap orders keys, so the Document map has sorted keys regardless of input order.
            Map<String, Document> map = new TreeMap<>();
            for (Iterator<?> it = obj.keys(); it.hasNext();) {
                String key = it.next().toString();
                map.put(key, jsonValueToDocument(obj.opt(key)));
            }
            return Document.fromMap(map);
        }
        if (value instanceof JSONArray) {
            JSONArray arr = (JSONArray) value;
            List<Document> list = new ArrayList<>(arr.length());
            for (int i = 0; i < arr.length(); i++) {
                list.add(jsonValueToDocument(arr.opt(i)));
            }
            return Document.fromList(list);
        }
        if (value instanceof Boolean) {
            return Document.fromBoolean(((Boolean) value).booleanValue());
        }
        // Integer and Long stay integral: 3 becomes the long 3.
        if (value instanceof Integer || value instanceof Long) {
            return Document.fromNumber(((Number) value).longValue());
        }
        // Every other Number, such as 1.5 or a BigDecimal, is converted to double.
        if (value instanceof Number) {
            return Document.fromNumber(((Number) value).doubleValue());
        }
        // Strings and any other value:
        return Document.fromString(value.toString());
    }

    /**
     * Serializes an SDK {@link Document} back to JSON with sorted map keys.
     */
    private static String documentToJsonString(Document doc) {
        StringBuilder sb = new StringBuilder();
        appendDocumentJson(sb, doc);
        return sb.toString();
    }

    @SuppressWarnings("unchecked")
    private static void appendDocumentJson(StringBuilder sb, Document doc) {
        if (doc == null || doc.isNull()) {
            sb.append("null");
            return;
        }
        if (doc.isBoolean()) {
            sb.append(doc.asBoolean());
            return;
        }
        if (doc.isNumber()) {
            SdkNumber n = doc.asNumber();
            // Bedrock numbers are arbitrary-precision; surface as-is.
            sb.append(n.stringValue());
            return;
        }
        if (doc.isString()) {
            sb.append(JSONObject.quote(doc.asString()));
            return;
        }
        if (doc.isList()) {
            sb.append('[');
            List<Document> items = doc.asList();
            for (int i = 0; i < items.size(); i++) {
                if (i > 0) {
                    sb.append(',');
                }
                appendDocumentJson(sb, items.get(i));
            }
            sb.append(']');
            return;
        }
        if (doc.isMap()) {
            sb.append('{');
            boolean first = true;
            // Keys are sorted so the same Document always serialises to the same string, matching
            // the canonical-JSON form used for ToolCall parameters.
            Map<String, Document> sortedMap = new TreeMap<>(doc.asMap());
            for (Map.Entry<String, Document> e : sortedMap.entrySet()) {
                if (!first) {
                    sb.append(',');
                }
                first = false;
                sb.append(JSONObject.quote(e.getKey())).append(':');
                appendDocumentJson(sb, e.getValue());
            }
            sb.append('}');
            return;
        }
        // Unknown variant: surface a deterministic placeholder rather than
        // failing the whole turn.
        sb.append(JSONObject.quote(String.valueOf(doc.unwrap())));
    }

    // ---------------------------------------------------------------------
    // Wire dispatch + single auto-retry
    // ---------------------------------------------------------------------

    private AdapterResponse executeWithRetry(ConverseRequest request, CancellationToken cancellation)
            throws AdapterTransportException, AdapterProtocolException {

        // Only an AdapterTransportException can trigger the second attempt. Protocol exceptions
        // are never retried, and there are at most two calls in total.
        try {
            return executeOnce(request, cancellation);
        } catch (AdapterTransportException e) {
            // Auto-retry once ONLY for transient transport faults (socket timeout,
            // connect failure, unknown host somewhere in the cause chain).
            if (!isAutoRetryable(e)) {
                throw e;
            }
            // The same request object is sent again unchanged.
            final AdapterTransportException firstAttemptFailure = e;
            try {
                Thread.sleep(RETRY_BACKOFF_MS);
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
                throw new AdapterTransportException("Interrupted during retry backoff", ie);
            }

            // Cancellation is checked again after the backoff so a cancel during the sleep stops
            // the second call.
            checkCanceled(cancellation);

            try {
                return executeOnce(request, cancellation);
            } catch (AdapterTransportException retryFailure) {
                // The first failure is kept as suppressed so both attempts stay visible in the
                // thrown exception.
                retryFailure.addSuppressed(firstAttemptFailure);
                throw retryFailure;
            }
        }
    }

    /**
     * Whether a {@link AdapterTransportException} is a transient transport-level
     * fault that warrants a single auto-retry: its cause chain contains a socket
     * timeout, connect failure or unknown host.
     */
    private static boolean isAutoRetryable(AdapterTransportException e) {
        // The walk starts at the cause, because the exception itself is always an adapter type.
        // Cancellation and auth refusals carry no network cause, so they are not retried. A
        // ModelTimeoutException is retried only if one of the listed network exceptions appears in
        // its chain.
        Throwable cause = e.getCause();
        while (cause != null) {
            if ((cause instanceof SocketTimeoutException)
                    || cause instanceof ConnectException
                    || cause instanceof UnknownHostException) {
                return true;
            }
            cause = cause.getCause();
        }
        return false;
    }

    private AdapterResponse executeOnce(ConverseRequest request, CancellationToken cancellation)
            throws AdapterTransportException, AdapterProtocolException {

        checkCanceled(cancellation);

        // Latency is wall-clock time around the converse call only, and covers a single attempt.
        long startMs = System.currentTimeMillis();
        ConverseResponse response;
        try {
            // The Bedrock service exceptions below are subclasses of SdkException, so they must
            // stay ahead of the SdkClientException and SdkException catches. Otherwise they would
            // fall into the generic MALFORMED_RESPONSE path.
            response = bedrockClient.converse(request);
        } catch (AccessDeniedException e) {
            throw new AdapterTransportException(
                    "Bedrock auth refused: " + e.getMessage(), e);
        } catch (ResourceNotFoundException e) {
            throw new AdapterProtocolException(
                    AdapterProtocolException.Category.MODEL_NOT_AVAILABLE,
                    "Bedrock model not available: " + e.getMessage(), e);
        } catch (ModelNotReadyException e) {
            // The model is registered but not yet ready.
            throw new AdapterProtocolException(
                    AdapterProtocolException.Category.MODEL_NOT_AVAILABLE,
                    "Bedrock model not ready: " + e.getMessage(), e);
        } catch (ModelErrorException e) {
            throw new AdapterProtocolException(
                    AdapterProtocolException.Category.PROVIDER_SERVER_ERROR,
                    "Bedrock model error: " + e.getMessage(), e);
        } catch (ValidationException e) {
            throw new AdapterProtocolException(
                    AdapterProtocolException.Category.MALFORMED_RESPONSE,
                    "Bedrock request validation failed: " + e.getMessage(), e);
        } catch (ThrottlingException e) {
            // No retry-after delay is passed.
            throw new AdapterProtocolException(
                    AdapterProtocolException.Category.RATE_LIMITED,
                    "Bedrock rate limit: " + e.getMessage(),
                    OptionalLong.empty(),
                    e);
        } catch (ServiceQuotaExceededException e) {
            // Dedicated QUOTA_EXHAUSTED category so the user-facing message can
            // point at service quotas rather than a rate limit.
            throw new AdapterProtocolException(
                    AdapterProtocolException.Category.QUOTA_EXHAUSTED,
                    "Bedrock service quota exhausted — check your AWS Bedrock quotas "
                            + "(Service Quotas console) or request a limit increase: " + e.getMessage(),
                    e);
        } catch (ServiceUnavailableException e) {
            throw new AdapterProtocolException(
                    AdapterProtocolException.Category.PROVIDER_SERVER_ERROR,
                    "Bedrock service unavailable: " + e.getMessage(), e);
        } catch (InternalServerException e) {
            throw new AdapterProtocolException(
                    AdapterProtocolException.Category.PROVIDER_SERVER_ERROR,
                    "Bedrock internal error: " + e.getMessage(), e);
        } catch (ModelTimeoutException e) {
            // Routed as a transport failure.
            throw new AdapterTransportException(
                    "Bedrock model timeout: " + e.getMessage(), e);
        } catch (SdkClientException e) {
            // Client-side timeouts and transport failures bubble up as
            // SdkClientException; route to AdapterTransportException so the
            // auto-retry can apply.
            throw new AdapterTransportException(
                    "Bedrock client failure: " + e.getMessage(), e);
        } catch (SdkException e) {
            // This covers remaining service-side SDK errors not matched above.
            throw new AdapterProtocolException(
                    AdapterProtocolException.Category.MALFORMED_RESPONSE,
                    "Bedrock service error: " + e.getMessage(), e);
        } catch (RuntimeException e) {
            // Non-SDK runtime failures during the call are also mapped to the protocol exception.
            throw new AdapterProtocolException(
                    AdapterProtocolException.Category.MALFORMED_RESPONSE,
                    "Unexpected error in Bedrock adapter: " + e.getMessage(), e);
        }
        long latencyMs = System.currentTimeMillis() - startMs;
        // Cancellation is checked again after the call returns, so a token canceled mid-flight
        // discards an already received response.
        checkCanceled(cancellation);

        return parseResponse(response, latencyMs);
    }

    private static AdapterResponse parseResponse(ConverseResponse response, long latencyMs)
            throws AdapterProtocolException {

        // A response without output.message is rejected before any content is read.
        if (response.output() == null || response.output().message() == null) {
            throw new AdapterProtocolException(
                    AdapterProtocolException.Category.MALFORMED_RESPONSE,
                    "Bedrock ConverseResponse missing output.message");
        }
        Message msg = response.output().message();

        StringBuilder text = new StringBuilder();
        List<ToolCall> toolCalls = new ArrayList<>();
        if (msg.content() != null) {
            for (int i = 0; i < msg.content().size(); i++) {
                ContentBlock block = msg.content().get(i);
                if (block.text() != null) {
                    // Text blocks are joined with a single newline: "a" then "b" gives "a\nb".
                    if (text.length() > 0) {
                        text.append('\n');
                    }
                    text.append(block.text());
                } else if (block.toolUse() != null) {
                    ToolUseBlock tu = block.toolUse();
                    String inputJson;
                    // An absent input is reported as an empty JSON object.
                    if (tu.input() == null) {
                        inputJson = "{}";
                    } else {
                        // Only object inputs are accepted. An array or scalar input fails the
                        // whole response rather than producing a ToolCall.
                        if (!tu.input().isMap()) {
                            throw new AdapterProtocolException(
                                    AdapterProtocolException.Category.MALFORMED_RESPONSE,
                                    "Bedrock tool_use block " + i
                                            + " has non-object input (Document variant)");
                        }
                        inputJson = documentToJsonString(tu.input());
                    }
                    // The constructor takes name, input JSON, then id.
                    toolCalls.add(new ToolCall(tu.name(), inputJson, tu.toolUseId()));
                }
                // Other block types (toolResult / reasoning / cachePoint) are ignored.
            }
        }

        int inputTokens = 0;
        int outputTokens = 0;
        int cacheCreationTokens = 0;
        int cacheReadTokens = 0;
        TokenUsage usage = response.usage();
        if (usage != null) {
            // Each missing usage count is treated as zero.
            inputTokens = usage.inputTokens() == null ? 0 : usage.inputTokens();
            outputTokens = usage.outputTokens() == null ? 0 : usage.outputTokens();
            cacheCreationTokens = usage.cacheWriteInputTokens() == null ? 0 : usage.cacheWriteInputTokens();
            cacheReadTokens = usage.cacheReadInputTokens() == null ? 0 : usage.cacheReadInputTokens();
        }
        // The third value is the uncached input count, clamped at zero. Input 1000 with 200
        // written and 700 read gives 100. Input 100 with 300 read gives 0 rather than -200.
        CacheUsage cacheUsage = new CacheUsage(
                cacheCreationTokens,
                cacheReadTokens,
                Math.max(0, inputTokens - cacheCreationTokens - cacheReadTokens));

        // Reasoning payloads are not collected from Bedrock responses; always empty.
        List<String> rawReasoningPayloads = Collections.<String>emptyList();

        // Any tool call => ToolUseResponse; else FinalTextResponse.
        if (!toolCalls.isEmpty()) {
            // Text that accompanies tool calls is kept, but an empty string becomes
            // Optional.empty().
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

        // A stop reason is only reported for text-only responses. With tool calls present it is
        // ignored.
        AdapterResponse.FinalTextResponse.StopReason stopReason = mapStopReason(response.stopReason());
        return new AdapterResponse.FinalTextResponse(
                text.toString(),
                stopReason,
                inputTokens,
                outputTokens,
                latencyMs,
                rawReasoningPayloads,
                cacheUsage);
    }

    private static AdapterResponse.FinalTextResponse.StopReason mapStopReason(StopReason sdkReason) {
        if (sdkReason == null) {
            return AdapterResponse.FinalTextResponse.StopReason.OTHER;
        }
        switch (sdkReason) {
            case END_TURN:
                return AdapterResponse.FinalTextResponse.StopReason.END_TURN;
            // TOOL_USE reaches here only when the response had no toolUse blocks.
            case TOOL_USE:
                // tool_use should already be intercepted by the dispatch above; map defensively:
                return AdapterResponse.FinalTextResponse.StopReason.OTHER;
            case MAX_TOKENS:
                return AdapterResponse.FinalTextResponse.StopReason.MAX_TOKENS;
            case STOP_SEQUENCE:
                return AdapterResponse.FinalTextResponse.StopReason.STOP_SEQUENCE;
            // This covers every other StopReason constant the SDK defines.
            default:
                return AdapterResponse.FinalTextResponse.StopReason.OTHER;
        }
    }

    private static void checkCanceled(CancellationToken cancellation) throws AdapterTransportException {
        // Cancellation is raised as a transport exception without a cause, so isAutoRetryable
        // never retries it.
        if (cancellation.isCanceled()) {
            throw new AdapterTransportException("Bedrock request canceled");
        }
    }

    /**
     * Closes the underlying Bedrock client. Should be called when this adapter is no
     * longer needed to release HTTP client resources.
     */
    @Override
    public void close() {
        // After close, further send calls go through a closed client.
        bedrockClient.close();
    }
}
