package com.dalvinia.net.http.auth;

import com.aldelix.param.OutOfDataError;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.RequestDataSource;

import java.nio.ByteBuffer;

/**
 * The state of one authentication exchange on one connection.
 */
public interface ConnectionAuthenticationState extends AuthenticationTokenProvider
{
  /**
   * Called with a response that carried no challenge for this exchange.
   */
  public void handleResponseWithoutAuthentication(HttpResponse response);

  /**
   * Takes the token of a server challenge.
   * @return the request to send next
   */
  public RequestDataSource processToken(RequestDataSource baserequest, ByteBuffer token,
                                        DataSourceAssembler assembler)
    throws OutOfDataError, AuthenticationException;

  /**
   * Starts the exchange for a request.
   * @return the request to send first
   */
  public RequestDataSource beginAuthentication(RequestDataSource baserequest,
                                               DataSourceAssembler assembler)
    throws OutOfDataError, AuthenticationException;
}
