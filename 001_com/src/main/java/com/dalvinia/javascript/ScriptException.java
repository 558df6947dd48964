package com.dalvinia.javascript;

/**
 * Thrown when a script fails to run.
 */
public class ScriptException extends Exception
{
    private static final long serialVersionUID = 2484722963402106375L;

    public ScriptException(String message)
    {
        super(message);
    }

    public ScriptException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
