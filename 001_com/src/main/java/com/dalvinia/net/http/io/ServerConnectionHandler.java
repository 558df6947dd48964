package com.dalvinia.net.http.io;

import com.aldelix.util.BaseLogger;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.aldelix.util.Error;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.NetworkError;
import com.dalvinia.net.http.ConnectionState;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpResponseFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.auth.AuthenticationInterceptor;
import com.dalvinia.net.http.auth.HttpAuthenticationType;
import com.dalvinia.net.http.parsing.HostHeaderParser;
import com.dalvinia.net.http.parsing.Http1xResponseParser;
import com.dalvinia.net.http.parsing.HttpAssembler;
import com.dalvinia.net.http.parsing.ParsingException;
import com.dalvinia.net.io.BaseChannelHandler;
import com.dalvinia.net.io.BaseChannelHandlerOwner;
import com.dalvinia.net.io.IOChannelRunner;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.HttpAssemblerAdapter;
import com.dalvinia.util.ConcurrentMethodDispatcher;
import com.dalvinia.util.MethodDispatcher;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Handles a connection to a server, on which the transactions of a user are sent one after
 * the other: the request of a transaction is written by the connection's {@link HttpAssembler},
 * its response is parsed as it arrives, and the connection and transaction listeners are told
 * of each step.  A transaction sent while another is in progress waits in a queue.  It keeps
 * the state of the connection, such as the authenticators set up on it.
 *
 * <p>The channel is driven by an {@link IOChannelRunner}: all of the work happens on its
 * thread, and listeners are called on it.</p>
 */
public class ServerConnectionHandler
implements ChannelConnectionHandler, ConnectionState
{
	/**
	 * Construct a handler for connections to a server.
	 *
	 * @param runner runner driving the channel
	 * @param ctxt network context
	 * @param host_port the server, as "host[:port]"
	 * @param proxy_host_port the proxy the connection goes through, or null
	 */
	public ServerConnectionHandler(IOChannelRunner runner, NetworkContext ctxt, String host_port,
	                               String proxy_host_port)
	{
		_runner = runner;
		_network_context = ctxt;
		_host_port = host_port;
		_proxy_host_port = proxy_host_port;
		_channel_handler = createChannelHandler(runner, isProxied() ? proxy_host_port : host_port);
	}

	/**
	 * Constructs the channel for this connection.
	 */
	protected BaseChannelHandler createChannelHandler(IOChannelRunner runner, String host_port)
	{
		return new BaseChannelHandler(runner, HostHeaderParser.getHost(host_port),
		                              HostHeaderParser.getPort(host_port, false), _network_context,
		                              new BaseChannelHandlerOwnerImpl());
	}

	/**
	 * Creates the assembler used when none was set: it writes the request data source of each
	 * transaction, with no user state behind it.
	 */
	protected HttpAssembler<? super HttpRequest> createDefaultAssembler()
	{
		return new HttpAssemblerAdapter(new DataSourceAssembler(UserState.createUnextractableState()));
	}

	public synchronized HttpAssembler<? super HttpRequest> getAssembler()
	{
		if (_assembler == null)
			_assembler = createDefaultAssembler();
		return _assembler;
	}

	/**
	 * Sets the assembler that writes the requests, e.g. one that assembles them with the
	 * state of a virtual user.
	 */
	public synchronized void setAssembler(HttpAssembler<? super HttpRequest> assembler)
	{
		_assembler = assembler;
	}

	public boolean isProxied()
	{
		return _proxy_host_port != null;
	}

	/**
	 * @return the server, as "host[:port]"
	 */
	public String getHostPort()
	{
		return _host_port;
	}

	public String getProxyHostPort()
	{
		return _proxy_host_port;
	}

	public NetworkContext getNetworkContext()
	{
		return _network_context;
	}

	public BaseChannelHandler getUnderlyingChannelHandler()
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

	public boolean isOpen()
	{
		return _channel_handler.isOpen();
	}

	/**
	 * @return <code>true</code> if the channel has been secured; never for a plain connection
	 */
	public boolean isSecured()
	{
		return false;
	}

	/**
	 * @return the transaction in progress, or null
	 */
	public HttpTransaction getCurrentTransaction()
	{
		return _current_txn;
	}

	/**
	 * @return the response parsed last (of the transaction in progress, or of the one just
	 *         completed); not a copy: it is replaced by the next response
	 */
	public HttpResponse peekResponse()
	{
		return _parser.peekResponse();
	}

	/**
	 * @return the responses received for the current transaction before its final response
	 *         (e.g. a proxy's answer to CONNECT, an authentication challenge), or null
	 */
	public List<HttpResponse> peekInterceptedResponses()
	{
		return _intercepted_responses;
	}

	//------------------------------------------------------------------------------

	/**
	 * Sends the request of a transaction: at once when the connection is free (opening it if
	 * needed), else after the transactions before it.  Called from another thread, the request
	 * is passed to the runner's thread.
	 */
	@Override
	public void sendRequest(HttpTransaction txn)
	{
		if (!_runner.isRunnerThread()) {
			final HttpTransaction pending = txn;
			_runner.invokeLater(new Runnable() {
				public void run()
				{
					sendRequest(pending);
				}
			});
			return;
		}
		if (mustQueueNextRequest()) {
			if (_debug_progress)
				Debug.log.out("ServerConnectionHandler.sendRequest() " + _channel_handler + " queueing " + txn.getRequest().getRequestLine());
			_queued_txns.add(txn);
			return;
		}

		_current_txn = txn;
		_intercepted_responses = null;
		_request_started = false;
		_request_completed = false;
		_response_started = false;
		_parser.reset();

		HttpAssembler<? super HttpRequest> assembler = getAssembler();
		if (assembler.getTransaction() != txn || !assembler.hasOutputPending())
			assembler.setMessage(txn.getRequest(), txn);
		if (assembler instanceof HttpAssemblerAdapter && ((HttpAssemblerAdapter)assembler).getAssemblyError() != null) {
			Exception e = ((HttpAssemblerAdapter)assembler).getAssemblyError();
			_current_txn = null;
			_txn_listener.transactionFailure(txn, this, new Error(
				TextFactory.getText("ServerConnectionHandler.request_assembly_failed", new Object[] {e.getMessage()}),
				e.toString(), false));
			sendNextQueuedRequest();
			return;
		}

		if (_debug_progress)
			Debug.log.out("ServerConnectionHandler.sendRequest() " + _channel_handler + " sending " + txn.getRequest().getRequestLine());
		if (_channel_handler.isOpen())
			_runner.wakeup();
		else
			_channel_handler.connect();
	}

	/**
	 * @return true if the next request must wait: a transaction is in progress
	 */
	protected boolean mustQueueNextRequest()
	{
		return _current_txn != null;
	}

	private void sendNextQueuedRequest()
	{
		if (_current_txn == null && !_queued_txns.isEmpty())
			sendRequest(_queued_txns.removeFirst());
	}

	/**
	 * Called when the response of the current transaction is complete.
	 */
	protected void responseCompleted()
	{
		AuthenticationInterceptor authenticator = getAuthenticator(HttpAuthenticationType.SERVER);
		if (authenticator != null && checkReissueRequest(authenticator))
			return;
		authenticator = getAuthenticator(HttpAuthenticationType.PROXY);
		if (authenticator != null && checkReissueRequest(authenticator))
			return;

		HttpTransaction txn = _current_txn;
		HttpResponse response = _parser.peekResponse();
		_current_txn = null;
		if (txn != null)
			_txn_listener.responseCompleted(txn, this);
		if (shouldCloseAfterReceiving(response))
			close();
		sendNextQueuedRequest();
	}

	/**
	 * Sends the request of the current transaction again when its response is the challenge
	 * of the authenticator (401 from the server, 407 from a proxy): the request is assembled
	 * anew, with the authenticator's answer.  A transaction is sent again only once.
	 *
	 * @return true if the request was sent again
	 */
	protected boolean checkReissueRequest(AuthenticationInterceptor authenticator)
	{
		HttpResponse response = _parser.peekResponse();
		HttpTransaction txn = _current_txn;
		int challenge = authenticator.getType() == HttpAuthenticationType.PROXY ? 407 : 401;
		if (txn == null || response == null || response.getStatusLine().getStatusCode() != challenge
		    || _reissued_txn == txn || shouldCloseAfterReceiving(response))
			return false;
		HttpAssembler<? super HttpRequest> assembler = getAssembler();
		if (!(assembler instanceof HttpAssemblerAdapter))
			return false;

		if (_intercepted_responses == null)
			_intercepted_responses = new ArrayList<HttpResponse>(2);
		_intercepted_responses.add(HttpResponseFactory.cloneResponse(response));
		_reissued_txn = txn;
		_txn_listener.transactionRestartedForCAN(txn, this);
		((HttpAssemblerAdapter)assembler).startMessage(txn.getRequest(), txn);
		_request_started = false;
		_request_completed = false;
		_response_started = false;
		_parser.reset();
		_runner.wakeup();
		return true;
	}

	/**
	 * @return true if the connection is to be closed once this response was received: the
	 *         server or the protocol version says so
	 */
	protected boolean shouldCloseAfterReceiving(HttpResponse response)
	{
		if (response == null)
			return true;
		String connection = response.getHeaders() == null ? null : response.getHeaders().getHeaderValueByID(HeaderID.CONNECTION);
		if (connection != null && connection.trim().equalsIgnoreCase("close"))
			return true;
		String status = new String(response.getStatusLine().peekBytes());
		if (status.startsWith("HTTP/1.0"))
			return connection == null || !connection.trim().equalsIgnoreCase("keep-alive");
		return false;
	}

	/**
	 * Called when the connection terminates.  A response that lasts until the connection closes
	 * is completed; a transaction left without its response fails.
	 *
	 * @param error the reason the connection terminated, if not a graceful closure
	 */
	protected void handleConnectionTerminated(Error error)
	{
		HttpTransaction txn = _current_txn;
		boolean response_completed = false;
		if (txn != null && _response_started && error == null) {
			try {
				_parser.endOfData();
				response_completed = _parser.isComplete();
			}
			catch (ParsingException e) {
				error = new NetworkError(TextFactory.getText("NetworkError.incomplete_response"), e.getMessage());
			}
		}
		if (txn != null && !response_completed) {
			if (error == null)
				error = new NetworkError(TextFactory.getText("NetworkError.connection_closed_before_response",
				                         new Object[] {_host_port}), null);
			_current_txn = null;
			_txn_listener.transactionFailure(txn, this, error);
		}
		if (response_completed)
			responseCompleted();
		_conn_listener.connectionClosed(this, error);
		if (!response_completed)
			sendNextQueuedRequest();
	}

	/**
	 * Reports a failure of something that should not fail.
	 */
	protected void assumptionFailed(String message, HttpTransaction txn)
	{
		StringWriter text = new StringWriter();
		PrintWriter out = new PrintWriter(text);
		out.println(message);
		dumpState(out, 1);
		out.flush();
		Debug.log.out(text.toString());
	}

	@Override
	public void close()
	{
		_channel_handler.close(null);
	}

	/**
	 * Closes the connection because of an error: the transaction in progress fails with it.
	 */
	public void close(Error err)
	{
		if (_channel_handler.isOpen()) {
			_close_error = err;
			_channel_handler.close(null);
		}
		else {
			handleConnectionTerminated(err);
		}
	}

	//------------------------------------------------------------------------------

	@Override
	public synchronized AuthenticationInterceptor getAuthenticator(HttpAuthenticationType type)
	{
		return _authenticators.get(type);
	}

	/**
	 * Sets up an authenticator on this connection, for the kind of authentication it does.
	 *
	 * @param intercept the authenticator
	 * @throws IllegalStateException if that kind of authentication is already set up
	 */
	public synchronized void addAuthenticator(AuthenticationInterceptor intercept)
	{
		HttpAuthenticationType type = intercept.getType();
		if (_authenticators.containsKey(type))
			throw new IllegalStateException(type + " authentication already initialized");
		_authenticators.put(type, intercept);
	}

	@Override
	public void addConnectionListener(ConnectionListener listener)
	{
		_conn_listener_manger.addTarget(listener);
	}

	@Override
	public void removeConnectionListener(ConnectionListener listener)
	{
		_conn_listener_manger.removeTarget(listener);
	}

	@Override
	public void addTransactionListener(TransactionListener listener)
	{
		_txn_listener_manger.addTarget(listener);
	}

	@Override
	public void removeTransactionListener(TransactionListener listener)
	{
		_txn_listener_manger.removeTarget(listener);
	}

	//------------------------------------------------------------------------------

	public void dumpState(PrintWriter out, int tabs)
	{
		BaseLogger.tabOut(tabs, out);
		out.print(getClass().getSimpleName());
		dumpFlags(out);
		out.println();
		dumpFields(out, tabs + 1);
		dumpTransactions(out, tabs + 1);
	}

	protected void dumpFlags(PrintWriter out)
	{
		out.print(" - flags: ");
		out.print(_request_started ? 'S' : 's');
		out.print(_request_completed ? 'C' : 'c');
		out.print(_response_started ? 'R' : 'r');
	}

	protected void dumpTransactions(PrintWriter out, int tabs)
	{
		dumpTransaction(out, tabs, "Current txn", _current_txn);
		for (HttpTransaction txn : _queued_txns)
			dumpTransaction(out, tabs, "Queued txn", txn);
	}

	protected void dumpTransaction(PrintWriter out, int tabs, String label, HttpTransaction txn)
	{
		BaseLogger.tabOut(tabs, out);
		out.print(label);
		out.print(": ");
		out.println(txn == null || txn.getRequest() == null ? String.valueOf(txn) : txn.getRequest().getRequestLine());
	}

	protected void dumpFields(PrintWriter out, int tabs)
	{
		BaseLogger.tabOut(tabs, out);
		out.print("Server: ");
		out.print(_host_port);
		if (isProxied()) {
			out.print(" via proxy ");
			out.print(_proxy_host_port);
		}
		out.println();
		BaseLogger.tabOut(tabs, out);
		out.print("Channel: ");
		out.println(_channel_handler);
	}

	@Override
	public String toString()
	{
		return getClass().getSimpleName() + "[" + _host_port + "]";
	}

	//------------------------------------------------------------------------------

	/**
	 * The owner of the channel: it feeds the channel the bytes of the requests and parses the
	 * bytes read as responses.
	 */
	class BaseChannelHandlerOwnerImpl implements BaseChannelHandlerOwner
	{
		public void channelInitiated(SocketChannel channel, String host, int port)
		{
			_close_error = null;
			_conn_listener.connectionInitiated(ServerConnectionHandler.this);
		}

		public void channelConnected()
		{
			_conn_listener.connectionOpened(ServerConnectionHandler.this);
		}

		public void channelClosed(Throwable e)
		{
			Error error = _close_error;
			_close_error = null;
			if (error == null && e != null)
				error = new NetworkError(TextFactory.getText("NetworkError.connection_failed",
				                         new Object[] {_host_port, e.getMessage() == null ? e.toString() : e.getMessage()}),
				                         e.toString());
			handleConnectionTerminated(error);
		}

		public void deliverBytesRead(ByteBuffer input)
		{
			HttpTransaction txn = _current_txn;
			if (txn == null) {
				if (_debug_progress)
					Debug.log.out("ServerConnectionHandler.deliverBytesRead() " + _channel_handler + " - ignoring "
					              + input.remaining() + " bytes outside of a transaction");
				input.position(input.limit());
				return;
			}
			if (!_response_started) {
				_response_started = true;
				if (!_request_completed) {
					_request_completed = true;
					_txn_listener.requestCompleted(txn, ServerConnectionHandler.this);
				}
				_txn_listener.responseStarted(txn, ServerConnectionHandler.this);
			}
			try {
				_parser.parseData(input);
			}
			catch (ParsingException e) {
				close(new NetworkError(TextFactory.getText("NetworkError.invalid_response",
				                       new Object[] {_host_port}), e.getMessage()));
				return;
			}
			if (_parser.isComplete())
				responseCompleted();
		}

		public boolean hasOutputPending()
		{
			return _current_txn != null && !_response_started && getAssembler().hasOutputPending();
		}

		public void fillOutputBuffer(ByteBuffer output)
		{
			HttpTransaction txn = _current_txn;
			if (txn == null)
				return;
			if (!_request_started) {
				_request_started = true;
				_txn_listener.requestStarted(txn, ServerConnectionHandler.this);
			}
			getAssembler().fillOutputBuffer(output);
		}

		public void outputCompleted()
		{
			HttpTransaction txn = _current_txn;
			if (txn != null && _request_started && !_request_completed && !getAssembler().hasOutputPending()) {
				_request_completed = true;
				_txn_listener.requestCompleted(txn, ServerConnectionHandler.this);
			}
		}
	}

	/**
	 * Parses the responses of the connection and keeps the last one parsed.
	 */
	protected static class ResponseParser extends Http1xResponseParser
	{
		@Override
		public void parseData(ByteBuffer data) throws ParsingException
		{
			super.parseData(data);
			if (isComplete())
				_response = getResponseCopy();
		}

		@Override
		public void endOfData() throws ParsingException
		{
			super.endOfData();
			if (isComplete())
				_response = getResponseCopy();
		}

		/**
		 * @return the last complete response, or null
		 */
		public HttpResponse peekResponse()
		{
			return _response;
		}

		private HttpResponse _response;
	}

	//------------------------------------------------------------------------------

	protected final IOChannelRunner _runner;
	protected final NetworkContext _network_context;
	private final String _host_port;
	private final String _proxy_host_port;
	protected final BaseChannelHandler _channel_handler;
	private HttpAssembler<? super HttpRequest> _assembler;
	protected final ResponseParser _parser = new ResponseParser();

	/** The transaction whose request is being sent or whose response is awaited. */
	protected HttpTransaction _current_txn;
	private final LinkedList<HttpTransaction> _queued_txns = new LinkedList<HttpTransaction>();
	/** Responses received for the current transaction before its final one. */
	protected List<HttpResponse> _intercepted_responses;
	private HttpTransaction _reissued_txn;
	private volatile Error _close_error;
	private boolean _request_started;
	private boolean _request_completed;
	private boolean _response_started;

	private final Map<HttpAuthenticationType, AuthenticationInterceptor> _authenticators = new HashMap<HttpAuthenticationType, AuthenticationInterceptor>();

	protected final MethodDispatcher _conn_listener_manger = new ConcurrentMethodDispatcher(ConnectionListener.class);
	protected final ConnectionListener _conn_listener = (ConnectionListener)MethodDispatcher.getImplementation(_conn_listener_manger);
	protected final MethodDispatcher _txn_listener_manger = new ConcurrentMethodDispatcher(TransactionListener.class);
	protected final TransactionListener _txn_listener = (TransactionListener)MethodDispatcher.getImplementation(_txn_listener_manger);

	public static boolean _debug_progress = DebugProperties.getDebugState("ServerConnectionHandler.progress");
}
