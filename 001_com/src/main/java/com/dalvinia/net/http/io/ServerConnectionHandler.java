package com.dalvinia.net.http.io;

import com.dalvinia.net.http.ConnectionState;
import com.dalvinia.net.http.auth.AuthenticationInterceptor;
import com.dalvinia.net.http.auth.HttpAuthenticationType;

import java.util.HashMap;
import java.util.Map;

/**
 * Handles a connection to a server, on which the transactions of a user are sent.  It keeps
 * the state of the connection, such as the authenticators set up on it.
 */
public class ServerConnectionHandler
implements ConnectionState {
    public ServerConnectionHandler() {
    }

    @Override
    public synchronized AuthenticationInterceptor getAuthenticator(HttpAuthenticationType type) {
        return this._authenticators.get(type);
    }

    /**
     * Sets up an authenticator on this connection, for the kind of authentication it does.
     *
     * @param intercept the authenticator
     * @throws IllegalStateException if that kind of authentication is already set up
     */
    public synchronized void addAuthenticator(AuthenticationInterceptor intercept) {
        HttpAuthenticationType type = intercept.getType();
        if (this._authenticators.containsKey(type)) {
            throw new IllegalStateException(type + " authentication already initialized");
        }
        this._authenticators.put(type, intercept);
    }

    private final Map<HttpAuthenticationType, AuthenticationInterceptor> _authenticators = new HashMap<HttpAuthenticationType, AuthenticationInterceptor>();
}
