/*
 * Implements the backup_testcase tool, which deep-clones a test case into the same repository
 * under a new, unused name. execute resolves the target, either by the given name or the active
 * test case, and its repository. It then calls performBackup and turns the outcome into a JSON
 * object with a success flag. performBackup picks a free name, then clones and registers the copy
 * on the SWT UI thread through runOnUiThread, and finally refreshes the UI. Lookup failures and
 * clone errors come back as success=false results. A failed name search throws
 * IllegalStateException out of execute.
 */
package com.dalvinia.trainer.asm.assistant.mcp.tools;

import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.repository.Repository;
import com.dalvinia.trainer.asm.assistant.mcp.ActiveTestCaseProvider;
import com.dalvinia.trainer.asm.assistant.mcp.McpTool;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.eclipse.swt.widgets.Display;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackupTestcaseTool implements McpTool {

    private final ActiveTestCaseProvider testCaseProvider;

    public BackupTestcaseTool(ActiveTestCaseProvider testCaseProvider) {
        this.testCaseProvider = testCaseProvider;
    }

    @Override
    public String getName() {
        return "backup_testcase";
    }

    @Override
    public String getDescription() {
        return "Create a deep-cloned copy of a test case in the same repository, "
            + "named <original>_bak_<timestamp> by default. "
            + "Use as a rollback safety net before destructive operations. "
            + "The delete_pages and copy_pages_from_testcase tools invoke this "
            + "automatically when backupBefore is true (the default).";
    }

    @Override
    public JSONObject getInputSchema() {
        // Both properties are optional, and the empty required array tells clients that no
        // argument is mandatory.
        try {
            JSONObject schema = new JSONObject();
            schema.put("type", "object");

            JSONObject properties = new JSONObject();

            JSONObject nameProp = new JSONObject();
            nameProp.put("type", "string");
            nameProp.put("description",
                "Name of the test case to back up. Optional; defaults to the active test case.");
            properties.put("testCaseName", nameProp);

            JSONObject suffixProp = new JSONObject();
            suffixProp.put("type", "string");
            suffixProp.put("description",
                "Suffix appended to the backup name. Optional; defaults to '_bak_<yyyyMMdd_HHmmss>'. "
                + "Include any separator you want.");
            properties.put("suffix", suffixProp);

            schema.put("properties", properties);
            schema.put("required", new JSONArray());
            return schema;
        } catch (JSONException e) {
            throw new RuntimeException("Failed to create input schema", e);
        }
    }

    @Override
    public JSONObject execute(JSONObject args) throws Exception {
        try {
            // optString with a null default yields null when the key is absent. A blank or
            // whitespace-only name is treated as absent below.
            String testCaseName = args.optString("testCaseName", null);
            String suffix = args.optString("suffix", null);

            HTTPTestCase original;
            Repository repo;
            if (testCaseName != null && !testCaseName.trim().isEmpty()) {
                // A named test case takes its repository from resolveRepositoryOf. The active-case
                // branch below first asks the provider for its repository and only then falls
                // back.
                original = ListPagesTool.resolveTestCase(testCaseName);
                if (original == null) {
                    return errorResult("test_case_not_found",
                        "Test case '" + testCaseName + "' not found in any loaded repository.");
                }
                repo = ListPagesTool.resolveRepositoryOf(original);
            } else {
                original = testCaseProvider.getActiveTestCase();
                if (original == null) {
                    return errorResult("no_test_case",
                        "No active test case. Open a test case or pass testCaseName.");
                }
                repo = testCaseProvider.getActiveRepository();
                if (repo == null) {
                    repo = ListPagesTool.resolveRepositoryOf(original);
                }
            }

            // One check covers both branches, since either way of resolving the repository can
            // leave it null.
            if (repo == null) {
                return errorResult("no_repository",
                    "Could not determine the repository for test case '" + original.getName() + "'. "
                    + "The test case may not be attached to a loaded repository.");
            }

            BackupResult backup = performBackup(original, repo, suffix);

            JSONObject result = new JSONObject();
            result.put("success", true);
            result.put("originalName", original.getName());
            result.put("backupName", backup.backupName);
            // Uses an empty string when the repository has no short name, so the key is always
            // present.
            result.put("repository", repo.getShortName() == null ? "" : repo.getShortName());
            result.put("message",
                "Backed up '" + original.getName() + "' to '" + backup.backupName + "'.");
            return result;

        } catch (CloneNotSupportedException cnse) {
            return errorResult("clone_failed",
                "deepClone() failed: " + cnse.getMessage());
        } catch (JSONException e) {
            throw new RuntimeException("Failed to create result JSON", e);
        }
    }

    /**
     * Returns both the registered clone and the name actually chosen, which may carry a numeric
     * suffix added by the collision loop.
     */
    static final class BackupResult {
        final HTTPTestCase backup;
        final String backupName;
        BackupResult(HTTPTestCase backup, String backupName) {
            this.backup = backup;
            this.backupName = backupName;
        }
    }

    /**
     * Actually create the backup clone. Package-visible so other tools can
     * invoke it directly without going through execute().
     *
     *   - Collision loop tries the canonical name + _1.._999 before failing,
     *     so two backups fired in the same second get distinct names.
     *   - Clone construction + Repository.addTestcase run inside a single
     *     UI-thread sync block.
     */
    BackupResult performBackup(HTTPTestCase original, Repository repo, String suffix)
            throws CloneNotSupportedException {
        // A null or empty suffix falls back to the timestamp suffix, while any other suffix is
        // used verbatim with no separator added.
        String resolvedSuffix = (suffix != null && !suffix.isEmpty()) ? suffix : defaultSuffix();
        String originalName = original.getName();
        String baseName = originalName + resolvedSuffix;

        // Find a name that isn't already in use. Up to 1000 candidates with a numeric
        // suffix — caps the worst case so callers get an actionable error.
        String candidate = baseName;
        // Checks the base name, then base_1 to base_999: 1000 names in total. The base_1000 set on
        // the last pass is never checked. With original "Login" and suffix "_old", the names
        // checked are "Login_old", then "Login_old_1", and so on.
        for (int attempt = 1; attempt <= 1000; attempt++) {
            if (repo.getTestCase(candidate) == null) {
                // candidate is reassigned in the loop, so the lambda captures this effectively
                // final copy instead.
                String backupName = candidate;
                // A Runnable can neither assign captured locals nor throw a checked exception, so
                // these one-element arrays carry the clone or the CloneNotSupportedException back
                // to this thread.
                HTTPTestCase[] cloneHolder = new HTTPTestCase[1];
                CloneNotSupportedException[] errHolder = new CloneNotSupportedException[1];
                Runnable mutate = () -> {
                    try {
                        HTTPTestCase clone = (HTTPTestCase) original.deepClone();
                        clone.setName(backupName);
                        // Add to the repository's in-memory model on the UI thread.
                        repo.addTestcase(clone);
                        cloneHolder[0] = clone;
                    } catch (CloneNotSupportedException e) {
                        errHolder[0] = e;
                    }
                };
                runOnUiThread(mutate);
                // The clone error is rethrown on the calling thread, where execute turns it into a
                // clone_failed result.
                if (errHolder[0] != null) {
                    throw errHolder[0];
                }
                // Guards the case where the runnable ended without recording either a clone or an
                // error.
                if (cloneHolder[0] == null) {
                    throw new IllegalStateException("Backup did not produce a clone (unknown cause)");
                }
                // Called after the UI-thread block has returned, so the refresh sees the added
                // test case.
                testCaseProvider.refreshUI();
                return new BackupResult(cloneHolder[0], backupName);
            }
            candidate = baseName + "_" + attempt;
        }
        throw new IllegalStateException(
            "Could not find a non-colliding backup name for '" + originalName + "'");
    }

    /**
     * Uses local time at one-second resolution, so two backups in the same second share a base
     * name and are told apart by the numbered loop.
     */
    static String defaultSuffix() {
        String ts = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss"));
        return "_bak_" + ts;
    }

    /**
     * Run a runnable on the SWT UI thread, blocking until it completes.
     * If already on the UI thread, or no usable display exists, runs synchronously.
     */
    static void runOnUiThread(Runnable r) {
        try {
            // A non-null current display means the caller is already on the UI thread, so the
            // runnable is run directly.
            if (Display.getCurrent() != null) {
                r.run();
                return;
            }
            Display d = Display.getDefault();
            // Without a usable default display, the work runs on the calling thread instead.
            if (d == null || d.isDisposed()) {
                r.run();
                return;
            }
            // syncExec blocks until the runnable finishes, so the holder arrays are filled once
            // this returns.
            d.syncExec(r);
        } catch (NoClassDefFoundError e) {
            r.run();
        } catch (Throwable e) {
            r.run();
        }
    }

    /**
     * A JSONException is swallowed, so the caller always gets an object back, even a partly filled
     * one.
     */
    private JSONObject errorResult(String error, String message) {
        JSONObject result = new JSONObject();
        try {
            result.put("success", false);
            result.put("error", error);
            result.put("message", message);
        } catch (JSONException e) {
            // fall through
        }
        return result;
    }
}
