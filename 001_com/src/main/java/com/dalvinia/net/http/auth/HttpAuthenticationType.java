package com.dalvinia.net.http.auth;

import com.dalvinia.net.http.HeaderID;

/**
 * The two parties a request can authenticate with: the origin server and a
 * proxy. Each names the request header that carries the credentials.
 */
public enum HttpAuthenticationType
{
  SERVER(HeaderID.AUTHORIZATION),
  PROXY(HeaderID.PROXY_AUTHORIZATION);

  private HttpAuthenticationType(HeaderID request)
  {
    request_header = request;
  }

  /** The request header that carries the credentials */
  public final HeaderID request_header;
}
