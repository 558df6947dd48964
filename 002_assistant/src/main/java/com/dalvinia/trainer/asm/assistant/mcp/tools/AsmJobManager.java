package com.dalvinia.trainer.asm.assistant.mcp.tools;

import com.dalvinia.util.progress.CancelledOperationException;
import com.dalvinia.util.progress.ProgressListener;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Tracks at most one ASM job for the whole process.
 */
public class AsmJobManager {
    
    private static volatile AsmJob currentJob = null;
    
    /**
     * Starts a new ASM job
     */
    public static synchronized AsmJob startJob(String testCaseName) {
        
        // Replaces any previous job without checking whether it is still running.
        currentJob = new AsmJob(testCaseName);
        return currentJob;
    }
    
    /**
     * Gets the current job (may be null)
     */
    public static AsmJob getCurrentJob() {
        return currentJob;
    }
    
    /**
     * Checks if a job is currently running
     */
    public static boolean isRunning() {
        AsmJob job = currentJob;
        return job != null && job.isRunning();
    }
    
    /**
     * Creates a ProgressListener that updates this job
     */
    public static ProgressListener createProgressListener(AsmJob job) {
        // This listener never signals cancellation. job.cancel() changes only the job's status.
        return new ProgressListener() {
            @Override
            public void stepCompleted() {
                job.stepCompleted();
            }
            
            @Override
            public void checkForCancellation() throws CancelledOperationException {
                // MCP operations are cancelled via job.cancel(), not via progress checks
                // So we don't do anything here
            }
        };
    }
    
    /**
     * Creates a ProgressListener that updates both this job AND the given Eclipse IProgressMonitor.
     * 
     * @param job The AsmJob instance for tracking
     * @param monitor The IProgressMonitor from IRunnableWithProgress
     * @return A ProgressListener that forwards progress to both
     */
    public static ProgressListener createProgressListener(AsmJob job, IProgressMonitor monitor) {
        // Counts steps the same way and adds one unit of work on the monitor per step.
        // Cancellation comes from the monitor instead.
        return new ProgressListener() {
            @Override
            public void stepCompleted() {
                job.stepCompleted();
                monitor.worked(1);  // Also notify the Eclipse monitor
            }
            
            @Override
            public void checkForCancellation() throws CancelledOperationException {
                // Cancellation is driven by the Eclipse monitor
                if (monitor.isCanceled()) {
                    throw new CancelledOperationException();
                }
            }
        };
    }
    
    /**
     * Marks the current job as completed
     */
    public static void completeCurrentJob(String message) {
        // Read once into a local, so the check and the call act on the same job even if startJob
        // or reset runs meanwhile. Only a running job changes, so the first terminal call wins.
        AsmJob job = currentJob;
        if (job != null && job.isRunning()) {
            job.complete(message);
        }
    }
    
    /**
     * Marks the current job as failed
     */
    public static void failCurrentJob(String message, Exception error) {
        AsmJob job = currentJob;
        if (job != null && job.isRunning()) {
            job.fail(message, error);
        }
    }
    
    /**
     * Cancels the current job
     */
    public static void cancelCurrentJob() {
        AsmJob job = currentJob;
        if (job != null && job.isRunning()) {
            job.cancel();
        }
    }
    
    /**
     * Resets the job manager (returns to idle state)
     */
    public static synchronized void reset() {
            // Afterwards getCurrentJob returns null and isRunning is false.
            currentJob = null;
    }
}
