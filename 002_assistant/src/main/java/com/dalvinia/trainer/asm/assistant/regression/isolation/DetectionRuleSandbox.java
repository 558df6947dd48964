package com.dalvinia.trainer.asm.assistant.regression.isolation;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Per-RunInstance sandbox for the detection-rule JSON loader. When
 * {@link #setup()} runs, the {@link #PROPERTY_NAME} system property is
 * pointed at a per-run directory
 * {@code <baseDir>/<run-instance-id>/detection-rules/}.
 *
 * <p>The sandbox is a directory created (or wiped + recreated) by {@code setup()}
 * and deleted by {@code teardown()}. {@code setup()} also sets the
 * system property to the sandbox path; {@code teardown()} restores the
 * prior value (or unsets the property).
 *
 * <p><b>Reentrancy:</b> calling {@code setup()} twice without intervening
 * {@code teardown()} throws {@link IllegalStateException} — there is
 * exactly one sandbox per object instance.
 */
public final class DetectionRuleSandbox {

    /**
     * The system property naming the directory the detection-rule loader reads.
     */
    public static final String PROPERTY_NAME = "wpi.detectionrules.path";

    /** System property naming a DIRECTORY of detection-rule
     * JSON files. When set, {@code setup()} copies the files from this
     * directory into the per-RunInstance sandbox dir, then points
     * {@link #PROPERTY_NAME} at the freshly-populated dir.
     *
     * <p><b>Failure mode (fail-closed):</b> if the property is
     * set but the directory doesn't exist, {@link #setup()} throws
     * {@link IOException} rather than silently proceeding with an
     * empty sandbox. */
    public static final String BUNDLED_SOURCE_PROPERTY = "wpi.detectionrules.bundled-source";

    private final File baseDir;
    private final String runInstanceId;
    /**
     * Null until setup() runs; getSandboxDir() refuses to return it before then.
     */
    private File sandboxDir;
    private String capturedProperty;
    private boolean setupCalled;
    private boolean teardownCalled;
    private boolean propertyWasUnset;

    /**
     * @param baseDir         parent directory under which sandbox dirs are
     *                        created
     * @param runInstanceId   per-run unique token
     */
    public DetectionRuleSandbox(final File baseDir, final String runInstanceId) {
        if (baseDir == null) {
            throw new IllegalArgumentException("baseDir required");
        }
        if (runInstanceId == null || runInstanceId.isEmpty()) {
            throw new IllegalArgumentException("runInstanceId required");
        }
        this.baseDir = baseDir;
        this.runInstanceId = runInstanceId;
    }

    /**
     * Creates the sandbox dir, optionally pre-populates it with detection
     * rules from the {@value #BUNDLED_SOURCE_PROPERTY} directory, and
     * sets {@value #PROPERTY_NAME} to the sandbox path.
     *
     * <p>When {@value #BUNDLED_SOURCE_PROPERTY} is set but the directory does
     * not exist, this throws {@link IOException} so misconfigurations
     * surface immediately rather than producing a silent-empty
     * sandbox.
     *
     * @throws IOException if dir creation fails OR the configured
     *                     bundled-source directory is missing
     */
    public void setup() throws IOException {
        // setupCalled is never cleared, so calling setup() again after teardown() also throws;
        // each instance serves one run.
        if (setupCalled) {
            throw new IllegalStateException("setup() already called");
        }
        // For baseDir "/tmp/sb" and runInstanceId "r1" the sandbox is /tmp/sb/r1/detection-rules.
        this.sandboxDir = new File(new File(this.baseDir, this.runInstanceId), "detection-rules");
        // The wipe must come before mkdirs(), which returns false for an existing directory and
        // would make setup() throw.
        if (this.sandboxDir.exists()) {
            // Sandbox path is owned by THIS RunInstance — wipe stale contents
            // from a prior attempt.
            deleteRecursive(this.sandboxDir);
        }
        // deleteRecursive ignores failed deletes, so a directory it could not remove also ends up
        // here as an IOException.
        if (!this.sandboxDir.mkdirs()) {
            throw new IOException("could not create sandbox dir: " + this.sandboxDir);
        }
        // If a bundled-source directory was configured, copy its files
        // into the sandbox before pointing the loader at it.
        final String bundledSource = System.getProperty(BUNDLED_SOURCE_PROPERTY);
        // An empty value is treated the same as an unset one, and nothing is seeded.
        if (bundledSource != null && !bundledSource.isEmpty()) {
            final File src = new File(bundledSource);
            // When this throws, setupCalled stays false, so teardown() does nothing and the
            // just-created directory remains until a later setup() wipes it.
            if (!src.isDirectory()) {
                throw new IOException("DetectionRuleSandbox: "
                    + BUNDLED_SOURCE_PROPERTY + "='" + bundledSource
                    + "' is not an existing directory \u2014 fail-closed per FR-018 "
                    + "to avoid silent regressions");
            }
            // Seeding happens before the property is set, so a failed copy leaves PROPERTY_NAME
            // untouched.
            seedFromBundledSource(src, this.sandboxDir);
        }
        // Must be read before the setProperty below overwrites it; teardown() restores this value.
        this.capturedProperty = System.getProperty(PROPERTY_NAME);
        this.propertyWasUnset = (this.capturedProperty == null);
        System.setProperty(PROPERTY_NAME, this.sandboxDir.getAbsolutePath());
        // Set last, so an exception anywhere above leaves the instance able to retry setup().
        this.setupCalled = true;
    }

    /**
     * Copies regular files (non-recursive) from {@code source} into
     * {@code destDir}, replacing existing ones. Subdirectories are skipped.
     */
    private static void seedFromBundledSource(final File source, final File destDir)
        throws IOException {
        // listFiles() returns null on an I/O error; the sandbox then stays empty and no error is
        // raised.
        final File[] children = source.listFiles();
        if (children == null) {
            return;
        }
        for (File f : children) {
            if (!f.isFile()) {
                continue;
            }
            Files.copy(
                f.toPath(),
                new File(destDir, f.getName()).toPath(),
                StandardCopyOption.REPLACE_EXISTING
            );
        }
    }

    /**
     * Restores {@value #PROPERTY_NAME} to its pre-setup value (or unsets
     * it if there was no prior value) and deletes the sandbox directory.
     * Idempotent — safe to call multiple times; only the first call has
     * effect.
     *
     * <p>When called without a prior {@code setup()}, this is a no-op.
     */
    public void teardown() {
        if (!this.setupCalled || this.teardownCalled) {
            return;
        }
        // Marked done before restoring, so later calls do not retry if anything below fails.
        this.teardownCalled = true;
        try {
            // clearProperty is needed for the unset case because System.setProperty rejects a null
            // value.
            if (this.propertyWasUnset) {
                System.clearProperty(PROPERTY_NAME);
            } else {
                System.setProperty(PROPERTY_NAME, this.capturedProperty);
            }
        } finally {
            // In finally so the directory is removed even if restoring the property throws.
            deleteRecursive(this.sandboxDir);
        }
    }

    /** @return the per-RunInstance sandbox directory; valid after setup() */
    public File getSandboxDir() {
        if (!this.setupCalled) {
            throw new IllegalStateException("setup() not called");
        }
        return this.sandboxDir;
    }

    /**
     * Children are deleted first because File.delete() fails on a non-empty directory; failed
     * deletes are silently ignored.
     */
    private static void deleteRecursive(final File target) {
        if (target == null || !target.exists()) {
            return;
        }
        if (target.isDirectory()) {
            final File[] kids = target.listFiles();
            if (kids != null) {
                for (File k : kids) {
                    deleteRecursive(k);
                }
            }
        }
        target.delete();
    }
}
