package com.dalvinia.util;

/**
 * Told when the properties of a {@link PropertyMap} change.
 */
public interface PropertyMapListener
{
	/**
	 * The named property was set to a different value, or removed.
	 */
	void propertyChanged(String name);

	/**
	 * Any number of properties changed at once, e.g. when the map was loaded
	 * from its file.
	 */
	void propertiesChanged();
}
