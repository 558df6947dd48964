package com.dalvinia.net.http;

import java.io.Serializable;

/**
 * Locates the headers of a {@link HeaderSet} within its bytes. Each header extends from the
 * first byte of its name through its line terminator.
 */
public class HeaderSetMap
implements Serializable {
    HeaderSetMap(int[] starts, int[] lengths, int[] value_starts, int[] value_lengths) {
        this._starts = starts;
        this._lengths = lengths;
        this._value_starts = value_starts;
        this._value_lengths = value_lengths;
    }

    public int getNumberHeaders() {
        return this._starts.length;
    }

    /**
     * @return the offset of the header's first byte
     */
    public int getHeaderStartIndex(int header) {
        return this._starts[header];
    }

    /**
     * @return the length of the header, including its line terminator
     */
    public int getHeaderLength(int header) {
        return this._lengths[header];
    }

    int getValueStart(int header) {
        return this._value_starts[header];
    }

    int getValueLength(int header) {
        return this._value_lengths[header];
    }

    private final int[] _starts;
    private final int[] _lengths;
    private final int[] _value_starts;
    private final int[] _value_lengths;
    static final long serialVersionUID = 1L;
}
