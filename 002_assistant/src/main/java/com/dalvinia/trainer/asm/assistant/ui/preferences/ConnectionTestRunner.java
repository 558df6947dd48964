package com.dalvinia.trainer.asm.assistant.ui.preferences;

import com.aldelix.util.Debug;

import java.util.Objects;
import java.util.function.Consumer;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Runs one {@link ConnectionTestStrategy} and reports its
 * {@link ConnectionTestResult} to a callback.
 *
 * <p>The callback is invoked once, on the calling thread, unless
 * the monitor was canceled: a canceled test is reported to no
 * one, since the user has already walked away from it. A strategy
 * that throws, or returns {@code null}, is reported as a failure;
 * a callback that throws is logged and otherwise ignored.</p>
 *
 * @see TestConnectionJob
 */
public final class ConnectionTestRunner {

	private ConnectionTestRunner() {
	}

	/**
	 * Execute the strategy and hand the result to the callback.
	 *
	 * @param strategy       the test to run (never {@code null})
	 * @param resultCallback receives the result unless the monitor
	 *                       was canceled (never {@code null})
	 * @param monitor        progress monitor; may be {@code null}
	 * @return the result (never {@code null})
	 */
	public static ConnectionTestResult executeAndReport(
			ConnectionTestStrategy strategy,
			Consumer<ConnectionTestResult> resultCallback,
			IProgressMonitor monitor) {
		Objects.requireNonNull(strategy, "strategy");
		Objects.requireNonNull(resultCallback, "resultCallback");
		if (monitor != null) {
			monitor.beginTask("Testing connection", IProgressMonitor.UNKNOWN);
		}
		ConnectionTestResult result;
		try {
			result = strategy.performTest(monitor);
			if (result == null) {
				result = ConnectionTestResult.failure(
						"Connection test returned no result.");
			}
		} catch (RuntimeException e) {
			Debug.log.out("ConnectionTestRunner.executeAndReport() - test failed", e);
			result = ConnectionTestResult.failure(
					"Unexpected error: " + e.getClass().getSimpleName());
		} finally {
			if (monitor != null) {
				monitor.done();
			}
		}
		if (monitor != null && monitor.isCanceled()) {
			Debug.log.out("ConnectionTestRunner.executeAndReport() - canceled: " + result.message());
			return result;
		}
		try {
			resultCallback.accept(result);
		} catch (RuntimeException e) {
			Debug.log.out("ConnectionTestRunner.executeAndReport() - result callback failed", e);
		}
		return result;
	}
}
