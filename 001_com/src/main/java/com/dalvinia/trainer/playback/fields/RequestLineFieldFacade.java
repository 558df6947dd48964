package com.dalvinia.trainer.playback.fields;

import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementConflictHandler;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementException;
import com.dalvinia.trainer.playback.datasource2.Http;
import com.dalvinia.trainer.playback.datasource2.PartitionableDataSource;

import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The start line of a request, with the components METHOD, URI and VERSION. Sources can be
 * set on its regions, such as the URI written as an absolute URL (through a proxy) or as a path.
 */
public class RequestLineFieldFacade extends ComponentBinaryFieldFacade
{
	/**
	 * @param request the facade of the request
	 * @param line the recorded start line, with its line terminator
	 */
	public RequestLineFieldFacade(HttpRequestFieldFacade request, byte[] line)
	{
		super(request, new FieldFacadeRelativeUID("startline"), "Start Line", parse(line));
		_request = request;
	}

	private static ParsedBinaryFieldData parse(byte[] line)
	{
		ByteBuffer value = ByteBuffer.wrap(line);
		Map<String, ParsedBinaryFieldData> components = new LinkedHashMap<String, ParsedBinaryFieldData>();
		int method_end = indexOf(line, 0, (byte)' ');
		int uri_end = method_end < 0 ? -1 : indexOf(line, method_end + 1, (byte)' ');
		int end = line.length;
		while (end > 0 && (line[end - 1] == '\r' || line[end - 1] == '\n'))
			end--;
		if (method_end > 0 && uri_end > method_end)
		{
			components.put("METHOD", region(value, 0, method_end));
			components.put("URI", region(value, method_end + 1, uri_end - method_end - 1));
			components.put("VERSION", region(value, uri_end + 1, end - uri_end - 1));
		}
		return new BaseParsedFieldData(value, 0, components);
	}

	private static int indexOf(byte[] data, int from, byte b)
	{
		for (int idx = from; idx < data.length; idx++)
		{
			if (data[idx] == b) return idx;
		}
		return -1;
	}

	private static ParsedBinaryFieldData region(ByteBuffer line, int offset, int length)
	{
		ByteBuffer value = line.duplicate();
		value.limit(offset + length).position(offset);
		return new BaseParsedFieldData(value, offset);
	}

	@Override
	public DataSource getCurrentSource(boolean hide_parent_encoding)
	{
		return _request.getRequestSource().getStartLineSource();
	}

	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected void setSourceAt(int offset, int length, DataSource source,
			DataSourceReplacementConflictHandler replacementMode)
	{
		DataSource<Http> line = _request.getRequestSource().getStartLineSource();
		if (offset == 0 && length == getLength())
		{
			_request.commitStartLine(source);
			return;
		}
		if (!(line instanceof PartitionableDataSource))
			throw new DataSourceReplacementException("the start line is written by " + line + ", which has no regions");
		_request.commitStartLine(((PartitionableDataSource<Http>)line).replaceRegion(offset, length, source, replacementMode));
	}

	@Override
	protected BaseBinaryFieldFacade getHost()
	{
		return null;
	}

	private final HttpRequestFieldFacade _request;
}
