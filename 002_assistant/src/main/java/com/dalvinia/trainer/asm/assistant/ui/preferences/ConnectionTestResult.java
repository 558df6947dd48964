package com.dalvinia.trainer.asm.assistant.ui.preferences;

import java.util.Objects;

/**
 * Outcome of one connection test: whether it succeeded, and the
 * message shown to the user.
 *
 * @see ConnectionTestStrategy
 */
public final class ConnectionTestResult {

	private final boolean success;
	private final String message;

	private ConnectionTestResult(boolean success, String message) {
		this.success = success;
		this.message = Objects.requireNonNull(message, "message");
	}

	/**
	 * @param modelId the model that answered
	 * @return a successful result naming the model
	 */
	public static ConnectionTestResult success(String modelId) {
		return new ConnectionTestResult(true,
				"Connection successful — model '" + modelId + "' answered.");
	}

	/**
	 * @param message the user-facing reason (never {@code null})
	 * @return a failed result
	 */
	public static ConnectionTestResult failure(String message) {
		return new ConnectionTestResult(false, message);
	}

	/** @return true if the provider answered. */
	public boolean success() {
		return success;
	}

	/** @return the user-facing message (never {@code null}). */
	public String message() {
		return message;
	}

	@Override
	public String toString() {
		return "ConnectionTestResult{success=" + success
				+ ", message=" + message + "}";
	}
}
