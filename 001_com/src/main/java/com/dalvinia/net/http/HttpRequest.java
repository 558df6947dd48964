package com.dalvinia.net.http;

import com.aldelix.net.CookieJar;

/**
 * An HTTP request: request line, headers and optional body.
 */
public class HttpRequest
extends BaseMessage {
    public HttpRequest(RequestLine request_line, HeaderSet headers, MessageBody body) {
        super(headers, body);
        if (request_line == null) {
            throw new NullPointerException("request_line");
        }
        this._request_line = request_line;
    }

    public RequestLine getRequestLine() {
        return this._request_line;
    }

    public RequestLine getStartLine() {
        return this._request_line;
    }

    @Override
    int getStartLineLength() {
        return this._request_line.getLengthWithLineTerminators();
    }

    /**
     * Returns the absolute URL of the request: the URL of the request line if it is absolute,
     * otherwise the URL built from the Host header and the path of the request line.
     * @param secure selects the scheme of a URL that is built: https if true, http otherwise
     * @return the absolute URL
     */
    public String getFullURL(boolean secure) {
        if (this._request_line.isProxified()) {
            return this._request_line.getUrlString();
        }
        String host = this.getHeaders().getHeaderValueByID(HeaderID.HOST);
        if (host == null) {
            return this._request_line.getUrlString();
        }
        return (secure ? "https://" : "http://") + host + this._request_line.getUrlString();
    }

    /**
     * @return the cookies that the Cookie headers of this request send, for the host of the
     *         request
     */
    public CookieJar getCookies() {
        CookieJar jar = new CookieJar();
        HeaderSet headers = this.getHeaders();
        byte[] host = headers.getHostBytes();
        if (host == null && this._request_line.getUrl().getHost() != null) {
            host = this._request_line.getUrl().getHost().getBytes();
        }
        for (int header = headers.findHeaderByID(HeaderID.COOKIE); header >= 0; header = headers.findHeaderByID(HeaderID.COOKIE, header)) {
            if (headers.getHeaderValueLength(header) > 0) {
                jar.parseCookieHeader(headers.peekBytes(), headers.getHeaderValueStart(header), headers.getHeaderValueLength(header), host);
            }
        }
        return jar;
    }

    private final RequestLine _request_line;
    static final long serialVersionUID = 1L;
}
