package com.dalvinia.util;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * A growable array of bytes, e.g. the content of an HTTP message or a header
 * being written. Bytes are added at the end; the array grows as needed.
 */
public class ByteArrayBuffer
{
	public ByteArrayBuffer()
	{
		_data = new byte[INITIAL_CAPACITY];
	}

	/**
	 * Wraps the given array (without copying it): its first <i>length</i> bytes
	 * are the data of this buffer.
	 */
	public ByteArrayBuffer(byte[] data, int length)
	{
		if (length < 0 || length > data.length)
			throw new IllegalArgumentException("ByteArrayBuffer - length " + length + " out of bounds for an array of " + data.length + " bytes");
		_data = data;
		_length = length;
	}

	public void addByte(byte b)
	{
		ensureCapacity(_length + 1);
		_data[_length++] = b;
	}

	public void addBytes(byte[] bytes)
	{
		addBytes(bytes, 0, bytes.length);
	}

	/**
	 * Adds <i>length</i> bytes of the array, starting at <i>start</i>.
	 */
	public void addBytes(byte[] bytes, int start, int length)
	{
		if (start < 0 || length < 0 || start + length > bytes.length)
			throw new IndexOutOfBoundsException("ByteArrayBuffer.addBytes() - [" + start + ", " + (start + length) + ") out of bounds for an array of " + bytes.length + " bytes");
		ensureCapacity(_length + length);
		System.arraycopy(bytes, start, _data, _length, length);
		_length += length;
	}

	/**
	 * Adds the remaining bytes of each buffer. The buffers' positions are left
	 * unchanged.
	 */
	public void readBytes(ByteBuffer[] buffers)
	{
		for (ByteBuffer buffer : buffers)
		{
			int count = buffer.remaining();
			ensureCapacity(_length + count);
			buffer.duplicate().get(_data, _length, count);
			_length += count;
		}
	}

	/**
	 * @return the array holding the data, not a copy: only its first
	 * {@link #getDataLength()} bytes are data.
	 */
	public byte[] peekByteArray()
	{
		return _data;
	}

	/**
	 * @return the number of bytes in this buffer.
	 */
	public int getDataLength()
	{
		return _length;
	}

	/**
	 * @return the data decoded with the platform's default character set.
	 */
	@Override
	public String toString()
	{
		return new String(_data, 0, _length, Charset.defaultCharset());
	}

	private void ensureCapacity(int capacity)
	{
		if (capacity > _data.length)
			_data = Arrays.copyOf(_data, Math.max(capacity, _data.length * 2));
	}

	private static final int INITIAL_CAPACITY = 256;

	private byte[] _data;
	private int _length;
}
