package com.dalvinia.trainer.playback.fields;

import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HeaderSetMap;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementConflictHandler;
import com.dalvinia.trainer.playback.datasource2.PartitionableDataSource;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The header lines of a request, each a {@link NameValueFieldFacade}.
 */
public class HeaderSetFacade extends BaseBinaryFieldFacade implements CompositeFieldFacade
{
	//------------------------------------------------------------------------------------
	/**
	 * <p>
	 * CTOR - HeaderSetFacade
	 * </p>
	 * 
	 * @param request the facade of the request.
	 * @param headers the recorded headers.
	 */
	public HeaderSetFacade(HttpRequestFieldFacade request, HeaderSet headers)
	{
		super(request, new FieldFacadeRelativeUID("headers"), "Headers",
				new BaseBinaryValueFieldData(ByteBuffer.wrap(headers.peekBytes(), 0, headers.getLength())));
		_request = request;
		_header_set = headers;
	}

	/**
	 * Returns the header lines with the given header name.
	 * 
	 * @param id the header.
	 * @return the header lines, in order.
	 */
	public List<NameValueFieldFacade> getHeadersById(HeaderID id)
	{
		List<NameValueFieldFacade> headers = getHeaders();
		List<NameValueFieldFacade> found = new ArrayList<NameValueFieldFacade>();
		for (int index = 0; index < headers.size(); index++)
		{
			if (id.equals(_header_set.getHeaderType(index))) found.add(headers.get(index));
		}
		return found;
	}

	@Override
	public Collection<? extends FieldFacade> getChildren()
	{
		return getHeaders();
	}

	private List<NameValueFieldFacade> getHeaders()
	{
		if (_headers == null)
		{
			HeaderSetMap map = _header_set.getMap();
			byte[] bytes = _header_set.peekBytes();
			_headers = new ArrayList<NameValueFieldFacade>(_header_set.getNumberHeaders());
			for (int index = 0; index < _header_set.getNumberHeaders(); index++)
			{
				int start = map.getHeaderStartIndex(index);
				int length = map.getHeaderLength(index);
				int colon = start;
				while (colon < start + length && bytes[colon] != ':')
				{
					colon++;
				}
				String name = new String(bytes, start, colon - start, getCharset()).trim();
				_headers.add(new NameValueFieldFacade(this, new FieldFacadeRelativeUID(String.valueOf(index)), name,
						getRegion(start, length), 0, colon - start,
						_header_set.getHeaderValueStart(index) - start, _header_set.getHeaderValueLength(index)));
			}
		}
		return _headers;
	}

	@Override
	public DataSource getCurrentSource(boolean hide_parent_encoding)
	{
		return _request.getRequestSource().getHeadersSource();
	}

	/**
	 * Replaces the headers of the request: a source with regions takes the place of
	 * the current one, any other source writes the whole header block.
	 */
	@Override
	public void setSource(DataSource source, boolean override_parent_encoding,
			DataSourceReplacementConflictHandler replacementMode)
	{
		if (source instanceof PartitionableDataSource)
			_request.commitHeaders(source);
		else
			setSourceAt(0, getLength(), source, replacementMode);
	}

	@Override
	protected void setSourceAt(int offset, int length, DataSource source,
			DataSourceReplacementConflictHandler replacementMode)
	{
		_request.commitHeaders(lookupCurrentSource().replaceRegion(offset, length, source, replacementMode));
	}

	@Override
	protected BaseBinaryFieldFacade getHost()
	{
		return null;
	}

	private final HttpRequestFieldFacade _request;
	private final HeaderSet _header_set;
	private List<NameValueFieldFacade> _headers;
}
