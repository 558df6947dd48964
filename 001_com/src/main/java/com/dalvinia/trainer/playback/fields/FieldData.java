package com.dalvinia.trainer.playback.fields;

/**
 * The content of a field of a message, as shown through a field facade.
 */
public interface FieldData
{
}
