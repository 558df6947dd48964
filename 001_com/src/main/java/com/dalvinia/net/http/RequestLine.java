package com.dalvinia.net.http;

import com.aldelix.util.ByteArrayUtils;
import com.dalvinia.net.http.parsing.ParsingException;

import java.io.Serializable;

/**
 * The start line of an HTTP request: "METHOD URL HTTP/1.x" and its line terminator, kept as it
 * was received.
 */
public class RequestLine
implements Serializable {
    /**
     * Parses a request line.
     * @param data holds the request line
     * @param offset where the request line begins
     * @param length the length of the request line, including its line terminator
     * @throws ParsingException if the line is not a request line
     */
    public RequestLine(byte[] data, int offset, int length) throws ParsingException {
        this._bytes = ByteArrayUtils.copy(data, offset, length);
        int end = length;
        while (end > 0 && (this._bytes[end - 1] == '\r' || this._bytes[end - 1] == '\n')) {
            --end;
        }
        this._text_length = end;
        String line = new String(this._bytes, 0, end);
        int first_space = line.indexOf(' ');
        int last_space = line.lastIndexOf(' ');
        if (first_space <= 0 || last_space <= first_space + 1 || !line.startsWith("HTTP/", last_space + 1)) {
            throw new ParsingException("malformed request line: " + line);
        }
        this._method = HttpRequestMethod.forName(line.substring(0, first_space));
        this._url_start = first_space + 1;
        this._url_length = last_space - this._url_start;
        try {
            this._url = new HttpUrl(line.substring(this._url_start, last_space), this._url_start);
        }
        catch (IllegalArgumentException ex) {
            throw new ParsingException("malformed URL in request line: " + line);
        }
    }

    /**
     * @return the bytes of the request line, with its line terminator; not a copy, so not to be
     *         changed
     */
    public byte[] peekBytes() {
        return this._bytes;
    }

    public int getLengthWithLineTerminators() {
        return this._bytes.length;
    }

    public HttpRequestMethod getMethod() {
        return this._method;
    }

    public HttpUrl getUrl() {
        return this._url;
    }

    public String getUrlString() {
        return this._url.toString();
    }

    /**
     * @return the offset of the URL within {@link #peekBytes()}
     */
    public int getUrlStart() {
        return this._url_start;
    }

    public int getUrlLength() {
        return this._url_length;
    }

    /**
     * @return true if the URL is absolute, as a request sent to a proxy writes it
     */
    public boolean isProxified() {
        return this._url.getHost() != null;
    }

    @Override
    public String toString() {
        return new String(this._bytes, 0, this._text_length);
    }

    private final byte[] _bytes;
    private final int _text_length;
    private final HttpRequestMethod _method;
    private final int _url_start;
    private final int _url_length;
    private final HttpUrl _url;
    static final long serialVersionUID = 1L;
}
