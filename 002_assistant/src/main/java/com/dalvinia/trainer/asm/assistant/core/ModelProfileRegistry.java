package com.dalvinia.trainer.asm.assistant.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * Centralized, maintainer-editable registry mapping
 * {@code (ProviderKind, modelId)} pairs to {@link ModelProfile}
 * instances. Resolver call sites go through
 * {@link #profileFor(ModelProfile.ProviderKind, String, Optional)}.
 *
 * <p><b>Immutability.</b> The row table and provider defaults are built
 * once at class-init and are unmodifiable. Resolved profiles are cached
 * and shared between callers.</p>
 *
 * <p><b>Fallback logic for unrecognized modelIds.</b> When no registered
 * pattern matches the caller's {@code modelId} for the given
 * {@link ModelProfile.ProviderKind}, the registry falls back to the
 * provider's default variant and emits one WARNING-level log message
 * naming the unrecognized {@code modelId} and the substituted variant.
 * OpenAI-Responses and Azure-Responses default to {@code "gpt-5-5"};
 * Anthropic and Bedrock default to {@code "claude-4"}. The resulting
 * profile still records the unrecognized modelId verbatim.</p>
 */
public final class ModelProfileRegistry {

    /**
     * The leading slash makes Class.getResource resolve from the classpath root, not from this
     * class's package. For scope "stage1" and variant "claude-4" the path is
     * /resources/prompts/md/stage1/claude-4.md.
     */
    private static final String RESOURCE_BASE = "/resources/prompts/md/";

    /**
     * Scope subfolders in which every registered variant must ship a
     * {@code .md} file.
     */
    private static final List<String> REQUIRED_SCOPES = List.of(
            "policy_core", "stage1", "initial_config", "debug_errors");

    private static final Logger LOG = Logger.getLogger(ModelProfileRegistry.class.getName());

    /** One row in the registry. Patterns are matched against the full modelId. */
    private static final class Entry {
        final ModelProfile.ProviderKind kind;
        final String modelPattern;
        final Pattern modelRegex;
        final String variantName;
        final ModelProfile.NarrationTolerance narration;
        final int maxIterations;

        Entry(ModelProfile.ProviderKind kind, String modelPattern, String variantName,
              ModelProfile.NarrationTolerance narration, int maxIterations) {
            this.kind = kind;
            this.modelPattern = modelPattern;
            // The glob is compiled once per row here, so findMatch never compiles a regex per
            // call.
            this.modelRegex = wildcardToRegex(modelPattern);
            this.variantName = variantName;
            this.narration = narration;
            this.maxIterations = maxIterations;
        }
    }

    /**
     * Fixed list of {@code (ProviderKind, modelPattern)} rows, each naming
     * the variant and the {@code narrationTolerance} /
     * {@code maxIterations} tuple. Order matters: first match wins.
     */
    private static final List<Entry> TABLE = buildTable();

    /**
     * Rows are tried in list order, and only rows of the caller's ProviderKind are tried. A
     * broader pattern placed above a narrower one for the same kind would shadow it. No row is
     * registered for AZURE_RESPONSES, so every Azure modelId takes the provider-default path and
     * logs a warning.
     */
    private static List<Entry> buildTable() {
        List<Entry> t = new ArrayList<>();
        // --- Anthropic Messages API native (Claude 4 family) ---
        t.add(new Entry(ModelProfile.ProviderKind.ANTHROPIC_MESSAGES,
                "claude-sonnet-4-*", "claude-4",
                ModelProfile.NarrationTolerance.HIGH, 20));
        t.add(new Entry(ModelProfile.ProviderKind.ANTHROPIC_MESSAGES,
                "claude-opus-4-*", "claude-4",
                ModelProfile.NarrationTolerance.HIGH, 20));
        // --- Bedrock Converse + anthropic.* ---
        t.add(new Entry(ModelProfile.ProviderKind.BEDROCK_CONVERSE,
                "*anthropic.claude-sonnet-4-*", "claude-4",
                ModelProfile.NarrationTolerance.HIGH, 20));
        t.add(new Entry(ModelProfile.ProviderKind.BEDROCK_CONVERSE,
                "*anthropic.claude-opus-4-*", "claude-4",
                ModelProfile.NarrationTolerance.HIGH, 20));
        // --- OpenAI Responses API ---
        t.add(new Entry(ModelProfile.ProviderKind.OPENAI_RESPONSES,
                "gpt-5.4*", "gpt-5-4", ModelProfile.NarrationTolerance.LOW, 20));
        // wildcardToRegex escapes the dot, so "gpt-5.5*" matches "gpt-5.5" and "gpt-5.5-pro" but
        // not "gpt-555". The two OpenAI rows therefore cannot overlap.
        t.add(new Entry(ModelProfile.ProviderKind.OPENAI_RESPONSES,
                "gpt-5.5*", "gpt-5-5", ModelProfile.NarrationTolerance.LOW, 20));
        return Collections.unmodifiableList(t);
    }

    /**
     * Per-provider defaults used when no row matches.
     *
     * <p><b>Provider-default variants.</b> OpenAI-Responses and
     * Azure-Responses default to {@code "gpt-5-5"}. Anthropic and Bedrock
     * defaults use {@code "claude-4"}.</p>
     */
    private static final Map<ModelProfile.ProviderKind, Entry> PROVIDER_DEFAULTS = buildProviderDefaults();

    /**
     * findMatch throws IllegalStateException for any ProviderKind without an entry here. The "*"
     * pattern on these rows is never matched, because findMatch picks the default by kind lookup
     * alone.
     */
    private static Map<ModelProfile.ProviderKind, Entry> buildProviderDefaults() {
        Map<ModelProfile.ProviderKind, Entry> m = new HashMap<>();
        m.put(ModelProfile.ProviderKind.ANTHROPIC_MESSAGES,
                new Entry(ModelProfile.ProviderKind.ANTHROPIC_MESSAGES, "*", "claude-4",
                        ModelProfile.NarrationTolerance.HIGH, 20));
        m.put(ModelProfile.ProviderKind.BEDROCK_CONVERSE,
                new Entry(ModelProfile.ProviderKind.BEDROCK_CONVERSE, "*", "claude-4",
                        ModelProfile.NarrationTolerance.HIGH, 20));
        m.put(ModelProfile.ProviderKind.OPENAI_RESPONSES,
                new Entry(ModelProfile.ProviderKind.OPENAI_RESPONSES, "*", "gpt-5-5",
                        ModelProfile.NarrationTolerance.LOW, 20));
        m.put(ModelProfile.ProviderKind.AZURE_RESPONSES,
                new Entry(ModelProfile.ProviderKind.AZURE_RESPONSES, "*", "gpt-5-5",
                        ModelProfile.NarrationTolerance.LOW, 20));
        return Collections.unmodifiableMap(m);
    }

    /**
     * Shared profile cache. Keyed by
     * {@code providerKind + "|" + modelId + "|" + variantName}. Resolved
     * {@link ModelProfile} instances are built once and reused across
     * every subsequent {@code profileFor} call.
     */
    private static final ConcurrentMap<String, ModelProfile> CACHE = new ConcurrentHashMap<>();

    /**
     * Set to {@code true} after the first successful classpath-validation
     * pass. The registry walks every variant referenced by a
     * {@link #TABLE} row or {@link #PROVIDER_DEFAULTS} entry and verifies
     * that every {@link #REQUIRED_SCOPES} {@code .md} file resolves.
     * Validation fails fast with {@link IllegalStateException}.
     */
    private static volatile boolean manifestValidated = false;

    static {
        // This block must stay below TABLE and PROVIDER_DEFAULTS. Static initializers run in
        // textual order, so both fields would still be null here otherwise. A missing variant file
        // makes class initialization fail, and the class cannot be used afterwards.
        ensureManifestValidated();
    }

    private ModelProfileRegistry() {
        // Non-instantiable utility.
    }

    /**
     * Resolve the {@link ModelProfile} for a {@code (kind, modelId)} pair.
     *
     * <p>Matches the first matching row in {@link #TABLE}, falling back
     * to the provider default in {@link #PROVIDER_DEFAULTS} if no row
     * matches. <b>Profiles are cached per
     * {@code (providerKind, modelId, variantName)}</b> and the same
     * {@link ModelProfile} instance is returned to every caller sharing
     * the triple.</p>
     *
     * <p><b>Variant override validation.</b> When
     * {@code variantNameOverride} is non-empty, every required-scope
     * {@code .md} file under that variant name MUST be present on the
     * classpath; otherwise this method throws
     * {@link IllegalArgumentException}.</p>
     *
     * @param kind
     *            provider family; must not be {@code null}
     * @param modelId
     *            vendor model identifier; must not be {@code null}
     * @param variantNameOverride
     *            optional override; a non-empty value replaces the
     *            matched row's variant name AND MUST resolve from the
     *            classpath
     * @return the cached {@link ModelProfile} for the resolved triple;
     *         never {@code null}. Callers must not mutate it
     * @throws IllegalArgumentException
     *             when {@code variantNameOverride} is non-empty but
     *             names a variant whose required {@code .md} files
     *             are missing on the classpath
     */
    public static ModelProfile profileFor(ModelProfile.ProviderKind kind,
                                          String modelId,
                                          Optional<String> variantNameOverride) {
        Objects.requireNonNull(kind, "kind");
        Objects.requireNonNull(modelId, "modelId");
        Objects.requireNonNull(variantNameOverride, "variantNameOverride");

        ensureManifestValidated();

        // This runs before the override check and before the cache lookup. An unrecognized modelId
        // therefore logs a warning on every call, cache hits included. The matched row still
        // supplies narration and maxIterations when the variant is overridden.
        Entry matched = findMatch(kind, modelId);
        String resolvedVariant;
        // An empty override string counts as absent, and the row's variant is used.
        if (variantNameOverride.isPresent() && !variantNameOverride.get().isEmpty()) {
            // Validate override against the classpath before using it.
            String override = variantNameOverride.get();
            // The cache is only consulted afterwards, so the override is validated on every call.
            // A failing override throws before anything is cached.
            validateOverrideVariant(override);
            resolvedVariant = override;
        } else {
            resolvedVariant = matched.variantName;
        }

        // kind and modelId alone determine the matched row, so the key need not carry narration or
        // maxIterations. The same modelId with two different overrides yields two separate
        // profiles.
        String cacheKey = kind + "|" + modelId + "|" + resolvedVariant;
        // computeIfAbsent builds at most one profile per key, so concurrent first calls for one
        // triple all receive the same instance.
        return CACHE.computeIfAbsent(cacheKey, k -> buildProfile(matched, modelId, resolvedVariant));
    }

    /**
     * Locate the first {@link #TABLE} row matching {@code (kind, modelId)}.
     * Falls back to the provider-default row for {@code kind} when no row
     * matches and logs one WARNING message in that case.
     */
    private static Entry findMatch(ModelProfile.ProviderKind kind, String modelId) {
        for (Entry e : TABLE) {
            if (e.kind == kind && e.modelRegex.matcher(modelId).matches()) {
                return e;
            }
        }
        // Unknown modelId — fall back to provider default AND log.
        Entry def = PROVIDER_DEFAULTS.get(kind);
        if (def == null) {
            // Defensive: every ProviderKind MUST have a default.
            throw new IllegalStateException("No provider default registered for " + kind);
        }
        LOG.warning("Unrecognized modelId '" + modelId + "' for provider " + kind
                + " — falling back to provider-default variant '" + def.variantName
                + "'. Register a pattern in ModelProfileRegistry.buildTable() if this model is "
                + "expected to be supported.");
        return def;
    }

    /**
     * Build a {@link ModelProfile} for a matched {@link Entry} with the
     * caller-provided {@code resolvedVariant} (overriding the matched
     * row's variant when an override was supplied).
     */
    private static ModelProfile buildProfile(Entry e, String modelId, String resolvedVariant) {
        return new ModelProfile(
                e.kind,
                modelId,
                resolvedVariant,
                e.narration,
                e.maxIterations,
                Collections.emptyMap());
    }

    // ------------------------------------------------------------------
    // Prompt-variant governance validation. Each registered variant
    // MUST resolve from the classpath for every required subfolder.
    // ------------------------------------------------------------------

    /**
     * Walk every {@link #TABLE} row and {@link #PROVIDER_DEFAULTS} entry,
     * verify each row's variant has every required {@code .md} file on
     * the classpath, and throw {@link IllegalStateException} (with a
     * list of missing paths) when anything is missing. Memoized: runs
     * successfully at most once per class loader.
     */
    private static void ensureManifestValidated() {
        // Because the static initializer runs the pass, any later caller normally exits here on a
        // single volatile read.
        if (manifestValidated) return;
        synchronized (ModelProfileRegistry.class) {
            if (manifestValidated) return;
            // Every gap is gathered before throwing, so one failure lists all missing files, not
            // just the first.
            List<String> missing = new ArrayList<>();
            for (Entry e : TABLE) {
                // The row's pattern becomes the context label, e.g.
                // "/resources/prompts/md/stage1/claude-4.md  (required by claude-opus-4-*)".
                collectMissingVariantFiles(e.variantName, e.modelPattern, missing);
            }
            for (Map.Entry<ModelProfile.ProviderKind, Entry> defEntry : PROVIDER_DEFAULTS.entrySet()) {
                Entry e = defEntry.getValue();
                collectMissingVariantFiles(e.variantName,
                        defEntry.getKey() + " (provider default)", missing);
            }
            if (!missing.isEmpty()) {
                throw new IllegalStateException(
                        "Spec 023 manifest validation failed — required variant files missing:\n  "
                                + String.join("\n  ", missing)
                                + "\nSee contracts/model-profile.md §\"Prompt-variant governance\".");
            }
            // The flag is set only after a clean pass. A failed pass leaves it false, so the next
            // call walks the classpath again.
            manifestValidated = true;
        }
    }

    /**
     * For every required subfolder, ensure
     * {@code /resources/prompts/md/<subfolder>/<variant>.md} resolves
     * through {@link Class#getResource(String)} on this class. Append
     * any missing path with a {@code (required by <context>)} annotation
     * to {@code missing}.
     */
    private static void collectMissingVariantFiles(String variantName,
                                                   String contextLabel,
                                                   List<String> missing) {
        // Each variant needs a file in every required scope. A variant missing only stage1 appends
        // exactly one path.
        for (String scope : REQUIRED_SCOPES) {
            String resourcePath = RESOURCE_BASE + scope + "/" + variantName + ".md";
            if (ModelProfileRegistry.class.getResource(resourcePath) == null) {
                missing.add(resourcePath + "  (required by " + contextLabel + ")");
            }
        }
    }

    /**
     * Validate a caller-supplied {@code variantNameOverride} against the
     * classpath. Throws {@link IllegalArgumentException} when any
     * required scope's {@code <variant>.md} file is missing.
     *
     * <p>The variant name is only ever placed between fixed segments of
     * a classpath resource path resolved via {@code Class.getResource};
     * it is never resolved to a filesystem path. Any variant whose
     * required scope files do not all resolve is rejected rather than
     * silently substituted.</p>
     */
    private static void validateOverrideVariant(String variantName) {
        List<String> missing = new ArrayList<>();
        // The rule is the same as for built-in variants, but a failure throws
        // IllegalArgumentException instead of IllegalStateException.
        collectMissingVariantFiles(variantName, "variantNameOverride=" + variantName, missing);
        if (!missing.isEmpty()) {
            throw new IllegalArgumentException(
                    "variantNameOverride='" + variantName
                            + "' validation failed — required variant files missing:\n  "
                            + String.join("\n  ", missing));
        }
    }

    // ------------------------------------------------------------------
    // Provider model-id pattern matching (minimal glob).
    // Only the '*' wildcard and literal matching are supported. All
    // other regex metacharacters are escaped defensively.
    // ------------------------------------------------------------------

    /**
     * Translate a wildcard pattern (supporting only {@code *} for
     * "zero or more characters") to a compiled {@link Pattern}.
     *
     * <p>Example:
     * {@code "*anthropic.claude-sonnet-4-*"} →
     * {@code ^.*anthropic\.claude-sonnet-4-.*$}</p>
     */
    static Pattern wildcardToRegex(String pattern) {
        // Example: "gpt-5.4*" becomes ^gpt-5\.4.*$. A lone "*" becomes ^.*$, which matches any
        // modelId, including an empty one. Characters not listed below, such as '-', are copied
        // as-is.
        StringBuilder sb = new StringBuilder("^");
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            switch (c) {
                case '*' -> sb.append(".*");
                // Escaping keeps a literal '.', '+' or '?' in a model id from acting as a regex
                // operator.
                case '\\', '.', '[', ']', '{', '}', '(', ')', '+', '?', '^', '$', '|' ->
                    sb.append('\\').append(c);
                default -> sb.append(c);
            }
        }
        sb.append('$');
        return Pattern.compile(sb.toString());
    }
}
