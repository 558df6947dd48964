package com.dalvinia.net.http.io;

import com.aldelix.util.Error;
import com.dalvinia.net.http.HttpTransaction;

/**
 * Told of the progress of each transaction on a {@link ChannelConnectionHandler}.
 */
public interface TransactionListener
{
	/** The first bytes of the request are being sent. */
	void requestStarted(HttpTransaction txn, ChannelConnectionHandler handler);

	/** The whole request was sent. */
	void requestCompleted(HttpTransaction txn, ChannelConnectionHandler handler);

	/** The first bytes of the response arrived. */
	void responseStarted(HttpTransaction txn, ChannelConnectionHandler handler);

	/** The whole response arrived; the transaction is complete. */
	void responseCompleted(HttpTransaction txn, ChannelConnectionHandler handler);

	/**
	 * The response was intercepted (e.g. an authentication challenge, or the answer to
	 * a proxy CONNECT) and the transaction is sent again.
	 */
	void transactionRestartedForCAN(HttpTransaction txn, ChannelConnectionHandler handler);

	/** The transaction failed with the error. */
	void transactionFailure(HttpTransaction txn, ChannelConnectionHandler handler, Error error);
}
