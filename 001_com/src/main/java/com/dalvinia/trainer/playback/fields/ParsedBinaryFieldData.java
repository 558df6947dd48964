package com.dalvinia.trainer.playback.fields;

/**
 * A binary field found by parsing another: it knows where it lies in the bytes
 * it was parsed from, and the named components it was parsed into.
 */
public interface ParsedBinaryFieldData extends BinaryValueFieldData, ParsedComponentFieldData<ParsedBinaryFieldData>
{
	/**
	 * @return the offset of this field in the bytes it was parsed from.
	 */
	int getSourceOffset();
}
