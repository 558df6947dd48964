package com.dalvinia.net.http.io;

import com.dalvinia.net.io.BaseChannelHandler;
import com.dalvinia.net.io.BaseChannelHandlerOwner;
import com.dalvinia.net.io.BaseChannelHandlerSSL;
import com.dalvinia.net.io.IOChannelRunner;

import java.nio.channels.SocketChannel;

import javax.net.ssl.SSLContext;

/**
 * A browser connection to the SSL proxy, sent whole responses: after the CONNECT it talks
 * SSL with the browser, as the server the browser asked for.
 */
public class WholeMessageBrowserConnectionHandlerSSL extends WholeMessageBrowserConnectionHandler
{
	public WholeMessageBrowserConnectionHandlerSSL(IOChannelRunner runner, SocketChannel channel)
	{
		super(runner, channel, true);
	}

	@Override
	protected BaseChannelHandler createChannelHandler(IOChannelRunner runner, SocketChannel channel, BaseChannelHandlerOwner owner)
	{
		return new BaseChannelHandlerSSL(runner, channel, owner);
	}

	/**
	 * Talk SSL with the browser from now on, as the server side of the connection.
	 *
	 * @param context a context with the certificate for the host the browser asked for
	 */
	public void setSSLContext(SSLContext context)
	{
		((BaseChannelHandlerSSL)_channel_handler).setSSLContext(context, false);
	}
}
