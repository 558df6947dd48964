package com.dalvinia.net.http;

import com.aldelix.net.CookieJar;
import com.aldelix.param.MissingVariableError;
import com.aldelix.param.ParameterProvider;
import com.dalvinia.net.http.userstate.IContextualUserState;
import com.dalvinia.net.http.userstate.IUserStateElement;
import com.dalvinia.net.http.userstate.UserVariables;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * The state of one virtual user: the cookies it holds, the user variables that extractors
 * filled from responses, and the provider of its dataset values.
 */
public class UserState
implements IContextualUserState {
    public UserState() {
        this(true);
    }

    private UserState(boolean extractable) {
        this._extractable = extractable;
    }

    /**
     * Returns a state that keeps nothing extracted into it: variables set and cookies received
     * are dropped.  Used where a response must be processed but its data is to be ignored.
     *
     * @return a new unextractable state
     */
    public static UserState createUnextractableState() {
        return new UserState(false);
    }

    /**
     * Returns the cookies of the user.  For an unextractable state, a new empty jar each time.
     */
    public CookieJar getCookieJar() {
        if (!this._extractable) {
            return new CookieJar();
        }
        return this._cookies;
    }

    public ParameterProvider getParameterProvider() {
        return this._parameter_provider;
    }

    public void setParameterProvider(ParameterProvider provider) {
        this._parameter_provider = provider;
    }

    /**
     * Returns the value of the named user variable.
     *
     * @param name the name of the variable
     * @return the value
     * @throws MissingVariableError if the variable has no value
     */
    public byte[] getVariable(String name) throws MissingVariableError {
        IUserStateElement element = this.getUserVariable(name);
        if (element == null) {
            throw new MissingVariableError(name);
        }
        return element.getValue();
    }

    /**
     * Sets the named user variable to a copy of the given bytes.
     *
     * @param name the name of the variable
     * @param value the value
     */
    public void setUserVariable(String name, byte[] value) {
        this.setUserVariable(name, UserVariables.create(value));
    }

    @Override
    public IUserStateElement getUserVariable(String name) {
        synchronized (this._variables) {
            return this._variables.get(name);
        }
    }

    @Override
    public void setUserVariable(String name, IUserStateElement value) {
        if (name == null) {
            throw new NullPointerException("name");
        }
        if (!this._extractable) {
            return;
        }
        synchronized (this._variables) {
            if (value == null) {
                this._variables.remove(name);
            } else {
                this._variables.put(name, value);
            }
        }
    }

    /**
     * Returns the names of the user variables that have a value, in the order they were first set.
     */
    public Set<String> getUserVariableNames() {
        synchronized (this._variables) {
            return Collections.unmodifiableSet(new LinkedHashSet<String>(this._variables.keySet()));
        }
    }

    private final boolean _extractable;
    private final CookieJar _cookies = new CookieJar();
    private final Map<String, IUserStateElement> _variables = new LinkedHashMap<String, IUserStateElement>();
    private transient ParameterProvider _parameter_provider;
    private static final long serialVersionUID = 1L;
}
