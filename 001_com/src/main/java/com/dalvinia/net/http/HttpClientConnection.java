package com.dalvinia.net.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A connection from the client to a server, read and written as streams.
 */
public interface HttpClientConnection {
    /**
     * Opens the connection.
     *
     * @throws IOException if the server cannot be reached
     */
    void connect() throws IOException;

    /**
     * Returns the stream the server's bytes are read from.
     *
     * @throws IOException if the connection is not open
     */
    InputStream getInputStream() throws IOException;

    /**
     * Returns the stream the bytes for the server are written to.
     *
     * @throws IOException if the connection is not open
     */
    OutputStream getOutputStream() throws IOException;

    /**
     * Closes the connection; does nothing if it is not open.
     */
    void close();
}
