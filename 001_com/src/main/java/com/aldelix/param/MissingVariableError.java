package com.aldelix.param;

/**
 * Thrown when a user variable is asked for that has no value (yet).
 */
public class MissingVariableError extends OutOfDataError {

	private static final long serialVersionUID = 1L;

	/**
	 * @param name the name of the variable that has no value
	 */
	public MissingVariableError(String name) {
		super("variable " + name + " has no value");
	}
}
