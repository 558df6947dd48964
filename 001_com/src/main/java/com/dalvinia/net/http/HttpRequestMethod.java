package com.dalvinia.net.http;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The method of an HTTP request. The methods that are named here have a single shared instance,
 * so they may be compared by identity; other methods get an instance of their own and compare
 * equal by name.
 */
public final class HttpRequestMethod
implements Serializable {
    private HttpRequestMethod(String name) {
        this._name = name;
    }

    private static HttpRequestMethod standard(String name) {
        HttpRequestMethod method = new HttpRequestMethod(name);
        STANDARD.put(name, method);
        return method;
    }

    /**
     * @param name the method token, as written in a request line (methods are case-sensitive)
     * @return the shared instance of a method named here, or a new instance for any other
     */
    public static HttpRequestMethod forName(String name) {
        HttpRequestMethod method = STANDARD.get(name);
        return method == null ? new HttpRequestMethod(name) : method;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof HttpRequestMethod && ((HttpRequestMethod)o)._name.equals(this._name);
    }

    @Override
    public int hashCode() {
        return this._name.hashCode();
    }

    @Override
    public String toString() {
        return this._name;
    }

    private Object readResolve() throws ObjectStreamException {
        return forName(this._name);
    }

    private final String _name;
    private static final Map<String, HttpRequestMethod> STANDARD = new HashMap<String, HttpRequestMethod>();
    static final long serialVersionUID = 1L;

    public static final HttpRequestMethod CONNECT = standard("CONNECT");
}
