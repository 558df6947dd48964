package com.dalvinia.net.http.io;

import com.aldelix.util.Error;

/**
 * Told when the connections of a {@link ChannelConnectionHandler} open and close.
 */
public interface ConnectionListener
{
	/**
	 * The handler started to open its connection.
	 */
	void connectionInitiated(ChannelConnectionHandler handler);

	/**
	 * The connection is open and transactions can be sent on it.
	 */
	void connectionOpened(ChannelConnectionHandler handler);

	/**
	 * The connection closed.
	 *
	 * @param error why it closed, or null when it closed normally
	 */
	void connectionClosed(ChannelConnectionHandler handler, Error error);
}
