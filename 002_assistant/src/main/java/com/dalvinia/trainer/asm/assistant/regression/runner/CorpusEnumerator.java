package com.dalvinia.trainer.asm.assistant.regression.runner;

import com.dalvinia.trainer.asm.assistant.regression.scorecard.Diagnostic;
import com.dalvinia.trainer.asm.assistant.regression.scorecard.Mode;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Walks a corpus root and returns the list of {@link CorpusCase}s it finds,
 * plus a structured list of {@link Diagnostic}s for any case-level problems.
 *
 * <h3>Corpus layout</h3>
 * Each case directory holds exactly one WPT file, containing both the
 * {@code ... - unconfigured} and {@code ... - configured} test cases, and a
 * manifest. The on-disk layout is therefore:
 *
 * <pre>
 *   &lt;corpus root&gt;/
 *     comparison/
 *       &lt;case&gt;/
 *         &lt;case&gt;.wpt
 *         manifest.json
 *     live-replay/
 *       &lt;case&gt;/
 *         &lt;case&gt;.wpt
 *         manifest.json
 * </pre>
 *
 * The enumerator does not extract the {@code - unconfigured} / {@code -
 * configured} sub-tests itself. The enumerator remains mode-agnostic apart
 * from manifest parsing.
 */
public final class CorpusEnumerator {

    /** Mode directories looked up directly below the corpus root. */
    private static final List<String> MODE_DIRS = Arrays.asList("comparison", "live-replay");

    /**
     * Must be non-null. Every manifest that parses as JSON goes through it before the mode and id
     * checks.
     */
    private final ManifestSchemaValidator validator;

    public CorpusEnumerator() {
        this(new ManifestSchemaValidator());
    }

    public CorpusEnumerator(ManifestSchemaValidator validator) {
        this.validator = validator;
    }

    /**
     * Bundle of cases and diagnostics returned by {@link #enumerate(File)}.
     */
    public static final class EnumerationResult {
        private final List<CorpusCase> cases;
        private final List<Diagnostic> diagnostics;

        EnumerationResult(List<CorpusCase> cases, List<Diagnostic> diagnostics) {
            this.cases = Collections.unmodifiableList(cases);
            this.diagnostics = Collections.unmodifiableList(diagnostics);
        }

        public List<CorpusCase> getCases() {
            return cases;
        }

        public List<Diagnostic> getDiagnostics() {
            return diagnostics;
        }
    }

    /**
     * Enumerates the corpus rooted at {@code corpusRoot}. Always returns a
     * result; case-level problems are emitted as {@link Diagnostic}s so the
     * caller can decide whether to abort.
     */
    public EnumerationResult enumerate(File corpusRoot) {
        List<CorpusCase> cases = new ArrayList<CorpusCase>();
        List<Diagnostic> diagnostics = new ArrayList<Diagnostic>();
        // Maps each manifest id to the absolute path of the latest case directory that reached the
        // duplicate check. It is shared across both mode directories, so an id reused under
        // comparison and live-replay is reported.
        Map<String, String> seenIds = new HashMap<String, String>();

        // A null or non-directory root gives an empty result with no diagnostic, which looks the
        // same as an empty corpus.
        if (corpusRoot == null || !corpusRoot.isDirectory()) {
            return new EnumerationResult(cases, diagnostics);
        }

        for (String modeName : MODE_DIRS) {
            File modeDir = new File(corpusRoot, modeName);
            // A missing mode directory is skipped without a diagnostic, so a corpus may hold only
            // one mode.
            if (!modeDir.isDirectory()) {
                continue;
            }
            // listFiles gives no guaranteed order, so the order of cases, and which of two cases
            // sharing an id is kept, can vary by filesystem.
            File[] caseDirs = modeDir.listFiles();
            if (caseDirs == null) {
                continue;
            }
            for (File caseDir : caseDirs) {
                // Directories starting with "_" are skipped.
                if (!caseDir.isDirectory() || caseDir.getName().startsWith("_")) {
                    continue;
                }
                processCase(modeName, caseDir, cases, diagnostics, seenIds);
            }
        }

        return new EnumerationResult(cases, diagnostics);
    }

    private void processCase(String parentModeDir,
                             File caseDir,
                             List<CorpusCase> cases,
                             List<Diagnostic> diagnostics,
                             Map<String, String> seenIds) {
        File manifestFile = new File(caseDir, "manifest.json");
        File[] wptFiles = caseDir.listFiles(new FileFilter() {
            @Override public boolean accept(File f) {
                return f.isFile() && f.getName().endsWith(".wpt");
            }
        });

        // Both missing files are named in one diagnostic, e.g. "manifest.json <case>.wpt" after
        // trimming. The .wpt name need not match the directory name; any single regular file
        // ending in .wpt is accepted.
        if (!manifestFile.isFile() || wptFiles == null || wptFiles.length == 0) {
            StringBuilder msg = new StringBuilder("case directory missing required file(s): ");
            if (!manifestFile.isFile()) {
                msg.append("manifest.json ");
            }
            if (wptFiles == null || wptFiles.length == 0) {
                msg.append("<case>.wpt ");
            }
            diagnostics.add(Diagnostic.errorForCase(
                "INCOMPLETE_CASE_DIRECTORY",
                msg.toString().trim() + " in " + caseDir.getAbsolutePath(),
                caseDir.getName()));
            return;
        }

        // Exactly one .wpt per case — the WPT itself holds both the
        // "- unconfigured" and "- configured" test cases. Multiple .wpt
        // files would make the choice of WPT ambiguous, so the directory
        // is rejected.
        if (wptFiles.length > 1) {
            StringBuilder names = new StringBuilder();
            for (File wpt : wptFiles) {
                if (names.length() > 0) {
                    names.append(", ");
                }
                names.append(wpt.getName());
            }
            diagnostics.add(Diagnostic.errorForCase(
                "CORPUS_LAYOUT_VIOLATION",
                "case directory must contain exactly one .wpt file but found "
                    + wptFiles.length + ": " + names + " in " + caseDir.getAbsolutePath()
                    + ". The single WPT must hold both '<base> - unconfigured' and "
                    + "'<base> - configured' test cases inside.",
                caseDir.getName()));
            return;
        }
        File recordingWpt = wptFiles[0];

        // Schema-validate the manifest.
        JSONObject manifest;
        try {
            // Decoding as UTF_8 replaces malformed bytes instead of throwing, so a bad encoding
            // never reaches the IOException branch.
            String json = new String(Files.readAllBytes(manifestFile.toPath()), StandardCharsets.UTF_8);
            // A top-level JSON array or scalar also throws JSONException here, because only an
            // object is accepted.
            manifest = new JSONObject(json);
        } catch (IOException ioe) {
            diagnostics.add(Diagnostic.errorForCase(
                "MANIFEST_READ_FAILURE",
                "could not read manifest: " + ioe.getMessage(),
                caseDir.getName()));
            return;
        } catch (JSONException jsonEx) {
            diagnostics.add(Diagnostic.errorForCase(
                "MANIFEST_SCHEMA_VIOLATION",
                "manifest is not valid JSON: " + jsonEx.getMessage(),
                caseDir.getName()));
            return;
        }

        // Every schema error becomes its own diagnostic, and then the case is dropped. The mode
        // and id checks below run only on a schema-valid manifest.
        List<ManifestSchemaValidator.ValidationError> errors = validator.validate(manifest);
        if (!errors.isEmpty()) {
            for (ManifestSchemaValidator.ValidationError err : errors) {
                diagnostics.add(Diagnostic.errorForCase(
                    "MANIFEST_SCHEMA_VIOLATION",
                    err.getField() + ": " + err.getMessage()
                        + " (case: " + caseDir.getName() + ")",
                    caseDir.getName()));
            }
            return;
        }

        // The validator has already required mode to be a string, so manifestMode is non-null
        // here. This catches, for example, a manifest with mode "comparison" that sits under
        // live-replay/.
        String manifestMode = manifest.optString("mode", null);
        if (!parentModeDir.equals(manifestMode)) {
            diagnostics.add(Diagnostic.errorForCase(
                "CORPUS_LAYOUT_VIOLATION",
                "manifest.mode=" + manifestMode + " does not match parent directory "
                    + parentModeDir + " for case " + caseDir.getName(),
                caseDir.getName()));
            return;
        }

        String id = manifest.optString("id", null);
        // put replaces the stored path even when it finds a duplicate, so a third case with the
        // same id is reported against the second directory. The first case stays accepted and only
        // later ones are dropped. Cases rejected earlier never record their id.
        String prevDir = seenIds.put(id, caseDir.getAbsolutePath());
        if (prevDir != null) {
            diagnostics.add(Diagnostic.errorForCase(
                "DUPLICATE_CASE_ID",
                "case id '" + id + "' appears in both " + prevDir
                    + " and " + caseDir.getAbsolutePath(),
                id));
            return;
        }

        // Reached only after the validator accepted mode as "comparison" or "live-replay".
        Mode mode = Mode.fromWire(manifestMode);
        cases.add(new CorpusCase(caseDir, mode, id, manifest, recordingWpt));
    }
}
