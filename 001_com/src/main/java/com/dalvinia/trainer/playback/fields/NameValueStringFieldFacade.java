package com.dalvinia.trainer.playback.fields;

import java.util.Arrays;
import java.util.Collection;

/**
 * A text field parsed into a name and a value.
 */
public class NameValueStringFieldFacade extends StringFieldFacade implements CompositeFieldFacade
{
	public NameValueStringFieldFacade(StringFieldFacade parent, FieldFacadeRelativeUID relative_uid, String name,
			NameValueStringFieldData<?> field)
	{
		super(parent, relative_uid, name, field);
		_name = wrapChild(new FieldFacadeRelativeUID("name"), name, field.getNameField());
		_value = wrapChild(new FieldFacadeRelativeUID("value"), name, field.getValueField());
	}

	@Override
	public Collection<? extends FieldFacade> getChildren()
	{
		return Arrays.asList(_name, _value);
	}

	private final StringFieldFacade _name;
	private final StringFieldFacade _value;
}
