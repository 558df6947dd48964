package com.dalvinia.net.http.proxy;

/**
 * Supplies the credentials with which the connections of a network context authenticate to
 * an upstream proxy, for a recorder that authenticates transparently on the browser's behalf.
 */
public interface ProxyAuthenticationStateFactory
{
}
