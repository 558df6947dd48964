package com.dalvinia.net.http.extractor;

import com.dalvinia.net.http.HttpResponse;

import java.io.Serializable;

/**
 * Selects the part of a response an extractor searches: the content, the
 * headers, the start line, one header, or the whole message.
 *
 * @see HttpMessageFilters
 */
public interface HttpMessageFilter extends Serializable
{
	/**
	 * Returns the name that identifies this filter, as accepted by
	 * {@link HttpMessageFilters#findFilter(String)}.
	 */
	public String uniqueIdentifier();

	/**
	 * Returns the bytes of the selected part of the response.
	 * @return the bytes, or <code>null</code> if the response lacks the part
	 */
	public byte[] capture(HttpResponse response);

	/**
	 * Returns the selected part of the response as text, decoded with the
	 * character set of the response.
	 * @return the text, or <code>null</code> if the response lacks the part
	 */
	public String captureText(HttpResponse response);

	/**
	 * Returns whether the selected part includes the content of the message.
	 */
	public boolean requiresContent();
}
