package com.dalvinia.trainer.playback.fields;

/**
 * A field facade whose field is parsed into child fields.
 */
public interface CompositeFieldFacade extends FieldFacade
{
}
