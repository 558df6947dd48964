package com.dalvinia.trainer.playback.fields;

/**
 * A field whose content is text.
 */
public interface StringValueFieldData extends FieldData
{
	/**
	 * @return the text of the field.
	 */
	String getValue();
}
