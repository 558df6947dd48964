package com.dalvinia.net.http.auth;

import com.aldelix.param.OutOfDataError;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;

import java.nio.ByteBuffer;

/**
 * Gives the token to send in the next authentication header of a connection.
 */
public interface AuthenticationTokenProvider
{
  /**
   * @return the token to send after the scheme name in the next request
   * @throws OutOfDataError if a credential cannot be assembled
   */
  public ByteBuffer getNextToken(DataSourceAssembler assembler) throws OutOfDataError;

  /**
   * @return <code>true</code> once no further exchange is needed
   */
  public boolean isAuthenticationComplete();

  public HttpAuthenticationScheme getScheme();

  public AuthenticationStateFactory getFactory();
}
