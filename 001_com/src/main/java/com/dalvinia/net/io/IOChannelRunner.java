package com.dalvinia.net.io;

import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.net.ssl.SSLSession;

/**
 * Runs non-blocking socket channels on one thread.  Each {@link IOChannelHandler} is
 * registered with the runner's selector; before each selection the runner asks every
 * handler what it waits for, and calls it back when its channel is ready.
 * 
 * Work for the handlers from other threads is passed in through {@link #invokeLater(Runnable)},
 * so that a handler's state is only touched on the runner's thread.
 */
public class IOChannelRunner implements Runnable
{
  public IOChannelRunner()
  {
    try
    {
      _selector = Selector.open();
    }
    catch (IOException e)
    {
      throw new IllegalStateException("Unable to open a selector", e);
    }
  }
  
  /**
   * Start the thread that runs the channels.
   */
  public synchronized void start()
  {
    if (_thread != null)
    {
      return;
    }
    _thread = new Thread(this, "IOChannelRunner");
    _thread.setDaemon(true);
    _thread.start();
  }
  
  /**
   * Stop the thread and close every channel still open.
   */
  public void dispose()
  {
    _disposed = true;
    _selector.wakeup();
  }
  
  /**
   * @return true when called on the runner's thread.
   */
  public boolean isRunnerThread()
  {
    return Thread.currentThread() == _thread;
  }
  
  /**
   * Run the task on the runner's thread, at the start of the next selection pass.
   */
  public void invokeLater(Runnable task)
  {
    _tasks.add(task);
    _selector.wakeup();
  }
  
  /**
   * Register the handler's channel with the runner.
   */
  public void register(final IOChannelHandler handler)
  {
    invokeLater(new Runnable() {
      public void run()
      {
        SocketChannel channel = handler.getChannel();
        if (channel == null)
        {
          return;
        }
        try
        {
          channel.register(_selector, handler.getInterestOps(), handler);
        }
        catch (ClosedChannelException e)
        {
          handler.close(e);
        }
      }
    });
  }
  
  /**
   * Wake the runner so that it asks the handlers again what they wait for.
   */
  public void wakeup()
  {
    _selector.wakeup();
  }
  
  public void run()
  {
    while (!_disposed)
    {
      try
      {
        runTasks();
        updateInterestOps();
        _selector.select(1000);
        Iterator<SelectionKey> keys = _selector.selectedKeys().iterator();
        while (keys.hasNext())
        {
          SelectionKey key = keys.next();
          keys.remove();
          dispatch(key);
        }
      }
      catch (Throwable t)
      {
        Debug.log.out("IOChannelRunner.run()", t);
      }
    }
    
    for (SelectionKey key : _selector.keys())
    {
      ((IOChannelHandler)key.attachment()).close(null);
    }
    try
    {
      _selector.close();
    }
    catch (IOException e)
    {
      Debug.log.out("IOChannelRunner.run() - closing selector", e);
    }
  }
  
  private void runTasks()
  {
    Runnable task;
    while ((task = _tasks.poll()) != null)
    {
      try
      {
        task.run();
      }
      catch (Throwable t)
      {
        Debug.log.out("IOChannelRunner.runTasks()", t);
      }
    }
  }
  
  private void updateInterestOps()
  {
    for (SelectionKey key : _selector.keys())
    {
      IOChannelHandler handler = (IOChannelHandler)key.attachment();
      if (!key.isValid() || handler.getChannel() != key.channel())
      {
        key.cancel();
        continue;
      }
      int ops = handler.getInterestOps();
      if (_debug_progress && key.interestOps() != ops)
      {
        Debug.log.out("IOChannelRunner - " + handler + " waits for " + OP_DESCRIPTOR[ops]);
      }
      key.interestOps(ops);
    }
  }
  
  private void dispatch(SelectionKey key)
  {
    IOChannelHandler handler = (IOChannelHandler)key.attachment();
    try
    {
      if (key.isConnectable())
      {
        handler.finishConnect();
        return;
      }
      if (key.isReadable())
      {
        handler.read();
      }
      if (key.isValid() && key.isWritable() && handler.getChannel() == key.channel())
      {
        handler.write();
      }
    }
    catch (CancelledKeyException e)
    {
      // closed while being handled
    }
  }
  
  /**
   * The buffers shared by the channels of one runner.  Since all channels run on the
   * runner's thread, one input buffer serves them all, unless a handler keeps it.
   */
  public static class Buffers
  {
    /**
     * @return the shared input buffer, cleared.
     */
    public ByteBuffer getInputBuffer()
    {
      _input.clear();
      return _input;
    }
    
    /**
     * The buffer is kept by its caller: if it is the shared input buffer, a new one
     * (at least size bytes) is shared from now on.
     */
    public void isolateInputBuffer(ByteBuffer buffer, int size)
    {
      if (buffer == _input)
      {
        _input = ByteBuffer.allocate(Math.max(size, DEFAULT_SIZE));
      }
    }
    
    /**
     * Copy the bytes held in the buffer (filled, not flipped) into a buffer of the new size.
     * 
     * @return the larger buffer, left ready for more bytes.
     */
    public ByteBuffer expandInputBuffer(ByteBuffer buffer, int size)
    {
      ByteBuffer larger = ByteBuffer.allocate(Math.max(size, buffer.capacity()));
      buffer.flip();
      larger.put(buffer);
      if (buffer == _input)
      {
        _input = larger;
      }
      return larger;
    }
    
    /**
     * @return the shared buffer for decrypted input, cleared, large enough for the session.
     */
    public ByteBuffer getDecryptedInputBuffer(SSLSession session)
    {
      int size = session.getApplicationBufferSize();
      if (_decrypted == null || _decrypted.capacity() < size)
      {
        _decrypted = ByteBuffer.allocate(Math.max(size, DEFAULT_SIZE));
      }
      _decrypted.clear();
      return _decrypted;
    }
    
    /**
     * The decrypted input did not fit: enlarge the buffer.
     */
    public void expandDecryptedInputSize(SSLSession session)
    {
      int size = Math.max(session.getApplicationBufferSize(), DEFAULT_SIZE);
      if (_decrypted != null)
      {
        size = Math.max(size, _decrypted.capacity() * 2);
      }
      _decrypted = ByteBuffer.allocate(size);
    }
    
    private ByteBuffer _input = ByteBuffer.allocate(DEFAULT_SIZE);
    private ByteBuffer _decrypted;
    private static final int DEFAULT_SIZE = 32 * 1024;
  }
  
  /** Names of the selection operations, indexed by their flags. */
  public static final String[] OP_DESCRIPTOR = new String[32];
  static
  {
    for (int ops = 0; ops < OP_DESCRIPTOR.length; ops++)
    {
      StringBuilder text = new StringBuilder();
      if ((ops & SelectionKey.OP_READ) != 0) text.append("R");
      if ((ops & SelectionKey.OP_WRITE) != 0) text.append("W");
      if ((ops & SelectionKey.OP_CONNECT) != 0) text.append("C");
      if ((ops & SelectionKey.OP_ACCEPT) != 0) text.append("A");
      OP_DESCRIPTOR[ops] = text.length() == 0 ? "-" : text.toString();
    }
  }
  
  final Buffers _buffers = new Buffers();
  private final Selector _selector;
  private final ConcurrentLinkedQueue<Runnable> _tasks = new ConcurrentLinkedQueue<Runnable>();
  private Thread _thread;
  private volatile boolean _disposed = false;
  public static boolean _debug_progress = DebugProperties.getDebugState("IOChannelRunner.progress");
}
