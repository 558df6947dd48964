package com.dalvinia.net.http.filter;

import com.aldelix.param.OutOfDataError;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.MessageBody;
import com.dalvinia.net.http.UserState;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;

/**
 * Sets the Content-Length header to the length of the body as the body
 * filters write it.
 */
public class DynamicContentLengthFilter extends AbstractHeaderFilter
{
	public DynamicContentLengthFilter(int priority)
	{
		super(HeaderID.CONTENT_LENGTH, priority);
	}

	@Override
	public FilterTarget locate(HttpRequest request)
	{
		return locateValue(request);
	}

	@Override
	public byte[] resolveFilter(HttpRequest request, UserState state, DataSourceAssembler assembler, FilterMap map,
	                            HttpTransaction txn, byte[] original)
		throws OutOfDataError
	{
		MessageBody body = request.getBody();
		long length = body == null ? 0 : body.getLength();
		FilterTarget[] targets = map == null ? null : map.getFilterTargets(BODY);
		if (targets != null) {
			byte[] data = body == null ? null : body.peekBytes();
			for (FilterTarget target : targets) {
				byte[] recorded = new byte[target._length];
				if (data != null) {
					System.arraycopy(data, target._offset, recorded, 0, target._length);
				}
				length += target._filter.resolveFilter(request, state, assembler, map, txn, recorded).length - target._length;
			}
		}
		return Long.toString(length).getBytes();
	}

	@Override
	public CharSequence getDescription()
	{
		return "Set Content-Length to the length of the body sent";
	}

	private static final long serialVersionUID = 1L;
}
