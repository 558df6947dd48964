package com.dalvinia.net.http;

import com.dalvinia.net.http.parsing.Http1xRequestParser;
import com.dalvinia.net.http.parsing.ParsingException;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Makes the requests the network layer sends on its own, rather than those of a test case.
 */
public final class HttpRequestFactory {
    private HttpRequestFactory() {
    }

    /**
     * Creates the CONNECT request that asks a proxy for a tunnel to a server.
     * @param hostport the server, as "host:port"
     * @return the request
     */
    public static HttpRequest createConnect(String hostport) {
        return parse("CONNECT " + hostport + " HTTP/1.1\r\nHost: " + hostport + "\r\nProxy-Connection: keep-alive\r\n\r\n");
    }

    /**
     * Parses the bytes of a complete request.
     * @param bytes the request
     * @return the request, or null if the bytes are not a complete HTTP/1.x request
     */
    public static HttpRequest parseRequest(byte[] bytes) {
        Http1xRequestParser parser = new Http1xRequestParser();
        try {
            parser.parseData(ByteBuffer.wrap(bytes));
            if (!parser.isComplete()) {
                return null;
            }
            return parser.getRequestCopy();
        }
        catch (ParsingException ex) {
            return null;
        }
    }

    private static HttpRequest parse(String text) {
        return parseRequest(text.getBytes(StandardCharsets.ISO_8859_1));
    }
}
