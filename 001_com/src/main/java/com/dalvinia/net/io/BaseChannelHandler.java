package com.dalvinia.net.io;

import com.aldelix.util.BaseLogger;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.net.http.NetworkContext;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

/**
 * Channel handler for the plain socket IO of one connection.  The bytes to write come
 * from the owner, and the bytes read are delivered to it; the handler itself knows
 * nothing of the protocol.
 * 
 * All reading and writing happens on the thread of the {@link IOChannelRunner}.
 */
public class BaseChannelHandler implements IOChannelHandler
{
  /**
   * Allocate an instance of the handler for outgoing use.
   * 
   * @param runner IO channel runner that will manage the handler.
   * @param host destination host name.
   * @param port destination port number.
   * @param context network settings for the connection.
   * @param owner instance that will own this object.
   */
  public BaseChannelHandler(IOChannelRunner runner,
            String host, int port,
            NetworkContext context,
            BaseChannelHandlerOwner owner)
  {
    _runner = runner;
    _host = host;
    _port = port;
    _context = context;
    _owner = owner;
    reset();
  }
  
  /**
   * Allocate an instance of the handler for incoming use.
   * 
   * @param runner IO channel runner that will manage the handler.
   * @param channel Channel for the client that just connected.
   * @param owner instance that will own this object.
   */
  public BaseChannelHandler(IOChannelRunner runner, SocketChannel channel,
            BaseChannelHandlerOwner owner)
  {
    _runner = runner;
    _owner = owner;
    reset();
    _channel = channel;
    try
    {
      _channel.configureBlocking(false);
      _runner.register(this);
    }
    catch (IOException e)
    {
      close(e);
    }
  }
  
  /**
   * Set this handler up for a new connection.
   */
  protected void reset()
  {
    if (_output_buffer == null)
    {
      _output_buffer = ByteBuffer.allocate(OUTPUT_BUFFER_SIZE);
    }
    _output_buffer.clear();
    _output_buffer.flip();
  }
  
  /**
   * Open the channel and start its connection to the host.  The connection is
   * completed on the runner's thread.
   */
  public void connect()
  {
    reset();
    try
    {
      _channel = SocketChannel.open();
      _channel.configureBlocking(false);
      if (_context != null && _context.getSocketReceiveBufferSize() > 0)
      {
        _channel.socket().setReceiveBufferSize(_context.getSocketReceiveBufferSize());
      }
      boolean connected = _channel.connect(new InetSocketAddress(_host, _port));
      if (_debug_progress)
      {
        Debug.log.out("BaseChannelHandler.connect() " + this + " connected=" + connected);
      }
      _owner.channelInitiated(_channel, _host, _port);
      if (connected)
      {
        _owner.channelConnected();
      }
      _runner.register(this);
    }
    catch (IOException e)
    {
      close(e);
    }
    catch (RuntimeException e)
    {
      // e.g. an unresolved address
      close(e);
    }
  }
  
  /**
   * @return true if the channel is open.
   */
  public boolean isOpen()
  {
    return _channel != null;
  }
  
  public SocketChannel getChannel()
  {
    return _channel;
  }
  
  public String getHost()
  {
    return _host;
  }
  
  public int getPort()
  {
    return _port;
  }
  
  /**
   * Determine what operations to wait for on the next socket operation.
   * 
   * @return ops to specify at the socket layer.
   */
  public int getInterestOps()
  {
    if (_channel == null)
    {
      return 0;
    }
    if (_channel.isConnectionPending())
    {
      return SelectionKey.OP_CONNECT;
    }
    int ops = SelectionKey.OP_READ;
    if (haveMoreDataToWrite(_output_buffer))
    {
      ops |= SelectionKey.OP_WRITE;
    }
    return ops;
  }
  
  public void finishConnect()
  {
    try
    {
      if (_channel.finishConnect())
      {
        if (_debug_progress)
        {
          Debug.log.out("BaseChannelHandler.finishConnect() " + this);
        }
        _owner.channelConnected();
      }
    }
    catch (IOException e)
    {
      close(e);
    }
  }
  
  /**
   * Read what is waiting on the channel and deliver it to the owner.
   */
  public void read()
  {
    if (_channel == null)
    {
      return;
    }
    try
    {
      if (!readAndDeliver())
      {
        close(null);
      }
    }
    catch (IOException e)
    {
      close(e);
    }
  }
  
  /**
   * Read up to a full buffer and deliver the bytes to the owner.
   * 
   * @return true if the channel is still open, false if the peer closed it.
   */
  protected boolean readAndDeliver() throws IOException
  {
    ByteBuffer input = _runner._buffers.getInputBuffer();
    boolean keepopen = fillInputBuffer(input);
    input.flip();
    if (input.hasRemaining())
    {
      deliverBytesRead(input);
    }
    return keepopen;
  }
  
  /**
   * Read bytes from the channel into the buffer.
   * 
   * @return false if the end of the stream was reached.
   */
  protected boolean fillInputBuffer(ByteBuffer input) throws IOException
  {
    return _channel.read(input) >= 0;
  }
  
  /**
   * Pass the bytes read to the owner.
   */
  protected void deliverBytesRead(ByteBuffer input)
  {
    if (_debug_progress)
    {
      Debug.log.out("BaseChannelHandler.deliverBytesRead() " + this + " - " + input.remaining() + " bytes");
    }
    _owner.deliverBytesRead(input);
  }
  
  /**
   * Write as much of the owner's pending output as the channel takes.
   */
  public void write()
  {
    try
    {
      fillOutputBuffer(_output_buffer);
      while (_channel != null && _output_buffer.hasRemaining())
      {
        if (_channel.write(_output_buffer) == 0)
        {
          break;
        }
        if (!_output_buffer.hasRemaining())
        {
          fillOutputBuffer(_output_buffer);
        }
      }
      if (_channel != null)
      {
        checkOutputCompletion();
      }
    }
    catch (IOException e)
    {
      close(e);
    }
  }
  
  /**
   * Fill the (flipped) buffer with the owner's next bytes, once the buffer is empty.
   */
  protected void fillOutputBuffer(ByteBuffer output_buffer)
  {
    if (output_buffer.hasRemaining())
    {
      return;
    }
    output_buffer.clear();
    _owner.fillOutputBuffer(output_buffer);
    output_buffer.flip();
  }
  
  /**
   * Tell the owner when all of its output has been written.
   */
  protected void checkOutputCompletion()
  {
    if (!haveMoreDataToWrite(_output_buffer))
    {
      _owner.outputCompleted();
    }
  }
  
  /**
   * Indicate if any buffers have unwritten data.
   * 
   * @param buffer the current buffer that still might be unsent.
   * @return true if there is more data to write.
   */
  protected boolean haveMoreDataToWrite(ByteBuffer buffer)
  {
    return buffer.hasRemaining() || _owner.hasOutputPending();
  }
  
  /**
   * Replace the output buffer with a larger one, keeping its unsent bytes.
   * 
   * @return the new output buffer, flipped.
   */
  protected ByteBuffer reallocateOutputBuffer(int size)
  {
    ByteBuffer larger = ByteBuffer.allocate(size);
    larger.put(_output_buffer);
    larger.flip();
    _output_buffer = larger;
    return larger;
  }
  
  /**
   * Close the channel and tell the owner.
   * 
   * @param cause the reason the channel is closed, or null for a graceful closure.
   */
  public void close(Throwable cause)
  {
    SocketChannel channel = _channel;
    if (channel == null)
    {
      return;
    }
    _channel = null;
    if (_debug_progress)
    {
      Debug.log.out("BaseChannelHandler.close() " + this + " cause=" + cause);
    }
    try
    {
      channel.close();
    }
    catch (IOException e)
    {
      Debug.log.out("BaseChannelHandler.close()", e);
    }
    _runner.wakeup();
    _owner.channelClosed(cause);
  }
  
  /**
   * Report on key fields.
   * 
   * @param out to target.
   * @param tabs tabbing level.
   */
  protected void dumpFields(PrintWriter out, int tabs)
  {
    BaseLogger.tabOut(tabs, out); out.print("Connection to ");
    out.print(_host); out.print(": "); out.println(_port);
    BaseLogger.tabOut(tabs, out); out.print("Channel: "); out.println(_channel);
    BaseLogger.tabOut(tabs, out); out.print("Output buffer: "); out.println(_output_buffer);
  }
  
  @Override
  public String toString()
  {
    return getClass().getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(this))
           + "[" + _host + ":" + _port + "]";
  }
  
  protected final IOChannelRunner _runner;
  protected final BaseChannelHandlerOwner _owner;
  protected String _host;
  protected int _port;
  protected NetworkContext _context;
  protected volatile SocketChannel _channel;
  protected ByteBuffer _output_buffer;
  
  private static final int OUTPUT_BUFFER_SIZE = 16 * 1024;
  public static boolean _debug_progress = DebugProperties.getDebugState("BaseChannelHandler.progress");
}
