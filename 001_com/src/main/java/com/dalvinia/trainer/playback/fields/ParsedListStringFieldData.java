package com.dalvinia.trainer.playback.fields;

/**
 * A text field parsed into a list of items.
 */
public interface ParsedListStringFieldData extends ParsedStringFieldData, CompositeFieldData<ParsedStringFieldData>
{
}
