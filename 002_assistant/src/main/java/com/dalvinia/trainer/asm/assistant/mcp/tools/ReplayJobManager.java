/*
 * Tracks background replays started through the assistant and turns Replayer events into progress
 * and completion messages. startJob records a job under a random UUID and lazily registers one
 * listener with the Replayer singleton. From then on, each pageCompleted event advances every
 * active, uncancelled job, and each replayStopped event finishes them all. Jobs share the
 * activeJobs map and the single progressCallback, which must be set before events arrive for any
 * message to be sent; counts still advance without it. Finished jobs are removed from the map, so
 * getJobStatus can only report jobs that are running or cancelled.
 */
package com.dalvinia.trainer.asm.assistant.mcp.tools;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.HTTPTestCaseReplay;
import com.aldelix.util.Debug;
import com.dalvinia.analyzer.replay.Replayer;
import com.dalvinia.analyzer.replay.ReplayerListener;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton that tracks background replay jobs and their progress.
 * Registers with the Replayer to receive completion callbacks.
 */
public class ReplayJobManager {

    /**
     * Per-job state that status queries read and Replayer callbacks write, hence the atomic
     * counters and volatile flags. totalPages is fixed from the test case when the job starts.
     */
    private static class ReplayJob {
        final String jobId;
        final String testCaseName;
        final int totalPages;
        final long startTime;
        final AtomicInteger completedPages = new AtomicInteger(0);
        final AtomicInteger errorCount = new AtomicInteger(0);
        volatile boolean completed = false;
        volatile boolean cancelled = false;

        ReplayJob(String jobId, String testCaseName, int totalPages) {
            this.jobId = jobId;
            this.testCaseName = testCaseName;
            this.totalPages = totalPages;
            this.startTime = System.currentTimeMillis();
        }
    }

    /**
     * Callback interface for replay progress and completion notifications.
     */
    public interface ProgressCallback {
        /** Called after each completed page with a progress update */
        void onProgress(String jobId, JSONObject progress);

        /** Called when replay completes or fails */
        void onComplete(String jobId, JSONObject result);
    }

    private static ReplayJobManager instance;
    /**
     * Keyed by job ID. It is a concurrent map, so completeAllJobs can remove entries while
     * iterating and other threads can read it without extra locking.
     */
    private final ConcurrentHashMap<String, ReplayJob> activeJobs = new ConcurrentHashMap<>();
    private ProgressCallback progressCallback;
    /**
     * Stays null until the first startJob call. It is never cleared, and later calls skip
     * registration because it is set.
     */
    private ReplayerListener replayerListener;

    private ReplayJobManager() {
        // Listener will be registered when first job starts
    }

    /**
     * Synchronized so concurrent first calls cannot create two managers, each with its own job
     * map.
     */
    public static synchronized ReplayJobManager getInstance() {
        if (instance == null) {
            instance = new ReplayJobManager();
        }
        return instance;
    }

    /**
     * Set the callback for replay progress and completion notifications.
     */
    public void setProgressCallback(ProgressCallback callback) {
        this.progressCallback = callback;
    }

    /**
     * Start tracking a new replay job.
     * @param testCase The test case being replayed
     * @return The job ID for tracking
     */
    public String startJob(HTTPTestCase testCase) {
        String jobId = UUID.randomUUID().toString();
        // The page count is captured once; pages added to the test case later do not change the
        // job's total.
        int totalPages = testCase.getNumberPages();

        ReplayJob job = new ReplayJob(jobId, testCase.getName(), totalPages);
        // The job is stored before the listener is registered, so it is already in the map when a
        // page event can first reach it.
        activeJobs.put(jobId, job);

        // Ensure we're registered with the Replayer to get callbacks
        ensureReplayerListenerRegistered();

        Debug.log.out("ReplayJobManager: Started job " + jobId + " for " +
                      testCase.getName() + " (" + totalPages + " pages)");

        return jobId;
    }

    /**
     * Cancel a running job.
     */
    public void cancelJob(String jobId) {
        // Cancelling only sets the flag. The job stays in activeJobs, stops receiving page counts
        // and is skipped by completeAllJobs, so it is never removed and still counts toward
        // hasActiveJobs.
        ReplayJob job = activeJobs.get(jobId);
        if (job != null) {
            job.cancelled = true;
            Debug.log.out("ReplayJobManager: Cancelled job " + jobId);
        }
    }

    /**
     * Get the current status of a job.
     */
    public JSONObject getJobStatus(String jobId) throws JSONException {
        ReplayJob job = activeJobs.get(jobId);
        JSONObject status = new JSONObject();

        // A finished job has already been removed by completeAllJobs, so its ID also lands here as
        // not found.
        if (job == null) {
            status.put("found", false);
            status.put("message", "Job not found: " + jobId);
            return status;
        }

        status.put("found", true);
        status.put("jobId", jobId);
        status.put("testCaseName", job.testCaseName);
        status.put("totalPages", job.totalPages);
        status.put("completedPages", job.completedPages.get());
        status.put("errorCount", job.errorCount.get());
        status.put("completed", job.completed);
        status.put("cancelled", job.cancelled);
        status.put("elapsedSeconds", (System.currentTimeMillis() - job.startTime) / 1000);

        // The percent is an integer and is truncated: 3 of 8 pages gives 300 / 8 = 37. A zero-page
        // test case omits the field instead of dividing by zero.
        if (job.totalPages > 0) {
            int progress = (job.completedPages.get() * 100) / job.totalPages;
            status.put("progressPercent", progress);
        }

        return status;
    }

    /**
     * Ensure we're registered with the Replayer to receive callbacks.
     */
    private void ensureReplayerListenerRegistered() {
        if (replayerListener != null) {
            return; // Already registered
        }

        replayerListener = new ReplayerListener() {
            @Override
            public void aboutToStartReplay() {
                Debug.log.out("ReplayJobManager: About to start replay");
            }

            @Override
            public void replayStarted() {
                Debug.log.out("ReplayJobManager: Replay started");
            }

            @Override
            public void replayPaused() {
                Debug.log.out("ReplayJobManager: Replay paused");
            }

            @Override
            public void replayStopped() {
                // A stop event finishes every running job at once, whichever test case it belongs
                // to, because the event carries no job identity.
                Debug.log.out("ReplayJobManager: Replay stopped - completing all active jobs");
                // Mark all active jobs as completed
                completeAllJobs();
            }

            @Override
            public void isThinking(boolean thinking) {
                // Not needed
            }

            @Override
            public void pageCompleted(Object id) {
                // The page id is only logged; it is not matched to any job.
                Debug.log.out("ReplayJobManager: Page completed: " + id);
                onPageCompleted();
            }
        };

        // Register with Replayer
        Replayer.getInstance().addReplayerListener(replayerListener);
        Debug.log.out("ReplayJobManager: Registered replayer listener");
    }

    /**
     * Called when a page completes during replay - update all active jobs and emit progress.
     */
    private void onPageCompleted() {
        // Every running job is credited with the page, not just the one whose replay produced it,
        // because the event is not tied to a job.
        for (ReplayJob job : activeJobs.values()) {
            if (!job.completed && !job.cancelled) {
                int completed = job.completedPages.incrementAndGet();

                // Emit progress update if we have a callback
                if (progressCallback != null) {
                    try {
                        JSONObject progress = new JSONObject();
                        progress.put("type", "progress");
                        progress.put("jobId", job.jobId);
                        progress.put("testCaseName", job.testCaseName);
                        progress.put("completedPages", completed);
                        progress.put("totalPages", job.totalPages);
                        progress.put("errorCount", job.errorCount.get());

                        // Calculate percentage
                        if (job.totalPages > 0) {
                            // Uses the same truncating formula as getJobStatus; for example, 5 of
                            // 12 gives 41.
                            int percent = (completed * 100) / job.totalPages;
                            progress.put("progressPercent", percent);
                        }

                        // Calculate elapsed time
                        long elapsed = (System.currentTimeMillis() - job.startTime) / 1000;
                        progress.put("elapsedSeconds", elapsed);

                        // Estimate remaining time
                        if (completed > 0 && completed < job.totalPages) {
                            long estimatedTotal = (elapsed * job.totalPages) / completed;
                            long remaining = estimatedTotal - elapsed;
                            progress.put("estimatedRemainingSeconds", remaining);
                        }

                        progress.put("message", "Page " + completed + "/" + job.totalPages +
                                     " completed");

                        Debug.log.out("ReplayJobManager: Sending progress update for job " + job.jobId);
                        progressCallback.onProgress(job.jobId, progress);
                    } catch (JSONException e) {
                        Debug.log.out("ReplayJobManager: Failed to create progress JSON: " + e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Mark all active jobs as completed.
     */
    private void completeAllJobs() {
        // Removing entries while iterating values is allowed here because ConcurrentHashMap
        // iterators are weakly consistent and do not throw ConcurrentModificationException.
        for (ReplayJob job : activeJobs.values()) {
            if (!job.completed && !job.cancelled) {
                job.completed = true;

                if (progressCallback != null) {
                    try {
                        JSONObject result = buildFinalResult(job);
                        Debug.log.out("ReplayJobManager: Sending completion for job " + job.jobId);
                        progressCallback.onComplete(job.jobId, result);
                    } catch (JSONException e) {
                        Debug.log.out("ReplayJobManager: Failed to create completion JSON: " + e.getMessage());
                    }
                }

                // Remove the completed job
                activeJobs.remove(job.jobId);
            }
        }
    }

    /**
     * Build the final result JSON for completion callback.
     */
    private JSONObject buildFinalResult(ReplayJob job) throws JSONException {
        JSONObject result = new JSONObject();
        result.put("type", "complete");
        result.put("jobId", job.jobId);
        result.put("testCaseName", job.testCaseName);
        result.put("completed", true);  // CRITICAL: Signal to AI that replay is done

        long elapsed = (System.currentTimeMillis() - job.startTime) / 1000;
        result.put("elapsedSeconds", elapsed);
        result.put("completedPages", job.completedPages.get());
        result.put("totalPages", job.totalPages);

        // Get error count from the Replayer's replay object
        Replayer replayer = Replayer.getInstance();
        // The error count comes from the Replayer's current replay, not from the job's own
        // errorCount. If no replay is available or reading it throws, the count stays 0 and the
        // job is reported as a success.
        int errorCount = 0;
        try {
            HTTPTestCaseReplay replay = replayer.getReplay();
            if (replay != null) {
                List<com.aldelix.util.Error> errors = replay.getErrors();
                errorCount = errors != null ? errors.size() : 0;
                Debug.log.out("ReplayJobManager: Got " + errorCount + " errors from Replayer.getReplay()");
            } else {
                Debug.log.out("ReplayJobManager: Replayer.getReplay() returned null");
            }
        } catch (Exception e) {
            Debug.log.out("ReplayJobManager: Error getting replay errors: " + e.getMessage());
        }
        // hasErrors, success and status all derive from this one count: 0 errors gives success
        // true and COMPLETED, and any other count gives COMPLETED_WITH_ERRORS.
        result.put("errorCount", errorCount);
        result.put("hasErrors", errorCount > 0);
        result.put("success", errorCount == 0);
        result.put("status", errorCount == 0 ? "COMPLETED" : "COMPLETED_WITH_ERRORS");

        // Add message with explicit instruction for AI based on result
        if (errorCount == 0) {
            // The message doubles as an instruction to the model, telling it what to do next for
            // each outcome.
            result.put("message",
                "Replay completed successfully with NO ERRORS! All " + job.totalPages + " pages passed " +
                "in " + elapsed + " seconds. " +
                "TASK: Tell the user the good news. Briefly comment on the replay timing " +
                "and confirm the test case is configured correctly for load testing.");
        } else {
            result.put("message",
                "Replay completed with " + errorCount + " error(s) across " + job.totalPages + " pages " +
                "in " + elapsed + " seconds. " +
                "TASK: You MUST immediately call get_replay_errors to retrieve the error details, " +
                "analyze them, and begin fixing the issues. Do not just report the errors - " +
                "diagnose the root cause and take corrective action.");
        }

        return result;
    }

    /**
     * Check if there are any active jobs.
     */
    public boolean hasActiveJobs() {
        // Cancelled jobs stay in the map, so this can remain true after every running job has
        // finished.
        return !activeJobs.isEmpty();
    }

    /**
     * Get the number of active jobs.
     */
    public int getActiveJobCount() {
        return activeJobs.size();
    }
}
