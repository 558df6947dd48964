package com.dalvinia.net.http.io;

import com.aldelix.trainer.recorder.ErrorPageGenerator;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.aldelix.util.Error;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.NetworkError;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.parsing.Http1xRequestParser;
import com.dalvinia.net.http.parsing.ParsingException;
import com.dalvinia.net.io.BaseChannelHandler;
import com.dalvinia.net.io.BaseChannelHandlerOwner;
import com.dalvinia.net.io.IOChannelHandler;
import com.dalvinia.net.io.IOChannelRunner;
import com.dalvinia.util.ByteArrayBuffer;
import com.dalvinia.util.ConcurrentMethodDispatcher;
import com.dalvinia.util.MethodDispatcher;

import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.LinkedList;

/**
 * Handles the connection of a browser to the recording proxy: it parses the browser's requests
 * and tells its listeners of each (requestCompleted()), and writes the responses given to it
 * back to the browser in order (responseCompleted() once one is written).  A request the proxy
 * can not parse is answered with an error page and the connection closed.
 *
 * <p>The channel is driven by an {@link IOChannelRunner}; listeners are called on its thread.</p>
 */
public abstract class BrowserConnectionHandler implements ChannelConnectionHandler
{
	/**
	 * @param runner runner driving the channel
	 * @param channel the browser's connection, just accepted
	 * @param secure true if the browser connected to the SSL proxy: its requests are for https URLs
	 */
	protected BrowserConnectionHandler(IOChannelRunner runner, SocketChannel channel, boolean secure)
	{
		_runner = runner;
		_socket_channel = channel;
		_secure = secure;
	}

	/**
	 * Starts reading the browser's requests; the listeners are added before.  The channel is
	 * made on the runner's thread, so that it is known before its first bytes are read.
	 */
	public void start()
	{
		_runner.invokeLater(new Runnable() {
			public void run()
			{
				_channel_handler = createChannelHandler(_runner, _socket_channel, new BrowserChannelOwner());
				_conn_listener.connectionOpened(BrowserConnectionHandler.this);
			}
		});
	}

	/**
	 * Constructs the channel for the browser's connection.
	 */
	protected BaseChannelHandler createChannelHandler(IOChannelRunner runner, SocketChannel channel, BaseChannelHandlerOwner owner)
	{
		return new BaseChannelHandler(runner, channel, owner);
	}

	public IOChannelHandler getIOChannelHandler()
	{
		return _channel_handler;
	}

	@Override
	public BaseChannelHandler getConnection()
	{
		return _channel_handler;
	}

	@Override
	public String handlerID()
	{
		return getClass().getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(this));
	}

	/**
	 * A browser connection does not send requests: it receives them.
	 */
	@Override
	public void sendRequest(HttpTransaction txn)
	{
		throw new UnsupportedOperationException("the browser sends the requests");
	}

	/**
	 * Sends the response of a transaction to the browser, after the responses before it.
	 * Called from another thread, the response is passed to the runner's thread.
	 */
	public void sendResponse(final HttpTransaction txn)
	{
		if (!_runner.isRunnerThread())
		{
			_runner.invokeLater(new Runnable() {
				public void run()
				{
					sendResponse(txn);
				}
			});
			return;
		}
		if (_debug_progress)
			Debug.log.out("BrowserConnectionHandler.sendResponse() " + handlerID() + " - " + txn.getResponse().getStatusLine());
		_responses.add(txn);
		_runner.wakeup();
	}

	/**
	 * Closes the connection once the responses given so far are written.
	 */
	public void finishResponseAndClose()
	{
		_runner.invokeLater(new Runnable() {
			public void run()
			{
				_close_when_written = true;
				if (_output == null && _responses.isEmpty())
					close();
				else
					_runner.wakeup();
			}
		});
	}

	/**
	 * A connection to a server was started for this browser.
	 */
	public void serverConnectionInitiated(ServerConnectionHandler handler)
	{
		if (_debug_progress)
			Debug.log.out("BrowserConnectionHandler.serverConnectionInitiated() " + handlerID() + " - " + handler);
	}

	/**
	 * A connection to a server this browser used is closed.
	 */
	public void serverConnectionClosed()
	{
		if (_debug_progress)
			Debug.log.out("BrowserConnectionHandler.serverConnectionClosed() " + handlerID());
	}

	@Override
	public void close()
	{
		if (_channel_handler != null)
			_channel_handler.close(null);
	}

	/**
	 * @return the bytes of the response as they are written to the browser
	 */
	protected byte[] getResponseBytes(HttpResponse response)
	{
		ByteArrayBuffer buffer = new ByteArrayBuffer();
		buffer.addBytes(response.getStatusLine().peekBytes(), 0, response.getStatusLine().getLengthWithLineTerminators());
		if (response.getHeaders() != null)
			buffer.addBytes(response.getHeaders().peekBytes(), 0, response.getHeaders().getLength());
		if (response.getBody() != null)
			buffer.addBytes(response.getBody().peekBytes(), 0, response.getBody().getLength());
		byte[] bytes = new byte[buffer.getDataLength()];
		System.arraycopy(buffer.peekByteArray(), 0, bytes, 0, bytes.length);
		return bytes;
	}

	@Override
	public void addConnectionListener(ConnectionListener listener)
	{
		_conn_listener_manager.addTarget(listener);
	}

	@Override
	public void removeConnectionListener(ConnectionListener listener)
	{
		_conn_listener_manager.removeTarget(listener);
	}

	@Override
	public void addTransactionListener(TransactionListener listener)
	{
		_txn_listener_manager.addTarget(listener);
	}

	@Override
	public void removeTransactionListener(TransactionListener listener)
	{
		_txn_listener_manager.removeTarget(listener);
	}

	@Override
	public String toString()
	{
		return handlerID() + "[" + _channel_handler + "]";
	}

	/**
	 * The owner of the browser's channel: it parses the bytes read as requests and feeds the
	 * channel the bytes of the responses.
	 */
	class BrowserChannelOwner implements BaseChannelHandlerOwner
	{
		public void channelInitiated(SocketChannel channel, String host, int port)
		{
		}

		public void channelConnected()
		{
		}

		public void channelClosed(Throwable e)
		{
			Error error = null;
			if (e != null)
				error = new NetworkError(TextFactory.getText("NetworkError.browser_connection_failed",
				                         new Object[] {e.getMessage() == null ? e.toString() : e.getMessage()}), e.toString());
			HttpTransaction txn = _request_txn;
			_request_txn = null;
			if (txn != null && error != null)
				_txn_listener.transactionFailure(txn, BrowserConnectionHandler.this, error);
			_conn_listener.connectionClosed(BrowserConnectionHandler.this, error);
		}

		public void deliverBytesRead(ByteBuffer input)
		{
			while (input.hasRemaining() && !_rejected)
			{
				if (_request_txn == null)
				{
					_request_txn = new HttpTransaction();
					_request_txn.setSecure(_secure);
					_parser.reset();
					_txn_listener.requestStarted(_request_txn, BrowserConnectionHandler.this);
				}
				try
				{
					_parser.parseData(input);
					if (!_parser.isComplete())
						return;
					HttpTransaction txn = _request_txn;
					_request_txn = null;
					txn.setRequest(_parser.getRequestCopy());
					_txn_listener.requestCompleted(txn, BrowserConnectionHandler.this);
				}
				catch (ParsingException e)
				{
					rejectRequest(e);
					input.position(input.limit());
				}
			}
			if (_rejected)
				input.position(input.limit());
		}

		/**
		 * The browser sent what is no HTTP request: answer with an error page and close.
		 */
		private void rejectRequest(ParsingException e)
		{
			Debug.log.out("BrowserConnectionHandler - " + handlerID() + " received a malformed request: " + e.getMessage());
			HttpTransaction txn = _request_txn;
			_request_txn = null;
			_rejected = true;
			Error error = new NetworkError(TextFactory.getText("NetworkError.malformed_request"), e.getMessage());
			txn.setError(error);
			txn.setResponse(ErrorPageGenerator.generateResponsePage(error, 400));
			_responses.add(txn);
			_close_when_written = true;
		}

		public boolean hasOutputPending()
		{
			return (_output != null && _output.hasRemaining()) || !_responses.isEmpty();
		}

		public void fillOutputBuffer(ByteBuffer output)
		{
			while (output.hasRemaining())
			{
				if (_output == null)
				{
					if (_responses.isEmpty())
						return;
					_output = ByteBuffer.wrap(getResponseBytes(_responses.getFirst().getResponse()));
				}
				int count = Math.min(output.remaining(), _output.remaining());
				ByteBuffer slice = _output.duplicate();
				slice.limit(slice.position() + count);
				output.put(slice);
				_output.position(_output.position() + count);
				if (!_output.hasRemaining())
				{
					// all of the response is in the channel's buffer: it is told complete once written
					_written.add(_responses.removeFirst());
					_output = null;
				}
			}
		}

		public void outputCompleted()
		{
			while (!_written.isEmpty())
				_txn_listener.responseCompleted(_written.removeFirst(), BrowserConnectionHandler.this);
			if (_close_when_written && _output == null && _responses.isEmpty())
				close();
		}
	}

	protected final IOChannelRunner _runner;
	private final SocketChannel _socket_channel;
	protected final boolean _secure;
	protected BaseChannelHandler _channel_handler;

	private final Http1xRequestParser _parser = new Http1xRequestParser();
	/** The transaction whose request is being received. */
	private HttpTransaction _request_txn;
	private boolean _rejected;
	/** The transactions whose responses wait to be written, the one being written first. */
	private final LinkedList<HttpTransaction> _responses = new LinkedList<HttpTransaction>();
	/** The transactions whose responses were handed to the channel, not yet told written. */
	private final LinkedList<HttpTransaction> _written = new LinkedList<HttpTransaction>();
	private ByteBuffer _output;
	private boolean _close_when_written;

	protected final MethodDispatcher _conn_listener_manager = new ConcurrentMethodDispatcher(ConnectionListener.class);
	protected final ConnectionListener _conn_listener = (ConnectionListener)MethodDispatcher.getImplementation(_conn_listener_manager);
	protected final MethodDispatcher _txn_listener_manager = new ConcurrentMethodDispatcher(TransactionListener.class);
	protected final TransactionListener _txn_listener = (TransactionListener)MethodDispatcher.getImplementation(_txn_listener_manager);

	public static boolean _debug_progress = DebugProperties.getDebugState("BrowserConnectionHandler.progress");
}
