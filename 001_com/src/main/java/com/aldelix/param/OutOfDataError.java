package com.aldelix.param;

/**
 * Thrown when a source of data cannot supply the data asked for: a dataset
 * that has run out of rows, a variable with no value, a field that cannot
 * be resolved while a request is assembled.
 */
public class OutOfDataError extends Exception {

	private static final long serialVersionUID = 1L;

	public OutOfDataError(String message) {
		super(message);
	}
	
	public OutOfDataError(String message, Throwable cause) {
		super(message, cause);
	}
}
