package com.dalvinia.trainer.playback.fields;

/**
 * A text field found by parsing another text: it knows the region of that text it covers.
 */
public interface ParsedStringFieldData extends StringValueFieldData
{
	/**
	 * @return the offset, in characters, of the field in the text it was parsed from.
	 */
	int getSourceOffset();

	/**
	 * @return the length, in characters, of the region of the text it was parsed from.
	 */
	int getSourceLength();

	/**
	 * @param other another field.
	 * @return true if the other field holds the same text.
	 */
	boolean isContentEqual(FieldData other);
}
