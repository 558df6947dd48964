/*
 * Reports the state of the ASM job held by AsmJobManager as a JSON snapshot, which a client reads
 * repeatedly after run_asm until the job finishes. execute reads the current job once. With no job
 * it returns an IDLE result. Otherwise it adds the status, test case name and elapsed time, then
 * either a progress block while the job runs or a result block chosen by the final status. The
 * progress block includes best-effort field counters from FieldConfigurationMonitor. The two
 * private formatters build the top-level human-readable message for the running and completed
 * cases, and a JSONException while building is rethrown as a RuntimeException.
 */
package com.dalvinia.trainer.asm.assistant.mcp.tools;

import com.dalvinia.trainer.asm.assistant.mcp.McpTool;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.asm2.FieldConfigurationMonitor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * MCP tool to get the status of an ASM operation.
 * 
 * Returns information about whether ASM is running, completed, failed, or cancelled,
 * along with duration timing and result details.
 */
public class GetAsmStatusTool implements McpTool {

    @Override
    public String getName() {
        return "get_asm_status";
    }

    @Override
    public String getDescription() {
        // The description tells clients to poll this tool, which fits execute: it never waits on
        // the job and always returns at once with whatever state the job holds.
        return "Get the current status of an ASM operation. Returns status (IDLE/RUNNING/COMPLETED/FAILED/CANCELLED), " +
               "progress info while running, and result details when complete. Use this to poll for completion after run_asm.";
    }

    @Override
    public JSONObject getInputSchema() {
        // An object schema with no properties and nothing required means the tool takes no
        // arguments, and execute never reads them.
        try {
            JSONObject schema = new JSONObject();
            schema.put("type", "object");
            schema.put("properties", new JSONObject());
            schema.put("required", new JSONArray());
            return schema;
        } catch (JSONException e) {
            throw new RuntimeException("Failed to create input schema", e);
        }
    }

    @Override
    public JSONObject execute(JSONObject arguments) throws Exception {
        try {
            JSONObject result = new JSONObject();
            
            // A null job is reported as success with status IDLE rather than as an error, so
            // polling before any run does not look like a failure.
            AsmJob job = AsmJobManager.getCurrentJob();
            
            if (job == null) {
                result.put("success", true);
                result.put("status", "IDLE");
                result.put("message", "No ASM operation has been run this session. Use run_asm to start one.");
                return result;
            }
            
            // Basic status info
            result.put("success", true);
            // The status is written as its enum name; the switch further down matches COMPLETED,
            // FAILED and CANCELLED, and the default case covers any other value.
            result.put("status", job.getStatus().name());
            result.put("testCaseName", job.getTestCaseName());
            result.put("elapsedTimeMs", job.getElapsedTimeMs());
            
            // Format elapsed time in human-readable form
            long elapsedMs = job.getElapsedTimeMs();
            // Three ranges, for example: 850 gives "850ms", 12345 gives "12.3s" and 125000 gives
            // "2m 5s". In the minute form the seconds are truncated, not rounded, so 119999 gives
            // "1m 59s". The "%.1f" output follows the default locale's decimal separator.
            if (elapsedMs < 1000) {
                result.put("elapsedTimeFormatted", elapsedMs + "ms");
            } else if (elapsedMs < 60000) {
                result.put("elapsedTimeFormatted", String.format("%.1fs", elapsedMs / 1000.0));
            } else {
                long minutes = elapsedMs / 60000;
                long seconds = (elapsedMs % 60000) / 1000;
                result.put("elapsedTimeFormatted", String.format("%dm %ds", minutes, seconds));
            }
            
            // Add status-specific info
            if (job.isRunning()) {
                // Step counts are always present in the progress object; every other progress key
                // is added only when its source has a value.
                JSONObject progress = new JSONObject();
                progress.put("stepsCompleted", job.getStepsCompleted());
                progress.put("totalSteps", job.getTotalSteps());
                
                // A negative percentage means it is unknown, so the key is left out;
                // formatProgressMessage uses the same rule.
                int percentComplete = job.getPercentComplete();
                if (percentComplete >= 0) {
                    progress.put("percentComplete", percentComplete);
                }
                
                String currentTask = job.getCurrentTask();
                if (currentTask != null) {
                    progress.put("currentTask", currentTask);
                }
                
                // Get detailed field info from FieldConfigurationMonitor
                try {
                    // These counters are read from static monitor state rather than from the job.
                    // Any exception here is swallowed by the catch below, so the step-based
                    // progress is still returned.
                    long fieldCount = FieldConfigurationMonitor.getFieldCount();
                    long duration = FieldConfigurationMonitor.getDuration();
                    FieldFacade mostRecentField = FieldConfigurationMonitor.getMostRecentFieldFacade();
                    
                    progress.put("fieldsExamined", fieldCount);
                    
                    // Calculate fields per second
                    if (duration > 0 && fieldCount > 0) {
                        // The multiplication by 1000 treats duration as milliseconds, and the
                        // integer division truncates: 500 fields over 2000 gives 250. The guard
                        // above prevents division by zero.
                        long fieldsPerSecond = (fieldCount * 1000) / duration;
                        progress.put("fieldsPerSecond", fieldsPerSecond);
                    }
                    
                    if (mostRecentField != null) {
                        progress.put("currentFieldName", mostRecentField.getDisplayValue());
                    }
                } catch (Exception e) {
                    // Field details are best-effort; failures are ignored
                }
                
                result.put("progress", progress);
                result.put("message", "ASM is running. " + formatProgressMessage(job));
                
            } else {
                // Job is finished - add appropriate details
                JSONObject jobResult = new JSONObject();
                
                // Only the three named final states attach a "result" object. The default case
                // sets a message alone.
                switch (job.getStatus()) {
                    case COMPLETED:
                        String successMsg = job.getResultMessage();
                        if (successMsg != null) {
                            jobResult.put("message", successMsg);
                        }
                        // For a completed job, fieldsProcessed is the job's completed step count.
                        jobResult.put("fieldsProcessed", job.getStepsCompleted());
                        
                        // Include assignment summary if available
                        org.json.JSONObject summary = job.getAssignmentSummary();
                        // With a summary, the top-level message comes from
                        // formatCompletionMessage. Without one, it falls back to the job's result
                        // message, or to fixed text if that is null, while jobResult keeps any
                        // result message in both cases.
                        if (summary != null) {
                            jobResult.put("assignmentSummary", summary);
                            // Format a readable message with assignment counts
                            result.put("message", formatCompletionMessage(summary, elapsedMs));
                        } else {
                            result.put("message", successMsg != null ? successMsg : 
                                "ASM completed successfully. Test case field correlations have been updated.");
                        }
                        result.put("result", jobResult);
                        break;
                        
                    case FAILED:
                        String errorMsg = job.getErrorMessage();
                        if (errorMsg != null) {
                            jobResult.put("error", errorMsg);
                        }
                        Exception error = job.getError();
                        // Only the cause's toString is reported. An error with no cause adds no
                        // errorDetail, and the error's own text comes only from getErrorMessage.
                        if (error != null && error.getCause() != null) {
                            jobResult.put("errorDetail", error.getCause().toString());
                        }
                        result.put("result", jobResult);
                        result.put("message", "ASM failed: " + (errorMsg != null ? errorMsg : "Unknown error"));
                        break;
                        
                    case CANCELLED:
                        String cancelMsg = job.getResultMessage();
                        if (cancelMsg != null) {
                            jobResult.put("message", cancelMsg);
                        }
                        jobResult.put("stepsCompletedBeforeCancel", job.getStepsCompleted());
                        result.put("result", jobResult);
                        // The top-level message is fixed text; any job-supplied cancel message
                        // appears only inside result.
                        result.put("message", "ASM was cancelled by the user.");
                        break;
                        
                    default:
                        result.put("message", "ASM status: " + job.getStatus().name());
                        break;
                }
            }
            
            return result;
            
        } catch (JSONException e) {
            throw new RuntimeException("Failed to process JSON", e);
        }
    }
    
    /**
     * Formats a human-readable completion message including assignment counts.
     *
     * @param summary The assignment summary JSON
     * @param elapsedMs The elapsed time in milliseconds
     * @return A formatted message string
     */
    private String formatCompletionMessage(org.json.JSONObject summary, long elapsedMs) {
        // Missing summary keys fall back to 0 or null. For example, totalAssignments 7,
        // assignmentsByType {X:4, Y:3}, totalIgnored 2 and 12345 ms give "ASM completed in 12.3s:
        // 7 assignments (4 X, 3 Y), 2 ignored", with types in the order getNames returns them.
        try {
            int total = summary.optInt("totalAssignments", 0);
            org.json.JSONObject byType = summary.optJSONObject("assignmentsByType");
            
            StringBuilder msg = new StringBuilder();
            msg.append(String.format("ASM completed in %.1fs: %d assignments", elapsedMs / 1000.0, total));
            
            // Add breakdown by type
            String[] typeNames = byType != null && byType.length() > 0 ? org.json.JSONObject.getNames(byType) : null;
            // typeNames is null when the breakdown is missing or empty, so the parenthesised list
            // is skipped entirely.
            if (typeNames != null) {
                msg.append(" (");
                for (int i = 0; i < typeNames.length; i++) {
                    if (i > 0) msg.append(", ");
                    // getInt throws when a type's count is not numeric. The catch below then
                    // replaces the whole message with the generic completion text.
                    msg.append(byType.getInt(typeNames[i])).append(" ").append(typeNames[i]);
                }
                msg.append(")");
            }
            
            int ignored = summary.optInt("totalIgnored", 0);
            if (ignored > 0) {
                msg.append(", ").append(ignored).append(" ignored");
            }
            
            return msg.toString();
        } catch (Exception e) {
            return "ASM completed successfully.";
        }
    }
    
    /**
     * Formats a human-readable progress message.
     * 
     * @param job The running ASM job
     * @return A formatted progress message
     */
    private String formatProgressMessage(AsmJob job) {
        // Three tiers. A known percentage gives "40% complete (4/10 steps)", where %% prints a
        // literal percent sign. An unknown percentage with some steps done gives "3 steps
        // completed". Otherwise the text is "Starting...".
        int percent = job.getPercentComplete();
        if (percent >= 0) {
            return String.format("%d%% complete (%d/%d steps)", 
                    percent, job.getStepsCompleted(), job.getTotalSteps());
        } else if (job.getStepsCompleted() > 0) {
            return String.format("%d steps completed", job.getStepsCompleted());
        } else {
            return "Starting...";
        }
    }
}
