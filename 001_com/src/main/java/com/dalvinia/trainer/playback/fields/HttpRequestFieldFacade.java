package com.dalvinia.trainer.playback.fields;

import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.MessageBody;
import com.dalvinia.net.http.RequestLine;
import com.dalvinia.trainer.playback.datasource2.ConstantDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementConflictHandler;
import com.dalvinia.trainer.playback.datasource2.Http;
import com.dalvinia.trainer.playback.datasource2.PartitionableDataSource;
import com.dalvinia.trainer.playback.datasource2.RequestDataSource;
import com.dalvinia.trainer.playback.datasource2.TransformedDataSource;
import com.dalvinia.trainer.playback.datasource2.transforms.ByteLengthTransform;
import com.dalvinia.trainer.playback.datasource2.url.UrlDataSource;
import com.dalvinia.trainer.playback.fields.parsers.ParserRegistry;
import com.dalvinia.trainer.playback.fields.parsers.StringParser;
import com.dalvinia.util.ByteArrayBuffer;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * The root of the field facades of a transaction's request: its URL, its
 * headers and its body. Sources set on any of its fields become part of the
 * transaction's request data source.
 */
public class HttpRequestFieldFacade extends BaseFieldFacade implements CompositeFieldFacade
{
	//------------------------------------------------------------------------------------
	/**
	 * <p>
	 * CTOR - HttpRequestFieldFacade
	 * </p>
	 * 
	 * @param txn the transaction whose request is shown.
	 */
	public HttpRequestFieldFacade(HttpTransaction txn)
	{
		super(null, FieldFacadeRelativeUID.NULL, null);
		if (txn == null) throw new NullPointerException("txn");
		_txn = txn;
	}

	//------------------------------------------------------------------------------------
	/**
	 * @return the start line of the request, with its METHOD, URI and VERSION.
	 */
	public RequestLineFieldFacade getStartLine()
	{
		if (_start_line == null)
		{
			RequestLine line = _txn.getRequest().getRequestLine();
			byte[] bytes = new byte[line.getLengthWithLineTerminators()];
			System.arraycopy(line.peekBytes(), 0, bytes, 0, bytes.length);
			_start_line = new RequestLineFieldFacade(this, bytes);
		}
		return _start_line;
	}

	public HeaderSetFacade getHeaderSet()
	{
		if (_headers == null)
		{
			HeaderSet headers = _txn.getRequest().getHeaders();
			_headers = new HeaderSetFacade(this, headers);
		}
		return _headers;
	}

	/**
	 * @return the body of the request, or null if it has none.
	 */
	public BodyFacade getBody()
	{
		if (_body == null)
		{
			MessageBody body = _txn.getRequest().getBody();
			if (body == null || body.getLength() == 0) return null;
			_body = new BodyFacade(this, ByteBuffer.wrap(body.peekBytes(), 0, body.getLength()), getContentType());
		}
		return _body;
	}

	//------------------------------------------------------------------------------------
	public UrlFieldFacade getUrl()
	{
		if (_url == null)
		{
			_url = new UrlFieldFacade(this, _txn.getRequest().getFullURL(false).getBytes(StandardCharsets.ISO_8859_1));
		}
		return _url;
	}

	@Override
	public Collection<? extends FieldFacade> getChildren()
	{
		List<FieldFacade> children = new ArrayList<FieldFacade>(3);
		children.add(getUrl());
		children.add(getHeaderSet());
		if (getBody() != null) children.add(getBody());
		return children;
	}

	@Override
	public FieldData getField()
	{
		HttpRequest request = _txn.getRequest();
		RequestLine line = request.getRequestLine();
		HeaderSet headers = request.getHeaders();
		ByteArrayBuffer buffer = new ByteArrayBuffer();
		buffer.addBytes(line.peekBytes(), 0, line.getLengthWithLineTerminators());
		buffer.addBytes(headers.peekBytes(), 0, headers.getLength());
		MessageBody body = request.getBody();
		if (body != null) buffer.addBytes(body.peekBytes(), 0, body.getLength());
		return new BaseBinaryValueFieldData(ByteBuffer.wrap(buffer.peekByteArray(), 0, buffer.getDataLength()));
	}

	@Override
	public String getStringValue()
	{
		return StandardCharsets.ISO_8859_1.decode(((BinaryValueFieldData)getField()).getValue()).toString();
	}

	@Override
	public DataSource getCurrentSource(boolean hide_parent_encoding)
	{
		return _txn.getRequestDataSource();
	}

	@Override
	public DataSource getRecordedSource()
	{
		return _txn.generateRawRequestDataSource();
	}

	/**
	 * Replaces the data source of the whole request.
	 * 
	 * @param source a {@link RequestDataSource}.
	 */
	@Override
	public void setSource(DataSource source, boolean override_parent_encoding,
			DataSourceReplacementConflictHandler replacementMode)
	{
		if (!(source instanceof RequestDataSource))
			throw new IllegalArgumentException("the source of a request must be a RequestDataSource: " + source);
		_txn.setRequestDataSource((RequestDataSource)source);
	}

	@Override
	protected ParserRegistry getParserRegistry()
	{
		// no text parsers are configured for requests; binary parsing covers URL, headers and forms
		return new ParserRegistry(Collections.<StringParser>emptyList());
	}

	/**
	 * @return the current data source of the request.
	 */
	RequestDataSource getRequestSource()
	{
		return _txn.getRequestDataSource();
	}

	/**
	 * Replaces the start line part of the request's data source.
	 */
	void commitStartLine(DataSource<Http> line)
	{
		RequestDataSource current = getRequestSource();
		_txn.setRequestDataSource(new RequestDataSource(DataSourceInitializer.createCopyContext(current),
				current.getUrlSource(), line, current.getHeadersSource(), current.getBodySource()));
	}

	/**
	 * Replaces the header part of the request's data source.
	 */
	void commitHeaders(DataSource<Http> headers)
	{
		RequestDataSource current = getRequestSource();
		_txn.setRequestDataSource(new RequestDataSource(DataSourceInitializer.createCopyContext(current),
				current.getUrlSource(), current.getStartLineSource(), headers, current.getBodySource()));
	}

	/**
	 * Replaces the body everywhere the request's data source refers to it, so
	 * that its Content-Length follows the new body. A body still written as
	 * recorded has a recorded Content-Length, which from now on measures the body.
	 */
	void commitBody(DataSource<Http> body)
	{
		RequestDataSource current = getRequestSource();
		DataSource<Http> previous = current.getBodySource();
		RequestDataSource updated = (RequestDataSource)RequestDataSource.replaceReference(current, previous, body);
		HeaderSet headers = _txn.getRequest().getHeaders();
		int length_header = headers.findHeaderByID(HeaderID.CONTENT_LENGTH);
		if (previous instanceof ConstantDataSource && length_header >= 0
				&& updated.getHeadersSource() instanceof PartitionableDataSource)
		{
			DataSource<Http> length = new TransformedDataSource<Http>(DataSourceInitializer.createAutomaticContext(), body,
					ByteLengthTransform.INSTANCE);
			DataSource<Http> header_source = ((PartitionableDataSource<Http>)updated.getHeadersSource()).replaceRegion(
					headers.getHeaderValueStart(length_header), headers.getHeaderValueLength(length_header), length,
					DataSourceReplacementConflictHandler.REPLACE_ALL);
			updated = new RequestDataSource(DataSourceInitializer.createCopyContext(updated), updated.getUrlSource(),
					updated.getStartLineSource(), header_source, updated.getBodySource());
		}
		_txn.setRequestDataSource(updated);
	}

	/**
	 * Replaces the URL everywhere the request's data source refers to it.
	 */
	void commitUrl(UrlDataSource url)
	{
		RequestDataSource current = getRequestSource();
		_txn.setRequestDataSource((RequestDataSource)RequestDataSource.replaceReference(current, current.getUrlSource(), url));
	}

	private String getContentType()
	{
		HeaderSet headers = _txn.getRequest().getHeaders();
		int index = headers.findHeaderByID(HeaderID.CONTENT_TYPE);
		if (index < 0) return null;
		return new String(headers.peekBytes(), headers.getHeaderValueStart(index), headers.getHeaderValueLength(index),
				StandardCharsets.ISO_8859_1);
	}

	private final HttpTransaction _txn;
	private HeaderSetFacade _headers;
	private BodyFacade _body;
	private UrlFieldFacade _url;
	private RequestLineFieldFacade _start_line;
}
