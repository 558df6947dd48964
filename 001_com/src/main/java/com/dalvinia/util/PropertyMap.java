package com.dalvinia.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Named string properties that can be saved to, and loaded from, a file in
 * the format of {@link Properties}. Listeners are told of every change.
 */
public class PropertyMap
{
	public String getString(String name)
	{
		return _properties.getProperty(name);
	}

	/**
	 * @return the value of the property, or <i>default_value</i> if it is not set.
	 */
	public String getString(String name, String default_value)
	{
		return _properties.getProperty(name, default_value);
	}

	/**
	 * Sets the property; a null value removes it.
	 */
	public void setString(String name, String value)
	{
		Object previous = value == null ? _properties.remove(name) : _properties.setProperty(name, value);
		if (!Objects.equals(previous, value))
			firePropertyChanged(name);
	}

	/**
	 * Copies all the properties of the other map into this one.
	 */
	public void importProperties(PropertyMap other)
	{
		_properties.putAll(other._properties);
		firePropertiesChanged();
	}

	/**
	 * Replaces the properties with those of the file, which becomes the file
	 * this map is saved to.
	 */
	public void load(File file) throws IOException
	{
		Properties loaded = new Properties();
		try (InputStream in = new FileInputStream(file))
		{
			loaded.load(in);
		}
		synchronized (_properties)
		{
			_properties.clear();
			_properties.putAll(loaded);
		}
		_source_file = file;
		firePropertiesChanged();
	}

	/**
	 * Writes the properties to the source file.
	 */
	public void save() throws IOException
	{
		File file = getSourceFile();
		if (file == null)
			throw new IOException("PropertyMap.save() - no file to save the properties to");
		try (OutputStream out = new FileOutputStream(file))
		{
			_properties.store(out, null);
		}
	}

	/**
	 * @return the file the properties are saved to, or null if none is set.
	 */
	public File getSourceFile() throws IOException
	{
		return _source_file;
	}

	public void setSourceFile(File file)
	{
		_source_file = file;
	}

	/**
	 * Deletes the source file, if there is one.
	 * @return false if the file exists and could not be deleted.
	 */
	public boolean deleteFile()
	{
		return _source_file == null || !_source_file.exists() || _source_file.delete();
	}

	public void addPropertyMapListener(PropertyMapListener listener)
	{
		_listeners.add(listener);
	}

	public void removePropertyMapListener(PropertyMapListener listener)
	{
		_listeners.remove(listener);
	}

	private void firePropertyChanged(String name)
	{
		for (PropertyMapListener listener : _listeners)
			listener.propertyChanged(name);
	}

	private void firePropertiesChanged()
	{
		for (PropertyMapListener listener : _listeners)
			listener.propertiesChanged();
	}

	private final Properties _properties = new Properties();
	private final List<PropertyMapListener> _listeners = new CopyOnWriteArrayList<>();
	private File _source_file;
}
