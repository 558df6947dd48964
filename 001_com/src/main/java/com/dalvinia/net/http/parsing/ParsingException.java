package com.dalvinia.net.http.parsing;

/**
 * Thrown when data does not have the form that it is parsed as.
 */
public class ParsingException
extends Exception {
    public ParsingException(String message) {
        super(message);
    }

    static final long serialVersionUID = 1L;
}
