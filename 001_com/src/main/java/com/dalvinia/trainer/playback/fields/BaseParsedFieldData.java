package com.dalvinia.trainer.playback.fields;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Map;

/**
 * A binary field parsed out of other bytes.
 */
public class BaseParsedFieldData extends BaseBinaryValueFieldData implements ParsedBinaryFieldData
{
	//------------------------------------------------------------------------------------
	/**
	 * <p>
	 * CTOR - BaseParsedFieldData
	 * </p>
	 * 
	 * @param value the bytes of the field, from position to limit.
	 * @param offset the offset of the field in the bytes it was parsed from.
	 */
	public BaseParsedFieldData(ByteBuffer value, int offset)
	{
		this(value, offset, Collections.<String, ParsedBinaryFieldData>emptyMap());
	}

	/**
	 * <p>
	 * CTOR - BaseParsedFieldData
	 * </p>
	 * 
	 * @param value the bytes of the field, from position to limit.
	 * @param offset the offset of the field in the bytes it was parsed from.
	 * @param components the named components of the field, with offsets relative to this field.
	 */
	public BaseParsedFieldData(ByteBuffer value, int offset, Map<String, ParsedBinaryFieldData> components)
	{
		super(value);
		_offset = offset;
		_components = Collections.unmodifiableMap(components);
	}

	@Override
	public int getSourceOffset()
	{
		return _offset;
	}

	@Override
	public Map<String, ParsedBinaryFieldData> getComponents()
	{
		return _components;
	}

	private final int _offset;
	private final Map<String, ParsedBinaryFieldData> _components;
}
