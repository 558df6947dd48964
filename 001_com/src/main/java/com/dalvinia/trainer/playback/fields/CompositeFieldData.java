package com.dalvinia.trainer.playback.fields;

import java.util.Collection;

/**
 * A parsed field made of child fields.
 */
public interface CompositeFieldData<Child extends FieldData> extends FieldData
{
	/**
	 * @return the child fields, in the order they appear.
	 */
	Collection<? extends Child> getChildren();
}
