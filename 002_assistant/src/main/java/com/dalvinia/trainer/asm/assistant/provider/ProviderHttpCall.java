package com.dalvinia.trainer.asm.assistant.provider;

import com.aldelix.util.Debug;
import com.dalvinia.trainer.asm.assistant.core.AdapterProtocolException;
import com.dalvinia.trainer.asm.assistant.core.AdapterTransportException;
import com.dalvinia.trainer.asm.assistant.core.CancellationToken;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Locale;
import java.util.Map;
import java.util.OptionalLong;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One provider's JSON-over-HTTP endpoint, as the HTTP adapters
 * ({@link AnthropicMessagesAdapter}, {@link OpenAIResponsesAdapter}) call it:
 * POSTs a JSON body, waits for the answer while watching the
 * {@link CancellationToken}, retries once on transient transport faults, and maps
 * the HTTP outcome onto the adapter exception contract.
 *
 * <h3>Error mapping</h3>
 * <pre>
 *   connect failure, unknown host, timeout  → AdapterTransportException (auto-retried once)
 *   HTTP 401 / 403                          → AdapterTransportException ("auth refused")
 *   HTTP 408                                → AdapterTransportException ("timed out")
 *   HTTP 402, or an error marked as out of
 *     credits / quota (any status)          → QUOTA_EXHAUSTED
 *   HTTP 429                                → RATE_LIMITED, with Retry-After when given
 *   HTTP 404                                → MODEL_NOT_AVAILABLE
 *   HTTP 5xx (529 = overloaded)             → PROVIDER_SERVER_ERROR
 *   other HTTP 4xx (bad request)            → MALFORMED_RESPONSE ("request rejected")
 *   2xx with a body that is not JSON        → MALFORMED_RESPONSE
 * </pre>
 * Both APIs report errors as {@code {"error":{"type","code","message"}}}; the
 * exception message carries the status, type and provider message.
 */
final class ProviderHttpCall {

    /** Backoff before the single auto-retry. */
    private static final long RETRY_BACKOFF_MS = 500L;
    /** How often an in-flight request checks the cancellation token. */
    private static final long CANCEL_POLL_MS = 200L;
    /** Longest provider error text carried into an exception message. */
    private static final int MAX_ERROR_TEXT = 500;

    private final String providerLabel;
    private final URI endpoint;
    private final HttpClient httpClient;

    /**
     * @param providerLabel name used in exception messages (e.g. {@code "Anthropic"})
     * @param endpoint      the URL requests are POSTed to
     */
    ProviderHttpCall(String providerLabel, URI endpoint) {
        this.providerLabel = providerLabel;
        this.endpoint = endpoint;
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(30))
                .build();
    }

    /**
     * Resolves an endpoint from a base-URL system property: the property's value
     * when it is an http(s) URL, else {@code defaultBaseUrl}; {@code path} is
     * appended (e.g. {@code "/v1/messages"}).
     */
    static URI endpoint(String key, String defaultBaseUrl, String path) {
        String base = defaultBaseUrl;
        String raw = System.getProperty(key);
        if (raw != null && !raw.trim().isEmpty()) {
            String trimmed = raw.trim();
            try {
                URI uri = URI.create(trimmed);
                String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
                if ((scheme.equals("http") || scheme.equals("https")) && uri.getHost() != null) {
                    base = trimmed;
                } else {
                    Debug.log.out("ProviderHttpCall.endpoint() - " + key + "=" + raw
                            + " is not an http(s) URL; using default " + defaultBaseUrl);
                }
            } catch (IllegalArgumentException e) {
                Debug.log.out("ProviderHttpCall.endpoint() - " + key + "=" + raw
                        + " is not a valid URL; using default " + defaultBaseUrl);
            }
        }
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        return URI.create(base + path);
    }

    /**
     * POSTs {@code body} with the given headers and returns the parsed JSON answer.
     *
     * @param timeoutMs per-request timeout
     * @throws AdapterTransportException on transport failures, auth refusal and cancellation
     * @throws AdapterProtocolException  on provider errors and malformed answers
     */
    JSONObject post(Map<String, String> headers, JSONObject body, long timeoutMs,
            CancellationToken cancellation)
            throws AdapterTransportException, AdapterProtocolException {

        HttpRequest.Builder builder = HttpRequest.newBuilder(endpoint)
                .timeout(Duration.ofMillis(timeoutMs))
                .header("content-type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8));
        for (Map.Entry<String, String> h : headers.entrySet()) {
            builder.header(h.getKey(), h.getValue());
        }
        HttpRequest request = builder.build();

        try {
            return postOnce(request, cancellation);
        } catch (AdapterTransportException e) {
            // Auto-retry once ONLY for transient transport faults.
            if (!isAutoRetryable(e)) {
                throw e;
            }
            Debug.log.out("ProviderHttpCall.post() - " + e.getMessage() + "; retrying once");
            try {
                Thread.sleep(RETRY_BACKOFF_MS);
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
                throw new AdapterTransportException("Interrupted during retry backoff", ie);
            }
            checkCanceled(cancellation);
            try {
                return postOnce(request, cancellation);
            } catch (AdapterTransportException retryFailure) {
                retryFailure.addSuppressed(e);
                throw retryFailure;
            }
        }
    }

    /**
     * Whether a {@link AdapterTransportException} is a transient transport-level
     * fault that warrants a single auto-retry: its cause chain contains a
     * timeout, connect failure or unknown host.
     */
    private static boolean isAutoRetryable(AdapterTransportException e) {
        Throwable cause = e.getCause();
        while (cause != null) {
            if (cause instanceof HttpTimeoutException
                    || cause instanceof SocketTimeoutException
                    || cause instanceof ConnectException
                    || cause instanceof UnknownHostException) {
                return true;
            }
            cause = cause.getCause();
        }
        return false;
    }

    private JSONObject postOnce(HttpRequest request, CancellationToken cancellation)
            throws AdapterTransportException, AdapterProtocolException {

        checkCanceled(cancellation);
        HttpResponse<String> response = await(
                httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8)),
                cancellation);
        checkCanceled(cancellation);

        int status = response.statusCode();
        if (status < 200 || status > 299) {
            throwForStatus(response);
        }
        try {
            return new JSONObject(response.body());
        } catch (JSONException e) {
            throw new AdapterProtocolException(
                    AdapterProtocolException.Category.MALFORMED_RESPONSE,
                    providerLabel + " returned a body that is not a JSON object: " + abbreviate(response.body()),
                    e);
        }
    }

    /** Waits for the exchange, abandoning it when the token reports canceled. */
    private HttpResponse<String> await(CompletableFuture<HttpResponse<String>> future,
            CancellationToken cancellation) throws AdapterTransportException {
        while (true) {
            try {
                return future.get(CANCEL_POLL_MS, TimeUnit.MILLISECONDS);
            } catch (TimeoutException e) {
                if (cancellation.isCanceled()) {
                    future.cancel(true);
                    throw new AdapterTransportException(providerLabel + " request canceled");
                }
            } catch (InterruptedException e) {
                future.cancel(true);
                Thread.currentThread().interrupt();
                throw new AdapterTransportException(providerLabel + " request interrupted", e);
            } catch (ExecutionException e) {
                Throwable cause = e.getCause() == null ? e : e.getCause();
                if (isTimeout(cause)) {
                    throw new AdapterTransportException(
                            providerLabel + " request timed out: " + describe(cause), cause);
                }
                if (cause instanceof IOException) {
                    throw new AdapterTransportException(
                            providerLabel + " connection failed: " + describe(cause), cause);
                }
                throw new AdapterTransportException(
                        providerLabel + " client failure: " + describe(cause), cause);
            }
        }
    }

    private static boolean isTimeout(Throwable t) {
        for (Throwable c = t; c != null; c = c.getCause()) {
            if (c instanceof HttpTimeoutException || c instanceof SocketTimeoutException) {
                return true;
            }
        }
        return false;
    }

    private void throwForStatus(HttpResponse<String> response)
            throws AdapterTransportException, AdapterProtocolException {

        int status = response.statusCode();
        String type = "";
        String code = "";
        String message = abbreviate(response.body());
        try {
            JSONObject error = new JSONObject(response.body()).optJSONObject("error");
            if (error != null) {
                type = error.optString("type", "");
                code = error.optString("code", "");
                message = abbreviate(error.optString("message", message));
            }
        } catch (JSONException e) {
            // Not a JSON error body: keep the raw text.
        }
        String detail = "HTTP " + status + (type.isEmpty() ? "" : " " + type) + ": " + message;

        if (status == 401 || status == 403) {
            throw new AdapterTransportException(providerLabel + " auth refused (" + detail + ")");
        }
        if (status == 408) {
            throw new AdapterTransportException(providerLabel + " request timed out (" + detail + ")");
        }
        if (isQuotaExhausted(status, type, code, message)) {
            throw new AdapterProtocolException(
                    AdapterProtocolException.Category.QUOTA_EXHAUSTED,
                    providerLabel + " account quota exhausted — check billing and usage limits "
                            + "in the provider console: " + detail);
        }
        if (status == 429) {
            throw new AdapterProtocolException(
                    AdapterProtocolException.Category.RATE_LIMITED,
                    providerLabel + " rate limit: " + detail,
                    retryAfterMs(response));
        }
        if (status == 404) {
            throw new AdapterProtocolException(
                    AdapterProtocolException.Category.MODEL_NOT_AVAILABLE,
                    providerLabel + " model not available: " + detail);
        }
        if (status >= 500) {
            throw new AdapterProtocolException(
                    AdapterProtocolException.Category.PROVIDER_SERVER_ERROR,
                    providerLabel + " server error: " + detail);
        }
        if (status >= 400) {
            throw new AdapterProtocolException(
                    AdapterProtocolException.Category.MALFORMED_RESPONSE,
                    providerLabel + " request rejected: " + detail);
        }
        throw new AdapterProtocolException(
                AdapterProtocolException.Category.MALFORMED_RESPONSE,
                providerLabel + " unexpected answer: " + detail);
    }

    /**
     * Out of credits rather than over a rate: HTTP 402, OpenAI's
     * {@code insufficient_quota}, Anthropic's {@code billing_error} or its
     * "credit balance is too low" refusal.
     */
    private static boolean isQuotaExhausted(int status, String type, String code, String message) {
        return status == 402
                || "insufficient_quota".equals(code)
                || "insufficient_quota".equals(type)
                || "billing_error".equals(type)
                || message.toLowerCase(Locale.ROOT).contains("credit balance");
    }

    /** Reads {@code retry-after-ms}, else {@code retry-after} (seconds). */
    private static OptionalLong retryAfterMs(HttpResponse<String> response) {
        try {
            String ms = response.headers().firstValue("retry-after-ms").orElse(null);
            if (ms != null) {
                return OptionalLong.of(Math.max(0L, (long) Double.parseDouble(ms.trim())));
            }
            String seconds = response.headers().firstValue("retry-after").orElse(null);
            if (seconds != null) {
                return OptionalLong.of(Math.max(0L, (long) (Double.parseDouble(seconds.trim()) * 1000d)));
            }
        } catch (NumberFormatException e) {
            // An HTTP-date or other form: no hint.
        }
        return OptionalLong.empty();
    }

    private void checkCanceled(CancellationToken cancellation) throws AdapterTransportException {
        if (cancellation.isCanceled()) {
            throw new AdapterTransportException(providerLabel + " request canceled");
        }
    }

    private static String describe(Throwable t) {
        String m = t.getMessage();
        return (m == null || m.isEmpty()) ? t.getClass().getSimpleName() : m;
    }

    private static String abbreviate(String text) {
        if (text == null) {
            return "";
        }
        String flat = text.replace('\n', ' ').replace('\r', ' ').trim();
        return flat.length() <= MAX_ERROR_TEXT ? flat : flat.substring(0, MAX_ERROR_TEXT) + "…";
    }
}
