package com.dalvinia.trainer.asm.assistant.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Resolves prompt variant names to resource paths of the form
 * {@code <scope>/<variantName>.md}, and enforces the variant set declared
 * by the manifest.
 *
 * <p>The manifest lists {@code requiredVariants} (profileKey →
 * variantName + scope set). {@link #validateAllExist(Predicate)} fails
 * fast when any entry lacks a resource for any of its declared scopes.
 *
 * <p>Path-traversal guard: {@link #resourcePath(String, String)} rejects
 * scope and/or variantName values that are empty, contain {@code '/'} or
 * {@code '\'}, or are {@code '.'} / {@code '..'}.
 */
public final class PromptVariantResolver {

    /**
     * Scope set every manifest entry must declare exactly:
     * {@code policy_core}, {@code stage1}, {@code initial_config},
     * {@code debug_errors}.
     */
    public static final List<String> CONTRACT_REQUIRED_SCOPES =
            Collections.unmodifiableList(Arrays.asList(
                    "policy_core", "stage1", "initial_config", "debug_errors"));

    /** One row of {@code requiredVariants}. Immutable. */
    public static final class RequiredVariant {
        private final String profileKey;
        private final String variantName;
        private final List<String> requiredScopes;

        public RequiredVariant(String profileKey,
                               String variantName,
                               List<String> requiredScopes) {
            this.profileKey = Objects.requireNonNull(profileKey, "profileKey");
            this.variantName = Objects.requireNonNull(variantName, "variantName");
            // Copies the caller's list before wrapping it, so later changes to the caller's list
            // do not reach this entry. The emptiness check runs on the copy.
            this.requiredScopes = Collections.unmodifiableList(
                    new ArrayList<String>(Objects.requireNonNull(requiredScopes, "requiredScopes")));
            if (this.requiredScopes.isEmpty()) {
                throw new IllegalArgumentException(
                        "requiredScopes must be non-empty for " + profileKey);
            }
        }

        public String profileKey() { return profileKey; }
        public String variantName() { return variantName; }
        public List<String> requiredScopes() { return requiredScopes; }
    }

    /**
     * Thrown when the manifest cannot be loaded or its YAML body is
     * malformed.
     */
    public static final class MalformedManifestException extends RuntimeException {
        private static final long serialVersionUID = 1L;
        public MalformedManifestException(String message) { super(message); }
    }

    /**
     * Thrown when a {@code requiredVariants} entry references a
     * {@code (scope, variantName)} pair without a paired resource.
     */
    public static final class MissingPromptVariantException extends RuntimeException {
        private static final long serialVersionUID = 1L;
        private final String resourcePath;
        public MissingPromptVariantException(String resourcePath) {
            super("Required prompt variant file missing: " + resourcePath);
            this.resourcePath = resourcePath;
        }
        public String resourcePath() { return resourcePath; }
    }

    /** Currently-supported manifest version. */
    public static final int CURRENT_MANIFEST_VERSION = 1;

    /** Default classpath resource path for the manifest. */
    public static final String DEFAULT_MANIFEST_RESOURCE = "prompts/md/manifest.yaml";

    private final int manifestVersion;
    private final List<RequiredVariant> requiredVariants;
    private final Set<String> builtinVariantNames;

    /**
     * Entries keep manifest order, and validation visits them in that order.
     */
    private PromptVariantResolver(int manifestVersion, List<RequiredVariant> requiredVariants) {
        this.manifestVersion = manifestVersion;
        this.requiredVariants = Collections.unmodifiableList(
                new ArrayList<RequiredVariant>(requiredVariants));
        // Two profileKeys that share a variantName give one name here, kept at its first position.
        Set<String> names = new LinkedHashSet<String>();
        for (RequiredVariant rv : this.requiredVariants) {
            names.add(rv.variantName);
        }
        this.builtinVariantNames = Collections.unmodifiableSet(names);
    }

    /**
     * Parse a YAML manifest body into a {@link PromptVariantResolver}.
     *
     * @throws MalformedManifestException when the body violates the
     *                                    minimal YAML schema.
     */
    public static PromptVariantResolver fromYaml(String yamlText) {
        Objects.requireNonNull(yamlText, "yamlText");
        // Line errors are raised before the version check, because parseLines reads every line
        // first.
        return parseLines(splitLines(yamlText));
    }

    /**
     * Load the manifest from the classpath and parse it.
     *
     * @throws MalformedManifestException when the resource is absent or
     *                                    its YAML body cannot be parsed.
     */
    public static PromptVariantResolver fromClasspathResource(ClassLoader loader,
                                                              String resourcePath) {
        Objects.requireNonNull(loader, "loader");
        Objects.requireNonNull(resourcePath, "resourcePath");
        // An absent resource is reported as a malformed manifest, so callers handle one exception
        // type for both load and parse failures.
        InputStream in = loader.getResourceAsStream(resourcePath);
        if (in == null) {
            throw new MalformedManifestException(
                    "Manifest resource not found on classpath: " + resourcePath);
        }
        StringBuilder buf = new StringBuilder();
        // readLine removes CR and LF, and each line gets back a single '\n'. The text passed to
        // fromYaml therefore always uses LF line endings.
        try (BufferedReader r = new BufferedReader(
                new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                buf.append(line).append('\n');
            }
        } catch (IOException e) {
            throw new MalformedManifestException(
                    "Failed to read manifest at " + resourcePath + ": " + e.getMessage());
        }
        return fromYaml(buf.toString());
    }

    /** Parsed manifest schema version. */
    public int manifestVersion() {
        return manifestVersion;
    }

    /** {@code requiredVariants} entries in declaration order. */
    public List<RequiredVariant> requiredVariants() {
        return requiredVariants;
    }

    /** Set of {@code variantName}s declared by the manifest, in declaration order. */
    public Set<String> builtinVariantNames() {
        return builtinVariantNames;
    }

    /**
     * {@code true} iff {@code variantName} is declared by the manifest.
     */
    public boolean isBuiltinVariant(String variantName) {
        // A null name returns false without being passed to the set.
        return variantName != null && builtinVariantNames.contains(variantName);
    }

    /**
     * Resolve a {@code (scope, variantName)} pair to its resource path.
     * Returns {@code "<scope>/<variantName>.md"}.
     *
     * <p>Path-traversal guard: rejects {@code scope} or {@code variantName}
     * that is empty, contains a path separator ({@code '/'}, {@code '\'}),
     * or matches {@code '.'} / {@code '..'}.
     *
     * @throws NullPointerException     when either arg is null.
     * @throws IllegalArgumentException when either arg is empty, contains a
     *                                  path separator, or is {@code '.'}/{@code '..'}.
     */
    public String resourcePath(String scope, String variantName) {
        // The null checks come first so a null gets a named NullPointerException. Example:
        // ("stage1", "fast") becomes "stage1/fast.md".
        Objects.requireNonNull(scope, "scope");
        Objects.requireNonNull(variantName, "variantName");
        rejectUnsafeSegment("scope", scope);
        rejectUnsafeSegment("variantName", variantName);
        return scope + "/" + variantName + ".md";
    }

    private static void rejectUnsafeSegment(String fieldName, String value) {
        if (value.isEmpty()) {
            throw new IllegalArgumentException(fieldName + " must not be empty");
        }
        // The name is one path segment, so either separator style is refused.
        if (value.indexOf('/') >= 0 || value.indexOf('\\') >= 0) {
            throw new IllegalArgumentException(
                    fieldName + " must not contain a path separator: " + value);
        }
        // Only the exact values "." and ".." are refused. A name such as "a..b" is allowed.
        if (".".equals(value) || "..".equals(value)) {
            throw new IllegalArgumentException(
                    fieldName + " must not be '.' or '..' (path-traversal guard): " + value);
        }
    }

    /**
     * Verify every {@code (scope, variantName)} pair implied by
     * {@code requiredVariants} resolves to an existing resource.
     *
     * @param resourceExists predicate that returns {@code true} iff the
     *                       resource at the given path exists.
     * @throws MissingPromptVariantException on the first missing
     *         (scope, variantName) pair.
     */
    public void validateAllExist(Predicate<String> resourceExists) {
        Objects.requireNonNull(resourceExists, "resourceExists");
        // The parser does not run the segment checks. A manifest name containing '/' is first
        // rejected here, as IllegalArgumentException from resourcePath.
        for (RequiredVariant rv : requiredVariants) {
            for (String scope : rv.requiredScopes) {
                String path = resourcePath(scope, rv.variantName);
                if (!resourceExists.test(path)) {
                    throw new MissingPromptVariantException(path);
                }
            }
        }
    }

    // -------- minimal, dependency-free YAML parser --------
    //
    // Supports only the schema the manifest is permitted to use:
    //   manifestVersion: <int>
    //   requiredVariants:
    //     - profileKey: <key>
    //       variantName: <variant>
    //       requiredScopes: [<scope>, ...]
    //
    // Blank lines and lines starting with '#' are skipped; any other
    // unrecognized line is rejected via MalformedManifestException.

    private static final Pattern MANIFEST_VERSION_LINE =
            Pattern.compile("^manifestVersion:\\s*(\\d+)\\s*$");
    /**
     * Anchored at column 0 with no leading space. A repeated header is accepted with no effect.
     */
    private static final Pattern REQUIRED_VARIANTS_LINE =
            Pattern.compile("^requiredVariants:\\s*$");
    /**
     * The leading "-" starts a new entry. Trailing spaces are trimmed, so "  - profileKey: fast  "
     * captures "fast". Text after the value, such as "# note", is kept as part of the key.
     */
    private static final Pattern ENTRY_PROFILE_KEY_LINE =
            Pattern.compile("^\\s*-\\s+profileKey:\\s*(\\S.*?)\\s*$");
    /**
     * Needs at least one leading space. It matches the variantName line of an entry, not a
     * top-level key.
     */
    private static final Pattern ENTRY_VARIANT_NAME_LINE =
            Pattern.compile("^\\s+variantName:\\s*(\\S.*?)\\s*$");
    /**
     * Accepts only a one-line list in brackets, and the group holds the text inside them.
     * "requiredScopes: [a, b]" gives "a, b".
     */
    private static final Pattern ENTRY_REQUIRED_SCOPES_LINE =
            Pattern.compile("^\\s+requiredScopes:\\s*\\[\\s*(.*?)\\s*\\]\\s*$");

    private static List<String> splitLines(String yamlText) {
        // A limit of -1 keeps trailing empty strings. They are skipped later as blank lines. CRLF
        // and LF input split the same way.
        String[] split = yamlText.split("\\r?\\n", -1);
        return Arrays.asList(split);
    }

    private static PromptVariantResolver parseLines(List<String> lines) {
        Integer manifestVersion = null;
        boolean sawRequiredVariantsHeader = false;
        List<RequiredVariant> entries = new ArrayList<RequiredVariant>();

        // Pending entry-in-progress; flushed when next entry begins or
        // when the YAML body ends.
        String pendingProfileKey = null;
        String pendingVariantName = null;
        List<String> pendingScopes = null;

        for (int i = 0; i < lines.size(); i++) {
            String raw = lines.get(i);
            String trimmed = raw.trim();
            // The check is on the trimmed line, so an indented '#' line is also a comment.
            if (trimmed.isEmpty() || trimmed.startsWith("#")) {
                continue; // blank / comment
            }
            Matcher mv = MANIFEST_VERSION_LINE.matcher(raw);
            if (mv.matches()) {
                // A second manifestVersion line is an error even when the value is the same.
                if (manifestVersion != null) {
                    throw new MalformedManifestException(
                            "line " + (i + 1) + ": manifestVersion declared twice");
                }
                manifestVersion = Integer.valueOf(mv.group(1));
                continue;
            }
            if (REQUIRED_VARIANTS_LINE.matcher(raw).matches()) {
                sawRequiredVariantsHeader = true;
                continue;
            }
            Matcher pk = ENTRY_PROFILE_KEY_LINE.matcher(raw);
            if (pk.matches()) {
                // Entry lines are accepted only after the requiredVariants header, so a stray list
                // cannot become entries.
                if (!sawRequiredVariantsHeader) {
                    throw new MalformedManifestException(
                            "line " + (i + 1) + ": profileKey appears before requiredVariants header");
                }
                // Closes the previous entry before this one starts. Its errors give this line as
                // context, the first line of the next entry.
                flushPendingEntry(entries, pendingProfileKey, pendingVariantName,
                        pendingScopes, (i + 1));
                pendingProfileKey = pk.group(1);
                pendingVariantName = null;
                pendingScopes = null;
                continue;
            }
            Matcher vn = ENTRY_VARIANT_NAME_LINE.matcher(raw);
            // A variantName before any profileKey fails this test and reaches the
            // unexpected-content error.
            if (vn.matches() && pendingProfileKey != null) {
                pendingVariantName = vn.group(1);
                continue;
            }
            Matcher rs = ENTRY_REQUIRED_SCOPES_LINE.matcher(raw);
            if (rs.matches() && pendingProfileKey != null) {
                pendingScopes = parseScopeList(rs.group(1), i + 1);
                continue;
            }
            throw new MalformedManifestException(
                    "line " + (i + 1) + ": unexpected content: '" + raw + "'");
        }
        // The last entry has no following profileKey, so it is closed here with the line count as
        // context.
        flushPendingEntry(entries, pendingProfileKey, pendingVariantName,
                pendingScopes, lines.size());

        if (manifestVersion == null) {
            throw new MalformedManifestException("manifestVersion is required");
        }
        // Only version 1 is accepted. Any other number is rejected even when the rest of the body
        // parses.
        if (manifestVersion.intValue() != CURRENT_MANIFEST_VERSION) {
            throw new MalformedManifestException(
                    "unsupported manifestVersion: " + manifestVersion
                            + " (expected " + CURRENT_MANIFEST_VERSION + ")");
        }
        // A manifest with the header but no entries is rejected, so builtinVariantNames is never
        // empty.
        if (entries.isEmpty()) {
            throw new MalformedManifestException(
                    "requiredVariants must declare at least one entry");
        }
        return new PromptVariantResolver(manifestVersion.intValue(), entries);
    }

    private static void flushPendingEntry(List<RequiredVariant> out,
                                          String profileKey,
                                          String variantName,
                                          List<String> scopes,
                                          int contextLine) {
        // No pending entry, at the first profileKey or in a manifest with no entries, so there is
        // nothing to close.
        if (profileKey == null) {
            return;
        }
        if (variantName == null) {
            throw new MalformedManifestException(
                    "near line " + contextLine + ": entry for profileKey '"
                            + profileKey + "' is missing variantName");
        }
        if (scopes == null) {
            throw new MalformedManifestException(
                    "near line " + contextLine + ": entry for profileKey '"
                            + profileKey + "' is missing requiredScopes");
        }
        // Every entry must declare exactly the four required scopes.
        // Strict set equality (not superset): a manifest that under-declares
        // (e.g. only `policy_core`) OR over-declares (e.g. all four plus an
        // extra scope) is rejected at parse time.
        Set<String> declaredScopes = new HashSet<String>(scopes);
        Set<String> requiredSet =
                new HashSet<String>(CONTRACT_REQUIRED_SCOPES);
        if (!declaredScopes.equals(requiredSet)) {
            throw new MalformedManifestException(
                    "near line " + contextLine + ": entry for profileKey '"
                            + profileKey + "' has requiredScopes "
                            + scopes + " but contract requires exactly "
                            + CONTRACT_REQUIRED_SCOPES);
        }
        // Duplicates collapse in the set comparison, so a repeated scope still passes. It stays in
        // the stored list and is checked twice by validateAllExist.
        out.add(new RequiredVariant(profileKey, variantName, scopes));
    }

    private static List<String> parseScopeList(String inside, int lineNumber) {
        // "[ ]" reaches here as an empty string, because the pattern trims space inside the
        // brackets.
        if (inside.isEmpty()) {
            throw new MalformedManifestException(
                    "line " + lineNumber + ": requiredScopes list is empty");
        }
        // Scope names cannot contain commas. "a,,b" produces an empty part, which is rejected
        // below.
        String[] parts = inside.split(",");
        List<String> result = new ArrayList<String>(parts.length);
        for (String part : parts) {
            String s = part.trim();
            if (s.isEmpty()) {
                throw new MalformedManifestException(
                        "line " + lineNumber + ": empty scope entry in requiredScopes");
            }
            // Allow optional surrounding double or single quotes.
            if (s.length() >= 2 && ((s.charAt(0) == '"' && s.charAt(s.length() - 1) == '"')
                    || (s.charAt(0) == '\'' && s.charAt(s.length() - 1) == '\''))) {
                // Removes one matching pair of quotes only. "'x'" becomes "x", and a mismatched
                // "'x\"" is kept unchanged.
                s = s.substring(1, s.length() - 1);
            }
            result.add(s);
        }
        return result;
    }
}
