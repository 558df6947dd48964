/*
 * Exposes a tool named run_replay that starts a replay of the test case in the active editor tab
 * and reports the outcome as JSON. execute first checks its preconditions: no ASM job running, a
 * test case and repository present, and no replay already playing. It then configures the shared
 * Replayer singleton inside a task that runs on the SWT UI thread or, when no display can be used,
 * on the caller thread. After that it either waits on a latch that a replay listener counts down,
 * or registers a streaming job and returns at once. The playMode string is read by both
 * getPlayMode and getThinkTimeLimit, which together choose the stepping mode and the think-time
 * cap. A blocking run that ends with zero errors marks the test case verified at the epoch read
 * before the replay began.
 */
package com.dalvinia.trainer.asm.assistant.mcp.tools;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.HTTPTestCaseReplay;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.trainer.model.replay.ThinkTimeGenerator;
import com.aldelix.util.Debug;
import com.dalvinia.analyzer.replay.Replayer;
import com.dalvinia.analyzer.replay.ReplayerListener;
import com.dalvinia.net.http.PlayMode;
import com.dalvinia.net.http.ReplayMode;
import com.dalvinia.repository.Repository;
import com.dalvinia.trainer.asm.assistant.mcp.ActiveTestCaseProvider;
import com.dalvinia.trainer.asm.assistant.mcp.McpTool;
import com.dalvinia.trainer.asm.assistant.mcp.VerificationState;
import com.dalvinia.util.Duration;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.swt.widgets.Display;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs a replay on the current test case to verify the ASM configuration works.
 * Also shows the user how to do this themselves.
 */
public class RunReplayTool implements McpTool {

    /**
     * Supplies the active test case and repository. It is queried at the start of execute and
     * again after a blocking replay ends, so the two reads can return different objects if the
     * active tab changes in between.
     */
    private final ActiveTestCaseProvider testCaseProvider;

    public RunReplayTool(ActiveTestCaseProvider testCaseProvider) {
        this.testCaseProvider = testCaseProvider;
    }

    @Override
    public String getName() {
        // Messages in this class point the caller to sibling tools by names of this same form
        // (get_replay_errors, get_asm_status, get_replay_status).
        return "run_replay";
    }

    @Override
    public String getDescription() {
        // The defaults stated here (blocking, 120 seconds) are not read from anywhere; they must
        // be kept in step with the literal defaults that execute passes to optBoolean and optInt.
        return "Run a replay of the current test case to verify configuration works correctly. "
            + "Use this after creating detection rules and running ASM to test if errors are fixed. "
            + "Blocks until the replay finishes (default timeoutSeconds=120) and returns the "
            + "final result -- error count, status, and (on completion) errors per transaction. "
            + "After it returns, call get_replay_errors for detail if the replay had errors. "
            + "Streaming mode (waitForCompletion=false) exists for the desktop UI; the LLM tool "
            + "caller has no channel for async progress events after a tool result returns, so "
            + "the default is blocking. "
            + "Tell the user they can also click the green Play button in the toolbar.";
    }

    /**
     * Builds a JSON Schema object for the four optional arguments. Because required is an empty
     * array, an empty args object is valid and every value falls back to the defaults hard-coded
     * in execute.
     */
    @Override
    public JSONObject getInputSchema() {
        try {
            JSONObject schema = new JSONObject();
            schema.put("type", "object");

            JSONObject properties = new JSONObject();

            JSONObject playMode = new JSONObject();
            playMode.put("type", "string");
            playMode.put("description", "Replay mode: 'fast' (no think time, fastest), 'limited' (capped think time), "
                + "'recorded' (actual recorded delays), 'page' (one page at a time), 'transaction' (one transaction at a time)");
            playMode.put("default", "fast");
            // The enum lists exactly the five strings that the switches in getPlayMode and
            // getThinkTimeLimit name. Any other string that reaches execute is lowercased and then
            // falls into their default branches.
            JSONArray enumValues = new JSONArray();
            enumValues.put("fast");
            enumValues.put("limited");
            enumValues.put("recorded");
            enumValues.put("page");
            enumValues.put("transaction");
            playMode.put("enum", enumValues);
            properties.put("playMode", playMode);

            JSONObject showMenuPath = new JSONObject();
            showMenuPath.put("type", "boolean");
            showMenuPath.put("description", "If true (default), include manual UI instructions so the user learns how "
                + "to run replay themselves.");
            showMenuPath.put("default", true);
            properties.put("showMenuPath", showMenuPath);

            JSONObject waitForCompletion = new JSONObject();
            waitForCompletion.put("type", "boolean");
            waitForCompletion.put("description", "If true (default), blocks until replay finishes and returns "
                    + "the final state -- error count, status, mostRecentReplay summary. If false, returns "
                    + "immediately with status=STARTED and streams progress events; the desktop UI "
                    + "surface listens to those events, but the LLM agent does NOT receive them and "
                    + "will stall thinking the replay is still running. Leave at the default unless "
                    + "you have a specific reason to opt into streaming.");
            waitForCompletion.put("default", true);
            properties.put("waitForCompletion", waitForCompletion);

            JSONObject timeoutSeconds = new JSONObject();
            timeoutSeconds.put("type", "integer");
            timeoutSeconds.put("description", "Maximum seconds to wait for replay completion (only used if waitForCompletion=true). "
                + "Default is 120 seconds (2 minutes). Increase for larger test cases.");
            timeoutSeconds.put("default", 120);
            // The minimum is only advertised and execute does not check it. CountDownLatch.await
            // with zero or a negative value returns at once, so the reply would be TIMEOUT unless
            // the replay had already stopped.
            timeoutSeconds.put("minimum", 5);
            properties.put("timeoutSeconds", timeoutSeconds);

            schema.put("properties", properties);
            schema.put("required", new JSONArray());

            return schema;
        } catch (JSONException e) {
            // JSONException is checked in org.json and getInputSchema declares no checked
            // exceptions, so the failure is rethrown unchecked.
            throw new RuntimeException("Failed to create input schema", e);
        }
    }

    /**
     * Handles one tool call. Each precondition failure is returned as a JSON object with success
     * false rather than thrown, while JSONException is wrapped and any other exception propagates
     * through the throws clause.
     */
    @Override
    public JSONObject execute(JSONObject args) throws Exception {
        // Replays are not allowed while ASM is running.
        if (AsmJobManager.isRunning()) {
            // This check runs before any argument is read, so showMenuPath has no effect on the
            // blocked reply.
            JSONObject blocked = new JSONObject();
            blocked.put("success", false);
            blocked.put("error", "asm_in_progress");
            blocked.put("message", "ASM analysis is still running. Replays are blocked until "
                    + "it completes. Call get_asm_status to check progress before retrying run_replay.");
            Debug.log.out("RunReplayTool: blocked — ASM is currently running");
            return blocked;
        }

        try {
            // Each opt call returns its given default when the key is absent, so a call with {}
            // means fast mode, instructions shown, blocking, and a 120-second timeout.
            String playModeStr = args.optString("playMode", "fast");
            boolean showMenuPath = args.optBoolean("showMenuPath", true);
            boolean waitForCompletion = args.optBoolean("waitForCompletion", true);
            int timeoutSeconds = args.optInt("timeoutSeconds", 120);

            // Check if we have a test case loaded
            HTTPTestCase testCase = testCaseProvider.getActiveTestCase();
            if (testCase == null) {
                JSONObject error = new JSONObject();
                error.put("success", false);
                error.put("error", "No test case loaded");
                error.put("message", "Please open a test case (.wpt file) in the editor before running replay. " +
                          "The AI Assistant works with the currently active test case tab.");

                // The manual hint is added only when showMenuPath is true; the repository error
                // below never carries one.
                if (showMenuPath) {
                    error.put("manualInstructions", "To run replay manually: " +
                              "Click the green Play button (▶️) in the toolbar at the top of the test case editor.");
                }

                return error;
            }

            // Get the repository for the test case
            Repository repository = testCaseProvider.getActiveRepository();
            if (repository == null) {
                JSONObject error = new JSONObject();
                error.put("success", false);
                error.put("error", "Cannot find repository for test case");
                error.put("message", "The test case's repository could not be found.");
                return error;
            }

            // Check if replayer is already running
            Replayer replayer = Replayer.getInstance();
            // The Replayer is process-wide, so a replay started from the toolbar also trips this
            // check. The check runs before any job or listener is registered, so this early return
            // has nothing to clean up.
            if (replayer.isPlaying()) {
                JSONObject error = new JSONObject();
                error.put("success", false);
                error.put("error", "Replay already in progress");
                error.put("message", "A replay is already running. Wait for it to complete or stop it first.");

                if (showMenuPath) {
                    error.put("stopInstructions", "To stop replay: Click the red Stop button (⏹) in the toolbar.");
                }
                return error;
            }

            // Get test case info
            String testCaseName = testCase.getName();
            int totalPages = testCase.getNumberPages();

            Debug.log.out("RunReplayTool: Starting replay on test case: " + testCaseName + " (" + totalPages + " pages)");

            // Capture the verification epoch before the replay starts.
            VerificationState preReplayState = VerificationState.forTestCase(testCase);
            // The epoch is read before play so that a clean result is recorded against the state
            // that existed when the replay began, rather than against one read afterwards. A
            // missing VerificationState gives 0.
            long epochAtStart = preReplayState != null ? preReplayState.currentEpoch() : 0;

            // Mode and think time are resolved separately. For example "limited" yields
            // DEFAULT_MODE_REPLAY_INTERACTIVE plus the configured maximum think time, while "page"
            // yields SINGLE_PAGE with no delay.
            PlayMode playMode = getPlayMode(playModeStr);
            final Duration thinkTimeLimit = getThinkTimeLimit(playModeStr);

            // Set up replay listener for completion detection
            String jobId = null;
            // In streaming mode no listener is attached by this method. The id from startJob is
            // returned to the caller, and it is cancelled if the start fails.
            if (!waitForCompletion) {
                // Register streaming job for background monitoring
                ReplayJobManager jobManager = ReplayJobManager.getInstance();
                jobId = jobManager.startJob(testCase);
                Debug.log.out("RunReplayTool: Registered streaming job: " + jobId);
            }
            // The latch exists only in blocking mode, and the listener that counts it down is
            // created under the same condition, so countDown is never called on null.
            final CountDownLatch completionLatch = waitForCompletion ? new CountDownLatch(1) : null;
            final AtomicBoolean replayStartedFlag = new AtomicBoolean(false);

            ReplayerListener completionListener = null;
            if (waitForCompletion) {
                completionListener = new ReplayerListener() {
                    @Override
                    public void aboutToStartReplay() {
                        Debug.log.out("RunReplayTool: About to start replay");
                    }

                    @Override
                    public void replayStarted() {
                        replayStartedFlag.set(true);
                        Debug.log.out("RunReplayTool: Replay started");
                    }

                    @Override
                    public void replayPaused() {
                        Debug.log.out("RunReplayTool: Replay paused");
                    }

                    @Override
                    public void replayStopped() {
                        Debug.log.out("RunReplayTool: Replay stopped - signaling completion");
                        // replayStopped is the only callback that releases the waiting thread. A
                        // paused replay keeps the count at one until it is stopped or the timeout
                        // elapses.
                        completionLatch.countDown();
                    }

                    @Override
                    public void isThinking(boolean thinking) {
                    }

                    @Override
                    public void pageCompleted(Object pageID) {
                        Debug.log.out("RunReplayTool: Page completed: " + pageID);
                    }
                };

                // The listener is registered before play is called, so the stop event of a very
                // short replay cannot arrive before anyone is listening.
                replayer.addReplayerListener(completionListener);
            }

            // Run the replay - must use final reference for inner class
            final HTTPTestCase finalTestCase = testCase;
            final PlayMode finalPlayMode = playMode;
            final Repository finalRepository = repository;
            // These two objects carry the task's outcome back to execute, since the task may run
            // on the UI thread. The AtomicBoolean keeps the flag visible across threads.
            final AtomicBoolean startSuccess = new AtomicBoolean(false);
            final StringBuilder startError = new StringBuilder();

            // Runs on the SWT UI thread when a display is available; otherwise
            // it is run synchronously on the caller thread.
            final Runnable playTask = new Runnable() {
                @Override
                public void run() {
                    try {
                        Replayer replayer = Replayer.getInstance();
                        replayer.setTestcase(finalRepository, finalTestCase);
                        // Fast mode is always off. The pacing difference between fast, limited and
                        // recorded comes only from the ThinkTimeGenerator built from
                        // thinkTimeLimit, which is null for recorded.
                        replayer.setFastMode(false);
                        replayer.setThinkTimeGenerator(new ThinkTimeGenerator(thinkTimeLimit));
                        replayer.setReplayMode(ReplayMode.INTERACTIVE);
                        replayer.setPlayMode(finalPlayMode);
                        // A start counts as successful when play returns without throwing; errors
                        // found by the replay itself are reported later, from the stored replay
                        // data.
                        replayer.play();

                        startSuccess.set(true);
                        Debug.log.out("RunReplayTool: Replay started for: " + finalTestCase.getName());
                    } catch (Exception e) {
                        Debug.log.out("RunReplayTool: Replay execution failed: " + e.getMessage());
                        // If the exception has no message, append writes "null", so the reply
                        // reads "Replay could not be started: null".
                        startError.append(e.getMessage());
                        e.printStackTrace();
                    }
                }
            };

            // Dispatch to UI thread if an SWT display exists; else run sync on caller.
            // NoClassDefFoundError and IllegalStateException signal that SWT or its
            // display is not usable (headless mode).
            boolean dispatchedToUi = false;
            try {
                // Exceptions thrown inside playTask are caught by the task itself. So only
                // failures in obtaining or using the Display reach the three catch blocks below,
                // and those are what trigger the caller-thread fallback.
                dispatchPlayOnUiThread(playTask);
                dispatchedToUi = true;
            } catch (NoClassDefFoundError ncdfe) {
                Debug.log.out("RunReplayTool: SWT/UI not available (" + ncdfe.getMessage()
                        + "); running replay synchronously on caller thread (headless mode)");
            } catch (IllegalStateException ise) {
                Debug.log.out("RunReplayTool: Display not initialized (" + ise.getMessage()
                        + "); running replay synchronously on caller thread (headless mode)");
            } catch (org.eclipse.swt.SWTError swte) {
                Debug.log.out("RunReplayTool: Display not available (" + swte.getMessage()
                        + "); running replay synchronously on caller thread (headless mode)");
            }
            if (!dispatchedToUi) {
                // In this branch the replayer is configured and started on the tool's own calling
                // thread, and startSuccess is settled when run returns.
                playTask.run();
            }

            // Check if start was successful
            if (!startSuccess.get()) {
                // Clean up listener if we added one
                if (completionListener != null) {
                    replayer.removeReplayerListener(completionListener);
                }
                // Cancel the job if we created one
                if (jobId != null) {
                    ReplayJobManager.getInstance().cancelJob(jobId);
                }
                JSONObject error = new JSONObject();
                error.put("success", false);
                error.put("error", "Failed to start replay");
                error.put("message", "Replay could not be started: " + startError.toString());
                return error;
            }

            // Wait for completion if requested
            boolean completedInTime = true;
            if (waitForCompletion && completionLatch != null) {
                Debug.log.out("RunReplayTool: Waiting for replay completion (timeout: " + timeoutSeconds + "s)");

                try {
                    // await returns false if the timeout elapses while the count is still one. The
                    // finally block removes the listener on timeout and on interruption alike, so
                    // a replay that keeps running no longer signals this call's latch.
                    completedInTime = completionLatch.await(timeoutSeconds, TimeUnit.SECONDS);
                } finally {
                    // Clean up listener
                    replayer.removeReplayerListener(completionListener);
                }
            }

            // Build response - including completion results if waited
            JSONObject result = new JSONObject();
            // A success value of true only means the replay started. The outcome is in status,
            // which is COMPLETED, TIMEOUT or STARTED.
            result.put("success", true);
            result.put("testCaseName", testCaseName);
            result.put("playMode", playModeStr);
            result.put("totalPages", totalPages);

            if (waitForCompletion) {
                if (completedInTime) {
                    result.put("completed", true);
                    result.put("status", "COMPLETED");

                    // Refresh test case to get latest replay results
                    HTTPTestCase refreshedTestCase = testCaseProvider.getActiveTestCase();
                    if (refreshedTestCase != null) {
                        List<HTTPTestCaseReplay> replays = refreshedTestCase.getReplays();
                        if (replays != null && !replays.isEmpty()) {
                            // The last list entry is taken as the run that just finished; for
                            // example, with three replays stored, index 2 is read.
                            HTTPTestCaseReplay mostRecent = replays.get(replays.size() - 1);

                            List<com.aldelix.util.Error> errors = mostRecent.getErrors();
                            // A null error list counts as zero errors, which also leads to the
                            // test case being marked verified.
                            int errorCount = errors != null ? errors.size() : 0;

                            result.put("errorCount", errorCount);
                            result.put("hasErrors", errorCount > 0);

                            if (errorCount == 0) {
                                // Zero errors on the currently-active test case. If that
                                // is also the test case the replay was started on, mark
                                // it verified at the epoch captured before the replay.
                                if (refreshedTestCase == finalTestCase) {
                                    VerificationState vs = VerificationState.forTestCase(finalTestCase);
                                    if (vs != null) {
                                        vs.markVerified(epochAtStart);
                                    }
                                }
                                result.put("message", "Replay completed successfully with NO ERRORS! "
                                        + "The test case configuration is working correctly.");
                            } else {
                                result.put("message", "Replay completed with " + errorCount + " error(s). " +
                                         "Use get_replay_errors to see details and determine what needs to be fixed.");
                            }
                        } else {
                            result.put("message", "Replay completed but no replay data found.");
                        }
                    } else {
                        result.put("message", "Replay completed but test case no longer available.");
                    }
                } else {
                    result.put("completed", false);
                    result.put("status", "TIMEOUT");
                    // After a timeout the replay may still be playing, so another run_replay call
                    // is refused by the already-in-progress check until it stops.
                    result.put("message", "Replay did not complete within " + timeoutSeconds + " seconds. " +
                             "It may still be running. Use get_replay_status to check, or increase timeoutSeconds.");
                }
            } else {
                result.put("completed", false);
                result.put("status", "STARTED");
                // jobId is the value startJob returned earlier under the same
                // waitForCompletion=false condition.
                result.put("jobId", jobId);
                result.put("streaming", true);
                result.put("message", "Replay has started on test case '" + testCaseName + "' (" + totalPages + " pages). " +
                         "You will receive progress updates as each page completes, and final results when finished.");
            }

            if (showMenuPath) {
                // These instructions are appended to every successful start, whether the status is
                // COMPLETED, TIMEOUT or STARTED, whenever showMenuPath is true.
                result.put("manualInstructions", "In the future, you can run replay manually by:\n" +
                          "1. Click the **green Play button** (▶️) in the toolbar at the top\n" +
                          "2. Or use the dropdown arrow next to Play for different modes:\n" +
                          "   - Play (with limited think time)\n" +
                          "   - Play Fast (no think time)\n" +
                          "   - Play Next Page\n" +
                          "   - Play Next Transaction");
            }

            return result;

        } catch (JSONException e) {
            throw new RuntimeException("Failed to process JSON", e);
        }
    }

    private PlayMode getPlayMode(String modeStr) {
        // toLowerCase makes matching case-insensitive, so "Page" selects SINGLE_PAGE. Fast,
        // limited, recorded and unknown strings all map to the same interactive mode, which leaves
        // their difference to getThinkTimeLimit.
        switch (modeStr.toLowerCase()) {
            case "fast":
                return PlayMode.DEFAULT_MODE_REPLAY_INTERACTIVE;
            case "limited":
                return PlayMode.DEFAULT_MODE_REPLAY_INTERACTIVE;
            case "recorded":
                return PlayMode.DEFAULT_MODE_REPLAY_INTERACTIVE;
            case "page":
                return PlayMode.SINGLE_PAGE;
            case "transaction":
                return PlayMode.SINGLE_URL;
            default:
                return PlayMode.DEFAULT_MODE_REPLAY_INTERACTIVE;
        }
    }

    private Duration getThinkTimeLimit(String modeStr) {
        // The stepping modes page and transaction get no delay, like fast, while unrecognised
        // strings get the same configured cap as limited.
        switch (modeStr.toLowerCase()) {
            case "fast":
            case "page":
            case "transaction":
                return Duration.NO_DELAY;
            case "limited":
                return SystemProperties.getInstance().getReplayMaxThinkTime();
            case "recorded":
                return null; // No limit - use recorded times
            default:
                return SystemProperties.getInstance().getReplayMaxThinkTime();
        }
    }

    /**
     * Runs the given play task synchronously on the SWT UI thread. Factored out
     * so execute() can catch Display-unavailable and fall back to sync-on-caller.
     */
    private void dispatchPlayOnUiThread(final Runnable playTask) {
        // Any error raised while obtaining the default Display or dispatching to it propagates to
        // execute, whose catch blocks decide whether to fall back to the caller thread.
        Display.getDefault().syncExec(playTask);
    }
}
