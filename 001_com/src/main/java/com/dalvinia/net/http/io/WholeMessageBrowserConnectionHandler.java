package com.dalvinia.net.http.io;

import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.io.IOChannelRunner;

import java.nio.channels.SocketChannel;

/**
 * A browser connection whose responses are sent to the browser whole, once the server's
 * response was received completely.
 */
public class WholeMessageBrowserConnectionHandler extends BrowserConnectionHandler
{
	public WholeMessageBrowserConnectionHandler(IOChannelRunner runner, SocketChannel channel, boolean secure)
	{
		super(runner, channel, secure);
	}

	/**
	 * Prepares a server's response for the browser.  A response whose body lasted until the
	 * server closed its connection is sent on a browser connection that stays open: the
	 * browser connection is closed after it, as the server's was.
	 *
	 * @return the response to send
	 */
	public HttpResponse filterResponseForProxy(HttpResponse response)
	{
		if (response.getHeaders() != null && response.getBody() != null
		    && response.getHeaders().findHeaderByID(HeaderID.CONTENT_LENGTH) < 0
		    && response.getHeaders().findHeaderByID(HeaderID.TRANSFER_ENCODING) < 0)
			finishResponseAndClose();
		return response;
	}
}
