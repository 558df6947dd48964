package com.dalvinia.net.http.io;

import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.io.IOChannelRunner;

import java.nio.channels.SocketChannel;

/**
 * A browser connection whose responses are passed on to the browser as the server sends
 * them.  A response the proxy makes itself (an intercepted request, an error page) is
 * inserted in place of the server's.
 */
public class StreamingBrowserConnectionHandler extends BrowserConnectionHandler
{
	public StreamingBrowserConnectionHandler(IOChannelRunner runner, SocketChannel channel, boolean secure)
	{
		super(runner, channel, secure);
	}

	/**
	 * Sends a response the proxy made to the browser, in place of a server's.
	 */
	public void insertResponse(HttpTransaction txn)
	{
		sendResponse(txn);
	}
}
