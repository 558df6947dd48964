package com.dalvinia.net.http.auth;

import com.aldelix.param.OutOfDataError;

/**
 * Authenticates the requests of one connection with one party (server or
 * proxy): it holds the exchange in progress on that connection.
 */
public class AuthenticationInterceptor
{
  public AuthenticationInterceptor(HttpAuthenticationType type, AuthenticationStateFactory factory)
  {
    _type = type;
    _factory = factory;
  }

  public HttpAuthenticationType getType()
  {
    return _type;
  }

  /**
   * @return the token provider of the exchange on this connection, started
   *   on first use
   * @throws OutOfDataError if no scheme is configured for this connection
   */
  public synchronized AuthenticationTokenProvider getAuthenticationToken() throws OutOfDataError
  {
    if (_provider == null) {
      if (_factory == null) {
        throw new OutOfDataError("no authentication configured for " + _type);
      }
      _provider = _factory.createTokenProvider(this);
    }
    return _provider;
  }

  private final HttpAuthenticationType _type;
  private final AuthenticationStateFactory _factory;
  private AuthenticationTokenProvider _provider;
}
