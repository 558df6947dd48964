package com.dalvinia.trainer.asm.assistant.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * Quality gate for prompt-variant content.
 *
 * <ul>
 *   <li><b>Anti-pattern phrase lint.</b> For every profile whose
 *       {@code ModelProfile.NarrationTolerance == LOW}, every required-scope
 *       {@code .md} is checked (case-insensitively, line by line) for any
 *       blocked phrase. The default phrase set is:</p>
 *       <ul>
 *         <li>{@code "summarize what you did"}</li>
 *         <li>{@code "briefly state"}</li>
 *         <li>{@code "explain your reasoning"}</li>
 *         <li>{@code "output a one-paragraph summary"}</li>
 *       </ul>
 *   <li><b>Inter-variant similarity report.</b> Reports pairs
 *       of variants whose content has normalized line-level Levenshtein
 *       similarity &gt; {@value #DEFAULT_SIMILARITY_THRESHOLD} by default.
 *       Diagnostic only; callers receive a {@link SimilarityWarning list}.</li>
 * </ul>
 *
 * <p>When no registered profile has LOW tolerance, {@link #run()}
 * returns an empty list.</p>
 *
 * <p><b>Lint-violation messaging.</b> Each violation reports the full
 * resource path, 1-based line number, matched phrase, and the offending
 * line content.</p>
 */
public final class PromptVariantLint {

    /**
     * Default set of anti-pattern phrases.
     */
    public static final List<String> DEFAULT_ANTI_PATTERN_PHRASES;
    static {
        // The phrases are stored in lowercase, but the constructor lowercases whatever list it
        // receives, so custom phrases may use any case.
        List<String> phrases = new ArrayList<>();
        phrases.add("summarize what you did");
        phrases.add("briefly state");
        phrases.add("explain your reasoning");
        phrases.add("output a one-paragraph summary");
        DEFAULT_ANTI_PATTERN_PHRASES = Collections.unmodifiableList(phrases);
    }

    /**
     * Default similarity threshold. Variant pairs whose normalized
     * similarity exceeds this value are reported.
     */
    public static final double DEFAULT_SIMILARITY_THRESHOLD = 0.6;

    // ------------------------------------------------------------
    // Findings
    // ------------------------------------------------------------

    /**
     * A single anti-pattern lint violation.
     */
    public static final class LintViolation {
        private final String profileKey;
        private final String variantName;
        private final String scope;
        private final String resourcePath;
        private final int lineNumber; // 1-based
        private final String phrase;
        private final String line;

        public LintViolation(String profileKey, String variantName, String scope,
                             String resourcePath, int lineNumber, String phrase, String line) {
            this.profileKey = java.util.Objects.requireNonNull(profileKey, "profileKey");
            this.variantName = java.util.Objects.requireNonNull(variantName, "variantName");
            this.scope = java.util.Objects.requireNonNull(scope, "scope");
            this.resourcePath = java.util.Objects.requireNonNull(resourcePath, "resourcePath");
            this.lineNumber = lineNumber;
            this.phrase = java.util.Objects.requireNonNull(phrase, "phrase");
            this.line = java.util.Objects.requireNonNull(line, "line");
        }

        public String profileKey() { return profileKey; }
        public String variantName() { return variantName; }
        public String scope() { return scope; }
        public String resourcePath() { return resourcePath; }
        public int lineNumber() { return lineNumber; }
        public String phrase() { return phrase; }
        public String line() { return line; }

        @Override
        public String toString() {
            return resourcePath + ":" + lineNumber
                    + " — anti-pattern phrase \"" + phrase + "\""
                    + " [variant=" + variantName + ", profileKey=" + profileKey + "]"
                    + " on line: " + line;
        }
    }

    /**
     * A single inter-variant similarity warning. Reported when the
     * normalized similarity between two variants' content in one scope
     * exceeds the threshold.
     */
    public static final class SimilarityWarning {
        private final String scope;
        private final String variantA;
        private final String variantB;
        private final double similarity;
        private final double threshold;

        public SimilarityWarning(String scope, String variantA, String variantB,
                                 double similarity, double threshold) {
            this.scope = java.util.Objects.requireNonNull(scope, "scope");
            this.variantA = java.util.Objects.requireNonNull(variantA, "variantA");
            this.variantB = java.util.Objects.requireNonNull(variantB, "variantB");
            this.similarity = similarity;
            this.threshold = threshold;
        }

        public String scope() { return scope; }
        public String variantA() { return variantA; }
        public String variantB() { return variantB; }
        public double similarity() { return similarity; }
        public double threshold() { return threshold; }

        @Override
        public String toString() {
            return scope + ": variants {" + variantA + ", " + variantB + "}"
                    + " similarity=" + String.format(Locale.ROOT, "%.3f", similarity)
                    + " (threshold=" + String.format(Locale.ROOT, "%.2f", threshold) + ")";
        }
    }

    // ------------------------------------------------------------
    // Lint runner state
    // ------------------------------------------------------------

    private final PromptVariantResolver resolver;
    private final BiFunction<String, String, String> contentLoader;
    private final Function<String, ModelProfile.NarrationTolerance> narrationLookup;
    private final List<String> antiPatternPhrases;
    private final List<String> antiPatternPhrasesLower;

    /**
     * @param resolver        the source of truth for each profile's variant
     *                        and required scopes
     * @param contentLoader   loader returning the {@code .md} body
     * @param narrationLookup callback given a profileKey returning that
     *                        profile's {@code narrationTolerance}; the
     *                        lint skips profiles whose tolerance is not
     *                        {@link ModelProfile.NarrationTolerance#LOW}
     */
    public PromptVariantLint(PromptVariantResolver resolver,
                              BiFunction<String, String, String> contentLoader,
                              Function<String, ModelProfile.NarrationTolerance> narrationLookup) {
        this(resolver, contentLoader, narrationLookup, DEFAULT_ANTI_PATTERN_PHRASES);
    }

    /**
     * @param resolver          the source of truth for each profile's
     *                          variant and required scopes
     * @param contentLoader     loader returning the {@code .md} body
     * @param narrationLookup   callback resolving a profile's tolerance
     * @param antiPatternPhrases custom phrase list (overrides defaults)
     */
    public PromptVariantLint(PromptVariantResolver resolver,
                              BiFunction<String, String, String> contentLoader,
                              Function<String, ModelProfile.NarrationTolerance> narrationLookup,
                              List<String> antiPatternPhrases) {
        this.resolver = Objects.requireNonNull(resolver, "resolver");
        this.contentLoader = Objects.requireNonNull(contentLoader, "contentLoader");
        this.narrationLookup = Objects.requireNonNull(narrationLookup, "narrationLookup");
        Objects.requireNonNull(antiPatternPhrases, "antiPatternPhrases");
        // The list is copied, so later edits to the caller's list do not change this lint. A null
        // element fails in the loop below.
        this.antiPatternPhrases = Collections.unmodifiableList(new ArrayList<>(antiPatternPhrases));
        List<String> lower = new ArrayList<>(this.antiPatternPhrases.size());
        for (String p : this.antiPatternPhrases) {
            // Locale.ROOT keeps matching independent of the JVM's default locale, whose case rules
            // could otherwise change letters such as 'I'. An empty phrase would match every line.
            lower.add(p.toLowerCase(Locale.ROOT));
        }
        this.antiPatternPhrasesLower = Collections.unmodifiableList(lower);
    }

    /**
     * Run the anti-pattern lint over every LOW-tolerance registered
     * profile's variant content. Returns the (possibly empty) list of
     * violations.
     *
     * @return immutable list of {@link LintViolation}s
     * @throws IllegalStateException when a profile's tolerance cannot be
     *         resolved or a variant's content is missing
     */
    public List<LintViolation> run() {
        List<LintViolation> violations = new ArrayList<>();
        // This set holds scope/variant pairs already linted across all profiles. A violation
        // carries the profileKey of the first LOW profile that reached the pair.
        Set<String> alreadyLinted = new HashSet<>();
        for (PromptVariantResolver.RequiredVariant rv : resolver.requiredVariants()) {
            // The lookup runs for every required variant, including those later skipped as
            // non-LOW. A bad key therefore fails the run regardless of tolerance.
            ModelProfile.NarrationTolerance tolerance = narrationLookup.apply(rv.profileKey());
            // Fail loudly when a profileKey cannot be resolved, so a
            // manifest typo cannot silently skip lint coverage.
            if (tolerance == null) {
                throw new IllegalStateException(
                        "Lint cannot resolve narrationTolerance for profileKey '"
                                + rv.profileKey() + "' — registry/manifest drift. A built-in "
                                + "manifest entry MUST have a registered ModelProfile.");
            }
            if (tolerance != ModelProfile.NarrationTolerance.LOW) {
                continue;
            }
            // Several profiles may share a variant; lint each
            // scope/variant content once so violations are not duplicated.
            for (String scope : rv.requiredScopes()) {
                String dedupKey = scope + "/" + rv.variantName();
                if (!alreadyLinted.add(dedupKey)) {
                    continue;
                }
                String content = contentLoader.apply(scope, rv.variantName());
                if (content == null) {
                    throw new IllegalStateException(
                            "Lint cannot read missing prompt variant: "
                                    + resolver.resourcePath(scope, rv.variantName()));
                }
                lintContent(rv, scope, content, violations);
            }
        }
        return Collections.unmodifiableList(violations);
    }

    /**
     * Configured anti-pattern phrase set (mixed-case preserved).
     *
     * @return immutable phrase list
     */
    public List<String> antiPatternPhrases() {
        return antiPatternPhrases;
    }

    // ------------------------------------------------------------
    // Non-blocking similarity report
    // ------------------------------------------------------------

    /**
     * Compute pairwise normalized similarity across all builtin
     * variants for every contract-required scope, returning a
     * diagnostic list of pairs whose similarity exceeds
     * {@value #DEFAULT_SIMILARITY_THRESHOLD}.
     *
     * <p>One warning is emitted per {@code (scope, variantA, variantB)}
     * whose content similarity in that scope exceeds the threshold.</p>
     *
     * @return immutable list of warnings (empty when no pair exceeds the
     *         threshold)
     */
    public List<SimilarityWarning> similarityWarnings() {
        return similarityWarnings(DEFAULT_SIMILARITY_THRESHOLD);
    }

    /**
     * Same as {@link #similarityWarnings()} but with an explicit
     * threshold.
     *
     * @param threshold
     *            value which a pair's similarity must exceed for a
     *            warning to fire
     * @return immutable list of warnings
     * @throws IllegalArgumentException
     *             when {@code threshold} is not a finite value in
     *             {@code [0.0, 1.0]}
     */
    public List<SimilarityWarning> similarityWarnings(double threshold) {
        // NaN fails every comparison, so it is rejected explicitly rather than slipping past the
        // range checks.
        if (Double.isNaN(threshold) || Double.isInfinite(threshold) || threshold < 0.0 || threshold > 1.0) {
            throw new IllegalArgumentException(
                    "threshold must be a finite value in [0.0, 1.0]; was: " + threshold);
        }
        // Build a list of unique builtin variant names.
        Set<String> variantNames = new LinkedHashSet<>(resolver.builtinVariantNames());
        // With fewer than two distinct names there is no pair to compare, and no content is
        // loaded.
        if (variantNames.size() < 2) {
            return Collections.emptyList();
        }
        List<String> sortedNames = new ArrayList<>(variantNames);
        // Sorting fixes the output order and puts the lexicographically smaller name in variantA
        // for every pair.
        Collections.sort(sortedNames);

        List<SimilarityWarning> warnings = new ArrayList<>();
        // For each contract-required scope, compute pairwise similarity
        // and emit a warning for each pair above the threshold.
        for (String scope : PromptVariantResolver.CONTRACT_REQUIRED_SCOPES) {
            Map<String, String> contentByVariant = new HashMap<>();
            // Every variant is loaded for the scope before any comparison. One missing file
            // therefore fails the whole report, even if other pairs could be scored.
            for (String name : sortedNames) {
                String content = contentLoader.apply(scope, name);
                if (content == null) {
                    throw new IllegalStateException(
                            "Similarity report cannot read missing prompt variant: "
                                    + resolver.resourcePath(scope, name));
                }
                contentByVariant.put(name, content);
            }
            for (int i = 0; i < sortedNames.size(); i++) {
                // Starting j at i + 1 compares each unordered pair once and never a variant with
                // itself. n variants give n(n-1)/2 comparisons per scope, e.g. 3 for three
                // variants.
                for (int j = i + 1; j < sortedNames.size(); j++) {
                    String a = sortedNames.get(i);
                    String b = sortedNames.get(j);
                    double sim = similarity(contentByVariant.get(a), contentByVariant.get(b));
                    // The test is strictly greater. With the default 0.6, files of 4 and 5 lines
                    // at distance 2 score 1 - 2/5 = 0.6 and are not reported. A threshold of 1.0
                    // can never fire.
                    if (sim > threshold) {
                        warnings.add(new SimilarityWarning(scope, a, b, sim, threshold));
                    }
                }
            }
        }
        return Collections.unmodifiableList(warnings);
    }

    // ------------------------------------------------------------
    // Implementation
    // ------------------------------------------------------------

    /**
     * Normalized line-level Levenshtein similarity in {@code [0.0, 1.0]},
     * where 1.0 means the two strings have identical lines and 0.0 means
     * no line matches in place.
     *
     * <p>Implementation: line-level Levenshtein edit-distance via the
     * classic dynamic-programming recurrence, two-row space
     * optimization. Normalized as
     * {@code 1.0 - (lineLevenshtein / max(lines.A.length, lines.B.length))}.</p>
     *
     * @param a string A; non-null
     * @param b string B; non-null
     * @return similarity in {@code [0.0, 1.0]}
     * @throws NullPointerException when either argument is {@code null}
     */
    public static double similarity(String a, String b) {
        Objects.requireNonNull(a, "a");
        Objects.requireNonNull(b, "b");
        // Identical strings score 1.0 without splitting or running the edit-distance table.
        if (a.equals(b)) {
            return 1.0;
        }
        // Line-level edit distance — we treat each line as an atom so
        // the metric tracks structural differentiation.
        String[] linesA = a.split("\\r?\\n", -1);
        String[] linesB = b.split("\\r?\\n", -1);

        int m = linesA.length;
        int n = linesB.length;
        int maxLen = Math.max(m, n);
        if (maxLen == 0) {
            return 1.0;
        }

        int dist = lineLevenshtein(linesA, linesB);
        return 1.0 - ((double) dist / (double) maxLen);
    }

    /**
     * Levenshtein edit-distance over line arrays. Classic two-row DP.
     *
     * @param a string A as line array
     * @param b string B as line array
     * @return the number of insert/delete/substitute operations needed
     */
    private static int lineLevenshtein(String[] a, String[] b) {
        // Swap so the inner loop runs over the shorter dimension for
        // memory savings.
        String[] outer = a;
        String[] inner = b;
        // Distance is symmetric, so swapping the arrays changes only the row width, which becomes
        // the shorter line count plus one.
        if (a.length < b.length) {
            outer = b;
            inner = a;
        }
        int m = outer.length;
        int n = inner.length;
        if (m == 0) return n;
        if (n == 0) return m;

        int[] prev = new int[n + 1];
        int[] curr = new int[n + 1];
        // Row 0: building j lines of inner from no lines takes j insertions.
        for (int j = 0; j <= n; j++) {
            prev[j] = j;
        }
        for (int i = 1; i <= m; i++) {
            // Turning i lines of outer into zero lines of inner takes i deletions.
            curr[0] = i;
            for (int j = 1; j <= n; j++) {
                // Lines compare exactly, including case and whitespace. A line that differs only
                // in indentation costs a full substitution.
                int cost = outer[i - 1].equals(inner[j - 1]) ? 0 : 1;
                int del = prev[j] + 1;
                int ins = curr[j - 1] + 1;
                int sub = prev[j - 1] + cost;
                curr[j] = Math.min(Math.min(del, ins), sub);
            }
            // Rotate rows.
            int[] tmp = prev;
            // After the swap, prev holds the row just finished. After the last row it is the
            // table's final row, hence prev[n] below.
            prev = curr;
            curr = tmp;
        }
        return prev[n];
    }

    private void lintContent(PromptVariantResolver.RequiredVariant rv,
                             String scope,
                             String content,
                             List<LintViolation> out) {
        String resourcePath = resolver.resourcePath(scope, rv.variantName());
        // Split preserving all line boundaries.
        String[] lines = content.split("\\r?\\n", -1);
        // Lines are split as in similarity, so a CRLF file numbers its lines the same as an LF
        // file. A phrase wrapped across two lines is not detected.
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            String lineLower = line.toLowerCase(Locale.ROOT);
            for (int p = 0; p < antiPatternPhrasesLower.size(); p++) {
                String phraseLower = antiPatternPhrasesLower.get(p);
                // This is a substring match, so "briefly stated" also hits "briefly state". A line
                // holding several phrases yields one violation per phrase. A phrase repeated
                // within one line yields only one.
                if (lineLower.contains(phraseLower)) {
                    // The phrase is taken from antiPatternPhrases by the same index, so the
                    // message shows the configured casing, not the lowercased form.
                    out.add(new LintViolation(
                            rv.profileKey(),
                            rv.variantName(),
                            scope,
                            resourcePath,
                            i + 1,
                            antiPatternPhrases.get(p),
                            line));
                }
            }
        }
    }

    /**
     * Build-side helper: a {@link Function Function&lt;profileKey, narrationTolerance&gt;}
     * that resolves the tolerance by parsing the profileKey as
     * {@code KIND/pattern}, replacing the wildcard {@code *} with the
     * literal {@code "x"}, and consulting {@link ModelProfileRegistry}.
     *
     * @return the default {@code Function<String, NarrationTolerance>}
     */
    public static Function<String, ModelProfile.NarrationTolerance> defaultNarrationLookup() {
        return key -> {
            int slash = key.indexOf('/');
            // slash <= 0 rejects a missing slash or an empty KIND, and a slash at the last index
            // rejects an empty pattern. Only the first '/' splits, so the pattern may itself
            // contain one.
            if (slash <= 0 || slash >= key.length() - 1) {
                throw new IllegalArgumentException(
                        "Invalid profileKey shape (expected 'KIND/pattern'): " + key);
            }
            String kindToken = key.substring(0, slash);
            String pattern = key.substring(slash + 1);
            // valueOf throws IllegalArgumentException for a token that is not an exact,
            // case-sensitive ProviderKind constant name.
            ModelProfile.ProviderKind kind = ModelProfile.ProviderKind.valueOf(kindToken);
            // Replacing each '*' with "x" yields an id the row's own pattern matches, e.g.
            // "*anthropic.claude-sonnet-4-*" becomes "xanthropic.claude-sonnet-4-x". An earlier
            // row of the same kind that also matches would win instead.
            String sampleId = pattern.replace("*", "x");
            // This goes through the shared registry. It runs manifest validation if still needed,
            // adds to the profile cache, and logs a warning when no row matches the sample.
            ModelProfile profile = ModelProfileRegistry.profileFor(
                    kind, sampleId, java.util.Optional.empty());
            return profile.narrationTolerance();
        };
    }
}
