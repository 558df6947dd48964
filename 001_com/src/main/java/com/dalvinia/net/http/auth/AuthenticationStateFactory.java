package com.dalvinia.net.http.auth;

/**
 * Creates the per-connection state of an authentication scheme for one
 * identity.
 */
public abstract class AuthenticationStateFactory
{
  protected AuthenticationStateFactory(HttpAuthenticationScheme scheme, Identity id)
  {
    _scheme = scheme;
    _id = id;
  }

  public HttpAuthenticationScheme getScheme()
  {
    return _scheme;
  }

  public Identity getIdentity()
  {
    return _id;
  }

  /**
   * @return the token provider of a new exchange on the connection of the interceptor
   */
  public abstract AuthenticationTokenProvider createTokenProvider(AuthenticationInterceptor interceptor);

  private final HttpAuthenticationScheme _scheme;
  private final Identity _id;
}
