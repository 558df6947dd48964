package com.dalvinia.net.http.parsing;

import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.StatusLine;

/**
 * Parses an HTTP/1.x response. Informational (1xx), 204 and 304 responses have no body; a
 * response without Content-Length or chunked Transfer-Encoding has a body that lasts until the
 * connection closes ({@link #endOfData()}).
 */
public class Http1xResponseParser
extends Http1xParser {
    public Http1xResponseParser() {
    }

    @Override
    public void reset() {
        super.reset();
        this._status_line = null;
    }

    @Override
    protected void startLineParsed(byte[] data, int offset, int length) throws ParsingException {
        this._status_line = new StatusLine(data, offset, length);
    }

    @Override
    protected boolean mayHaveBody() {
        int status = this._status_line.getStatusCode();
        return status >= 200 && status != 204 && status != 304;
    }

    @Override
    protected boolean readsBodyToClose() {
        return true;
    }

    /**
     * @return a new response holding the parsed message
     * @throws ParsingException if the response is not complete
     */
    public HttpResponse getResponseCopy() throws ParsingException {
        return new HttpResponse(this._status_line, this.getCompleteHeaders(), this.getCompleteBody());
    }

    private StatusLine _status_line;
}
