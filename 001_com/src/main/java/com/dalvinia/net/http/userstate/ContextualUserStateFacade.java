package com.dalvinia.net.http.userstate;

import com.aldelix.net.CookieJar;
import com.aldelix.param.ParameterProvider;
import com.dalvinia.net.http.UserState;

/**
 * The user variables seen while a transaction is assembled: those of the user's own
 * {@link UserState} (the backing state) in front of those of a context, such as the constants
 * shared by all users.  Variables that are set go to the backing state, so that a shared
 * context is never changed by one user.
 */
public class ContextualUserStateFacade
implements IContextualUserState {
    /**
     * Creates a facade over a context alone; variables set through it go to the context.
     *
     * @param state the context
     */
    public ContextualUserStateFacade(IContextualUserState state) {
        this(state, null);
    }

    /**
     * Creates a facade over a context and the user's own state.
     *
     * @param state the context
     * @param backing_state the user's own state, or null if there is none
     */
    public ContextualUserStateFacade(IContextualUserState state, UserState backing_state) {
        if (state == null) {
            throw new IllegalArgumentException("state cannot be null");
        }
        this._state = state;
        this._backing_state = backing_state;
    }

    @Override
    public IUserStateElement getUserVariable(String name) {
        if (this._backing_state != null && this._backing_state != this._state) {
            IUserStateElement value = this._backing_state.getUserVariable(name);
            if (value != null) {
                return value;
            }
        }
        return this._state.getUserVariable(name);
    }

    @Override
    public void setUserVariable(String name, IUserStateElement value) {
        if (this._backing_state != null) {
            this._backing_state.setUserVariable(name, value);
        } else {
            this._state.setUserVariable(name, value);
        }
    }

    /**
     * Sets the named user variable to the given text.
     *
     * @param name the name of the variable
     * @param value the text
     */
    public void setUserVariable(String name, String value) {
        this.setUserVariable(name, UserVariables.create(value));
    }

    /**
     * Returns the cookies of the user: those of the backing state, or of the context if it is
     * a user's state itself.
     *
     * @return the cookie jar, or null if neither holds cookies
     */
    public CookieJar getCookieJar() {
        if (this._backing_state != null) {
            return this._backing_state.getCookieJar();
        }
        if (this._state instanceof UserState) {
            return ((UserState)this._state).getCookieJar();
        }
        if (this._state instanceof ContextualUserStateFacade) {
            return ((ContextualUserStateFacade)this._state).getCookieJar();
        }
        return null;
    }

    /**
     * Returns the provider of the user's dataset values: that of the backing state, or of the
     * context if it is a user's state itself.
     *
     * @return the provider, or null if there is none
     */
    public ParameterProvider getParameterProvider() {
        if (this._backing_state != null) {
            return this._backing_state.getParameterProvider();
        }
        if (this._state instanceof UserState) {
            return ((UserState)this._state).getParameterProvider();
        }
        if (this._state instanceof ContextualUserStateFacade) {
            return ((ContextualUserStateFacade)this._state).getParameterProvider();
        }
        return null;
    }

    private final IContextualUserState _state;
    private final UserState _backing_state;
    private static final long serialVersionUID = 1L;
}
