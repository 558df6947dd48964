package com.dalvinia.net.http.parsing;

import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.util.ByteArrayBuffer;

import java.nio.ByteBuffer;

/**
 * Writes a request exactly as it is held: its start line, headers and body, with no user state
 * or data sources behind it.  The recording proxy sends the browser's requests this way.
 */
public class SimpleAssembler implements HttpAssembler<HttpRequest>
{
	@Override
	public void setMessage(HttpRequest message, HttpTransaction txn)
	{
		_message = message;
		_txn = txn;
		_output = ByteBuffer.wrap(getBytes(message));
	}

	/**
	 * @return the bytes of the whole message, as transmitted
	 */
	public static byte[] getBytes(HttpRequest message)
	{
		ByteArrayBuffer buffer = new ByteArrayBuffer();
		buffer.addBytes(message.getRequestLine().peekBytes(), 0, message.getRequestLine().getLengthWithLineTerminators());
		if (message.getHeaders() != null)
			buffer.addBytes(message.getHeaders().peekBytes(), 0, message.getHeaders().getLength());
		if (message.getBody() != null)
			buffer.addBytes(message.getBody().peekBytes(), 0, message.getBody().getLength());
		byte[] bytes = new byte[buffer.getDataLength()];
		System.arraycopy(buffer.peekByteArray(), 0, bytes, 0, bytes.length);
		return bytes;
	}

	@Override
	public HttpTransaction getTransaction()
	{
		return _txn;
	}

	@Override
	public boolean hasOutputPending()
	{
		return _output != null && _output.hasRemaining();
	}

	@Override
	public void fillOutputBuffer(ByteBuffer output)
	{
		if (_output == null)
			return;
		int count = Math.min(output.remaining(), _output.remaining());
		ByteBuffer slice = _output.duplicate();
		slice.limit(slice.position() + count);
		output.put(slice);
		_output.position(_output.position() + count);
	}

	@Override
	public int countHeldMessages()
	{
		return _message == null ? 0 : 1;
	}

	@Override
	public HttpRequest captureWrittenMessage(int index)
	{
		if (index != 0 || _message == null)
			return null;
		Http1xRequestParser parser = new Http1xRequestParser();
		try
		{
			parser.parseData(ByteBuffer.wrap(getBytes(_message)));
			return parser.getRequestCopy();
		}
		catch (ParsingException e)
		{
			return null;
		}
	}

	@Override
	public int captureIndexOfBaseMessage()
	{
		return 0;
	}

	private HttpRequest _message;
	private HttpTransaction _txn;
	private ByteBuffer _output;
}
