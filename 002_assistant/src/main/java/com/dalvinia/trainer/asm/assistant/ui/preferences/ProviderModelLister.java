package com.dalvinia.trainer.asm.assistant.ui.preferences;

import com.aldelix.util.Debug;
import com.dalvinia.trainer.asm.assistant.core.ModelProfile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Helper that supplies a list of model IDs for one of the
 * supported provider kinds. Tries a live endpoint first and
 * falls back to a hard-coded per-kind static list when the live
 * call throws, returns {@code null}, or returns an empty list.
 *
 * <p>The live call sits behind the {@link LiveEndpoint} strategy
 * interface so the lister itself does not depend on any provider
 * SDK and can be tested in-process.</p>
 *
 * <p>When the static fallback is used, the result's
 * {@link ModelListResult#diagnosticDetail()} explains why.</p>
 *
 * <p>Stateless apart from the injected {@link LiveEndpoint}.</p>
 */
public final class ProviderModelLister {

	/**
	 * Where each result came from, so a panel can show whether
	 * the list it displays is live or approximate.
	 */
	public enum Source {
		/** The list came from the live provider endpoint. */
		LIVE,
		/** The list came from the hard-coded per-kind static
		 * fallback. The accompanying
		 * {@link ModelListResult#diagnosticDetail()} explains
		 * why. */
		STATIC_FALLBACK
	}

	/** Per-call credentials + region passed in by the caller. */
	public static final class ProviderCredentials {
		/**
		 * Neither value is checked; nulls and blanks reach the live endpoint as given.
		 */
		private final String apiKey;
		private final String region;

		/**
		 * @param apiKey the API key (may be blank)
		 * @param region the region hint (may be blank)
		 */
		public ProviderCredentials(String apiKey, String region) {
			this.apiKey = apiKey;
			this.region = region;
		}

		/** @return the API key (possibly blank). */
		public String apiKey() { return apiKey; }

		/** @return the region hint (possibly blank). */
		public String region() { return region; }
	}

	/**
	 * Pluggable strategy for the live-endpoint call.
	 */
	public interface LiveEndpoint {
		/**
		 * Try to fetch the live model list for {@code kind}. A
		 * {@code null} or empty result, or any thrown exception,
		 * makes the lister fall back to the static list.
		 *
		 * @param kind        the provider kind (non-null)
		 * @param credentials API key + region hint
		 * @return the live model-id list
		 * @throws Exception any error — caught by the lister and
		 *         converted into a static-fallback result
		 */
		List<String> fetch(ModelProfile.ProviderKind kind,
				ProviderCredentials credentials) throws Exception;
	}

	/** Result of a {@link ProviderModelLister#listModels} call —
	 * the resolved list + provenance + optional diagnostic
	 * detail when the fallback fired. */
	public static final class ModelListResult {
		private final List<String> modelIds;
		private final Source source;
		private final String diagnosticDetail;

		/**
		 * @param modelIds         the resolved model ids; copied
		 *                         into an unmodifiable list
		 * @param source           the {@link Source} flag
		 * @param diagnosticDetail note explaining the fallback;
		 *                         {@code null} for
		 *                         {@link Source#LIVE}
		 */
		public ModelListResult(List<String> modelIds, Source source,
				String diagnosticDetail) {
			// The null check runs before the copy. The copy means later changes to the caller's
			// list do not show through; null elements are kept.
			this.modelIds = Collections.unmodifiableList(
					new ArrayList<String>(
							Objects.requireNonNull(modelIds, "modelIds")));
			this.source = Objects.requireNonNull(source, "source");
			// Not cross-checked against source; any combination is accepted.
			this.diagnosticDetail = diagnosticDetail;
		}

		/** @return unmodifiable list of the resolved model ids —
		 * never {@code null}, possibly empty. */
		public List<String> modelIds() {
			return modelIds;
		}

		/** @return the provenance flag. */
		public Source source() {
			return source;
		}

		/** @return the diagnostic note, or {@code null}. */
		public String diagnosticDetail() {
			return diagnosticDetail;
		}

		@Override
		public String toString() {
			// Prints only the size, e.g. "ModelListResult{source=LIVE, modelIds=3 ids}", not the
			// ids themselves.
			return "ModelListResult{source=" + source
					+ ", modelIds=" + modelIds.size() + " ids"
					+ (diagnosticDetail != null
					? ", diagnostic=" + diagnosticDetail : "")
					+ "}";
		}
	}

	/** Static per-kind fallback lists. */
	static final Map<ModelProfile.ProviderKind, List<String>> STATIC_FALLBACK =
			buildStaticFallback();

	/**
	 * Both each list and the map are unmodifiable, so staticFallbackFor can hand out these shared
	 * instances directly. A kind with no entry here yields an empty list.
	 */
	private static Map<ModelProfile.ProviderKind, List<String>> buildStaticFallback() {
		Map<ModelProfile.ProviderKind, List<String>> m =
				new EnumMap<ModelProfile.ProviderKind, List<String>>(
						ModelProfile.ProviderKind.class);
		// Anthropic Messages API.
		m.put(ModelProfile.ProviderKind.ANTHROPIC_MESSAGES,
				Collections.unmodifiableList(Arrays.asList(
						"claude-sonnet-4-6",
						"claude-sonnet-4-5",
						"claude-opus-4-6")));

		// OpenAI Responses API.
		m.put(ModelProfile.ProviderKind.OPENAI_RESPONSES,
				Collections.unmodifiableList(Arrays.asList(
						"gpt-5.5",
						"gpt-5.5-pro",
						"gpt-5.5-mini",
						"gpt-5.4",
						"gpt-5.4-pro",
						"gpt-5.4-mini")));

		// Azure OpenAI Responses API — deployment names are
		// user-chosen; these are common naming conventions.
		m.put(ModelProfile.ProviderKind.AZURE_RESPONSES,
				Collections.unmodifiableList(Arrays.asList(
						"gpt-4o",
						"gpt-4",
						"gpt-35-turbo")));

		// AWS Bedrock — cross-region inference-profile IDs.
		m.put(ModelProfile.ProviderKind.BEDROCK_CONVERSE,
				Collections.unmodifiableList(Arrays.asList(
						"us.anthropic.claude-sonnet-4-6",
						"us.anthropic.claude-opus-4-6")));

		return Collections.unmodifiableMap(m);
	}

	private final LiveEndpoint liveEndpoint;

	/**
	 * @param liveEndpoint pluggable live-call strategy (non-null)
	 */
	public ProviderModelLister(LiveEndpoint liveEndpoint) {
		this.liveEndpoint = Objects.requireNonNull(liveEndpoint, "liveEndpoint");
	}

	/**
	 * Convenience factory: lister with a stub
	 * {@link LiveEndpoint} that always throws, so
	 * {@link #listModels} always returns the static fallback.
	 *
	 * @return a lister that always falls back to static lists
	 */
	public static ProviderModelLister staticOnly() {
		return new ProviderModelLister(new LiveEndpoint() {
			@Override
			public List<String> fetch(ModelProfile.ProviderKind kind,
					ProviderCredentials credentials) throws Exception {
				// listModels catches this like any live failure, so every call logs a line and
				// returns the static list with "live endpoint failed:
				// UnsupportedOperationException: staticOnly lister — no live endpoint wired".
				throw new UnsupportedOperationException(
						"staticOnly lister — no live endpoint wired");
			}
		});
	}

	/**
	 * List the model IDs available for {@code kind}. Tries
	 * the live endpoint first; if it returns {@code null} or an
	 * empty list, or throws, returns the static per-kind list
	 * with {@link Source#STATIC_FALLBACK} and a diagnostic note
	 * naming the failure. Failures are also logged.
	 *
	 * @param kind        the provider kind (non-null)
	 * @param credentials the credentials passed to the live endpoint
	 * @return the resolved model list — never {@code null}
	 */
	public ModelListResult listModels(ModelProfile.ProviderKind kind,
			ProviderCredentials credentials) {
		// Only kind is required; credentials may be null and are passed through unchanged.
		Objects.requireNonNull(kind, "kind");
		try {
			List<String> live = liveEndpoint.fetch(kind, credentials);
			// The null test must precede isEmpty() to avoid a NullPointerException.
			if (live == null) {
				return fallback(kind, "live endpoint returned null");
			}
			if (live.isEmpty()) {
				return fallback(kind, "live endpoint returned 0 models");
			}
			// A non-empty live list is used as is; it is neither merged with nor checked against
			// the static list.
			return new ModelListResult(live, Source.LIVE, null);
		} catch (Exception e) {
			// Restore the interrupt flag so the calling thread can
			// still observe it.
			if (e instanceof InterruptedException) {
				// After restoring the flag, the method still returns the fallback instead of
				// propagating the interrupt.
				Thread.currentThread().interrupt();
			}
			// The log names the full exception class while the diagnostic uses the simple name,
			// e.g. "java.io.IOException" versus "IOException".
			Debug.log.out(
					"ProviderModelLister: live endpoint for " + kind
							+ " failed: " + e.getClass().getName()
							+ (e.getMessage() != null ? ": " + e.getMessage() : ""));
			return fallback(kind,
					"live endpoint failed: " + e.getClass().getSimpleName()
							+ (e.getMessage() != null ? ": " + e.getMessage() : ""));
		}
	}

	/**
	 * Build the static-fallback result for {@code kind}.
	 *
	 * @param kind the provider kind
	 * @param why  the diagnostic note
	 * @return static-fallback result (never {@code null})
	 */
	private static ModelListResult fallback(ModelProfile.ProviderKind kind,
			String why) {
		List<String> staticList = STATIC_FALLBACK.get(kind);
		if (staticList == null) {
			// A kind without a static entry degrades to an empty
			// list.
			staticList = Collections.emptyList();
		}
		// Never null: an unmapped kind gives an empty STATIC_FALLBACK result that still carries
		// the diagnostic note.
		return new ModelListResult(staticList, Source.STATIC_FALLBACK, why);
	}

	/**
	 * Direct accessor: the static list for {@code kind} without
	 * attempting a live call.
	 *
	 * @param kind the provider kind (non-null)
	 * @return the static list — never {@code null}, possibly
	 *         empty for a kind without an entry
	 */
	public static List<String> staticFallbackFor(ModelProfile.ProviderKind kind) {
		Objects.requireNonNull(kind, "kind");
		List<String> result = STATIC_FALLBACK.get(kind);
		// Returns the shared unmodifiable list itself, so callers cannot alter the fallback data.
		return result != null ? result : Collections.<String>emptyList();
	}
}
