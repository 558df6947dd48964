/*
 * Holds one message's routing decision: stage, scenario, question type, confidence, source, turn
 * id and an optional clarification reason. Instances come only from the nested Builder, whose
 * setters store values and return the builder for chaining. The scenario and turnId setters reject
 * bad input as soon as they are called. build() then checks the required fields and the rules
 * between fields before passing the builder to the private constructor, which copies every field.
 * The built object exposes only getters, so its values stay fixed.
 */
package com.dalvinia.trainer.asm.assistant.prompts;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Immutable per-message routing decision.
 *
 * <p>Carries the stage, scenario, question type, confidence and source of
 * the decision. Instances are created through {@link Builder}.</p>
 */
public final class RoutingDecision {

    /**
     * Records which path produced the decision; build() ties USER_CLARIFICATION_ASKED to LOW
     * confidence.
     */
    public enum DecisionSource {
        RETAINED_FROM_PRIOR_TURN,
        CLASSIFIER,
        CLASSIFIER_RETRY,
        USER_CLARIFICATION_ASKED,
        STAGE_DETERMINISTIC
    }

    /**
     * The Builder starts at MEDIUM, so a decision built without calling confidence() reports
     * MEDIUM.
     */
    public enum Confidence {
        HIGH,
        MEDIUM,
        LOW
    }

    /**
     * Why a clarification or low-confidence decision was made.
     */
    public enum ClarificationReason {
        SHORT_NEGATIVE_REPLY,
        CLASSIFIER_RETRY_EXHAUSTED,
        PROVIDER_ERROR
    }

    /**
     * The fixed closed set of legal scenario names.
     *
     * <p>{@code Builder.scenario(String)} validates membership; other
     * tokens throw {@link IllegalArgumentException}.</p>
     */
    static final Set<String> VALID_SCENARIOS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "STAGE_1_GENERAL",
            "ANALYZE",
            "DEBUG_ERRORS",
            "INITIAL_CONFIG",
            "PLATFORM_DETECTION",
            "CDN_DETECTION",
            "CORRELATION_SETUP",
            "ASM_ANALYSIS",
            "RUN_REPLAY",
            "FIELD_CONFIG",
            "GENERAL",
            "LIVE_TEST_MONITORING",
            "PERFORMANCE_ANALYSIS"
    )));

    /**
     * The stage decides whether questionType must be present: build() requires it for the Stage 2
     * and Stage 3 values and forbids it for every other stage.
     */
    private final ScenarioRouter.WorkflowStage stage;
    private final String scenario;
    private final AiRouter.QuestionType questionType;
    private final Confidence confidence;
    private final DecisionSource source;
    private final String turnId;
    private final ClarificationReason clarificationReason;

    /**
     * Reached only from build(), so every instance has already passed the builder's checks.
     */
    private RoutingDecision(Builder b) {
        this.stage = b.stage;
        this.scenario = b.scenario;
        this.questionType = b.questionType;
        this.confidence = b.confidence;
        this.source = b.source;
        this.turnId = b.turnId;
        this.clarificationReason = b.clarificationReason;
    }

    public ScenarioRouter.WorkflowStage getStage() { return stage; }
    public String getScenario() { return scenario; }
    public AiRouter.QuestionType getQuestionType() { return questionType; }
    public Confidence getConfidence() { return confidence; }
    public DecisionSource getSource() { return source; }
    public String getTurnId() { return turnId; }
    /** May be {@code null} if no reason was set. */
    public ClarificationReason getClarificationReason() { return clarificationReason; }

    /** Fluent builder. Caller must set stage, scenario, source and turnId. */
    public static Builder builder() {
        // Each call returns a fresh builder, so separate decisions never share builder state.
        return new Builder();
    }

    public static final class Builder {
        private ScenarioRouter.WorkflowStage stage;
        private String scenario;
        private AiRouter.QuestionType questionType;
        private Confidence confidence = Confidence.MEDIUM;
        private DecisionSource source;
        private String turnId;
        private ClarificationReason clarificationReason;

        /**
         * Not validated and not required; any source may carry a reason or leave it null.
         */
        public Builder clarificationReason(ClarificationReason reason) { this.clarificationReason = reason; return this; }
        public Builder stage(ScenarioRouter.WorkflowStage stage) { this.stage = stage; return this; }

        /**
         * Set the scenario. Validates against {@link RoutingDecision#VALID_SCENARIOS}.
         *
         * @throws IllegalArgumentException if {@code scenario} is
         *         {@code null} or not in {@link RoutingDecision#VALID_SCENARIOS}.
         */
        public Builder scenario(String scenario) {
            // Validation runs when the setter is called, not in build(). For example, "ROUTER" and
            // "QUESTION_CLASSIFIER" are not in the set, so both throw here.
            if (scenario == null || !VALID_SCENARIOS.contains(scenario)) {
                throw new IllegalArgumentException(
                        "Invalid scenario token: " + scenario);
            }
            this.scenario = scenario;
            return this;
        }

        public Builder questionType(AiRouter.QuestionType questionType) { this.questionType = questionType; return this; }
        public Builder confidence(Confidence confidence) { this.confidence = confidence; return this; }
        public Builder source(DecisionSource source) { this.source = source; return this; }
        public Builder turnId(String turnId) {
            // Rejects empty strings here. build() checks only for null, which happens only when
            // turnId() was never called.
            if (turnId == null || turnId.isEmpty()) {
                throw new IllegalArgumentException("turnId must be non-empty");
            }
            this.turnId = turnId;
            return this;
        }

        public RoutingDecision build() {
            if (stage == null) throw new IllegalStateException("stage is required");
            if (scenario == null) throw new IllegalStateException("scenario is required");
            if (source == null) throw new IllegalStateException("source is required");
            if (turnId == null) throw new IllegalStateException("turnId is required");
            // Covers a caller passing confidence(null), which would otherwise leave the field
            // null.
            if (confidence == null) confidence = Confidence.MEDIUM;
            // questionType is required for STAGE_2_LOAD_TEST and STAGE_3_ANALYSIS,
            // and must be null for every other stage.
            boolean stage23 = stage == ScenarioRouter.WorkflowStage.STAGE_2_LOAD_TEST
                    || stage == ScenarioRouter.WorkflowStage.STAGE_3_ANALYSIS;
            // For example, stage STAGE_3_ANALYSIS with no questionType throws here, while the same
            // decision with a questionType passes this check.
            if (stage23 && questionType == null) {
                throw new IllegalStateException(
                        "questionType is required for Stage 2 and Stage 3 decisions");
            }
            // Any stage other than the two above, given a non-null questionType, fails here.
            if (!stage23 && questionType != null) {
                throw new IllegalStateException(
                        "questionType must be null for Stage 1 decisions (got "
                                + questionType + ")");
            }
            // USER_CLARIFICATION_ASKED decisions must carry LOW confidence.
            if (source == DecisionSource.USER_CLARIFICATION_ASKED
                    && confidence != Confidence.LOW) {
                // Because confidence defaults to MEDIUM, a clarification decision must call
                // confidence(LOW) explicitly. Otherwise it throws here with "got MEDIUM".
                throw new IllegalStateException(
                        "USER_CLARIFICATION_ASKED requires confidence=LOW (got "
                                + confidence + ")");
            }
            // Only reached after every check above passes, so an invalid builder never yields a
            // RoutingDecision.
            return new RoutingDecision(this);
        }

    }
}
