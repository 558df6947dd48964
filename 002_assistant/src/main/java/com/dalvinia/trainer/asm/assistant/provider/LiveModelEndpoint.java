package com.dalvinia.trainer.asm.assistant.provider;

import com.dalvinia.trainer.asm.assistant.core.ModelProfile;
import com.dalvinia.trainer.asm.assistant.ui.preferences.ProviderModelLister;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.DefaultCredentialsProvider;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.http.apache.ApacheHttpClient;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.bedrock.BedrockClient;
import software.amazon.awssdk.services.bedrock.model.FoundationModelSummary;
import software.amazon.awssdk.services.bedrock.model.ListFoundationModelsResponse;
import software.amazon.awssdk.services.bedrock.model.ModelModality;

/**
 * {@link ProviderModelLister.LiveEndpoint} that asks the provider itself which
 * models it offers:
 * <ul>
 *   <li>Anthropic: {@code GET {base}/v1/models} with {@code x-api-key} and
 *       {@code anthropic-version}; base URL as {@link AnthropicMessagesAdapter}
 *       resolves it;</li>
 *   <li>OpenAI: {@code GET {base}/v1/models} with a Bearer token; base URL as
 *       {@link OpenAIResponsesAdapter} resolves it;</li>
 *   <li>AWS Bedrock: the control plane's ListFoundationModels (text output) in
 *       the given region, through the AWS SDK, whose own endpoint settings
 *       apply.</li>
 * </ul>
 * Any failure is thrown; the lister then falls back to its static list.
 */
public final class LiveModelEndpoint implements ProviderModelLister.LiveEndpoint {

    private static final String ANTHROPIC_VERSION = "2023-06-01";
    /** Longest page of models the Anthropic API returns. */
    private static final int ANTHROPIC_PAGE_LIMIT = 1000;
    private static final Duration TIMEOUT = Duration.ofSeconds(15);
    /** Longest provider error text carried into an exception message. */
    private static final int MAX_ERROR_TEXT = 300;

    private final String awsAccessKey;
    private final String awsSecretKey;

    /**
     * @param awsAccessKey AWS access key id for Bedrock; null/empty = the AWS
     *                     SDK's default credential chain
     * @param awsSecretKey AWS secret access key for Bedrock
     */
    public LiveModelEndpoint(String awsAccessKey, String awsSecretKey) {
        this.awsAccessKey = awsAccessKey;
        this.awsSecretKey = awsSecretKey;
    }

    @Override
    public List<String> fetch(ModelProfile.ProviderKind kind,
            ProviderModelLister.ProviderCredentials credentials) throws Exception {
        switch (kind) {
            case ANTHROPIC_MESSAGES: {
                URI uri = ProviderHttpCall.endpoint(AnthropicMessagesAdapter.KEY_BASE_URL,
                        AnthropicMessagesAdapter.DEFAULT_BASE_URL, "/v1/models?limit=" + ANTHROPIC_PAGE_LIMIT);
                HttpRequest request = HttpRequest.newBuilder(uri).timeout(TIMEOUT).GET()
                        .header("x-api-key", nonNull(credentials.apiKey()))
                        .header("anthropic-version", ANTHROPIC_VERSION)
                        .build();
                return modelIds("Anthropic", request);
            }
            case OPENAI_RESPONSES: {
                URI uri = ProviderHttpCall.endpoint(OpenAIResponsesAdapter.KEY_BASE_URL,
                        OpenAIResponsesAdapter.DEFAULT_BASE_URL, "/v1/models");
                HttpRequest request = HttpRequest.newBuilder(uri).timeout(TIMEOUT).GET()
                        .header("authorization", "Bearer " + nonNull(credentials.apiKey()))
                        .build();
                return modelIds("OpenAI", request);
            }
            case BEDROCK_CONVERSE:
                return bedrockModelIds(credentials.region());
            default:
                throw new UnsupportedOperationException("No live model list for " + kind);
        }
    }

    /** GETs a {@code {"data":[{"id":...}]}} list and returns the ids. */
    private static List<String> modelIds(String providerLabel, HttpRequest request)
            throws IOException, InterruptedException {
        HttpClient client = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();
        HttpResponse<String> response = client.send(request,
                HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        if (response.statusCode() != 200) {
            throw new IOException(providerLabel + " model list: HTTP " + response.statusCode()
                    + " " + errorText(response.body()));
        }
        List<String> ids = new ArrayList<>();
        try {
            JSONArray data = new JSONObject(response.body()).getJSONArray("data");
            for (int i = 0; i < data.length(); i++) {
                String id = data.getJSONObject(i).optString("id", "");
                if (!id.isEmpty()) {
                    ids.add(id);
                }
            }
        } catch (JSONException e) {
            throw new IOException(providerLabel + " model list is malformed: " + e.getMessage(), e);
        }
        return ids;
    }

    private List<String> bedrockModelIds(String region) {
        if (region == null || region.trim().isEmpty()) {
            throw new IllegalArgumentException("an AWS region is required");
        }
        AwsCredentialsProvider credentials = (awsAccessKey != null && !awsAccessKey.trim().isEmpty())
                ? StaticCredentialsProvider.create(AwsBasicCredentials.create(awsAccessKey.trim(),
                        nonNull(awsSecretKey).trim()))
                : DefaultCredentialsProvider.create();
        try (BedrockClient client = BedrockClient.builder()
                .region(Region.of(region.trim()))
                .credentialsProvider(credentials)
                .httpClient(ApacheHttpClient.builder()
                        .connectionTimeout(TIMEOUT)
                        .socketTimeout(TIMEOUT)
                        .build())
                .build()) {
            ListFoundationModelsResponse response = client.listFoundationModels(
                    r -> r.byOutputModality(ModelModality.TEXT));
            List<String> ids = new ArrayList<>();
            for (FoundationModelSummary summary : response.modelSummaries()) {
                ids.add(summary.modelId());
            }
            return ids;
        }
    }

    /** The provider's error message, else the start of the body. */
    private static String errorText(String body) {
        String text = body == null ? "" : body;
        try {
            Object error = new JSONObject(text).opt("error");
            if (error instanceof JSONObject) {
                text = ((JSONObject) error).optString("message", text);
            }
        } catch (JSONException e) {
            // Not a JSON error body: keep the raw text.
        }
        return text.length() <= MAX_ERROR_TEXT ? text : text.substring(0, MAX_ERROR_TEXT) + "…";
    }

    private static String nonNull(String value) {
        return value == null ? "" : value;
    }
}
