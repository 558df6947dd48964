package com.dalvinia.trainer.asm.assistant.ui.preferences;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * One way of testing the connection to an AI provider: a single
 * round-trip whose outcome is classified into a user-facing
 * {@link ConnectionTestResult}.
 *
 * <p>Run off the UI thread by {@link ConnectionTestRunner}, usually
 * inside a {@link TestConnectionJob}.</p>
 *
 * @see ProviderAdapterConnectionTestStrategy
 */
public interface ConnectionTestStrategy {

	/**
	 * Perform the test. Implementations report failures through
	 * the returned result rather than by throwing.
	 *
	 * @param monitor the job's progress monitor; may be
	 *                {@code null}. Its cancel state should be
	 *                honored.
	 * @return the outcome (never {@code null})
	 */
	ConnectionTestResult performTest(IProgressMonitor monitor);
}
