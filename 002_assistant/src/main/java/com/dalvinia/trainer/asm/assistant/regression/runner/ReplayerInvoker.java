package com.dalvinia.trainer.asm.assistant.regression.runner;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.HTTPTestCaseReplay;
import com.aldelix.util.Debug;
import com.aldelix.util.Error;
import com.dalvinia.analyzer.replay.Replayer;
import com.dalvinia.analyzer.replay.ReplayerListener;
import com.dalvinia.net.http.PlayMode;
import com.dalvinia.net.http.ReplayMode;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.RepositoryManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Runs the regression runner's replays through the load tester's {@link Replayer}, as the
 * {@code run_replay} tool does without a display: the baseline replay of a case's
 * {@code - configured} test case ({@link BaselineReplayGate.ReplayInvoker}) and the replay of the
 * AI's output test case ({@link CaseRunner.PostAiReplayInvoker}).
 *
 * <p>The test cases replay against the URLs they were recorded with, the case's demo backend.
 * A replay without errors is PASS; one whose errors all say the backend could not be reached
 * (connection refused, unknown host) is DEMO_UNREACHABLE; any other is FAIL with the errors'
 * messages. A replay that does not end within {@link #TIMEOUT_SECONDS} is stopped and thrown as
 * a {@link RuntimeException}, which the gate and {@link CaseRunner} record as DEMO_UNREACHABLE.</p>
 */
public final class ReplayerInvoker implements BaselineReplayGate.ReplayInvoker, CaseRunner.PostAiReplayInvoker {

    /** How long a replay may take: the {@code run_replay} tool's default time-out. */
    static final int TIMEOUT_SECONDS = 120;

    private final Map<String, CorpusCase> cases = new HashMap<String, CorpusCase>();

    /**
     * @param cases the enumerated corpus; the baseline replays find their case here by id
     */
    public ReplayerInvoker(List<CorpusCase> cases) {
        for (CorpusCase c : cases) {
            this.cases.put(c.getCaseId(), c);
        }
    }

    /** Replays the case's {@code - configured} test case from its .wpt. */
    @Override
    public BaselineReplayGate.BaselineInvocation invoke(String caseId, String backendUrl) {
        CorpusCase c = cases.get(caseId);
        if (c == null) {
            throw new IllegalArgumentException("unknown case: " + caseId);
        }
        Repository repository;
        try {
            repository = RepositoryManager.getInstance().openWptRepository(c.getRecordingWpt().getPath(), null);
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException("failed to open WPT for case " + caseId + ": " + e.getMessage(), e);
        }
        try {
            HTTPTestCase configured = null;
            for (HTTPTestCase tc : repository.getTestcaseList()) {
                if (tc.getName() != null && tc.getName().toLowerCase().endsWith(CorpusCase.CONFIGURED_SUFFIX.toLowerCase())) {
                    configured = tc;
                }
            }
            if (configured == null) {
                throw new IllegalStateException("no test case with suffix '" + CorpusCase.CONFIGURED_SUFFIX
                    + "' in " + c.getRecordingWpt().getAbsolutePath());
            }
            return replay(repository, configured, backendUrl);
        } finally {
            RepositoryManager.getInstance().closeRepository(repository);
        }
    }

    /** Replays the AI's output test case in the open repository that holds it. */
    @Override
    public BaselineReplayGate.BaselineInvocation invoke(HTTPTestCase aiOutputTestCase, String demoBackendUrl) {
        Repository repository = null;
        for (Repository open : RepositoryManager.getInstance().getRepositoryList()) {
            if (open.getTestcaseList().contains(aiOutputTestCase)) {
                repository = open;
            }
        }
        if (repository == null) {
            throw new IllegalStateException("no open repository holds " + aiOutputTestCase.getName());
        }
        return replay(repository, aiOutputTestCase, demoBackendUrl);
    }

    private static synchronized BaselineReplayGate.BaselineInvocation replay(Repository repository,
                                                                             HTTPTestCase testcase,
                                                                             String backendUrl) {
        final CountDownLatch stopped = new CountDownLatch(1);
        ReplayerListener listener = new ReplayerListener() {
            @Override public void aboutToStartReplay() { }
            @Override public void replayStarted() { }
            @Override public void replayPaused() { }
            @Override public void replayStopped() { stopped.countDown(); }
            @Override public void isThinking(boolean thinking) { }
            @Override public void pageCompleted(Object pageID) { }
        };
        Replayer replayer = Replayer.getInstance();
        if (replayer.isPlaying()) {
            throw new IllegalStateException("a replay is already in progress");
        }
        Debug.log.out("ReplayerInvoker: replaying " + testcase.getName() + " against " + backendUrl);
        replayer.addReplayerListener(listener);
        try {
            replayer.setTestcase(repository, testcase);
            replayer.setFastMode(true);
            replayer.setReplayMode(ReplayMode.INTERACTIVE);
            replayer.setPlayMode(PlayMode.DEFAULT_MODE_REPLAY_INTERACTIVE);
            replayer.play();
            if (!stopped.await(TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                replayer.requestStop();
                throw new IllegalStateException("replay of " + testcase.getName() + " did not end within "
                    + TIMEOUT_SECONDS + " seconds");
            }
        } catch (Exception e) {
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            }
            throw new IllegalStateException("replay of " + testcase.getName() + " failed: " + e.getMessage(), e);
        } finally {
            replayer.removeReplayerListener(listener);
        }

        List<HTTPTestCaseReplay> replays = testcase.getReplays();
        List<Error> errors = replays.get(replays.size() - 1).getErrors();
        List<String> messages = new ArrayList<String>();
        boolean unreachable = !errors.isEmpty();
        for (Error error : errors) {
            messages.add(error.toString());
            unreachable &= isUnreachable(error.toString());
        }
        Debug.log.out("ReplayerInvoker: " + testcase.getName() + " replayed with " + errors.size() + " error(s)");
        BaselineReplayGate.BaselineResult.Outcome outcome = errors.isEmpty()
            ? BaselineReplayGate.BaselineResult.Outcome.PASS
            : unreachable
                ? BaselineReplayGate.BaselineResult.Outcome.DEMO_UNREACHABLE
                : BaselineReplayGate.BaselineResult.Outcome.FAIL;
        return new BaselineReplayGate.BaselineInvocation(outcome, errors.size(), messages);
    }

    private static boolean isUnreachable(String message) {
        String lower = message.toLowerCase();
        return lower.contains("connection refused") || lower.contains("unresolvedaddress") || lower.contains("unknownhost");
    }
}
