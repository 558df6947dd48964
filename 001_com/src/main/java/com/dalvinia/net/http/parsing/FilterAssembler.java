package com.dalvinia.net.http.parsing;

import com.aldelix.param.OutOfDataError;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.filter.FilterMap;
import com.dalvinia.net.http.filter.FilterTarget;

import java.nio.ByteBuffer;

/**
 * Writes a request with its filters applied: the bytes each filter targets in the start line,
 * the headers or the body are replaced by the bytes the filter resolves for the user.
 *
 * @deprecated requests are written from their data sources; filters are the older model
 */
@Deprecated
public class FilterAssembler
{
	public void setMessage(HttpRequest request, HttpTransaction txn)
	{
		_request = request;
		_txn = txn;
	}

	public void setFilterMap(FilterMap map)
	{
		_map = map;
	}

	/**
	 * @param state the user the filters resolve their values for
	 * @param context the network context of the connection (the filters need none of it)
	 */
	public void setContext(UserState state, NetworkContext context)
	{
		_state = state;
	}

	/**
	 * Makes the bytes of the filtered request, ready to be written.
	 */
	public void init() throws OutOfDataError
	{
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		byte[][] segments = new byte[][] {
			copy(_request.getRequestLine().peekBytes(), _request.getRequestLine().getLengthWithLineTerminators()),
			_request.getHeaders() == null ? new byte[0] : copy(_request.getHeaders().peekBytes(), _request.getHeaders().getLength()),
			_request.getBody() == null ? new byte[0] : copy(_request.getBody().peekBytes(), _request.getBody().getLength())
		};
		for (int segment = 0; segment < segments.length; segment++)
		{
			byte[] data = segments[segment];
			FilterTarget[] targets = _map == null ? null : _map.getFilterTargets(segment);
			int done = 0;
			if (targets != null)
			{
				for (FilterTarget target : targets)
				{
					out.write(data, done, target._offset - done);
					byte[] original = new byte[target._length];
					System.arraycopy(data, target._offset, original, 0, target._length);
					byte[] replacement = target._filter.resolveFilter(_request, _state, null, _map, _txn, original);
					if (replacement != null)
						out.write(replacement, 0, replacement.length);
					done = target._offset + target._length;
				}
			}
			out.write(data, done, data.length - done);
		}
		_output = ByteBuffer.wrap(out.toByteArray());
	}

	/**
	 * Writes as much of the filtered request as fits into the buffer.
	 */
	public void writeBytes(ByteBuffer buffer)
	{
		int count = Math.min(buffer.remaining(), _output.remaining());
		ByteBuffer slice = _output.duplicate();
		slice.limit(slice.position() + count);
		buffer.put(slice);
		_output.position(_output.position() + count);
	}

	/**
	 * @return true when the whole request was written
	 */
	public boolean isComplete()
	{
		return _output != null && !_output.hasRemaining();
	}

	private static byte[] copy(byte[] bytes, int length)
	{
		byte[] copy = new byte[length];
		System.arraycopy(bytes, 0, copy, 0, length);
		return copy;
	}

	private HttpRequest _request;
	private HttpTransaction _txn;
	private FilterMap _map;
	private UserState _state;
	private ByteBuffer _output;
}
