/*
 * Lists the load profiles of the active repository with per-profile sizing and timing figures.
 * `execute` obtains the repository from the provider, reads its profile list, and turns each
 * `LoadProfile` into a JSON object. No input is taken, and JSON failures are rethrown unchecked.
 */
package com.dalvinia.trainer.asm.assistant.mcp.tools;

import com.aldelix.trainer.model.LoadProfile;
import com.dalvinia.repository.Repository;
import com.dalvinia.trainer.asm.assistant.mcp.ActiveTestCaseProvider;
import com.dalvinia.trainer.asm.assistant.mcp.McpTool;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * MCP tool to list available load profiles in the current repository.
 */
public class ListLoadProfilesTool implements McpTool {

    /**
     * Only the active repository is read from the provider. A null provider is tolerated and
     * treated as having no repository.
     */
    private final ActiveTestCaseProvider testCaseProvider;

    public ListLoadProfilesTool(ActiveTestCaseProvider testCaseProvider) {
        this.testCaseProvider = testCaseProvider;
    }

    @Override
    public String getName() {
        return "list_load_profiles";
    }

    @Override
    public String getDescription() {
        return "List all load profiles available in the current repository. Returns profile names, "
            + "testcase counts, estimated duration, and max users. Use this to discover available "
            + "profiles before starting a load test or to understand what profiles already exist.";
    }

    @Override
    public JSONObject getInputSchema() {
        try {
            JSONObject schema = new JSONObject();
            schema.put("type", "object");
            schema.put("properties", new JSONObject());
            // The schema declares no properties, so every argument passed in is ignored.
            schema.put("required", new JSONArray());
            return schema;
        } catch (JSONException e) {
            throw new RuntimeException("Failed to create input schema", e);
        }
    }

    @Override
    public JSONObject execute(JSONObject args) throws Exception {
        try {
            // Get repository from provider
            Repository repository = testCaseProvider != null
                ? testCaseProvider.getActiveRepository()
                : null;

            // This error object carries only `error` and `message` keys, with no `success` flag,
            // unlike the other tools' error results.
            if (repository == null) {
                JSONObject error = new JSONObject();
                error.put("error", "No repository available");
                error.put("message", "No test repository is currently open. Please open a .wpt7 file first.");
                return error;
            }

            List<LoadProfile> profiles = repository.getProfileList();
            JSONObject result = new JSONObject();

            // A null list and an empty list produce the same reply: `profileCount` 0, an empty
            // array and an explanatory message.
            if (profiles == null || profiles.isEmpty()) {
                result.put("profileCount", 0);
                result.put("profiles", new JSONArray());
                result.put("message", "No load profiles found in this repository");
                return result;
            }

            JSONArray profilesArray = new JSONArray();
            for (LoadProfile profile : profiles) {
                JSONObject profileObj = new JSONObject();
                profileObj.put("name", profile.getName());
                profileObj.put("testcaseCount", profile.getNumberEntries());
                profileObj.put("estimatedMaxUsers", profile.getEstimatedMaxUsers());

                // Calculate and format duration
                long totalDuration = profile.getTotalDuration();
                profileObj.put("estimatedDurationMs", totalDuration);
                profileObj.put("estimatedDuration", McpToolUtils.formatDuration(totalDuration));

                // Integer division truncates to whole seconds, so a period of 2500 is reported as
                // 2.
                profileObj.put("samplePeriodSeconds", profile.getSamplePeriod() / 1000);

                profilesArray.put(profileObj);
            }

            result.put("profiles", profilesArray);
            // `profileCount` is the size of the source list. It always equals the array length
            // because every profile gets one entry.
            result.put("profileCount", profiles.size());

            return result;
        } catch (JSONException e) {
            throw new RuntimeException("Failed to create result JSON", e);
        }
    }
}
