package com.dalvinia.net.http.parsing;

import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.MessageBody;
import com.dalvinia.util.ByteArrayBuffer;

import java.nio.ByteBuffer;
import java.util.Locale;

/**
 * Parses an HTTP/1.x message from the bytes of a connection, as they arrive. The data is
 * consumed only up to the end of the message; what follows is left in the buffer. The body
 * ends as the headers say: after Content-Length bytes, after the last chunk of a chunked body,
 * or, where the message allows it, when the connection closes.
 */
public abstract class Http1xParser {
    protected Http1xParser() {
        this.reset();
    }

    /**
     * Prepares the parser for a new message.
     */
    public void reset() {
        this._data = new ByteArrayBuffer();
        this._state = State.START_LINE;
        this._line_start = 0;
        this._start_line_length = 0;
        this._headers = null;
        this._body_start = 0;
        this._remaining = 0;
    }

    /**
     * @return true when the whole message has been parsed
     */
    public boolean isComplete() {
        return this._state == State.COMPLETE;
    }

    /**
     * Parses data of the message.
     * @param data the data; its position is moved past the bytes of the message
     * @throws ParsingException if the data is not an HTTP/1.x message
     */
    public void parseData(ByteBuffer data) throws ParsingException {
        while (data.hasRemaining() && this._state != State.COMPLETE) {
            switch (this._state) {
                case BODY:
                case CHUNK_DATA: {
                    int count = (int)Math.min(this._remaining, data.remaining());
                    byte[] bytes = new byte[count];
                    data.get(bytes);
                    this._data.addBytes(bytes);
                    this._remaining -= count;
                    if (this._remaining == 0) {
                        this._state = this._state == State.BODY ? State.COMPLETE : State.CHUNK_DATA_END;
                        this._line_start = this._data.getDataLength();
                    }
                    break;
                }
                case BODY_TO_CLOSE: {
                    byte[] bytes = new byte[data.remaining()];
                    data.get(bytes);
                    this._data.addBytes(bytes);
                    break;
                }
                default: {
                    byte b = data.get();
                    this._data.addByte(b);
                    if (b == '\n') {
                        this.lineParsed();
                    }
                }
            }
        }
    }

    private void lineParsed() throws ParsingException {
        byte[] bytes = this._data.peekByteArray();
        int end = this._data.getDataLength();
        int start = this._line_start;
        this._line_start = end;
        int text_end = end - 1;
        if (text_end > start && bytes[text_end - 1] == '\r') {
            --text_end;
        }
        boolean empty = text_end == start;
        switch (this._state) {
            case START_LINE:
                if (empty && start == 0) {
                    // empty lines before the start line are skipped
                    this._data = new ByteArrayBuffer();
                    this._line_start = 0;
                    return;
                }
                this._start_line_length = end;
                this.startLineParsed(bytes, 0, end);
                this._state = State.HEADERS;
                return;
            case HEADERS:
                if (empty) {
                    this._headers = new HeaderSet(bytes, this._start_line_length, end - this._start_line_length);
                    this._body_start = end;
                    this.headersParsed();
                }
                return;
            case CHUNK_SIZE: {
                String size = new String(bytes, start, text_end - start);
                int extension = size.indexOf(';');
                if (extension >= 0) {
                    size = size.substring(0, extension);
                }
                try {
                    this._remaining = Long.parseLong(size.trim(), 16);
                }
                catch (NumberFormatException ex) {
                    throw new ParsingException("malformed chunk size: " + size);
                }
                if (this._remaining < 0) {
                    throw new ParsingException("malformed chunk size: " + size);
                }
                this._state = this._remaining == 0 ? State.TRAILER : State.CHUNK_DATA;
                return;
            }
            case CHUNK_DATA_END:
                if (!empty) {
                    throw new ParsingException("chunk data longer than its size");
                }
                this._state = State.CHUNK_SIZE;
                return;
            case TRAILER:
                if (empty) {
                    this._state = State.COMPLETE;
                }
                return;
            default:
                throw new IllegalStateException(this._state.toString());
        }
    }

    private void headersParsed() throws ParsingException {
        String transfer = this._headers.getHeaderValueByID(HeaderID.TRANSFER_ENCODING);
        String length = this._headers.getHeaderValueByID(HeaderID.CONTENT_LENGTH);
        if (!this.mayHaveBody()) {
            this._state = State.COMPLETE;
        } else if (transfer != null && transfer.toLowerCase(Locale.ROOT).contains("chunked")) {
            this._state = State.CHUNK_SIZE;
        } else if (length != null) {
            try {
                this._remaining = Long.parseLong(length.trim());
            }
            catch (NumberFormatException ex) {
                throw new ParsingException("malformed Content-Length: " + length);
            }
            if (this._remaining < 0) {
                throw new ParsingException("malformed Content-Length: " + length);
            }
            this._state = this._remaining == 0 ? State.COMPLETE : State.BODY;
        } else if (this.readsBodyToClose()) {
            this._state = State.BODY_TO_CLOSE;
        } else {
            this._state = State.COMPLETE;
        }
    }

    /**
     * Ends a body that lasts until the connection closes.
     * @throws ParsingException if the connection closed before the message was complete
     */
    public void endOfData() throws ParsingException {
        if (this._state == State.BODY_TO_CLOSE) {
            this._state = State.COMPLETE;
        } else if (this._state != State.COMPLETE) {
            throw new ParsingException("the connection closed before the end of the message");
        }
    }

    /**
     * Called when the start line has been read.
     * @param data holds the start line
     * @param offset where it begins
     * @param length its length, including the line terminator
     * @throws ParsingException if the line is not a start line of this kind of message
     */
    protected abstract void startLineParsed(byte[] data, int offset, int length) throws ParsingException;

    /**
     * @return false if the message cannot have a body, whatever its headers say
     */
    protected abstract boolean mayHaveBody();

    /**
     * @return true if a body that neither a length nor chunks delimit lasts until the
     *         connection closes; false if there is no body then
     */
    protected abstract boolean readsBodyToClose();

    /**
     * @return the headers of the complete message
     * @throws ParsingException if the message is not complete
     */
    protected HeaderSet getCompleteHeaders() throws ParsingException {
        if (this._state != State.COMPLETE) {
            throw new ParsingException("the message is not complete");
        }
        return this._headers;
    }

    /**
     * @return the body of the complete message as transmitted, or null if it has none (an empty
     *         body is returned when the headers announce one of length 0)
     */
    protected MessageBody getCompleteBody() {
        int length = this._data.getDataLength() - this._body_start;
        if (length == 0 && this._headers.findHeaderByID(HeaderID.CONTENT_LENGTH) < 0 && this._headers.findHeaderByID(HeaderID.TRANSFER_ENCODING) < 0) {
            return null;
        }
        return new MessageBody(this._data.peekByteArray(), this._body_start, length);
    }

    private enum State {
        START_LINE, HEADERS, BODY, BODY_TO_CLOSE, CHUNK_SIZE, CHUNK_DATA, CHUNK_DATA_END, TRAILER, COMPLETE
    }

    private ByteArrayBuffer _data;
    private State _state;
    private int _line_start;
    private int _start_line_length;
    private HeaderSet _headers;
    private int _body_start;
    private long _remaining;
}
