package com.dalvinia.trainer.playback.fields;

import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementConflictHandler;
import com.dalvinia.trainer.playback.datasource2.PartitionableDataSource;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Locale;

/**
 * The body of a request. A URL-encoded form body is made of its form fields.
 */
public class BodyFacade extends BaseBinaryFieldFacade
{
	//------------------------------------------------------------------------------------
	/**
	 * <p>
	 * CTOR - BodyFacade
	 * </p>
	 * 
	 * @param request the facade of the request.
	 * @param body the recorded body.
	 * @param content_type the Content-Type header value of the request, or null.
	 */
	public BodyFacade(HttpRequestFieldFacade request, ByteBuffer body, String content_type)
	{
		super(request, new FieldFacadeRelativeUID("body"), "Body", new BaseBinaryValueFieldData(body));
		_request = request;
		_content_type = content_type == null ? "" : content_type.toLowerCase(Locale.ROOT);
	}

	@Override
	public Charset getCharset()
	{
		int index = _content_type.indexOf("charset=");
		if (index >= 0)
		{
			String name = _content_type.substring(index + 8).split("[;\\s]")[0].replace("\"", "");
			try
			{
				return Charset.forName(name);
			}
			catch (IllegalArgumentException ex)
			{
				// unknown charset: fall back to the HTTP default
			}
		}
		return StandardCharsets.ISO_8859_1;
	}

	@Override
	public Collection<? extends FieldFacade> getChildren()
	{
		if (_content_type.startsWith("application/x-www-form-urlencoded"))
			return NameValueBinaryFieldFacade.parseUrlEncoded(this);
		return super.getChildren();
	}

	@Override
	public DataSource getCurrentSource(boolean hide_parent_encoding)
	{
		return _request.getRequestSource().getBodySource();
	}

	/**
	 * Replaces the body of the request: a source with regions takes the place of
	 * the current one, any other source writes the whole body.
	 */
	@Override
	public void setSource(DataSource source, boolean override_parent_encoding,
			DataSourceReplacementConflictHandler replacementMode)
	{
		if (source instanceof PartitionableDataSource)
			_request.commitBody(source);
		else
			setSourceAt(0, getLength(), source, replacementMode);
	}

	@Override
	protected void setSourceAt(int offset, int length, DataSource source,
			DataSourceReplacementConflictHandler replacementMode)
	{
		_request.commitBody(lookupCurrentSource().replaceRegion(offset, length, source, replacementMode));
	}

	@Override
	protected BaseBinaryFieldFacade getHost()
	{
		return null;
	}

	private final HttpRequestFieldFacade _request;
	private final String _content_type;
}
