package com.aldelix.trainer.server;

import com.dalvinia.util.Duration;

import java.io.IOException;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.rmi.server.RMIClientSocketFactory;

/**
 * Makes the sockets a controller calls a load engine over RMI with: the engine's stub carries
 * it to the controller. Its sockets time out when the engine does not answer a call within the
 * socket time-out, so a lost engine does not hang the controller.
 */
public class EngineClientSocketFactory implements RMIClientSocketFactory, Serializable
{
	private static final long serialVersionUID = 1L;

	public Socket createSocket(String host, int port) throws IOException
	{
		Socket socket = new Socket();
		if (_preferences != null)
			socket.setPerformancePreferences(_preferences[0], _preferences[1], _preferences[2]);
		socket.setTcpNoDelay(true);
		socket.setSoTimeout(_timeout_ms);
		socket.connect(new InetSocketAddress(host, port), _timeout_ms);
		return socket;
	}

	/**
	 * @see Socket#setPerformancePreferences(int, int, int)
	 */
	public void setPerformancePreferences(int connection_time, int latency, int bandwidth)
	{
		_preferences = new int[] { connection_time, latency, bandwidth };
	}

	/**
	 * @param timeout how long a call waits for the engine's answer; applies to the sockets made from now on
	 */
	public void setSocketTimeout(Duration timeout)
	{
		setSocketTimeoutMs((int) Math.min(Integer.MAX_VALUE, timeout.toMilliSeconds()));
	}

	public void setSocketTimeoutMs(int timeout_ms)
	{
		_timeout_ms = timeout_ms;
	}

	/** RMI shares the connections of equal factories. */
	@Override
	public boolean equals(Object other)
	{
		return other != null && other.getClass() == getClass();
	}

	@Override
	public int hashCode()
	{
		return getClass().hashCode();
	}

	private int[] _preferences;
	private volatile int _timeout_ms;
}
