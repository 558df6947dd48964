package com.dalvinia.net.io;

import com.aldelix.util.BaseLogger;
import com.aldelix.util.Debug;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.vm.VmProperties;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLException;

/**
 * Channel handler that adds encryption on top of the base socket IO handler.
 * 
 * This class uses the Java NIO SSLEngine class to provide an encrypted IO channel.
 * 
 * Java's SSL code is difficult to manage once the socket is placed in non-blocking
 * mode (as required by this framework).  This class performs some abstraction so
 * that the parent class (and owner of this class) can act as if there is some
 * level of blocking still available.
 * 
 * The handshaking portion of the SSL session takes place on whatever thread is doing
 * the read or write operations, which is the thread that runs the IO channels.
 */
public class BaseChannelHandlerSSL extends BaseChannelHandler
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
  public BaseChannelHandlerSSL(IOChannelRunner runner,
            String host, int port,
            NetworkContext context,
            BaseChannelHandlerOwner owner)
  {
    super(runner, host, port, context, owner);
  }
  
  /**
   * Allocate an instance of the handler for incoming use.
   * 
   * @param runner IO channel runner that will manage the handler.
   * @param channel Channel for the client that just connected.
   * @param owner instance that will own this object.
   */
  public BaseChannelHandlerSSL(IOChannelRunner runner, SocketChannel channel,
            BaseChannelHandlerOwner owner)
  {
    super(runner, channel, owner);
  }

  /**
   * This must be called before setSSLContext to affect the host and port given to the engine.
   */
  public void setDestination(String host, int port)
  {
    _destination_host = host;
    _destination_port = port;
  }
  
  /**
   * Specify the SSL context to use.
   * 
   * @param ssl_context SSL configuration to use on the connection.
   * @param client true if as a client.
   */
  public void setSSLContext(SSLContext ssl_context, boolean client)
  {
    if (ssl_context == null)
    {
      // A null context leaves any existing engine in place.
      return;
    }
    
    if (_debug_progress)
    {
      Debug.log.out("BaseChannelHandlerSSL.setSSLContext() "
                    + this + " existing engine = " + _ssl_engine);
    }
    
    // When SNI is disabled for this context (and enabled in the VM), create
    // the engine without any peer host and port information.
    //
    if ((_context != null) && _context.getDisableSNI() && VmProperties.isSNIEnabled())
    {
      // An engine created without a host or port is given no peer name, so it has nothing to use
      // for SNI.
      _ssl_engine = ssl_context.createSSLEngine();
    }
    else if (_destination_host == null)
    {
      // No separate destination set - use the connection's host and port.
      //
      _ssl_engine = ssl_context.createSSLEngine(_host, _port);
    }
    else
    {
      // A destination set through setDestination takes precedence over the connection's own host
      // and port.
      _ssl_engine = ssl_context.createSSLEngine(_destination_host, _destination_port);
    }
    // Client or server mode has to be chosen before the engine starts handshaking.
    _ssl_engine.setUseClientMode(client);
    
    // Select supported protocols - prefer TLS but fall back to
    // other available protocols if needed
    //
    try
    {
      String[] supportedProtocols = _ssl_engine.getSupportedProtocols();
      List<String> enabledProtocols = new ArrayList<>();
      
      if (_debug_progress)
      {
        Debug.log.out("BaseChannelHandlerSSL: Supported protocols: " + Arrays.toString(supportedProtocols));
      }
      
      // Filter for TLS protocols only
      for (String protocol : supportedProtocols)
      {
        // Any protocol named TLSv is kept. For example, [TLSv1.2, TLSv1.3, SSLv2Hello] enables
        // TLSv1.2 and TLSv1.3 only.
        if (protocol.startsWith("TLSv"))
        {
          enabledProtocols.add(protocol);
        }
      }
      
      // If no TLS protocols found, use all available protocols
      // except SSLv2Hello and SSLv3
      if (enabledProtocols.isEmpty())
      {
        Debug.log.out("BaseChannelHandlerSSL: WARNING - No TLS protocols found, using all available protocols");
        for (String protocol : supportedProtocols)
        {
          if (!protocol.equals("SSLv2Hello") && !protocol.equals("SSLv3"))
          {
            enabledProtocols.add(protocol);
          }
        }
      }
      
      if (!enabledProtocols.isEmpty())
      {
        _ssl_engine.setEnabledProtocols(enabledProtocols.toArray(new String[0]));
        if (_debug_progress)
        {
          Debug.log.out("BaseChannelHandlerSSL: Enabled protocols: " + enabledProtocols);
        }
      }
      else
      {
        // With nothing enabled explicitly, the engine keeps its default protocol set.
        Debug.log.out("BaseChannelHandlerSSL: WARNING - No suitable TLS protocols found!");
      }
    }
    catch (Exception e)
    {
      // On failure the engine is still used, with whatever protocols it had before.
      Debug.log.out("BaseChannelHandlerSSL: Failed to configure SSL protocols", e);
    }
  }
  
  /**
   * Used to determine if the connection is actively using SSL.
   */
  public boolean isSecured()
  {
    return (_ssl_engine != null);
  }
  
  /**
   * Set this handler up for a new connection.
   */
  @Override
  protected void reset()
  {
    super.reset();
    
    if (_debug_progress)
    {
      Debug.log.out("BaseChannelHandlerSSL.reset() " + this.toString() );
    }
    
    _last_result = null;
    if (_unencoded_outgoing_buffer == null)
    {
      // This is allocated once, at the output buffer's capacity at that moment, and reused across
      // resets.
      _unencoded_outgoing_buffer = ByteBuffer.allocate(_output_buffer.capacity());
    }
    _unencoded_outgoing_buffer.clear();
    // Clear followed by flip leaves position and limit both at 0. The buffer then reads as drained
    // (remaining() is 0), which is the state that getInterestOps, fillOutputBuffer and
    // checkOutputCompletion treat as "no plaintext pending".
    _unencoded_outgoing_buffer.flip();
    _existing_encrypted_input = null;
    // Without an engine, isSecured reports false and every override falls back to plain handling
    // until setSSLContext is called again.
    _ssl_engine = null;
    _is_handshaking = false;
  }
  
  /**
   * Perform the connect.
   */
  @Override
  public void connect()
  {
    super.connect();
    // Only the outgoing path starts out marked as handshaking. Incoming handlers learn the state
    // from engine results.
    _is_handshaking = true;
  }
  
  /**
   * Determine what operations to wait for on the next socket operation.  Must
   * override this method to monitor the socket at appropriate times for writes 
   * (as well as the read operations monitored in the base class).
   * 
   * @return ops to specify at the socket layer.
   */
  @Override
  public int getInterestOps()
  {
    // Before setSSLContext creates an engine, the handler behaves as a plain socket handler.
    if ((_channel == null) || (_ssl_engine == null))
    {
      return super.getInterestOps();
    }
    
    // Trying to open, do the connection finishing stuff
    //
    int ops = 0;
    if (_channel.isConnectionPending())
    {
      // Until the TCP connect completes, only OP_CONNECT is of interest.
      ops = SelectionKey.OP_CONNECT;
    }
    else if (_is_handshaking)
    {
      // Still handshaking, make sure we are waiting on the appropriate socket things
      //
      if (_last_result == null)
      {
        // This is the first shake - initiate the conversation
        //
        ops = SelectionKey.OP_WRITE;
      }
      else
      {
        SSLEngineResult.HandshakeStatus handshake = _last_result.getHandshakeStatus();
        // NEED_TASK and other statuses leave ops at 0 and fall through to the pending-plaintext
        // check below.
        if (handshake == HandshakeStatus.NEED_UNWRAP)
        {
          ops = SelectionKey.OP_READ;
        }
        if (handshake == HandshakeStatus.NEED_WRAP)
        {
          ops = SelectionKey.OP_WRITE;
        }
      }
    }
    
    if (ops == 0)
    {
      // Write if there is still plaintext waiting to be encrypted
      //
      if (_unencoded_outgoing_buffer.remaining() > 0)
      {
        ops = SelectionKey.OP_WRITE;
      }
      else
      {
        return super.getInterestOps();
      }
    }
    
    if (_debug_progress)
    {
      Debug.log.out("BaseChannelHandlerSSL.getInterestOps() " + this.toString()
                                     + " ops=" + ops + ":" + IOChannelRunner.OP_DESCRIPTOR[ops]);
    }
    
    return ops;
  }
  
  /**
   * Save the incoming (but still encrypted) byte stream for later.  This is
   * needed if the decryption fails to process all of the bytes.  In that
   * case the remaining (encrypted) bytes must be remembered for a later pass.
   * 
   * @param encrypted_input raw input bytes still flipped for further decryption.
   */
  private void rememberInput(ByteBuffer encrypted_input)
  {
    if (_existing_encrypted_input != null)
    {
      throw new IllegalStateException("Existing input already retained");
    }
    
    if (_debug_progress)
    {
      Debug.log.out("BaseChannelHandlerSSL.rememberInput - asked to retain "
                    + encrypted_input.remaining() + " bytes");
    }
    
    // Keep the remaining bytes in a specifically allocated buffer,
    // at least as large as one packet.
    //
    int cachesize = encrypted_input.capacity();
    if (_ssl_engine != null)
    {
      cachesize = Math.max(cachesize, _ssl_engine.getSession().getPacketBufferSize());
    }
    // This moves the buffer out of the runner's shared input buffer so that it survives until the
    // next read. The size is at least one packet, so a partial packet always fits.
    _runner._buffers.isolateInputBuffer(encrypted_input, cachesize);
    
    // Leave it ready for more data
    //
    encrypted_input.compact();
    _existing_encrypted_input = encrypted_input;
  }
  
  /**
   * Retrieve a properly prepared buffer for the next encrypted read operation.
   * This may be one of the specially retained buffers or it may be a fresh
   * buffer.
   * 
   * @return the buffer ready to be filled with data.
   */
  private ByteBuffer getEncryptedInputBuffer()
  {
    ByteBuffer input = _runner._buffers.getInputBuffer();
    
    if (_existing_encrypted_input != null)
    {
      // The remembered buffer sits in fill mode after rememberInput's compact. Free room means it
      // can take the next read directly, with the old bytes kept in front.
      if (_existing_encrypted_input.hasRemaining())
      {
        if (_debug_progress)
        {
          Debug.log.out("BaseChannelHandlerSSL.getEncryptedInputBuffer() " + this
                       + " - reusing remembered buffer " + _existing_encrypted_input);
        }
        
        // Process the remembered bytes before more data
        // is picked from the wire
        //
        input = _existing_encrypted_input;
      }
      else
      {
        // The remembered buffer is full - copy its bytes
        // into the fresh input buffer.
        //
        _existing_encrypted_input.flip();
        if (_debug_progress)
        {
          Debug.log.out("BaseChannelHandlerSSL.getEncryptedInputBuffer() " + this
                        + " - filling input buffer with "
                        + _existing_encrypted_input.remaining() + " rememebered bytes");
        }
        // This relies on the fresh input buffer having room for every remembered byte.
        input.put(_existing_encrypted_input);
      }
      
      // Must be cleared here, because rememberInput refuses to retain while a buffer is already
      // held.
      _existing_encrypted_input = null;
    }
    
    return input;
  }
  
  /**
   * If the buffer can hold at least one more whole encrypted packet, limit the
   * read to a whole number of packets so the likely partial packet stays for the
   * next pass.  Otherwise grow the buffer.
   * 
   * @param input the buffer that will be filled and checked for size.
   * @return the same buffer with a different limit, or a larger buffer.
   */
  private ByteBuffer trimForRead(ByteBuffer input)
  {
    int packetsize = _ssl_engine.getSession().getPacketBufferSize();
    if (packetsize <= 0)
    {
      
      // No known value on session? just stick with the input buffer
      //
      return input;
    }
    int capacity = input.capacity();
    // Example: with a 10000-byte buffer and 3000-byte packets, trim is 1000. If more than 1000
    // bytes of room remain, the limit drops to 9000, so the read stops on a whole-packet boundary
    // measured from the start of the buffer rather than from the current position.
    int trim = (capacity % packetsize);
    if (trim < input.remaining())
    {
      // Limit the read to a whole number of packets.
      //
      input.limit(capacity - trim);
    }
    else
    {
      // Not enough room for another whole packet - expand the buffer.
      //
      input = growInputBuffer(input);
    }
    return input;  
  }
  
  /**
   * Expand the input buffer to the next whole multiple of the SSL packet size
   * above its current capacity.
   * 
   * @param input the buffer to expand.
   * @return the buffer with a larger capacity.
   */
  private ByteBuffer growInputBuffer(ByteBuffer input)
  {
    int packetsize = _ssl_engine.getSession().getPacketBufferSize();
    // Rounds up to the next whole packet multiple above the current capacity. For example,
    // capacity 10000 with 3000-byte packets grows to 12000, and a capacity of exactly 9000 still
    // grows to 12000. This needs a positive packet buffer size.
    return _runner._buffers.expandInputBuffer(input, ((input.capacity() / packetsize) + 1) * packetsize);
  }
  
  /**
   * Override the base method that reads up to a full buffer, and pass the bytes
   * through the cipher before delivering them.
   * 
   * @return true if the channel is still open, false otherwise.
   */
  @Override
  protected boolean readAndDeliver() throws IOException
  {
    if ((_channel == null) || (_ssl_engine == null))
    {
      // Fall back to the plain handling when there is no channel
      // or no _ssl_engine set.
      //
      return super.readAndDeliver();
    }
    
    SSLEngineResult result;
    boolean keepopen = true;
    
    ByteBuffer encrypted_input = getEncryptedInputBuffer();
    boolean check_for_more_input;
    
    do
    {
      // Keep reading and unwrapping until the engine no longer
      // needs more input.
      //
      encrypted_input = trimForRead(encrypted_input);
      if (keepopen)
      {
        keepopen = fillInputBuffer(encrypted_input);
        // A read that fills the buffer completely suggests more bytes are still waiting on the
        // socket, so the loop should come round again.
        check_for_more_input = ! encrypted_input.hasRemaining();
      }
      else
      {
        check_for_more_input = false;
      }
      encrypted_input.flip();
      
      if (_debug_progress)
      {
        Debug.log.out("BaseChannelHandlerSSL.readAndDeliver() " + this
                     + " - " + encrypted_input.remaining() + " bytes ready to be unwrapped.");
      }
      
      // Pass the encrypted bytes to the decryption engine
      // and feed the decrypted bytes back to our parent
      //
      result = unwrapBytes(encrypted_input);
      
      // Delivering the decrypted input may have closed the channel.
      //
      if (_channel == null)
      {
        // Encrypted bytes left in the buffer at this point are dropped along with the closed
        // channel.
        if (_debug_progress && encrypted_input.hasRemaining())
        {
          Debug.log.out("BaseChannelHandlerSSL.readAndDeliver() - channel closed"
                        + " after decrypted input was delivered with "
                        + encrypted_input.remaining() + " encrypted bytes waiting to be delivered");
        }
        return false;
      }
      
      switch (result.getStatus())
      {
      case OK:
        check_for_more_input |= encrypted_input.hasRemaining();
        break;

      case BUFFER_UNDERFLOW:
        // Incomplete packet - need to read in more encrypted
        // bytes to make forward progress.
        //
        if (check_for_more_input)
        {
          // Keep the unconsumed bytes and enlarge the buffer before reading again.
          //
          encrypted_input.compact();
          encrypted_input = growInputBuffer(encrypted_input);
          
          // Inside a do-while, continue jumps to the condition, which is true here. It skips the
          // handshake switch and the trailing compact, because the buffer has already been
          // compacted.
          continue;
        }
        break;
        
      case BUFFER_OVERFLOW:
        // Decrypted output did not fit - enlarge the decrypted
        // buffer and try again.
        //
        _runner._buffers.expandDecryptedInputSize(_ssl_engine.getSession());
        // The unconsumed encrypted bytes stay in the buffer, and the next pass unwraps them again
        // into the larger decrypted buffer.
        check_for_more_input = true;
        break;
        
      case CLOSED:
        // SSL Engine closed - deliver any remaining bytes as they are
        // and continue with the plain read.
        //
        if (encrypted_input.hasRemaining())
        {
          deliverBytesRead(encrypted_input);
        }
        
        // Any bytes still on the socket are read and delivered unencrypted after the engine has
        // closed.
        if (keepopen)
        {
          keepopen = super.readAndDeliver();
        }
        return keepopen;
      }
      
      // See if the handshaking is done or if it requires extra steps.
      //
      switch (result.getHandshakeStatus())
      {
      case NOT_HANDSHAKING:
        // The handshaking is over - nothing to do.
        _is_handshaking = false;
        break;

      case FINISHED:
        if (_debug_progress)
        {
          Debug.log.out("BaseChannelHandlerSSL.readAndDeliver() " + this + " - handshake finished.");
        }
        _is_handshaking = false;
        break;
        
      case NEED_TASK:
        _is_handshaking = true;
        // Run the engine's delegated tasks right now.
        //
        int tasks_run = 0;
        Runnable task;
        while ((task = _ssl_engine.getDelegatedTask()) != null)
        {
          task.run();
          tasks_run++;
        }
        if (_debug_progress)
        {
          Debug.log.out("BaseChannelHandlerSSL.readAndDeliver() " + this
                      + " - handshaking: ran " + tasks_run + " external tasks.");
        }
        // Re-run the unwrap after the tasks only while the socket is still open, since the tasks
        // may let the engine make progress on bytes it already holds.
        check_for_more_input |= keepopen;
        break;
        
      case NEED_UNWRAP:
        _is_handshaking = true;
        // Need to unwrap more data from the wire.
        //
        if (_debug_progress)
        {
          Debug.log.out("BaseChannelHandlerSSL.readAndDeliver() " + this
                      + " - handshaking: need to unwrap more data.");
        }
        break;
        
      case NEED_WRAP:
        _is_handshaking = true;
        // Need to wrap - stop reading so the write side can continue
        //
        if (_debug_progress)
        {
          Debug.log.out("BaseChannelHandlerSSL.readAndDeliver() " + this
                      + " - handshaking: need wrap");
        }
        // Reading stops so that getInterestOps, which sees NEED_WRAP in _last_result, asks for
        // OP_WRITE and the engine's outgoing handshake data gets sent.
        check_for_more_input = false;
        break;
      }
      
      // Keep any unconsumed bytes for the next iteration.
      //
      encrypted_input.compact();
    }
    while (check_for_more_input);
    
    if (keepopen)
    {
      // Still connected to the peer, did we have leftovers for later?
      //
      encrypted_input.flip();
      if (encrypted_input.hasRemaining())
      {
        rememberInput(encrypted_input);
      }
    }
    else
    {
      // Socket closed by peer - close the engine's inbound side when
      // strict security checks apply.
      //
      if ((_context == null) || _context.willUseStrictSSLSecurityChecks())
      {
        // SSLEngine.closeInbound throws SSLException when no close_notify was received from the
        // peer. Under strict checks, or with no context, that exception leaves this method as an
        // IOException. Otherwise the engine is left as it is.
        _ssl_engine.closeInbound();
      }
    }
    
    return keepopen;
  }
  
  /**
   * Unwrap whatever bytes are available and deliver them to the underlying app.
   * 
   * @param encrypted_input All bytes that have yet to be unwrapped already
   *                        flipped ready to read.
   * @return result object that must then be checked for results and errors.
   */
  private SSLEngineResult unwrapBytes(ByteBuffer encrypted_input) throws SSLException
  {
    // Remember how many bytes were offered for the debug output.
    //
    int bytes_to_process = encrypted_input.remaining();
    
    // Perform the unwrap into the decrypted input buffer.
    //
    ByteBuffer decrypted_input = _runner._buffers.getDecryptedInputBuffer(
                                                        _ssl_engine.getSession());
    SSLEngineResult result = _ssl_engine.unwrap(encrypted_input, decrypted_input);
    _last_result = result;
    if (_debug_progress)
    {
      Debug.log.out("BaseChannelHandlerSSL.unwrapBytes() " + this
                    + " - unwrapped " + result.bytesConsumed() + " of " + bytes_to_process + " bytes.");
      Debug.log.out("BaseChannelHandlerSSL.unwrapBytes() " + this
                    + " - status = " + String.valueOf(result).replace('\n', ','));
    }
    
    decrypted_input.flip();
    if (decrypted_input.hasRemaining())
    {
      deliverBytesRead(decrypted_input);
    }
    
    return result;
  }
  
  /**
   * Perform the write, then process any retained encrypted input
   * while still handshaking.
   */
  @Override
  public void write()
  {
    super.write();
    
    // Handle any leftover buffered input during a handshake.
    //
    if ((_channel != null)
        && (_last_result != null)
        && (_last_result.getHandshakeStatus() != HandshakeStatus.NOT_HANDSHAKING)
        && (_existing_encrypted_input != null))
    {
      // Perform a read operation outside the normal read poll.
      //
      read();
    }
  }
  
  /**
   * Override this method to perform encryption operation.
   */
   @Override
   protected void fillOutputBuffer(ByteBuffer output_buffer)
   {
     if (_ssl_engine == null)
     {
       super.fillOutputBuffer(output_buffer);
       return;
     }
     
     // The encrypted bytes from the last wrap are not sent yet. Wrapping now would overwrite them.
     if (output_buffer.hasRemaining())
     {
       // Still waiting for the raw data to send - nothing converted and
       // nothing needed from the plaintext data.
       //
       return;
     }

     // Refill the plaintext buffer once it has been fully encrypted.
     //
     if (! _unencoded_outgoing_buffer.hasRemaining())
     {
       super.fillOutputBuffer(_unencoded_outgoing_buffer);
     }
     
     // Handshake wraps consume no plaintext, so the loop also runs while the engine asks for
     // NEED_WRAP with the plaintext buffer empty.
     while (_unencoded_outgoing_buffer.hasRemaining()
                 || ((_last_result != null)
           && (_last_result.getHandshakeStatus() == HandshakeStatus.NEED_WRAP))) 
     {
       // This is only reached when the output buffer has been fully sent, so clearing it discards
       // nothing.
       output_buffer.clear();
       int bytes_to_process = _unencoded_outgoing_buffer.remaining();
       try
       {
         _last_result = _ssl_engine.wrap(_unencoded_outgoing_buffer, output_buffer);
       }
       catch(SSLException except)
       {
         Debug.log.out("BaseChannelHandlerSSL.fillOutputBuffer()", except);
         // A zero limit means the caller finds nothing to send from a failed wrap.
         output_buffer.limit(0);
         close(except);
         return;
       }
       output_buffer.flip();

       if (_debug_progress)
       {
         Debug.log.out("BaseChannelHandlerSSL.fillOutputBuffer() " + this
                         + " - Wrapped " + _last_result.bytesConsumed()
                         + " of " + bytes_to_process + " bytes.");

         Debug.log.out("BaseChannelHandlerSSL.fillOutputBuffer() " + this
                         + " - " + output_buffer.remaining()
                         + " bytes ready in the output buffer.");
       }

       switch (_last_result.getHandshakeStatus())
       {
       case NOT_HANDSHAKING:
         break;
         
       case FINISHED:
         _is_handshaking = false;
         if (_debug_progress)
         {
           Debug.log.out("BaseChannelHandlerSSL.fillOutputBuffer() " + this + " - handshake finished");
         }
         // The handshake-completing record is already in output_buffer. This returns it to be sent
         // before any status handling.
         return;
           
       case NEED_TASK:
         _is_handshaking = true;
         // Run the engine's delegated tasks right now.
         //
         for (Runnable task = _ssl_engine.getDelegatedTask(); task != null;
                           task = _ssl_engine.getDelegatedTask())
         {
           if (_debug_progress)
           {
             Debug.log.out("BaseChannelHandlerSSL.fillOutputBuffer() " + this
                             + " - running external task");
           }
           task.run();
         }
         break;
         
       case NEED_WRAP:
         _is_handshaking = true;
         // Need to wrap again
         //
         if (_debug_progress)
         {
           Debug.log.out("BaseChannelHandlerSSL.fillOutputBuffer() " + this
                         + " - need wrap");
         }
         
         break;
         
       case NEED_UNWRAP:
         // Need to unwrap with some incoming bytes
         //
          _is_handshaking = true;
          if (_debug_progress)
          {
           Debug.log.out("BaseChannelHandlerSSL.fillOutputBuffer() " + this
                         + " - need unwrap");
         }
          break;
       }
       
       SSLEngineResult.Status status = _last_result.getStatus();
       switch (status)
       {
       case BUFFER_OVERFLOW:
         // Expand the output buffer to hold the wrapped data and try again.
         //
         int packet_size = _ssl_engine.getSession().getPacketBufferSize();
         // Example: with a 16384-byte output buffer and 16709-byte packets, the new size is 16709.
         int newsize =  ((output_buffer.capacity() / packet_size) + 1) * packet_size;
         if (_debug_progress)
         {
           Debug.log.out("BaseChannelHandlerSSL.fillOutputBuffer() " + this
                         + " - BUFFER_OVERFLOW - increasing output_buffer size from "
                         + _output_buffer.capacity() + " to " + newsize + " bytes.");
         }
         
         // The loop must continue with the reallocated buffer, because the old reference is no
         // longer the output buffer.
         output_buffer = reallocateOutputBuffer(newsize);
         continue;
         
       case CLOSED:
         // The engine is closed - close the network connection.
         //
         if (_debug_progress)
         {
           Debug.log.out("BaseChannelHandlerSSL.fillOutputBuffer() " + this + " - closed!");
         }
         close(null);
         return;
           
       case OK:
       {
         if (_debug_progress)
         {
           Debug.log.out("BaseChannelHandlerSSL.fillOutputBuffer() " + this + " - OK");
         }
     
         // The output buffer now holds encrypted data ready to send.
         //
         return;
       }
       
       default:
         // Unknown status
         Debug.log.out("BaseChannelHandlerSSL.fillOutputBuffer() " + this
                        + " - unexpected " + status + " result!");
         return;
       }
     }
   }
   
  /**
   * Override the completion check to ensure that there are no more
   * bytes in our _unencoded_outgoing_buffer.
   */
  @Override
  protected void checkOutputCompletion()
  {
    // Completion must not be reported while plaintext still waits to be encrypted.
    if (_unencoded_outgoing_buffer.hasRemaining())
    {
      return;
    }
    super.checkOutputCompletion();
  }

  /**
   * Indicate if any buffers have unwritten data.
   * 
   * @param buffer the current buffer that still might be unsent.
   * @return true if there is more data to write.
   */
  @Override
  protected boolean haveMoreDataToWrite(ByteBuffer buffer)
  {
    // Still have data from the last raw write operation
    //
    if (buffer.hasRemaining())
    {
      return true;
    }
    
    // Pending handshake step from the last engine operation
    //
    if ((_last_result != null))
    {
      HandshakeStatus handshake = _last_result.getHandshakeStatus();
      // While the engine waits for peer data, nothing can be written, even if plaintext is still
      // pending.
      if (handshake == SSLEngineResult.HandshakeStatus.NEED_UNWRAP)
      {
        // Waiting for unwrapping, so nothing to write yet
        //
        return false;
      }
      if (handshake == SSLEngineResult.HandshakeStatus.NEED_WRAP)
      {
        return true;
      }

    }
    
    if (_unencoded_outgoing_buffer.hasRemaining())
    {
      return true;
    }
    
    return super.haveMoreDataToWrite(buffer);
  }
  
  
  /**
   * Report on key fields.
   * 
   * @param out to target.
   * @param tabs tabbing level.
   */
  @Override
  protected void dumpFields(java.io.PrintWriter out, int tabs)
  {
    super.dumpFields(out, tabs);
    
    BaseLogger.tabOut(tabs, out); out.print("Secure connection to ");
    out.print(_destination_host); out.print(": "); out.println(_destination_port);
    BaseLogger.tabOut(tabs, out); out.print("SSLEngine: "); out.print(_ssl_engine);
    out.print(", last result="); out.print(_last_result); out.print(", handshaking=");
    out.println(_is_handshaking);
    BaseLogger.tabOut(tabs, out); out.print("Unencoded outgoing buffer: ");
    out.println(_unencoded_outgoing_buffer);
  }
  
  // Static configuration settings
  //
  private SSLEngine _ssl_engine;
  private String _destination_host = null;
  private int _destination_port = -1;
  
  // Session run-time settings
  //
  private boolean _is_handshaking = false;
  /**
   * This is shared by wrap and unwrap. Whichever ran last drives getInterestOps and
   * haveMoreDataToWrite.
   */
  private SSLEngineResult _last_result;
  private ByteBuffer _unencoded_outgoing_buffer;
  /**
   * This is non-null only between a read that left a partial packet and the next
   * getEncryptedInputBuffer.
   */
  private ByteBuffer _existing_encrypted_input = null;
}
