package com.dalvinia.net.http.io;

import com.aldelix.trainer.recorder.HttpTypeClassifier;
import com.aldelix.util.BaseLogger;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.NetworkError;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpRequestFactory;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpResponseFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.auth.AuthenticationInterceptor;
import com.dalvinia.net.http.auth.HttpAuthenticationType;
import com.dalvinia.net.http.parsing.HostHeaderParser;
import com.dalvinia.net.http.parsing.HttpAssembler;
import com.dalvinia.net.io.BaseChannelHandler;
import com.dalvinia.net.io.BaseChannelHandlerSSL;
import com.dalvinia.net.io.IOChannelRunner;
import com.dalvinia.trainer.playback.datasource2.AbstractDataSource;
import com.dalvinia.trainer.playback.datasource2.AuthenticationDataSource;
import com.dalvinia.trainer.playback.datasource2.ConcatenatingDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.Http;
import com.dalvinia.trainer.playback.datasource2.HttpAssemblerAdapter;
import com.dalvinia.trainer.playback.datasource2.RequestDataSource;

import java.io.PrintWriter;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;

/**
 * Implementation for transactions based upon SSL channels.
 */
public class ServerConnectionHandlerSSL extends ServerConnectionHandler
{

	/**
	 * Construct a channel.  If the connection is proxied, the destination of the SSL channel
	 * is set to <code>host_port</code>.
	 *
	 * @param runner runner driving the channel
	 * @param ctxt network context
	 * @param host_port communication target
	 * @param ssl_context state of SSL engine
	 * @param proxy_host_port proxy server hostname and port number
	 */
	public ServerConnectionHandlerSSL(final IOChannelRunner runner, final NetworkContext ctxt,
	                                  final String host_port, SSLContext ssl_context,
	                                  final String proxy_host_port)
	{
		super(runner, ctxt, host_port, proxy_host_port);
		_ssl_context = ssl_context;
		// The channel connects to the proxy. The SSL destination is pointed at host_port so the
		// tunneled handshake addresses the real target.
		if (isProxied()) {
			if (_debug_progress)
				Debug.log.out("ServerConnectionHandlerSSL.ServerConnectionHandlerSSL() - creating a proxied ServerConnectionHandlerSSL to "
						+ host_port + " via proxy " + proxy_host_port);
			final BaseChannelHandlerSSL bchs = (BaseChannelHandlerSSL)_channel_handler;
			bchs.setDestination(HostHeaderParser.getHost(host_port),
			                    HostHeaderParser.getPort(host_port, true));
		}

		// A proxied connection must open its tunnel with CONNECT before any request can be
		// secured.
		_need_intercept_proxy_connect = isProxied();
	}

	/**
	 * Constructs a new, type-appropriate channel.
	 */
	@Override
	protected BaseChannelHandler createChannelHandler(final IOChannelRunner runner,
	                                                  final String host_port)
	{
		final String host = HostHeaderParser.getHost(host_port);
		final int port = HostHeaderParser.getPort(host_port, true);
		return new BaseChannelHandlerSSL(runner, host, port, _network_context,
                               new BaseChannelHandlerOwnerSSLImpl());
	}

	/**
	 * If transparent proxy is being used, returns a dummy assembler that is
	 * hooked up to a dummy {@link UserState}.  This is because the HTTP CONNECT request
	 * does not contain any data sources and any response used to intercept the failure
	 * should be ignored anyway.  When {@link #disableTransparentProxyConnections()} is
	 * called, this becomes a regular assembler.
	 */
	@Override
	protected HttpAssembler<? super HttpRequest> createDefaultAssembler()
	{
		// While CONNECT is pending, the assembler is bound to a state that cannot take extracted
		// data, so proxy responses never reach the real user state.
		if (_need_intercept_proxy_connect)
			return new HttpAssemblerAdapter(new DataSourceAssembler(UserState.createUnextractableState()));
		else
			return super.createDefaultAssembler();
	}

	/**
	 * Overrides {@link ServerConnectionHandler#sendRequest(HttpTransaction)} to insert
	 * a {@link HttpRequestFactory#createConnect(String) CONNECT} request as required, when
	 * the connection is proxied and the next request need not be queued.  The original
	 * request is delayed until the CONNECT response arrives.
	 */
	@Override
	public void sendRequest(HttpTransaction txn)
	{
		final boolean will_queue = mustQueueNextRequest();
		// CONNECT is inserted only when the request would go out now. A queued request gets its
		// CONNECT when it is actually sent.
		if (_need_intercept_proxy_connect && !will_queue) {
			delayTransaction(txn); // note: does not change connect state
			final HttpTransaction proxy_connect_txn = createConnect();
			if (_debug_progress) {
				Debug.log.out("ServerConnectionHandler.sendRequest() "
					+ _channel_handler +
					" initiating CONNECT and queueing request: "
					+ txn.getRequest().getRequestLine());
			}
			txn = proxy_connect_txn;
			// This keeps the SSL context across a close so the tunnel can still be secured once
			// the CONNECT response arrives.
			_need_ssl_context_after_close = true;
		} else {
			_need_ssl_context_after_close = will_queue;
		}
		super.sendRequest(txn);
	}

	private void delayTransaction(final HttpTransaction txn)
	{
		// Only one transaction can be held back at a time.
		if (_delayed_txn != null) {
			assumptionFailed("ServerConnectionHandlerSSL.delayTransaction - attempting to delay transaction before sending previously delayed transaction",
			                 txn);
			return;
		}
		_txn_listener.transactionRestartedForCAN(txn, this);
		// Transaction dispatch stays muted until restoreDelayedTransaction re-enables it.
		_txn_listener_manger.setDispatchingEnabled(false);
		_delayed_txn = txn;
	}

	/**
	 * Creates a one-shot CONNECT request
	 *
	 * @return a new transaction that is ready to be sent immediately.
	 */
	private HttpTransaction createConnect()
	{
		final HttpTransaction txn = new HttpTransaction();
		// The CONNECT itself travels unencrypted to the proxy.
		txn.setSecure(false);
		         // ports must be specified when doing CONNECT
		String hostport = getHostPort();

		if (hostport.indexOf(':') < 0) // check for manually-created connection
			hostport += ":443"; // assume SSL

		final HttpRequest connectRequest = HttpRequestFactory.createConnect(hostport);
		txn.setRequest(connectRequest);

		if (_debug_progress) {
			Debug.log.out("ServerConnectionHandlerSSL.createConnect() - Creating CONNECT request for: "
							+ hostport);
		}

		// add the proxy-based auth stuff to the data source for the request
		final RequestDataSource requestSource = txn.getRequestDataSource();
		final DataSourceInitializer dsinit = DataSourceInitializer.createAutomaticContext();
		final DataSource<Http> headers = requestSource.getHeaderSource();
		// The proxy authentication source is concatenated ahead of the original header source of
		// the CONNECT request.
		txn.setRequestDataSource(
				(RequestDataSource)AbstractDataSource.replaceReference(requestSource, headers,
				    new ConcatenatingDataSource<>(dsinit,
				    	   new AuthenticationDataSource(dsinit, HttpAuthenticationType.PROXY),
				           headers)
		));

		return txn;
	}

	@Override
	public void close() {
		super.close();
		clearSslState();
	}

	@Override
	public void close(com.aldelix.util.Error err) {
		super.close(err);
		clearSslState();
	}

	void clearSslState() {
		// After any close, a proxied connection must tunnel again. The SSL context is dropped
		// unless a pending request still needs it.
		_need_intercept_proxy_connect = isProxied();

		if (!_need_ssl_context_after_close) {
			_ssl_context = null;
		}
	}

	public void disableTransparentProxyConnections()
	{
		_need_intercept_proxy_connect = false;
		// This also resumes the connection listener dispatch that channelInitiated muted for the
		// CONNECT phase.
		_conn_listener_manger.setDispatchingEnabled(true);
	}

	/**
	 * Overrides {@link ServerConnectionHandler#responseCompleted()} to ensure that
	 * a secure connection is established and then proceed with the queued request.
	 */
	@Override
	protected void responseCompleted()
	{
		if (_need_intercept_proxy_connect) {
			// If the proxy authenticator reissues the CONNECT, wait for the next response instead
			// of handling this one.
			if (_proxy_authenticator != null && checkReissueRequest(_proxy_authenticator))
				return;

			final HttpResponse response = _parser.peekResponse();
			_conn_listener_manger.setDispatchingEnabled(true);
			// Only a 200 counts as an established tunnel. Any other status is turned into a
			// network error on the delayed transaction.
			if (HttpTypeClassifier.getResponseType(response) == 200 ) {
				// The list is captured here because _intercepted_responses is cleared while the
				// delayed request is sent. The CONNECT response clone is then appended on restore.
				List<HttpResponse> responses = _intercepted_responses;
				// initialize the response list
				if (responses == null)
					responses = new ArrayList<HttpResponse>(2);
				// use a clone
				responses.add(HttpResponseFactory.cloneResponse(response));
				super.responseCompleted();
				final HttpTransaction txn = restoreDelayedTransaction();
				// Connection listeners were muted during CONNECT, so the opening is signalled
				// again now that the tunnel exists.
				_conn_listener.connectionOpened(this); // pretend it just opened up
				if (_debug_progress)
					Debug.log.out("ServerConnectionHandlerSSL.responseCompleted() "
						+ _channel_handler
						+ " - ready to secure the channel.");
				((BaseChannelHandlerSSL)_channel_handler).setSSLContext(_ssl_context, true);
				// This must be cleared before sendRequest, or the delayed request would be wrapped
				// in another CONNECT.
				_need_intercept_proxy_connect = false;
				_intercepted_responses = null;
				sendRequest(txn); // send the delayed request over the secured channel
				_intercepted_responses = responses;
			} else {
				// convert this to a network error
				_current_txn = restoreDelayedTransaction();
				close(new NetworkError(
						TextFactory.getText("NetworkError.ssl_proxy_connect_error",
						new Object[]{response.getStatusLine().toString()}), null));

			}
		} else {
			super.responseCompleted();
		}
	}

	/**
	 * Overrides {@link ServerConnectionHandler#shouldCloseAfterReceiving(HttpResponse)} to
	 * specifically <b>not</b> close the connection when a 200 response is received when
	 * the underlying channel is not SSL-secured.
	 */
	@Override
	protected boolean shouldCloseAfterReceiving(HttpResponse response)
	{
		// A 200 on an unsecured channel is the CONNECT reply. Closing here would tear down the
		// tunnel before it is secured.
		if ( isSecured() || HttpTypeClassifier.getResponseType(response) != 200 ) {
			return super.shouldCloseAfterReceiving(response);
		} else {
			return false;
		}
	}

	/**
	 * Restores the transaction that was delayed for the CONNECT request, restarts the
	 * assembler on it and discards the stored ("delayed") transaction.
	 * @return the delayed transaction, or <code>null</code> if there was none
	 */
	private HttpTransaction restoreDelayedTransaction()
	{
		if (_delayed_txn == null) {
			assumptionFailed("ServerConnectionHandlerSSL.restoreDelayedTransaction() should have completed proxy connect, but no delayed transaction was found",
			                 _current_txn);
			return null;
		}
		final HttpAssembler<? super HttpRequest> assembler = getAssembler();
		final HttpTransaction txn = _delayed_txn;
		_delayed_txn = null;
		// restart the assembler on the delayed request
		if (assembler instanceof HttpAssemblerAdapter) {
			((HttpAssemblerAdapter)assembler).startMessage(txn.getRequest(), txn);
		} else {
			assembler.setMessage(txn.getRequest(), txn);
		}
		// This resumes the transaction dispatch muted in delayTransaction.
		_txn_listener_manger.setDispatchingEnabled(true);
		return txn;
	}

	/**
	 * Returns the proxy authenticator for {@link HttpAuthenticationType#PROXY}, otherwise
	 * defers to the superclass.
	 */
	@Override
	public AuthenticationInterceptor getAuthenticator(HttpAuthenticationType type)
	{
		if (type == HttpAuthenticationType.PROXY)
			return _proxy_authenticator;
		return super.getAuthenticator(type);
	}

	// initialize a proxy authenticator
	@Override
	public void addAuthenticator(AuthenticationInterceptor intercept)
	{
		if (intercept.getType() == HttpAuthenticationType.PROXY) {
			// Only one proxy authenticator may be registered; a second one throws.
			if (_proxy_authenticator != null)
				throw new IllegalStateException("proxy authentication already initialized");
			_proxy_authenticator = intercept;
		} else {
			super.addAuthenticator(intercept);
		}
	}

	/**
	 * Called when the connection terminates.  If there was a {@link #_delayed_txn},
	 * it is restored as the current transaction and listeners are notified again.
	 * @param error the reason the connection terminated, if not a graceful closure
	 */
	@Override
	protected void handleConnectionTerminated(com.aldelix.util.Error error)
	{
		super.handleConnectionTerminated(error);
		if (_delayed_txn != null) {
			_current_txn = restoreDelayedTransaction();
			_conn_listener_manger.setDispatchingEnabled(true);
			// Termination is reported a second time, now for the restored delayed transaction with
			// dispatching re-enabled, so its listeners are told as well.
			super.handleConnectionTerminated(error);
		}
	}

	public void setSSLContext(SSLContext context)
	{
		// Passing the current context is a no-op, even on an open connection.
		if (context == _ssl_context) {
			return;
		}
		if (isSecured()) {
			throw new IllegalStateException("Can not change SSL context on open connection");
		}
		// During the CONNECT phase the context is only stored; responseCompleted applies it once
		// the tunnel is up.
		if (!_need_intercept_proxy_connect) {
			((BaseChannelHandlerSSL)_channel_handler).setSSLContext(context, true);
		}
		_ssl_context = context;
	}

	/**
	 * @return <code>true</code> if the channel has been secured
	 */
	@Override
	public boolean isSecured()
	{
		return (((BaseChannelHandlerSSL)_channel_handler).isSecured());
	}

	@Override
	protected void dumpFlags(final PrintWriter out)
	{
		super.dumpFlags(out);
		out.print(" - SSL: ");
		// Upper case marks a set flag: C for pending CONNECT, R for keeping the SSL context after
		// close.
		out.print(_need_intercept_proxy_connect ? 'C' : 'c');
		out.print(_need_ssl_context_after_close ? 'R' : 'r');
	}

	@Override
	protected void dumpTransactions(final PrintWriter out, final int tabs)
	{
		super.dumpTransactions(out, tabs);
		dumpTransaction(out, tabs, "Delayed txn", _delayed_txn);
	}

	@Override
	protected void dumpFields(final PrintWriter out, final int tabs)
	{
		super.dumpFields(out, tabs);
		BaseLogger.tabOut(tabs, out);
		out.print("SSL Context: ");
		out.println(_ssl_context);
	}

	class BaseChannelHandlerOwnerSSLImpl extends BaseChannelHandlerOwnerImpl
	{
		@Override
		public void channelClosed(Throwable e)
		{
			super.channelClosed(e);
			// A channel closure resets SSL state just as close() does.
			clearSslState();
		}

		@Override
		public void channelInitiated(SocketChannel channel, String host, int port)
		{
			if (_debug_progress)
				Debug.log.out("ServerConnectionHandlerSSL.channelInitiated() "
					+ _channel_handler
					+ " - initiated the channel");
			super.channelInitiated(channel, host, port);

			// While CONNECT is pending, connection events are muted until the tunnel is
			// established. Otherwise the channel is secured at once if a context exists.
			if (_need_intercept_proxy_connect) {
				_conn_listener_manger.setDispatchingEnabled(false);
			} else if (_ssl_context != null) {
			  ((BaseChannelHandlerSSL)_channel_handler).setSSLContext(_ssl_context, true);
			}
		}
	}

	/**
	 * Proxy authentication 
	 */
	private AuthenticationInterceptor _proxy_authenticator = null;

	/**
	 * Context for the SSL tunnel
	 * @serial
	 */
	SSLContext _ssl_context = null;
	/**
	 * @serial
	 */
	boolean _need_intercept_proxy_connect;
	/**
	 * @serial
	 */
	private HttpTransaction _delayed_txn = null;
	/**
	 * This starts true so a close before any request keeps the SSL context.
	 */
	private boolean _need_ssl_context_after_close = true;
}
