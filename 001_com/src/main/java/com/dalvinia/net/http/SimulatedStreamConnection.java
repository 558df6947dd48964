package com.dalvinia.net.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A connection that reaches no server: it reads given bytes, accepts a given number of bytes
 * and fails where it is told to.  Created by a {@link SimulatedConnectionFactory}.
 */
public class SimulatedStreamConnection implements HttpClientConnection
{
  /**
   * @param hostname host name the connection pretends to reach
   * @param port port the connection pretends to reach
   * @param connect_exception thrown by {@link #connect()} (null means success)
   * @param bytes_to_read bytes that will be read from the connection
   * @param read_exception thrown by a read after the last byte (null means end of stream)
   * @param bytes_to_write number of bytes accepted before a transmission failure occurs
   * @param write_exception thrown when bytes_to_write bytes have been received
   * (null means all bytes are accepted)
   * @param save_bytes whether the bytes written are kept for {@link #getWrittenBytes()}
   */
  public SimulatedStreamConnection
    (String hostname,
     int port,
     IOException connect_exception,
     byte[] bytes_to_read,
     IOException read_exception,
     int bytes_to_write,
     IOException write_exception,
     boolean save_bytes)
  {
    _hostname          = hostname;
    _port              = port;
    _connect_exception = connect_exception;
    _bytes_to_read     = bytes_to_read != null ? bytes_to_read : new byte[0];
    _read_exception    = read_exception;
    _bytes_to_write    = bytes_to_write;
    _write_exception   = write_exception;
    _written           = save_bytes ? new ByteArrayOutputStream() : null;
  }

  @Override
  public synchronized void connect() throws IOException
  {
    if (_connect_exception != null)
      throw _connect_exception;
    _connected = true;
  }

  @Override
  public synchronized InputStream getInputStream() throws IOException
  {
    checkConnected();
    return _input;
  }

  @Override
  public synchronized OutputStream getOutputStream() throws IOException
  {
    checkConnected();
    return _output;
  }

  @Override
  public synchronized void close()
  {
    _connected = false;
  }

  /**
   * Returns the bytes written to the connection so far, or null if they are not saved.
   */
  public synchronized byte[] getWrittenBytes()
  {
    return _written != null ? _written.toByteArray() : null;
  }

  @Override
  public String toString()
  {
    return "simulated " + _hostname + ":" + _port;
  }

  private void checkConnected() throws IOException
  {
    if (!_connected)
      throw new IOException("not connected to " + this);
  }

  private final InputStream _input = new InputStream()
  {
    @Override
    public int read() throws IOException
    {
      byte[] one = new byte[1];
      return read(one, 0, 1) < 0 ? -1 : (one[0] & 0xff);
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException
    {
      synchronized (SimulatedStreamConnection.this)
      {
        checkConnected();
        if (length == 0)
          return 0;
        if (_read_position >= _bytes_to_read.length)
        {
          if (_read_exception != null)
            throw _read_exception;
          return -1;
        }
        int count = Math.min(length, _bytes_to_read.length - _read_position);
        System.arraycopy(_bytes_to_read, _read_position, buffer, offset, count);
        _read_position += count;
        return count;
      }
    }

    @Override
    public int available()
    {
      synchronized (SimulatedStreamConnection.this)
      {
        return _bytes_to_read.length - _read_position;
      }
    }
  };

  private final OutputStream _output = new OutputStream()
  {
    @Override
    public void write(int b) throws IOException
    {
      write(new byte[] { (byte)b }, 0, 1);
    }

    @Override
    public void write(byte[] buffer, int offset, int length) throws IOException
    {
      synchronized (SimulatedStreamConnection.this)
      {
        checkConnected();
        int count = length;
        if (_write_exception != null)
          count = Math.min(length, Math.max(0, _bytes_to_write - _bytes_written));
        if (_written != null)
          _written.write(buffer, offset, count);
        _bytes_written += count;
        if (_write_exception != null && _bytes_written >= _bytes_to_write)
          throw _write_exception;
      }
    }
  };

  private final String                _hostname;
  private final int                   _port;
  private final IOException           _connect_exception;
  private final byte[]                _bytes_to_read;
  private final IOException           _read_exception;
  private final int                   _bytes_to_write;
  private final IOException           _write_exception;
  private final ByteArrayOutputStream _written;
  private boolean                     _connected = false;
  private int                         _read_position = 0;
  private int                         _bytes_written = 0;
}
