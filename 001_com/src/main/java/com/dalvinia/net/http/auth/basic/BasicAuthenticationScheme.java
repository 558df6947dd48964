package com.dalvinia.net.http.auth.basic;

import com.aldelix.param.OutOfDataError;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.auth.AuthenticationException;
import com.dalvinia.net.http.auth.AuthenticationInterceptor;
import com.dalvinia.net.http.auth.AuthenticationStateFactory;
import com.dalvinia.net.http.auth.AuthenticationTokenProvider;
import com.dalvinia.net.http.auth.ConnectionAuthenticationState;
import com.dalvinia.net.http.auth.FixedIdentity;
import com.dalvinia.net.http.auth.HttpAuthenticationScheme;
import com.dalvinia.net.http.auth.Identity;
import com.dalvinia.net.http.auth.IdentityField;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.RequestDataSource;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Basic authentication (RFC 7617): the token is the Base64 encoding of
 * <code>username:password</code>, sent with every request.
 */
public class BasicAuthenticationScheme extends HttpAuthenticationScheme
{
  public BasicAuthenticationScheme(String name)
  {
    super(name);
  }

  @Override
  public boolean isRequestValidFollowupTo(ByteBuffer requesttoken, ByteBuffer responsetoken)
  {
    // a Basic challenge carries no token: any request answers it
    return true;
  }

  @Override
  public AuthenticationStateFactory createStateFactory(Identity id) throws OutOfDataError
  {
    if (!validateIdentity(id)) {
      throw new OutOfDataError("Basic authentication needs a username and a password");
    }
    return new BasicStateFactory(this, id);
  }

  @Override
  public FixedIdentity extractIdentity(ByteBuffer token)
  {
    byte[] encoded = new byte[token.remaining()];
    token.get(encoded);
    String credentials;
    try {
      credentials = new String(Base64.getDecoder().decode(new String(encoded, StandardCharsets.ISO_8859_1).trim()),
                               StandardCharsets.ISO_8859_1);
    }
    catch (IllegalArgumentException ex) {
      return null; // not Base64: no identity in this token
    }
    int colon = credentials.indexOf(':');
    if (colon < 0) {
      return new FixedIdentity(credentials, null, null, null);
    }
    return new FixedIdentity(credentials.substring(0, colon), credentials.substring(colon + 1), null, null);
  }

  private static class BasicStateFactory extends AuthenticationStateFactory
  {
    BasicStateFactory(HttpAuthenticationScheme scheme, Identity id)
    {
      super(scheme, id);
    }

    @Override
    public AuthenticationTokenProvider createTokenProvider(AuthenticationInterceptor interceptor)
    {
      return new BasicState(this);
    }
  }

  private static class BasicState implements ConnectionAuthenticationState
  {
    BasicState(BasicStateFactory factory)
    {
      _factory = factory;
    }

    @Override
    public void handleResponseWithoutAuthentication(HttpResponse response)
    {
      // nothing to remember: every request carries the credentials
    }

    @Override
    public RequestDataSource processToken(RequestDataSource baserequest, ByteBuffer token, DataSourceAssembler assembler)
      throws OutOfDataError, AuthenticationException
    {
      // a second challenge means the credentials were refused
      throw new AuthenticationException("Basic credentials refused by the server");
    }

    @Override
    public RequestDataSource beginAuthentication(RequestDataSource baserequest, DataSourceAssembler assembler)
    {
      return baserequest;
    }

    @Override
    public boolean isAuthenticationComplete()
    {
      return true;
    }

    @Override
    public ByteBuffer getNextToken(DataSourceAssembler assembler) throws OutOfDataError
    {
      Identity id = _factory.getIdentity();
      byte[] user = DataSourceAssembler.getValueAsByteArray(assembler, IdentityField.USERNAME.getSource(id));
      byte[] password = DataSourceAssembler.getValueAsByteArray(assembler, IdentityField.PASSWORD.getSource(id));
      byte[] credentials = new byte[user.length + 1 + password.length];
      System.arraycopy(user, 0, credentials, 0, user.length);
      credentials[user.length] = ':';
      System.arraycopy(password, 0, credentials, user.length + 1, password.length);
      return ByteBuffer.wrap(Base64.getEncoder().encode(credentials));
    }

    @Override
    public HttpAuthenticationScheme getScheme()
    {
      return _factory.getScheme();
    }

    @Override
    public AuthenticationStateFactory getFactory()
    {
      return _factory;
    }

    private final BasicStateFactory _factory;
  }
}
