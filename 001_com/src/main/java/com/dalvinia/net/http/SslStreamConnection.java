package com.dalvinia.net.http;

import java.io.IOException;
import java.net.Socket;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * A socket connection to a server over SSL/TLS.
 */
public class SslStreamConnection
extends StreamConnection {
    public SslStreamConnection(String hostname, int port) {
        super(hostname, port);
    }

    /**
     * Opens the socket and completes the SSL handshake with the server.
     */
    @Override
    protected Socket createSocket(String hostname, int port) throws IOException {
        SSLSocket socket = (SSLSocket)SSLSocketFactory.getDefault().createSocket(hostname, port);
        try {
            // the handshake checks that the server's certificate is issued for the host name
            SSLParameters parameters = socket.getSSLParameters();
            parameters.setEndpointIdentificationAlgorithm("HTTPS");
            socket.setSSLParameters(parameters);
            socket.startHandshake();
        }
        catch (IOException ex) {
            socket.close();
            throw ex;
        }
        return socket;
    }
}
