package com.dalvinia.trainer.asm.assistant.ui.preferences;

import java.util.Objects;
import java.util.function.Consumer;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * User-visible {@link Job} that executes one
 * {@link ConnectionTestStrategy} off the UI thread via
 * {@link ConnectionTestRunner} and hands the resulting
 * {@link ConnectionTestResult} to a {@link Consumer} callback.
 *
 * <h2>Threading</h2>
 * <p>{@link #run(IProgressMonitor)} runs on a worker thread.
 * Whether and when the {@code resultCallback} is invoked is
 * decided by {@link ConnectionTestRunner#executeAndReport}; it
 * is the caller's responsibility to hop to the UI thread if the
 * callback touches SWT widgets.</p>
 *
 * <p>The job returns an OK status for a successful test and an
 * ERROR status otherwise, both carrying the result message.</p>
 *
 * @see ConnectionTestRunner
 * @see ProviderAdapterConnectionTestStrategy
 */
public final class TestConnectionJob extends Job {

	/** Bundle symbolic name used for {@link Status} construction. */
	private static final String BUNDLE_ID =
			"com.dalvinia.trainer.asm.assistant";

	private final ConnectionTestStrategy strategy;
	private final Consumer<ConnectionTestResult> resultCallback;

	/**
	 * Construct a runnable job.
	 *
	 * @param strategy        the round-trip executor (never {@code null})
	 * @param resultCallback  consumer for the resulting
	 *                        {@link ConnectionTestResult}
	 *                        (never {@code null})
	 */
	public TestConnectionJob(ConnectionTestStrategy strategy,
			Consumer<ConnectionTestResult> resultCallback) {
		// This name is what the Progress view shows for the job.
		super("AI Assistant — Test Connection");
		this.strategy = Objects.requireNonNull(strategy, "strategy");
		this.resultCallback =
				Objects.requireNonNull(resultCallback, "resultCallback");
		// Show the job in the Progress view and schedule it with
		// short-job priority.
		setUser(true);
		setPriority(Job.SHORT);
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		// The callback is never invoked from run itself; executeAndReport decides whether and when
		// it fires.
		ConnectionTestResult result =
				ConnectionTestRunner.executeAndReport(
						strategy, resultCallback, monitor);
		// Only OK and ERROR are produced. A canceled test comes back as a failure result and so
		// yields ERROR, not a CANCEL status.
		return result.success()
				? new Status(Status.OK, BUNDLE_ID,
				result.message())
				: new Status(Status.ERROR, BUNDLE_ID,
				result.message());
	}
}
