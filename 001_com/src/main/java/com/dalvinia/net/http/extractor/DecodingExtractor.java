package com.dalvinia.net.http.extractor;

import com.dalvinia.net.encoding.IVariableDecoder;

/**
 * An extractor that decodes the value it finds (URL, HTML entities,
 * JavaScript escapes, ...) before storing it.
 */
public abstract class DecodingExtractor extends EditableHttpExtractor
{
	protected DecodingExtractor(IVariableDecoder decoder, HttpMessageFilter filter)
	{
		super(filter);
		_decoder = decoder == null ? IVariableDecoder.NULL_DECODER : decoder;
	}

	/**
	 * Returns the decoder applied to the values found.
	 */
	public IVariableDecoder getDecoder()
	{
		return _decoder;
	}

	/**
	 * Returns the decoded value of a region of the searched bytes.
	 */
	protected byte[] decode(byte[] source, int start, int length)
	{
		return _decoder.capture(source, start, length);
	}

	/**
	 * @serial
	 */
	private final IVariableDecoder _decoder;

	private static final long serialVersionUID = 1L;
}
