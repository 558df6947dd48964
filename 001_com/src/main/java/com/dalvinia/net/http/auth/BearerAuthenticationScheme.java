package com.dalvinia.net.http.auth;

import com.aldelix.param.OutOfDataError;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.RequestDataSource;

import java.nio.ByteBuffer;
import java.util.EnumSet;

/**
 * Authentication scheme for Bearer tokens (OAuth 2.0 style).
 * This is a simple scheme that just sends the token as-is.
 * No challenge/response exchange is needed.
 */
public class BearerAuthenticationScheme extends HttpAuthenticationScheme
{
  public BearerAuthenticationScheme(String name)
  {
    super(name);
  }

  /**
   * Nothing is compared, so any request counts as a valid follow-up.
   */
  @Override
  public boolean isRequestValidFollowupTo(ByteBuffer requesttoken, ByteBuffer responsetoken)
  {
    // Bearer auth doesn't have a challenge/response protocol
    return true;
  }

  @Override
  public AuthenticationStateFactory createStateFactory(Identity id) throws OutOfDataError
  {
    // Only the password field is required, and it carries the token. A missing token fails here
    // rather than when the token is sent.
    if (!validateIdentity(id)) {
      throw new OutOfDataError("Bearer token not provided (should be in password field)");
    }
    return new BearerAuthenticationStateFactory(this, id);
  }

  @Override
  public FixedIdentity extractIdentity(ByteBuffer token)
  {
    // Treat the token as the "password"; there is no username
    byte[] tokenBytes = new byte[token.remaining()];
    // Consumes the buffer: its position ends at its limit.
    token.get(tokenBytes);
    // Decodes with the platform default charset. The prefix check is case-sensitive. Example: "
    // Bearer abc " trims to "Bearer abc", then drops the 7 characters of "Bearer " to leave "abc".
    String tokenStr = new String(tokenBytes).trim();
    if (tokenStr.startsWith("Bearer ")) {
      tokenStr = tokenStr.substring(7).trim();
    }
    // Only the password slot is filled; there is no username.
    return new FixedIdentity(null, tokenStr, null, null);
  }

  @Override
  public EnumSet<IdentityField> getRequiredFields()
  {
    return EnumSet.of(IdentityField.PASSWORD);
  }

  private static class BearerAuthenticationStateFactory extends AuthenticationStateFactory
  {
    BearerAuthenticationStateFactory(HttpAuthenticationScheme scheme, Identity id)
    {
      super(scheme, id);
    }

    @Override
    public AuthenticationTokenProvider createTokenProvider(AuthenticationInterceptor interceptor)
    {
      return new BearerAuthenticationState(this);
    }
  }

  private static class BearerAuthenticationState implements ConnectionAuthenticationState
  {
    private final BearerAuthenticationStateFactory _factory;

    BearerAuthenticationState(BearerAuthenticationStateFactory factory)
    {
      _factory = factory;
    }

    @Override
    public void handleResponseWithoutAuthentication(HttpResponse response)
    {
      // No state to update for Bearer auth
    }

    @Override
    public RequestDataSource processToken(RequestDataSource baserequest, ByteBuffer token, DataSourceAssembler assembler) throws OutOfDataError, AuthenticationException
    {
      // Bearer auth is stateless - nothing to process
      return baserequest;
    }

    @Override
    public RequestDataSource beginAuthentication(RequestDataSource baserequest, DataSourceAssembler assembler) throws OutOfDataError, AuthenticationException
    {
      // Bearer auth doesn't need to initiate authentication
      return baserequest;
    }

    @Override
    public boolean isAuthenticationComplete()
    {
      // Bearer auth is always complete - token is sent with initial request
      return true;
    }

    @Override
    public ByteBuffer getNextToken(DataSourceAssembler assembler) throws OutOfDataError
    {
      Identity id = _factory.getIdentity();
      DataSource<DataSourceAssembler> token_source = IdentityField.PASSWORD.getSource(id);
      if (token_source == null) {
        throw new OutOfDataError("No bearer token available");
      }
      
      // If assembler is null, we can only use FixedValueSource
      if (assembler == null) {
        // Without an assembler, only a fixed value can be resolved. Any other source fails with
        // OutOfDataError.
        if (token_source instanceof FixedValueSource) {
          FixedValueSource fixedSource = (FixedValueSource) token_source;
          String tokenValue = fixedSource.getContent();
          // Encodes with the platform default charset.
          return ByteBuffer.wrap(tokenValue.getBytes());
        } else {
          throw new OutOfDataError("No assembler provided and token source is not a FixedValueSource");
        }
      }
      
      return DataSourceAssembler.getValueAsByteBuffer(assembler, token_source);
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
  }
}
