package com.dalvinia.net.io;

import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/**
 * The owner of a {@link BaseChannelHandler}: the protocol side of the connection, which
 * supplies the bytes to send and takes the bytes received.  All calls come on the thread
 * of the handler's {@link IOChannelRunner}.
 */
public interface BaseChannelHandlerOwner
{
  /**
   * The channel was opened and its connection to host and port started.
   */
  void channelInitiated(SocketChannel channel, String host, int port);
  
  /**
   * The connection is established.
   */
  void channelConnected();
  
  /**
   * The channel was closed.
   * 
   * @param e the reason, or null when the channel was closed gracefully (by either side).
   */
  void channelClosed(Throwable e);
  
  /**
   * Bytes were read from the channel.
   * 
   * @param input the bytes, ready to be read; the buffer is reused after the call.
   */
  void deliverBytesRead(ByteBuffer input);
  
  /**
   * @return true if the owner has more bytes to send.
   */
  boolean hasOutputPending();
  
  /**
   * Put the next bytes to send into the buffer.
   * 
   * @param output buffer ready to be filled.
   */
  void fillOutputBuffer(ByteBuffer output);
  
  /**
   * All bytes given so far have been written to the channel.
   */
  void outputCompleted();
}
