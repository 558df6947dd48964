package com.dalvinia.net.http.parsing;

/**
 * Splits the "host[:port]" form of a Host header (or of a CONNECT target) into its host and
 * its port.  An IPv6 literal is written in brackets ("[::1]:8080").
 */
public final class HostHeaderParser {
    private HostHeaderParser() {
    }

    /**
     * @param host_port "host[:port]"
     * @return the host, without the port (and without the brackets of an IPv6 literal)
     */
    public static String getHost(String host_port) {
        if (host_port == null) {
            return null;
        }
        String value = host_port.trim();
        if (value.startsWith("[")) {
            int end = value.indexOf(']');
            return end < 0 ? value.substring(1) : value.substring(1, end);
        }
        int colon = value.indexOf(':');
        if (colon >= 0 && value.indexOf(':', colon + 1) < 0) {
            return value.substring(0, colon);
        }
        return value;
    }

    /**
     * @param host_port "host[:port]"
     * @param secure whether the connection is secure, for the default port
     * @return the port, or the default port of the scheme (443 when secure, else 80) when none
     *         is given
     */
    public static int getPort(String host_port, boolean secure) {
        int default_port = secure ? 443 : 80;
        if (host_port == null) {
            return default_port;
        }
        String value = host_port.trim();
        int colon;
        if (value.startsWith("[")) {
            int end = value.indexOf(']');
            colon = end < 0 ? -1 : value.indexOf(':', end);
        }
        else {
            colon = value.indexOf(':');
            if (colon >= 0 && value.indexOf(':', colon + 1) >= 0) {
                colon = -1; // a bare IPv6 address
            }
        }
        if (colon < 0 || colon == value.length() - 1) {
            return default_port;
        }
        try {
            return Integer.parseInt(value.substring(colon + 1));
        }
        catch (NumberFormatException ex) {
            return default_port;
        }
    }
}
