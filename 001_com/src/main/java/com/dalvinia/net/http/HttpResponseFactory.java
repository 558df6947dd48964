package com.dalvinia.net.http;

import com.aldelix.util.Error;
import com.dalvinia.net.http.parsing.ParsingException;

import java.nio.charset.StandardCharsets;

/**
 * Makes copies of received responses and the responses that stand for failures.
 */
public final class HttpResponseFactory {
    private HttpResponseFactory() {
    }

    /**
     * @param response a response, or null
     * @return a copy that does not change when the connection's parser goes on; null for null
     */
    public static HttpResponse cloneResponse(HttpResponse response) {
        if (response == null) {
            return null;
        }
        StatusLine status = response.getStatusLine();
        HeaderSet headers = response.getHeaders();
        MessageBody body = response.getBody();
        try {
            return new HttpResponse(new StatusLine(status.peekBytes(), 0, status.getLengthWithLineTerminators()),
                headers == null ? null : new HeaderSet(headers.peekBytes(), 0, headers.getLength()),
                body == null ? null : new MessageBody(body.peekBytes(), 0, body.getLength()));
        }
        catch (ParsingException ex) {
            // it was parsed before
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Creates the response recorded for a transaction that failed without one, such as one
     * whose server refused the connection.
     * @param error the failure
     * @param status the status code to give it; 0 when no server answered
     * @param message the reason phrase and text of the response
     * @return the response
     */
    public static HttpResponse createErrorResponse(Error error, int status, String message) {
        String reason = message == null ? (error == null ? "" : error.getDescription()) : message;
        reason = reason.replace('\r', ' ').replace('\n', ' ');
        byte[] body = reason.getBytes(StandardCharsets.UTF_8);
        String head = String.format("HTTP/1.1 %03d %s\r\n", status, reason);
        String headers = "Content-Type: text/plain; charset=UTF-8\r\nContent-Length: " + body.length + "\r\n\r\n";
        try {
            byte[] head_bytes = head.getBytes(StandardCharsets.UTF_8);
            byte[] header_bytes = headers.getBytes(StandardCharsets.ISO_8859_1);
            return new HttpResponse(new StatusLine(head_bytes, 0, head_bytes.length),
                new HeaderSet(header_bytes, 0, header_bytes.length),
                new MessageBody(body, 0, body.length));
        }
        catch (ParsingException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * @return the response a proxy gives the browser when it could not connect to the server
     */
    public static HttpResponse getConnectionRefusedResponse() {
        return createErrorResponse(null, 502, "Connection refused");
    }

    /**
     * @return the response a proxy gives to a CONNECT request once the tunnel is ready
     */
    public static HttpResponse getDefaultProxyAcknowledgement() {
        byte[] head = "HTTP/1.1 200 Connection established\r\n".getBytes(StandardCharsets.ISO_8859_1);
        byte[] headers = "\r\n".getBytes(StandardCharsets.ISO_8859_1);
        try {
            return new HttpResponse(new StatusLine(head, 0, head.length), new HeaderSet(headers, 0, headers.length), null);
        }
        catch (ParsingException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
