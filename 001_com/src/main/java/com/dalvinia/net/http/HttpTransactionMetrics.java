package com.dalvinia.net.http;

import java.io.Serializable;

/**
 * The timings and sizes measured for a transaction when it was recorded or replayed.
 * Durations are in milliseconds, sizes in bytes.
 */
public class HttpTransactionMetrics
implements Serializable {
    public HttpTransactionMetrics() {
    }

    /**
     * Returns the time taken to send the request.
     */
    public long getRequestDuration() {
        return this._request_duration;
    }

    public void setRequestDuration(long duration) {
        this._request_duration = duration;
    }

    /**
     * Returns the time from the end of the request to the first byte of the response.
     */
    public long getTimeToFirstByte() {
        return this._time_to_first_byte;
    }

    public void setTimeToFirstByte(long duration) {
        this._time_to_first_byte = duration;
    }

    /**
     * Returns the time from the first to the last byte of the response.
     */
    public long getResponseDuration() {
        return this._response_duration;
    }

    public void setResponseDuration(long duration) {
        this._response_duration = duration;
    }

    public long getRequestSize() {
        return this._request_size;
    }

    public void setRequestSize(long size) {
        this._request_size = size;
    }

    public long getResponseSize() {
        return this._response_size;
    }

    public void setResponseSize(long size) {
        this._response_size = size;
    }

    private long _request_duration;
    private long _time_to_first_byte;
    private long _response_duration;
    private long _request_size;
    private long _response_size;
    private static final long serialVersionUID = 1L;
}
