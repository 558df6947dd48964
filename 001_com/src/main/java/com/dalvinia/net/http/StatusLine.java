package com.dalvinia.net.http;

import com.aldelix.util.ByteArrayUtils;
import com.dalvinia.net.http.parsing.ParsingException;

import java.io.Serializable;

/**
 * The start line of an HTTP response: "HTTP/1.x CODE REASON" and its line terminator, kept as
 * it was received.
 */
public class StatusLine
implements Serializable {
    /**
     * Parses a status line.
     * @param data holds the status line
     * @param offset where the status line begins
     * @param length the length of the status line, including its line terminator
     * @throws ParsingException if the line is not a status line
     */
    public StatusLine(byte[] data, int offset, int length) throws ParsingException {
        this._bytes = ByteArrayUtils.copy(data, offset, length);
        int end = length;
        while (end > 0 && (this._bytes[end - 1] == '\r' || this._bytes[end - 1] == '\n')) {
            --end;
        }
        this._text_length = end;
        String line = new String(this._bytes, 0, end);
        int first_space = line.indexOf(' ');
        if (!line.startsWith("HTTP/") || first_space < 0) {
            throw new ParsingException("malformed status line: " + line);
        }
        int second_space = line.indexOf(' ', first_space + 1);
        this._code = line.substring(first_space + 1, second_space < 0 ? line.length() : second_space);
        this._reason = second_space < 0 ? "" : line.substring(second_space + 1);
        if (this._code.length() != 3) {
            throw new ParsingException("malformed status code: " + line);
        }
        try {
            this._status = Integer.parseInt(this._code);
        }
        catch (NumberFormatException ex) {
            throw new ParsingException("malformed status code: " + line);
        }
    }

    /**
     * @return the bytes of the status line, with its line terminator; not a copy, so not to be
     *         changed
     */
    public byte[] peekBytes() {
        return this._bytes;
    }

    public int getLengthWithLineTerminators() {
        return this._bytes.length;
    }

    public int getStatusCode() {
        return this._status;
    }

    public String getStatusCodeString() {
        return this._code;
    }

    public String getReasonPhrase() {
        return this._reason;
    }

    @Override
    public String toString() {
        return new String(this._bytes, 0, this._text_length);
    }

    private final byte[] _bytes;
    private final int _text_length;
    private final String _code;
    private final String _reason;
    private final int _status;
    static final long serialVersionUID = 1L;
}
