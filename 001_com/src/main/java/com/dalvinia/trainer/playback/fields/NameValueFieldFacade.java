package com.dalvinia.trainer.playback.fields;

import java.util.Arrays;
import java.util.Collection;

/**
 * A field made of a name and a value, such as a header line.
 */
public class NameValueFieldFacade extends BaseBinaryFieldFacade implements CompositeFieldFacade
{
	//------------------------------------------------------------------------------------
	/**
	 * <p>
	 * CTOR - NameValueFieldFacade
	 * </p>
	 * 
	 * @param parent the facade of the enclosing field.
	 * @param relative_uid the identity of this facade among its parent's children.
	 * @param name the name shown for the field.
	 * @param field the bytes of the whole field.
	 * @param name_offset the offset of the name within the field.
	 * @param name_length the length of the name.
	 * @param value_offset the offset of the value within the field.
	 * @param value_length the length of the value.
	 */
	public NameValueFieldFacade(BaseBinaryFieldFacade parent, FieldFacadeRelativeUID relative_uid, String name,
			ParsedBinaryFieldData field, int name_offset, int name_length, int value_offset, int value_length)
	{
		super(parent, relative_uid, name, field);
		_name = new BaseBinaryFieldFacade(this, new FieldFacadeRelativeUID("name"), name, getRegion(name_offset, name_length));
		_value = new BaseBinaryFieldFacade(this, new FieldFacadeRelativeUID("value"), NAME_OF_VALUE, getRegion(value_offset, value_length));
	}

	//------------------------------------------------------------------------------------
	public BaseBinaryFieldFacade getName()
	{
		return _name;
	}

	//------------------------------------------------------------------------------------
	public BaseBinaryFieldFacade getValue()
	{
		return _value;
	}

	@Override
	public Collection<? extends FieldFacade> getChildren()
	{
		return Arrays.asList(_name, _value);
	}

	/**
	 * The display name of the value field of every pair.
	 */
	public static final String NAME_OF_VALUE = "Value";

	private final BaseBinaryFieldFacade _name;
	private final BaseBinaryFieldFacade _value;
}
