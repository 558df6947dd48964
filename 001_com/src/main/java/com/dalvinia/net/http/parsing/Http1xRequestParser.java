package com.dalvinia.net.http.parsing;

import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.RequestLine;

/**
 * Parses an HTTP/1.x request. A request without Content-Length or chunked Transfer-Encoding
 * has no body.
 */
public class Http1xRequestParser
extends Http1xParser {
    public Http1xRequestParser() {
    }

    @Override
    public void reset() {
        super.reset();
        this._request_line = null;
    }

    @Override
    protected void startLineParsed(byte[] data, int offset, int length) throws ParsingException {
        this._request_line = new RequestLine(data, offset, length);
    }

    @Override
    protected boolean mayHaveBody() {
        return true;
    }

    @Override
    protected boolean readsBodyToClose() {
        return false;
    }

    /**
     * @return a new request holding the parsed message
     * @throws ParsingException if the request is not complete
     */
    public HttpRequest getRequestCopy() throws ParsingException {
        return new HttpRequest(this._request_line, this.getCompleteHeaders(), this.getCompleteBody());
    }

    private RequestLine _request_line;
}
