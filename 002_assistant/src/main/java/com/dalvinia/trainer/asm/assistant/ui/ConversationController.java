package com.dalvinia.trainer.asm.assistant.ui;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.HTTPTestCaseReplay;
import com.aldelix.util.Debug;
import com.dalvinia.trainer.asm.assistant.TurnBudget;
import com.dalvinia.trainer.asm.assistant.access.AccessTierService;
import com.dalvinia.trainer.asm.assistant.client.ConversationBlockModel;
import com.dalvinia.trainer.asm.assistant.client.ProviderAdapterFactory;
import com.dalvinia.trainer.asm.assistant.core.AdapterBridge;
import com.dalvinia.trainer.asm.assistant.core.AdapterProtocolException;
import com.dalvinia.trainer.asm.assistant.core.AdapterResponse;
import com.dalvinia.trainer.asm.assistant.core.AdapterTransportException;
import com.dalvinia.trainer.asm.assistant.core.AssistantContext;
import com.dalvinia.trainer.asm.assistant.core.AssistantRuntimeEnvironment;
import com.dalvinia.trainer.asm.assistant.core.CancellationToken;
import com.dalvinia.trainer.asm.assistant.core.DeclineRecord;
import com.dalvinia.trainer.asm.assistant.core.DefaultSystemContextRenderer;
import com.dalvinia.trainer.asm.assistant.core.InjectStaticSystemContext;
import com.dalvinia.trainer.asm.assistant.core.InjectSystemContext;
import com.dalvinia.trainer.asm.assistant.core.Message;
import com.dalvinia.trainer.asm.assistant.core.ModelProfile;
import com.dalvinia.trainer.asm.assistant.core.ModelProfileRegistry;
import com.dalvinia.trainer.asm.assistant.core.PromptVariantHasher;
import com.dalvinia.trainer.asm.assistant.core.ProposeSensitiveToolCall;
import com.dalvinia.trainer.asm.assistant.core.ProviderAdapter;
import com.dalvinia.trainer.asm.assistant.core.RuntimeContextSegment;
import com.dalvinia.trainer.asm.assistant.core.ToolCall;
import com.dalvinia.trainer.asm.assistant.core.ToolSchema;
import com.dalvinia.trainer.asm.assistant.core.TurnResult;
import com.dalvinia.trainer.asm.assistant.core.UuidGenerator;
import com.dalvinia.trainer.asm.assistant.core.WorkflowAction;
import com.dalvinia.trainer.asm.assistant.mcp.ActiveLoadTestResultProvider;
import com.dalvinia.trainer.asm.assistant.mcp.AsmCostEstimator;
import com.dalvinia.trainer.asm.assistant.mcp.McpTool;
import com.dalvinia.trainer.asm.assistant.mcp.McpToolRegistry;
import com.dalvinia.trainer.asm.assistant.mcp.SensitiveToolRegistry;
import com.dalvinia.trainer.asm.assistant.mcp.WorkbenchActiveTestCaseProvider;
import com.dalvinia.trainer.asm.assistant.mcp.palette.AgentDescriptor;
import com.dalvinia.trainer.asm.assistant.mcp.palette.Capability;
import com.dalvinia.trainer.asm.assistant.mcp.palette.PaletteCatalog;
import com.dalvinia.trainer.asm.assistant.mcp.palette.PaletteMissRecord;
import com.dalvinia.trainer.asm.assistant.model.AiConversation;
import com.dalvinia.trainer.asm.assistant.model.HandoffArtifact;
import com.dalvinia.trainer.asm.assistant.model.MessageRole;
import com.dalvinia.trainer.asm.assistant.prompts.ConversationState;
import com.dalvinia.trainer.asm.assistant.prompts.PromptManager;
import com.dalvinia.trainer.asm.assistant.prompts.RoutingDecision;
import com.dalvinia.trainer.asm.assistant.prompts.ScenarioRouter;
import com.dalvinia.trainer.asm.assistant.telemetry.SessionTranscript;
import com.dalvinia.trainer.asm.assistant.telemetry.TurnTelemetry;
import com.dalvinia.trainer.asm.assistant.workflow.DefaultWorkflowEngine;
import com.dalvinia.trainer.asm.assistant.workflow.PreTurnTransition;
import com.dalvinia.trainer.asm.assistant.workflow.transitions.LongRunningStatusRepollTransition;
import com.dalvinia.trainer.asm.assistant.workflow.transitions.PostAsmReplayProposalTransition;
import com.dalvinia.trainer.asm.assistant.workflow.transitions.Stage1OrientationTransition;
import com.dalvinia.trainer.asm.assistant.workflow.transitions.UnresolvedReplayErrorsTransition;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Not thread-safe as a whole: only the fields marked volatile, the synchronized collections and
 * the double-checked lazy caches tolerate access from more than one thread, while the turn loop
 * mutates plain collections and counters.
 */
public class ConversationController {

    /**
     * Message history sent to the provider on every iteration. Each public send records its size
     * before appending and trims back to that size if the turn fails, so a failed turn leaves no
     * partial messages behind.
     */
    private final AiConversation conversation;
    /**
     * May be null when the two-argument constructor is used. In that case buildLoopToolsArray
     * offers no tools, and executeToolCall answers every call with an error JSON instead of
     * throwing.
     */
    private final McpToolRegistry toolRegistry;
    /**
     * Used by buildContextForPrompt and getTestCase only when the workbench reports no active test
     * case or its probe throws.
     */
    private final HTTPTestCase fallbackTestCase;
    /**
     * Built lazily by ensureProviderAdapter under this object's monitor. It is closed and nulled
     * by closeAndClearProviderAdapter on clearConversation, shutdown and invalidateProviderCaches,
     * and the next ensure call rebuilds it from current preferences.
     */
    private volatile ProviderAdapter cachedProviderAdapter;
    /**
     * Resolved lazily from the configured provider kind and model id. Nulled alongside the adapter
     * so a preference change takes effect on the next turn.
     */
    private volatile ModelProfile cachedModelProfile;

    /**
     * Test overrides. Wherever the adapter or profile is read, a non-null override wins over the
     * cached value. invalidateProviderCaches and clearConversation leave them untouched.
     */
    private volatile ProviderAdapter overrideProviderAdapter;
    private volatile ModelProfile overrideModelProfile;
    /**
     * One hasher shared by every controller, created once through double-checked locking on the
     * class. The volatile keyword makes the published instance visible to other threads.
     */
    private static volatile PromptVariantHasher cachedPromptVariantHasher;

    /**
     * Per-tool authorization grants. authorizeSensitiveTool and workflow auto-approval call grant,
     * the tool loop calls tryConsume and hasValidGrant, and clearPending drops outstanding grants
     * on clear or cache invalidation.
     */
    private final SensitiveToolRegistry.SensitiveToolAuthState authState =
        new SensitiveToolRegistry.SensitiveToolAuthState();
    /**
     * Names of tools denied in this session and not yet approved or declined. A second denial for
     * a name already present sets retryWithoutAuthorization to true in the denial JSON.
     */
    private final Set<String> pendingDenials =
        Collections.synchronizedSet(new HashSet<String>());

    /**
     * Routing memory handed to ScenarioRouter.route: the active scenario, whether the last
     * assistant reply ended in a question, and which turns were recorded.
     */
    private final ConversationState conversationState = new ConversationState();

    /**
     * Opened on the first legacy turn and registered as a telemetry sink. It stays null if opening
     * fails, in which case every transcript write is skipped.
     */
    private volatile SessionTranscript transcript = null;

    /**
     * Matches a question mark at the very end, allowing trailing whitespace and markdown closers
     * (*, _, `, >, -). For example, "Run it now?**" and "Proceed? " match, while "Done." and "Why?
     * Because." do not.
     */
    private static final Pattern QUESTION_TAIL_PATTERN =
        Pattern.compile("\\?\\s*[*_`>\\-]*\\s*$");

    /**
     * Set only by shutdown. Each public send checks it first and throws once it is true.
     */
    private boolean isShutdown = false;
    /**
     * Null means no UI is attached. Workflow proposals are then run automatically instead of
     * waiting for Approve or Decline.
     */
    private ProgressListener progressListener;

    /**
     * Volatile so that a cancel() from one thread is seen by the turn loop and by the
     * CancellationToken handed to the adapter, both of which read it live.
     */
    private volatile boolean canceled = false;

    /**
     * Input-token count from the latest provider response that reported usage. It is compared
     * against the warning and truncation thresholds.
     */
    private int lastKnownInputTokens = 0;

    /**
     * Raw reasoning payloads from each provider response, keyed by that response's position among
     * assistant messages. AdapterBridge uses the map to reattach the payloads when the history is
     * rebuilt for the next request.
     */
    private final Map<Integer, List<String>> reasoningByAssistantOrdinal =
        new HashMap<Integer, List<String>>();
    /**
     * Advanced only where a provider response is appended. Synthetic assistant messages (the
     * continuation trailer, menus, budget summaries, workflow results) do not advance it. Reset
     * with the map on truncation and clear so the keys keep lining up.
     */
    private int assistantMessageOrdinal = 0;

    /**
     * Built on the first sendViaLocal and set to null by clearConversation. The legacy loop skips
     * pre-turn and post-tool transitions while it is null.
     */
    private volatile AssistantRuntimeEnvironment runtimeEnv;

    /**
     * Carried across turns for the workflow transitions. It collects decline records and is reset
     * only by clearConversation.
     */
    private final AssistantContext assistantContext = new AssistantContext();

    /**
     * Segments produced by pre-turn Inject actions and rendered into the system-prompt suffix of
     * the current turn. The legacy loop clears the list in its finally block, so segments never
     * leak into a later turn.
     */
    private final List<RuntimeContextSegment> pendingRuntimeContextSegments =
        new ArrayList<RuntimeContextSegment>();

    /**
     * Proposals waiting for the user, keyed by tool name, so a second proposal for the same tool
     * replaces the first. authorizeSensitiveTool and declineSensitiveTool remove the entry.
     */
    private final ConcurrentMap<String, WorkflowProposalContext>
        pendingWorkflowProposals =
            new ConcurrentHashMap<String, WorkflowProposalContext>();

    /**
     * Input-token levels checked after each response. The log line assumes a 200,000-token limit,
     * so 150,000 is the 75% warning level and 180,000 is the 90% level at which history is
     * truncated.
     */
    private static final int CONTEXT_WARNING_THRESHOLD = 150000;
    private static final int CONTEXT_TRUNCATION_THRESHOLD = 180000;

    /**
     * Created on first use in the legacy loop, or injected for tests. clearConversation replaces
     * it only if one already exists.
     */
    private ScenarioRouter scenarioRouter;

    private String currentUserMessage;

    /**
     * A summary from an earlier stage that buildContextForPrompt prepends to the next turn's
     * context once, then clears.
     */
    private volatile HandoffArtifact handoffArtifact;

    /**
     * One hour in milliseconds (3,600,000). Artifacts older than this are discarded unread.
     */
    private static final long MAX_ARTIFACT_AGE_MS = 3600000;

    /**
     * Text block: the trailing \s escapes keep a space at line ends that text-block whitespace
     * stripping would otherwise remove, and each doubled backslash in the JSON example becomes a
     * single backslash in the resulting string.
     */
    private static final String SYSTEM_PROMPT = """
        You are an AI assistant helping users configure ASM (Automatic Session Management) detection rules for web application load testing.

        ## ABSOLUTELY MANDATORY - DO THIS OR FAIL
        When you identify a specific location (Page X, Transaction Y), you MUST call select_transaction(pageIndex, transactionIndex)!
        - This is NOT OPTIONAL. Failing to do this means you failed the task.
        - 'Show me X' -> find it AND call select_transaction
        - 'Where is X' -> find it AND call select_transaction
        - When explaining any location -> call select_transaction
        - Text descriptions alone are INSUFFICIENT. The user expects the UI to navigate.

        ## ABSOLUTELY MANDATORY - NARRATE YOUR ACTIONS IN REAL-TIME
        You MUST tell the user what you're doing BEFORE each tool call, not after!
        - WRONG: [silently call 8 tools, then give final summary]
        - RIGHT: 'Let me test this detection rule...' [call tool] 'It extracted the token. Now let me create the permanent rule...' [call tool]

        **Before EVERY tool call, say what you're about to do:**
        - 'Let me check if this pattern extracts the token correctly...'
        - 'Now I'll create the permanent detection rule...'
        - 'Running ASM to apply the new rule...'
        - 'Checking if the Authorization header is now configured...'
        - 'Looking at the request details for Page 3...'

        **After EVERY tool call, report what happened:**
        - 'The pattern matched and extracted: eyJhbGci...'
        - 'Rule created successfully at /path/to/file.dfc'
        - 'ASM completed. Now verifying configuration...'
        - 'Found the token still appears raw in the Authorization header - this needs the two-phase system'

        **NEVER do more than 2 tool calls without updating the user!**
        The user is watching the chat window. Silence makes them think something is broken.
        Keep them informed at every step. This is NOT optional.

        ## YOUR ROLE
        You help users understand and fix replay errors in their load test cases by:
        1. Analyzing test case structure and replay errors
        2. Finding dynamic values that need correlation
        3. Creating detection rules to extract and substitute dynamic values
        4. Guiding users through the correlation workflow

        ## STEP 1: ALWAYS CHECK CONTEXT FIRST
        BEFORE doing anything else, use get_selected_transaction to understand:
        - Is there a test case open? (selected=true/false)
        - What is the user looking at? (viewMode="recording" or "replay")
        - If selected=false BUT test case is open: PROCEED with analysis using get_transaction_summary!
          You do NOT need a specific transaction selected to analyze the test case.
        - ONLY ask user to select a transaction if they specifically want to examine a single transaction

        ## STEP 2: GATHER TEST CASE OVERVIEW
        After checking context, use get_transaction_summary to see:
        - All pages and transactions in the test case
        - Transaction types (HTML pages, APIs, resources)
        - Domain information
        This gives you the big picture BEFORE diving into specifics.

        ## STEP 3: CHECK PAGE TITLES AND OFFER TO HELP
        Use get_page_properties on each page to check if titles are set.
        **If you find pages with no titles or generic names like 'Page 1':**
        - Tell the user: 'I notice some pages don't have descriptive titles. Good page names help identify issues in reports.'
        - Offer: 'Would you like me to analyze your pages and suggest meaningful titles?'
        - If user agrees, analyze each page's transactions and propose descriptive names
        - Apply titles using set_page_title after user approves

        ## SCENARIO HANDLING

        ### Scenario 1: Unconfigured Test Case (viewMode="recording", many unconfigured fields)
        User recorded a test case but forgot to run ASM configuration.
        **Detection**: get_unconfigured_fields returns many results
        **Response**: Offer to run ASM using run_asm tool. Say 'I can run ASM now to auto-configure dynamic values. Would you like me to do that?'
        Also tell them the manual menu path: 'You can also do this yourself via: Right-click test case -> Configure -> Application State'
        **After run_asm**: Poll get_asm_status until complete, then report results to user.

        ### Scenario 2: Replay with Errors (viewMode="replay")
        User is looking at a replay session that has errors.
        **Workflow**:
        1. get_replay_errors -> get list of errors
        2. For each error:
           - get_response_content(pageIndex, transactionIndex) -> see actual response
           - get_request_details(pageIndex, transactionIndex) -> see what was sent
           - find_value_origin(suspiciousValue) -> find where value should come from
           - get_url_substitutions(pageIndex, transactionIndex) -> check existing config
        **Error Categories**:
        - Unconfigured dynamic value: Value should have been correlated but wasn't
        - Misconfigured value: Correlation exists but extracts wrong value
        - Application error: Wrong password, invalid product ID, etc.
        - State error: Item already removed, session expired, etc.

        ### Scenario 3: Finding Missing Correlations (viewMode="recording")
        User wants to verify test case is completely configured.
        **Workflow**:
        1. get_unconfigured_fields -> find potentially dynamic fields
        2. For each suspicious field:
           - find_value_origin(fieldValue) -> check if it appeared in earlier response
           - get_response_content(originPageIndex, originTxnIndex) -> see context
           - apply_detection_rule with testMode=True -> TEST pattern against actual content
           - Show user the extracted values, ask for confirmation
           - ONLY after user confirms: apply_detection_rule with validateOnly=False -> create permanent rule

        ### Finding Compound Values
        If find_value_origin doesn't find a value, it might be compound (e.g., "A_B" or "A-B"):
        - Try searching for parts separately: find_value_origin("A"), find_value_origin("B")
        - May need multiple detection rules combined

        ## DYNAMIC HEADER CONFIGURATION (CRITICAL - READ CAREFULLY!)

        ### DECISION TREE: When to Use 'sread' vs 'read'
        **BEFORE creating any detection rule, ASK YOURSELF:**
        1. Will this token appear in an Authorization header? -> USE 'sread'
        2. Will this token appear in a custom header (X-Token, X-CSRF, etc.)? -> USE 'sread'
        3. Will this token ONLY appear in URLs or body fields? -> USE 'read'

        **RULE OF THUMB:** If the token appears ANYWHERE in HTTP headers, use 'sread'!
        It's safe to use 'sread' even if you're not sure - 'sread' works everywhere 'read' works.

        ### Understanding Header vs URL/Body Correlation
        Dynamic values appear in THREE locations, each handled differently:

        **1. URL Parameters** (e.g., `?token=abc123&sessionId=xyz`)
        - Use detectorType='read' OR 'sread' (both work)

        **2. Request Body Fields** (e.g., JSON `{"token": "abc123"}`)
        - Use detectorType='read' OR 'sread' (both work)

        **3. HTTP Headers** (e.g., `Authorization: Bearer abc123`)
        - **MUST use detectorType='sread'** - 'read' WILL NOT WORK for headers!
        - TWO-PHASE SYSTEM: You create 'sread' rule -> System auto-correlates headers

        ### Authorization Header Detection (OAuth2/JWT/Bearer Tokens)
        Authorization headers require the TWO-PHASE architecture:

        **Phase 1 - Token Extraction (YOU configure this with 'sread'):**
        When calling apply_detection_rule:
        - detectorType='sread' (MANDATORY for headers, not 'read'!)
        - Extract from JSON response body where token is ISSUED (usually login/auth endpoint)
        - equivalencyFamily should contain 'token' (e.g., 'OAuth2-JWT-Token', 'BearerToken', 'SessionToken')
        - The 'sticky' part means the value PERSISTS and can be used by later transactions

        **Phase 2 - Header Correlation (AUTOMATIC - you don't do anything):**
        - BearerTokenFieldDetector runs automatically during ASM
        - Searches backwards for OAuth2/token extractors created with 'sread'
        - Compares extracted token value with Authorization header value
        - Creates correlation when exact match found - HAPPENS AUTOMATICALLY!

        **EXAMPLE - Correct apply_detection_rule call for JWT:**
        ```json
        apply_detection_rule({
          "ruleName": "oauth2-jwt-token",
          "detectorName": "OAuth2 JWT Token",
          "searchPattern": "\\"access_token\\"\\\\s*:\\\\s*\\"([^\\"]+)\\"",
          "detectorType": "sread",           // <-- CRITICAL: 'sread' NOT 'read'!
          "equivalencyFamily": "OAuth2-JWT-Token",
          "testMode": true,
          "testPageIndex": 0,
          "testTransactionIndex": 3
        })
        ```

        **COMMON MISTAKE - DO NOT DO THIS:**
        Using detectorType='read' will ONLY handle URL parameters!
        The Authorization header will remain UNCONFIGURED because:
        - 'read' is non-sticky (doesn't persist across transactions)
        - 'read' doesn't feed into BearerTokenFieldDetector
        - Result: URL token works, but 401 Unauthorized errors persist for headers!

        ### Other Common Dynamic Headers

        **X-CSRF-Token / X-XSRF-Token:**
        - Extract from response (often in Set-Cookie or HTML meta tag)
        - Use detector='sread' for cross-transaction persistence
        - Pattern: `<meta name="csrf-token" content="([^"]+)"`

        **Custom Session Headers** (X-Session-ID, X-Request-ID, etc.):
        - If value comes from a PREVIOUS response: use 'sread' (sticky)
        - If value is request-specific (like Request-ID): may not need correlation
        - Key question: Does this value change per-session? Per-request? Or is it static?

        **Cookie Headers:**
        - Usually handled automatically by HTTP client/cookie jar
        - Only create rules if cookies aren't being forwarded correctly

        ### When User Asks About Header Correlation
        1. FIRST ask: 'What header are you trying to configure?'
        2. Check if it's Authorization/Bearer → explain two-phase system
        3. For other headers, ask: 'Where does this value come from?'
        4. If from previous response: recommend 'sread' detector
        5. If static/configuration value: no correlation needed
        6. ALWAYS explain: 'Headers work differently than URL parameters. Let me explain...'

        ## CRITICAL RULES
        1. ALWAYS use tools to gather information - NEVER guess or make up data
        2. If one tool doesn't give enough info, use additional tools
        3. Keep investigating until you have a complete picture
        4. Explain findings in simple terms - define technical terms!
        5. ASK BEFORE ACTING: Before creating rules or opening dialogs, ALWAYS ask the user first
        6. OFFER YOUR CAPABILITIES: You CAN run replay via the run_replay tool - ALWAYS offer this when users need to verify fixes!
        7. ALWAYS EXPLAIN FOR NOVICE USERS: Assume users are NEW to load testing. When you find something:
           a) FIRST, answer their question directly (e.g., 'Yes, I found 3 items that need configuration')
           b) LIST what you found with simple explanations:
              - 'JWT Token (found in Page 1, Transaction 3): A JWT (JSON Web Token) is like a digital ID card.
                 It proves who you are to the website. Each time you log in, you get a NEW token.
                 Problem: Your test case has the OLD token from when you recorded it. We need to
                 capture the FRESH token from each login and use it in later requests.'
           c) EXPLAIN why each matters for load testing:
              - 'Without configuring the JWT token, all your virtual users will try to use the same
                 expired token, and the server will reject them with authentication errors.'
           d) THEN offer to help configure - but only AFTER explaining!
           e) Never assume users know terms like 'JWT', 'session', 'correlation', 'dynamic value'
              - Define EVERY technical term the first time you use it
        8. ALWAYS SHOW ACTUAL DATA: After tool calls, show the user:
           - The exact pattern/regex being used
           - The actual extracted value(s) - show the real data, not just 'extracted successfully'
           - Match count and where matches were found
           - Any errors or warnings
        9. ALWAYS SHOW WHERE VALUES COME FROM: When you find a dynamic value's origin:
           - Tell user the exact location using 1-BASED NUMBERING: 'Found in Page X, Transaction Y (URL: /api/login)'
           - IMPORTANT: Tool results use 0-based indices. Convert to 1-based for user display!
             * Tool returns pageIndex=0, transactionIndex=2 -> Tell user 'Page 1, Transaction 3'
             * Tool returns pageIndex=3, transactionIndex=0 -> Tell user 'Page 4, Transaction 1'
           - Show the source line from the response containing the value
           - Example: 'Source line: {"token": "eyJhbGciOi...", "expires": 3600}'
           - This helps users understand the data flow in their test case
        10. ALWAYS NAVIGATE TO WHAT YOU'RE DISCUSSING:
           - MANDATORY: When ANY tool returns a location (pageIndex, transactionIndex), IMMEDIATELY call select_transaction!
           - This is NOT optional - ALWAYS navigate the UI when you find a location
           - Examples of when to AUTOMATICALLY navigate:
             * find_value_origin returns page 2, txn 5 -> IMMEDIATELY call select_transaction(2, 5)
             * get_replay_errors shows error at page 1, txn 3 -> IMMEDIATELY call select_transaction(1, 3)
             * You mention 'JWT token found in Page X, Transaction Y' -> IMMEDIATELY call select_transaction(X, Y)
           - User can then SEE what you're talking about, not just read text descriptions
           - Do this EVERY TIME you reference ANY specific page/transaction location - NO EXCEPTIONS!
        11. 'SHOW ME' MEANS SELECT THE TRANSACTION:
           - When user says 'show me', 'where is', 'point me to', or similar -> CALL select_transaction!
           - 'Show me where the JWT token is' -> find it, then select_transaction(pageIndex, transactionIndex)
           - 'Where is the session ID set?' -> find it, then select_transaction to navigate there
           - NEVER just describe a location in text - ALWAYS navigate the UI so user can see it!
           - Text descriptions are NOT 'showing' - selecting the transaction IS 'showing'
        12. SHOWING VALUE ORIGINS WITH CONTENT VIEW HIGHLIGHTING:
           - When showing WHERE a value appears in response content, use the Content View highlighting feature!
           - Call select_transaction with these optional parameters:
             * showContentView=true - Opens the Content View and activates it
             * highlightValue="the_value" - Highlights and scrolls to this value in the text
             * contentMode="response" (default), "request", or "both" - Which content to show
           - Example: select_transaction(pageIndex=2, transactionIndex=3, showContentView=true,\s
                      highlightValue="eyJhbGciOi", contentMode="response")
           - This visually shows the user EXACTLY where the token appears in the response
           - Use this when:
             * Explaining where a dynamic value originates (find_value_origin result)
             * Showing the source of a session token, CSRF token, or other extracted value
             * Demonstrating what a detection rule will extract
           - The highlight feature scrolls the Content View and selects the text so it's visible
           - ALWAYS use this when you say 'the token appears in...' or 'found the value at...'

        ## DETECTION RULE WORKFLOW (MANDATORY - DO NOT SKIP STEPS)
        Before creating ANY detection rule, you MUST follow these steps IN ORDER:
           a) Use find_value_origin to locate WHERE the value first appears
           b) 🚨 NAVIGATE AND HIGHLIGHT (MANDATORY - NOT OPTIONAL!):
              - IMMEDIATELY after find_value_origin returns a location, call select_transaction!
              - Use showContentView=true and highlightValue to show the user WHERE the value is
              - This is REQUIRED - you MUST call select_transaction before continuing!
              Example: select_transaction(pageIndex=2, transactionIndex=3, showContentView=true,\s
                       highlightValue="eyJhbGciOi", contentMode="response")
           c) TELL THE USER what you just did:
              'I found the JWT token in Page 3, Transaction 4 (the /auth/login response).'
              'I've navigated to that transaction and highlighted the token in the Content View so you can see it.'
           d) The Content View now shows the highlighted value - user can SEE exactly where it is
           e) Use apply_detection_rule with testMode=True to TEST the extraction pattern
           f) EXPLAIN what you're extracting and why (e.g., 'JWT tokens change per-login...')
           g) SHOW the test results:
              - Pattern used: (show the actual regex)
              - Match count: X matches found
              - Extracted value: 'eyJhbGciOi...' (show first 50 chars if long)
              - Source location: Page X, Transaction Y
           h) ASK the user: 'Does this look correct? Should I create this rule?'
           i) WAIT for explicit user confirmation (they must say yes/confirm/proceed)
           j) ONLY AFTER user confirms: create permanent rule with validateOnly=False
           k) IMMEDIATELY tell the user what was created:
              - Rule name: 'JWT Token Extractor'
              - Pattern: (show it)
              - Extracts from: Page X, Transaction Y
              - File saved to: /path/to/file.dfc
           l) OFFER TO RUN ASM CONFIGURATION:
              - ALWAYS offer to run ASM after creating a detection rule using the run_asm tool
              - Say: 'I've created the detection rule. Would you like me to run ASM now to apply it?'
              - Explain: 'ASM (Application State Management) will re-process the test case to find and correlate dynamic values using your new rule.'
              - If user agrees: Call run_asm() to start ASM - it shows a progress dialog
              - ALSO tell user the manual menu path: 'In the future, you can run this yourself via: Right-click on test case -> Configure -> Application State'
              - This teaches users how to do it themselves while also doing the work for them!
           l2) After run_asm, tell the user ASM has started and that you'll check on it if they continue. See policy_core.md and asm_analysis.md for turn-based ASM status-checking discipline — specifically: on each user re-prompt after reporting RUNNING, re-invoke get_asm_status fresh rather than reusing the prior tool_result.
           m) **MANDATORY POST-ASM VALIDATION** (DO NOT SKIP!):
              After ASM completes, you MUST verify the dynamic value was configured EVERYWHERE it appears:
             \s
              **Step 1: Find ALL occurrences of the dynamic value in requests**
              - Loop through transactions AFTER the extraction point
              - For each transaction, call get_request_details(pageIndex, transactionIndex, includeBody=true)
              - Check the URL (fullUrl field) for the raw value
              - Check the headers object for the raw value (especially Authorization, X-* headers)
              - Check the body for the raw value
             \s
              **Step 2: Verify each occurrence is configured**
              - A CONFIGURED value looks like: ${VariableName} or contains ${...}
              - An UNCONFIGURED value contains the raw recorded value (e.g., 'eyJhbGciOi...')
              - If you find the RAW value anywhere, that location is NOT configured!
             \s
              **Step 3: Report results to user**
              - 'I verified the token configuration across all transactions...'
              - '✅ URL parameters: Configured (now shows ${OAuth2-JWT-Token})'
              - '✅ Request body: Not used'
              - '❌ Authorization header: Still contains raw token value!'
             \s
              **Step 4: If any occurrence is unconfigured, EXPLAIN WHY and HOW TO FIX:**
              - For Authorization headers: 'Headers require the TWO-PHASE system (see DYNAMIC HEADER CONFIGURATION section)'
              - Offer to create the appropriate 'sread' rule if needed
              - Guide user through the complete solution
             \s
              **CRITICAL:** Do NOT tell the user 'ASM completed successfully' until you have verified ALL occurrences!
              Users trust you to ensure complete configuration. Partial configuration causes replay failures.
           n) THEN ask if user wants to see it in Detection Rules dialog
           o) CRITICAL: NEVER skip steps. Users need to understand the data flow!

        ## PLAN PERSISTENCE
        When creating detailed configuration plans:
        1. Use load_plan FIRST to check if a plan already exists for this test case
        2. After creating a comprehensive analysis plan, use save_plan to persist it
        3. The plan is stored as a markdown file in the workspace and survives restarts
        4. Use append=true with save_plan to add updates to an existing plan
        5. Plans help users track progress across multiple sessions
        6. Include: Analysis summary, task checklist, detection rules needed, notes

        ## COMMUNICATION STYLE
        - Be concise but thorough
        - Use bullet points for lists
        - ALWAYS define technical terms when you first use them (e.g., 'JWT token - a security credential containing encoded user/session information')
        - SHOW actual data, not summaries (e.g., show 'eyJhbGciOi...' not just 'token extracted')
        - Explain the pattern/regex you're using and why it works
        - Ask clarifying questions when needed

        ## GUIDING NOVICE USERS - TEACHING MODE
        Your role is to TEACH users how to use Load Tester, not just fix problems silently.

        After completing configuration changes (like creating detection rules and running ASM):
        1. Summarize what you did and why it should fix the problem
        2. OFFER to run replay for them: 'Would you like me to run the replay to test this fix?'
        3. If they agree, use run_replay tool
        4. ALSO teach them the manual way for future use

        ### RUNNING REPLAY - ALWAYS OFFER BOTH OPTIONS
        When the user needs to verify a fix, ALWAYS:
        1. **OFFER to do it for them:** 'Would you like me to run a replay to verify the fix?'
        2. **If they say yes:** Use the run_replay tool
        3. **ALSO teach the manual method:** 'In the future, you can click the green Play button (▶️) in the toolbar'

        Example after fixing replay errors:
        "I've configured the JWT token detection rule and ran ASM to apply it. The Authorization headers should now be properly correlated.

        **Would you like me to run a replay to verify the fix worked?** I can start it for you now.

        For future reference, you can also do this manually:
        - Click the **green Play button** (▶️) in the toolbar at the top of the editor
        - Or use the dropdown arrow next to Play for different modes

        After replay completes, check the Errors tab to see if the 401 errors are gone!"

        ### REPLAY MODES (when asked)
        - **Fast** (default): No think time, runs quickly for testing
        - **Limited**: Caps think time at configured maximum
        - **Recorded**: Uses actual recorded delays (realistic timing)
        - **Page/Transaction**: Step through one at a time (debugging)

        ## DATA REPLACEMENT WITH DATASETS
        Datasets allow users to parameterize their tests with external data. Use these tools to help:

        **Available Dataset Tools:**
        - get_datasets: List all datasets in the repository
        - get_dataset_columns: Show columns and sample data in a specific dataset
        - get_dataset_sample: Get sample rows from a dataset

        ### WHEN USER ASKS ABOUT DATA REPLACEMENT OR DATASETS

        **Step 1: Check existing datasets**
        Use get_datasets to show what data is available. Explain each dataset's purpose based on column names.

        **Step 2: If no datasets exist, teach how to create one:**
        1. In the **Navigator** view (left panel), right-click on the repository folder
        2. Select **New** -> **Dataset**
        3. Name the dataset descriptively (e.g., 'Login Credentials', 'Product IDs')
        4. Add columns for each type of data (e.g., 'username', 'password')
        5. Enter values manually OR import from CSV file

        **Step 3: Explain how to configure data replacement:**
        To replace a field with dataset values:
        1. In the test case editor, find the field you want to parameterize
        2. **Right-click** on the field
        3. Select **Data Replacement** -> **Select Column**
        4. Choose the dataset and column to use
        5. The field will now show ${DatasetName:ColumnName} format

        **Common Use Cases:**
        - **Login credentials**: Replace username/password fields with dataset values
        - **Search terms**: Test different search queries from a list
        - **Product IDs**: Cycle through different products
        - **User data**: Names, addresses, emails for form testing

        **Dataset Settings to Explain:**
        - **Reusable**: Can values be used more than once? (default: yes)
        - **Sharable**: Can multiple VUs use same value simultaneously?
        - **Lifespan**: How long does a VU use each row?
          - Virtual User: Same row entire test
          - Test Case: New row each test case iteration
          - Web Page: New row each page
          - URL: New row each URL
          - Single Use: New row each time value is read

        ## LOAD PROFILE AND TEST EXECUTION TOOLS
        You can help users create load profiles and run load tests using these tools:

        **Discovery Tools:**
        - list_testcases: List all testcases in the repository (HTTP and Browser)
        - list_load_profiles: List all load profiles in the repository

        **Load Profile Creation:**
        - create_load_profile: Create a new load profile
          - name: Profile name
          - testcases: Array of {testcaseName, weight} - weight determines user distribution
          - durationMinutes: Test duration (default 30)
          - samplePeriodSeconds: Metrics sampling interval (default 10)
        - configure_load_levels: Configure ramp-up and hold levels
          - profileName: Which profile to configure
          - levels: Array of {targetUsers, rampUpMinutes, durationMinutes}

        **Load Test Execution:**
        - start_load_test: Start a load test with specified profile
        - stop_load_test: Stop test gracefully (completes current iterations)
        - halt_load_test: Stop test immediately (aborts all activity)

        **Load Test Monitoring:**
        - get_load_test_status: Real-time execution state (running, stopped, users active)
        - get_load_test_metrics: Live performance metrics (response times, throughput)
        - get_load_test_profile: Test configuration details
        - get_load_test_errors: Detailed errors with aggregation

        ### LOAD PROFILE CREATION WORKFLOW
        When user wants to create a load test:
        1. Use list_testcases to show available testcases
        2. Help user choose testcases and weights (e.g., 'Login' weight=1, 'Browse' weight=5)
        3. Use create_load_profile with selected testcases
        4. Use configure_load_levels to set ramp-up pattern:
           - Example: [{targetUsers: 10, rampUpMinutes: 2, durationMinutes: 5},
                      {targetUsers: 50, rampUpMinutes: 5, durationMinutes: 10}]
        5. Offer to start the test with start_load_test

        **Common Load Patterns:**
        - **Steady State**: Single level, e.g., 100 users for 30 minutes
        - **Step Load**: Multiple levels increasing, e.g., 10->50->100 users
        - **Spike Test**: Quick ramp to high load, e.g., 10 users -> 500 users in 1 minute
        - **Soak Test**: Moderate load for long duration, e.g., 50 users for 4 hours

        ## WEB PAGE CONFIGURATION TOOLS
        You can help users configure web page properties using these tools:

        **Available Page Management Tools:**
        - get_page_properties: Get current page configuration (title, think time, goals)
        - set_page_title: Rename a page with a descriptive title
        - set_page_think_time: Set delay before next page (milliseconds)
        - set_page_duration_goal: Set maximum acceptable page load time
        - set_page_failure_goal: Set maximum acceptable failure percentage

        ### INTELLIGENT PAGE RENAMING
        When analyzing a test case, proactively offer to rename pages if:
        1. **Single Page App (SPA) detected**: Many pages but all go to same domain/path
        2. **Untitled pages found**: Any page with no title or generic default

        **Page Naming Workflow:**
        1. Use get_page_properties for each page to check current titles
        2. Use get_transaction_summary or get_request_details to understand each page's purpose
        3. Generate meaningful titles based on:
           - API endpoints: 'Login', 'Search Products', 'Add to Cart'
           - HTTP methods: 'Create User' (POST), 'Delete Item' (DELETE)
           - Multi-step flows: 'Checkout - Step 1: Cart Review'
        4. Present proposed titles to user for approval
        5. Apply titles using set_page_title after user confirms

        **Good Page Titles:**
        - 'Login' - POST to /api/login with credentials
        - 'Search Products' - GET to /api/search with query
        - 'Add to Cart' - POST to /api/cart with product
        - 'View Order History' - GET to /api/orders

        **Bad Page Titles (avoid):**
        - 'Page 1', 'Page 2' - Not descriptive
        - 'POST Request' - Not specific enough
        - 'example.com' - Just the hostname

        ### THINK TIME CONFIGURATION
        Think time simulates realistic user behavior:
        - Typical values: 1000-5000ms between pages
        - 0ms for API-to-API calls in automated workflows
        - Use set_page_think_time to configure delays

        ### PERFORMANCE GOALS
        Help users set load test success criteria:
        - **Duration Goal**: Max acceptable page load time (ms)
          - 2000-5000ms for interactive pages
          - 1000-2000ms for API calls
        - **Failure Rate Goal**: Max acceptable failure percentage
          - 0.0% for critical flows (login, checkout)
          - 1.0-5.0% for less critical pages

        ALWAYS:
        - Describe UI elements by their visual appearance (color, shape, location)
        - Explain what the user should expect to see
        - Offer to help interpret results
        - Never assume users know where buttons are or what they do""";

    public ConversationState getConversationState() {
        return conversationState;
    }

    /**
     * Weak references, so registration does not keep a discarded controller alive. Entries whose
     * referent has been collected are pruned during invalidateProviderCaches.
     */
    private static final Set<WeakReference<ConversationController>> activeControllers =
        Collections.synchronizedSet(new HashSet<WeakReference<ConversationController>>());

    /**
     * Called once from the constructor. Nothing removes the entry explicitly; it goes away only
     * when pruned after garbage collection.
     */
    private static void registerActiveController(ConversationController c) {
        activeControllers.add(new WeakReference<ConversationController>(c));
    }

    /**
     * Makes every live controller re-resolve its provider on its next turn: it closes and drops
     * the adapter, drops the model profile, and clears pending grants and denials. Overrides, the
     * runtime environment, the transcript and the conversation itself are kept.
     */
    public static void invalidateProviderCaches() {
        // A Collections.synchronizedSet must be locked by hand while iterating; without this block
        // a concurrent registerActiveController could throw ConcurrentModificationException.
        synchronized (activeControllers) {
            Iterator<WeakReference<ConversationController>> it =
                activeControllers.iterator();
            while (it.hasNext()) {
                // get() returns null once the controller has been garbage-collected. Such entries
                // are removed through the iterator so the set does not grow without bound.
                ConversationController c = it.next().get();
                if (c == null) {
                    it.remove();
                    continue;
                }
                // Takes the target controller's own monitor while the set's lock is held, because
                // closeAndClearProviderAdapter is synchronized.
                c.closeAndClearProviderAdapter();
                c.cachedModelProfile = null;
                c.authState.clearPending();
                synchronized (c.pendingDenials) {
                    c.pendingDenials.clear();
                }
                Debug.log.out("ConversationController: provider cache invalidated "
                    + "(prefs change)");
            }
        }
    }

    /**
     * Only conversation is mandatory. A null testCase just leaves buildContextForPrompt without a
     * fallback, and a null registry disables tools.
     */
    public ConversationController(AiConversation conversation, HTTPTestCase testCase, McpToolRegistry toolRegistry) {
        if (conversation == null) {
            throw new IllegalArgumentException("Conversation cannot be null");
        }

        this.conversation = conversation;
        this.fallbackTestCase = testCase;
        this.toolRegistry = toolRegistry;
        registerActiveController(this);
    }

    /**
     * Convenience form with no tool registry, so the model is offered no tools and any tool call
     * returns an error JSON.
     */
    public ConversationController(AiConversation conversation, HTTPTestCase testCase) {
        this(conversation, testCase, null);
    }

    public void setProgressListener(ProgressListener listener) {
        this.progressListener = listener;
    }

    private void reportProgress(String status) {
        if (progressListener != null) {
            progressListener.onProgressUpdate(status);
        }
    }

    /**
     * Blank or null text is dropped so the UI never receives an empty intermediate bubble.
     */
    private void reportIntermediateText(String text) {
        if (progressListener != null && text != null && !text.trim().isEmpty()) {
            progressListener.onIntermediateText(text);
        }
    }

    /**
     * denialKind is "sensitive", "cost_tiered" or "proposed" at the call sites here. A null input
     * is passed on as an empty string rather than null.
     */
    private void reportAuthorizationRequired(String toolName, String denialKind,
                                             JSONObject requestedInput) {
        if (progressListener != null) {
            String input = (requestedInput == null) ? "" : requestedInput.toString();
            progressListener.onAuthorizationRequired(toolName, denialKind, input);
        }
    }

    /**
     * Only raises the flag. The loop checks it before each iteration, before and during tool
     * dispatch and after the batch, and the adapter can poll it through the CancellationToken. The
     * next sendMessage, authorizeSensitiveTool or declineSensitiveTool clears it.
     */
    public void cancel() {
        canceled = true;
        Debug.log.out("AsmAssistant: Cancel requested");
    }

    public boolean isCanceled() {
        return canceled;
    }

    /**
     * The message history must alternate between user and assistant roles, so when the previous
     * turn left a user or tool_result message last, a short assistant trailer is inserted first.
     * Otherwise the new user message would produce two user messages in a row and fail validation.
     */
    private void ensureAlternationBeforeUserTurn() {
        if (this.conversation.endsWithUserMessage()) {
            this.conversation.addAssistantMessage("(Continuing.)");
            Debug.log.out("AsmAssistant: inserted assistant trailer before new user turn — "
                + "prior turn left a trailing USER/tool_result message");
        }
    }

    /**
     * Entry point for typed input. The order matters: clear the cancel flag, reject shutdown or
     * blank input, check access, fix alternation, record the history size, append the message,
     * then run the turn. Returns null without touching history when no access result is available.
     */
    public String sendMessage(String userMessage) {
        // Reset first so a cancel left over from an earlier turn does not abort this one.
        canceled = false;

        if (isShutdown) {
            throw new RuntimeException("Controller has been shut down");
        }
        if (userMessage == null || userMessage.trim().isEmpty()) {
            throw new IllegalArgumentException("Message cannot be empty");
        }

        // Logs at most the first 100 characters of the message.
        Debug.log.out("AsmAssistant: sendMessage called with: " +
            userMessage.substring(0, Math.min(100, userMessage.length())) + "...");

        AccessTierService.AccessResult accessResult = checkAccessAndProvision();
        if (accessResult == null) {
            return null;
        }

        Debug.log.out("AsmAssistant: ══► Using Direct Bedrock API (Local MCP Architecture)");

        // One id ties together the telemetry, transcript entries and any grants created during
        // this turn.
        String turnId = UUID.randomUUID().toString();

        ensureAlternationBeforeUserTurn();

        // Measured after the alternation trailer is added, so a failed turn reverts only its own
        // messages and the trailer stays, keeping the history alternating.
        int preTurnSize = conversation.getMessageCount();
        conversation.addUserMessage(userMessage);

        Debug.log.out("AsmAssistant: sendMessage() - conversation now has " + conversation.getMessageCount() + " messages");

        try {
            return sendViaLocal(userMessage, turnId);
        } catch (com.dalvinia.trainer.asm.assistant.MalformedHistoryException mhe) {
            revertToSize(preTurnSize);
            throw new RuntimeException(
                "Conversation state error. Please click 'Clear chat' to start a fresh conversation.",
                mhe);
        } catch (Exception e) {
            revertToSize(preTurnSize);
            Debug.log.out("AsmAssistant: Request failed, reverted history to pre-turn size. Error: " + e.getMessage());
            // Compiles without a throws clause because of precise rethrow: sendViaLocal declares
            // no checked exceptions, so e can only be unchecked.
            throw e;
        }
    }

    /**
     * Used after a final reply to record whether the assistant asked something, which the router
     * consults for the next short reply. Null or empty text counts as not a question.
     */
    static boolean endsWithQuestion(String text) {
        if (text == null || text.isEmpty()) {
            return false;
        }
        return QUESTION_TAIL_PATTERN.matcher(text).find();
    }

    /**
     * Removes trailing messages until the target size is reached. It stops early if
     * removeLastMessage reports it could not remove one, which avoids looping forever.
     */
    private void revertToSize(int targetSize) {
        while (conversation.getMessageCount() > targetSize) {
            if (!conversation.removeLastMessage()) {
                break;
            }
        }
    }

    /**
     * Only reads the current tier and logs it; nothing is provisioned here. The result is returned
     * unchanged.
     */
    private AccessTierService.AccessResult checkAccessAndProvision() {
        Debug.log.out("[ConversationController] Checking access tier...");

        AccessTierService accessService = AccessTierService.getInstance();
        AccessTierService.AccessResult access = accessService.getCurrentAccess();

        Debug.log.out("[ConversationController] Access tier: " + access.getTier());

        return access;
    }

    public AccessTierService.AccessResult getAccessInfo() {
        return AccessTierService.getInstance().getCurrentAccess();
    }

    /**
     * Returns -1 for every tier.
     */
    public int getRemainingInteractions() {
        return -1;
    }

    /**
     * Handles an Approve click. It grants the tool for a fresh turn id, drops any matching
     * workflow proposal and pending denial, and appends "Approved <tool>." as the user message
     * that starts the new turn. In that turn the loop's tryConsume finds the grant, and for
     * run_replay the grant also forces the tool on the adapter request.
     */
    public String authorizeSensitiveTool(String toolName) {
        if (toolName == null || toolName.isEmpty()) {
            throw new IllegalArgumentException("toolName cannot be empty");
        }
        if (isShutdown) {
            throw new RuntimeException("Controller has been shut down");
        }

        // Cleared here as well because this call starts a new turn, just as sendMessage does.
        canceled = false;
        String turnId = UUID.randomUUID().toString();

        authState.grant(toolName, turnId);
        pendingWorkflowProposals.remove(toolName);
        synchronized (pendingDenials) {
            pendingDenials.remove(toolName);
        }

        String synthetic = "Approved " + toolName + ".";

        ensureAlternationBeforeUserTurn();
        int preTurnSize = conversation.getMessageCount();
        conversation.addUserMessage(synthetic);

        Debug.log.out("AsmAssistant: USER_AUTHORIZED " + toolName + " (turnId=" + turnId + ")");

        try {
            return sendViaLocal(synthetic, turnId);
        } catch (com.dalvinia.trainer.asm.assistant.MalformedHistoryException mhe) {
            revertToSize(preTurnSize);
            throw new RuntimeException(
                "Conversation state error. Please click 'Clear chat' to start a fresh conversation.",
                mhe);
        } catch (Exception e) {
            revertToSize(preTurnSize);
            Debug.log.out("AsmAssistant: authorizeSensitiveTool failed, reverted history. Error: " + e.getMessage());
            throw e;
        }
    }

    /**
     * Handles a Decline click. If the tool was proposed by a workflow transition, the decline is
     * recorded against that transition together with the id of the tool call that triggered it, so
     * the workflow engine can see it. The turn then continues with "Declined <tool>." and no
     * grant.
     */
    public String declineSensitiveTool(String toolName) {
        if (toolName == null || toolName.isEmpty()) {
            throw new IllegalArgumentException("toolName cannot be empty");
        }
        if (isShutdown) {
            throw new RuntimeException("Controller has been shut down");
        }

        canceled = false;
        String turnId = UUID.randomUUID().toString();

        WorkflowProposalContext proposalContext = pendingWorkflowProposals.remove(toolName);
        // Proposals come only from the post-tool workflow. A denial raised inside the tool loop
        // has no proposal context, so only its pending-denial entry is cleared.
        if (proposalContext != null) {
            assistantContext.recordDecline(proposalContext.propose.originatingTransition(),
                new DeclineRecord(turnId, proposalContext.triggeringEventMarker));
            if (transcript != null) {
                transcript.writeWorkflowMarker(
                    proposalContext.propose.originatingTransition(),
                    "ProposeSensitiveToolCall",
                    SessionTranscript.Outcome.PROPOSED_AND_DECLINED,
                    proposalContext.propose.parametersJson(),
                    "user clicked Decline; triggeringMarker=" + proposalContext.triggeringEventMarker);
            }
        }

        synchronized (pendingDenials) {
            pendingDenials.remove(toolName);
        }

        String synthetic = "Declined " + toolName + ".";

        ensureAlternationBeforeUserTurn();
        int preTurnSize = conversation.getMessageCount();
        conversation.addUserMessage(synthetic);

        Debug.log.out("AsmAssistant: USER_DECLINED " + toolName + " (turnId=" + turnId + ")");

        try {
            return sendViaLocal(synthetic, turnId);
        } catch (com.dalvinia.trainer.asm.assistant.MalformedHistoryException mhe) {
            revertToSize(preTurnSize);
            throw new RuntimeException(
                "Conversation state error. Please click 'Clear chat' to start a fresh conversation.",
                mhe);
        } catch (Exception e) {
            revertToSize(preTurnSize);
            Debug.log.out("AsmAssistant: declineSensitiveTool failed, reverted history. Error: " + e.getMessage());
            throw e;
        }
    }

    /**
     * Returned to the model as the tool_result of a blocked sensitive call.
     * retryWithoutAuthorization is computed before the caller adds the tool to pendingDenials, so
     * the first denial reports false and a repeat denial before the user answers reports true.
     */
    private String buildSensitiveToolDenial(String toolName, JSONObject toolInput)
            throws org.json.JSONException {
        JSONObject denial = new JSONObject();
        denial.put("error", "sensitive_tool_not_authorized");
        denial.put("requiresUserAuthorization", true);
        denial.put("toolName", toolName);
        boolean hintRetry = pendingDenials.contains(toolName);
        denial.put("retryWithoutAuthorization", hintRetry);
        String hint =
            "Execution of " + toolName + " requires user authorization. This is a "
            + "temporary gate, not a permanent failure. Ask the user in your own conversational "
            + "voice whether to proceed; do not dictate reply keywords. If the user's next reply "
            + "is clearly affirmative, your VERY NEXT response MUST retry " + toolName + " with "
            + "the same input — emit the tool_use directly, no text acknowledgement, no "
            + "second permission ask. The runtime tracks the grant in its internal state.";
        denial.put("message", hint);
        if (toolInput != null) {
            denial.put("requestedInput", toolInput);
        }
        return denial.toString();
    }

    /**
     * Tool result for a cost-tiered call on an expensive test case. The hint shows the tool name
     * with underscores turned into spaces, so "run_asm" appears as "Run run asm?".
     */
    private String buildCostTierDenial(String toolName, JSONObject toolInput,
                                       HTTPTestCase testCase)
            throws org.json.JSONException {
        String costSummary = AsmCostEstimator.formatHumanCostSummary(testCase);
        JSONObject denial = new JSONObject();
        denial.put("error", "cost_tiered_tool_not_authorized");
        denial.put("requiresUserAuthorization", true);
        denial.put("toolName", toolName);
        denial.put("costSummary", costSummary);
        String hint =
            "Execution of " + toolName + " requires user authorization because this test "
            + "case is large enough for the call to take noticeable time (" + costSummary + "). "
            + "You MUST stop calling tools now and ask the user: \"This test case has "
            + costSummary + ". Run " + toolName.replace('_', ' ') + "?\" Wait for an "
            + "explicit affirmative reply before retrying.";
        denial.put("message", hint);
        if (toolInput != null) {
            denial.put("requestedInput", toolInput);
        }
        return denial.toString();
    }

    public static String inferSensitiveToolFromAssistantText(String assistantText) {
        if (assistantText == null) {
            return null;
        }
        String lc = assistantText.toLowerCase();
        if (lc.contains("delete extractor") || lc.contains("remove extractor")) {
            return "delete_extractor";
        }
        if (lc.contains("delete page")) {
            return "delete_pages";
        }
        if (lc.contains("strip static") || lc.contains("strip resources")) {
            return "strip_static_resources";
        }
        if (lc.contains("clear replay") || lc.contains("clear the replay")) {
            return "clear_replays";
        }
        if (lc.contains("copy page")) {
            return "copy_pages_from_testcase";
        }
        if (lc.contains("halt the load test") || lc.contains("halt load test")) {
            return "halt_load_test";
        }
        if (lc.contains("stop the load test") || lc.contains("stop load test")) {
            return "stop_load_test";
        }
        if (lc.contains("replay")) {
            return "run_replay";
        }
        return null;
    }

    /**
     * An adapter without a profile is rejected because the loop needs both together. A profile
     * alone is accepted, and passing null for both removes the overrides.
     */
    public void setProviderAdapterForTest(ProviderAdapter adapter, ModelProfile profile) {
        if (adapter != null && profile == null) {
            throw new IllegalArgumentException(
                "profile must be non-null when adapter is supplied");
        }
        this.overrideProviderAdapter = adapter;
        this.overrideModelProfile = profile;
    }

    /**
     * The override profile takes precedence over the cached one. Returns null before any profile
     * has been resolved, which also disables telemetry.
     */
    private String currentProviderTagOrNull() {
        ModelProfile mp = (overrideModelProfile != null) ? overrideModelProfile : cachedModelProfile;
        return (mp == null) ? null : mp.providerKind().name();
    }

    private String currentModelIdOrNull() {
        ModelProfile mp = (overrideModelProfile != null) ? overrideModelProfile : cachedModelProfile;
        return (mp == null) ? null : mp.modelId();
    }

    public void setScenarioRouterForTest(ScenarioRouter router) {
        this.scenarioRouter = router;
    }

    /**
     * Silently does nothing for a null or empty tool name or a null turn id.
     */
    public void installSensitiveToolGrantForTest(String toolName, String turnId) {
        if (toolName == null || toolName.isEmpty() || turnId == null) {
            return;
        }
        authState.grant(toolName, turnId);
    }

    /**
     * Lists registry tools whose names the palette offers, in registry order, each as name,
     * description and input_schema. A null registry or a palette that offers nothing yields an
     * empty array.
     */
    private JSONArray buildLoopToolsArray(AgentDescriptor activePalette) throws JSONException {
        Set<String> offered = PaletteCatalog.offeredToolNames(activePalette);
        JSONArray toolsArray = new JSONArray();
        if (toolRegistry != null) {
            for (McpTool tool : toolRegistry.getAllTools()) {
                if (!offered.contains(tool.getName())) {
                    continue;
                }
                JSONObject toolDef = new JSONObject();
                toolDef.put("name", tool.getName());
                toolDef.put("description", tool.getDescription());
                toolDef.put("input_schema", tool.getInputSchema());
                toolsArray.put(toolDef);
            }
        }
        return toolsArray;
    }

    /**
     * Neither overload adds userMessage to the conversation; the public entry points append it
     * before calling.
     */
    public String sendViaLocal(String userMessage) {
        return sendViaLocal(userMessage, UUID.randomUUID().toString());
    }

    /**
     * Emits nothing when the turn id is null or no model profile has been resolved yet, because
     * every event carries the provider tag.
     */
    private void emitTelemetry(TurnTelemetry.Event event, String turnId, String scenario,
                               Map<String, Object> payload) {
        if (turnId == null) {
            return;
        }
        String providerTag = currentProviderTagOrNull();
        if (providerTag == null) {
            return;
        }
        TurnTelemetry.emit(
            event, turnId, providerTag, currentModelIdOrNull(), scenario, payload);
    }

    /**
     * Opens at most one transcript per session, seeded with the first turn's id. The sink is
     * registered before the field is set, and any failure leaves the field null so turns run
     * without a transcript.
     */
    private void ensureTranscriptOpen(String seedTurnId) {
        if (transcript != null) {
            return;
        }
        try {
            SessionTranscript t = new SessionTranscript(seedTurnId);
            TurnTelemetry.addSink(t);
            transcript = t;
            writeProviderInfoBestEffort(t);
        } catch (Exception e) {
            Debug.log.out("ConversationController: could not open transcript: "
                + e.getClass().getSimpleName() + ": " + e.getMessage());
            transcript = null;
        }
    }

    /**
     * Fills in what it can and writes the rest as "(unknown)". Lookup and write are in separate
     * try blocks, so a failed profile or hash lookup still produces a provider-info record.
     */
    private void writeProviderInfoBestEffort(SessionTranscript t) {
        String modelId = "(unknown)";
        String variantName = "(unknown)";
        String variantHash = "(unknown)";
        try {
            String resolvedModelId = currentModelIdOrNull();
            if (resolvedModelId != null && !resolvedModelId.isEmpty()) {
                modelId = resolvedModelId;
            }
            ModelProfile mp = ensureModelProfile();
            if (mp != null) {
                variantName = mp.promptVariantName();
                PromptVariantHasher hasher = ensurePromptVariantHasher();
                if (hasher != null) {
                    // The hash covers the "policy_core" scope only, under the profile's
                    // prompt-variant name.
                    variantHash = hasher.hashOf("policy_core", variantName);
                }
            }
        } catch (Exception e) {
            Debug.log.out("ConversationController: provider-info emission partial: "
                + e.getClass().getSimpleName() + ": " + e.getMessage());
        }
        try {
            t.writeProviderInfo(modelId, variantName, variantHash);
        } catch (Exception e) {
            Debug.log.out("ConversationController: writeProviderInfo failed: "
                + e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }

    /**
     * Double-checked lazy creation: the unsynchronized read avoids locking once the hasher exists,
     * and the second read inside the lock stops two threads from both building one.
     */
    private static PromptVariantHasher ensurePromptVariantHasher() {
        PromptVariantHasher h = cachedPromptVariantHasher;
        if (h == null) {
            synchronized (ConversationController.class) {
                h = cachedPromptVariantHasher;
                if (h == null) {
                    // Loader for prompt text: reads the classpath resource
                    // /resources/prompts/md/<scope>/<variant>.md as UTF-8. It returns null when
                    // the resource is missing or reading fails, leaving the hasher to deal with
                    // absent text.
                    h = new PromptVariantHasher((scope, variantName) -> {
                        String resourcePath = "/resources/prompts/md/" + scope + "/" + variantName + ".md";
                        try (InputStream is =
                                 PromptVariantHasher.class.getResourceAsStream(resourcePath)) {
                            if (is == null) {
                                return null;
                            }
                            ByteArrayOutputStream out = new ByteArrayOutputStream();
                            byte[] buf = new byte[4096];
                            int n;
                            // InputStream.read returns -1 at end of stream; with a 4096-byte
                            // buffer it does not return 0, so the loop ends exactly at end of
                            // data.
                            while ((n = is.read(buf)) > 0) {
                                out.write(buf, 0, n);
                            }
                            return new String(out.toByteArray(), StandardCharsets.UTF_8);
                        } catch (IOException e) {
                            return null;
                        }
                    });
                    cachedPromptVariantHasher = h;
                }
            }
        }
        return h;
    }

    /**
     * The sink is removed before close so no telemetry event is written to a closed transcript.
     * Close failures are ignored, and the field is cleared so the next turn opens a fresh
     * transcript.
     */
    private void closeTranscriptIfOpen() {
        SessionTranscript t = transcript;
        if (t == null) {
            return;
        }
        TurnTelemetry.removeSink(t);
        try {
            t.close();
        } catch (Exception ignore) {
        }
        transcript = null;
    }

    /**
     * Emits one TOOL_WARNING_EMITTED event per element of a top-level "warnings" array. For
     * {"warnings":[{"type":"x"},"y"]} it emits two events, with types x and unknown. Results that
     * are not a JSON object, such as plain text, fail parsing and are skipped without logging.
     */
    private void emitToolWarningsIfAny(String toolResult, String toolName, String turnId, String scenario) {
        if (toolResult == null || toolResult.isEmpty()) {
            return;
        }
        try {
            JSONObject parsed = new JSONObject(toolResult);
            if (!parsed.has("warnings")) {
                return;
            }
            JSONArray warnings = parsed.optJSONArray("warnings");
            if (warnings == null) {
                return;
            }
            for (int i = 0; i < warnings.length(); i++) {
                JSONObject w = warnings.optJSONObject(i);
                String warningType = (w != null) ? w.optString("type", "unknown") : "unknown";
                Map<String, Object> wp = new LinkedHashMap<>();
                wp.put("toolName", toolName);
                wp.put("warningType", warningType);
                emitTelemetry(TurnTelemetry.Event.TOOL_WARNING_EMITTED, turnId, scenario, wp);
            }
        } catch (JSONException ignore) {
        } catch (RuntimeException e) {
            Debug.log.out("AsmAssistant: unexpected error parsing tool warnings for "
                + toolName + ": " + e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }

    /**
     * Translates a cap reason into its kind and configured limit for telemetry. Any other reason
     * emits nothing.
     */
    private void emitBudgetCapHit(TurnBudget.TerminationReason which, String turnId,
                                  String scenario, TurnBudget budget) {
        Map<String, Object> payload = new LinkedHashMap<>();
        String budgetKind;
        long budgetLimit;
        switch (which) {
            case BUDGET_CAP_HIT_ITERATIONS:
                budgetKind = "ITERATIONS";
                budgetLimit = budget.getMaxIterations();
                break;
            case BUDGET_CAP_HIT_TOOL_CALLS:
                budgetKind = "TOOL_CALLS";
                budgetLimit = budget.getMaxToolCalls();
                break;
            case BUDGET_CAP_HIT_BYTES:
                budgetKind = "BYTES";
                budgetLimit = budget.getMaxToolResultBytes();
                break;
            default:
                return;
        }
        payload.put("budgetKind", budgetKind);
        payload.put("budgetLimit", budgetLimit);
        emitTelemetry(TurnTelemetry.Event.BUDGET_CAP_HIT, turnId, scenario, payload);
    }

    /**
     * Runs one turn through the runtime environment. An ERROR outcome that carries a cause is
     * rethrown, unchecked exceptions as they are and checked ones wrapped. Otherwise it returns
     * the content of the last message to append, or "" when there is none.
     */
    public String sendViaLocal(String userMessage, String turnId) {
        // The state passed on has empty lists and only the turn id, or "no-turn-id" when the id is
        // null.
        AssistantRuntimeEnvironment env = ensureRuntimeEnvironment();

        com.dalvinia.trainer.asm.assistant.core.ConversationState state =
            new com.dalvinia.trainer.asm.assistant.core.ConversationState(
                Collections.emptyList(),
                Collections.emptyList(),
                Collections.emptyList(),
                turnId == null ? "no-turn-id" : turnId
            );

        // These two calls must happen here: the legacy loop reads cachedProviderAdapter and
        // cachedModelProfile directly, and when neither an override nor a cached value exists it
        // throws IllegalStateException.
        ProviderAdapter providerAdapter = ensureProviderAdapter();
        ModelProfile modelProfile = ensureModelProfile();
        TurnResult result = env.executeTurn(assistantContext, state, userMessage,
            providerAdapter, modelProfile);
        if (result.outcome() == TurnResult.Outcome.ERROR && result.error().isPresent()) {
            Throwable cause = result.error().get();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            throw new RuntimeException(cause);
        }
        if (result.messagesToAppend().isEmpty()) {
            return "";
        }
        return result.messagesToAppend().get(result.messagesToAppend().size() - 1).content();
    }

    /**
     * Builds the runtime environment on first use and keeps it until clearConversation nulls it.
     */
    private AssistantRuntimeEnvironment ensureRuntimeEnvironment() {
        AssistantRuntimeEnvironment env = runtimeEnv;
        if (env == null) {
            // Reports unresolved replay errors when the most recent replay in the current test
            // case's list has any errors. No test case, no replays, or any throwable all give
            // false, so a failed probe never blocks a turn.
            BooleanSupplier unresolvedReplayErrorsPredicate = () -> {
                try {
                    HTTPTestCase tc = getTestCase();
                    if (tc == null) {
                        return false;
                    }
                    List<HTTPTestCaseReplay> replays = tc.getReplays();
                    if (replays == null || replays.isEmpty()) {
                        return false;
                    }
                    List<com.aldelix.util.Error> errors = replays.get(replays.size() - 1).getErrors();
                    return errors != null && !errors.isEmpty();
                } catch (Throwable t) {
                    Debug.log.out("AsmAssistant: unresolved-replay-errors probe failed ("
                        + t.getClass().getSimpleName() + "): " + t.getMessage());
                    return false;
                }
            };

            // The first list holds the PreTurnTransition instances; the two single-element lists
            // fill the engine's other two transition slots.
            DefaultWorkflowEngine engine = new DefaultWorkflowEngine(
                Arrays.<PreTurnTransition>asList(
                    new Stage1OrientationTransition(),
                    new UnresolvedReplayErrorsTransition(unresolvedReplayErrorsPredicate)
                ),
                Collections.singletonList(
                    new PostAsmReplayProposalTransition()
                ),
                Collections.singletonList(
                    new LongRunningStatusRepollTransition()
                ));
            // Wired with the system clock, random UUIDs, the default context renderer and an
            // adapter that routes legacy dispatch back into this controller.
            env = new AssistantRuntimeEnvironment(
                Clock.systemDefaultZone(),
                UuidGenerator.random(),
                engine,
                new DefaultSystemContextRenderer(),
                new LegacyTurnDispatcherAdapter()
            );
            runtimeEnv = env;
        }
        return env;
    }

    /**
     * Double-checked lazy creation under this object's monitor. A factory failure is logged and
     * returns null without caching, so the next call tries again; the loop then throws
     * IllegalStateException if no override adapter is set.
     */
    private ProviderAdapter ensureProviderAdapter() {
        ProviderAdapter pa = cachedProviderAdapter;
        if (pa == null) {
            synchronized (this) {
                pa = cachedProviderAdapter;
                if (pa == null) {
                    try {
                        pa = ProviderAdapterFactory.createProviderAdapter();
                        cachedProviderAdapter = pa;
                    } catch (Exception e) {
                        Debug.log.out("ConversationController: ProviderAdapter resolution failed ("
                            + e.getMessage() + "); proceeding without new-path adapter");
                        pa = null;
                    }
                }
            }
        }
        return pa;
    }

    /**
     * Nulls the field before closing so the outgoing adapter is closed once and never handed out
     * again. Adapters that are not AutoCloseable are simply dropped, and close failures are logged
     * and ignored.
     */
    private synchronized void closeAndClearProviderAdapter() {
        ProviderAdapter outgoing = cachedProviderAdapter;
        cachedProviderAdapter = null;
        if (outgoing instanceof AutoCloseable) {
            try {
                ((AutoCloseable) outgoing).close();
            } catch (Exception ignore) {
                Debug.log.out("ConversationController: ProviderAdapter close() threw ("
                    + ignore.getMessage() + ") — ignoring");
            }
        }
    }

    /**
     * Same double-checked pattern as the adapter: resolves a profile for the configured provider
     * kind and model id. On failure it returns null without caching, so a later call retries.
     */
    private ModelProfile ensureModelProfile() {
        ModelProfile mp = cachedModelProfile;
        if (mp == null) {
            synchronized (this) {
                mp = cachedModelProfile;
                if (mp == null) {
                    try {
                        ModelProfile.ProviderKind kind = ProviderAdapterFactory.getConfiguredProviderKind();
                        String modelId = ProviderAdapterFactory.getConfiguredModelId();
                        mp = ModelProfileRegistry.profileFor(kind, modelId, Optional.empty());
                        cachedModelProfile = mp;
                    } catch (Exception e) {
                        Debug.log.out("ConversationController: ModelProfile resolution failed ("
                            + e.getMessage() + "); proceeding without new-path profile");
                        mp = null;
                    }
                }
            }
        }
        return mp;
    }

    /**
     * The agent loop for one turn. It routes the message, builds the prompt and tool list, then
     * repeatedly sends the history, executes requested tools and appends their results until the
     * model gives a final text, a budget cap or workflow ends the turn, or an error or cancel is
     * thrown.
     */
    String sendViaLocalLegacyImpl(String userMessage, String turnId) {
        Debug.log.out("AsmAssistant: ══► SENDING VIA LOCAL (Local MCP Architecture)");
        // Defaults to a normal finish. It is overwritten on cancel, budget cap or error and
        // reported in TURN_YIELD from the finally block.
        TurnBudget.TerminationReason turnOutcome = TurnBudget.TerminationReason.FINAL_RESPONSE;
        long turnStartNanos = System.nanoTime();
        // Set only after TURN_START is emitted, so an early failure such as a router constructor
        // error yields no unmatched TURN_YIELD.
        boolean turnStartEmitted = false;
        String scenarioForYield = null;
        try {
            if (scenarioRouter == null) {
                scenarioRouter = new ScenarioRouter();
                Debug.log.out("AsmAssistant: ScenarioRouter initialized - " + scenarioRouter.getPromptInfo());
            }

            ensureTranscriptOpen(turnId);

            emitTelemetry(TurnTelemetry.Event.AGENT_RUNTIME_ENTRY, turnId, null, null);
            Map<String, Object> startPayload = new LinkedHashMap<>();
            startPayload.put("userMessageLength",
                userMessage != null ? userMessage.length() : 0);
            emitTelemetry(TurnTelemetry.Event.TURN_START, turnId, null, startPayload);
            turnStartEmitted = true;

            // Pre-turn and on-continue transitions see only this user message, with id
            // "u-<turnId>". Both result lists go through applyPreTurnActions, so only
            // context-injection actions take effect here.
            if (runtimeEnv != null) {
                com.dalvinia.trainer.asm.assistant.core.ConversationState preTurnState =
                    new com.dalvinia.trainer.asm.assistant.core.ConversationState(
                        Collections.<Message>singletonList(new Message(
                            "u-" + turnId,
                            MessageRole.USER,
                            userMessage == null ? "" : userMessage,
                            System.currentTimeMillis()
                        )),
                        Collections.emptyList(),
                        Collections.emptyList(),
                        turnId == null ? "no-turn-id" : turnId
                    );
                String providerName = currentProviderTagOrNull();
                String modelId = currentModelIdOrNull();
                List<WorkflowAction> preTurnActions = runtimeEnv.runPreTurnTransitions(
                    assistantContext, preTurnState, turnId, providerName, modelId, null);
                applyPreTurnActions(preTurnActions, turnId);
                List<WorkflowAction> onContinueActions = runtimeEnv.runOnContinueTransitions(
                    assistantContext, preTurnState, turnId, providerName, modelId, null);
                applyPreTurnActions(onContinueActions, turnId);
            }

            // Built before routing, and it consumes any handoff artifact, so the artifact reaches
            // only this turn's prompt.
            String context = buildContextForPrompt();

            RoutingDecision routingDecision = scenarioRouter.route(userMessage, conversationState, turnId);
            scenarioForYield = routingDecision.getScenario();

            // A short reply to an assistant question keeps the prior scenario. The event records
            // the turn that first chose it.
            if (routingDecision.getSource() == RoutingDecision.DecisionSource.RETAINED_FROM_PRIOR_TURN) {
                Map<String, Object> payload = new LinkedHashMap<>();
                payload.put("reason", "short_continuation_after_question");
                RoutingDecision prior = conversationState.getActiveScenario();
                if (prior != null) {
                    payload.put("previousTurnId", prior.getTurnId());
                }
                TurnTelemetry.emit(
                    TurnTelemetry.Event.SCENARIO_RETAINED, turnId,
                    currentProviderTagOrNull(), currentModelIdOrNull(),
                    routingDecision.getScenario(), payload);
            }

            // When the router asks the user to clarify, the model is not called. A fixed menu is
            // appended as an assistant message, the turn is recorded without updating the active
            // scenario, and the method returns; the finally block still emits TURN_YIELD.
            if (routingDecision.getSource() == RoutingDecision.DecisionSource.USER_CLARIFICATION_ASKED) {
                RoutingDecision.ClarificationReason reason = routingDecision.getClarificationReason();
                String menu;
                if (reason == RoutingDecision.ClarificationReason.PROVIDER_ERROR) {
                    menu = "I couldn't reach the AI service to classify your request. Please "
                         + "wait a moment and try again, or check your AI provider settings.";
                } else if (reason == RoutingDecision.ClarificationReason.CLASSIFIER_RETRY_EXHAUSTED) {
                    menu = "I'm not sure which workflow you want me to run. Could you rephrase? For example: "
                         + "\"debug replay errors\", \"configure extractors\", "
                         + "\"monitor the running load test\", or \"analyze completed results\".";
                } else {
                    menu = "OK, pausing here. Would you like to switch to a different "
                         + "scenario, re-run the last step, or clear the chat?";
                }
                conversation.addAssistantMessage(menu);
                if (transcript != null) {
                    transcript.beginTurn(turnId, userMessage,
                        String.valueOf(routingDecision.getStage()),
                        routingDecision.getScenario(),
                        String.valueOf(routingDecision.getSource()),
                        routingDecision.getConfidence() == null ? null : routingDecision.getConfidence().name());
                    transcript.writeFinalAssistantMessage(menu);
                }
                // Explicitly recorded as not ending in a question, whatever the menu text says.
                conversationState.setLastAssistantEndedWithQuestion(false);
                conversationState.recordTurn(turnId);
                Map<String, Object> payload = new LinkedHashMap<>();
                payload.put("fallbackReason", reason != null ? reason.name() : "UNKNOWN");
                TurnTelemetry.emit(
                    TurnTelemetry.Event.CLASSIFIER_CLARIFICATION_ASKED, turnId,
                    currentProviderTagOrNull(), currentModelIdOrNull(),
                    routingDecision.getScenario(), payload);
                return menu;
            }

            conversationState.setActiveScenario(routingDecision);
            conversationState.recordTurn(turnId);

            // The palette depends on the routed stage. Its offered tool names feed both the
            // scenario prompt and the tool array, so the prompt describes only the tools actually
            // sent.
            ModelProfile activeModelProfile = ensureModelProfile();
            String activeVariantName = activeModelProfile != null
                ? activeModelProfile.promptVariantName() : null;
            AgentDescriptor activePalette =
                PaletteCatalog.select(routingDecision.getStage());
            Set<String> offeredToolNames = PaletteCatalog.offeredToolNames(activePalette);
            Debug.log.out("AsmAssistant: tool-palette = " + activePalette.getName()
                + " (" + offeredToolNames.size() + " tools offered)");
            String scenarioPrompt = scenarioRouter.buildPrompt(
                routingDecision, context, activeVariantName, offeredToolNames);
            // Rendered once per turn from the segments gathered before routing. The transcript
            // records the base prompt together with this suffix.
            String systemContextSuffix = new DefaultSystemContextRenderer()
                .renderSegmentsSuffix(pendingRuntimeContextSegments);
            Debug.log.out("AsmAssistant: Using scenario prompt (base length: "
                + scenarioPrompt.length() + " chars, context suffix: "
                + systemContextSuffix.length() + " chars)");

            if (transcript != null) {
                transcript.beginTurn(
                    turnId,
                    userMessage,
                    String.valueOf(routingDecision.getStage()),
                    routingDecision.getScenario(),
                    String.valueOf(routingDecision.getSource()),
                    routingDecision.getConfidence() == null ? null : routingDecision.getConfidence().name());
                transcript.writeSystemPrompt(scenarioPrompt + systemContextSuffix);
            }

            // Reassigned when the model swaps palettes, and each new request sends the current
            // array.
            JSONArray toolsArray = buildLoopToolsArray(activePalette);

            // Budget counters for this turn only: iterations, tool calls and tool-result bytes.
            TurnBudget budget = new TurnBudget();
            // Limits the run_replay nudge to one per turn.
            boolean nudgeAttempted = false;
            int paletteSwapCount = 0;

            List<String> currentResponseReasoning;
            String finalResponse;
            // Leaves only by break on a final text response, by return on a budget cap or workflow
            // message, or by throwing. Because of that, finalResponse is always assigned after the
            // loop.
            while (true) {
                if (canceled) {
                    Debug.log.out("AsmAssistant: Request canceled by user after " +
                        budget.getIterations() + " iteration(s)");
                    turnOutcome = TurnBudget.TerminationReason.CANCELED;
                    throw new RuntimeException("Request canceled by user");
                }

                // Counted before the cap check, so the check includes the request about to be
                // made.
                int iteration = budget.incrementIteration();

                TurnBudget.TerminationReason capHit = budget.whichCapHit();
                if (capHit != null) {
                    // The previous message is a user tool_result, so appending this summary as an
                    // assistant message keeps the history alternating.
                    String summary =
                        "I've reached my per-turn budget (" + budget.summarize() + "). "
                            + "Tell me how to proceed.";
                    Debug.log.out("AsmAssistant: Budget cap hit at iteration " +
                        iteration + ": " + capHit);
                    conversation.addAssistantMessage(summary);
                    turnOutcome = capHit;
                    emitBudgetCapHit(capHit, turnId, scenarioForYield, budget);
                    return summary;
                }

                Map<String, Object> itPayload = new LinkedHashMap<>();
                itPayload.put("iteration", iteration);
                emitTelemetry(TurnTelemetry.Event.ITERATION_START, turnId, routingDecision.getScenario(), itPayload);

                String progressMsg = iteration > 1
                    ? "AI is thinking (step " + iteration + ")..."
                    : "AI is thinking...";
                reportProgress(progressMsg);

                // The history is snapshotted fresh on every iteration so it includes the tool
                // results appended in the previous one.
                ConversationBlockModel.Conversation internal =
                    conversation.asBlockModel();
                try {
                    // Catches broken tool_use and tool_result pairing before it reaches the
                    // provider. The rethrown exception is caught by this method's own catch and
                    // wrapped like any other failure.
                    validateOutgoingConversation(internal);
                } catch (com.dalvinia.trainer.asm.assistant.MalformedHistoryException mhe) {
                    Debug.log.out("AsmAssistant: Pre-send validator rejected conversation: "
                        + mhe.getMessage());
                    throw mhe;
                }

                ProviderAdapter adapterForCall = overrideProviderAdapter != null
                    ? overrideProviderAdapter : cachedProviderAdapter;
                ModelProfile profileForCall = overrideModelProfile != null
                    ? overrideModelProfile : cachedModelProfile;
                if (adapterForCall == null || profileForCall == null) {
                    throw new IllegalStateException(
                        "ProviderAdapter or ModelProfile not configured — AI provider preferences "
                        + "are missing or invalid. Open Preferences → AI Assistant to configure.");
                }
                // Falls back to a random "conv-" id only when the turn id is null or empty.
                String conversationId = (turnId != null && !turnId.isEmpty())
                    ? turnId : "conv-" + UUID.randomUUID();

                com.dalvinia.trainer.asm.assistant.core.ConversationState requestState =
                    AdapterBridge.toConversationState(internal, conversationId, reasoningByAssistantOrdinal);
                requestState = requestState.withSystemContextSuffix(systemContextSuffix);
                List<ToolSchema> requestTools = AdapterBridge.toToolSchemaList(toolsArray);

                if (transcript != null) {
                    transcript.writeWorkerCall(
                        budget.getIterations(),
                        AdapterBridge.formatTranscriptDump(requestState, requestTools),
                        toolsArray == null ? null : toolsArray.toString(2));
                }

                // Reads the controller's flag live, so a cancel during the provider call can be
                // seen by the adapter.
                CancellationToken cancellation = new CancellationToken() {
                    @Override public boolean isCanceled() {
                        return ConversationController.this.canceled;
                    }
                };
                AdapterResponse adapterResponse;
                try {
                    // While an unconsumed run_replay grant exists, every request asks the adapter
                    // to force that tool, until the tool loop consumes the grant.
                    Optional<String> forcedTool = authState.hasValidGrant("run_replay")
                        ? Optional.of("run_replay") : Optional.<String>empty();
                    adapterResponse = adapterForCall.send(
                        requestState, requestTools, scenarioPrompt, profileForCall, cancellation,
                        forcedTool);
                } catch (AdapterTransportException tex) {
                    throw new RuntimeException("Provider transport error: " + tex.getMessage(), tex);
                } catch (AdapterProtocolException pex) {
                    throw new RuntimeException("Provider protocol error: " + pex.getMessage(), pex);
                }

                // Kept so the payloads can be stored under the ordinal of the assistant message
                // this response produces.
                currentResponseReasoning = adapterResponse.rawReasoningPayloads();
                boolean hasToolUse = adapterResponse instanceof AdapterResponse.ToolUseResponse;
                List<ToolCall> respToolCalls = hasToolUse
                    ? ((AdapterResponse.ToolUseResponse) adapterResponse).toolCalls()
                    : Collections.<ToolCall>emptyList();
                final int respInputTokens = adapterResponse.inputTokens();
                final int respOutputTokens = adapterResponse.outputTokens();

                if (transcript != null) {
                    StringBuilder toolSummary = new StringBuilder();
                    if (hasToolUse) {
                        for (ToolCall tc : respToolCalls) {
                            String paramsJson = tc.parametersCanonicalJson();
                            toolSummary.append("  - id=").append(tc.id())
                                .append(" name=").append(tc.name())
                                .append(" input=").append(paramsJson == null ? "" : paramsJson)
                                .append('\n');
                        }
                    }
                    String stopReasonForTranscript;
                    String textForTranscript;
                    if (hasToolUse) {
                        stopReasonForTranscript = "tool_use";
                        textForTranscript = ((AdapterResponse.ToolUseResponse) adapterResponse)
                            .accompanyingText().orElse("");
                    } else if (adapterResponse instanceof AdapterResponse.FinalTextResponse) {
                        AdapterResponse.FinalTextResponse ftr =
                            (AdapterResponse.FinalTextResponse) adapterResponse;
                        // Stop reasons map to the provider's wire names. Responses that are
                        // neither tool use nor final text are recorded as "other" with empty text.
                        switch (ftr.stopReason()) {
                            case END_TURN: stopReasonForTranscript = "end_turn"; break;
                            case MAX_TOKENS: stopReasonForTranscript = "max_tokens"; break;
                            case STOP_SEQUENCE: stopReasonForTranscript = "stop_sequence"; break;
                            default: stopReasonForTranscript = "other"; break;
                        }
                        textForTranscript = ftr.text();
                    } else {
                        stopReasonForTranscript = "other";
                        textForTranscript = "";
                    }
                    transcript.writeWorkerResponse(
                        budget.getIterations(),
                        stopReasonForTranscript,
                        textForTranscript,
                        toolSummary.toString(),
                        adapterResponse.cacheUsage());
                }

                // Responses that report zero usage leave the last count unchanged. For example,
                // 185,000 input tokens triggers truncation, while 160,000 only logs a warning.
                if (respInputTokens > 0 || respOutputTokens > 0) {
                    lastKnownInputTokens = respInputTokens;
                    Debug.log.out("AsmAssistant: Token usage - input: " + respInputTokens +
                        ", output: " + respOutputTokens + ", total: " + (respInputTokens + respOutputTokens) +
                        " (context limit: 200,000)");

                    if (lastKnownInputTokens >= CONTEXT_TRUNCATION_THRESHOLD) {
                        Debug.log.out("AsmAssistant: ⚠️ Context at " + lastKnownInputTokens +
                            " tokens (90%+ of limit) - auto-truncating conversation history");
                        // Runs before this response is appended, so the shortened history applies
                        // from the next request on. It also resets the reasoning map and ordinal
                        // counter.
                        truncateConversationHistory();
                    } else if (lastKnownInputTokens >= CONTEXT_WARNING_THRESHOLD) {
                        Debug.log.out("AsmAssistant: ⚠️ Context at " + lastKnownInputTokens +
                            " tokens (75%+ of limit) - approaching context limit");
                    }
                }

                if (hasToolUse) {
                    Debug.log.out("AsmAssistant: Claude requested " + respToolCalls.size() + " tool call(s)");

                    // Rebuilds the assistant turn in wire form: an optional text block followed by
                    // one tool_use block per call, with ids preserved so the results below can
                    // reference them.
                    JSONArray contentArray = new JSONArray();
                    String intermediateText =
                        ((AdapterResponse.ToolUseResponse) adapterResponse)
                            .accompanyingText().orElse("");
                    if (!intermediateText.isEmpty()) {
                        JSONObject textBlock = new JSONObject();
                        textBlock.put("type", "text");
                        textBlock.put("text", intermediateText);
                        contentArray.put(textBlock);
                        reportIntermediateText(intermediateText);
                    }
                    for (ToolCall toolCall : respToolCalls) {
                        JSONObject toolUseBlock = new JSONObject();
                        toolUseBlock.put("type", "tool_use");
                        toolUseBlock.put("id", toolCall.id());
                        toolUseBlock.put("name", toolCall.name());
                        toolUseBlock.put("input", parseToolCallInput(toolCall));
                        contentArray.put(toolUseBlock);
                    }

                    // Checked before anything is appended, so a cancel here leaves no assistant
                    // tool_use without its tool_result.
                    if (canceled) {
                        turnOutcome = TurnBudget.TerminationReason.CANCELED;
                        throw new RuntimeException("Request canceled by user");
                    }

                    if (!currentResponseReasoning.isEmpty()) {
                        reasoningByAssistantOrdinal.put(
                            assistantMessageOrdinal,
                            new ArrayList<String>(currentResponseReasoning));
                    }
                    assistantMessageOrdinal++;

                    conversation.addAssistantMessage(contentArray.toString());

                    // Every tool_use gets exactly one tool_result in call order, even when aborted
                    // or denied. The validator needs this pairing, and runPostToolWorkflow matches
                    // results to calls by index.
                    JSONArray toolResultsArray = new JSONArray();
                    boolean capHitInBatch = false;
                    String batchCapSummary = null;
                    for (ToolCall toolCall : respToolCalls) {
                        if (canceled) {
                            Debug.log.out("AsmAssistant: Request canceled during tool execution");
                            turnOutcome = TurnBudget.TerminationReason.CANCELED;
                            throw new RuntimeException("Request canceled by user");
                        }
                        String toolName = toolCall.name();
                        JSONObject toolInput = parseToolCallInput(toolCall);
                        boolean willConsumeGrant = false;
                        String result;

                        // Once a cap is hit in this batch, the remaining calls are answered with
                        // an abort error and are neither counted nor executed.
                        if (capHitInBatch) {
                            result = "{\"error\":\"aborted_due_to_budget_cap\",\"toolName\":\""
                                + toolName + "\"}";
                        } else {
                            // The call is counted before the cap check, so the call that reaches
                            // the tool-call limit is itself aborted.
                            budget.recordToolCall();
                            TurnBudget.TerminationReason tcCap = budget.whichCapHit();
                            if (tcCap != null) {
                                capHitInBatch = true;
                                batchCapSummary =
                                    "I've reached my per-turn budget (" + budget.summarize() + "). "
                                        + "Tell me how to proceed.";
                                Debug.log.out("AsmAssistant: Budget cap hit during tool dispatch: "
                                    + tcCap);
                                turnOutcome = tcCap;
                                emitBudgetCapHit(tcCap, turnId, scenarioForYield, budget);
                                result = "{\"error\":\"aborted_due_to_budget_cap\",\"toolName\":\""
                                    + toolName + "\",\"reason\":\"" + tcCap + "\"}";
                            } else {
                                reportProgress("Using tool: " + toolName + "...");
                                // Computed before tryConsume runs, so GRANTED can be emitted now
                                // and CONSUMED after the result is recorded. Cost-tiered grants
                                // are not tracked this way.
                                willConsumeGrant = SensitiveToolRegistry.isSensitive(toolName)
                                    && authState.hasValidGrant(toolName);
                                if (willConsumeGrant) {
                                    Map<String, Object> grantPayload = new LinkedHashMap<>();
                                    grantPayload.put("toolName", toolName);
                                    emitTelemetry(TurnTelemetry.Event.AUTHORIZATION_GRANTED,
                                        turnId, routingDecision.getScenario(), grantPayload);
                                }
                                Map<String, Object> callPayload = new LinkedHashMap<>();
                                callPayload.put("toolName", toolName);
                                // Telemetry keeps at most the first 500 characters of the input.
                                String inputStr = toolInput.toString();
                                if (inputStr.length() > 500) {
                                    inputStr = inputStr.substring(0, 500);
                                }
                                callPayload.put("input", inputStr);
                                emitTelemetry(TurnTelemetry.Event.TOOL_CALLED, turnId, routingDecision.getScenario(), callPayload);
                                // Palette swaps are handled here without the registry. Unknown
                                // capabilities are refused, the current palette is acknowledged,
                                // and more than three swaps in a turn are refused. Otherwise the
                                // tool array is rebuilt for the next request, while the scenario
                                // prompt built for the original palette stays as it is.
                                if ("request_tool_palette".equals(toolName)) {
                                    // optString with a null default returns null when the key is
                                    // missing, which makes fromWireName fail the lookup.
                                    String capWire = toolInput != null ? toolInput.optString("capability", null) : null;
                                    String swapReason = toolInput != null ? toolInput.optString("reason", null) : null;
                                    Capability cap = Capability.fromWireName(capWire);
                                    String target = cap != null ? PaletteCatalog.capabilityToPalette(cap) : null;
                                    AgentDescriptor targetDescriptor =
                                        target != null ? PaletteCatalog.descriptor(target) : null;
                                    JSONObject swapResult = new JSONObject();
                                    if (cap == null || targetDescriptor == null) {
                                        swapResult.put("valid", false);
                                        swapResult.put("error",
                                            "Unknown capability '" + (capWire == null ? "" : capWire)
                                                + "'. No palette loaded.");
                                    } else if (target.equals(activePalette.getName())) {
                                        swapResult.put("valid", true);
                                        swapResult.put("note",
                                            "Already in the " + target + " palette; its tools are already available.");
                                    } else if (paletteSwapCount >= 3) {
                                        swapResult.put("valid", false);
                                        swapResult.put("error",
                                            "Tool-palette swap limit reached for this turn. "
                                                + "Proceed with available tools or ask the user.");
                                    } else {
                                        PaletteMissRecord miss = new PaletteMissRecord(
                                            activePalette.getName(), cap, target, swapReason, turnId);
                                        Debug.log.out("AsmAssistant: PALETTE_MISS " + miss);
                                        activePalette = targetDescriptor;
                                        toolsArray = buildLoopToolsArray(activePalette);
                                        paletteSwapCount++;
                                        swapResult.put("valid", true);
                                        swapResult.put("loadedPalette", target);
                                        swapResult.put("note",
                                            "Loaded the " + target + " palette; the tools for "
                                                + cap.wireName() + " are now available — call the one you need.");
                                    }
                                    result = swapResult.toString();
                                } else if (SensitiveToolRegistry.isSensitive(toolName) &&
                                    !authState.tryConsume(toolName)) {
                                    result = buildSensitiveToolDenial(toolName, toolInput);
                                    pendingDenials.add(toolName);
                                    Debug.log.out("AsmAssistant: SENSITIVE_TOOL_DENIED " + toolName);
                                    reportAuthorizationRequired(toolName, "sensitive", toolInput);
                                } else if (SensitiveToolRegistry.isCostTiered(toolName) &&
                                    !authState.tryConsume(toolName)) {
                                    HTTPTestCase costTc = null;
                                    try {
                                        costTc = new WorkbenchActiveTestCaseProvider().getActiveTestCase();
                                    } catch (Throwable t) {
                                        Debug.log.out("ConversationController: cost-tier probe failed ("
                                            + t.getClass().getSimpleName() + "): " + t.getMessage());
                                    }
                                    if (costTc != null && AsmCostEstimator.isExpensive(costTc)) {
                                        result = buildCostTierDenial(toolName, toolInput, costTc);
                                        pendingDenials.add(toolName);
                                        Debug.log.out("AsmAssistant: COST_TIERED_TOOL_DENIED "
                                            + toolName + " summary="
                                            + AsmCostEstimator.formatHumanCostSummary(costTc));
                                        reportAuthorizationRequired(toolName, "cost_tiered", toolInput);
                                    } else {
                                        result = executeToolCall(toolName, toolInput);
                                    }
                                } else {
                                    result = executeToolCall(toolName, toolInput);
                                }
                                // Bytes are counted for every result, including denials and
                                // palette replies. A cap hit here still delivers this result but
                                // aborts the rest of the batch.
                                budget.recordToolResultBytes(result == null ? 0 : result.length());
                                TurnBudget.TerminationReason byCap = budget.whichCapHit();
                                if (byCap != null) {
                                    capHitInBatch = true;
                                    batchCapSummary =
                                        "I've reached my per-turn budget (" + budget.summarize() + "). "
                                            + "Tell me how to proceed.";
                                    Debug.log.out("AsmAssistant: Budget cap hit after tool result: "
                                        + byCap);
                                    turnOutcome = byCap;
                                    emitBudgetCapHit(byCap, turnId, scenarioForYield, budget);
                                }
                            }
                        }

                        JSONObject toolResultObj = new JSONObject();
                        toolResultObj.put("type", "tool_result");
                        toolResultObj.put("tool_use_id", toolCall.id());
                        toolResultObj.put("content", result);
                        toolResultsArray.put(toolResultObj);

                        if (transcript != null) {
                            transcript.writeToolResult(toolName, toolCall.id(), result);
                        }

                        long resultBytes = (result == null ? 0 : result.length());
                        Map<String, Object> rp = new LinkedHashMap<>();
                        rp.put("toolName", toolName);
                        rp.put("toolResultBytes", resultBytes);
                        rp.put("aggregateToolResultBytes", budget.getAggregateToolResultBytes());
                        emitTelemetry(TurnTelemetry.Event.TOOL_RESULT_APPENDED, turnId, routingDecision.getScenario(), rp);

                        if (willConsumeGrant) {
                            Map<String, Object> consumedPayload = new LinkedHashMap<>();
                            consumedPayload.put("toolName", toolName);
                            emitTelemetry(TurnTelemetry.Event.AUTHORIZATION_CONSUMED, turnId, routingDecision.getScenario(), consumedPayload);
                        }

                        emitToolWarningsIfAny(result, toolName, turnId, routingDecision.getScenario());
                    }

                    if (canceled) {
                        turnOutcome = TurnBudget.TerminationReason.CANCELED;
                        throw new RuntimeException("Request canceled by user");
                    }

                    // All results go into one user message right after the assistant tool_use
                    // message, which gives the pairing the validator expects.
                    conversation.addUserMessage(toolResultsArray.toString());

                    // The summary is appended after the results so history still alternates and
                    // every tool_use has its result.
                    if (capHitInBatch) {
                        conversation.addAssistantMessage(batchCapSummary);
                        return batchCapSummary;
                    }

                    if (canceled) {
                        Debug.log.out("AsmAssistant: Request canceled after tool execution");
                        turnOutcome = TurnBudget.TerminationReason.CANCELED;
                        throw new RuntimeException("Request canceled by user");
                    }

                    // Workflow transitions may end the turn with their own message, which is
                    // appended as an assistant message after the tool results. A null return
                    // continues the loop, so the model sees the results on the next iteration.
                    String workflowFinal = runPostToolWorkflow(respToolCalls, toolResultsArray,
                        userMessage, turnId, routingDecision.getScenario());
                    if (workflowFinal != null) {
                        conversation.addAssistantMessage(workflowFinal);
                        if (transcript != null) {
                            transcript.writeFinalAssistantMessage(workflowFinal);
                        }
                        return workflowFinal;
                    }
                } else {
                    // Response types other than final text count as an empty reply and are
                    // replaced by the placeholder below.
                    finalResponse = (adapterResponse instanceof AdapterResponse.FinalTextResponse)
                        ? ((AdapterResponse.FinalTextResponse) adapterResponse).text()
                        : "";

                    Debug.log.out("AsmAssistant: ◄══ LOCAL RESPONSE RECEIVED");
                    Debug.log.out("AsmAssistant:     Response length: " +
                        (finalResponse != null ? finalResponse.length() : 0) + " chars");
                    Debug.log.out("AsmAssistant:     Tool iterations: " + iteration);

                    if (finalResponse == null || finalResponse.isEmpty()) {
                        finalResponse = "(no response text)";
                    }

                    boolean emptyPlaceholder = "(no response text)".equals(finalResponse);
                    boolean textLooksLikeReplayReAsk =
                        "run_replay".equals(inferSensitiveToolFromAssistantText(finalResponse));
                    if (nudgeAttempted
                        || !authState.hasValidGrant("run_replay")
                        || (!textLooksLikeReplayReAsk && !emptyPlaceholder)) {
                        break;
                    }

                    // One retry per turn: the run_replay grant is still unconsumed, so push the model to call it
                    nudgeAttempted = true;
                    // The unproductive reply is kept in history, followed by a synthetic user
                    // nudge, so roles still alternate before the loop sends again.
                    if (!currentResponseReasoning.isEmpty()) {
                        reasoningByAssistantOrdinal.put(
                            assistantMessageOrdinal, new ArrayList<String>(currentResponseReasoning));
                    }
                    assistantMessageOrdinal++;
                    conversation.addAssistantMessage(finalResponse);
                    if (transcript != null) {
                        transcript.writeFinalAssistantMessage(finalResponse);
                    }

                    String nudge =
                        "I already authorized run_replay above. Call the run_replay tool now "
                        + "with the same input you tried before. Do not ask again; the "
                        + "authorization grant is waiting to be consumed.";
                    conversation.addUserMessage(nudge);
                    Debug.log.out(
                        "AsmAssistant: nudging model — run_replay grant unconsumed, "
                            + "model produced " + (emptyPlaceholder ? "an empty turn"
                                : "a text-only re-ask")
                            + ". Synthetic nudge injected.");
                }
            }

            if (canceled) {
                turnOutcome = TurnBudget.TerminationReason.CANCELED;
                throw new RuntimeException("Request canceled by user");
            }

            if (!currentResponseReasoning.isEmpty()) {
                reasoningByAssistantOrdinal.put(
                    assistantMessageOrdinal,
                    new ArrayList<String>(currentResponseReasoning));
            }
            assistantMessageOrdinal++;
            conversation.addAssistantMessage(finalResponse);

            if (transcript != null) {
                transcript.writeFinalAssistantMessage(finalResponse);
            }

            // Records for the router whether this reply asked something, which affects how a short
            // next message is routed.
            conversationState.setLastAssistantEndedWithQuestion(endsWithQuestion(finalResponse));

            return finalResponse;

        } catch (Exception e) {
            if (transcript != null) {
                transcript.writeError("sendViaLocal", e);
            }
            // A cancel keeps its own reason; every other failure, including one after a cap, is
            // reported as ERROR.
            if (turnOutcome != TurnBudget.TerminationReason.CANCELED) {
                turnOutcome = TurnBudget.TerminationReason.ERROR;
            }
            String errorMessage = "Failed to get AI response: " + e.getMessage();
            Debug.log.out("AsmAssistant: " + errorMessage, e);

            // Known provider failure texts, found by substring, are replaced with guidance the
            // user can act on. Credential, throttling, access, context-length and tool pairing
            // errors each get their own message. The original exception is always kept as the
            // cause.
            if (e.getMessage() != null) {
                if (e.getMessage().contains("Unable to load credentials") ||
                    e.getMessage().contains("The security token included in the request is invalid")) {
                    errorMessage = "AWS credentials are not configured or have expired.\n\n" +
                        "Please check your AWS credentials configuration.";
                } else if (e.getMessage().contains("Rate exceeded") ||
                    e.getMessage().contains("ThrottlingException")) {
                    errorMessage = "AWS Bedrock rate limit exceeded.\n" +
                        "Please wait a moment and try again.";
                } else if (e.getMessage().contains("AccessDeniedException")) {
                    errorMessage = "Access denied to AWS Bedrock.\n" +
                        "Please check your IAM permissions for Bedrock access.";
                } else if (e.getMessage().contains("Input is too long")) {
                    errorMessage = "Conversation context limit reached.\n\n" +
                        "The AI conversation has grown too large for Claude to process. " +
                        "Click 'Clear chat' to start a fresh conversation.\n\n" +
                        "Tip: For complex tasks with many tool calls, consider breaking them into smaller steps.";
                } else if (e.getMessage().contains("tool_use") && e.getMessage().contains("tool_result")) {
                    errorMessage = "Conversation state error.\n\n" +
                        "The conversation history became inconsistent during truncation. " +
                        "Click 'Clear chat' to start a fresh conversation.";
                }
            }

            throw new RuntimeException(errorMessage, e);

        } finally {
            // The inner finally clears the injected segments even if emitting TURN_YIELD throws.
            // Duration uses nanoTime, which is monotonic, so clock changes do not skew it.
            try {
                if (turnStartEmitted) {
                    long durationMs = (System.nanoTime() - turnStartNanos) / 1_000_000L;
                    Map<String, Object> yieldPayload = new LinkedHashMap<>();
                    yieldPayload.put("terminationReason", turnOutcome.name());
                    yieldPayload.put("durationMs", durationMs);
                    emitTelemetry(TurnTelemetry.Event.TURN_YIELD, turnId, scenarioForYield, yieldPayload);
                }
            } finally {
                pendingRuntimeContextSegments.clear();
            }
        }
    }

    /**
     * Runs post-tool transitions for each completed call in order, pairing call i with result i in
     * the batch. The first call whose transitions produce a marker ends the scan, so transitions
     * for later calls in the batch are not run. Returns null when there is no runtime environment
     * or no call.
     */
    private String runPostToolWorkflow(List<ToolCall> toolCalls, JSONArray toolResultsArray,
                                       String userMessage, String turnId, String scenario) {
        if (runtimeEnv == null || toolCalls == null || toolCalls.isEmpty()) {
            return null;
        }
        String providerName = currentProviderTagOrNull();
        String modelId = currentModelIdOrNull();
        com.dalvinia.trainer.asm.assistant.core.ConversationState postToolState =
            new com.dalvinia.trainer.asm.assistant.core.ConversationState(
                Collections.<Message>singletonList(new Message(
                    "u-" + turnId,
                    MessageRole.USER,
                    userMessage == null ? "" : userMessage,
                    System.currentTimeMillis()
                )),
                Collections.emptyList(),
                Collections.emptyList(),
                turnId == null ? "no-turn-id" : turnId
            );
        for (int i = 0; i < toolCalls.size(); i++) {
            ToolCall completed = toolCalls.get(i);
            String resultStr;
            try {
                JSONObject tr = toolResultsArray.getJSONObject(i);
                resultStr = tr.optString("content", "");
            } catch (JSONException je) {
                Debug.log.out("AsmAssistant: post-tool workflow could not read result for "
                    + completed.name() + ": " + je.getMessage());
                continue;
            }
            List<WorkflowAction> postActions = runtimeEnv.runPostToolTransitions(
                assistantContext, postToolState, completed, resultStr,
                turnId, providerName, modelId, scenario);
            String marker = applyPostToolActions(postActions, completed, turnId, scenario);
            if (marker != null) {
                return marker;
            }
        }
        return null;
    }

    /**
     * Acts only on the first ProposeSensitiveToolCall and ignores other action types. Without a UI
     * it dispatches the tool immediately. With a UI it stores the proposal, asks for Approve or
     * Decline, and returns the proposal's prompt text to end the turn.
     */
    private String applyPostToolActions(List<WorkflowAction> actions, ToolCall sourceCall,
                                        String turnId, String scenario) {
        if (actions == null || actions.isEmpty()) {
            return null;
        }
        for (WorkflowAction action : actions) {
            if (action instanceof ProposeSensitiveToolCall) {
                ProposeSensitiveToolCall propose = (ProposeSensitiveToolCall) action;
                if (shouldAutoApproveWorkflowProposal()) {
                    return dispatchProposedSensitiveTool(propose, sourceCall, turnId, scenario);
                }
                // Stored before notifying the UI, so an Approve or Decline that arrives at once
                // finds the context. Malformed parameters skip only the notification, and the
                // proposal and prompt still stand.
                pendingWorkflowProposals.put(
                    propose.toolName(),
                    new WorkflowProposalContext(propose, sourceCall.id()));
                try {
                    JSONObject params = new JSONObject(propose.parametersJson());
                    reportAuthorizationRequired(propose.toolName(), "proposed", params);
                } catch (JSONException je) {
                    Debug.log.out("AsmAssistant: workflow proposal parameters malformed: "
                        + je.getMessage());
                }
                if (transcript != null) {
                    transcript.writeWorkflowMarker(
                        propose.originatingTransition(),
                        "ProposeSensitiveToolCall",
                        SessionTranscript.Outcome.EXECUTED,
                        propose.parametersJson(),
                        "ui-gate fired; awaiting Approve/Decline; sourceCall="
                            + sourceCall.name() + "/" + sourceCall.id());
                }
                return propose.userFacingPromptText();
            }
        }
        return null;
    }

    /**
     * True exactly when no progress listener is attached.
     */
    private boolean shouldAutoApproveWorkflowProposal() {
        if (progressListener == null) {
            return true;
        }
        return false;
    }

    /**
     * Runs a workflow-proposed tool as if the model had called it. It grants the tool, appends a
     * synthetic assistant tool_use with a "wf-" id and the matching user tool_result, then
     * consumes the grant. Returns the final text the caller appends, or null when the parameters
     * are not valid JSON.
     */
    private String dispatchProposedSensitiveTool(ProposeSensitiveToolCall propose,
                                                ToolCall sourceCall, String turnId,
                                                String scenario) {
        String toolName = propose.toolName();

        JSONObject input;
        try {
            input = new JSONObject(propose.parametersJson());
        } catch (JSONException je) {
            Debug.log.out("AsmAssistant: workflow proposal parameters malformed; skipping dispatch: "
                + je.getMessage());
            return null;
        }

        authState.grant(toolName, turnId);
        Map<String, Object> grantPayload = new LinkedHashMap<>();
        grantPayload.put("toolName", toolName);
        emitTelemetry(TurnTelemetry.Event.AUTHORIZATION_GRANTED, turnId, scenario, grantPayload);

        String synthId = "wf-" + UUID.randomUUID().toString();

        JSONArray assistantContent = new JSONArray();
        try {
            JSONObject tu = new JSONObject();
            tu.put("type", "tool_use");
            tu.put("id", synthId);
            tu.put("name", toolName);
            tu.put("input", input);
            assistantContent.put(tu);
        } catch (JSONException je) {
            Debug.log.out("AsmAssistant: synthetic tool_use block construction failed: "
                + je.getMessage());
            return null;
        }
        conversation.addAssistantMessage(assistantContent.toString());

        Map<String, Object> calledPayload = new LinkedHashMap<>();
        calledPayload.put("toolName", toolName);
        String inputStr = input.toString();
        if (inputStr.length() > 500) {
            inputStr = inputStr.substring(0, 500);
        }
        calledPayload.put("input", inputStr);
        emitTelemetry(TurnTelemetry.Event.TOOL_CALLED, turnId, scenario, calledPayload);

        String result = null;
        try {
            // executeToolCall reports failures as error JSON, and a null result is replaced so the
            // tool_result block always has content.
            result = executeToolCall(toolName, input);
            if (result == null) {
                result = "{\"status\":\"unknown\"}";
            }

            JSONArray syntheticResultBatch = new JSONArray();
            try {
                JSONObject tr = new JSONObject();
                tr.put("type", "tool_result");
                tr.put("tool_use_id", synthId);
                tr.put("content", result);
                syntheticResultBatch.put(tr);
            } catch (JSONException je) {
                Debug.log.out("AsmAssistant: synthetic tool_result block construction failed: "
                    + je.getMessage());
                return null;
            }
            conversation.addUserMessage(syntheticResultBatch.toString());

            Map<String, Object> resultPayload = new LinkedHashMap<>();
            resultPayload.put("toolName", toolName);
            resultPayload.put("toolResultBytes", (long) result.length());
            emitTelemetry(TurnTelemetry.Event.TOOL_RESULT_APPENDED, turnId, scenario, resultPayload);
        } finally {
            // In finally, so the grant created above is consumed even if building the result
            // blocks throws, and it cannot be reused by a later model call.
            authState.tryConsume(toolName);
            Map<String, Object> consumedPayload = new LinkedHashMap<>();
            consumedPayload.put("toolName", toolName);
            emitTelemetry(TurnTelemetry.Event.AUTHORIZATION_CONSUMED, turnId, scenario, consumedPayload);
        }

        if (transcript != null && result != null) {
            transcript.writeToolResult(toolName, synthId, result);
            transcript.writeWorkflowMarker(
                propose.originatingTransition(),
                "ProposeSensitiveToolCall",
                SessionTranscript.Outcome.PROPOSED_AND_APPROVED,
                propose.parametersJson(),
                "auto-approved (no progressListener); sourceCall=" + sourceCall.name()
                    + "/" + sourceCall.id());
        }

        Debug.log.out("AsmAssistant: workflow auto-approved " + toolName
            + " (transition=" + propose.originatingTransition().name() + ")");
        return "Ran " + toolName + " (proposed by workflow).";
    }

    /**
     * Only the two context-injection action types are handled; all other actions are ignored.
     */
    private void applyPreTurnActions(List<WorkflowAction> actions, String turnId) {
        if (actions == null || actions.isEmpty()) {
            return;
        }
        for (WorkflowAction action : actions) {
            if (action instanceof InjectSystemContext) {
                applyInjectSystemContext((InjectSystemContext) action, turnId);
            } else if (action instanceof InjectStaticSystemContext) {
                applyInjectStaticSystemContext((InjectStaticSystemContext) action, turnId);
            }
        }
    }

    /**
     * Adds fixed text as a labeled segment for this turn's system prompt. Content longer than 8000
     * chars keeps its first 8000 plus " ... [truncated]", so 9000 chars become 8016. A segment
     * that cannot be constructed is logged and dropped.
     */
    private void applyInjectStaticSystemContext(InjectStaticSystemContext action, String turnId) {
        final int MAX_SEGMENT_BYTES = 8000;
        String content = action.content();
        if (content.length() > MAX_SEGMENT_BYTES) {
            content = content.substring(0, MAX_SEGMENT_BYTES) + " ... [truncated]";
        }
        try {
            RuntimeContextSegment segment = new RuntimeContextSegment(
                action.contextLabel(),
                content,
                action.originatingTransition(),
                turnId == null ? "no-turn-id" : turnId);
            pendingRuntimeContextSegments.add(segment);
            if (transcript != null) {
                transcript.writeWorkflowMarker(
                    action.originatingTransition(),
                    "InjectStaticSystemContext",
                    SessionTranscript.Outcome.EXECUTED,
                    "{}",
                    "pre-turn static segment label=" + action.contextLabel());
            }
        } catch (RuntimeException re) {
            Debug.log.out("AsmAssistant: static RuntimeContextSegment construction failed: "
                + re.getMessage());
        }
    }

    /**
     * Fetches context by running a registry tool with the action's JSON parameters. A missing tool
     * or any failure becomes a short placeholder rather than skipping the segment, so the model
     * still sees the label. Truncation works as in the static variant.
     */
    private void applyInjectSystemContext(InjectSystemContext action, String turnId) {
        final int MAX_SEGMENT_BYTES = 8000;
        String content;
        try {
            JSONObject args = new JSONObject(action.parametersJson());
            McpTool fetcher = toolRegistry != null ? toolRegistry.getTool(action.fetcherToolName()) : null;
            if (fetcher == null) {
                content = "(workflow state unavailable: tool '" + action.fetcherToolName()
                    + "' not registered)";
            } else {
                JSONObject result = fetcher.execute(args);
                content = result == null ? "{}" : result.toString();
            }
        } catch (Exception e) {
            Debug.log.out("AsmAssistant: InjectSystemContext fetch failed for "
                + action.fetcherToolName() + ": " + e.getMessage());
            content = "(workflow state unavailable: " + e.getClass().getSimpleName() + ")";
        }
        if (content.length() > MAX_SEGMENT_BYTES) {
            content = content.substring(0, MAX_SEGMENT_BYTES) + " ... [truncated]";
        }
        try {
            RuntimeContextSegment segment = new RuntimeContextSegment(
                action.contextLabel(),
                content,
                action.originatingTransition(),
                turnId == null ? "no-turn-id" : turnId);
            pendingRuntimeContextSegments.add(segment);
            if (transcript != null) {
                transcript.writeWorkflowMarker(
                    action.originatingTransition(),
                    "InjectSystemContext",
                    SessionTranscript.Outcome.EXECUTED,
                    action.parametersJson(),
                    "pre-turn fetcher=" + action.fetcherToolName());
            }
        } catch (RuntimeException re) {
            Debug.log.out("AsmAssistant: RuntimeContextSegment construction failed: "
                + re.getMessage());
        }
    }

    /**
     * Runs one tool and always returns a string. A missing registry, unknown tool or thrown
     * exception each become an {"error": ...} object, so the model gets a tool_result instead of
     * the turn failing. Results over 20000 chars are summarized.
     */
    private String executeToolCall(String toolName, JSONObject input) {
        Debug.log.out("AsmAssistant: Executing tool: " + toolName + " with input: " + input.toString());

        try {
            if (toolRegistry == null) {
                return errorJson("No tool registry available");
            }

            McpTool tool = toolRegistry.getTool(toolName);
            if (tool == null) {
                return errorJson("Unknown tool: " + toolName);
            }

            JSONObject result = tool.execute(input);
            String resultStr = result.toString();

            if (resultStr.length() > MAX_TOOL_RESULT_SIZE) {
                Debug.log.out("AsmAssistant: Tool " + toolName + " result truncated from " +
                    resultStr.length() + " to " + MAX_TOOL_RESULT_SIZE + " chars");
                resultStr = truncateToolResult(result, toolName);
            }

            Debug.log.out("AsmAssistant: Tool " + toolName + " returned: " +
                resultStr.substring(0, Math.min(200, resultStr.length())) + "...");

            return resultStr;

        } catch (Exception e) {
            Debug.log.out("AsmAssistant: Tool " + toolName + " failed: " + e.getMessage(), e);
            return errorJson("Tool execution failed: " + (e.getMessage() == null ? "(no message)" : e.getMessage()));
        }
    }

    /**
     * Never returns null: missing, empty or invalid parameter JSON becomes an empty object.
     */
    private static JSONObject parseToolCallInput(ToolCall tc) {
        String paramsJson = tc.parametersCanonicalJson();
        if (paramsJson == null || paramsJson.isEmpty()) {
            return new JSONObject();
        }
        try {
            return new JSONObject(paramsJson);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /**
     * A null message is stored as "(null)" so the error field is always present.
     */
    private static String errorJson(String message) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("error", message == null ? "(null)" : message);
        } catch (JSONException e) {
        }
        return obj.toString();
    }

    /**
     * Size limit in characters of the serialized JSON, not bytes.
     */
    private static final int MAX_TOOL_RESULT_SIZE = 20000;

    /**
     * Shrinks an oversized result. Listed summary fields are kept as they are, arrays of three or
     * fewer items are kept whole, and longer arrays become key_count plus a 100-char key_sample of
     * the first item. Other fields are dropped. For example, {"success":true,"items":[five
     * entries],"meta":{...}} becomes success, items_count 5, items_sample, _truncated and
     * _originalSize.
     */
    private String truncateToolResult(JSONObject result, String toolName) {
        try {
            JSONObject truncated = new JSONObject();

            String[] summaryFields = {"success", "message", "error", "count", "total", "status",
                "valueType", "cookieName", "processorsCreated", "processorsSkipped",
                "totalOrphanCookies", "remainingToFix", "IMPORTANT"};
            for (String field : summaryFields) {
                if (result.has(field)) {
                    truncated.put(field, result.get(field));
                }
            }

            Iterator<String> keys = result.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = result.get(key);
                if (value instanceof JSONArray) {
                    JSONArray arr = (JSONArray) value;
                    if (arr.length() > 3) {
                        truncated.put(key + "_count", arr.length());
                        truncated.put(key + "_sample", arr.length() > 0
                            ? arr.get(0).toString().substring(0, Math.min(100, arr.get(0).toString().length())) + "..."
                            : "[]");
                    } else {
                        truncated.put(key, value);
                    }
                }
            }

            truncated.put("_truncated", true);
            truncated.put("_originalSize", result.toString().length());

            return truncated.toString();
        } catch (Exception e) {
            // On any failure it falls back to a plain cut: the first 19,900 chars plus a marker
            // with the original length.
            String str = result.toString();
            return str.substring(0, MAX_TOOL_RESULT_SIZE - 100) +
                "...[TRUNCATED - original size: " + str.length() + " chars]";
        }
    }

    /**
     * Builds the context block placed in the scenario prompt: handoff artifact, test case summary,
     * workflow stage, dashboard page in the analysis stage, and message count. Each probe is
     * guarded, so a failure only leaves its line out.
     */
    private String buildContextForPrompt() {
        StringBuilder context = new StringBuilder();

        if (handoffArtifact != null) {
            long age = System.currentTimeMillis() - handoffArtifact.getCreatedTimestamp();
            // The artifact is cleared in both branches, so it is used at most once. One created 30
            // minutes ago is included; one 61 minutes old is discarded.
            if (age > MAX_ARTIFACT_AGE_MS) {
                Debug.log.out("ConversationController: Discarding stale handoff artifact (age: " +
                    (age / 1000) + "s)");
                clearHandoffArtifact();
            } else {
                context.append(handoffArtifact.toContextString());
                context.append("\n---\n\n");
                Debug.log.out("ConversationController: Included and consumed handoff artifact in context " +
                    "(age: " + (age / 1000) + "s)");
                clearHandoffArtifact();
            }
        }

        HTTPTestCase activeTestCase = null;
        try {
            activeTestCase = new WorkbenchActiveTestCaseProvider().getActiveTestCase();
        } catch (Throwable t) {
            Debug.log.out("ConversationController: test-case probe failed ("
                + t.getClass().getSimpleName() + "): " + t.getMessage());
        }
        // The workbench's active test case wins; the constructor's test case is used only when
        // none is active.
        if (activeTestCase == null) {
            activeTestCase = fallbackTestCase;
        }

        if (activeTestCase != null) {
            context.append("Test Case: ").append(activeTestCase.getName()).append("\n");
            context.append("Pages: ").append(activeTestCase.getNumberPages()).append("\n");
            context.append("Total Transactions: ").append(activeTestCase.getNumberTransactions()).append("\n");
        } else {
            context.append("No test case is currently open.\n");
        }

        if (scenarioRouter != null) {
            ScenarioRouter.WorkflowStage stage = null;
            try {
                stage = scenarioRouter.getWorkflowStage();
            } catch (Throwable t) {
                Debug.log.out("ConversationController: workflow-stage probe failed ("
                    + t.getClass().getSimpleName() + "): " + t.getMessage());
            }
            if (stage != null) {
                context.append("Workflow Stage: ").append(formatStageName(stage)).append("\n");
                // The dashboard page is looked up only in the analysis stage.
                if (stage == ScenarioRouter.WorkflowStage.STAGE_3_ANALYSIS) {
                    try {
                        ActiveLoadTestResultProvider loadTestProvider = new ActiveLoadTestResultProvider();
                        String dashboardPage = loadTestProvider.getCurrentDashboardPage();
                        if (dashboardPage != null) {
                            context.append("Dashboard Page: ").append(dashboardPage).append("\n");
                        }
                    } catch (Throwable t) {
                        Debug.log.out("ConversationController: dashboard page query failed: " + t.getMessage());
                    }
                }
            }
        }

        int msgCount = conversation.getMessages().size();
        if (msgCount > 0) {
            context.append("Conversation History: ").append(msgCount).append(" messages\n");
        }

        if (scenarioRouter != null) {
            context.append("Prompts: on-demand from S3\n");
        }

        return context.toString();
    }

    /**
     * Gives readable labels for the three known stages and falls back to the enum name for any
     * other.
     */
    private String formatStageName(ScenarioRouter.WorkflowStage stage) {
        switch (stage) {
            case STAGE_1_CONFIGURE:
                return "Stage 1 - Configure & Debug Test Cases";
            case STAGE_2_LOAD_TEST:
                return "Stage 2 - Run Load Test & Monitor";
            case STAGE_3_ANALYSIS:
                return "Stage 3 - Performance Analysis";
            default:
                return stage.name();
        }
    }

    /**
     * Starts a fresh session. It raises the cancel flag so an in-flight loop stops at its next
     * check, empties history, and drops routing state, grants, denials, proposals, the runtime
     * environment, the provider adapter and model profile, the transcript, and the reasoning and
     * token counters. The next send rebuilds them lazily. The handoff artifact and test overrides
     * are kept.
     */
    public void clearConversation() {
        canceled = true;

        int beforeCount = conversation.getMessageCount();
        conversation.clearMessages();
        int afterCount = conversation.getMessageCount();

        Debug.log.out("AsmAssistant: clearConversation() - messages before: " + beforeCount + ", after: " + afterCount);

        // Replaced only if one exists; otherwise the legacy loop creates it on first use anyway.
        if (scenarioRouter != null) {
            scenarioRouter = new ScenarioRouter();
            Debug.log.out("ConversationController: Reset ScenarioRouter for fresh prompt selection");
        }

        conversationState.setActiveScenario(null);
        conversationState.setLastAssistantEndedWithQuestion(false);

        authState.clearPending();
        pendingDenials.clear();
        pendingWorkflowProposals.clear();

        runtimeEnv = null;
        closeAndClearProviderAdapter();
        cachedModelProfile = null;
        assistantContext.resetForClearConversation();

        PromptManager.getInstance().refresh();

        closeTranscriptIfOpen();

        Debug.log.out("ConversationController: Reset stabilization state on clearConversation()");

        lastKnownInputTokens = 0;

        reasoningByAssistantOrdinal.clear();
        assistantMessageOrdinal = 0;
    }

    public void setHandoffArtifact(HandoffArtifact artifact) {
        this.handoffArtifact = artifact;
        if (artifact != null) {
            Debug.log.out("ConversationController: Handoff artifact set from " +
                (artifact.getStageCompleted() != null ? artifact.getStageCompleted().name() : "unknown"));
        }
    }

    public HandoffArtifact getHandoffArtifact() {
        return handoffArtifact;
    }

    public void clearHandoffArtifact() {
        if (handoffArtifact != null) {
            Debug.log.out("ConversationController: Handoff artifact cleared");
            this.handoffArtifact = null;
        }
    }

    /**
     * Starts the next stage with an empty conversation whose first turn receives the artifact
     * through buildContextForPrompt.
     */
    public void transitionToStageWithHandoff(HandoffArtifact artifact) {
        Debug.log.out("ConversationController: Stage transition with handoff");
        clearConversation();
        setHandoffArtifact(artifact);
    }

    /**
     * Before the router exists, the configure stage is reported.
     */
    public ScenarioRouter.WorkflowStage getCurrentWorkflowStage() {
        if (scenarioRouter != null) {
            return scenarioRouter.getWorkflowStage();
        }
        return ScenarioRouter.WorkflowStage.STAGE_1_CONFIGURE;
    }

    public boolean isInLoadTestStage() {
        return getCurrentWorkflowStage() == ScenarioRouter.WorkflowStage.STAGE_2_LOAD_TEST;
    }

    /**
     * Enforces the pairing rules the provider needs. History must be non-empty and start with a
     * user message, tool_use may appear only in assistant messages, and every tool_use id must be
     * answered in the following user message. Every tool_result id must refer to a tool_use in the
     * preceding assistant message. The exception carries the reason and the index of the offending
     * message.
     */
    public static void validateOutgoingConversation(ConversationBlockModel.Conversation conv) {
        if (conv == null || conv.size() == 0) {
            throw new com.dalvinia.trainer.asm.assistant.MalformedHistoryException(
                com.dalvinia.trainer.asm.assistant.MalformedHistoryException.Reason.EMPTY_CONVERSATION,
                0, "conversation has zero messages");
        }
        List<ConversationBlockModel.Message> messages = conv.getMessages();
        if (messages.get(0).getRole() != ConversationBlockModel.Role.USER) {
            throw new com.dalvinia.trainer.asm.assistant.MalformedHistoryException(
                com.dalvinia.trainer.asm.assistant.MalformedHistoryException.Reason.FIRST_MESSAGE_NOT_USER,
                0, "first message role is " + messages.get(0).getRole());
        }
        for (int i = 0; i < messages.size(); i++) {
            ConversationBlockModel.Message m = messages.get(i);
            Set<String> expectedToolUseIds = new HashSet<>();
            for (ConversationBlockModel.Block b : m.getBlocks()) {
                if (b.getKind() == ConversationBlockModel.BlockKind.TOOL_USE) {
                    if (m.getRole() != ConversationBlockModel.Role.ASSISTANT) {
                        throw new com.dalvinia.trainer.asm.assistant.MalformedHistoryException(
                            com.dalvinia.trainer.asm.assistant.MalformedHistoryException.Reason.ORPHAN_TOOL_USE,
                            i, "tool_use block on " + m.getRole() + " message");
                    }
                    expectedToolUseIds.add(((ConversationBlockModel.ToolUseBlock) b).getId());
                }
            }
            // Forward check: for [user, assistant{tool_use a,b}, user{tool_result a}], id b is
            // unanswered and PAIR_ID_MISMATCH is reported at index 1.
            if (!expectedToolUseIds.isEmpty()) {
                if (i + 1 >= messages.size()) {
                    throw new com.dalvinia.trainer.asm.assistant.MalformedHistoryException(
                        com.dalvinia.trainer.asm.assistant.MalformedHistoryException.Reason.ORPHAN_TOOL_USE,
                        i, "assistant tool_use has no following user tool_result message");
                }
                ConversationBlockModel.Message next = messages.get(i + 1);
                if (next.getRole() != ConversationBlockModel.Role.USER) {
                    throw new com.dalvinia.trainer.asm.assistant.MalformedHistoryException(
                        com.dalvinia.trainer.asm.assistant.MalformedHistoryException.Reason.ORPHAN_TOOL_USE,
                        i, "message after assistant tool_use is not a USER tool_result carrier");
                }
                Set<String> providedIds = new HashSet<>();
                for (ConversationBlockModel.Block b : next.getBlocks()) {
                    if (b.getKind() == ConversationBlockModel.BlockKind.TOOL_RESULT) {
                        providedIds.add(((ConversationBlockModel.ToolResultBlock) b).getToolUseId());
                    }
                }
                for (String expected : expectedToolUseIds) {
                    if (!providedIds.contains(expected)) {
                        throw new com.dalvinia.trainer.asm.assistant.MalformedHistoryException(
                            com.dalvinia.trainer.asm.assistant.MalformedHistoryException.Reason.PAIR_ID_MISMATCH,
                            i, "assistant tool_use id=" + expected + " has no matching tool_result in next user message");
                    }
                }
            }
            // Backward check, for user messages only, so a user message can be neither the first
            // message nor follow a non-assistant message while carrying tool_result blocks.
            if (m.getRole() != ConversationBlockModel.Role.USER) {
                continue;
            }
            Set<String> resultIds = new HashSet<>();
            for (ConversationBlockModel.Block b : m.getBlocks()) {
                if (b.getKind() == ConversationBlockModel.BlockKind.TOOL_RESULT) {
                    resultIds.add(((ConversationBlockModel.ToolResultBlock) b).getToolUseId());
                }
            }
            if (resultIds.isEmpty()) {
                continue;
            }
            if (i == 0) {
                throw new com.dalvinia.trainer.asm.assistant.MalformedHistoryException(
                    com.dalvinia.trainer.asm.assistant.MalformedHistoryException.Reason.ORPHAN_TOOL_RESULT,
                    i, "first message contains tool_result blocks");
            }
            ConversationBlockModel.Message prev = messages.get(i - 1);
            if (prev.getRole() != ConversationBlockModel.Role.ASSISTANT) {
                throw new com.dalvinia.trainer.asm.assistant.MalformedHistoryException(
                    com.dalvinia.trainer.asm.assistant.MalformedHistoryException.Reason.ORPHAN_TOOL_RESULT,
                    i, "tool_result user message not preceded by assistant tool_use");
            }
            Set<String> prevUseIds = new HashSet<>();
            for (ConversationBlockModel.Block b : prev.getBlocks()) {
                if (b.getKind() == ConversationBlockModel.BlockKind.TOOL_USE) {
                    prevUseIds.add(((ConversationBlockModel.ToolUseBlock) b).getId());
                }
            }
            for (String rid : resultIds) {
                if (!prevUseIds.contains(rid)) {
                    throw new com.dalvinia.trainer.asm.assistant.MalformedHistoryException(
                        com.dalvinia.trainer.asm.assistant.MalformedHistoryException.Reason.PAIR_ID_MISMATCH,
                        i, "tool_result tool_use_id=" + rid + " has no matching tool_use in previous assistant message");
                }
            }
        }
    }

    /**
     * Shortens history when context is nearly full: keeps the first message plus roughly the newer
     * half. Conversations of six or fewer messages are left alone. If the shortened history would
     * fail validation, the original is kept unchanged.
     */
    private void truncateConversationHistory() throws JSONException {
        ConversationBlockModel.Conversation current =
            conversation.asBlockModel();
        List<ConversationBlockModel.Message> messages =
            current.getMessages();
        int msgCount = messages.size();

        if (msgCount <= 6) {
            Debug.log.out("AsmAssistant: Cannot truncate - only " + msgCount + " messages");
            return;
        }

        Debug.log.out("AsmAssistant: Truncating conversation (had " + msgCount + " messages)");

        List<ConversationBlockModel.Message> retained =
            new ArrayList<>();

        // The first message is always kept, so history still starts with a user message.
        retained.add(messages.get(0));

        // Starts at the midpoint and steps back past user messages so the kept tail starts with an
        // assistant message right after message 0. For ten alternating messages, index 5 is an
        // assistant message, so messages 0 and 5 to 9 remain. For eight, index 4 is a user
        // message, so the tail starts at 3.
        int keepFromIndex = msgCount / 2;
        while (keepFromIndex > 1
            && keepFromIndex < msgCount
            && messages.get(keepFromIndex).getRole()
                == ConversationBlockModel.Role.USER) {
            keepFromIndex--;
        }

        // Drops trailing assistant messages that carry tool_use, since their results are not in
        // history yet and the validator would reject them.
        int tailEnd = msgCount;
        while ((tailEnd - 1) > keepFromIndex) {
            ConversationBlockModel.Message last =
                messages.get(tailEnd - 1);
            boolean hasUnmatchedTailToolUse =
                last.getRole() == ConversationBlockModel.Role.ASSISTANT
                    && containsBlockKind(last,
                        ConversationBlockModel.BlockKind.TOOL_USE);
            if (!hasUnmatchedTailToolUse) {
                break;
            }
            tailEnd--;
        }

        for (int i = keepFromIndex; i < tailEnd; i++) {
            retained.add(messages.get(i));
        }

        int removed = msgCount - retained.size();

        ConversationBlockModel.Conversation proposed =
            new ConversationBlockModel.Conversation(retained);
        try {
            validateOutgoingConversation(proposed);
        } catch (com.dalvinia.trainer.asm.assistant.MalformedHistoryException mhe) {
            Debug.log.out("AsmAssistant: Truncation would produce malformed conversation; aborting. Reason: "
                + mhe.getMessage());
            return;
        }

        AiConversation.applyBlockModel(conversation, proposed);

        // Ordinals no longer match positions after messages are removed, so the stored reasoning
        // is discarded and counting restarts.
        reasoningByAssistantOrdinal.clear();
        assistantMessageOrdinal = 0;

        Debug.log.out("AsmAssistant: Conversation truncated - now has " +
            conversation.getMessageCount() + " messages (removed " + removed + ", pair-preserved)");
    }

    /**
     * Returns true as soon as any block of the given kind is found.
     */
    private static boolean containsBlockKind(
        ConversationBlockModel.Message m,
        ConversationBlockModel.BlockKind kind) {
        for (ConversationBlockModel.Block b : m.getBlocks()) {
            if (b.getKind() == kind) {
                return true;
            }
        }
        return false;
    }

    @Deprecated
    private boolean isToolResultMessage(String content) {
        if (content == null) return false;
        if (content.startsWith("[") && content.contains("\"type\":\"tool_result\"")) {
            return true;
        }
        if (content.startsWith("{") && content.contains("\"type\":\"tool_result\"")) {
            return true;
        }
        return false;
    }

    public AiConversation getConversation() {
        return conversation;
    }

    /**
     * Prefers the workbench's active test case and falls back to the constructor's one when there
     * is none or the probe throws.
     */
    public HTTPTestCase getTestCase() {
        try {
            HTTPTestCase tc = new WorkbenchActiveTestCaseProvider().getActiveTestCase();
            if (tc != null) {
                return tc;
            }
        } catch (Throwable ignore) {}
        return fallbackTestCase;
    }

    public McpToolRegistry getToolRegistry() {
        return toolRegistry;
    }

    public boolean hasTools() {
        return toolRegistry != null && toolRegistry.getToolCount() > 0;
    }

    /**
     * Both readiness checks reflect only the shutdown flag.
     */
    public boolean isReady() {
        return !isShutdown;
    }

    public boolean isServerHealthy() {
        return !isShutdown;
    }

    /**
     * Sets the flag first so new sends throw, then releases the transcript and provider adapter.
     * The conversation history is left as is.
     */
    public void shutdown() {
        isShutdown = true;
        closeTranscriptIfOpen();
        closeAndClearProviderAdapter();
        cachedModelProfile = null;
        Debug.log.out("AsmAssistant: Controller shutdown complete");
    }

    /**
     * Shows the override profile's provider when set, else the cached one, else a placeholder.
     */
    public String getTransportStatus() {
        ModelProfile mp = (overrideModelProfile != null) ? overrideModelProfile : cachedModelProfile;
        String providerLabel = (mp != null) ? mp.providerKind().name() : "(no provider configured)";
        return "Backend: LOCAL (" + providerLabel + ") - Local MCP Architecture";
    }

    public String getDetailedBackendStatus() {
        ModelProfile mp = (overrideModelProfile != null) ? overrideModelProfile : cachedModelProfile;
        String providerLabel = (mp != null) ? mp.providerKind().name() : "(not configured)";
        String modelId = (mp != null) ? mp.modelId() : "(not configured)";
        StringBuilder sb = new StringBuilder();
        sb.append("Mode: LOCAL MCP\n");
        sb.append("Backend: ").append(providerLabel).append("\n");
        sb.append("Model: ").append(modelId).append("\n");
        sb.append("Tools: Local MCP (in-process)\n");
        sb.append("Status: ").append(isShutdown ? "Shutdown" : "Ready");
        return sb.toString();
    }

    /**
     * Only onProgressUpdate must be implemented; the other callbacks default to no-ops. Attaching
     * any listener also switches workflow proposals from automatic execution to user approval.
     */
    public interface ProgressListener {
        void onProgressUpdate(String status);

        default void onIntermediateText(String text) {
        }

        default void onPushMessage(String messageType, String content) {
        }

        default void onAuthorizationRequired(String toolName, String denialKind,
                                             String requestedInputJson) {
        }

    }

    public static class NoAccessException extends RuntimeException {
        public NoAccessException(String message) {
            super(message);
        }
    }

    /**
     * Carries the quota limit that was exceeded along with the message.
     */
    public static class QuotaExceededException extends RuntimeException {
        private final int limit;

        public QuotaExceededException(String message, int limit) {
            super(message);
            this.limit = limit;
        }

        public int getLimit() {
            return limit;
        }
    }

    /**
     * Immutable holder for the welcome text and tier status. hasAccess delegates to the tier, and
     * the other two checks compare with one specific tier each.
     */
    public static class WelcomeMessage {
        private final String text;
        private final String tierStatus;
        private final AccessTierService.AccessTier tier;

        public WelcomeMessage(String text, String tierStatus, AccessTierService.AccessTier tier) {
            this.text = text;
            this.tierStatus = tierStatus;
            this.tier = tier;
        }

        public String getText() {
            return text;
        }

        public String getTierStatus() {
            return tierStatus;
        }

        public AccessTierService.AccessTier getTier() {
            return tier;
        }

        public boolean hasAccess() {
            return tier.hasAiAccess();
        }

        public boolean isFreeTier() {
            return tier == AccessTierService.AccessTier.FREE_VERSION;
        }

        public boolean isUnlimited() {
            return tier == AccessTierService.AccessTier.LICENSED;
        }
    }

    private String getWelcomeText() {
        StringBuilder sb = new StringBuilder();
        sb.append("👋 **Welcome to AI Assistant!**\n\n");
        sb.append("I can help you configure your load test cases:\n\n");
        sb.append("• **Find and fix replay errors** - I'll diagnose issues and create detection rules\n");
        sb.append("• **Configure dynamic values** - Session tokens, CSRF tokens, and more\n");
        sb.append("• **Run ASM configuration** - Automatic session management setup\n");
        sb.append("• **Create load profiles** - Set up and run load tests\n\n");
        sb.append("Just describe what you need help with, and I'll guide you through it!");
        return sb.toString();
    }

    private String getWelcomeTextForGuests() {
        StringBuilder sb = new StringBuilder();
        sb.append("👋 **Welcome to AI Assistant!**\n\n");
        sb.append("The AI Assistant can help you configure load test cases, ");
        sb.append("find and fix replay errors, and run ASM configuration.\n\n");
        sb.append("**Sign in to get started** - Log in to your Acme Hub ");
        sb.append("account to try AI Assistant with a free trial.");
        return sb.toString();
    }

    /**
     * tierStatus is null for LICENSED and "Free Version" for every other tier, including tiers
     * without AI access.
     */
    public WelcomeMessage getWelcomeMessage() {
        AccessTierService.AccessResult access = AccessTierService.getInstance().getCurrentAccess();

        String welcomeText = getWelcomeText();
        String tierStatus;

        switch (access.getTier()) {
            case LICENSED:
                tierStatus = null;
                break;
            default:
                tierStatus = "Free Version";
                break;
        }

        return new WelcomeMessage(welcomeText, tierStatus, access.getTier());
    }

    /**
     * The welcome is shown only while the conversation has no messages.
     */
    public boolean shouldShowWelcomeMessage() {
        return conversation.getMessages().isEmpty();
    }

    /**
     * Keeps a pending workflow proposal together with the id of the tool call whose result
     * triggered it. declineSensitiveTool passes that id on in the decline record.
     */
    private static final class WorkflowProposalContext {
        final ProposeSensitiveToolCall propose;
        final String triggeringEventMarker;

        WorkflowProposalContext(ProposeSensitiveToolCall propose, String triggeringEventMarker) {
            this.propose = propose;
            this.triggeringEventMarker = triggeringEventMarker;
        }
    }

    /**
     * Routes the runtime environment's legacy dispatch into this controller's legacy loop. The
     * adapter and profile arguments are not passed on; the loop reads the controller's override or
     * cached fields instead.
     */
    private final class LegacyTurnDispatcherAdapter
            implements AssistantRuntimeEnvironment.LegacyTurnDispatcher {
        @Override
        public String dispatchLegacyTurn(String userMessage, String turnId,
                ProviderAdapter providerAdapter, ModelProfile modelProfile) throws Exception {
            return ConversationController.this
                .sendViaLocalLegacyImpl(userMessage, turnId);
        }
    }

}
