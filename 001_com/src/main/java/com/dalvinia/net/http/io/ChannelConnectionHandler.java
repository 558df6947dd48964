package com.dalvinia.net.http.io;

import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.io.BaseChannelHandler;

/**
 * One HTTP connection, run over a non-blocking channel: it sends the requests of the
 * transactions given to it and reads their responses, and tells its listeners how it goes.
 */
public interface ChannelConnectionHandler
{
	/**
	 * Send the request of the transaction, opening the connection first if needed.
	 */
	void sendRequest(HttpTransaction txn);

	/**
	 * Close the connection.
	 */
	void close();

	/**
	 * @return the channel of the connection
	 */
	BaseChannelHandler getConnection();

	/**
	 * @return a short identification of this handler for the log
	 */
	String handlerID();

	void addConnectionListener(ConnectionListener listener);

	void removeConnectionListener(ConnectionListener listener);

	void addTransactionListener(TransactionListener listener);

	void removeTransactionListener(TransactionListener listener);
}
