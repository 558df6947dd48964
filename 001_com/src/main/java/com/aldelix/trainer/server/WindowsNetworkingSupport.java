package com.aldelix.trainer.server;

import java.net.Socket;

/**
 * The Windows TCP settings the recorder reads through the natives of the Windows build, which
 * this build does not hold: the call throws UnsatisfiedLinkError, as the real class does when
 * its library is missing.
 */
public class WindowsNetworkingSupport
{
	/**
	 * @return the TCP receive window the peer of the socket announces
	 */
	public native int getRemoteTcpReceiveBufferSize(Socket socket);
}
