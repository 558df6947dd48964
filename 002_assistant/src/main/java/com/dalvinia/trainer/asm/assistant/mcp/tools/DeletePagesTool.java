/*
 * Implements delete_pages. Execute picks a test case by name or from the active provider, then
 * validates an inclusive 1-based page range. Unless told not to, it snapshots the test case
 * through BackupTestcaseTool. It then passes a Runnable that clears replays, resets the configured
 * flag and removes the pages to BackupTestcaseTool.runOnUiThread, and asks the provider to refresh
 * the UI. The titles, replay count and configured flag that the response reports are all captured
 * before that Runnable is created. Validation and backup failures return a success=false object
 * with an error code before any page is removed.
 */
package com.dalvinia.trainer.asm.assistant.mcp.tools;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.repository.Repository;
import com.dalvinia.trainer.asm.assistant.mcp.ActiveTestCaseProvider;
import com.dalvinia.trainer.asm.assistant.mcp.McpTool;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * MCP tool that deletes one or more pages (1-based index range) from the
 * active test case or any loaded test case by name.
 *
 * A backup of the test case is created before the delete unless
 * backupBefore=false is passed.
 *
 * Replays and the configured flag on the test case are reset on deletion.
 */
public class DeletePagesTool implements McpTool {

    /**
     * Serves three purposes: finding the active test case, supplying a fallback repository for the
     * backup, and refreshing the UI afterwards.
     */
    private final ActiveTestCaseProvider testCaseProvider;
    /**
     * Performs the pre-delete snapshot via performBackup.
     */
    private final BackupTestcaseTool backupTool;

    public DeletePagesTool(ActiveTestCaseProvider testCaseProvider,
                           BackupTestcaseTool backupTool) {
        this.testCaseProvider = testCaseProvider;
        this.backupTool = backupTool;
    }

    @Override
    public String getName() {
        return "delete_pages";
    }

    @Override
    public String getDescription() {
        return "Delete a contiguous range of pages from a test case. " +
               "Defaults to the active test case; pass testCaseName to " +
               "target any other loaded test case. By default the test " +
               "case is backed up first (as <name>_bak_<timestamp>) so " +
               "the deletion is recoverable; pass backupBefore=false to " +
               "skip. Indices are 1-based and inclusive on both ends.";
    }

    @Override
    public JSONObject getInputSchema() {
        try {
            JSONObject schema = new JSONObject();
            schema.put("type", "object");

            JSONObject properties = new JSONObject();

            JSONObject startProp = new JSONObject();
            startProp.put("type", "integer");
            startProp.put("description",
                    "First page to delete (1-based, inclusive).");
            startProp.put("minimum", 1);
            properties.put("pageIndexStart", startProp);

            JSONObject endProp = new JSONObject();
            endProp.put("type", "integer");
            endProp.put("description",
                    "Last page to delete (1-based, inclusive). " +
                    "Optional; defaults to pageIndexStart for a single-page delete.");
            endProp.put("minimum", 1);
            properties.put("pageIndexEnd", endProp);

            JSONObject backupProp = new JSONObject();
            backupProp.put("type", "boolean");
            backupProp.put("description",
                    "Whether to back up the target test case before deleting. " +
                    "Defaults to true. Pass false only if you've already snapshotted.");
            properties.put("backupBefore", backupProp);

            JSONObject nameProp = new JSONObject();
            nameProp.put("type", "string");
            nameProp.put("description",
                    "Name of the test case to delete pages from. " +
                    "Optional; defaults to the active test case.");
            properties.put("testCaseName", nameProp);

            // Only pageIndexStart is required, because execute supplies defaults for the end
            // index, the backup flag and the test case name.
            JSONArray required = new JSONArray();
            required.put("pageIndexStart");
            schema.put("required", required);

            schema.put("properties", properties);

            return schema;
        } catch (JSONException e) {
            throw new RuntimeException("Failed to create input schema", e);
        }
    }

    @Override
    public JSONObject execute(JSONObject input) throws Exception {
        try {
            int pageIndexStart = input.getInt("pageIndexStart");
            // A missing end defaults to the start, so an input of just pageIndexStart 3 deletes
            // exactly page 3.
            int pageIndexEnd = input.optInt("pageIndexEnd", pageIndexStart);
            // The backup runs unless the caller explicitly passes false.
            boolean backupBefore = input.optBoolean("backupBefore", true);
            // With a null default, optString yields null when the key is absent.
            String testCaseName = input.optString("testCaseName", null);

            HTTPTestCase testCase;
            // A blank or whitespace-only name falls through to the active test case, just as if
            // the key had been omitted.
            if (testCaseName != null && !testCaseName.trim().isEmpty()) {
                testCase = ListPagesTool.resolveTestCase(testCaseName);
                if (testCase == null) {
                    return errorResult("test_case_not_found",
                            "Test case '" + testCaseName + "' not found in any loaded repository.");
                }
            } else {
                testCase = testCaseProvider.getActiveTestCase();
                if (testCase == null) {
                    return errorResult("no_test_case",
                            "No active test case. Open a test case or pass testCaseName.");
                }
            }

            int pageCount = testCase.getNumberPages();
            // Example: with 5 pages, start 2 and end 4 pass both checks and remove three pages.
            // Start 6 fails here. Start 4 with end 2 fails the next check, since the range may not
            // run backwards. A test case with zero pages rejects every start.
            if (pageIndexStart < 1 || pageIndexStart > pageCount) {
                return errorResult("invalid_page_index_start",
                        String.format("pageIndexStart %d is out of range (1-%d).",
                                pageIndexStart, pageCount));
            }
            if (pageIndexEnd < pageIndexStart || pageIndexEnd > pageCount) {
                return errorResult("invalid_page_index_end",
                        String.format("pageIndexEnd %d is out of range (%d-%d).",
                                pageIndexEnd, pageIndexStart, pageCount));
            }

            String backupName = null;
            if (backupBefore) {
                // The repository comes from the test case itself. The active repository is a
                // fallback only when no testCaseName key was sent. With no repository, the delete
                // is refused rather than done without a backup.
                Repository repo = ListPagesTool.resolveRepositoryOf(testCase);
                if (repo == null && testCaseName == null) {
                    repo = testCaseProvider.getActiveRepository();
                }
                if (repo == null) {
                    return errorResult("no_repository",
                            "Could not determine the repository for test case '"
                                    + testCase.getName() + "'; cannot create backup. "
                                    + "Pass backupBefore=false to proceed without.");
                }
                // A CloneNotSupportedException from the backup aborts the delete before any page
                // is touched; other exception types are not handled here.
                try {
                    BackupTestcaseTool.BackupResult br = backupTool.performBackup(
                            testCase, repo, null);
                    backupName = br.backupName;
                } catch (CloneNotSupportedException cnse) {
                    return errorResult("backup_failed",
                            "Backup failed before delete (deepClone error): " + cnse.getMessage());
                }
            }

            // Capture titles BEFORE queuing the delete so the summary remains
            // accurate even though the model is mutating.
            List<String> deletedTitles = new ArrayList<>();
            // getPage takes a 0-based index, hence i - 1. A null title is stored as an empty
            // string, so the titles array holds one entry per deleted page in ascending order.
            for (int i = pageIndexStart; i <= pageIndexEnd; i++) {
                WebPage p = testCase.getPage(i - 1);
                String t = p.getUserDefinedTitle();
                deletedTitles.add(t == null ? "" : t);
            }
            // Captured outside the runnable so the result still reflects
            // them after the reset.
            final int replaysBeingCleared =
                    testCase.getReplays() == null ? 0 : testCase.getReplays().size();
            // The replay count and configured flag are read here because the Runnable resets both,
            // and the response must report the values from before the reset; a null replay
            // collection counts as zero.
            final boolean wasConfigured = testCase.isConfigured();
            final int startOneBased = pageIndexStart;
            final int endOneBased = pageIndexEnd;
            Runnable mutate = new Runnable() {
                @Override
                public void run() {
                    // Clear replays and reset the configured flag first.
                    if (replaysBeingCleared > 0) {
                        testCase.removeAllReplays();
                    }
                    if (wasConfigured) {
                        testCase.setConfigured(false);
                    }
                    // Now drop the pages, descending so earlier indices stay
                    // valid through the loop.
                    for (int i = endOneBased; i >= startOneBased; i--) {
                        // Example: deleting pages 2 to 4 removes 0-based index 3, then 2, then 1.
                        // Removing upward instead would shift later pages down after the first
                        // removal and take the wrong ones.
                        testCase.remove(i - 1);
                    }
                }
            };
            // The model change is routed through runOnUiThread rather than applied directly on the
            // calling thread, followed by a UI refresh.
            BackupTestcaseTool.runOnUiThread(mutate);
            testCaseProvider.refreshUI();

            JSONObject result = new JSONObject();
            result.put("success", true);
            // Computed from the validated range rather than by comparing page counts; for example,
            // pages 2 through 4 give 3.
            int deletedCount = pageIndexEnd - pageIndexStart + 1;
            result.put("deletedCount", deletedCount);
            JSONArray titles = new JSONArray();
            for (String t : deletedTitles) {
                titles.put(t);
            }
            result.put("deletedTitles", titles);
            result.put("remainingPageCount", testCase.getNumberPages());
            // These optional keys appear only when there was something to clear, reset or back up,
            // so a missing key means that step did nothing.
            if (replaysBeingCleared > 0) {
                result.put("replaysCleared", replaysBeingCleared);
            }
            if (wasConfigured) {
                result.put("configuredStateReset", true);
            }
            if (backupName != null) {
                result.put("backupName", backupName);
            }
            result.put("message", String.format(
                    "Deleted %d page(s) from '%s'.%s",
                    deletedCount,
                    testCase.getName(),
                    backupName == null ? "" : " Backup: " + backupName));

            return result;

        } catch (JSONException e) {
            throw new RuntimeException("Failed to create result JSON", e);
        }
    }

    /**
     * Same failure shape as the other tools: success=false, an error code and a message, with any
     * JSONException ignored.
     */
    private JSONObject errorResult(String error, String message) {
        JSONObject result = new JSONObject();
        try {
            result.put("success", false);
            result.put("error", error);
            result.put("message", message);
        } catch (JSONException e) {
            // Ignore
        }
        return result;
    }
}
