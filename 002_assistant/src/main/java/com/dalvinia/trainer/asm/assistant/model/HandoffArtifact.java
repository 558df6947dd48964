/*
 * Holds the context one workflow stage hands to the next and moves it between three forms: Java
 * fields, a JSON object with snake_case keys, and a Markdown-style text block for prompts. The
 * context covers test case identity, applied configurations, known issues, error details,
 * load-test metrics and recommendations. Factory methods build an artifact for each stage
 * transition, and toJson and fromJson convert to and from JSON, writing only the fields that are
 * set and reading absent ones back as null or zero. String setters, factories and add methods pass
 * values through truncate, and each list keeps at most MAX_LIST_ITEMS entries when filled through
 * addAllBounded, the add methods or jsonArrayToList.
 */
package com.dalvinia.trainer.asm.assistant.model;

import com.dalvinia.trainer.asm.assistant.prompts.ScenarioRouter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Artifact for passing context between workflow stages.
 *
 * This artifact captures:
 * - Test case configurations and settings
 * - Error context from test execution
 * - Performance metrics from load tests
 * - Recommendations for the next stage
 *
 * String lengths and list sizes are bounded.
 */
public class HandoffArtifact {

    /**
     * Longer strings are cut to this many characters and gain a "..." suffix, so a stored value
     * can reach 503 characters.
     */
    private static final int MAX_STRING_LENGTH = 500;
    /**
     * Cap on entries for each list field; items past this count are dropped silently rather than
     * rejected.
     */
    private static final int MAX_LIST_ITEMS = 10;

    // Stage tracking
    private ScenarioRouter.WorkflowStage stageCompleted;

    // Test case context
    private String testCaseId;
    private String testCaseName;
    /**
     * The three goal fields have no setter or factory parameter here; only fromJson fills them
     * from performance_goals, and toJson writes them back only while the endpoint is non-null.
     */
    private String targetEndpoint;
    private int targetRps;
    private int targetP95LatencyMs;

    // Configurations from Stage 1
    private List<String> keyConfigurations = new ArrayList<String>();

    // Issues discovered
    private List<String> knownIssues = new ArrayList<String>();

    // Recommendations for next stage
    private List<String> recommendations = new ArrayList<String>();

    // Error context from Stage 2
    private String errorType;
    private String errorDetails;
    private List<String> affectedTransactions = new ArrayList<String>();
    /**
     * Zero or below counts as unset: toJson omits it, and fromJson yields 0 when the key is
     * absent.
     */
    private int currentLoadLevel;

    // Performance metrics
    private String testRunId;
    /**
     * Like currentLoadLevel, these metrics count as unset at zero or below; toContextString shows
     * the test summary only when peakUsers is positive.
     */
    private int peakUsers;
    private double peakErrorRate;
    private double avgResponseTimeMs;

    // Timestamp
    private long createdTimestamp;

    /**
     * Creates an empty handoff artifact.
     */
    public HandoffArtifact() {
        // Stamped at construction; fromJson replaces it with the stored value when the JSON
        // carries one.
        this.createdTimestamp = System.currentTimeMillis();
    }

    /**
     * Creates an artifact for Stage 1 completion.
     */
    public static HandoffArtifact forStage1ToStage2(String testCaseId, String testCaseName,
                                                    List<String> keyConfigurations, List<String> knownIssues) {
        HandoffArtifact artifact = new HandoffArtifact();
        // The caller's lists are copied item by item through addAllBounded, so later changes to
        // them do not reach the artifact.
        artifact.stageCompleted = ScenarioRouter.WorkflowStage.STAGE_1_CONFIGURE;
        artifact.testCaseId = truncate(testCaseId);
        artifact.testCaseName = truncate(testCaseName);
        artifact.addAllBounded(artifact.keyConfigurations, keyConfigurations);
        artifact.addAllBounded(artifact.knownIssues, knownIssues);
        return artifact;
    }

    /**
     * Creates an artifact for returning to Stage 1 from Stage 2 with error context.
     */
    public static HandoffArtifact forStage2ToStage1(String testCaseId, String errorType,
                                                    String errorDetails, List<String> affectedTransactions,
                                                    int currentLoadLevel) {
        HandoffArtifact artifact = new HandoffArtifact();
        // Both Stage 2 factories record STAGE_2_LOAD_TEST. A return to Stage 1 is told apart from
        // a forward handoff by which fields are filled: the error fields here, testRunId and the
        // metrics in forStage2ToStage3.
        artifact.stageCompleted = ScenarioRouter.WorkflowStage.STAGE_2_LOAD_TEST;
        artifact.testCaseId = truncate(testCaseId);
        artifact.errorType = truncate(errorType);
        artifact.errorDetails = truncate(errorDetails);
        artifact.addAllBounded(artifact.affectedTransactions, affectedTransactions);
        artifact.currentLoadLevel = currentLoadLevel;
        return artifact;
    }

    /**
     * Creates an artifact for Stage 2 completion.
     */
    public static HandoffArtifact forStage2ToStage3(String testCaseId, String testRunId,
                                                    int peakUsers, double peakErrorRate,
                                                    double avgResponseTimeMs, List<String> keyConfigurations) {
        HandoffArtifact artifact = new HandoffArtifact();
        artifact.stageCompleted = ScenarioRouter.WorkflowStage.STAGE_2_LOAD_TEST;
        artifact.testCaseId = truncate(testCaseId);
        artifact.testRunId = truncate(testRunId);
        // Metrics are stored as given; peakErrorRate is treated as a fraction by toContextString,
        // which multiplies it by 100 for display.
        artifact.peakUsers = peakUsers;
        artifact.peakErrorRate = peakErrorRate;
        artifact.avgResponseTimeMs = avgResponseTimeMs;
        artifact.addAllBounded(artifact.keyConfigurations, keyConfigurations);
        return artifact;
    }

    /**
     * Converts this artifact to a JSONObject.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // Each field is written only when set: a non-null string, a non-empty list or a
            // positive number. This keeps the JSON small, and fromJson falls back to null or zero
            // for the missing keys.
            if (stageCompleted != null) {
                json.put("stage_completed", stageCompleted.name());
            }
            if (testCaseId != null) {
                json.put("test_case_id", testCaseId);
            }
            if (testCaseName != null) {
                json.put("test_case_name", testCaseName);
            }
            if (targetEndpoint != null) {
                // Goals are nested under performance_goals, and the whole object is skipped when
                // there is no endpoint, even if rps or latency are positive.
                JSONObject goals = new JSONObject();
                goals.put("endpoint", targetEndpoint);
                if (targetRps > 0) {
                    goals.put("rps", targetRps);
                }
                if (targetP95LatencyMs > 0) {
                    goals.put("p95_latency_ms", targetP95LatencyMs);
                }
                json.put("performance_goals", goals);
            }
            if (!keyConfigurations.isEmpty()) {
                json.put("key_configurations", new JSONArray(keyConfigurations));
            }
            if (!knownIssues.isEmpty()) {
                json.put("known_issues", new JSONArray(knownIssues));
            }
            if (!recommendations.isEmpty()) {
                json.put("recommendations", new JSONArray(recommendations));
            }
            if (errorType != null) {
                json.put("error_type", errorType);
            }
            if (errorDetails != null) {
                json.put("error_details", errorDetails);
            }
            if (!affectedTransactions.isEmpty()) {
                json.put("affected_transactions", new JSONArray(affectedTransactions));
            }
            if (currentLoadLevel > 0) {
                json.put("current_load_level", currentLoadLevel);
            }
            if (testRunId != null) {
                json.put("test_run_id", testRunId);
            }
            if (peakUsers > 0) {
                json.put("peak_users", peakUsers);
            }
            if (peakErrorRate > 0) {
                json.put("peak_error_rate", peakErrorRate);
            }
            if (avgResponseTimeMs > 0) {
                json.put("avg_response_time_ms", avgResponseTimeMs);
            }
            // Always written, so a round trip keeps the original creation time instead of the time
            // fromJson runs.
            json.put("created_timestamp", createdTimestamp);
        } catch (JSONException e) {
            // On a JSON error the message is printed and the partly filled object is returned
            // instead of an exception.
            System.err.println("HandoffArtifact: JSON serialization error: " + e.getMessage());
        }
        return json;
    }

    /**
     * Creates a HandoffArtifact from a JSONObject.
     */
    public static HandoffArtifact fromJson(JSONObject json) {
        HandoffArtifact artifact = new HandoffArtifact();
        try {
            if (json.has("stage_completed")) {
                // valueOf needs the exact constant name, which toJson writes through name().
                artifact.stageCompleted = ScenarioRouter.WorkflowStage.valueOf(json.getString("stage_completed"));
            }
            // A null fallback leaves the field null when the key is absent, matching toJson, which
            // skips null strings.
            artifact.testCaseId = json.optString("test_case_id", null);
            artifact.testCaseName = json.optString("test_case_name", null);

            if (json.has("performance_goals")) {
                JSONObject goals = json.getJSONObject("performance_goals");
                artifact.targetEndpoint = goals.optString("endpoint", null);
                artifact.targetRps = goals.optInt("rps", 0);
                artifact.targetP95LatencyMs = goals.optInt("p95_latency_ms", 0);
            }

            // The list from jsonArrayToList replaces the default empty list outright and holds
            // only the first MAX_LIST_ITEMS positions.
            if (json.has("key_configurations")) {
                artifact.keyConfigurations = jsonArrayToList(json.getJSONArray("key_configurations"));
            }
            if (json.has("known_issues")) {
                artifact.knownIssues = jsonArrayToList(json.getJSONArray("known_issues"));
            }
            if (json.has("recommendations")) {
                artifact.recommendations = jsonArrayToList(json.getJSONArray("recommendations"));
            }

            artifact.errorType = json.optString("error_type", null);
            artifact.errorDetails = json.optString("error_details", null);
            if (json.has("affected_transactions")) {
                artifact.affectedTransactions = jsonArrayToList(json.getJSONArray("affected_transactions"));
            }
            artifact.currentLoadLevel = json.optInt("current_load_level", 0);

            artifact.testRunId = json.optString("test_run_id", null);
            artifact.peakUsers = json.optInt("peak_users", 0);
            artifact.peakErrorRate = json.optDouble("peak_error_rate", 0);
            artifact.avgResponseTimeMs = json.optDouble("avg_response_time_ms", 0);

            // Falls back to the current time when the key is absent, the same value a fresh
            // constructor would give.
            artifact.createdTimestamp = json.optLong("created_timestamp", System.currentTimeMillis());

        } catch (JSONException e) {
            // Fields read before the error keep their values, and the artifact is still returned.
            System.err.println("HandoffArtifact: JSON deserialization error: " + e.getMessage());
        }
        return artifact;
    }

    /**
     * Gets the artifact as a context string that can be included in prompts.
     *
     * @return Context string for LLM prompts
     */
    public String toContextString() {
        StringBuilder sb = new StringBuilder();
        // Sections come in a fixed order and each appears only when its field is set, so an empty
        // artifact yields just this heading.
        sb.append("## HANDOFF FROM PREVIOUS STAGE\n\n");

        if (stageCompleted != null) {
            sb.append("**Previous Stage:** ").append(formatStageName(stageCompleted)).append("\n");
        }
        if (testCaseName != null) {
            sb.append("**Test Case:** ").append(testCaseName).append("\n");
        }

        if (!keyConfigurations.isEmpty()) {
            sb.append("\n**Configurations Applied:**\n");
            for (String config : keyConfigurations) {
                sb.append("- ").append(config).append("\n");
            }
        }

        if (!knownIssues.isEmpty()) {
            sb.append("\n**Known Issues:**\n");
            for (String issue : knownIssues) {
                sb.append("- ").append(issue).append("\n");
            }
        }

        // Details and affected transactions are shown only under the error heading, so without
        // errorType they are left out even when set.
        if (errorType != null) {
            sb.append("\n**Error Detected:** ").append(errorType).append("\n");
            if (errorDetails != null) {
                sb.append("**Details:** ").append(errorDetails).append("\n");
            }
            if (!affectedTransactions.isEmpty()) {
                sb.append("**Affected Transactions:**\n");
                for (String tx : affectedTransactions) {
                    sb.append("- ").append(tx).append("\n");
                }
            }
        }

        // The summary depends on peakUsers, so an error rate or response time with zero peak users
        // is not rendered.
        if (peakUsers > 0) {
            sb.append("\n**Test Summary:**\n");
            sb.append("- Peak Users: ").append(peakUsers).append("\n");
            if (peakErrorRate > 0) {
                // Turns the fraction into a percent with two decimals, e.g. 0.0345 becomes
                // "3.45%"; the decimal separator follows the default locale.
                sb.append("- Peak Error Rate: ").append(String.format("%.2f%%", peakErrorRate * 100)).append("\n");
            }
            if (avgResponseTimeMs > 0) {
                // Rounded to whole milliseconds, e.g. 123.6 becomes "124ms".
                sb.append("- Avg Response Time: ").append(String.format("%.0fms", avgResponseTimeMs)).append("\n");
            }
        }

        if (!recommendations.isEmpty()) {
            sb.append("\n**Recommendations:**\n");
            for (String rec : recommendations) {
                sb.append("- ").append(rec).append("\n");
            }
        }

        return sb.toString();
    }

    // Getters and setters
    public ScenarioRouter.WorkflowStage getStageCompleted() {
        return stageCompleted;
    }

    public void setStageCompleted(ScenarioRouter.WorkflowStage stageCompleted) {
        this.stageCompleted = stageCompleted;
    }

    public String getTestCaseId() {
        return testCaseId;
    }

    public void setTestCaseId(String testCaseId) {
        // String setters truncate like the factories, e.g. a 600-character id is stored as its
        // first 500 characters plus "...".
        this.testCaseId = truncate(testCaseId);
    }

    public String getTestCaseName() {
        return testCaseName;
    }

    public void setTestCaseName(String testCaseName) {
        this.testCaseName = truncate(testCaseName);
    }

    /**
     * Returns the internal list itself, so callers can change the artifact's contents through it.
     */
    public List<String> getKeyConfigurations() {
        return keyConfigurations;
    }

    public void addKeyConfiguration(String config) {
        // Once the list holds MAX_LIST_ITEMS entries, further calls do nothing.
        if (keyConfigurations.size() < MAX_LIST_ITEMS) {
            keyConfigurations.add(truncate(config));
        }
    }

    public List<String> getKnownIssues() {
        return knownIssues;
    }

    public void addKnownIssue(String issue) {
        if (knownIssues.size() < MAX_LIST_ITEMS) {
            knownIssues.add(truncate(issue));
        }
    }

    public List<String> getRecommendations() {
        return recommendations;
    }

    public void addRecommendation(String rec) {
        if (recommendations.size() < MAX_LIST_ITEMS) {
            recommendations.add(truncate(rec));
        }
    }

    public String getErrorType() {
        return errorType;
    }

    public void setErrorType(String errorType) {
        this.errorType = truncate(errorType);
    }

    public String getErrorDetails() {
        return errorDetails;
    }

    public void setErrorDetails(String errorDetails) {
        this.errorDetails = truncate(errorDetails);
    }

    public List<String> getAffectedTransactions() {
        return affectedTransactions;
    }

    public void addAffectedTransaction(String tx) {
        if (affectedTransactions.size() < MAX_LIST_ITEMS) {
            affectedTransactions.add(truncate(tx));
        }
    }

    public int getCurrentLoadLevel() {
        return currentLoadLevel;
    }

    public void setCurrentLoadLevel(int currentLoadLevel) {
        this.currentLoadLevel = currentLoadLevel;
    }

    public int getPeakUsers() {
        return peakUsers;
    }

    public void setPeakUsers(int peakUsers) {
        this.peakUsers = peakUsers;
    }

    public double getPeakErrorRate() {
        return peakErrorRate;
    }

    public void setPeakErrorRate(double peakErrorRate) {
        this.peakErrorRate = peakErrorRate;
    }

    public double getAvgResponseTimeMs() {
        return avgResponseTimeMs;
    }

    public void setAvgResponseTimeMs(double avgResponseTimeMs) {
        this.avgResponseTimeMs = avgResponseTimeMs;
    }

    public long getCreatedTimestamp() {
        return createdTimestamp;
    }

    // Helper methods
    private static String truncate(String s) {
        if (s == null) return null;
        // Example: a length of 501 exceeds 500, so characters 0 to 499 are kept and "..." is
        // appended.
        return s.length() > MAX_STRING_LENGTH ? s.substring(0, MAX_STRING_LENGTH) + "..." : s;
    }

    private void addAllBounded(List<String> target, List<String> source) {
        // A null source adds nothing; null items are passed through truncate, which returns them
        // as null.
        if (source == null) return;
        for (String item : source) {
            // Stops when the target is full, e.g. 15 incoming items into an empty list keep the
            // first 10, and a list already holding 7 takes only 3 more.
            if (target.size() >= MAX_LIST_ITEMS) break;
            target.add(truncate(item));
        }
    }

    private static List<String> jsonArrayToList(JSONArray arr) {
        List<String> list = new ArrayList<String>();
        // Only the first MAX_LIST_ITEMS positions are read, and entries that getString rejects are
        // skipped, so the result can hold fewer than ten items even when later entries are valid
        // strings.
        for (int i = 0; i < arr.length() && i < MAX_LIST_ITEMS; i++) {
            try {
                list.add(arr.getString(i));
            } catch (JSONException e) {
                // Skip invalid items
            }
        }
        return list;
    }

    private String formatStageName(ScenarioRouter.WorkflowStage stage) {
        // Maps each stage to a readable label for the prompt; the default branch falls back to the
        // raw constant name for any other stage.
        switch (stage) {
            case STAGE_1_CONFIGURE:
                return "Configure & Debug Test Cases";
            case STAGE_2_LOAD_TEST:
                return "Run Load Test & Monitor";
            case STAGE_3_ANALYSIS:
                return "Performance Analysis";
            default:
                return stage.name();
        }
    }
}
