package com.dalvinia.javascript;

import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.UserState;

/**
 * A script that extracts values from a response: it defines
 * {@code extract(response, user_state)}, which returns the value found, an
 * object of variable names and values, or nothing.
 */
public class ExtractorScript extends Script
{
    private static final long serialVersionUID = 6653385745591106592L;

    //------------------------------------------------------------------------------------
    /**
     * <p>
     * CTOR - ExtractorScript
     * </p>
     * 
     * @param name the name of the script.
     * @param text the JavaScript program.
     */
    public ExtractorScript(String name, String text)
    {
        super(name, text);
    }

    /**
     * Runs {@code extract(response, user_state)}.
     * 
     * @param response the response to extract from.
     * @param state the state of the virtual user.
     * @return the value found, a {@link java.util.Map} of variable names and values, or null if nothing was found.
     * @throws ScriptException if the script fails.
     */
    public Object extract(HttpResponse response, UserState state) throws ScriptException
    {
        return call("extract", response, state);
    }
}
