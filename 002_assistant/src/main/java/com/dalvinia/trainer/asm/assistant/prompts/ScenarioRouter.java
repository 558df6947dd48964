package com.dalvinia.trainer.asm.assistant.prompts;

import com.aldelix.util.Debug;
import com.dalvinia.trainer.asm.assistant.mcp.ActiveLoadTestResultProvider;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Routes user requests to specialized scenarios based on a three-stage workflow.
 *
 * <h3>Three-Stage Workflow</h3>
 * <ol>
 *   <li><b>Stage 1 — Test Case Config</b> — No load test context; the user is
 *       building/recording/configuring a test case.</li>
 *   <li><b>Stage 2 — Load Test Monitoring</b> — A load test is actively running.</li>
 *   <li><b>Stage 3 — Performance Analysis</b> — Completed load test results are open
 *       or the Metrics Dashboard is active.</li>
 * </ol>
 *
 * <h3>Two-Phase Routing</h3>
 * <p><b>Stage 1 (test case config)</b>: deterministic &mdash; returns
 * {@code STAGE_1_GENERAL} with no classifier call.</p>
 *
 * <p><b>Stage 2 (live test monitoring) &amp; Stage 3 (performance analysis)</b>:
 * the scenario is also deterministic &mdash; {@code LIVE_TEST_MONITORING} /
 * {@code PERFORMANCE_ANALYSIS} respectively &mdash; while the question type is
 * classified via {@link AiRouter#classifyQuestionType(String)}.</p>
 *
 * <p>A message containing test-case-only vocabulary (replay, extractor,
 * detection rule, correlation, test case, recording, ASM) is routed as
 * Stage 1 regardless of the detected stage.</p>
 *
 * <h3>User interaction cues</h3>
 * <p>Short continuations (yes/no/proceed/cancel/...) after an assistant
 * question carry prior-turn intent forward via
 * {@link RoutingDecision.DecisionSource#RETAINED_FROM_PRIOR_TURN} when affirmative,
 * and become {@link RoutingDecision.DecisionSource#USER_CLARIFICATION_ASKED}
 * when negative &mdash; both decisions are logged.
 *
 * <h3>Decision contract</h3>
 * <p>{@link #route(String, ConversationState, String)} produces a
 * {@link RoutingDecision}. The
 * {@link #buildPrompt(String, String, String)} and
 * {@link #classifyIntent(String)} helpers work with plain scenario names.
 */
public class ScenarioRouter {

        private final PromptManager promptManager;
        private final ActiveLoadTestResultProvider loadTestProvider;
        private final AiRouter aiRouter;
        /**
         * Shared per-instance state: written by classifyIntent and classifyAndBuildDecision,
         * temporarily overridden by buildPrompt(RoutingDecision, ...), and read by
         * buildPrompt(String, String, String).
         */
        private AiRouter.QuestionType lastQuestionType; // Track question type from last classification
        /**
         * Set of tool names the caller will offer on the upcoming dispatch, used
         * by {@link #directQuestionGuidance(AiRouter.QuestionType, Set)} to emit
         * only tool instructions the model can actually act on (avoids "use
         * X" guidance for X being hidden in the trimmed catalog). Set on a
         * per-turn basis by callers that drive
         * {@link #buildPrompt(RoutingDecision, String, String, Set)};
         * remains null for the {@link #buildPrompt(String, String, String)}
         * entry points.
         */
        private Set<String> activeOfferedToolNames;
        // Three-stage workflow stages
        public enum WorkflowStage {
                STAGE_1_CONFIGURE, // Test case config: general capabilities
                STAGE_2_LOAD_TEST, // Active load test: monitoring/progress
                STAGE_3_ANALYSIS // Completed results / Metrics Dashboard: performance analysis
        }

        /** Messages shorter than this may be treated as a short continuation. */
        private static final int SHORT_CONTINUATION_MAX_LENGTH = 20;

        /** Recognized positive short-replies (lowercase, after trim+strip). */
        private static final Set<String> POSITIVE_SHORT_REPLIES;
        static {
                // Entries must be lowercase because the lookup key is lowercased. Internal spaces
                // are not collapsed, so "go  ahead" with two spaces does not match.
                Set<String> pos = new HashSet<>();
                pos.add("yes");
                pos.add("y");
                pos.add("ok");
                pos.add("okay");
                pos.add("proceed");
                pos.add("go ahead");
                pos.add("sure");
                pos.add("please do");
                pos.add("do it");
                pos.add("yep");
                pos.add("yeah");
                POSITIVE_SHORT_REPLIES = Collections.unmodifiableSet(pos);
        }

        /** Recognized negative short-replies. */
        private static final Set<String> NEGATIVE_SHORT_REPLIES;
        static {
                Set<String> neg = new HashSet<>();
                neg.add("no");
                neg.add("n");
                neg.add("stop");
                neg.add("cancel");
                // Only the ASCII apostrophe form matches; "don’t" with a typographic apostrophe
                // does not.
                neg.add("don't");
                neg.add("dont");
                neg.add("nope");
                neg.add("halt");
                NEGATIVE_SHORT_REPLIES = Collections.unmodifiableSet(neg);
        }

        public ScenarioRouter() {
                // Each of these constructors creates its own ActiveLoadTestResultProvider and
                // takes the other collaborators from getInstance().
                this(PromptManager.getInstance(), new ActiveLoadTestResultProvider(), AiRouter.getInstance());
        }

        public ScenarioRouter(PromptManager promptManager) {
                this(promptManager, new ActiveLoadTestResultProvider(), AiRouter.getInstance());
        }

        public ScenarioRouter(PromptManager promptManager, ActiveLoadTestResultProvider loadTestProvider,
                        AiRouter aiRouter) {
                this.promptManager = promptManager;
                this.loadTestProvider = loadTestProvider;
                this.aiRouter = aiRouter;
        }

        /**
         * Determine the current workflow stage based on application state.
         * Order of checks (most specific first):
         * 1. Load test context with a result → STAGE_2_LOAD_TEST if running, otherwise STAGE_3_ANALYSIS
         * 2. Metrics Dashboard active → STAGE_3_ANALYSIS
         * 3. Neither → STAGE_1_CONFIGURE (default)
         */
        public WorkflowStage getWorkflowStage() {
                try {
                        // Check for active load test first
                        ActiveLoadTestResultProvider.LoadTestContext context = loadTestProvider.getActiveLoadTestContext();
                        // A context without a result does not count as Stage 2 even if it reports
                        // running. It falls through to the dashboard check and may end in Stage 1.
                        if (context != null && context.getResult() != null) {
                                if (context.isRunning()) {
                                        Debug.log.out("ScenarioRouter: Stage = STAGE_2_LOAD_TEST (load test is running)");
                                        return WorkflowStage.STAGE_2_LOAD_TEST;
                                } else {
                                        Debug.log.out(
                                                        "ScenarioRouter: Stage = STAGE_3_ANALYSIS (completed load test results open)");
                                        return WorkflowStage.STAGE_3_ANALYSIS;
                                }
                        }

                        // Check if Metrics Dashboard is active (even without load test context)
                        if (loadTestProvider.isDashboardActive()) {
                                // The page name can be null while the dashboard is active; it only
                                // changes the log text.
                                String dashboardPage = loadTestProvider.getCurrentDashboardPage();
                                Debug.log.out("ScenarioRouter: Stage = STAGE_3_ANALYSIS (Metrics Dashboard is active - "
                                                + (dashboardPage != null ? dashboardPage : "unknown page") + ")");
                                return WorkflowStage.STAGE_3_ANALYSIS;
                        }
                } catch (Throwable t) {
                        // Catch Throwable, not just Exception, so stage detection never fails the caller
                        Debug.log.out("ScenarioRouter: Error detecting stage (" + t.getClass().getSimpleName() + "): "
                                        + t.getMessage());
                }

                // Default to Stage 1 (Configuration)
                Debug.log.out(
                                "ScenarioRouter: Stage = STAGE_1_CONFIGURE (no load test context, default to test case config)");
                return WorkflowStage.STAGE_1_CONFIGURE;
        }

        // ================================================================
        // Two-Phase Intent Classification (Zero-LLM for Stage 1)
        // ================================================================

        /**
         * Keywords that indicate a Stage 1 (test-case-config) message — i.e., the
         * user is building/recording/configuring a test case.
         * When any of these appears in the user's message, the router treats
         * the request as STAGE_1_CONFIGURE even if the load test context would
         * otherwise classify the turn as Stage 2 live monitoring (or Stage 3
         * analysis). The keywords are case-insensitive substring matches:
         * "replay", "extractor", "detection rule", "correlation", "test case",
         * "recording"; "asm" must appear as a standalone word.
         */
        public static boolean messageHasStage1Vocabulary(String userMessage) {
                if (userMessage == null) return false;
                String lc = userMessage.toLowerCase();
                // These are plain substring checks, so forms such as "replayed" or "correlations"
                // also trigger the override.
                return lc.contains("replay")
                        || lc.contains("extractor")
                        || lc.contains("detection rule")
                        || lc.contains("correlation")
                        || lc.contains("test case")
                        || lc.contains("recording")
                        || containsWord(lc, "asm");
        }

        /** True when {@code haystack} contains {@code word} as a standalone token.
         *  Used to avoid matching "asm" inside an unrelated identifier. Cheap regex-free
         *  word-boundary check. */
        private static boolean containsWord(String haystack, String word) {
                int idx = 0;
                // The search resumes at the end of a rejected match. This is exact only for words
                // that cannot overlap themselves, which holds for "asm". Example: "wasm asm"
                // rejects index 1 (preceded by 'w'), resumes at 4 and accepts index 5.
                while ((idx = haystack.indexOf(word, idx)) >= 0) {
                        boolean leftOk = (idx == 0) || !Character.isLetterOrDigit(haystack.charAt(idx - 1));
                        int end = idx + word.length();
                        // Only letters and digits count as word characters, so "asm_file", "asm."
                        // and "(asm)" match, while "wasm" and "asm2" do not.
                        boolean rightOk = (end == haystack.length()) || !Character.isLetterOrDigit(haystack.charAt(end));
                        if (leftOk && rightOk) return true;
                        idx = end;
                }
                return false;
        }

        /**
         * Classify user intent using two-phase detection:
         * 
         * Phase 1: Stage-based classification (ZERO LLM calls)
         * - Stage 1 (test case config): ALL queries → STAGE_1_GENERAL (no classifier)
         * - Stage 2 (load test running): ALL queries → LIVE_TEST_MONITORING + classify question type
         * - Stage 3 (results/dashboard open): ALL queries → PERFORMANCE_ANALYSIS + classify question type
         * 
         * Question type classification is delegated to
         * {@link AiRouter#classifyQuestionType(String)}.
         * 
         * This ensures:
         * - Stage 1: No classifier call for every config query
         * - Stage 2/3: Question-type routing for power users
         * 
         * @param userMessage The user's input message
         * @return Scenario name indicating workflow stage, or GENERAL for an empty message
         */
        public String classifyIntent(String userMessage) {
                // A blank message returns before any stage check and leaves lastQuestionType at
                // the previous call's value. A buildPrompt(String, ...) call after this still
                // applies the earlier turn's guidance.
                if (userMessage == null || userMessage.trim().isEmpty()) {
                        return "GENERAL";
                }

                WorkflowStage stage = getWorkflowStage();

                // STAGE 1: Test case configuration → ALWAYS return STAGE_1_GENERAL (no classifier call)
                //
                // Exception: if the user's message contains strong Stage-1 vocabulary
                // ("replay", "extractor", "test case", etc.), route as Stage 1 regardless
                // of stage, even when an unrelated load test is running in the app.
                if (stage != WorkflowStage.STAGE_1_CONFIGURE && messageHasStage1Vocabulary(userMessage)) {
                        Debug.log.out("ScenarioRouter: stage override " + stage
                                        + " → STAGE_1_CONFIGURE (user message references test-case-only "
                                        + "concept: replay/extractor/detection rule/ASM/correlation)");
                        stage = WorkflowStage.STAGE_1_CONFIGURE;
                }
                switch (stage) {
                        case STAGE_2_LOAD_TEST:
                                // Power user monitoring live load test → classify question type
                                lastQuestionType = aiRouter.classifyQuestionType(userMessage);
                                Debug.log.out("ScenarioRouter: Stage 2 -> LIVE_TEST_MONITORING (deterministic), question type: " + lastQuestionType);
                                return "LIVE_TEST_MONITORING";
                        case STAGE_3_ANALYSIS:
                                // Power user analyzing results → classify question type
                                lastQuestionType = aiRouter.classifyQuestionType(userMessage);
                                Debug.log.out("ScenarioRouter: Stage 3 -> PERFORMANCE_ANALYSIS (deterministic), question type: " + lastQuestionType);
                                return "PERFORMANCE_ANALYSIS";
                        case STAGE_1_CONFIGURE:
                        default:
                                // Clearing here keeps a previous Stage 2/3 type from adding
                                // guidance to a Stage 1 prompt.
                                lastQuestionType = null;
                                Debug.log.out("ScenarioRouter: Stage 1 -> STAGE_1_GENERAL (deterministic, no classifier)");
                                return "STAGE_1_GENERAL";
                }
        }

        /**
         * Get the question type from the last classification.
         * Only populated for Stage 2 and Stage 3.
         * @return QuestionType or null if not applicable
         * <p>The {@link RoutingDecision} returned from {@link #route} carries its own
         * {@link RoutingDecision#getQuestionType() questionType} field.
         */
        public AiRouter.QuestionType getLastQuestionType() {
                return lastQuestionType;
        }

        // ================================================================
        // Stateful Router API
        // ================================================================

        /**
         * Routing entry point that considers conversation state to support short,
         * 1-word/1-letter user replies (e.g. "yes"/"no"/"proceed"/"cancel"). If
         * the most recent assistant turn ended with a question AND
         * the user's reply is a recognized positive short continuation, the prior
         * turn's intent is carried forward via
         * {@link RoutingDecision.DecisionSource#RETAINED_FROM_PRIOR_TURN}. If
         * the reply is a recognized negative short continuation, we do
         * not silently proceed — instead a
         * {@link RoutingDecision.DecisionSource#USER_CLARIFICATION_ASKED}
         * decision is returned.
         *
         * @param userMessage the raw user input
         * @param state       conversation state (may be null)
         * @param turnId      turn identifier for tracing
         * @return a non-null {@link RoutingDecision}
         */
        public RoutingDecision route(String userMessage, ConversationState state, String turnId) {
                // Runs before the short-reply check, so a negative reply's stage already reflects
                // the vocabulary override. A null message is handled here because
                // messageHasStage1Vocabulary returns false for null.
                WorkflowStage stage = getWorkflowStage();
                // Same Stage-1 vocabulary override as classifyIntent — test-case-configuration
                // vocabulary in the user's message wins over the detected stage.
                if (stage != WorkflowStage.STAGE_1_CONFIGURE && messageHasStage1Vocabulary(userMessage)) {
                        Debug.log.out("ScenarioRouter: stage override " + stage
                                        + " → STAGE_1_CONFIGURE (user message references test-case-only "
                                        + "concept: replay/extractor/detection rule/ASM/correlation)");
                        stage = WorkflowStage.STAGE_1_CONFIGURE;
                }

                // ---- Short-reply short-circuit ----
                String trimmed = userMessage == null ? "" : userMessage.trim();
                // Normalize: lowercase, then strip trailing punctuation (.,!;  and
                // trailing spaces) so natural language "Yes." / "Yes," / "Yes!"
                // matches the bare POSITIVE_SHORT_REPLIES set.
                String lower = stripTrailingPunctuation(trimmed.toLowerCase());
                // Length is measured on the trimmed text before punctuation is stripped, and the
                // bound is strict, so at most 19 characters qualify. "Yes!!!" is 6 characters and
                // matches as "yes". A reply of 20 or more characters always takes the default
                // path, even if it strips down to a listed word.
                boolean shortReply = trimmed.length() > 0 && trimmed.length() < SHORT_CONTINUATION_MAX_LENGTH;
                // afterQuestion is false whenever state is null, so the state dereferences in both
                // short-reply branches below never see a null state.
                boolean afterQuestion = (state != null) && state.isLastAssistantEndedWithQuestion();
                boolean isPositive = shortReply && POSITIVE_SHORT_REPLIES.contains(lower);
                boolean isNegative = shortReply && NEGATIVE_SHORT_REPLIES.contains(lower);

                // A positive reply copies the prior decision's stage, not the stage detected for
                // this turn, so a continuation stays in the earlier stage even if a load test has
                // since started or finished. Without a prior decision it falls through to fresh
                // classification.
                if (isPositive && afterQuestion && state.getActiveScenario() != null) {
                        RoutingDecision prior = state.getActiveScenario();
                        Debug.log.out("ScenarioRouter: RETAINED_FROM_PRIOR_TURN scenario=" + prior.getScenario()
                                        + " (short continuation after question)");
                        // The prior confidence is kept and only the turn ID is replaced;
                        // clarificationReason is not copied.
                        return RoutingDecision.builder()
                                        .stage(prior.getStage())
                                        .scenario(prior.getScenario())
                                        .questionType(prior.getQuestionType())
                                        .confidence(prior.getConfidence())
                                        .source(RoutingDecision.DecisionSource.RETAINED_FROM_PRIOR_TURN)
                                        .turnId(turnId)
                                        .build();
                }

                // A negative reply needs no prior decision. It uses the detected, possibly
                // overridden, stage, and the scenario falls back to "GENERAL" when none was
                // recorded.
                if (isNegative && afterQuestion) {
                        // Surface clarification prompt — do NOT silently proceed in an interactive state.
                        WorkflowStage stageForDecision = stage;
                        Debug.log.out("ScenarioRouter: USER_CLARIFICATION_ASKED (short negative reply)");
                        // Stage 2/3 negative replies keep a question type so the matching
                        // scenario guidance is still rendered. For Stage 1 turns the
                        // question type stays null.
                        AiRouter.QuestionType qt = null;
                        if (stageForDecision == WorkflowStage.STAGE_2_LOAD_TEST
                                        || stageForDecision == WorkflowStage.STAGE_3_ANALYSIS) {
                                // Prefer the prior turn's question type when available;
                                // default to OPEN_TRIAGE so no fresh classifier call is needed.
                                if (state.getActiveScenario() != null
                                                && state.getActiveScenario().getQuestionType() != null) {
                                        qt = state.getActiveScenario().getQuestionType();
                                } else {
                                        // With OPEN_TRIAGE, a later buildPrompt for this decision
                                        // prepends the L0 triage prompt when that prompt loads.
                                        qt = AiRouter.QuestionType.OPEN_TRIAGE;
                                }
                        }
                        return RoutingDecision.builder()
                                        .stage(stageForDecision)
                                        .scenario(state.getActiveScenario() != null
                                                        ? state.getActiveScenario().getScenario() : "GENERAL")
                                        .questionType(qt)
                                        .confidence(RoutingDecision.Confidence.LOW)
                                        .source(RoutingDecision.DecisionSource.USER_CLARIFICATION_ASKED)
                                        .clarificationReason(RoutingDecision.ClarificationReason.SHORT_NEGATIVE_REPLY)
                                        .turnId(turnId)
                                        .build();
                }

                // ---- Default path: classify fresh ----
                return classifyAndBuildDecision(userMessage, stage, turnId, state);
        }

        /**
         * Package-visible so the classification path can be exercised
         * directly without going through route()'s short-reply
         * short-circuit. Delegates to the 4-arg overload with a null
         * ConversationState.
         */
        RoutingDecision classifyAndBuildDecision(String userMessage, WorkflowStage stage, String turnId) {
                return classifyAndBuildDecision(userMessage, stage, turnId, null);
        }

        /**
         * Default-path decision builder. The scenario is fixed per stage;
         * for Stage 2 / Stage 3 turns, the question type is reclassified
         * each turn so the prompt template can adapt to the new question.
         */
        RoutingDecision classifyAndBuildDecision(String userMessage, WorkflowStage stage, String turnId, ConversationState state) {
                AiRouter.QuestionType qt = null;
                String scenario;
                switch (stage) {
                        case STAGE_2_LOAD_TEST:
                                qt = aiRouter.classifyQuestionType(userMessage);
                                scenario = "LIVE_TEST_MONITORING";
                                // Keep the field in sync for callers that read getLastQuestionType().
                                lastQuestionType = qt;
                                return RoutingDecision.builder()
                                                .stage(stage).scenario(scenario).questionType(qt)
                                                .confidence(RoutingDecision.Confidence.MEDIUM)
                                                .source(RoutingDecision.DecisionSource.CLASSIFIER)
                                                .turnId(turnId)
                                                .build();
                        case STAGE_3_ANALYSIS:
                                qt = aiRouter.classifyQuestionType(userMessage);
                                scenario = "PERFORMANCE_ANALYSIS";
                                lastQuestionType = qt;
                                return RoutingDecision.builder()
                                                .stage(stage).scenario(scenario).questionType(qt)
                                                .confidence(RoutingDecision.Confidence.MEDIUM)
                                                .source(RoutingDecision.DecisionSource.CLASSIFIER)
                                                .turnId(turnId)
                                                .build();
                        case STAGE_1_CONFIGURE:
                        default:
                                lastQuestionType = null;
                                Debug.log.out("ScenarioRouter: Stage 1 -> STAGE_1_GENERAL (deterministic, no classifier)");
                                // No questionType is set, so the decision carries null and
                                // buildPrompt adds neither triage nor direct guidance for Stage 1.
                                return RoutingDecision.builder()
                                                .stage(stage).scenario("STAGE_1_GENERAL")
                                                .confidence(RoutingDecision.Confidence.HIGH)
                                                .source(RoutingDecision.DecisionSource.STAGE_DETERMINISTIC)
                                                .turnId(turnId)
                                                .build();
                }
        }

        /** Strip trailing punctuation (.,!;) and trailing spaces. */
        private static String stripTrailingPunctuation(String s) {
                if (s == null || s.isEmpty()) return s;
                int end = s.length();
                while (end > 0) {
                        char c = s.charAt(end - 1);
                        // '?' and ':' are not stripped, so "yes?" stays unmatched. Because spaces
                        // are stripped too, "ok ." reduces to "ok".
                        if (c == '.' || c == ',' || c == '!' || c == ';' || c == ' ') {
                                end--;
                        } else {
                                break;
                        }
                }
                // Returns the same instance when nothing was stripped. Null and empty input come
                // back unchanged.
                return end == s.length() ? s : s.substring(0, end);
        }

        /**
         * Build the prompt for a RoutingDecision.
         *
         * <p>Sets the lastQuestionType field for the duration of this
         * call from {@link RoutingDecision#getQuestionType()} so
         * {@link #buildPrompt(String, String, String)}, which consumes it,
         * uses the decision's question type. Must be invoked synchronously
         * to avoid concurrent observers seeing the field flicker.
         */
        public String buildPrompt(RoutingDecision decision, String context) {
                return buildPrompt(decision, context, null);
        }

        /**
         * Build the prompt for a RoutingDecision, injecting policy_core.md with
         * the specified variant.
         */
        public String buildPrompt(RoutingDecision decision, String context, String variantName) {
                // Only the decision overloads check for null; the 2-arg form reaches this check
                // with a null variant.
                if (decision == null) throw new IllegalArgumentException("decision must be non-null");
                // The String overload reads lastQuestionType instead of taking it as an argument,
                // so the decision's question type is swapped in here and the previous value
                // restored in finally, even when IllegalStateException is thrown. The field has no
                // synchronization, so this holds only while calls on one router instance do not
                // overlap.
                AiRouter.QuestionType previous = lastQuestionType;
                try {
                        lastQuestionType = decision.getQuestionType();
                        return buildPrompt(decision.getScenario(), context, variantName);
                } finally {
                        lastQuestionType = previous;
                }
        }

        /**
         * Variant of {@link #buildPrompt(RoutingDecision, String, String)} that
         * accepts the set of tool names the caller will offer on the upcoming
         * dispatch (read by the inner
         * {@link #directQuestionGuidance(AiRouter.QuestionType, Set)} so
         * the per-turn guidance only references tools the model can act on).
         * The 3-arg overload falls back to the unintersected guidance.
         */
        public String buildPrompt(RoutingDecision decision, String context, String variantName,
                        Set<String> offeredToolNames) {
                // Same save-and-restore for the offered tool set. directQuestionGuidance is
                // reached only through buildPrompt(String, String, String), which reads this
                // field. Restoring it keeps one turn's palette out of later calls through the
                // String overloads, which expect null and the unintersected guidance.
                Set<String> prevOffered = activeOfferedToolNames;
                try {
                        activeOfferedToolNames = offeredToolNames;
                        return buildPrompt(decision, context, variantName);
                } finally {
                        activeOfferedToolNames = prevOffered;
                }
        }

        // ================================================================
        // Prompt Building
        // ================================================================

        /**
         * Build the system prompt for a scenario with context injected.
         * Uses on-demand loading to ensure optimal prompt for each request.
         * Injects policy_core.md with the default variant.
         * 
         * @param scenario Scenario name
         * @param context  Current UI context
         * @return Complete system prompt with policy_core.md and context injected
         * @throws IllegalStateException if the template references policy_core.md and it cannot be loaded
         */
        public String buildPrompt(String scenario, String context) {
                return buildPrompt(scenario, context, null);
        }

        /**
         * Build the system prompt for a scenario with context injected.
         * Uses on-demand loading to ensure optimal prompt for each request.
         * Injects policy_core.md with the specified variant.
         * 
         * @param scenario    Scenario name
         * @param context     Current UI context
         * @param variantName Policy variant (may be null)
         * @return Complete system prompt with policy_core.md and context injected
         * @throws IllegalStateException if the template references policy_core.md and it cannot be loaded
         */
        public String buildPrompt(String scenario, String context, String variantName) {
                // Load scenario prompt - try specific scenario, then GENERAL, then hardcoded fallback
                String template = promptManager.getScenarioPromptForVariant(scenario, variantName);

                // Lookup order is the requested scenario, then GENERAL, then the inline text
                // below. Each step uses the same variantName.
                if (template == null) {
                        Debug.log.out("ScenarioRouter: Unknown scenario '" + scenario + "', using GENERAL");
                        template = promptManager.getScenarioPromptForVariant("GENERAL", variantName);
                }

                // If GENERAL also fails, use hardcoded minimal fallback
                if (template == null) {
                        // The inline fallback has {context} but no {policy_core}, so it never
                        // triggers the missing-policy exception.
                        template = "You are a helpful load testing assistant. Help the user with their request.\n\n"
                                        + "## CURRENT CONTEXT\n{context}";
                }

                // For open-ended questions, prepend the L0 triage system prompt
                if (lastQuestionType == AiRouter.QuestionType.OPEN_TRIAGE) {
                        String triagePrompt = promptManager.getTriagePrompt("L0_entry");
                        if (triagePrompt != null) {
                                Debug.log.out("ScenarioRouter: Prepending L0 triage prompt for open-ended question");
                                template = "## SYSTEMATIC TRIAGE ANALYSIS\n\n"
                                                + "The user has asked an open-ended question. Start with systematic triage.\n\n"
                                                + triagePrompt + "\n\n---\n\n" + template;
                        }
                } else if (lastQuestionType != null) {
                        // For direct questions, add specific guidance
                        String topicGuidance = directQuestionGuidance(lastQuestionType, this.activeOfferedToolNames);
                        if (topicGuidance != null) {
                                Debug.log.out("ScenarioRouter: Adding direct question guidance for " + lastQuestionType);
                                // Prepend topic guidance
                                template = topicGuidance + "\n\n" + template;
                        }
                }

                // Only fail when the template actually references
                // {@code {policy_core}}. Scenario templates that don't use the
                // placeholder work even if the prompt bundle is missing policy_core.md.
                boolean templateReferencesPolicyCore = template.contains("{policy_core}");
                String prompt;
                if (templateReferencesPolicyCore) {
                        String policyCore = promptManager.loadPromptFileForVariant(
                                        "policy_core.md", variantName);
                        // An empty file is treated the same as a missing one.
                        if (policyCore == null || policyCore.isEmpty()) {
                                Debug.log.out("ScenarioRouter: CRITICAL — policy_core.md missing but scenario '" + scenario
                                                + "' references {policy_core}. Refusing to build prompt.");
                                throw new IllegalStateException(
                                                "Cannot build prompt: scenario '" + scenario + "' requires policy_core.md "
                                                                + "but the file is missing from the bundle. This is a packaging bug. "
                                                                + "Please reinstall or contact support.");
                        }
                        // policy_core is replaced before context, so a {context} placeholder
                        // inside policy_core.md is filled too, while a literal "{policy_core}" in
                        // the UI context text is left as is. Swapping the two calls reverses both
                        // effects.
                        prompt = template.replace("{policy_core}", policyCore)
                                        .replace("{context}", context != null ? context : "No context available.");
                } else {
                        prompt = template.replace("{context}", context != null ? context : "No context available.");
                }

                // Log prompt injection for debugging
                logPromptInjection(scenario, template, context, prompt);

                return prompt;
        }

        /**
         * Return the per-turn "answer-this-directly" guidance fragment for the
         * given question type. When an offered-tool set is supplied, only the
         * guidance's tools that are in the set are named; if none of them are,
         * the fragment tells the model to load them via
         * {@code request_tool_palette} instead of calling hidden tools.
         * Callers supplying {@code null} for the offered set get the
         * unintersected guidance.
         *
         * @param questionType   the classified question type
         * @param offeredToolNames the tool names that will appear in the
         *                       per-turn catalog (palette-trimmed); may be
         *                       {@code null} to bypass intersection
         * @return a guidance fragment, or {@code null} when the question type has no direct guidance
         */
        public static String directQuestionGuidance(AiRouter.QuestionType questionType,
                        Set<String> offeredToolNames) {
                if (questionType == null) return null;
                // Null and empty mean different things. Null gives the fixed legacy wording, while
                // an empty set filters out every tool, so each known type tells the model to call
                // request_tool_palette.
                if (offeredToolNames == null) {
                        // No caller-supplied palette context: emit the unintersected guidance.
                        return legacyDirectQuestionGuidance(questionType);
                }
                switch (questionType) {
                        case DIRECT_CAPACITY:
                                return intersectedGuidance("CAPACITY",
                                                "The user is asking specifically about capacity.",
                                                "to get capacity analysis with actual goal thresholds",
                                                offeredToolNames,
                                                "get_estimated_capacity");
                        case DIRECT_ERRORS:
                                return intersectedGuidance("ERRORS",
                                                "The user is asking specifically about errors.",
                                                "to get error data",
                                                offeredToolNames,
                                                "get_load_test_errors",
                                                "get_load_test_error_timeline");
                        case DIRECT_SLOWEST:
                                return intersectedGuidance("SLOWEST PAGES",
                                                "The user is asking specifically about slow pages or response times.",
                                                "to find slowest pages (sortBy='avgDuration')",
                                                offeredToolNames,
                                                "get_load_test_page_metrics");
                        case DIRECT_THROUGHPUT:
                                return intersectedGuidance("THROUGHPUT",
                                                "The user is asking specifically about throughput.",
                                                "to get throughput at each load level",
                                                offeredToolNames,
                                                "get_load_test_metrics_by_user_level");
                        case DIRECT_SUMMARY:
                                return intersectedGuidance("SUMMARY",
                                                "The user wants a quick summary.",
                                                "for an overview of key metrics",
                                                offeredToolNames,
                                                "get_test_result_summary",
                                                "get_test_result_metrics");
                        // OPEN_TRIAGE and any other type without a case get no fragment; triage is
                        // handled separately in buildPrompt.
                        default:
                                return null;
                }
        }

        private static String intersectedGuidance(String topic, String intro, String purpose,
                        Set<String> offered, String... tools) {
                StringBuilder names = new StringBuilder();
                int kept = 0;
                // Tools are listed in argument order and joined with " and ". With both error
                // tools offered this gives "`get_load_test_errors` and
                // `get_load_test_error_timeline`"; with only the timeline tool offered, just that
                // name appears.
                for (String t : tools) {
                        if (offered.contains(t)) {
                                if (kept > 0) names.append(" and ");
                                names.append("`").append(t).append("`");
                                kept++;
                        }
                }
                String body;
                if (kept == 0) {
                        // None of the tools are in the current palette — tell the model
                        // to load them rather than instructing it to call hidden tools.
                        body = intro + " The tool for this isn't in your current palette — call "
                                        + "`request_tool_palette` to load it, then answer directly and concisely.";
                } else {
                        body = intro + " Use " + names + " " + purpose
                                        + ". Answer directly and concisely.";
                }
                return "## DIRECT QUESTION: " + topic + "\n\n" + body;
        }

        /**
         * This wording is kept separately from the intersected version and already differs for
         * SUMMARY. A tool name added to one switch must be added to the other.
         */
        private static String legacyDirectQuestionGuidance(AiRouter.QuestionType questionType) {
                switch (questionType) {
                        case DIRECT_CAPACITY:
                                return "## DIRECT QUESTION: CAPACITY\n\n"
                                                + "The user is asking specifically about capacity. "
                                                + "Use `get_estimated_capacity` to get capacity analysis with actual goal thresholds. "
                                                + "Answer directly and concisely.";
                        case DIRECT_ERRORS:
                                return "## DIRECT QUESTION: ERRORS\n\n"
                                                + "The user is asking specifically about errors. "
                                                + "Use `get_load_test_errors` and `get_load_test_error_timeline` to get error data. "
                                                + "Answer directly and concisely.";
                        case DIRECT_SLOWEST:
                                return "## DIRECT QUESTION: SLOWEST PAGES\n\n"
                                                + "The user is asking specifically about slow pages or response times. "
                                                + "Use `get_load_test_page_metrics` with sortBy='avgDuration' to find slowest pages. "
                                                + "Answer directly and concisely.";
                        case DIRECT_THROUGHPUT:
                                return "## DIRECT QUESTION: THROUGHPUT\n\n"
                                                + "The user is asking specifically about throughput. "
                                                + "Use `get_load_test_metrics_by_user_level` to get throughput at each load level. "
                                                + "Answer directly and concisely.";
                        case DIRECT_SUMMARY:
                                return "## DIRECT QUESTION: SUMMARY\n\n"
                                                + "The user wants a quick summary. "
                                                + "Use `get_test_result_summary` and `get_test_result_metrics` for overview. "
                                                + "Provide a concise summary of key metrics.";
                        default:
                                return null;
                }
        }

        /**
         * Log the complete prompt injection for debugging.
         * Shows scenario, stage, lengths, and previews of the prompt and context.
         */
        private void logPromptInjection(String scenario, String template, String context, String prompt) {
                Debug.log.out("╔══════════════════════════════════════════════════════════════════════");
                Debug.log.out("║ PROMPT INJECTION - Scenario: " + scenario);
                Debug.log.out("║ Stage: " + getWorkflowStage());
                Debug.log.out("║ Template length: " + template.length() + " chars, Context length: " +
                                (context != null ? context.length() : 0) + " chars");
                Debug.log.out("║ Total prompt length: " + prompt.length() + " chars");
                Debug.log.out("╠══════════════════════════════════════════════════════════════════════");

                // Show first 800 chars of the full prompt to see heading paths
                Debug.log.out("║ PROMPT PREVIEW (first 800 chars):");
                // The prompt preview is capped at 800 characters plus "..." and the context at
                // 500, so long prompts are never logged in full.
                String preview = prompt.length() > 800 ? prompt.substring(0, 800) + "..." : prompt;
                for (String line : preview.split("\n")) {
                        Debug.log.out("║   " + line);
                }

                Debug.log.out("╠══════════════════════════════════════════════════════════════════════");
                Debug.log.out("║ CONTEXT INJECTED:");
                if (context != null && context.length() > 0) {
                        String contextPreview = context.length() > 500 ? context.substring(0, 500) + "..." : context;
                        for (String line : contextPreview.split("\n")) {
                                Debug.log.out("║   " + line);
                        }
                } else {
                        Debug.log.out("║   (no context)");
                }
                Debug.log.out("╚══════════════════════════════════════════════════════════════════════");
        }

        /**
         * Convenience method: classify intent and build prompt in one call.
         * 
         * @param userMessage User's input
         * @param context     Current UI context
         * @return Complete system prompt
         */
        public String routeAndBuildPrompt(String userMessage, String context) {
                // classifyIntent must run first because it sets lastQuestionType, which
                // buildPrompt reads to add triage or direct-question guidance.
                String scenario = classifyIntent(userMessage);
                return buildPrompt(scenario, context);
        }

        /**
         * Get the PromptManager instance.
         */
        public PromptManager getPromptManager() {
                return promptManager;
        }

        /**
         * Get information about the prompt manager state.
         */
        public String getPromptInfo() {
                return String.format("PromptManager: on-demand loading, %d scenarios available, AI-based routing enabled",
                                promptManager.getScenarioNames().length);
        }

        // ================================================================
        // UI Context Awareness for AI Assistant
        // ================================================================

        /**
         * Check if a load test is currently running.
         * 
         * @return true if a load test is actively running
         */
        public boolean isLoadTestRunning() {
                // Unlike getWorkflowStage, this does not require a result, so it can return true
                // while the stage is not STAGE_2_LOAD_TEST. It catches Exception only, so Errors
                // still propagate.
                try {
                        ActiveLoadTestResultProvider.LoadTestContext context = loadTestProvider.getActiveLoadTestContext();
                        if (context != null && context.isRunning()) {
                                return true;
                        }
                        return false;
                } catch (Exception e) {
                        Debug.log.out("ScenarioRouter: Error checking load test state: " + e.getMessage());
                        return false;
                }
        }

        /**
         * Get the current dashboard page being viewed.
         * 
         * @return Dashboard page name or null if not in dashboard
         */
        public String getCurrentDashboardPage() {
                return loadTestProvider.getCurrentDashboardPage();
        }

        /**
         * Get a human-readable description of the current UI context
         * for use in AI prompts.
         * 
         * @return Context description string
         */
        public String getUIContextDescription() {
                WorkflowStage stage = getWorkflowStage();
                // Stage detection and the lookups below query the provider separately and outside
                // any try. The state can change between calls, provider exceptions reach the
                // caller, and the vocabulary override is not applied.
                switch (stage) {
                        case STAGE_2_LOAD_TEST:
                                ActiveLoadTestResultProvider.LoadTestContext context = loadTestProvider.getActiveLoadTestContext();
                                if (context != null && context.getResult() != null) {
                                        return "User is monitoring a RUNNING load test: "
                                                        + context.getResult().getName();
                                }
                                return "User is monitoring a running load test.";
                        case STAGE_3_ANALYSIS:
                                String dashboardPage = loadTestProvider.getCurrentDashboardPage();
                                // In Stage 3 a named dashboard page takes precedence over the
                                // result name.
                                if (dashboardPage != null) {
                                        return "User is viewing the Metrics Dashboard: " + dashboardPage;
                                }
                                ActiveLoadTestResultProvider.LoadTestContext ctx = loadTestProvider.getActiveLoadTestContext();
                                if (ctx != null && ctx.getResult() != null) {
                                        return "User is analyzing completed load test results: "
                                                        + ctx.getResult().getName();
                                }
                                return "User is performing performance analysis.";
                        case STAGE_1_CONFIGURE:
                        default:
                                return "User is configuring or debugging a test case.";
                }
        }
}
