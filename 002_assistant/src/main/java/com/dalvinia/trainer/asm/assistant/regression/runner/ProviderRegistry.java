package com.dalvinia.trainer.asm.assistant.regression.runner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Registry of external AI providers.
 *
 * <h3>providerId vs stage1ModelId</h3>
 * <ul>
 *   <li>{@code providerId} identifies the provider.</li>
 *   <li>{@code stage1ModelId} is the concrete Stage 1 model used with that
 *       provider.</li>
 * </ul>
 *
 * <h3>Release-critical demotion</h3>
 * A provider registered with {@code releaseCritical=true} is demoted to
 * non-release-critical when the JVM property
 * {@code wpi.ai-regression.provider.<id>.release-critical=false} is present
 * (the id is inserted verbatim).
 */
public final class ProviderRegistry {

    /**
     * Credential-presence check. Results are cached per registry, so each
     * check is invoked at most once per provider unless it returns a result
     * that is later replaced.
     */
    public interface CredentialPresenceCheck {
        CredentialStatus check();
    }

    /** Result of a credential presence check; carries the missing credential name when not present. */
    public static final class CredentialStatus {
        private final boolean available;
        private final String missingCredentialName;

        public CredentialStatus(boolean available, String missingCredentialName) {
            this.available = available;
            this.missingCredentialName = missingCredentialName;
        }

        public boolean isAvailable() {
            return available;
        }

        /** Name of the missing credential, if any. */
        public String getMissingCredentialName() {
            return missingCredentialName;
        }
    }

    /** Bundle of provider metadata returned by {@link #snapshot()}. */
    public static final class ProviderEntry {
        private final String providerId;
        private final String stage1ModelId;
        private final boolean releaseCritical;

        ProviderEntry(String providerId, String stage1ModelId, boolean releaseCritical) {
            this.providerId = providerId;
            this.stage1ModelId = stage1ModelId;
            this.releaseCritical = releaseCritical;
        }

        public String getProviderId() {
            return providerId;
        }

        public String getModelId() {
            return stage1ModelId;
        }

        public boolean isReleaseCritical() {
            return releaseCritical;
        }
    }

    /**
     * Failure mode when the registry is in an illegal state. The
     * {@code NO_RELEASE_CRITICAL_PROVIDER_REGISTERED} variant aborts the suite
     * run.
     */
    public static final class StartupException extends RuntimeException {
        private final String code;

        public StartupException(String code, String message) {
            super(message);
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

    /**
     * Registration order is kept for snapshot(). These collections are plain HashMap, HashSet and
     * ArrayList with no synchronization, so a registry must be confined to one thread or guarded
     * by its caller.
     */
    private final List<ProviderEntry> entries = new ArrayList<ProviderEntry>();
    private final Map<String, CredentialPresenceCheck> checks = new HashMap<String, CredentialPresenceCheck>();
    /**
     * Holds every resolved status, unavailable ones included, so a check that reported missing
     * credentials is not run again.
     */
    private final Map<String, CredentialStatus> cachedStatus = new HashMap<String, CredentialStatus>();
    private final Set<String> authFailed = new HashSet<String>();
    /**
     * Set only by finalizeRegistration, and set even when that call throws.
     */
    private boolean finalized;

    /**
     * Registers a provider. Applies the
     * {@code wpi.ai-regression.provider.<id>.release-critical} JVM property
     * override if present: a value of {@code "false"} (case-insensitive)
     * demotes the provider; any other value (or absent) leaves the registered
     * value unchanged.
     */
    public void register(String providerId,
                         CredentialPresenceCheck credentialPresenceCheck,
                         String stage1ModelId,
                         boolean releaseCritical) {
        if (finalized) {
            throw new IllegalStateException("cannot register after finalizeRegistration()");
        }
        if (providerId == null || providerId.isEmpty()) {
            throw new IllegalArgumentException("providerId required");
        }
        if (stage1ModelId == null || stage1ModelId.isEmpty()) {
            throw new IllegalArgumentException("stage1ModelId required");
        }
        if (credentialPresenceCheck == null) {
            throw new IllegalArgumentException("credentialPresenceCheck required");
        }
        // Ids are compared case-sensitively, so "a" and "A" can both be registered.
        for (ProviderEntry existing : entries) {
            if (existing.getProviderId().equals(providerId)) {
                throw new IllegalArgumentException("duplicate providerId: " + providerId);
            }
        }

        // The property can only demote. A provider registered with releaseCritical=false stays
        // false even if the property says "true".
        boolean effectiveReleaseCritical = releaseCritical && !isDemotedBySystemProperty(providerId);

        entries.add(new ProviderEntry(providerId, stage1ModelId, effectiveReleaseCritical));
        checks.put(providerId, credentialPresenceCheck);
    }

    /**
     * Freezes the registry. After this is called, {@link #register} throws.
     * Asserts at least one entry has {@code releaseCritical=true}; otherwise
     * throws a {@link StartupException} with code
     * {@code NO_RELEASE_CRITICAL_PROVIDER_REGISTERED} so the caller can abort
     * the suite run.
     */
    public void finalizeRegistration() {
        if (finalized) {
            throw new IllegalStateException("finalizeRegistration() already called");
        }
        boolean anyReleaseCritical = false;
        for (ProviderEntry e : entries) {
            if (e.isReleaseCritical()) {
                anyReleaseCritical = true;
                break;
            }
        }
        // Set before the check below, so after a StartupException the registry stays frozen.
        // register and a second finalize both throw IllegalStateException, while the query methods
        // still work.
        finalized = true;
        if (!anyReleaseCritical) {
            throw new StartupException(
                "NO_RELEASE_CRITICAL_PROVIDER_REGISTERED",
                "At least one provider must be registered with releaseCritical=true (suite run aborted per FR-025a).");
        }
    }

    /** Returns an immutable snapshot of the registered providers (in registration order). */
    public List<ProviderEntry> snapshot() {
        ensureFinalized();
        return Collections.unmodifiableList(new ArrayList<ProviderEntry>(entries));
    }

    /** Checks credential presence for a provider. Cached per registry. */
    public boolean isAvailable(String providerId) {
        ensureFinalized();
        return resolveStatus(providerId).isAvailable();
    }

    /** Returns the missing credential name (or null) for a provider. Cached. */
    public String getMissingCredentialName(String providerId) {
        ensureFinalized();
        return resolveStatus(providerId).getMissingCredentialName();
    }

    /**
     * Only registered ids are ever cached, so an unknown id misses the cache and throws below.
     */
    private CredentialStatus resolveStatus(String providerId) {
        CredentialStatus cached = cachedStatus.get(providerId);
        if (cached != null) {
            return cached;
        }
        CredentialPresenceCheck check = checks.get(providerId);
        if (check == null) {
            throw new IllegalArgumentException("unknown providerId: " + providerId);
        }
        // If check() throws, the exception propagates and nothing is cached, so the next call runs
        // the check again.
        CredentialStatus status = check.check();
        // A null result is cached as unavailable, with the placeholder "(check returned null)" as
        // the missing name.
        if (status == null) {
            status = new CredentialStatus(false, "(check returned null)");
        }
        cachedStatus.put(providerId, status);
        return status;
    }

    /** Marks a provider as authentication-failed. Idempotent. */
    public void markAuthFailed(String providerId) {
        // The id is not checked against the registry, so an unregistered id can be marked.
        ensureFinalized();
        authFailed.add(providerId);
    }

    /** Returns true if the provider was marked as authentication-failed. */
    public boolean isAuthFailed(String providerId) {
        // Unlike the other queries this does not require finalization. Before finalization the set
        // is always empty, so it returns false.
        return authFailed.contains(providerId);
    }

    /**
     * Reports whether every release-critical provider was skipped or marked
     * auth-failed. Currently always returns {@code false}.
     */
    public boolean allReleaseCriticalProvidersSkippedOrAuthFailed() {
        ensureFinalized();
        return false;
    }

    private void ensureFinalized() {
        if (!finalized) {
            throw new IllegalStateException("finalizeRegistration() not called yet");
        }
    }

    private static boolean isDemotedBySystemProperty(String providerId) {
        String key = "wpi.ai-regression.provider." + providerId + ".release-critical";
        String value = System.getProperty(key);
        // For id "p1" the key is "wpi.ai-regression.provider.p1.release-critical". " FALSE "
        // demotes, while "no", "0" or an empty value do not.
        if (value == null) {
            return false;
        }
        // Only "false" (case-insensitive, trimmed) demotes; anything else is a no-op.
        return "false".equalsIgnoreCase(value.trim());
    }
}
