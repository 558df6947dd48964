package com.aldelix.param;

/**
 * Thrown when a field of a message (a header, a part of the URL...) cannot
 * be found in the value it should be taken from.
 */
public class UnresolvableFieldError extends OutOfDataError {

	private static final long serialVersionUID = 1L;

	/**
	 * @param field the name of the field that could not be resolved
	 */
	public UnresolvableFieldError(String field) {
		super("unable to resolve field " + field);
	}
	
	public UnresolvableFieldError(String field, Throwable cause) {
		super("unable to resolve field " + field, cause);
	}
}
