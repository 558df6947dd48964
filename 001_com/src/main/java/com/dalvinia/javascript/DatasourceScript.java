package com.dalvinia.javascript;

/**
 * A script that supplies the value of a field: it defines
 * {@code getValue(userState)}, which returns the text to send.
 */
public class DatasourceScript extends Script
{
    private static final long serialVersionUID = -4207436125468710973L;

    //------------------------------------------------------------------------------------
    /**
     * <p>
     * CTOR - DatasourceScript
     * </p>
     * 
     * @param name the name of the script.
     * @param text the JavaScript program.
     */
    public DatasourceScript(String name, String text)
    {
        super(name, text);
    }

    /**
     * Runs {@code getValue(userState)}.
     * 
     * @param state the state of the virtual user, for reading its variables.
     * @return the value, or null if the script returned nothing.
     * @throws ScriptException if the script fails.
     */
    public Object getValue(Object state) throws ScriptException
    {
        return call("getValue", state);
    }
}
