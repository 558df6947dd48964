package com.dalvinia.trainer.playback.fields;

/**
 * A text field parsed into a name and a value.
 */
public interface NameValueStringFieldData<Value extends ParsedStringFieldData>
	extends ParsedStringFieldData, CompositeFieldData<ParsedStringFieldData>
{
	/**
	 * @return the name.
	 */
	ParsedStringFieldData getNameField();

	/**
	 * @return the value.
	 */
	Value getValueField();
}
