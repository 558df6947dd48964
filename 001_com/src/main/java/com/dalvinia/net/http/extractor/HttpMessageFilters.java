package com.dalvinia.net.http.extractor;

import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.StatusLine;
import com.dalvinia.util.ByteArrayBuffer;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * The {@link HttpMessageFilter}s: the parts of a response an extractor can search.
 */
public final class HttpMessageFilters
{
	private HttpMessageFilters()
	{
	}

	/** The content (body) of the message */
	public static final HttpMessageFilter CONTENT = Part.CONTENT;

	/** The header lines of the message */
	public static final HttpMessageFilter HEADERS = Part.HEADERS;

	/** The whole message */
	public static final HttpMessageFilter EVERYTHING = Part.EVERYTHING;

	/**
	 * Returns the filter of the given identifier: <code>CONTENT</code>, <code>HEADERS</code>,
	 * <code>START_LINE</code>, <code>NOT_CONTENT</code>, <code>EVERYTHING</code> (in any case)
	 * or <code>Header(NAME)</code> for the values of one header.
	 * @throws IllegalArgumentException if the identifier names no filter
	 */
	public static HttpMessageFilter findFilter(String id)
	{
		if (id == null) {
			throw new IllegalArgumentException("no message filter given");
		}
		String trimmed = id.trim();
		if (trimmed.regionMatches(true, 0, HEADER_PREFIX, 0, HEADER_PREFIX.length()) && trimmed.endsWith(")")) {
			String name = trimmed.substring(HEADER_PREFIX.length(), trimmed.length() - 1).trim();
			if (name.isEmpty()) {
				throw new IllegalArgumentException("no header named in message filter '" + id + "'");
			}
			return new HeaderFilter(name);
		}
		for (Part part : Part.values()) {
			if (part.name().equalsIgnoreCase(trimmed)) {
				return part;
			}
		}
		throw new IllegalArgumentException("unknown message filter '" + id + "'");
	}

	private static final String HEADER_PREFIX = "Header(";

	private static byte[] startLine(HttpResponse response)
	{
		StatusLine line = response.getStatusLine();
		if (line == null) {
			return null;
		}
		byte[] bytes = line.peekBytes();
		int length = line.getLengthWithLineTerminators();
		if (bytes.length == length) {
			return bytes;
		}
		byte[] copy = new byte[length];
		System.arraycopy(bytes, 0, copy, 0, length);
		return copy;
	}

	private static byte[] headers(HttpResponse response)
	{
		HeaderSet headers = response.getHeaders();
		if (headers == null) {
			return null;
		}
		byte[] bytes = headers.peekBytes();
		int length = headers.getLength();
		if (bytes.length == length) {
			return bytes;
		}
		byte[] copy = new byte[length];
		System.arraycopy(bytes, 0, copy, 0, length);
		return copy;
	}

	private static byte[] content(HttpResponse response)
	{
		ByteArrayBuffer content = response.getContent();
		if (content == null) {
			return null;
		}
		byte[] bytes = content.peekByteArray();
		int length = content.getDataLength();
		if (bytes.length == length) {
			return bytes;
		}
		byte[] copy = new byte[length];
		System.arraycopy(bytes, 0, copy, 0, length);
		return copy;
	}

	private static byte[] join(byte[]... parts)
	{
		int length = 0;
		for (byte[] part : parts) {
			if (part != null) {
				length += part.length;
			}
		}
		byte[] joined = new byte[length];
		int offset = 0;
		for (byte[] part : parts) {
			if (part != null) {
				System.arraycopy(part, 0, joined, offset, part.length);
				offset += part.length;
			}
		}
		return joined;
	}

	private static String decode(byte[] bytes, Charset charset)
	{
		if (bytes == null) {
			return null;
		}
		return new String(bytes, charset == null ? StandardCharsets.ISO_8859_1 : charset);
	}

	/**
	 * The fixed parts of a message.
	 */
	private enum Part implements HttpMessageFilter
	{
		CONTENT {
			@Override
			public byte[] capture(HttpResponse response)
			{
				return content(response);
			}
		},
		HEADERS {
			@Override
			public byte[] capture(HttpResponse response)
			{
				return headers(response);
			}
		},
		START_LINE {
			@Override
			public byte[] capture(HttpResponse response)
			{
				return startLine(response);
			}
		},
		NOT_CONTENT {
			@Override
			public byte[] capture(HttpResponse response)
			{
				return join(startLine(response), headers(response));
			}
		},
		EVERYTHING {
			@Override
			public byte[] capture(HttpResponse response)
			{
				return join(startLine(response), headers(response), content(response));
			}
		};

		@Override
		public String uniqueIdentifier()
		{
			return name();
		}

		@Override
		public String captureText(HttpResponse response)
		{
			Charset charset = (this == CONTENT || this == EVERYTHING) ? response.getContentTextCharset() : null;
			return decode(capture(response), charset);
		}

		@Override
		public boolean requiresContent()
		{
			return this == CONTENT || this == EVERYTHING;
		}

		@Override
		public String toString()
		{
			switch (this) {
				case CONTENT:     return "Response content";
				case HEADERS:     return "Response headers";
				case START_LINE:  return "Response status line";
				case NOT_CONTENT: return "Response status line and headers";
				default:          return "Entire response";
			}
		}
	}

	/**
	 * The values of every header of one name, one a line.
	 */
	private static final class HeaderFilter implements HttpMessageFilter
	{
		HeaderFilter(String name)
		{
			_name = name;
		}

		@Override
		public String uniqueIdentifier()
		{
			return HEADER_PREFIX + _name + ")";
		}

		@Override
		public byte[] capture(HttpResponse response)
		{
			HeaderSet headers = response.getHeaders();
			if (headers == null) {
				return null;
			}
			final byte[] content = headers.peekBytes();
			ByteArrayBuffer values = null;
			for (int index = 0; index < headers.getNumberHeaders(); index++) {
				if (!_name.equalsIgnoreCase(headers.getHeaderName(index))) {
					continue;
				}
				if (values == null) {
					values = new ByteArrayBuffer();
				}
				else {
					values.addBytes(LINE_END);
				}
				values.addBytes(content, headers.getHeaderValueStart(index), headers.getHeaderValueLength(index));
			}
			if (values == null) {
				return null;
			}
			byte[] bytes = new byte[values.getDataLength()];
			System.arraycopy(values.peekByteArray(), 0, bytes, 0, bytes.length);
			return bytes;
		}

		@Override
		public String captureText(HttpResponse response)
		{
			return decode(capture(response), null);
		}

		@Override
		public boolean requiresContent()
		{
			return false;
		}

		@Override
		public boolean equals(Object o)
		{
			return o instanceof HeaderFilter && ((HeaderFilter) o)._name.equalsIgnoreCase(_name);
		}

		@Override
		public int hashCode()
		{
			return _name.toLowerCase().hashCode();
		}

		@Override
		public String toString()
		{
			return "Response header " + _name;
		}

		private final String _name;

		private static final byte[] LINE_END = {'\r', '\n'};
		private static final long serialVersionUID = 1L;
	}
}
