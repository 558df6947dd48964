/*
 * Plain checked exception with a message and optional cause, a separate type from
 * AdapterProtocolException so callers can catch the two apart.
 */
package com.dalvinia.trainer.asm.assistant.core;

public class AdapterTransportException extends Exception {

    private static final long serialVersionUID = 1L;

    public AdapterTransportException(String message) {
        super(message);
    }

    public AdapterTransportException(String message, Throwable cause) {
        super(message, cause);
    }
}
