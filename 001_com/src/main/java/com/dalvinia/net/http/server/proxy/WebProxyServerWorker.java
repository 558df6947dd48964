package com.dalvinia.net.http.server.proxy;

import com.aldelix.param.OutOfDataError;
import com.aldelix.trainer.command.ProxifyTestcaseCommand;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.trainer.recorder.ErrorPageGenerator;
import com.aldelix.trainer.recorder.InterceptList;
import com.aldelix.trainer.server.SystemFactory;
import com.aldelix.trainer.server.WindowsNetworkingSupport;
import com.aldelix.trainer.server.WindowsSystem;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.aldelix.util.TextFactory;
import com.aldelix.util.iSystem;
import com.dalvinia.net.ClientConnectionAbandonedError;
import com.dalvinia.net.UnexpectedConnectionCloseError;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpRequestMethod;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpResponseFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.HttpUrl;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.filter.DeProxyifyHostHeaderFilter;
import com.dalvinia.net.http.filter.DeProxyifyStartLineFilter;
import com.dalvinia.net.http.filter.HttpFilterList;
import com.dalvinia.net.http.filter.InvalidFilterConfiguration;
import com.dalvinia.net.http.filter.RemoveHeaderFilter;
import com.dalvinia.net.http.io.BrowserConnectionHandler;
import com.dalvinia.net.http.io.ChannelConnectionHandler;
import com.dalvinia.net.http.io.ConnectionListener;
import com.dalvinia.net.http.io.ServerConnectionHandler;
import com.dalvinia.net.http.io.ServerConnectionHandlerPool;
import com.dalvinia.net.http.io.StreamingBrowserConnectionHandler;
import com.dalvinia.net.http.io.TransactionListener;
import com.dalvinia.net.http.io.WholeMessageBrowserConnectionHandler;
import com.dalvinia.net.http.parsing.FilterAssembler;
import com.dalvinia.net.http.parsing.Http1xRequestParser;
import com.dalvinia.net.http.parsing.HttpAssembler;
import com.dalvinia.net.http.parsing.ParsingException;
import com.dalvinia.net.http.parsing.SimpleAssembler;
import com.dalvinia.net.http.proxy.NoProxyCalculator;
import com.dalvinia.net.io.BaseChannelHandler;
import com.dalvinia.net.io.BaseChannelHandlerSSL;
import com.dalvinia.net.io.IOChannelHandler;
import com.dalvinia.net.io.IOChannelRunner;
import com.dalvinia.trainer.playback.SSLContextFactory;
import com.dalvinia.trainer.playback.datasource2.ByteArrayDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementConflictHandler;
import com.dalvinia.trainer.playback.fields.HeaderSetFacade;
import com.dalvinia.trainer.playback.fields.HttpRequestFieldFacade;
import com.dalvinia.trainer.playback.fields.NameValueFieldFacade;
import com.dalvinia.util.Utils;

import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

import javax.net.ssl.SSLContext;

/**
 * This class is the glue between the browser connection and the server connections. All actions
 * use events with two main listeners: the BrowserListener and the ServerListener. Most work takes
 * place here only when a request completes, to intercept/filter it, and when responses are ready to
 * be returned.
 *
 */
public class WebProxyServerWorker {

  /**
   * Set by ServerListener.connectionOpened() and cleared just before a new handler is taken from
   * the pool. ServerListener.requestStarted() reads it to tell a freshly opened connection from a
   * reused one.
   */
  private boolean _new_connection_since_last_initiated_request = false;


  public WebProxyServerWorker(IOChannelRunner runner, NetworkContext network_context,
      BrowserConnectionHandler handler, ConnectionListener server_connection_listener,
      WebProxyListener web_proxy_listener, InterceptList intercept) {
    _network_context = network_context;

    _browser_handler = handler;

    ServerListener server_listener = new ServerListener(server_connection_listener);

    _web_proxy_listener = web_proxy_listener;

    _current_server_handler  = null;

    // The pool may open only one connection per host for this network context, so one browser
    // connection never has several parallel connections to the same host.
    network_context.setMaxConnectionsPerHost(1);
    _interceptList = intercept;

    IOChannelRunner my_runner = runner;

    // In multi-threaded mode this worker owns a private runner for its server connections. It is
    // disposed when the browser connection closes or in close(). Otherwise the caller's runner is
    // used and never disposed here.
    if (SystemProperties.getInstance().isMultiThreadedRecorderenabled()) {
      _runner = new IOChannelRunner();
      _runner.start();

      my_runner = _runner;
    }

    // create server connection handler pool
    _server_handler_pool = new ServerConnectionHandlerPool(my_runner, network_context,
        server_listener);
    _server_handler_pool.setTransactionListener(server_listener);

    _browser_listener = new BrowserListener();

    // want to get browser connection events & transaction events
    _browser_handler.addConnectionListener(_browser_listener);
    _browser_handler.addTransactionListener(_browser_listener);

    if (SystemProperties.getInstance().getRecordingRemovesAcceptEncoding()) {
      // Priority 50, the same as the de-proxify filters. Because _deproxify_filters is built with
      // this list as its parent, the removal applies on both the direct and the upstream-proxy
      // paths.
      _recording_filters.addFilter(new RemoveHeaderFilter(HeaderID.ACCEPT_ENCODING, 50));
    }

    // create the de-proxify filters

    // the _deproxify_filters contains filters that are applied
    // sequentially

    _deproxify_filters = new HttpFilterList(_recording_filters);
    // These run in the order added: start line, then Host header, then Proxy-Connection removal.
    _deproxify_filters.addFilter(new DeProxyifyStartLineFilter(50));
    _deproxify_filters.addFilter(new DeProxyifyHostHeaderFilter(50));
    _deproxify_filters.addFilter(new RemoveHeaderFilter(HeaderID.PROXY_CONNECTION, 50));
  }

  /**
   * Invoked when a request from a browser has been completely received. Performs the following:
   * <UL>
   * <LI>Check for an intercepted response
   * <LI>Apply filters that make no assumptions about the user(s) to allow connection reuse
   * <LI>Get the server connection
   * <LI>Call sendRequest() of the ServerConnectionHandler
   * </UL>
   *
   *
   * @param txn transaction received from the browser
   */
  protected void browserRequestCompleted(HttpTransaction txn) {

    // Store the calling HttpTransaction to be used for creating the calling
    // response.
    _browser_txn = txn;

    // If SSL tunnel is already established, mark this transaction as secure
    if (_tunnel_established && !txn.isSecure()) {
      // Once a CONNECT tunnel is up, later requests on this browser connection arrive without the
      // secure flag. Marking them secure makes the URL, host:port and the server connection below
      // use SSL/TLS.
      if (_debug_progress) Debug.log.out("WebProxyServerWorker - Marking transaction as secure for established SSL tunnel");
      txn.setSecure(true);
    }

    // Check if this is a CONNECT request that should be handled via upstream proxy
    if (txn.getRequest().getRequestLine().getMethod() == HttpRequestMethod.CONNECT &&
        !(this instanceof WebProxyServerWorkerSSL)) {
      // Check if CONNECT should go through upstream proxy
      try {
        // A target without ':' makes substring(0, -1) throw. The catch below logs it and the
        // request takes the default path.
        String targetStr = txn.getRequest().getRequestLine().getUrlString();
        String proxyAddr = _network_context.getProxyCalculator().getProxyAddress(
            targetStr.substring(0, targetStr.lastIndexOf(':')),
            "https://" + targetStr);

        // Only a CONNECT with an upstream proxy is tunnelled here. Without one it is logged and
        // goes through the intercept and server path like any other request.
        if (proxyAddr != null) {
          // CONNECT should go through upstream proxy - send it there
          if (_debug_progress) {
            Debug.log.out("WebProxyServerWorker - handling CONNECT request with upstream proxy: " +
                         txn.getRequest().getRequestLine());
          }
          // Send CONNECT to proxy and establish tunnel
          if (handleConnect(txn)) {
            return;
          } else {
            // handleConnect failed, fall through to default behavior
            Debug.log.out("WebProxyServerWorker - CONNECT handling failed, falling back to default behavior");
          }
        } else {
          Debug.log.out("WebProxyServerWorker - received CONNECT - normally handled by HTTPS proxy instead: " +
                       txn.getRequest().getRequestLine());
        }
      } catch (Exception e) {
        // If we can't determine proxy, fall through to default behavior
        Debug.log.out("WebProxyServerWorker - error checking for upstream proxy: " + e.getMessage());
      }
    }

    // _browser_txn must already hold txn, because an intercepted response is set on _browser_txn,
    // not on txn.
    boolean intercepted = handleRequestIntercept(txn);

    if (intercepted) {
      // if we intercept the request do not pass to the server
      return;
    }

    // create a new transaction for sending to the server
    HttpTransaction server_txn = new HttpTransaction();

    // use SSL/TLS to the server when the browser request used it
    server_txn.setSecure(txn.isSecure());

    // The listener sees the server transaction before its request is set or revised.
    _web_proxy_listener.beginTransaction(server_txn);

    try {
      // first set the request
      server_txn.setRequest(txn.getRequest());

      String url_string = txn.getRequest().getFullURL(txn.isSecure());
      HttpUrl url = new HttpUrl(url_string);

      boolean must_deproxify = false;
      String proxy_addr = _network_context.getProxyCalculator().getProxyAddress(url.getHost(), url_string);

      // A request is de-proxified only when it goes direct and unencrypted. With an upstream proxy
      // it is forwarded as the browser sent it, and secure requests never take the de-proxify
      // filters.
      if (proxy_addr == null && !server_txn.isSecure()) {
        // no upstream proxy and the connection is not SSL - go direct
        must_deproxify = true;
      }

      // update the request - fix up user specific information, such as host
      // and proxy specific information, such as path

      // revise the headers
      if (SystemProperties.getInstance().getVirtualUserRunWithDatasources()) {
        // If revising or filtering throws, the error is only logged. The request is still sent
        // with whatever state server_txn holds at that point.
        reviseRequest(server_txn,must_deproxify);
      } else {
        HttpFilterList filters = must_deproxify ? _deproxify_filters : _recording_filters;

        filterRequest(server_txn, filters, null);
      }
    } catch (Exception xcp) {
      Debug.log.out("WebProxyServerWorker.browserRequestCompleted() -- unable to determine proxy or " +
                    "de-proxify the request", xcp);
    }

    // see if we have an outgoing server connection to use for handling the
    // request.
    if (_current_server_handler == null) { // create a new s2 connection
      boolean secure = server_txn.isSecure();

      // Cleared before getHandler() so that a connectionOpened() event for a new connection sets
      // it again and requestStarted() reports createdConnection.
      _new_connection_since_last_initiated_request = false;
      _current_server_handler = _server_handler_pool.getHandler(server_txn.getRequest().getHeaders().getHostPort(secure),
          server_txn.getRequest().getFullURL(secure), secure);
    }

    // The pool may return null. The browser then gets a connection-refused response, and nothing
    // goes to a server.
    if (_current_server_handler == null) {
      // unable to get a server connection - answer the browser with a refusal
      txn.setResponse(HttpResponseFactory.getConnectionRefusedResponse());

      _browser_handler.sendResponse(txn);

      if (_debug_progress) {
        Debug.log.out("WebProxyServerWorker.browserRequestCompleted() - no server connection handler available!");
      }
      return;
    }

    // guard against a mistake in setting up the connections
    HttpAssembler<?> assembler = _current_server_handler.getAssembler();
    // A mismatch is only logged; the request is still sent below.
    if (!(assembler instanceof SimpleAssembler)) {
      Debug.log.out("WebProxyServerWorker.browserRequestCompleted - ready to write revised request, but found " +
          "handler with an unexpected assembler: " + Utils.lookupClass(assembler) + ". This is likely to cause " +
          "unexpected behavior. URL: " + txn.getRequest().getFullURL(txn.isSecure()));
    }

    // send the request to the server
    _current_server_handler.sendRequest(server_txn);
  }

  /**
   * Handles HTTP CONNECT method by tunneling through an upstream proxy. Direct tunnels are not supported.
   *
   * @param txn the CONNECT transaction
   * @return true if handled successfully, false to fall back to default behavior
   */
  protected boolean handleConnect(HttpTransaction txn) {
    try {
      // CONNECT request format: CONNECT host:port HTTP/1.1
      String targetStr = txn.getRequest().getRequestLine().getUrlString();

      // A null or empty target returns false, so the caller falls back to the default path.
      if (targetStr == null || targetStr.isEmpty()) {
        Debug.log.out("WebProxyServerWorker.handleConnect() - Invalid CONNECT target");
        return false;
      }

      // Extract host and port
      String host;
      int port;

      int colonIndex = targetStr.lastIndexOf(':');
      // colonIndex > 0 requires at least one character of host. For "example.org:8443" the host is
      // "example.org" and the port is 8443. A trailing ':' with no digits fails parseInt and
      // returns false.
      if (colonIndex > 0) {
        host = targetStr.substring(0, colonIndex);
        try {
          port = Integer.parseInt(targetStr.substring(colonIndex + 1));
        } catch (NumberFormatException e) {
          Debug.log.out("WebProxyServerWorker.handleConnect() - Invalid port in CONNECT: " + targetStr);
          return false;
        }
      } else {
        // No port specified, default to 443 for HTTPS
        host = targetStr;
        // Example: "example.org" gives host "example.org" and port 443.
        port = 443;
      }

      // Check if upstream proxy is configured
      String proxyAddr = _network_context.getProxyCalculator().getProxyAddress(host, "https://" + targetStr);

      // With no upstream proxy handleConnectDirect() always returns false, so every direct CONNECT
      // falls back.
      if (proxyAddr != null) {
        // Tunnel through upstream proxy
        return handleConnectViaProxy(txn, host, port, proxyAddr);
      } else {
        // Direct connection to target
        return handleConnectDirect(txn, host, port);
      }

    } catch (Exception e) {
      Debug.log.out("WebProxyServerWorker.handleConnect() - Exception handling CONNECT", e);
      return false;
    }
  }

  /**
   * Handles CONNECT through an upstream proxy.
   */
  private boolean handleConnectViaProxy(HttpTransaction txn, String targetHost, int targetPort, String proxyAddr) {
    try {
      // Send CONNECT to upstream proxy
      // proxyAddr format is "host:port" or just "host"
      boolean secure = false;  // CONNECT is HTTP to proxy, HTTPS to target

      // Parse proxy address
      String proxyHost;
      int proxyPort;
      if (proxyAddr.contains(":")) {
        int colonIdx = proxyAddr.lastIndexOf(':');
        proxyHost = proxyAddr.substring(0, colonIdx);
        try {
          proxyPort = Integer.parseInt(proxyAddr.substring(colonIdx + 1));
        } catch (NumberFormatException e) {
          Debug.log.out("WebProxyServerWorker.handleConnectViaProxy() - Invalid proxy port: " + proxyAddr);
          return false;
        }
      } else {
        proxyHost = proxyAddr;
        // Example: "proxyhost" becomes "proxyhost:8080"; "proxyhost:3128" keeps port 3128.
        proxyPort = 8080;
      }

      String proxyHostPort = proxyHost + ":" + proxyPort;

      // Get a non-SSL connection to the upstream proxy
      if (_current_server_handler == null) {
        // An existing current handler is reused as is, even if it belongs to another host.
        _new_connection_since_last_initiated_request = false;
        // Create handler for proxy connection
        _current_server_handler = _server_handler_pool.getHandler(
            proxyHostPort,
            "http://" + proxyHostPort,
            secure);
      }

      if (_current_server_handler == null) {
        Debug.log.out("WebProxyServerWorker.handleConnectViaProxy() - Cannot get handler for proxy: " + proxyHostPort);
        return false;
      }

      // Mark that CONNECT is pending
      _connect_pending = true;
      // Read by ServerListener.responseCompleted(), where a 200 answer to this CONNECT starts the
      // SSL upgrade. The target host names the browser-side SSL context.
      _connect_target_host = targetHost;
      _connect_target_port = targetPort;

      // Create new transaction for sending CONNECT to upstream proxy
      HttpTransaction server_txn = new HttpTransaction();
      // The leg to the upstream proxy is plain HTTP. TLS starts only after the proxy answers 200.
      server_txn.setSecure(false);

      _web_proxy_listener.beginTransaction(server_txn);
      server_txn.setRequest(txn.getRequest());

      // Send the CONNECT to the proxy
      _current_server_handler.sendRequest(server_txn);

      // true only means the CONNECT was sent. Whether the tunnel is set up is decided when the
      // proxy's response completes.
      return true;
    } catch (Exception e) {
      Debug.log.out("WebProxyServerWorker.handleConnectViaProxy() - Exception", e);
      return false;
    }
  }

  /**
   * Handles CONNECT with direct connection to target.
   */
  private boolean handleConnectDirect(HttpTransaction txn, String host, int port) {
    // Direct CONNECT tunnels are not supported; report failure so the caller falls back
    Debug.log.out("WebProxyServerWorker.handleConnectDirect() - Direct CONNECT not implemented. Configure an upstream proxy.");
    // Always false; the caller then logs and handles the request on the default path.
    return false;
  }

  // send error to browser
  HttpResponse sendErrorToBrowser(com.aldelix.util.Error error) {
    // Returns the generated page so the caller can also set it on the server transaction. It is
    // written into _browser_txn, so that must already be set.
    HttpResponse response = ErrorPageGenerator.generateResponsePage(error);
    // update the copy of the original response with the actual result
    _browser_txn.setResponse(response);

    if (_browser_handler instanceof StreamingBrowserConnectionHandler){
      ((StreamingBrowserConnectionHandler) _browser_handler).insertResponse(_browser_txn);
    } else {
      _browser_handler.sendResponse(_browser_txn);
    }
    return response;
  }

  /**
   * Returns true when the intercept list has a response for the request. The browser is then
   * answered directly and no server connection is used. Returns false for a null response.
   */
  public boolean handleRequestIntercept(HttpTransaction txn) {
    HttpResponse response = _interceptList.getResponse(txn.getRequest(), txn.isSecure());

    if (response == null) {
      return false;
    }

    // Sets the response on _browser_txn, which browserRequestCompleted() has already set to txn.
    _browser_txn.setResponse(response);

    // send the response to the browser only - this was intercepted
    if (_browser_handler instanceof StreamingBrowserConnectionHandler) {
      ((StreamingBrowserConnectionHandler) _browser_handler).insertResponse(_browser_txn);
    } else {
      _browser_handler.sendResponse(_browser_txn);
    }

    return true;
  }

  //----------------------------------------------------------------------
  // -- Methods of BrowserListener --
  /**
   * Extension point for sub-classes to handle browserResponseCompleted() events: a response
   * has been sent to the browser.
   *
   * @param txn {@link HttpTransaction}
   */
  protected void browserResponseCompleted(HttpTransaction txn,ChannelConnectionHandler handler) {
  }

//----------------------------------------------------------------------
// -- Recycling of Handlers --

  /**
   * Recycles a server connection handler, returning it back into the pool if it is the current handler.
   * @param handler the ServerConnectionHandler to be recycled.
   */
  protected void recycleHandler(ServerConnectionHandler handler) {
    // Only the current handler goes back to the pool. A second call for the same handler, or a
    // call for one that is not current, does nothing, so a handler is never returned twice.
    if (handler == _current_server_handler) {
      _server_handler_pool.returnHandler(handler);
      _current_server_handler = null;
    }
  }

  @Deprecated
  private void filterRequest(HttpTransaction txn, HttpFilterList filters, UserState user_state)
      throws InvalidFilterConfiguration, ParsingException, OutOfDataError {

    // The given filters are added to the transaction's own list. When both are empty the request
    // is left untouched.
    HttpFilterList txfilters = txn.getFilters();
    txfilters.addFilters(filters);

    if (txfilters.isEmpty()) {
      return;
    }

    // _assembler and _parser are per-worker fields that are reset for each call, so only one
    // request can be filtered at a time per worker.
    _assembler.setMessage(txn.getRequest(), txn);
    _assembler.setFilterMap(txn.getFilterMap());

    if (user_state == null) {
      user_state = new UserState();
    }

    _assembler.setContext(user_state, _network_context);

    _assembler.init();

    // the plus 1000 leaves room for filters that expand the request
    ByteBuffer buffer = ByteBuffer.allocate(txn.getRequest().getLength() + 1000);

    // Example: a 700-byte request gets a 1700-byte buffer. Filters that add more than 1000 bytes
    // leave the assembler incomplete, and the exception below is thrown.
    _assembler.writeBytes(buffer);

    if (!_assembler.isComplete()) {
      throw new ParsingException("The message was not written entirely.");
    }

    buffer.flip();

    _parser.reset();
    _parser.parseData(buffer);

    // The request and filters are replaced before the checks below. Even when a check throws, the
    // transaction already holds the re-parsed request and has no filters.
    HttpRequest new_request = _parser.getRequestCopy();
    txn.setRequest(new_request);
    txn.setFilters(null);

    if (buffer.remaining() != 0) {
      throw new ParsingException("All data was not parsed.");
    }

    if (!_parser.isComplete()) {
      throw new ParsingException("The message was not parsed entirely.");
    }

  }

  /**
   * Revise the request before retransmission: de-proxify it when required and remove the
   * accept-encoding values when configured, then re-parse the request from its data source.
   */
  private static void reviseRequest(HttpTransaction txn, boolean must_deproxify) throws ParsingException, OutOfDataError {

    // Copy the request data source from the transaction.
    txn.setRequestDataSource(txn.generateRawRequestDataSource());

    UserState userstate = new UserState();
    // NoProxyCalculator reports no proxy for any host, so the start line and proxy headers are
    // rewritten for a direct connection.
    if (must_deproxify) {
      ProxifyTestcaseCommand.proxifyStartline(txn, new NoProxyCalculator(), userstate);
      ProxifyTestcaseCommand.stripProxyHeaders(txn, new NoProxyCalculator(), userstate);
    }

    // Remove the accept-encoding values when configured.
    if(SystemProperties.getInstance().getRecordingRemovesAcceptEncoding()) {
      // Each Accept-Encoding header gets an empty byte source for its value, replacing any
      // existing sources. The header entries themselves stay in the header set.
      HttpRequestFieldFacade root_facade = new HttpRequestFieldFacade(txn);
      HeaderSetFacade headers_facade = root_facade.getHeaderSet();

      for (NameValueFieldFacade accept_header : headers_facade.getHeadersById(HeaderID.ACCEPT_ENCODING)) {
        accept_header.setSource(new ByteArrayDataSource<>(DataSourceInitializer.createAutomaticContext(), new byte[0]), false, DataSourceReplacementConflictHandler.REPLACE_ALL);
      }
    }

    // Create a data source assembler.
    DataSourceAssembler assembler = new DataSourceAssembler(userstate);
    // The assembler renders the data source with the revised fields for this transaction and the
    // fresh UserState.
    assembler.setTransaction(txn);

    // Init the parser.
    Http1xRequestParser parser = new Http1xRequestParser();
    parser.reset();

    // Push the bytes into the parser, then clear the data source.
    for (ByteBuffer b : DataSourceAssembler.getValue(assembler, txn.getRequestDataSource())) {
      // A fresh parser is used here, so this static path shares no state with _parser.
      parser.parseData(b);
    }

    // The data source is cleared only after the parsed copy is in place.
    txn.setRequest(parser.getRequestCopy());
    txn.clearRequestDataSource();
  }

//----------------------------------------------------------------------
// -- Listener Classes --
  /**
   * The BrowserListener listens for completions from the BrowserConnectionHandler and factors out
   * the following:
   * <UL>
   * <LI>requestCompleted(): the browser request is received; process it
   * <LI>responseCompleted(): the response was sent to the browser
   * <LI>transactionFailure(): transaction failed for some cause; log it
   * </UL>
   *
   */
  class BrowserListener implements ConnectionListener, TransactionListener {

    @Override
    public void connectionInitiated(ChannelConnectionHandler handler) {
      // intentional noop
    }

    @Override
    public void connectionOpened(ChannelConnectionHandler handler) {
      // intentional noop
    }

    @Override
    public void connectionClosed(ChannelConnectionHandler handler, com.aldelix.util.Error error) {
      // Closing the browser closes every server connection in this worker's pool. The runner is
      // nulled so that close() does not dispose it a second time.
      _server_handler_pool.closeAll();
      if (_runner != null) {
        _runner.dispose();
        _runner = null;
      }
      WebProxyServerWorker.this.close();
    }

    @Override
    public void requestStarted(HttpTransaction txn, ChannelConnectionHandler handler) {
      // intentional noop
    }

    @Override
    public void responseStarted(HttpTransaction txn, ChannelConnectionHandler handler) {
      // intentional noop
    }

    @Override
    public void requestCompleted(HttpTransaction txn, ChannelConnectionHandler handler) {

      // Done before the request is processed, so that the buffer size is already in the network
      // context when a new server connection is opened for this request.
      lookupTcpReceiveWindow(handler);

      if (_debug_progress) {
        Debug.log.out("WebProxyServerWorker$BrowserListener.requestCompleted() "+handler+" - received request from browser: "
            +txn.getRequest().getStartLine());
      }
      browserRequestCompleted(txn);
    }

    private  void lookupTcpReceiveWindow(ChannelConnectionHandler handler) {
      // Windows only - copy the browser's TCP receive window size to the socket receive buffer
      // used for new server connections
      try {
        SocketChannel channel = handler.getConnection().getChannel();
        Socket socket = channel.socket();
        iSystem system = SystemFactory.getInstance().getSystem();

        // On other systems nothing is looked up, and the network context keeps its current receive
        // buffer size.
        if (!(system instanceof WindowsSystem)) return;

        WindowsNetworkingSupport advnetwork = ((WindowsSystem)system).getAdvancedNetworkingSupport();
        int size = advnetwork.getRemoteTcpReceiveBufferSize(socket);

        if (_debug_tcp_window) {
          Debug.log.out("WebProxyServerWorker - receive window to browser is currently " + size);
        }
        // A size of 0 or less, or a loopback browser, leaves the context unchanged. Any exception
        // is only logged and the request still goes on.
        if (size > 0 && !socket.getInetAddress().isLoopbackAddress()) {
          // only set defaults on non-loop back requests
          _network_context.setSocketReceiveBufferSize(size);
        }
      } catch(Exception se) {
        Debug.log.out("WebProxyServerWorker - unable to lookup receive buffer", se);
      }
    }

    @Override
    public void responseCompleted(HttpTransaction txn, ChannelConnectionHandler handler) {
     if (_debug_progress) {
        Debug.log.out("WebProxyServerWorker$BrowserListener.responseCompleted() "+handler
            +" - sent response to browser: "+txn.getResponse().getStatusLine());
      }
     browserResponseCompleted(txn,handler);
    }

   @Override
  public void transactionRestartedForCAN(HttpTransaction txn, ChannelConnectionHandler handler) {
      // intentional empty - the server communication will handle the event
    }

    @Override
    public void transactionFailure(HttpTransaction txn, ChannelConnectionHandler handler,
      com.aldelix.util.Error error) {
      if (handler.getConnection() == null) {
        Debug.log.out("WebProxyServerWorker.BrowserListener.transactionFailure(): "
            + "Unexpected transaction failure with browser: ("+handler.handlerID()+"), handler is null");
      } else {
        Debug.log.out("WebProxyServerWorker.BrowserListener.transactionFailure(): "
            + "Unexpected transaction failure with browser: ("+handler.handlerID()+"): "
            +handler.getConnection().toString());
      }

      if (txn.getRequest() != null)
        Debug.log.out("  req="+txn.getRequest().getRequestLine().getUrlString());

      if (error != null)
        Debug.log.out(error);
    }
  }

  /**
   * The ServerListener listens for completions from the ServerConnectionHandlers and factors out
   * the following:
   * <UL>
   * <LI>requestStarted(): the server request is started; notify the webproxy listener
   * <LI>responseCompleted(): the server response is returned; process it
   * <LI>transactionFailure(): transaction failed for some cause; report it to the browser
   * </UL>
   */
  class ServerListener implements ConnectionListener, TransactionListener {
    private final ConnectionListener _server_connection_listener;

    ServerListener(ConnectionListener server_listener) {
      super();
      _server_connection_listener = server_listener;
    }

    // ----------------------------------------------------------------------
    // -- Methods of ServerConnectionListener --

    @Override
    public void connectionInitiated(ChannelConnectionHandler handler) {
      _browser_handler.serverConnectionInitiated((ServerConnectionHandler) handler);
      _server_connection_listener.connectionInitiated(handler);
    }

    @Override
    public void connectionOpened(ChannelConnectionHandler handler) {
      // Set for every opened server connection. Cleared in browserRequestCompleted() and
      // handleConnectViaProxy() before a new handler is fetched.
      _new_connection_since_last_initiated_request = true;
      _server_connection_listener.connectionOpened(handler);
    }

    @Override
    public void connectionClosed(ChannelConnectionHandler handler, com.aldelix.util.Error error) {
      _server_connection_listener.connectionClosed(handler,error);

      // Losing the current server connection also finishes and closes the browser connection, and
      // the handler goes back to the pool. Any other closed connection is reported to the browser
      // handler unless the error is a ClientConnectionAbandonedError.
      if (_current_server_handler == handler) {
        _browser_handler.finishResponseAndClose();
        _server_handler_pool.returnHandler(_current_server_handler);
        _current_server_handler = null;
      } else if (!(error instanceof ClientConnectionAbandonedError)) {
        // this connection handler is no longer being used by this browser
        _browser_handler.serverConnectionClosed();
      }
    }

    @Override
    public void requestStarted(HttpTransaction txn, ChannelConnectionHandler handler) {
      // a new connection was opened since the last request was initiated
      if (_new_connection_since_last_initiated_request) {
        // notify that the connection was established for this request rather than reused
        _web_proxy_listener.createdConnection(txn);
      }
    }

    @Override
    public void requestCompleted(HttpTransaction txn, ChannelConnectionHandler handler) {
    }

    @Override
    public void responseStarted(HttpTransaction txn, ChannelConnectionHandler handler) {
    }

    @Override
    public void responseCompleted(HttpTransaction txn, ChannelConnectionHandler handler) {
      // Server events come only from pool handlers, so the cast holds.
      ServerConnectionHandler sch = (ServerConnectionHandler) handler;

      // The response is cloned from the handler, so the handler's own copy is not the one passed
      // to the browser.
      HttpResponse response = HttpResponseFactory.cloneResponse(sch.peekResponse());
      txn.setResponse(response);

      //Check if this is a 200 OK response to a CONNECT request - initiate SSL tunnel
      if (_connect_pending && _browser_txn.getRequest() != null &&
          _browser_txn.getRequest().getRequestLine().getMethod() == HttpRequestMethod.CONNECT &&
          response.getStatusLine().getStatusCode() == 200) {

        if (_debug_progress) {
          Debug.log.out("WebProxyServerWorker.ServerListener.responseCompleted() - Got 200 OK for CONNECT, establishing SSL tunnel");
        }

        // Send 200 OK to browser to establish tunnel
        _browser_txn.setResponse(response);
        // The browser is sent the 200 before any TLS setup, because the browser starts its
        // handshake only once it sees that answer.
        _browser_handler.sendResponse(_browser_txn);

        // Clear CONNECT pending flag
        _connect_pending = false;
        // On success the handler is not recycled. It stays current and carries the tunnel.
        _ssl_upgrade_pending = true;

        // Create SSL contexts for both browser and server connections
        try {
          // Browser SSL context is created for the target host; the server context uses the
          // network context's SSL connection preferences
          _browser_ssl_context = SSLContextFactory.createBrowserSSLContext(_connect_target_host);
          // The browser side uses a context made for the CONNECT target host. The server side uses
          // the network context's SSL preferences.
          _server_ssl_context = SSLContextFactory.createServerSSLContext(_network_context.getSslConnectionPreferences(), null);

          if (_debug_progress)
            Debug.log.out("WebProxyServerWorker - SSL contexts created, marking tunnel as established");

          // Upgrade both connections now that we have SSL contexts
          upgradeConnectionsToSSL();
        } catch (Exception e) {
          Debug.log.out("WebProxyServerWorker - Failed to create SSL contexts", e);
          // If context creation fails, the browser connection is finished and closed and the proxy
          // connection goes back to the pool.
          _browser_handler.finishResponseAndClose();
          recycleHandler(sch);
        }
        return;
      }

      // let the browser handler filter the response before it is sent back to the browser
      if (_browser_handler instanceof WholeMessageBrowserConnectionHandler) {
        // Only a whole-message browser handler gets to filter the response before it is sent.
        response = ((WholeMessageBrowserConnectionHandler) _browser_handler).filterResponseForProxy(response);
      }

      // update the copy of the original response with the actual result
      _browser_txn.setResponse(response);

      _browser_handler.sendResponse(_browser_txn);

      // Each normal response returns the handler to the pool, so the next request gets a handler
      // from the pool again.
      recycleHandler(sch);
    }

    @Override
    public void transactionRestartedForCAN(HttpTransaction txn, ChannelConnectionHandler handler) {
      // intentional empty
    }

    @Override
    public void transactionFailure(HttpTransaction txn, ChannelConnectionHandler handler,
        com.aldelix.util.Error error) {

      // An abandoned-connection error gets the recording-specific description before it is stored
      // on both transactions.
      if (error instanceof ClientConnectionAbandonedError) {
        error.setDescription(TextFactory.getText("ClientConnectionAbandondedError.recording"));
      }
      txn.setError(error);
      _browser_txn.setError(error);

      HttpResponse response;

      boolean terminate_connection = false;
      // An unexpected close on a server connection builds an error page but does not send it to
      // the browser. The server handler is closed instead. Every other failure sends the error
      // page to the browser.
      if (error instanceof UnexpectedConnectionCloseError && handler instanceof ServerConnectionHandler) {
        terminate_connection = true;
      }

      if (terminate_connection) {
        response = ErrorPageGenerator.generateResponsePage(error);
        ((ServerConnectionHandler) handler).close();
      } else {
        response = sendErrorToBrowser(error);
      }

      txn.setResponse(response);

      Debug.log.out("Unexpected transaction failure with server: (" + handler.handlerID()
          +"): " + handler.getConnection());
      if (txn.getRequest() != null) {
        Debug.log.out("  req=" + txn.getRequest().getFullURL(txn.isSecure()));
      }
      if (error != null) {
        Debug.log.out(error);
      }

      // The cast assumes every failure event comes from a server connection handler.
      recycleHandler((ServerConnectionHandler) handler);
    }
  }

//----------------------------------------------------------------------
// -- Helpers --
  protected void close() {
    // Once this runs, the network context and de-proxify filters are gone. The worker is not meant
    // to handle further requests.
    _browser_txn = null;
    _deproxify_filters = null;
    _network_context = null;

    _server_handler_pool.setTransactionListener(null);
    // remove the listener
    _browser_handler.removeConnectionListener(_browser_listener);

    _browser_listener = null;

    // _runner is non-null only in multi-threaded mode, when this worker started its own runner.
    if (_runner != null) {
      _runner.dispose();
    }
  }

  /**
   * Upgrades the browser side first and the server side second. The tunnel is marked established
   * only when the browser side could be upgraded and nothing threw.
   */
  private void upgradeConnectionsToSSL() {
    if (_debug_progress) {
      Debug.log.out("WebProxyServerWorker.upgradeConnectionsToSSL() - Starting SSL upgrade");
    }

    try {
      // Upgrade browser connection to SSL/TLS
      if (_browser_handler instanceof BrowserConnectionHandler) {
        BrowserConnectionHandler browserHandler = _browser_handler;
        IOChannelHandler browserChannelHandler = browserHandler.getIOChannelHandler();

        if (browserChannelHandler instanceof BaseChannelHandlerSSL) {
          BaseChannelHandlerSSL browserSSLHandler = (BaseChannelHandlerSSL) browserChannelHandler;
          // false puts the browser side in server mode, because the proxy plays the server to the
          // browser.
          browserSSLHandler.setSSLContext(_browser_ssl_context, false); // server-side for browser
          if (_debug_progress) {
            Debug.log.out("WebProxyServerWorker - Browser connection upgraded to SSL");
          }
        } else {
          Debug.log.out("WebProxyServerWorker.upgradeConnectionsToSSL() - Browser handler is not SSL capable: " +
              browserChannelHandler.getClass().getName());
          // A browser channel without SSL support closes the browser connection.
          // _tunnel_established stays false.
          _browser_handler.finishResponseAndClose();
          return;
        }
      }

      // Upgrade server connection to SSL/TLS
      if (_current_server_handler instanceof ServerConnectionHandler) {
        ServerConnectionHandler serverHandler = _current_server_handler;
        BaseChannelHandler serverChannelHandler = serverHandler.getUnderlyingChannelHandler();

        if (serverChannelHandler instanceof BaseChannelHandlerSSL) {
          BaseChannelHandlerSSL serverSSLHandler = (BaseChannelHandlerSSL) serverChannelHandler;
          // true puts this side in client mode toward the target through the upstream proxy.
          serverSSLHandler.setSSLContext(_server_ssl_context, true); // client-side for server
          if (_debug_progress) {
            Debug.log.out("WebProxyServerWorker - Server connection upgraded to SSL");
          }
        } else {
          if (_debug_progress) {
            Debug.log.out("WebProxyServerWorker.upgradeConnectionsToSSL() - Server handler is not SSL capable: " +
                serverChannelHandler.getClass().getName());
          }
        }
      }

      // Mark the tunnel as established and the upgrade as done
      _tunnel_established = true;
      // Set only here. _tunnel_established is never cleared in this class, so all later requests
      // on this browser connection are treated as secure.
      _ssl_upgrade_pending = false;

    } catch (Exception e) {
      Debug.log.out("WebProxyServerWorker.upgradeConnectionsToSSL() - Failed to upgrade to SSL", e);
      _browser_handler.finishResponseAndClose();
      if (_current_server_handler != null) {
        recycleHandler(_current_server_handler);
      }
    }
  }

  //----------------------------------------------------------------------
  // -- Members --

  /**
   * The filters to apply when sending a request de-proxified. This includes the basic filters for a de-proxy
   * to be successful, as well as the recording filters.
   */
  @Deprecated
  private HttpFilterList _deproxify_filters;

  /**
   * The filters to apply when sending a request, so that it can be re-played at a later date, even by a different
   * User. Holds the accept-encoding removal filter when that is configured.
   *
   */
  @Deprecated
  private HttpFilterList _recording_filters = HttpFilterList.createParentlessList();

  /**
   * For writing out modified requests.
   */
  @Deprecated
  private FilterAssembler _assembler = new FilterAssembler();


  /**
   * For reading requests
   */
  @Deprecated
  private Http1xRequestParser _parser = new Http1xRequestParser();

  /**
   * Current server connection handler
   */
  protected ServerConnectionHandler _current_server_handler;

  /**
   * Server handler pool
   */
  protected final ServerConnectionHandlerPool _server_handler_pool;

  /**
   * Listener for web proxy output
   */
  private final WebProxyListener _web_proxy_listener;

  /**
   * Handles browser connection from beginning to end
   */
  protected final BrowserConnectionHandler _browser_handler;

  /**
   * The browser transaction currently being served. Intercepted responses, error pages and server
   * responses are all set on it before they are sent to the browser.
   */
  protected HttpTransaction _browser_txn;

  /**
   * Network settings used for proxy lookup and the server connections.
   */
  private NetworkContext _network_context;

  /**
   * Possible to-be-shutdown runner object. If multithreading is enabled, a new one of these is initialized
   * and used to run server connections on multiple threads.
   */
  private IOChannelRunner _runner;

  public static boolean _debug_progress = DebugProperties.getDebugState("WebProxyServerWorker.progress");


  public static boolean _debug_tcp_window = DebugProperties.getDebugState("WebProxyServerWorker.tcpwindow");

  private BrowserListener _browser_listener;
  private InterceptList _interceptList;

  // SSL tunnel support - pass-through CONNECT proxy
  private boolean _connect_pending = false;
  /**
   * -1 and null until a CONNECT has been sent to an upstream proxy.
   */
  private String _connect_target_host = null;
  private int _connect_target_port = -1;
  private boolean _tunnel_established = false;
  private boolean _ssl_upgrade_pending = false;
  private SSLContext _browser_ssl_context = null;
  private SSLContext _server_ssl_context = null;

}
