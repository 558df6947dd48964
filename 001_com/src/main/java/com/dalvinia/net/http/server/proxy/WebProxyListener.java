package com.dalvinia.net.http.server.proxy;

import com.dalvinia.net.http.HttpTransaction;

/**
 * Told of the transactions the recording proxy passes on to servers.
 */
public interface WebProxyListener
{
	/**
	 * A request of the browser is about to be sent to its server in this transaction.
	 */
	void beginTransaction(HttpTransaction txn);

	/**
	 * A new connection to the server was opened for the transaction, rather than one reused.
	 */
	void createdConnection(HttpTransaction txn);
}
