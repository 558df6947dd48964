package com.dalvinia.net.http.server.proxy;

import com.aldelix.trainer.recorder.InterceptList;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.io.BrowserConnectionHandler;
import com.dalvinia.net.http.io.ConnectionListener;
import com.dalvinia.net.http.io.WholeMessageBrowserConnectionHandler;
import com.dalvinia.net.http.io.WholeMessageBrowserConnectionHandlerSSL;
import com.dalvinia.net.io.IOChannelRunner;
import com.dalvinia.trainer.playback.SSLContextFactory;
import com.dalvinia.util.ConcurrentMethodDispatcher;
import com.dalvinia.util.MethodDispatcher;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

/**
 * The recording proxy's server on one port: it accepts the browsers' connections and gives each
 * a {@link WebProxyServerWorker} that passes its requests on to the servers, or, for the SSL
 * proxy, a {@link WebProxyServerWorkerSSL} that answers the browser's CONNECT and talks SSL to
 * it with a certificate made for the host.
 */
public class WebProxyServer implements Runnable
{
	/**
	 * @param name the name of the server, for its thread and the log
	 * @param context the network settings of the connections to the servers
	 * @param intercepts the requests the proxy answers itself
	 */
	public WebProxyServer(String name, NetworkContext context, InterceptList intercepts)
	{
		_name = name;
		_context = context;
		_intercepts = intercepts;
	}

	/**
	 * @param secure true for the SSL proxy, to which browsers send CONNECT for https URLs
	 */
	public void setSecure(boolean secure)
	{
		_secure = secure;
	}

	/**
	 * Sets the port to listen on when started: 0 for a free port the system chooses.
	 */
	public void setPort(int port)
	{
		_port = port;
	}

	/**
	 * @return the port listened on while running, else the port set
	 */
	public int getPort()
	{
		ServerSocketChannel server = _server;
		if (server != null && server.socket().isBound())
			return server.socket().getLocalPort();
		return _port;
	}

	public boolean isRunning()
	{
		return _server != null;
	}

	/**
	 * Listens on the port and starts accepting browser connections.
	 *
	 * @throws IOException if the port can not be listened on, e.g. it is in use
	 */
	public synchronized void start() throws IOException
	{
		if (_server != null)
			return;
		ServerSocketChannel server = ServerSocketChannel.open();
		try
		{
			server.socket().setReuseAddress(true);
			server.bind(new InetSocketAddress(_port));
		}
		catch (IOException e)
		{
			server.close();
			throw new IOException(_name + ": unable to listen on port " + _port + " - " + e.getMessage(), e);
		}
		_server = server;
		_runner = new IOChannelRunner();
		_runner.start();
		_thread = new Thread(this, _name + " on port " + getPort());
		_thread.setDaemon(true);
		_thread.start();
		if (_debug_progress)
			Debug.log.out("WebProxyServer " + _name + " - listening on port " + getPort());
	}

	/**
	 * Stops listening, and closes the browser connections and their server connections.
	 */
	public synchronized void stop()
	{
		ServerSocketChannel server = _server;
		_server = null;
		if (server == null)
			return;
		try
		{
			server.close();
		}
		catch (IOException e)
		{
			Debug.log.out("WebProxyServer.stop() " + _name, e);
		}
		_runner.dispose();
		_runner = null;
	}

	/**
	 * Starts over the counting of a new recording: nothing is kept between recordings but the
	 * open connections, so nothing is reset.
	 */
	public void reset()
	{
	}

	@Override
	public void run()
	{
		ServerSocketChannel server = _server;
		while (server != null && server.isOpen())
		{
			try
			{
				SocketChannel channel = server.accept();
				accept(channel);
			}
			catch (ClosedChannelException e)
			{
				break;
			}
			catch (Throwable t)
			{
				Debug.log.out("WebProxyServer.run() " + _name, t);
			}
		}
	}

	/**
	 * Gives the browser's connection its handler and worker, and starts reading its requests.
	 */
	private void accept(SocketChannel channel) throws Exception
	{
		IOChannelRunner runner = _runner;
		if (runner == null)
		{
			channel.close();
			return;
		}
		BrowserConnectionHandler handler;
		if (_secure)
		{
			handler = new WholeMessageBrowserConnectionHandlerSSL(runner, channel);
			WebProxyServerWorkerSSL worker = new WebProxyServerWorkerSSL(runner, _context, handler, _server_connection_listener,
			                                                             _web_proxy_listener, _intercepts);
			worker.setServerSSLContext(SSLContextFactory.createServerSSLContext(_context.getSslConnectionPreferences(), null));
		}
		else
		{
			handler = new WholeMessageBrowserConnectionHandler(runner, channel, false);
			new WebProxyServerWorker(runner, _context, handler, _server_connection_listener, _web_proxy_listener, _intercepts);
		}
		handler.addConnectionListener(_connection_listener);
		if (_debug_progress)
			Debug.log.out("WebProxyServer " + _name + " - accepted " + channel.socket().getRemoteSocketAddress());
		handler.start();
	}

	/**
	 * Adds a listener of the connections to the servers.
	 */
	public void addServerConnectionListener(ConnectionListener listener)
	{
		_server_connection_listeners.addTarget(listener);
	}

	public void removeServerConnectionListener(ConnectionListener listener)
	{
		_server_connection_listeners.removeTarget(listener);
	}

	/**
	 * Adds a listener of the browsers' connections.
	 */
	public void addConnectionListener(ConnectionListener listener)
	{
		_connection_listeners.addTarget(listener);
	}

	public void removeConnectionListener(ConnectionListener listener)
	{
		_connection_listeners.removeTarget(listener);
	}

	public void addWebProxyListener(WebProxyListener listener)
	{
		_web_proxy_listeners.addTarget(listener);
	}

	public void removeWebProxyListener(WebProxyListener listener)
	{
		_web_proxy_listeners.removeTarget(listener);
	}

	@Override
	public String toString()
	{
		return "WebProxyServer[" + _name + ":" + getPort() + "]";
	}

	private final String _name;
	private final NetworkContext _context;
	private final InterceptList _intercepts;
	private boolean _secure;
	private int _port;
	private volatile ServerSocketChannel _server;
	private volatile IOChannelRunner _runner;
	private Thread _thread;

	private final MethodDispatcher _server_connection_listeners = new ConcurrentMethodDispatcher(ConnectionListener.class);
	private final ConnectionListener _server_connection_listener = (ConnectionListener)MethodDispatcher.getImplementation(_server_connection_listeners);
	private final MethodDispatcher _connection_listeners = new ConcurrentMethodDispatcher(ConnectionListener.class);
	private final ConnectionListener _connection_listener = (ConnectionListener)MethodDispatcher.getImplementation(_connection_listeners);
	private final MethodDispatcher _web_proxy_listeners = new ConcurrentMethodDispatcher(WebProxyListener.class);
	private final WebProxyListener _web_proxy_listener = (WebProxyListener)MethodDispatcher.getImplementation(_web_proxy_listeners);

	public static boolean _debug_progress = DebugProperties.getDebugState("WebProxyServer.progress");
}
