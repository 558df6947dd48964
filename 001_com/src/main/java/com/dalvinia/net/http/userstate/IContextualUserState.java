package com.dalvinia.net.http.userstate;

import java.io.Serializable;

/**
 * The user variables that are visible to a virtual user in its current context, such as the
 * user's own state or the constants shared by all users of a load test.
 */
public interface IContextualUserState
extends Serializable {
    /**
     * Returns the named user variable.
     *
     * @param name the name of the variable
     * @return the variable, or null if it has no value in this context
     */
    IUserStateElement getUserVariable(String name);

    /**
     * Sets the named user variable.
     *
     * @param name the name of the variable
     * @param value the new value
     */
    void setUserVariable(String name, IUserStateElement value);
}
