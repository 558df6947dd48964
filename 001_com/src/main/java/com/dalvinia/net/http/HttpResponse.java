package com.dalvinia.net.http;

/**
 * An HTTP response: status line, headers and optional body.
 */
public class HttpResponse
extends BaseMessage {
    public HttpResponse(StatusLine status_line, HeaderSet headers, MessageBody body) {
        super(headers, body);
        if (status_line == null) {
            throw new NullPointerException("status_line");
        }
        this._status_line = status_line;
    }

    public StatusLine getStatusLine() {
        return this._status_line;
    }

    @Override
    int getStartLineLength() {
        return this._status_line.getLengthWithLineTerminators();
    }

    private final StatusLine _status_line;
    static final long serialVersionUID = 1L;
}
