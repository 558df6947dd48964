package com.dalvinia.net.http;

import com.aldelix.util.ByteArrayUtils;

import java.io.Serializable;

/**
 * The body of an HTTP message, kept as it was transmitted: still chunked and still compressed
 * when the message says so.
 */
public class MessageBody
implements Serializable {
    public MessageBody(byte[] data, int offset, int length) {
        this._bytes = ByteArrayUtils.copy(data, offset, length);
    }

    /**
     * @return the bytes of the body; not a copy, so not to be changed
     */
    public byte[] peekBytes() {
        return this._bytes;
    }

    public int getLength() {
        return this._bytes.length;
    }

    private final byte[] _bytes;
    static final long serialVersionUID = 1L;
}
