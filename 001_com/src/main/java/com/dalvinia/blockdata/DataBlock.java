package com.dalvinia.blockdata;

import java.io.Serializable;

/**
 * A block of bytes sent between an engine and its controller, gzipped or not, with the length
 * of what it was taken from.
 */
public class DataBlock implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * @param source_length the length of the source the bytes were taken from
	 */
	public DataBlock(byte[] bytes, boolean compressed, long source_length)
	{
		_bytes = bytes;
		_compressed = compressed;
		_source_length = source_length;
	}

	private final byte[] _bytes;
	private final boolean _compressed;
	private final long _source_length;
}
