package com.dalvinia.net.http;

import com.dalvinia.net.http.auth.AuthenticationInterceptor;
import com.dalvinia.net.http.auth.HttpAuthenticationType;

/**
 * The state a connection to a server keeps across the transactions sent on it.
 */
public interface ConnectionState {
    /**
     * Returns the authenticator of the connection for the given kind of authentication.
     *
     * @param type server or proxy authentication
     * @return the authenticator, or null if the connection has not authenticated that way
     */
    AuthenticationInterceptor getAuthenticator(HttpAuthenticationType type);
}
