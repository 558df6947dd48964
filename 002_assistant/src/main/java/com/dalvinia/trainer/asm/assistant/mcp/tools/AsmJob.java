package com.dalvinia.trainer.asm.assistant.mcp.tools;

import org.json.JSONObject;

/**
 * State of one ASM run, polled from other threads. Each field is volatile, so a reader sees every
 * single write. A reader may still combine values written at different moments.
 */
public class AsmJob {
    
    public enum Status {
        IDLE,      // Not running
        RUNNING,   // Currently executing
        COMPLETED, // Finished successfully
        FAILED,    // Failed with error
        CANCELLED  // Cancelled by user
    }
    
    private final String testCaseName;
    private final long startTime;
    
    // Status - use volatile for cross-thread visibility
    private volatile Status status;
    private volatile long endTime;
    private volatile String resultMessage;
    private volatile String errorMessage;
    private volatile Exception error;
    
    // Progress tracking - THESE MUST BE VOLATILE for cross-thread visibility
    private volatile int stepsCompleted;
    private volatile int totalSteps;
    private volatile String currentTask;
    private volatile String currentFieldName;
   	  
   	private volatile JSONObject assignmentSummary;
    
    /**
     * Creates a new ASM job
     */
    public AsmJob(String testCaseName) {
        this.testCaseName = testCaseName;
        this.startTime = System.currentTimeMillis();
        // Starts as RUNNING. This class never sets IDLE.
        this.status = Status.RUNNING;
        this.stepsCompleted = 0;
        this.totalSteps = 0;
        this.currentTask = "Initializing";
    }
    
    /**
     * Gets the current status (thread-safe)
     */
    public Status getStatus() {
        return status;
    }
    
    /**
     * @return true if job is currently running
     */
    public boolean isRunning() {
        return status == Status.RUNNING;
    }
    
    /**
     * @return true if job is complete (success, failure or cancellation)
     */
    public boolean isComplete() {
        return status == Status.COMPLETED 
            || status == Status.FAILED 
            || status == Status.CANCELLED;
    }
    
    /**
     * Marks the job as successfully completed
     */
    public void complete(String message) {
        // endTime is written before the volatile status. A reader that sees a terminal status
        // therefore also sees endTime.
        this.endTime = System.currentTimeMillis();
        this.resultMessage = message;
        this.status = Status.COMPLETED;
    }
    
    /**
     * Marks the job as failed
     */
    public void fail(String message, Exception error) {
        this.endTime = System.currentTimeMillis();
        this.errorMessage = message;
        this.error = error;
        this.status = Status.FAILED;
    }
    
    /**
     * Marks the job as cancelled
     */
    public void cancel() {
        this.endTime = System.currentTimeMillis();
        // Cancellation reports through resultMessage. errorMessage and error stay null.
        this.resultMessage = "Operation cancelled by user";
        this.status = Status.CANCELLED;
    }
    
    /**
     * Sets the total number of steps for progress tracking
     */
    public void setTotalSteps(int totalSteps) {
        this.totalSteps = totalSteps;
    }
    
    /**
     * Updates the current progress (MCP-specific)
     */
    public void updateProgress(int stepsCompleted, String currentTask) {
        this.stepsCompleted = stepsCompleted;
        this.currentTask = currentTask;
    }
    
    /**
     * Called when a progress step is completed (for ProgressListener adapter)
     * Increments the step counter
     */
    public void stepCompleted() {
        this.stepsCompleted++;
    }
    
    /**
     * Sets the current field being processed (for detailed status)
     */
    public void setCurrentField(String fieldName) {
        this.currentFieldName = fieldName;
    }
    
    /**
     * Sets the current task description
     */
    public void setCurrentTask(String task) {
        this.currentTask = task;
    }
    
    /**
     * Gets the test case name
     */
    public String getTestCaseName() {
        return testCaseName;
    }
    
    /**
     * Gets the start time
     */
    public long getStartTime() {
        return startTime;
    }
    
    /**
     * Gets the end time (0 if still running)
     */
    public long getEndTime() {
        // Stays 0 until complete, fail or cancel runs.
        return endTime;
    }
    
    /**
     * Gets elapsed time in milliseconds
     */
    public long getElapsedTimeMs() {
        // Once the job is terminal, elapsed time is frozen at endTime - startTime.
        if (isComplete()) {
            return endTime - startTime;
        } else {
            return System.currentTimeMillis() - startTime;
        }
    }
    
    /**
     * Gets the result message (if completed)
     */
    public String getResultMessage() {
        return resultMessage;
    }
    
    /**
     * Gets the error message (if failed)
     */
    public String getErrorMessage() {
        return errorMessage;
    }
    
    /**
     * Gets the exception (if failed)
     */
    public Exception getError() {
        return error;
    }
    
    /**
     * Gets the number of steps completed
     */
    public int getStepsCompleted() {
        return stepsCompleted;
    }
    
    /**
     * Gets the total number of steps
     */
    public int getTotalSteps() {
        return totalSteps;
    }
    
    /**
     * Gets the current task description
     */
    public String getCurrentTask() {
        return currentTask;
    }
    
    /**
     * Gets the current field name (if any)
     */
    public String getCurrentFieldName() {
        return currentFieldName;
    }
    
    /**
     * Gets percentage complete (0-100, or -1 if indeterminate)
     */
    public int getPercentComplete() {
        // A total of 0 or less means unknown. It reports -1 rather than dividing by zero.
        if (totalSteps <= 0) {
            return -1; // Indeterminate
        }
        // Integer division truncates: 3 of 8 steps gives 37. More steps than the total is capped
        // at 100.
        return Math.min(100, (stepsCompleted * 100) / totalSteps);
    }

    
    public void setAssignmentSummary(JSONObject summary) {
		this.assignmentSummary=summary;
	}
    
    public JSONObject getAssignmentSummary() {
		return this.assignmentSummary;
	}
}
