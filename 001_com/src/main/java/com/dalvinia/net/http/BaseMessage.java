package com.dalvinia.net.http;

import com.aldelix.util.Debug;
import com.dalvinia.net.http.parsing.ContentDecoder;
import com.dalvinia.net.http.parsing.ParsingException;
import com.dalvinia.util.ByteArrayBuffer;

import java.io.Serializable;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * The parts common to HTTP requests and responses: a start line, the headers and an optional
 * body, each kept as it was transmitted.
 */
public abstract class BaseMessage
implements Serializable {
    protected BaseMessage(HeaderSet headers, MessageBody body) {
        if (headers == null) {
            throw new NullPointerException("headers");
        }
        this._headers = headers;
        this._body = body;
    }

    public HeaderSet getHeaders() {
        return this._headers;
    }

    /**
     * @return the body as transmitted, or null if the message has none
     */
    public MessageBody getBody() {
        return this._body;
    }

    abstract int getStartLineLength();

    /**
     * @return the number of bytes of the whole message: start line, headers and body
     */
    public int getLength() {
        return this.getStartLineLength() + this._headers.getLength() + (this._body == null ? 0 : this._body.getLength());
    }

    /**
     * @return the content of the body, de-chunked and uncompressed, or null if the message has no
     *         body
     */
    public ByteArrayBuffer getContent() {
        byte[] content = this.decodeContent();
        return content == null ? null : new ByteArrayBuffer(content, content.length);
    }

    private byte[] decodeContent() {
        if (this._body == null) {
            return null;
        }
        if (this._content == null) {
            try {
                this._content = ContentDecoder.decode(this._body.peekBytes(), this._headers);
            }
            catch (ParsingException ex) {
                Debug.log.out("BaseMessage.decodeContent() - unable to decode the body, using it as transmitted", ex);
                this._content = this._body.peekBytes();
            }
        }
        return this._content;
    }

    /**
     * @return the length of the decoded content; 0 if the message has no body
     */
    public int getContentLength() {
        byte[] content = this.decodeContent();
        return content == null ? 0 : content.length;
    }

    /**
     * @return the content as text, in the charset that the Content-Type header names (ISO-8859-1
     *         if it names none), or null if the message has no body
     */
    public String getTextContent() {
        byte[] content = this.decodeContent();
        if (content == null) {
            return null;
        }
        return new String(content, this.getContentTextCharset());
    }

    /**
     * @param max_length the greatest number of characters to return
     * @return the content as text, cut after <code>max_length</code> characters
     */
    public String getTextContent(int max_length) {
        String text = this.getTextContent();
        if (text == null || text.length() <= max_length) {
            return text;
        }
        return text.substring(0, max_length);
    }

    /**
     * @return the charset that the Content-Type header names, ISO-8859-1 (the default of HTTP
     *         text) if it names none or one that is not known
     */
    public Charset getContentTextCharset() {
        String name = this.getSpecifiedTextCharsetName();
        if (name != null) {
            try {
                return Charset.forName(name);
            }
            catch (IllegalArgumentException ex) {
                Debug.log.out("BaseMessage.getContentTextCharset() - unknown charset: " + name);
            }
        }
        return StandardCharsets.ISO_8859_1;
    }

    /**
     * @return the name of the charset that the Content-Type header names, or null if it names
     *         none
     */
    public String getSpecifiedTextCharsetName() {
        String type = this._headers.getHeaderValueByID(HeaderID.CONTENT_TYPE);
        if (type == null) {
            return null;
        }
        int index = type.toLowerCase(Locale.ROOT).indexOf("charset=");
        if (index < 0) {
            return null;
        }
        String name = type.substring(index + 8).trim();
        int end = name.indexOf(';');
        if (end >= 0) {
            name = name.substring(0, end).trim();
        }
        name = name.replace("\"", "");
        return name.isEmpty() ? null : name;
    }

    private final HeaderSet _headers;
    private final MessageBody _body;
    private transient byte[] _content;
    static final long serialVersionUID = 1L;
}
