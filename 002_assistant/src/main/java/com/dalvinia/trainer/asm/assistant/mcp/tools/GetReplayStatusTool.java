/*
 * Reports replay progress to an MCP client by combining the shared Replayer singleton's flags with
 * the replay history of the test case open in the editor. A three-way status is derived first:
 * playing and paused gives PAUSED, playing alone gives RUNNING, anything else gives IDLE. That
 * status then selects the closing message; in the IDLE case with an open test case, the message is
 * based on the most recent replay's error count and on whether the user stopped the replay.
 */
package com.dalvinia.trainer.asm.assistant.mcp.tools;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.HTTPTestCaseReplay;
import com.dalvinia.analyzer.replay.Replayer;
import com.dalvinia.trainer.asm.assistant.mcp.ActiveTestCaseProvider;
import com.dalvinia.trainer.asm.assistant.mcp.McpTool;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * MCP Tool: get_replay_status
 * 
 * Gets the current status of a test case replay. This tool allows
 * LLMs to check if a replay is running, paused, or complete.
 */
public class GetReplayStatusTool implements McpTool {
	
	/**
	 * Only getActiveTestCase is called on this provider, so an open browser test case is reported
	 * as if no test case were open.
	 */
	private final ActiveTestCaseProvider testCaseProvider;
	
	public GetReplayStatusTool(ActiveTestCaseProvider testCaseProvider) {
		this.testCaseProvider = testCaseProvider;
	}

	@Override
	public String getName() {
		return "get_replay_status";
	}

	@Override
	public String getDescription() {
		return "Get the current status of a test case replay. Returns whether a replay is running, "
			+ "paused, or complete. Use this after run_replay to monitor progress and know when to "
			+ "check results. When status is 'IDLE' and wasRunning is true, the replay has completed.";
	}

	@Override
	public JSONObject getInputSchema() {
		try {
			JSONObject schema = new JSONObject();
			schema.put("type", "object");
			// No inputs are declared, and execute never reads args.
			schema.put("properties", new JSONObject());
			schema.put("required", new JSONArray());
			return schema;
		} catch (JSONException e) {
			throw new RuntimeException("Failed to create input schema", e);
		}
	}

	@Override
	public JSONObject execute(JSONObject args) throws Exception {
		try {
			JSONObject result = new JSONObject();
			
			Replayer replayer = Replayer.getInstance();
			
			// Get current status
			String status;
			// isPaused is only consulted while playing, so a paused flag on an idle replayer still
			// yields IDLE.
			if (replayer.isPlaying()) {
				if (replayer.isPaused()) {
					status = "PAUSED";
				} else {
					status = "RUNNING";
				}
			} else {
				status = "IDLE";
			}
			
			result.put("status", status);
			// The raw flags are returned alongside the derived status so the caller can see
			// combinations that the three-way status collapses.
			result.put("isRunning", replayer.isPlaying());
			result.put("isPaused", replayer.isPaused());
			result.put("isStopped", replayer.isStopped());
			result.put("wasStoppedByUser", replayer.wasStoppedByUser());
			
			// Get current testcase being replayed
			HTTPTestCase currentTestcase = replayer.getCurrentTestcase();
			// This is the replayer's own test case, which can differ from the editor's active one
			// reported below.
			if (currentTestcase != null) {
				result.put("currentTestcase", currentTestcase.getName());
			}
			
			// Get the active test case info
			HTTPTestCase activeTestcase = testCaseProvider.getActiveTestCase();
			if (activeTestcase != null) {
				result.put("activeTestcase", activeTestcase.getName());
				
				// Get replay count
				List<HTTPTestCaseReplay> replays = activeTestcase.getReplays();
				// The last list element is treated as the most recent replay, the same choice
				// get_replay_errors makes for its default index of -1.
				if (replays != null && !replays.isEmpty()) {
					result.put("replayCount", replays.size());
					
					// Get most recent replay status
					HTTPTestCaseReplay mostRecent = replays.get(replays.size() - 1);
					JSONObject replayInfo = new JSONObject();
					
					HTTPTestCase replayTestcase = mostRecent.getTestcase();
					if (replayTestcase != null) {
						replayInfo.put("name", replayTestcase.getName());
						replayInfo.put("pageCount", replayTestcase.getNumberPages());
					}
					
					// Check errors
					java.util.List<com.aldelix.util.Error> errors = mostRecent.getErrors();
					// A null error list is reported the same way as an empty one: zero errors,
					// hasErrors false.
					if (errors != null) {
						replayInfo.put("errorCount", errors.size());
						replayInfo.put("hasErrors", !errors.isEmpty());
					} else {
						replayInfo.put("errorCount", 0);
						replayInfo.put("hasErrors", false);
					}
					
					result.put("mostRecentReplay", replayInfo);
				} else {
					result.put("replayCount", 0);
				}
			}
			
			// Add helpful message based on status
			if ("RUNNING".equals(status)) {
				result.put("message", "Replay is currently running. Poll again to check completion.");
			} else if ("PAUSED".equals(status)) {
				result.put("message", "Replay is paused. User can resume or stop it.");
			} else if (activeTestcase != null) {
				// IDLE state - check if replay completed or was stopped
				java.util.List<HTTPTestCaseReplay> replays = activeTestcase.getReplays();
				// The replay list is fetched again here, so this message describes the same
				// most-recent replay as mostRecentReplay above.
				if (replays != null && !replays.isEmpty()) {
					HTTPTestCaseReplay mostRecent = replays.get(replays.size() - 1);
					java.util.List<com.aldelix.util.Error> errors = mostRecent.getErrors();
					int errorCount = (errors != null) ? errors.size() : 0;
					
					// Check if replay was stopped by user
					boolean stoppedByUser = replayer.wasStoppedByUser();
					
					// This check comes before the error count so that a stopped replay with zero
					// errors is not reported as a successful run.
					if (stoppedByUser) {
						result.put("wasStopped", true);
						result.put("message", "Replay was STOPPED by the user before completing. " +
							"Results are INCOMPLETE \u2014 do NOT interpret 0 errors as success. " +
							"The replay did not finish. Ask the user what they want to do next.");
					} else if (errorCount > 0) {
						result.put("wasStopped", false);
						result.put("message", "No replay running. Most recent replay has " + 
							errorCount + " error(s). Use get_replay_errors to analyze them.");
					} else {
						result.put("wasStopped", false);
						result.put("message", "No replay running. Most recent replay completed successfully with no errors.");
					}
				} else {
					result.put("message", "No replay running. No previous replays found. Use run_replay to start one.");
				}
			} else {
				result.put("message", "No replay running. No test case is currently open.");
			}
			
			// success only means the JSON was built; it is true even when no test case is open,
			// and the replay state is carried by status and message.
			result.put("success", true);
			return result;
			
		} catch (JSONException e) {
			// JSONException is wrapped in an unchecked exception, as in getInputSchema.
			throw new RuntimeException("Failed to process JSON", e);
		}
	}
}
