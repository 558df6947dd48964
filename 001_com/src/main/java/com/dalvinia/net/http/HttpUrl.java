package com.dalvinia.net.http;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * An HTTP URL as it is written in a request: either absolute ("http://host:port/path?query")
 * or an absolute path ("/path?query"). Path segments and query parameters are kept as written,
 * not decoded.
 */
public class HttpUrl
implements Serializable {
    /**
     * Parses a URL.
     * @param url an absolute URL or an absolute path
     * @throws IllegalArgumentException if the URL is empty or its authority is malformed
     */
    public HttpUrl(String url) {
        this(url, 0);
    }

    /**
     * Parses a URL that is part of other data, such as a request line.
     * @param url an absolute URL or an absolute path
     * @param offset where the URL begins in the data that holds it; the offsets of the
     *        {@link #getMap() map} are offsets in that data
     * @throws IllegalArgumentException if the URL is empty or its authority is malformed
     */
    HttpUrl(String url, int offset) {
        if (url == null || url.isEmpty()) {
            throw new IllegalArgumentException("empty URL");
        }
        this._url = url;
        int pos = 0;
        int scheme_end = url.indexOf("://");
        int first_slash = url.indexOf('/');
        if (scheme_end > 0 && (first_slash < 0 || scheme_end < first_slash)) {
            int host_start = scheme_end + 3;
            int host_end = host_start;
            while (host_end < url.length() && "/?#".indexOf(url.charAt(host_end)) < 0) {
                ++host_end;
            }
            String authority = url.substring(host_start, host_end);
            int at = authority.lastIndexOf('@');
            if (at >= 0) {
                authority = authority.substring(at + 1);
            }
            int colon = authority.lastIndexOf(':');
            if (colon >= 0 && authority.indexOf(']', colon) < 0) {
                this._host = authority.substring(0, colon);
                try {
                    Integer.parseInt(authority.substring(colon + 1));
                }
                catch (NumberFormatException ex) {
                    throw new IllegalArgumentException("malformed port in URL: " + url);
                }
            } else {
                this._host = authority;
            }
            if (this._host.isEmpty()) {
                throw new IllegalArgumentException("no host in URL: " + url);
            }
            pos = host_end;
        }
        this._map = new HttpUrlMap(offset + pos);
        int fragment = url.indexOf('#', pos);
        int path_end = fragment < 0 ? url.length() : fragment;
        int question = url.indexOf('?', pos);
        if (question >= 0 && question < path_end) {
            this._query = url.substring(question + 1, path_end);
            path_end = question;
        }
        this._path = url.substring(pos, path_end);
        for (String segment : this._path.split("/")) {
            if (!segment.isEmpty()) {
                this._segments.add(segment);
            }
        }
        if (this._query != null && !this._query.isEmpty()) {
            for (String parameter : this._query.split("&")) {
                int equals = parameter.indexOf('=');
                this._parameter_names.add(equals < 0 ? parameter : parameter.substring(0, equals));
                this._parameter_values.add(equals < 0 ? "" : parameter.substring(equals + 1));
            }
        }
    }

    /**
     * @return the host, or null if the URL is an absolute path
     */
    public String getHost() {
        return this._host;
    }

    /**
     * @return the path, "/" if an absolute URL names none
     */
    public String getPath() {
        if (this._path.isEmpty()) {
            return "/";
        }
        return this._path;
    }

    /**
     * @return the query, without its '?', or null if the URL has none
     */
    public String getQuery() {
        return this._query;
    }

    public int getNumberPathSegments() {
        return this._segments.size();
    }

    public String getPathSegment(int index) {
        return this._segments.get(index);
    }

    public int getNumberQueryParameters() {
        return this._parameter_names.size();
    }

    public String getQueryParameterName(int index) {
        return this._parameter_names.get(index);
    }

    public String getQueryParameterValue(int index) {
        return this._parameter_values.get(index);
    }

    public HttpUrlMap getMap() {
        return this._map;
    }

    @Override
    public String toString() {
        return this._url;
    }

    private final String _url;
    private String _host;
    private String _path;
    private String _query;
    private final HttpUrlMap _map;
    private final ArrayList<String> _segments = new ArrayList<String>();
    private final ArrayList<String> _parameter_names = new ArrayList<String>();
    private final ArrayList<String> _parameter_values = new ArrayList<String>();
    static final long serialVersionUID = 1L;
}
