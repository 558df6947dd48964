/*
 * Checked exception that carries a required Category and an optional retry delay in milliseconds,
 * alongside the usual message and cause. Every public constructor routes to one private
 * constructor, which unwraps the optional cause and the retry value.
 */
package com.dalvinia.trainer.asm.assistant.core;

import java.util.Objects;
import java.util.Optional;
import java.util.OptionalLong;

public class AdapterProtocolException extends Exception {

    private static final long serialVersionUID = 1L;

    public enum Category {
        RATE_LIMITED,
        PROVIDER_SERVER_ERROR,
        MODEL_NOT_AVAILABLE,
        CONTENT_FILTER,
        MALFORMED_RESPONSE,
        QUOTA_EXHAUSTED
    }

    private final Category category;
    /**
     * Held as a nullable Long because OptionalLong is not Serializable; null means no delay was
     * given.
     */
    private final Long retryAfterMs;

    public AdapterProtocolException(Category category, String message) {
        this(category, message, OptionalLong.empty(), Optional.empty());
    }

    /**
     * Optional.of rejects null, so passing a null cause here or to the four-argument form throws
     * NullPointerException.
     */
    public AdapterProtocolException(Category category, String message, Throwable cause) {
        this(category, message, OptionalLong.empty(), Optional.of(cause));
    }

    public AdapterProtocolException(Category category, String message, OptionalLong retryAfterMs) {
        this(category, message, retryAfterMs, Optional.empty());
    }

    public AdapterProtocolException(
            Category category,
            String message,
            OptionalLong retryAfterMs,
            Throwable cause) {
        this(category, message, retryAfterMs, Optional.of(cause));
    }

    private AdapterProtocolException(
            Category category,
            String message,
            OptionalLong retryAfterMs,
            Optional<Throwable> cause) {
        super(message, cause.orElse(null));
        this.category = Objects.requireNonNull(category, "category");
        // A null OptionalLong is rejected; pass OptionalLong.empty() when there is no delay.
        Objects.requireNonNull(retryAfterMs, "retryAfterMs");
        this.retryAfterMs = retryAfterMs.isPresent() ? retryAfterMs.getAsLong() : null;
    }

    public Category category() {
        return category;
    }

    /**
     * Rebuilds the OptionalLong from the stored value on each call.
     */
    public OptionalLong retryAfterMs() {
        return retryAfterMs != null ? OptionalLong.of(retryAfterMs) : OptionalLong.empty();
    }
}
