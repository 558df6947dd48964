/*
 * Holds the immutable description of one corpus case: its directory, mode, id, parsed JSON
 * manifest and recorded .wpt file. It also provides helpers that read optional manifest keys with
 * defaults and locate an optional samples subdirectory.
 */
package com.dalvinia.trainer.asm.assistant.regression.runner;

import com.dalvinia.trainer.asm.assistant.regression.scorecard.Mode;

import java.io.File;

import org.json.JSONObject;

public final class CorpusCase {

    /**
     * The loader picks the test case whose name ends with this suffix, compared without regard to
     * case.
     */
    public static final String UNCONFIGURED_SUFFIX = " - unconfigured";

    public static final String CONFIGURED_SUFFIX = " - configured";

    private final File caseDir;
    private final Mode mode;
    private final String caseId;
    private final JSONObject manifest;
    private final File recordingWpt;

    public CorpusCase(File caseDir, Mode mode, String caseId,
                      JSONObject manifest, File recordingWpt) {
        this.caseDir = caseDir;
        this.mode = mode;
        this.caseId = caseId;
        this.manifest = manifest;
        this.recordingWpt = recordingWpt;
    }

    public File getCaseDir() { return caseDir; }
    public Mode getMode() { return mode; }
    public String getCaseId() { return caseId; }
    public JSONObject getManifest() { return manifest; }

    public File getRecordingWpt() { return recordingWpt; }

    /**
     * Returns null rather than a File for a directory that does not exist.
     */
    public File getSamplesDir() {
        File s = new File(caseDir, "samples");
        return s.isDirectory() ? s : null;
    }

    /**
     * Returns null when the key is absent; the manifest itself must be non-null.
     */
    public String getDemoBackendUrl() {
        return manifest.optString("demo_backend_url", null);
    }

    /**
     * A case whose manifest has no ci_eligible key is treated as eligible.
     */
    public boolean isCiEligible() {
        return manifest.optBoolean("ci_eligible", true);
    }
}
