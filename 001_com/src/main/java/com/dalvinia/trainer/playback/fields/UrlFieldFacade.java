package com.dalvinia.trainer.playback.fields;

import com.dalvinia.net.http.parsing.ParsingException;
import com.dalvinia.trainer.playback.datasource2.AbstractDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementConflictHandler;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementException;
import com.dalvinia.trainer.playback.datasource2.PartitionableDataSource;
import com.dalvinia.trainer.playback.datasource2.url.UrlDataSource;
import com.dalvinia.trainer.playback.fields.parsers.HttpUrlFieldParser;
import com.dalvinia.trainer.playback.fields.parsers.Parser;

import java.nio.ByteBuffer;
import java.util.Map;

/**
 * The absolute URL of a request, with the components PROTOCOL, HOST and
 * PATHQUERY (made of PATH and QUERY). Sources can be set on the host as a
 * whole and on any region of the path and query.
 */
public class UrlFieldFacade extends ComponentBinaryFieldFacade
{
	//------------------------------------------------------------------------------------
	/**
	 * <p>
	 * CTOR - UrlFieldFacade
	 * </p>
	 * 
	 * @param request the facade of the request.
	 * @param url the recorded absolute URL.
	 */
	public UrlFieldFacade(HttpRequestFieldFacade request, byte[] url)
	{
		super(request, new FieldFacadeRelativeUID("url"), "URL", parse(url));
		_request = request;
		Map<String, ParsedBinaryFieldData> components = ((ParsedBinaryFieldData)getField()).getComponents();
		_host = components.get("HOST");
		_path_start = components.get("PATHQUERY").getSourceOffset();
	}

	private static ParsedBinaryFieldData parse(byte[] url)
	{
		try
		{
			return HttpUrlFieldParser.INSTANCE.parse(new BaseBinaryValueFieldData(ByteBuffer.wrap(url)));
		}
		catch (ParsingException ex)
		{
			throw new IllegalArgumentException("invalid request URL: " + new String(url), ex);
		}
	}

	@Override
	protected Parser getComponentParser()
	{
		return HttpUrlFieldParser.INSTANCE;
	}

	@Override
	public DataSource getCurrentSource(boolean hide_parent_encoding)
	{
		return _request.getRequestSource().getUrlSource();
	}

	@Override
	protected DataSource getCurrentSourceAt(int offset, int length)
	{
		UrlDataSource url = _request.getRequestSource().getUrlSource();
		if (offset == 0 && length == getLength()) return url;
		if (isHost(offset, length)) return url.getHostAddressSource();
		return getPathSource(url, offset).getSourceAt(offset - _path_start, length);
	}

	@Override
	protected void setSourceAt(int offset, int length, DataSource source,
			DataSourceReplacementConflictHandler replacementMode)
	{
		UrlDataSource url = _request.getRequestSource().getUrlSource();
		DataSource replaced;
		DataSource replacement;
		if (isHost(offset, length))
		{
			replaced = url.getHostAddressSource();
			replacement = source;
		}
		else
		{
			PartitionableDataSource path = getPathSource(url, offset);
			replaced = path;
			replacement = path.replaceRegion(offset - _path_start, length, source, replacementMode);
		}
		_request.commitUrl((UrlDataSource)AbstractDataSource.replaceReference(url, replaced, replacement));
	}

	private boolean isHost(int offset, int length)
	{
		return _host != null && offset == _host.getSourceOffset() && length == _host.getValue().remaining();
	}

	private PartitionableDataSource getPathSource(UrlDataSource url, int offset)
	{
		if (offset < _path_start)
			throw new DataSourceReplacementException("only the host or regions of the path and query of a URL have sources");
		DataSource path = url.getPathSource();
		if (!(path instanceof PartitionableDataSource))
			throw new DataSourceReplacementException("the path of the URL is written by " + path + ", which has no regions");
		return (PartitionableDataSource)path;
	}

	@Override
	protected BaseBinaryFieldFacade getHost()
	{
		return null;
	}

	private final HttpRequestFieldFacade _request;
	private final ParsedBinaryFieldData _host;
	private final int _path_start;
}
