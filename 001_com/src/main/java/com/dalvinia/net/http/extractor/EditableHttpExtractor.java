package com.dalvinia.net.http.extractor;

import com.dalvinia.net.http.HttpResponse;

/**
 * An extractor the user configures, which searches the part of the response
 * its {@link HttpMessageFilter} selects.
 */
public abstract class EditableHttpExtractor extends HttpExtractor
{
	protected EditableHttpExtractor(HttpMessageFilter filter)
	{
		_filter = filter == null ? HttpMessageFilters.CONTENT : filter;
	}

	/**
	 * Returns the filter that selects the part of the response to search.
	 */
	public HttpMessageFilter getHttpMessageFilter()
	{
		return _filter;
	}

	/**
	 * The extractor needs the content only when its filter selects it.
	 */
	@Override
	public boolean requiresContent()
	{
		return _filter.requiresContent();
	}

	/**
	 * Returns the bytes of the searched part of the response.
	 * @throws ExtractorSourceNotFoundException if the response lacks that part
	 */
	protected byte[] captureSource(HttpResponse response)
		throws ExtractorSourceNotFoundException
	{
		byte[] source = _filter.capture(response);
		if (source == null) {
			throw new ExtractorSourceNotFoundException("the response has no " + _filter);
		}
		return source;
	}

	/**
	 * @serial
	 */
	private final HttpMessageFilter _filter;

	private static final long serialVersionUID = 1L;
}
