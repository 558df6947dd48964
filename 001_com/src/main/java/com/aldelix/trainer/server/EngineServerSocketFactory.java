package com.aldelix.trainer.server;

import com.aldelix.util.Debug;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.UnknownHostException;
import java.rmi.server.RMIServerSocketFactory;
import java.util.HashMap;
import java.util.Map;

/**
 * Makes the server sockets a load engine is exported on over RMI, bound to one address of
 * this machine. One factory is kept per address ({@link #registerInstance(String)}), so the
 * engines exported on an address share its port.
 */
public class EngineServerSocketFactory implements RMIServerSocketFactory
{
	private EngineServerSocketFactory(InetAddress address)
	{
		_address = address;
	}

	/**
	 * @param address the address (name or IP) of this machine to listen on; null or one not
	 *            known for this machine only (the loopback address)
	 * @return the factory of the address
	 */
	public static synchronized EngineServerSocketFactory registerInstance(String address)
	{
		InetAddress bound = InetAddress.getLoopbackAddress();
		if (address != null)
		{
			try
			{
				bound = InetAddress.getByName(address);
			}
			catch (UnknownHostException e)
			{
				Debug.log.out("EngineServerSocketFactory.registerInstance() - unknown address " + address + ", listening on " + bound, e);
			}
		}
		EngineServerSocketFactory factory = INSTANCES.get(bound);
		if (factory == null)
		{
			factory = new EngineServerSocketFactory(bound);
			INSTANCES.put(bound, factory);
		}
		return factory;
	}

	public ServerSocket createServerSocket(int port) throws IOException
	{
		ServerSocket socket = new ServerSocket();
		int[] preferences = _preferences;
		if (preferences != null)
			socket.setPerformancePreferences(preferences[0], preferences[1], preferences[2]);
		socket.setReuseAddress(true);
		socket.bind(new InetSocketAddress(_address, port));
		return socket;
	}

	/**
	 * @param preferences the connection time, latency and bandwidth preferences
	 * @see ServerSocket#setPerformancePreferences(int, int, int)
	 */
	public void setPerformancePreferences(int[] preferences)
	{
		_preferences = preferences.clone();
	}

	private final InetAddress _address;
	private volatile int[] _preferences;

	private static final Map<InetAddress, EngineServerSocketFactory> INSTANCES = new HashMap<InetAddress, EngineServerSocketFactory>();
}
