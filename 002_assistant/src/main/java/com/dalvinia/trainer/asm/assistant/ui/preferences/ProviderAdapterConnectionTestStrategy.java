package com.dalvinia.trainer.asm.assistant.ui.preferences;

import com.dalvinia.trainer.asm.assistant.core.AdapterProtocolException;
import com.dalvinia.trainer.asm.assistant.core.AdapterResponse;
import com.dalvinia.trainer.asm.assistant.core.AdapterTransportException;
import com.dalvinia.trainer.asm.assistant.core.CancellationToken;
import com.dalvinia.trainer.asm.assistant.core.ConversationState;
import com.dalvinia.trainer.asm.assistant.core.Message;
import com.dalvinia.trainer.asm.assistant.core.ModelProfile;
import com.dalvinia.trainer.asm.assistant.core.ModelProfileRegistry;
import com.dalvinia.trainer.asm.assistant.core.ProviderAdapter;
import com.dalvinia.trainer.asm.assistant.model.MessageRole;

import java.util.Collections;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * {@link ConnectionTestStrategy} that sends a one-shot
 * <b>ping</b> — a minimal {@code "Reply with exactly: pong"} user
 * message — through the supplied {@link ProviderAdapter} and
 * classifies the outcome into a user-facing
 * {@link ConnectionTestResult}.
 *
 * <p>A real send exercises the same request-shaping,
 * authentication and error classification as a normal
 * conversation turn. The content of the reply is not checked;
 * any non-null response counts as success.
 *
 * <h2>Error classification</h2>
 * <pre>
 *   AdapterTransportException
 *     → message mentions "cancel": "Canceled."
 *     → network timeout: "Network timeout — check your
 *        connection and try again."
 *     → Azure with an auth hint: "Authentication failed. Check
 *        your access key and endpoint."
 *     → else: "Could not reach provider: &lt;msg&gt;"
 *   AdapterProtocolException on AZURE_RESPONSES
 *     → Azure-specific copy for content filter, missing
 *        deployment, unsupported API version and throttling;
 *        otherwise the generic mapping below.
 *   AdapterProtocolException(RATE_LIMITED)
 *     → "Rate limited — try again later."
 *   AdapterProtocolException(PROVIDER_SERVER_ERROR)
 *     → "Provider server error — try again."
 *   AdapterProtocolException(MODEL_NOT_AVAILABLE)
 *     → "Model '&lt;id&gt;' not available on this endpoint or
 *        region (provider: &lt;kind&gt;)."
 *   AdapterProtocolException(CONTENT_FILTER)
 *     → "Provider content-filter rejected the test payload —
 *        please file a bug."
 *   AdapterProtocolException(MALFORMED_RESPONSE)
 *     → "Provider returned a malformed response — likely a
 *        transient outage."
 *   AdapterProtocolException(QUOTA_EXHAUSTED)
 *     → "Provider account is out of credits or has hit a
 *        permanent quota. ..."
 *   IllegalArgumentException / IllegalStateException
 *     → "Configuration error: &lt;msg&gt;"
 *   any other RuntimeException
 *     → "Unexpected error: &lt;ClassSimpleName&gt;"
 * </pre>
 *
 * <p>The adapter is closed after each test if it is
 * {@link AutoCloseable}.
 *
 * @see ConnectionTestStrategy
 * @see TestConnectionJob
 * @see ProviderAdapter
 */
public final class ProviderAdapterConnectionTestStrategy
		implements ConnectionTestStrategy {

	/** The single-token ping prompt sent as the user message. */
	private static final String PING_USER_MESSAGE =
			"Reply with exactly: pong";

	/** The system prompt sent with the ping. */
	private static final String PING_SYSTEM_PROMPT =
			"You are a connection-test endpoint. Reply with a single short word.";

	/**
	 * One strategy serves one test when the adapter is AutoCloseable, because performTest closes
	 * it in its finally block on every path.
	 */
	private final ProviderAdapter adapter;
	private final String modelId;
	private final ModelProfile.ProviderKind kind;

	/**
	 * Construct a strategy bound to one adapter and model.
	 *
	 * @param adapter the adapter to route the ping through; must
	 *                not be {@code null}. It is closed after the
	 *                test if it implements {@link AutoCloseable}.
	 * @param modelId the configured model id (non-empty).
	 * @param kind    the provider variant (drives error-message
	 *                copy).
	 */
	public ProviderAdapterConnectionTestStrategy(
			ProviderAdapter adapter,
			String modelId,
			ModelProfile.ProviderKind kind) {
		// The null check must come before the trim below, so a null modelId fails with "modelId"
		// rather than inside trim().
		this.adapter = Objects.requireNonNull(adapter, "adapter");
		this.modelId = Objects.requireNonNull(modelId, "modelId");
		// Trimming rejects whitespace-only ids too, e.g. "  " throws here while " gpt " is kept
		// untrimmed.
		if (modelId.trim().isEmpty()) {
			throw new IllegalArgumentException(
					"modelId must be non-empty");
		}
		this.kind = Objects.requireNonNull(kind, "kind");
	}

	@Override
	public ConnectionTestResult performTest(IProgressMonitor monitor) {
		// The early-cancel return sits inside the try, so the adapter is still closed by the
		// finally block even when no request is sent.
		try {
			// Early-cancel guard: don't launch the request at all
			// if the user already canceled.
			if (monitor != null && monitor.isCanceled()) {
				return ConnectionTestResult.failure(
						"Canceled before request.");
			}

			// Profile resolution runs inside the try, so an IllegalArgumentException or
			// IllegalStateException it throws is reported as a configuration error.
			ModelProfile profile = ModelProfileRegistry.profileFor(
					kind, modelId, Optional.empty());
			// Every call builds a new single-message conversation with random thread and message
			// ids; no state is carried between tests.
			String threadId =
					"test-connection-" + UUID.randomUUID();
			Message userMsg = new Message(
					"msg-" + UUID.randomUUID(),
					MessageRole.USER,
					PING_USER_MESSAGE,
					System.currentTimeMillis());
			ConversationState state = new ConversationState(
					Collections.singletonList(userMsg),
					Collections.emptyList(),
					Collections.emptyList(),
					threadId);

			// The token reads the monitor on each check, so a Cancel pressed during the send is
			// visible to the adapter; a null monitor never cancels.
			CancellationToken cancellation =
					new MonitorBackedCancellation(monitor);

			AdapterResponse resp = adapter.send(
					state,
					Collections.emptyList(),
					PING_SYSTEM_PROMPT,
					profile,
					cancellation);
			// A null response is an adapter programming error;
			// report it rather than treating it as success.
			if (resp == null) {
				return ConnectionTestResult.failure(
						"Provider returned null — likely a programming "
								+ "bug in the adapter.");
			}
			// The reply content is not checked: model output is
			// non-deterministic, only a completed round-trip matters.
			return ConnectionTestResult.success(profile.modelId());
		} catch (AdapterTransportException ex) {
			return ConnectionTestResult.failure(
					classifyTransport(ex));
		} catch (AdapterProtocolException ex) {
			return ConnectionTestResult.failure(
					classifyProtocol(ex));
		} catch (IllegalArgumentException | IllegalStateException ex) {
			// Precondition violation while building the profile or
			// sending the request.
			return ConnectionTestResult.failure(
					"Configuration error: " + ex.getMessage());
		} catch (RuntimeException ex) {
			// This broad catch must stay last. Only the simple class name is shown, e.g.
			// "Unexpected error: NullPointerException", never the message.
			return ConnectionTestResult.failure(
					"Unexpected error: " + ex.getClass().getSimpleName());
		} finally {
			// Runs on every exit, including the early cancel, the null response and any caught
			// failure.
			closeAdapterQuietly();
		}
	}

	private String classifyTransport(AdapterTransportException ex) {
		// msg is never null or empty, so the substring checks below cannot throw; an exception
		// without a message is matched by its class name.
		String msg = safeMessage(ex);
		// Canceled in flight: the copy should reflect the user's
		// Cancel click rather than a network problem.
		if (msg.toLowerCase().contains("cancel")) {
			return "Canceled.";
		}
		// This is checked after cancel, so "request canceled after timeout" yields "Canceled.",
		// not the timeout copy.
		if (msg.toLowerCase().contains("timeout")
				|| msg.toLowerCase().contains("timed out")) {
			return "Network timeout — check your connection and "
					+ "try again.";
		}
		// Azure only: a transport failure whose message hints at
		// an authentication problem gets the auth copy.
		if (isAzure() && looksLikeAuthFailure(msg)) {
			// For other kinds, a message such as "401 Unauthorized" ends up as "Could not reach
			// provider: 401 Unauthorized".
			return "Authentication failed. Check your access key and endpoint.";
		}
		// Surface the underlying message so the user can triage
		// without a log dump.
		return "Could not reach provider: " + msg;
	}

	private String classifyProtocol(AdapterProtocolException ex) {
		AdapterProtocolException.Category cat = ex.category();
		// A null category skips both the Azure markers and the switch, and reports the raw
		// message.
		if (cat == null) {
			return "Provider error: " + safeMessage(ex);
		}
		// Azure failures get payload-marker based copy first; a
		// null result falls through to the category mapping.
		if (isAzure()) {
			// Azure copy wins over the switch, e.g. CONTENT_FILTER on Azure reads "Request blocked
			// by Azure content policy." instead of asking for a bug report.
			String azure = classifyAzureProtocol(cat, safeMessage(ex));
			if (azure != null) return azure;
		}
		switch (cat) {
			case RATE_LIMITED:
				return "Rate limited — try again later.";
			case PROVIDER_SERVER_ERROR:
				return "Provider server error — try again.";
			case MODEL_NOT_AVAILABLE:
				return "Model '" + modelId + "' not available on "
						+ "this endpoint or region (provider: "
						+ kind.name() + ").";
			case CONTENT_FILTER:
				return "Provider content-filter rejected the test "
						+ "payload — please file a bug.";
			case MALFORMED_RESPONSE:
				return "Provider returned a malformed response — "
						+ "likely a transient outage.";
			case QUOTA_EXHAUSTED:
				return "Provider account is out of credits or has hit "
						+ "a permanent quota. Check billing or service "
						+ "quotas in the provider console before retrying.";
			// Any category not listed above shows the raw exception message.
			default:
				return "Provider error: " + safeMessage(ex);
		}
	}

	/** Provider-variant guard for the Azure-specific branches. */
	private boolean isAzure() {
		return kind == ModelProfile.ProviderKind.AZURE_RESPONSES;
	}

	/**
	 * Inspect an Azure failure's category and message text for
	 * Azure error markers (matched case-insensitively). Returns
	 * {@code null} when no Azure-specific copy applies, letting
	 * {@link #classifyProtocol} fall through to the generic
	 * category-keyed mapping.
	 *
	 * @param cat     the protocol category classified by the adapter
	 * @param message the exception's message (never {@code null})
	 */
	private String classifyAzureProtocol(AdapterProtocolException.Category cat,
			String message) {
		String lower = message.toLowerCase();
		if (cat == AdapterProtocolException.Category.CONTENT_FILTER
				|| lower.contains("content_filter")) {
			return "Request blocked by Azure content policy.";
		}
		// Message markers are tested before the category checks below, so a MODEL_NOT_AVAILABLE
		// whose text holds "invalid_api_version" gets the API-version copy.
		if (lower.contains("deploymentnotfound")) {
			return "Deployment not found. Check the deployment name.";
		}
		if (lower.contains("invalid_api_version")) {
			return "API version not supported. Check the service "
					+ "version, or leave it blank.";
		}
		// Without a specific marker, an unavailable model on Azure
		// is reported as a missing deployment.
		if (cat == AdapterProtocolException.Category.MODEL_NOT_AVAILABLE) {
			return "Deployment not found. Check the deployment name.";
		}
		if (cat == AdapterProtocolException.Category.RATE_LIMITED) {
			return "Throttled by Azure (rate or quota limit). "
					+ "Back off and retry; honor Retry-After if the "
					+ "response provided one.";
		}
		// PROVIDER_SERVER_ERROR, MALFORMED_RESPONSE and QUOTA_EXHAUSTED without a marker reach
		// here and use the generic copy.
		return null;
	}

	/**
	 * Best-effort auth signal: the message mentions "auth",
	 * "401" or "403".
	 */
	private static boolean looksLikeAuthFailure(String message) {
		String lower = message.toLowerCase();
		return lower.contains("auth")
				|| lower.contains("401")
				|| lower.contains("403");
	}

	/** Returns the exception's message, or the exception's simple
	 * class name when the message is null or empty. */
	private String safeMessage(Exception ex) {
		String m = ex.getMessage();
		// Callers rely on a non-empty result: both the substring checks and the "<prefix>: " + msg
		// copy use it directly.
		return (m == null || m.isEmpty()) ? ex.getClass().getSimpleName() : m;
	}

	/** Best-effort close if the adapter is closeable; any
	 * close-time exception is swallowed since the test has
	 * already completed. */
	private void closeAdapterQuietly() {
		// An adapter that is not AutoCloseable is left untouched.
		if (adapter instanceof AutoCloseable) {
			try {
				((AutoCloseable) adapter).close();
			} catch (Exception ignored) {
				// close errors are non-actionable here.
			}
		}
	}

	/**
	 * Cancellation token that reports the progress monitor's
	 * {@link IProgressMonitor#isCanceled()} state to the adapter.
	 */
	private static final class MonitorBackedCancellation
			implements CancellationToken {
		private final IProgressMonitor monitor;

		/**
		 * @param monitor the Job's monitor; may be {@code null}, in
		 *                which case the token never reports
		 *                canceled.
		 */
		MonitorBackedCancellation(IProgressMonitor monitor) {
			this.monitor = monitor;
		}

		@Override
		public boolean isCanceled() {
			// Evaluated on every call rather than cached, so it reflects a cancel requested while
			// the request is in flight.
			return monitor != null && monitor.isCanceled();
		}
	}
}
