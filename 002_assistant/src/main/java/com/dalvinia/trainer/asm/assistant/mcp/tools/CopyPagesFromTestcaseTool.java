/*
 * Copies a range of pages from one loaded test case into another as deep clones, exposed as a
 * named MCP tool with a JSON input schema. execute reads the arguments and resolves the
 * destination, either named or active, and the source through ListPagesTool. It then validates the
 * 1-based source range and the insertion position, optionally backs up the destination, and clones
 * the pages on the calling thread. Only the change to the destination (clearing replays, resetting
 * the configured flag, inserting the clones) runs as one Runnable through
 * BackupTestcaseTool.runOnUiThread; the UI is then refreshed and a JSON result is built. Failures
 * that execute detects come back as success=false objects from errorResult rather than as
 * exceptions.
 */
package com.dalvinia.trainer.asm.assistant.mcp.tools;

import com.aldelix.model.iComposite;
import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.RepositoryManager;
import com.dalvinia.trainer.asm.assistant.mcp.ActiveTestCaseProvider;
import com.dalvinia.trainer.asm.assistant.mcp.McpTool;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * MCP tool that deep-clones a contiguous range of pages from a loaded source
 * test case and inserts the clones into a destination test case at a given
 * position. Uses {@link WebPage#deepClone()} so extractors and dataset
 * (ParamID) references travel with the pages.
 *
 * <p>The destination defaults to the active test case; a different loaded
 * test case can be named instead. The source is looked up via
 * {@link ListPagesTool#resolveTestCase}, so it does not need to be active.
 *
 * <p>By default, the tool backs up the destination test case before
 * inserting, using {@link BackupTestcaseTool#performBackup}.
 */
public class CopyPagesFromTestcaseTool implements McpTool {

    /**
     * Supplies the active test case and repository used as defaults, and refreshes the UI after
     * insertion.
     */
    private final ActiveTestCaseProvider testCaseProvider;
    /**
     * Performs the optional backup of the destination before anything is inserted.
     */
    private final BackupTestcaseTool backupTool;

    public CopyPagesFromTestcaseTool(ActiveTestCaseProvider testCaseProvider,
                                     BackupTestcaseTool backupTool) {
        this.testCaseProvider = testCaseProvider;
        this.backupTool = backupTool;
    }

    /**
     * Name under which clients call this tool.
     */
    @Override
    public String getName() {return "copy_pages_from_testcase";}

    @Override
    public String getDescription() {
        // Client-facing text; its conventions (1-based indices, append at count+1) match the range
        // checks in execute.
        return "Deep-clone a contiguous range of pages from a named source test case "
                + "and insert the clones into a destination test case at insertBeforePageIndex. "
                + "Destination defaults to the active test case; pass destinationTestCaseName "
                + "to target any other loaded test case. "
                + "Extractors and dataset (ParamID) references travel with the pages. "
                + "By default the destination is backed up first; pass backupBefore=false "
                + "to skip. To append at the end, pass insertBeforePageIndex = "
                + "destinationPageCount+1. All indices are 1-based.";
    }

    @Override
    public JSONObject getInputSchema() {
        // Six properties are declared, four of them required; backupBefore and
        // destinationTestCaseName are optional and get defaults in execute.
        try {
            JSONObject schema = new JSONObject();
            schema.put("type", "object");

            JSONObject properties = new JSONObject();

            JSONObject srcNameProp = new JSONObject();
            srcNameProp.put("type", "string");
            srcNameProp.put("description",
                    "Name of the source test case to copy from. Must be loaded in one of the currently-open repositories.");
            properties.put("sourceTestCaseName", srcNameProp);

            JSONObject srcStartProp = new JSONObject();
            srcStartProp.put("type", "integer");
            srcStartProp.put("description", "First page in the source range (1-based, inclusive).");
            // The schema minimum only states the 1-based convention; execute still checks each
            // index against the actual page counts.
            srcStartProp.put("minimum", 1);
            properties.put("sourcePageIndexStart", srcStartProp);

            JSONObject srcEndProp = new JSONObject();
            srcEndProp.put("type", "integer");
            srcEndProp.put("description", "Last page in the source range (1-based, inclusive).");
            srcEndProp.put("minimum", 1);
            properties.put("sourcePageIndexEnd", srcEndProp);

            JSONObject insertProp = new JSONObject();
            insertProp.put("type", "integer");
            insertProp.put("description",
                    "Position in the active test case to insert before (1-based). "
                            + "Pass activePageCount+1 to append at the end.");
            insertProp.put("minimum", 1);
            properties.put("insertBeforePageIndex", insertProp);

            JSONObject backupProp = new JSONObject();
            backupProp.put("type", "boolean");
            backupProp.put("description", "Whether to back up the destination test case before inserting. Defaults to true.");
            properties.put("backupBefore", backupProp);

            JSONObject destNameProp = new JSONObject();
            destNameProp.put("type", "string");
            destNameProp.put("description",
                    "Name of the destination test case to insert pages into. Optional; defaults to the active test case.");
            properties.put("destinationTestCaseName", destNameProp);

            JSONArray required = new JSONArray();
            required.put("sourceTestCaseName");
            required.put("sourcePageIndexStart");
            required.put("sourcePageIndexEnd");
            required.put("insertBeforePageIndex");
            schema.put("required", required);

            schema.put("properties", properties);
            return schema;
        } catch (JSONException e) {
            // The JSONException is wrapped as unchecked, so getInputSchema declares no checked
            // exception.
            throw new RuntimeException("Failed to create input schema", e);
        }
    }

    @Override
    public JSONObject execute(JSONObject args) throws Exception {
        try {
            // getString and getInt throw JSONException when a required key is missing or cannot be
            // converted; the outer catch turns that into a RuntimeException instead of an error
            // result.
            String sourceTestCaseName = args.getString("sourceTestCaseName");
            int sourcePageIndexStart = args.getInt("sourcePageIndexStart");
            int sourcePageIndexEnd = args.getInt("sourcePageIndexEnd");
            int insertBeforePageIndex = args.getInt("insertBeforePageIndex");
            // A missing backupBefore means back up, and a missing destination name yields null,
            // which selects the active test case.
            boolean backupBefore = args.optBoolean("backupBefore", true);
            String destinationTestCaseName = args.optString("destinationTestCaseName", null);

            final HTTPTestCase destTestCase;
            // A blank or whitespace-only name is treated like an absent one, so the active test
            // case is used.
            if (destinationTestCaseName != null && !destinationTestCaseName.trim().isEmpty()) {
                destTestCase = ListPagesTool.resolveTestCase(destinationTestCaseName);
                if (destTestCase == null) {
                    return errorResult("destination_not_found",
                            "Destination test case '" + destinationTestCaseName + "' not found in any loaded repository.");
                }
            } else {
                destTestCase = testCaseProvider.getActiveTestCase();
                if (destTestCase == null) {
                    return errorResult("no_test_case",
                            "No active test case. Open a destination test case or pass destinationTestCaseName.");
                }
            }

            final HTTPTestCase source = ListPagesTool.resolveTestCase(sourceTestCaseName);
            if (source == null) {
                return errorResult("source_not_found", buildSourceNotFoundMessage(sourceTestCaseName));
            }

            // Copying a test case into itself is rejected; the Navigator's copy/paste covers that case.
            if (source == destTestCase) {
                return errorResult("source_is_destination",
                        "Source and destination are the same test case. Open a different test case as active, "
                                + "or use the Navigator's copy/paste for intra-testcase duplication.");
            }

            // With 5 source pages, start must lie in 1..5 and end in start..5; for example, start
            // 2 and end 4 copies three pages.
            int sourcePageCount = source.getNumberPages();
            if (sourcePageIndexStart < 1 || sourcePageIndexStart > sourcePageCount) {
                return errorResult("invalid_source_index_start",
                        String.format("sourcePageIndexStart %d is out of range (1-%d) for '%s'.",
                                sourcePageIndexStart, sourcePageCount, sourceTestCaseName));
            }
            if (sourcePageIndexEnd < sourcePageIndexStart || sourcePageIndexEnd > sourcePageCount) {
                return errorResult("invalid_source_index_end",
                        String.format("sourcePageIndexEnd %d is out of range (%d-%d) for '%s'.",
                                sourcePageIndexEnd, sourcePageIndexStart, sourcePageCount, sourceTestCaseName));
            }

            int destPageCount = destTestCase.getNumberPages();
            // Valid positions run from 1 to count+1; for a 3-page destination, 1 prepends and 4
            // appends.
            if (insertBeforePageIndex < 1 || insertBeforePageIndex > destPageCount + 1) {
                return errorResult("invalid_insert_position",
                        String.format("insertBeforePageIndex %d is out of range (1-%d; %d = append).",
                                insertBeforePageIndex, destPageCount + 1, destPageCount + 1));
            }

            // Stays null when no backup is made, which keeps backupName out of both the result and
            // the message.
            String backupName = null;
            if (backupBefore) {
                // Back up into the repository that holds the destination test case.
                Repository repo = ListPagesTool.resolveRepositoryOf(destTestCase);
                // The active repository is tried only when the destination name argument was
                // omitted. A blank name is non-null here, and a named destination with no
                // resolvable repository ends in no_repository.
                if (repo == null && destinationTestCaseName == null) {
                    // Fall back to the active repository.
                    repo = testCaseProvider.getActiveRepository();
                }
                if (repo == null) {
                    return errorResult("no_repository",
                            "Could not determine the repository for destination test case '"
                                    + destTestCase.getName() + "'; cannot create backup. "
                                    + "Pass backupBefore=false to proceed without.");
                }
                try {
                    // The backup name that performBackup reports is passed back to the caller in
                    // the result.
                    BackupTestcaseTool.BackupResult br = backupTool.performBackup(destTestCase, repo, null);
                    backupName = br.backupName;
                } catch (CloneNotSupportedException cnse) {
                    return errorResult("backup_failed",
                            "Backup failed before copy (deepClone error): " + cnse.getMessage());
                }
            }

            // Clone the pages on the calling thread; the UI-thread mutation only inserts them.
            final int srcStart = sourcePageIndexStart;
            final int srcEnd = sourcePageIndexEnd;
            final int insertAt = insertBeforePageIndex;
            final HTTPTestCase srcTc = source;
            final List<WebPage> clones = new ArrayList<WebPage>();
            final List<String> clonedTitles = new ArrayList<String>();
            final CloneNotSupportedException[] errHolder = new CloneNotSupportedException[1];
            try {
                // Converts the 1-based inclusive range to 0-based getPage indices; start 2 and end
                // 4 read pages 1, 2 and 3.
                for (int i = srcStart; i <= srcEnd; i++) {
                    WebPage p = srcTc.getPage(i - 1);
                    // If any clone fails, the method returns before the Runnable exists, so the
                    // destination gets no inserted pages, though a backup may already have been
                    // made.
                    WebPage clone = (WebPage) p.deepClone();
                    clones.add(clone);
                    String t = clone.getUserDefinedTitle();
                    // Null titles become empty strings, so there is one title entry for each
                    // clone.
                    clonedTitles.add(t == null ? "" : t);
                }
            } catch (CloneNotSupportedException cnse) {
                return errorResult("clone_failed",
                        "deepClone() of a source page failed: " + cnse.getMessage());
            }

            // Replays and the configured flag of the destination are cleared before
            // insertion; all changes are applied together on the UI thread.
            final int replaysBeingCleared = destTestCase.getReplays() == null ? 0 : destTestCase.getReplays().size();
            final boolean wasConfigured = destTestCase.isConfigured();

            Runnable mutate = new Runnable() {
                @Override
                public void run() {
                    // Each step runs only when there is something to change, so a destination
                    // without replays or configuration is touched only by the inserts.
                    if (replaysBeingCleared > 0) {
                        destTestCase.removeAllReplays();
                    }
                    if (wasConfigured) {
                        destTestCase.setConfigured(false);
                    }
                    // Clone i goes to 0-based position insertAt-1+i, so the clones keep source
                    // order. Inserting 3 clones before position 2 places them at 1, 2 and 3, which
                    // moves the old second page to 1-based position 5.
                    for (int i = 0; i < clones.size(); i++) {
                        destTestCase.add((iComposite) clones.get(i), (insertAt - 1) + i);
                    }
                }
            };
            // Everything after this call, including activePageCount, reads the destination once
            // the mutation has been handed to runOnUiThread.
            BackupTestcaseTool.runOnUiThread(mutate);

            // Refreshes the UI through the provider even when the destination is not the active
            // test case.
            testCaseProvider.refreshUI();

            JSONObject result = new JSONObject();
            result.put("success", true);
            int copiedCount = clones.size();
            result.put("copiedCount", copiedCount);
            JSONArray insertedIndices = new JSONArray();
            JSONArray titles = new JSONArray();
            for (int i = 0; i < copiedCount; i++) {
                // The reported indices are the clones' 1-based positions right after insertion,
                // contiguous from insertBeforePageIndex.
                insertedIndices.put(insertBeforePageIndex + i);     // 1-based
                titles.put(clonedTitles.get(i));
            }
            result.put("insertedPageIndices", insertedIndices);
            result.put("insertedTitles", titles);
            // Despite the key name, this is the destination's page count, even when a named
            // non-active destination was used.
            result.put("activePageCount", destTestCase.getNumberPages());
            if (backupName != null) {
                result.put("backupName", backupName);
            }
            if (replaysBeingCleared > 0) {
                result.put("replaysCleared", replaysBeingCleared);
            }
            if (wasConfigured) {
                result.put("configuredStateReset", true);
            }
            // The backup suffix is added only when a backup name exists.
            result.put("message", String.format(
                    "Copied %d page(s) from '%s' into '%s' at position %d.%s",
                    copiedCount, sourceTestCaseName, destTestCase.getName(),
                    insertBeforePageIndex,
                    backupName == null ? "" : " Backup: " + backupName));
            if (errHolder[0] != null) {
                // Report a recorded clone error instead of success.
                return errorResult("clone_failed", errHolder[0].getMessage());
            }
            return result;
        } catch (JSONException e) {
            throw new RuntimeException("Failed to create result JSON", e);
        }
    }

    /**
     * Produces the source_not_found text so the caller can retry with one of the listed names.
     */
    private String buildSourceNotFoundMessage(String requested) {
        // Lists the test case names of all open repositories.
        StringBuilder sb = new StringBuilder("Source test case '");
        sb.append(requested).append("' not found in any loaded repository.");
        RepositoryManager mgr = RepositoryManager.getInstance();
        // Without a RepositoryManager instance, the message ends after the not-found sentence and
        // lists no names.
        if (mgr != null) {
            sb.append(" Available: ");
            boolean first = true;
            // Skips entries that are not Repository objects, closed repositories, and repositories
            // whose test case list is null.
            for (Object o : mgr.getRepositoryList()) {
                if (!(o instanceof Repository)) continue;
                Repository repo = (Repository) o;
                if (repo.isClosed()) continue;
                List<HTTPTestCase> list = repo.getTestcaseList();
                if (list == null) continue;
                for (HTTPTestCase tc : list) {
                    if (!first) sb.append(", ");
                    sb.append(tc.getName());
                    first = false;
                }
            }
            // If first is still true, no name was appended, so the text reads "Available: (none)."
            if (first) sb.append("(none)");
            sb.append('.');
        }
        return sb.toString();
    }

    /**
     * Common shape for every failure reply: success false, a machine-readable error code and a
     * human-readable message.
     */
    private JSONObject errorResult(String error, String message) {
        JSONObject result = new JSONObject();
        try {
            result.put("success", false);
            result.put("error", error);
            result.put("message", message);
        } catch (JSONException e) {
            // ignored
        }
        return result;
    }
}
