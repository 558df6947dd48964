package com.dalvinia.trainer.asm.assistant.regression.runner;

import com.dalvinia.trainer.asm.assistant.regression.scorecard.StageOutcomeMap;
import com.dalvinia.trainer.asm.assistant.telemetry.TurnTelemetry;

import java.util.HashMap;
import java.util.Map;

/**
 * Telemetry sink that produces the rolling {@link StageOutcomeMap} and
 * aggregated token / turn / iteration / tool-invocation counters for the
 * scorecard. Also tracks which stage is currently active so the runner can
 * mark it succeeded, failed or interrupted.
 */
public final class TurnTelemetryConsumer implements TurnTelemetry.Sink {

    /** Maps the {@code scenario} of telemetry events to rubric stages. */
    private static final Map<String, StageOutcomeMap.Stage> SCENARIO_TO_STAGE = new HashMap<>();
    static {
        SCENARIO_TO_STAGE.put("platform_detection", StageOutcomeMap.Stage.PLATFORM_DETECTION);
        SCENARIO_TO_STAGE.put("asm_analysis", StageOutcomeMap.Stage.ASM);
        SCENARIO_TO_STAGE.put("correlation_setup", StageOutcomeMap.Stage.CORRELATION);
        SCENARIO_TO_STAGE.put("field_config", StageOutcomeMap.Stage.FIELD_CONFIG);
        SCENARIO_TO_STAGE.put("debug_errors", StageOutcomeMap.Stage.DEBUG_LOOP);
    }

    private final StageOutcomeMap map = new StageOutcomeMap();
    private StageOutcomeMap.Stage currentStage;
    private long tokensIn;
    private long tokensOut;
    private int turnCount;
    private int debugLoopIterationCount;
    private final Map<String, Integer> toolInvocations = new HashMap<>();

    @Override
    public void accept(TurnTelemetry.Event event, String turnId, String provider,
                        String model, String scenario, Map<String, Object> payload,
                        String formattedLine) {
        // Unknown or null scenarios give a null stage. The turn is still counted, but the current
        // stage does not change.
        StageOutcomeMap.Stage stage = scenario == null ? null : SCENARIO_TO_STAGE.get(scenario);
        if (event == TurnTelemetry.Event.TURN_START) {
            turnCount++;
            if (stage != null) {
                handleStageEntry(stage);
            }
        }
        if (event == TurnTelemetry.Event.ITERATION_START) {
            // Tokens are summed only from ITERATION_START payloads. Missing or non-numeric counts
            // are ignored.
            accumulateTokens(payload);
            if (stage == StageOutcomeMap.Stage.DEBUG_LOOP) {
                debugLoopIterationCount++;
            }
        }
        if (event == TurnTelemetry.Event.TOOL_CALLED) {
            String tool = stringFrom(payload, "toolName");
            if (tool != null) {
                Integer count = toolInvocations.get(tool);
                // Invocations are counted per tool name. Events without a string "toolName" are
                // not counted.
                toolInvocations.put(tool, count == null ? 1 : count + 1);
            }
        }
        if (event == TurnTelemetry.Event.BUDGET_CAP_HIT) {
            // The current stage is interrupted by a cap. A cap mentioning
            // "token" counts as token-budget exhaustion; any other cap is
            // treated as a timeout.
            String cap = stringFrom(payload, "cap");
            // The word "token" is matched case-insensitively in the cap name. Any other cap, or a
            // missing one, counts as a timeout.
            StageOutcomeMap.TerminationReason reason =
                cap != null && cap.toLowerCase().contains("token")
                    ? StageOutcomeMap.TerminationReason.TOKEN_BUDGET_EXCEEDED
                    : StageOutcomeMap.TerminationReason.TIMEOUT;
            // Does nothing if no stage has been entered yet.
            markCurrentStageInterrupted(reason);
        }
    }

    /** Called when the turn moves to a new stage. Closes the previous stage's record. */
    private void handleStageEntry(StageOutcomeMap.Stage stage) {
        // Leaving a stage that was never marked terminal counts as success.
        if (currentStage != null && currentStage != stage
            && map.get(currentStage).getStatus() == StageOutcomeMap.Status.NOT_REACHED) {
            map.set(currentStage, StageOutcomeMap.StageStatus.of(StageOutcomeMap.Status.SUCCEEDED));
        }
        currentStage = stage;
    }

    private void accumulateTokens(Map<String, Object> payload) {
        if (payload == null) return;
        Number in = numberFrom(payload, "tokensIn");
        Number out = numberFrom(payload, "tokensOut");
        if (in != null) tokensIn += in.longValue();
        if (out != null) tokensOut += out.longValue();
    }

    /** Marks the current stage as succeeded. */
    public void markCurrentStageSucceeded() {
        if (currentStage != null) {
            map.set(currentStage, StageOutcomeMap.StageStatus.of(StageOutcomeMap.Status.SUCCEEDED));
        }
    }

    /** Marks the current stage as interrupted with the supplied reason. */
    public void markCurrentStageInterrupted(StageOutcomeMap.TerminationReason reason) {
        // Each of these markers overwrites whatever status the stage already has, including
        // SUCCEEDED.
        if (currentStage != null) {
            map.set(currentStage, StageOutcomeMap.StageStatus.interrupted(reason));
        }
    }

    /** Marks the current stage as failed. */
    public void markCurrentStageFailed() {
        if (currentStage != null) {
            map.set(currentStage, StageOutcomeMap.StageStatus.of(StageOutcomeMap.Status.FAILED));
        }
    }

    /** Marks a specific stage as NOT_APPLICABLE. */
    public void markStageNotApplicable(StageOutcomeMap.Stage stage) {
        map.set(stage, StageOutcomeMap.StageStatus.of(StageOutcomeMap.Status.NOT_APPLICABLE));
    }

    public StageOutcomeMap snapshot() {
        // Returns the live map, not a copy, so later events keep changing what the caller holds.
        return map;
    }

    public long getTokensIn() { return tokensIn; }
    public long getTokensOut() { return tokensOut; }
    public int getTurnCount() { return turnCount; }
    public int getDebugLoopIterationCount() { return debugLoopIterationCount; }
    /**
     * Unlike snapshot, this returns a copy.
     */
    public Map<String, Integer> getToolInvocations() { return new HashMap<>(toolInvocations); }
    public StageOutcomeMap.Stage getCurrentStage() { return currentStage; }

    private static String stringFrom(Map<String, Object> payload, String key) {
        if (payload == null) return null;
        Object v = payload.get(key);
        return v instanceof String ? (String) v : null;
    }

    private static Number numberFrom(Map<String, Object> payload, String key) {
        if (payload == null) return null;
        Object v = payload.get(key);
        return v instanceof Number ? (Number) v : null;
    }
}
