package com.dalvinia.net.http;

import com.aldelix.util.ByteArrayUtils;
import com.dalvinia.net.http.parsing.ParsingException;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The headers of an HTTP message, kept as they were received: every header line followed by
 * the empty line that ends the header section.
 */
public class HeaderSet
implements Serializable {
    /**
     * Parses a header section.
     * @param data holds the header lines and the empty line that ends them
     * @param offset where the first header begins
     * @param length the length of the header section, including the final empty line
     * @throws ParsingException if a line is not a header
     */
    public HeaderSet(byte[] data, int offset, int length) throws ParsingException {
        this._bytes = ByteArrayUtils.copy(data, offset, length);
        ArrayList<int[]> headers = new ArrayList<int[]>();
        int pos = 0;
        int end = this._bytes.length;
        boolean terminated = false;
        while (pos < end) {
            int eol = findLineEnd(this._bytes, pos, end);
            int next = eol < end && this._bytes[eol] == '\r' ? eol + 2 : eol + 1;
            if (eol == pos) {
                // the empty line ends the header section
                if (next < end) {
                    throw new ParsingException("data after the end of the headers");
                }
                terminated = true;
                break;
            }
            byte first = this._bytes[pos];
            if ((first == ' ' || first == '\t') && !headers.isEmpty()) {
                // a folded line continues the previous header
                int[] previous = headers.get(headers.size() - 1);
                previous[1] = next - previous[0];
                previous[3] = trimEnd(this._bytes, previous[2], eol) - previous[2];
                pos = next;
                continue;
            }
            int colon = ByteArrayUtils.findChar((byte)':', this._bytes, pos, eol - pos);
            if (colon <= pos) {
                throw new ParsingException("malformed header: " + new String(this._bytes, pos, eol - pos));
            }
            int vstart = colon + 1;
            while (vstart < eol && (this._bytes[vstart] == ' ' || this._bytes[vstart] == '\t')) {
                ++vstart;
            }
            headers.add(new int[]{pos, next - pos, vstart, trimEnd(this._bytes, vstart, eol) - vstart, colon - pos});
            pos = next;
        }
        if (!terminated) {
            throw new ParsingException("the headers are not terminated by an empty line");
        }
        int count = headers.size();
        int[] starts = new int[count];
        int[] lengths = new int[count];
        int[] vstarts = new int[count];
        int[] vlengths = new int[count];
        this._names = new String[count];
        this._types = new HeaderID[count];
        for (int i = 0; i < count; ++i) {
            int[] h = headers.get(i);
            starts[i] = h[0];
            lengths[i] = h[1];
            vstarts[i] = h[2];
            vlengths[i] = h[3];
            this._names[i] = new String(this._bytes, h[0], h[4]).trim();
            this._types[i] = HeaderID.getId(this._names[i]);
        }
        this._map = new HeaderSetMap(starts, lengths, vstarts, vlengths);
    }

    private static int findLineEnd(byte[] data, int pos, int end) {
        int lf = pos;
        while (lf < end && data[lf] != '\n') {
            ++lf;
        }
        if (lf < end && lf > pos && data[lf - 1] == '\r') {
            return lf - 1;
        }
        return lf;
    }

    private static int trimEnd(byte[] data, int start, int end) {
        while (end > start && (data[end - 1] == ' ' || data[end - 1] == '\t' || data[end - 1] == '\r' || data[end - 1] == '\n')) {
            --end;
        }
        return end;
    }

    /**
     * @return the bytes of the header section; not a copy, so not to be changed
     */
    public byte[] peekBytes() {
        return this._bytes;
    }

    /**
     * @return the length of the header section, including the empty line that ends it
     */
    public int getLength() {
        return this._bytes.length;
    }

    public HeaderSetMap getMap() {
        return this._map;
    }

    public int getNumberHeaders() {
        return this._names.length;
    }

    public String getHeaderName(int header) {
        return this._names[header];
    }

    public HeaderID getHeaderType(int header) {
        return this._types[header];
    }

    public String getHeaderValue(int header) {
        return new String(this._bytes, this.getHeaderValueStart(header), this.getHeaderValueLength(header));
    }

    /**
     * @return the offset of the header's value within {@link #peekBytes()}
     */
    public int getHeaderValueStart(int header) {
        return this._map.getValueStart(header);
    }

    public int getHeaderValueLength(int header) {
        return this._map.getValueLength(header);
    }

    /**
     * @return the index of the first header of the given type, or -1 if there is none
     */
    public int findHeaderByID(HeaderID id) {
        return this.findHeaderByID(id, -1);
    }

    /**
     * @return the index of the first header of the given type after the header at index
     *         <code>after</code>, or -1 if there is none
     */
    public int findHeaderByID(HeaderID id, int after) {
        for (int i = after + 1; i < this._types.length; ++i) {
            if (this._types[i] == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * @return the value of the first header of the given type, or null if there is none
     */
    public String getHeaderValueByID(HeaderID id) {
        int header = this.findHeaderByID(id);
        return header < 0 ? null : this.getHeaderValue(header);
    }

    /**
     * @return the host named by the Host header, without its port, or null if there is no Host
     *         header
     */
    public byte[] getHostBytes() {
        String host = this.getHeaderValueByID(HeaderID.HOST);
        if (host == null) {
            return null;
        }
        int separator = portSeparator(host);
        return (separator < 0 ? host : host.substring(0, separator)).getBytes();
    }

    /**
     * @param secure selects the default port when the Host header names none: 443 if true, 80
     *        otherwise
     * @return the host and port of the Host header as "host:port", or null if there is no Host
     *         header
     */
    public String getHostPort(boolean secure) {
        String host = this.getHeaderValueByID(HeaderID.HOST);
        if (host == null) {
            return null;
        }
        if (portSeparator(host) >= 0) {
            return host;
        }
        return host + (secure ? ":443" : ":80");
    }

    private static int portSeparator(String host) {
        int colon = host.lastIndexOf(':');
        if (colon < 0 || host.indexOf(']', colon) >= 0) {
            return -1;
        }
        return colon;
    }

    @Override
    public String toString() {
        return new String(this._bytes);
    }

    private final byte[] _bytes;
    private final String[] _names;
    private final HeaderID[] _types;
    private final HeaderSetMap _map;
    static final long serialVersionUID = 1L;
}
