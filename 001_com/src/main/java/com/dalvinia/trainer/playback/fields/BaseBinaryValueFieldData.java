package com.dalvinia.trainer.playback.fields;

import java.nio.ByteBuffer;

/**
 * A field holding bytes.
 */
public class BaseBinaryValueFieldData implements BinaryValueFieldData
{
	//------------------------------------------------------------------------------------
	/**
	 * <p>
	 * CTOR - BaseBinaryValueFieldData
	 * </p>
	 * 
	 * @param value the bytes from its position to its limit; the buffer is not changed.
	 */
	public BaseBinaryValueFieldData(ByteBuffer value)
	{
		_value = value.slice().asReadOnlyBuffer();
	}

	@Override
	public ByteBuffer getValue()
	{
		return _value.duplicate();
	}

	@Override
	public ByteBuffer getSliceOfValue()
	{
		return _value.duplicate();
	}

	private final ByteBuffer _value;
}
