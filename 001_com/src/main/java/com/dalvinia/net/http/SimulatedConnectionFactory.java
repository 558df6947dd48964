package com.dalvinia.net.http;

import java.io.IOException;

/**
 * A "factory" that creates SimulatedStreamConnection objects.
 */
public class SimulatedConnectionFactory implements HttpConnectionFactory
{
  /** 
   * Constructor which sets what the returned objects will do when
   * called.
   *
   * @param bytes_to_read bytes that will be read from the connection
   * @param connect_exception what the connection will throw when it
   * would normally connect (null means return success)
   * @param read_exception this will be thrown when the last byte is read
   * from the connection (null means return success)
   * @param bytes_to_write number of bytes that will be accepted before
   * a transmission failure occurs
   * @param write_exception this will be thrown when bytes_to_write are
   * received on the connection
   * @param save_bytes whether the returned connection should save bytes
   * written to it for later viewing
   */
  public SimulatedConnectionFactory
    (byte[] bytes_to_read,
     IOException connect_exception,
     IOException read_exception,
     int bytes_to_write,
     IOException write_exception,
     boolean save_bytes)
  {
    // These fields are fixed at construction. The false initializer on _save_bytes is always
    // overwritten here.
    _connect_exception = connect_exception;
    _bytes_to_read     = bytes_to_read;
    _read_exception    = read_exception;
    _bytes_to_write    = bytes_to_write;
    _write_exception   = write_exception;
    _save_bytes        = save_bytes;
  }

  @Override
  public HttpClientConnection createSslConnection
    (String hostname, int port, NetworkContext context)
  {
    return null;
  }

  /**
   * Each call returns a new connection built from the same configured array and exception objects,
   * so every connection from one factory behaves alike. Only the hostname and port differ between
   * them.
   */
  @Override
  public HttpClientConnection createConnection
    (String hostname, int port, NetworkContext context)
  {
    return new SimulatedStreamConnection
      (hostname,
       port,
       _connect_exception,
       _bytes_to_read,
       _read_exception,
       _bytes_to_write,
       _write_exception,
       _save_bytes);
  }

  private IOException _connect_exception;
  private IOException _read_exception;
  private byte[]      _bytes_to_read;
  private int         _bytes_to_write;
  private IOException _write_exception;
  private boolean     _save_bytes = false;
}
