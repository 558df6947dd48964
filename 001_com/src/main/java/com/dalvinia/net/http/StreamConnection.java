package com.dalvinia.net.http;

import com.aldelix.util.Debug;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * A plain socket connection to a server.
 */
public class StreamConnection
implements HttpClientConnection {
    public StreamConnection(String hostname, int port) {
        this._hostname = hostname;
        this._port = port;
    }

    @Override
    public synchronized void connect() throws IOException {
        if (this._socket != null) {
            throw new IllegalStateException("already connected to " + this);
        }
        this._socket = this.createSocket(this._hostname, this._port);
    }

    /**
     * Opens the socket to the server.
     *
     * @param hostname the server's host name
     * @param port the server's port
     * @return the connected socket
     * @throws IOException if the server cannot be reached
     */
    protected Socket createSocket(String hostname, int port) throws IOException {
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(hostname, port));
        }
        catch (IOException ex) {
            socket.close();
            throw ex;
        }
        return socket;
    }

    @Override
    public synchronized InputStream getInputStream() throws IOException {
        return this.getSocket().getInputStream();
    }

    @Override
    public synchronized OutputStream getOutputStream() throws IOException {
        return this.getSocket().getOutputStream();
    }

    @Override
    public synchronized void close() {
        if (this._socket == null) {
            return;
        }
        try {
            this._socket.close();
        }
        catch (IOException ex) {
            Debug.log.out("StreamConnection.close() - error closing connection to " + this, ex);
        }
        this._socket = null;
    }

    private Socket getSocket() throws IOException {
        if (this._socket == null) {
            throw new IOException("not connected to " + this);
        }
        return this._socket;
    }

    @Override
    public String toString() {
        return this._hostname + ":" + this._port;
    }

    private final String _hostname;
    private final int _port;
    private Socket _socket;
}
