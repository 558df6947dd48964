package com.dalvinia.trainer.playback;

import com.aldelix.net.ssl.GullibleX509TrustManager;
import com.dalvinia.net.io.IOChannelRunner;

import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/**
 * What the virtual users of one replay or load test share: the runner that drives their
 * connections and the SSL context of their secure connections, which trusts any server
 * certificate (the servers under test often have self-signed ones).
 */
public class ReplayContext
{
	/**
	 * @return the runner of the connections, started when first asked for
	 */
	public synchronized IOChannelRunner getChannelRunner()
	{
		if (_runner == null) {
			_runner = new IOChannelRunner();
			_runner.start();
		}
		return _runner;
	}

	/**
	 * @return the SSL context of the users' secure connections
	 * @throws GeneralSecurityException if the platform offers no TLS
	 */
	public synchronized SSLContext getClientSSLContext() throws GeneralSecurityException
	{
		if (_ssl_context == null) {
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, new TrustManager[] { new GullibleX509TrustManager() }, null);
			_ssl_context = context;
		}
		return _ssl_context;
	}

	/**
	 * Counts a user that plays in the context.
	 */
	public synchronized void addUser()
	{
		_users++;
	}

	/**
	 * Counts off a user that stopped; when the last one stopped, the runner is stopped (the
	 * connections it drives are closed) and made anew for the next user.
	 */
	public synchronized void removeUser()
	{
		if (--_users <= 0 && _runner != null) {
			_runner.dispose();
			_runner = null;
		}
	}

	private IOChannelRunner _runner;
	private SSLContext _ssl_context;
	private int _users;
}
