package com.dalvinia.net.http;

import java.io.Serializable;

/**
 * Locates the parts of an {@link HttpUrl} within the data it was parsed from: its own text, or
 * the request line that holds it.
 */
public class HttpUrlMap
implements Serializable {
    HttpUrlMap(int host_port_end) {
        this._host_port_end = host_port_end;
    }

    /**
     * @return the offset just after the scheme, host and port of the URL, where its path
     *         begins; where the URL begins when it holds no host
     */
    public int getHostPortEnd() {
        return this._host_port_end;
    }

    private final int _host_port_end;
    static final long serialVersionUID = 1L;
}
