package com.dalvinia.net.http.userstate;

import java.util.HashMap;
import java.util.Map;

/**
 * A user state of variables set by the program rather than extracted from responses, such as
 * the constants every user of a test sees ("$current_loadtest_name").
 */
public class SyntheticUserState
implements IContextualUserState {
    private static final long serialVersionUID = 1L;

    public SyntheticUserState() {
    }

    @Override
    public synchronized IUserStateElement getUserVariable(String name) {
        return this._variables.get(name);
    }

    @Override
    public synchronized void setUserVariable(String name, IUserStateElement value) {
        if (value == null) {
            this._variables.remove(name);
        } else {
            this._variables.put(name, value);
        }
    }

    private final Map<String, IUserStateElement> _variables = new HashMap<String, IUserStateElement>();
}
