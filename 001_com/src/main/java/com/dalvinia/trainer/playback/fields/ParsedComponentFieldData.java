package com.dalvinia.trainer.playback.fields;

import java.util.Map;

/**
 * A parsed field made of named components.
 */
public interface ParsedComponentFieldData<Component extends FieldData> extends FieldData
{
	/**
	 * @return the components by name, in the order they appear; empty for a field without components.
	 */
	Map<String, Component> getComponents();
}
