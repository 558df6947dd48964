package com.dalvinia.trainer.asm.assistant.core;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.BiFunction;

/**
 * SHA-256 hasher for prompt-variant content.
 *
 * <p>The hash is computed over the raw UTF-8 bytes of the loaded
 * {@code .md} content — no normalization (newline-stripping, whitespace
 * collapsing, BOM-stripping) is applied. Any change to the content
 * (including a trailing-newline change) produces a new hash.
 *
 * <p>The hasher is <b>cache-backed per
 * {@code <scope>/<variant>} pair</b>: the first call for a given pair
 * loads + hashes; subsequent calls return the cached value without
 * re-loading the content. {@link #preComputeAll(PromptVariantResolver)}
 * eagerly walks the resolver's required variant set so later
 * {@link #hashOf(String, String)} calls hit the cache.
 *
 * <p>The cache is keyed on {@code <scope>/<variantName>} because two
 * profiles that resolve to the same variant share the same hash.
 *
 * <p>Format: {@code "sha256:" + 64-lowercase-hex-chars} = 71 chars total.
 *
 * @see PromptVariantResolver
 */
public final class PromptVariantHasher {

    /** SHA-256 algorithm name. */
    public static final String ALGORITHM = "SHA-256";

    /** Format prefix: {@code "sha256:"}. */
    public static final String HASH_PREFIX = "sha256:";

    /** Number of hex-encoded characters in the digest (32 bytes → 64). */
    public static final int HASH_HEX_LENGTH = 64;

    /**
     * Per-instance memoization cache, keyed on
     * {@code <scope>/<variantName>}; thread-safe.
     */
    private final ConcurrentMap<String, String> cache = new ConcurrentHashMap<>();

    /**
     * The pluggable content loader: given a scope and variant name,
     * returns the {@code .md} content, or {@code null} when missing.
     */
    private final BiFunction<String, String, String> contentLoader;

    /**
     * Construct a hasher backed by the supplied content loader.
     *
     * @param contentLoader
     *            <code>BiFunction&lt;scope, variantName, contentOrNull&gt;</code>.
     *            Returning {@code null} indicates the resource is
     *            missing — the hasher then throws
     *            {@link IllegalStateException}.
     */
    public PromptVariantHasher(BiFunction<String, String, String> contentLoader) {
        // The loader runs inside the cache's computeIfAbsent, so it must not call hashOf on this
        // same hasher.
        this.contentLoader = Objects.requireNonNull(contentLoader, "contentLoader");
    }

    /**
     * Returns the {@code sha256:<hex>} content hash of the given
     * scope's variant.
     *
     * <p>Cache-backed: the first call for a given
     * {@code <scope>/<variantName>} pair loads + hashes; subsequent
     * calls return the cached value.
     *
     * @param scope
     *            the prompt scope; must not contain a path separator
     * @param variantName
     *            the variant name (e.g., {@code "claude-4"}); must not
     *            contain a path separator
     * @return the {@code sha256:<hex>} string (71 chars)
     * @throws IllegalArgumentException
     *             when either argument contains {@code '/'} or
     *             {@code '\\'}
     * @throws IllegalStateException
     *             when the content loader returns {@code null}
     */
    public String hashOf(String scope, String variantName) {
        Objects.requireNonNull(scope, "scope");
        Objects.requireNonNull(variantName, "variantName");
        // Separators are rejected before reaching the loader or the cache. Otherwise scope "a/b"
        // with variant "c" and scope "a" with variant "b/c" would share key "a/b/c".
        if (scope.indexOf('/') >= 0 || scope.indexOf('\\') >= 0) {
            throw new IllegalArgumentException(
                    "scope must not contain a path separator: " + scope);
        }
        if (variantName.indexOf('/') >= 0 || variantName.indexOf('\\') >= 0) {
            throw new IllegalArgumentException(
                    "variantName must not contain a path separator: " + variantName);
        }
        // Example: scope "stage1" and variant "claude-4" give key "stage1/claude-4". Every profile
        // resolving to that variant shares this entry.
        final String key = scope + "/" + variantName;
        return cache.computeIfAbsent(key, k -> {
            String content = contentLoader.apply(scope, variantName);
            // Throwing inside computeIfAbsent leaves no mapping, so a later call retries the
            // loader instead of seeing a cached failure.
            if (content == null) {
                throw new IllegalStateException(
                        "Cannot hash missing prompt variant: " + k);
            }
            return HASH_PREFIX + computeSha256Hex(content);
        });
    }

    /**
     * Eagerly populate the hash cache for every
     * {@code <scope>/<variantName>} pair the supplied resolver
     * considers required: one cache entry per
     * {@code (PromptVariantResolver.RequiredVariant, scope)} pair.
     *
     * @param resolver
     *            the resolver whose {@link
     *            PromptVariantResolver#requiredVariants()} drive the
     *            pre-warm
     */
    public void preComputeAll(PromptVariantResolver resolver) {
        Objects.requireNonNull(resolver, "resolver");
        // A missing variant throws out of the walk, and hashes computed before it stay cached.
        // Pairs repeated across profiles hit the cache and are loaded only once.
        for (PromptVariantResolver.RequiredVariant rv : resolver.requiredVariants()) {
            for (String scope : rv.requiredScopes()) {
                hashOf(scope, rv.variantName());
            }
        }
    }

    /**
     * Returns the cache size for diagnostic / test purposes.
     *
     * @return number of {@code <scope>/<variantName>} entries cached
     */
    public int cachedHashCount() {
        return cache.size();
    }

    /**
     * Compute the lowercase-hex SHA-256 of the supplied content's raw
     * UTF-8 bytes — no normalization.
     *
     * @param content
     *            the {@code .md} content
     * @return 64-character lowercase hex string
     */
    public static String computeSha256Hex(String content) {
        try {
            MessageDigest md = MessageDigest.getInstance(ALGORITHM);
            // The digest covers the exact string, so "a\n" and "a\r\n" hash differently.
            byte[] digest = md.digest(content.getBytes(StandardCharsets.UTF_8));
            return bytesToHex(digest);
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 is required on every Java platform; this branch
            // only satisfies the checked-exception handling.
            throw new IllegalStateException(
                    "SHA-256 is not available on this JVM", e);
        }
    }

    /** Lowercase hex digits for fast encoding. */
    private static final char[] HEX_LOOKUP = "0123456789abcdef".toCharArray();

    /** Convert a byte array to lowercase hex. */
    private static String bytesToHex(byte[] bytes) {
        // Each byte becomes two hex characters, so the 32-byte SHA-256 digest yields 64, matching
        // HASH_HEX_LENGTH.
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // The mask turns the signed byte into 0..255. Without it, byte 0xA7 would be the int
            // -89, and b >>> 4 would index far past the table. With it, 0xA7 becomes 167, which
            // encodes as 'a' then '7'.
            int b = bytes[i] & 0xFF;
            out[i * 2]     = HEX_LOOKUP[b >>> 4];
            out[i * 2 + 1] = HEX_LOOKUP[b & 0x0F];
        }
        return new String(out);
    }
}
