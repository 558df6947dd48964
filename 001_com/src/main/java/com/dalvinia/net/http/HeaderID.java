package com.dalvinia.net.http;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Identifies an HTTP header by its name. Well known headers have a single shared instance, so
 * they may be compared by identity; every other header is identified as {@link #CUSTOM}.
 */
public final class HeaderID
implements Serializable {
    private HeaderID(String name) {
        this._name = name;
        if (name != null) {
            KNOWN.put(name.toLowerCase(Locale.ROOT), this);
        }
    }

    /**
     * Returns the identifier of the named header.
     * @param name the header name, in any case
     * @return the well known identifier, or {@link #CUSTOM} if the header is not well known
     */
    public static HeaderID getId(String name) {
        if (name == null) {
            return CUSTOM;
        }
        HeaderID id = KNOWN.get(name.trim().toLowerCase(Locale.ROOT));
        return id == null ? CUSTOM : id;
    }

    /**
     * @return the header name as it is usually written, or null for {@link #CUSTOM}
     */
    public String getName() {
        return this._name;
    }

    /**
     * @return the bytes of the header name, as it is usually written
     */
    public byte[] getBytes() {
        return this.toString().getBytes();
    }

    /**
     * @param name a header name
     * @return true if the name names this header, in any case
     */
    public boolean isMatch(String name) {
        return this._name != null && name != null && this._name.equalsIgnoreCase(name.trim());
    }

    @Override
    public String toString() {
        return this._name == null ? "custom" : this._name;
    }

    private Object readResolve() throws ObjectStreamException {
        return getId(this._name);
    }

    private final String _name;
    private static final Map<String, HeaderID> KNOWN = new HashMap<String, HeaderID>();
    static final long serialVersionUID = 1L;

    public static final HeaderID CUSTOM = new HeaderID(null);
    public static final HeaderID ACCEPT_ENCODING = new HeaderID("Accept-Encoding");
    public static final HeaderID AUTHORIZATION = new HeaderID("Authorization");
    public static final HeaderID CONNECTION = new HeaderID("Connection");
    public static final HeaderID CONTENT_ENCODING = new HeaderID("Content-Encoding");
    public static final HeaderID CONTENT_LENGTH = new HeaderID("Content-Length");
    public static final HeaderID CONTENT_TYPE = new HeaderID("Content-Type");
    public static final HeaderID ACCEPT = new HeaderID("Accept");
    public static final HeaderID COOKIE = new HeaderID("Cookie");
    public static final HeaderID HOST = new HeaderID("Host");
    public static final HeaderID PROXY_AUTHORIZATION = new HeaderID("Proxy-Authorization");
    public static final HeaderID PROXY_CONNECTION = new HeaderID("Proxy-Connection");
    public static final HeaderID SERVER = new HeaderID("Server");
    public static final HeaderID SET_COOKIE = new HeaderID("Set-Cookie");
    public static final HeaderID TRANSFER_ENCODING = new HeaderID("Transfer-Encoding");
    public static final HeaderID USER_AGENT = new HeaderID("User-Agent");
}
