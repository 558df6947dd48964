package com.dalvinia.net.http.userstate;

import java.io.Serializable;

/**
 * One value held in the state of a virtual user, such as a user variable.
 */
public interface IUserStateElement
extends Serializable {
    /**
     * Returns the value of the element.
     *
     * @return the value; the caller must not change the array
     */
    byte[] getValue();
}
