package com.dalvinia.net.http;

/**
 * The settings that govern how a user's connections to servers are made.
 */
public class NetworkContext {
    /**
     * Creates a context whose connections are blocking socket streams.
     */
    public NetworkContext() {
        this._use_stream = true;
    }

    /**
     * Returns whether connections are made as streams ({@link HttpClientConnection}s) by a
     * {@link HttpConnectionFactory}.
     */
    public boolean connectionsUseStream() {
        return this._use_stream;
    }

    private final boolean _use_stream;
}
