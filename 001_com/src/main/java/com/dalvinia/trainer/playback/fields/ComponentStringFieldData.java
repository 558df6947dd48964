package com.dalvinia.trainer.playback.fields;

/**
 * A text field parsed into named components.
 */
public interface ComponentStringFieldData
	extends ParsedStringFieldData, ParsedComponentFieldData<ParsedStringFieldData>, CompositeFieldData<ParsedStringFieldData>
{
}
