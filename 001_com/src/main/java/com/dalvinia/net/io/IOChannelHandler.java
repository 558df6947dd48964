package com.dalvinia.net.io;

import java.nio.channels.SocketChannel;

/**
 * A handler of one non-blocking socket channel, driven by an {@link IOChannelRunner}.
 * 
 * The runner asks the handler which operations it waits for before each selection,
 * and calls it back on the runner's thread when the channel is ready for them.
 */
public interface IOChannelHandler
{
  /**
   * @return the channel handled, or null when it is not open.
   */
  SocketChannel getChannel();
  
  /**
   * @return the operations ({@link java.nio.channels.SelectionKey} OP_ flags) to wait for next.
   */
  int getInterestOps();
  
  /**
   * Called when a pending connection can be completed.
   */
  void finishConnect();
  
  /**
   * Called when the channel has bytes to read.
   */
  void read();
  
  /**
   * Called when the channel can take more bytes.
   */
  void write();
  
  /**
   * Close the channel.
   * 
   * @param cause the reason the channel is closed, or null for a graceful closure.
   */
  void close(Throwable cause);
}
