package com.dalvinia.net.http.auth;

/**
 * Thrown when an authentication exchange cannot go on: the server's token is
 * malformed or does not belong to the exchange in progress.
 */
public class AuthenticationException extends Exception
{
  public AuthenticationException(String message)
  {
    super(message);
  }

  private static final long serialVersionUID = 1L;
}
