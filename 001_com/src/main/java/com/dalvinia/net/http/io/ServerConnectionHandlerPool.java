package com.dalvinia.net.http.io;

import com.aldelix.util.Debug;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.parsing.HostHeaderParser;
import com.dalvinia.net.http.parsing.SimpleAssembler;
import com.dalvinia.net.io.IOChannelRunner;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.SSLContext;

/**
 * The connections to servers of one browser connection of the recording proxy.  A connection
 * returned to the pool is used again for the next request to the same server; each sends the
 * requests as the browser sent them ({@link SimpleAssembler}), through the upstream proxy the
 * network context names.
 */
public class ServerConnectionHandlerPool
{
	/**
	 * @param runner runner driving the connections
	 * @param context network settings of the connections
	 * @param connection_listener told when the connections open and close
	 */
	public ServerConnectionHandlerPool(IOChannelRunner runner, NetworkContext context, ConnectionListener connection_listener)
	{
		_runner = runner;
		_context = context;
		_connection_listener = connection_listener;
	}

	/**
	 * Sets the listener of the transactions of the connections (null for none).
	 */
	public synchronized void setTransactionListener(TransactionListener listener)
	{
		for (ServerConnectionHandler handler : _handlers)
		{
			if (_transaction_listener != null)
				handler.removeTransactionListener(_transaction_listener);
			if (listener != null)
				handler.addTransactionListener(listener);
		}
		_transaction_listener = listener;
	}

	/**
	 * Sets the SSL context of the secure connections made from now on.
	 */
	public void setSSLContext(SSLContext context)
	{
		_ssl_context = context;
	}

	public SSLContext getSSLContext()
	{
		return _ssl_context;
	}

	/**
	 * Returns a connection to the server: one returned to the pool before, else a new one.
	 *
	 * @param host_port the server, as "host[:port]"
	 * @param url the URL of the request, to look up its upstream proxy
	 * @param secure true for an SSL connection
	 * @return the connection, or null if the server is not a valid host
	 */
	public synchronized ServerConnectionHandler getHandler(String host_port, String url, boolean secure)
	{
		if (host_port == null || HostHeaderParser.getHost(host_port).isEmpty())
			return null;
		for (Iterator<ServerConnectionHandler> i = _idle.iterator(); i.hasNext(); )
		{
			ServerConnectionHandler handler = i.next();
			if (handler.getHostPort().equalsIgnoreCase(host_port) && (handler instanceof ServerConnectionHandlerSSL) == secure)
			{
				i.remove();
				if (handler.isOpen())
					return handler;
			}
		}

		String proxy = null;
		try
		{
			proxy = _context.getProxyCalculator().getProxyAddress(HostHeaderParser.getHost(host_port), url);
		}
		catch (Exception e)
		{
			Debug.log.out("ServerConnectionHandlerPool.getHandler() - unable to determine the proxy of " + url + ", connecting directly", e);
		}

		ServerConnectionHandler handler;
		if (secure)
			handler = new ServerConnectionHandlerSSL(_runner, _context, host_port, _ssl_context, proxy);
		else
			handler = new ServerConnectionHandler(_runner, _context, host_port, proxy);
		handler.setAssembler(new SimpleAssembler());
		handler.addConnectionListener(_connection_listener);
		if (_transaction_listener != null)
			handler.addTransactionListener(_transaction_listener);
		_handlers.add(handler);
		return handler;
	}

	/**
	 * Returns a connection to the pool, for the next request to its server.
	 */
	public synchronized void returnHandler(ServerConnectionHandler handler)
	{
		if (handler != null && _handlers.contains(handler) && !_idle.contains(handler))
			_idle.add(handler);
	}

	/**
	 * Closes every connection of the pool.
	 */
	public void closeAll()
	{
		List<ServerConnectionHandler> handlers;
		synchronized (this)
		{
			handlers = new ArrayList<ServerConnectionHandler>(_handlers);
			_handlers.clear();
			_idle.clear();
		}
		for (ServerConnectionHandler handler : handlers)
			handler.close();
	}

	private final IOChannelRunner _runner;
	private final NetworkContext _context;
	private final ConnectionListener _connection_listener;
	private TransactionListener _transaction_listener;
	private SSLContext _ssl_context;
	private final List<ServerConnectionHandler> _handlers = new ArrayList<ServerConnectionHandler>();
	private final List<ServerConnectionHandler> _idle = new ArrayList<ServerConnectionHandler>();
}
