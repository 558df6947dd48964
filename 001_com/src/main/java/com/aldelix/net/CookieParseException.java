package com.aldelix.net;

import java.text.ParseException;

/**
 * Thrown when a cookie is stored although a part of it (e.g. its expiration
 * date) could not be parsed: the message says what was assumed instead.
 */
public class CookieParseException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message what could not be parsed and what was assumed instead
	 * @param cause the failure to parse
	 */
	public CookieParseException(String message, ParseException cause) {
		super(message, cause);
	}
}
