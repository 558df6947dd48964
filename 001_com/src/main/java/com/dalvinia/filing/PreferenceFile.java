package com.dalvinia.filing;

import com.aldelix.util.Debug;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;

/**
 * A file of a {@link PreferenceFolder}. It is always written to the user's
 * location (the destination); it is read from there, or, while the user has no
 * copy, from the bundled copy.
 */
public class PreferenceFile
{
	/**
	 * @param bundled the copy in the folder's other locations, or null if they hold none.
	 */
	PreferenceFile(File destination, File bundled)
	{
		_destination = destination;
		_bundled = bundled;
	}

	/**
	 * @return the file in the user's location that this preference is saved to. While the
	 * user has no copy, the bundled copy is copied there first, so that the file holds the
	 * preference and can be read and changed in place.
	 */
	public File getDestination()
	{
		if (_bundled != null && !_destination.exists())
		{
			try (OutputStream out = openDestination())
			{
				Files.copy(_bundled.toPath(), out);
			}
			catch (IOException e)
			{
				Debug.log.out("PreferenceFile.getDestination() - unable to copy " + _bundled, e);
			}
		}
		return _destination;
	}

	/**
	 * @return where the preference is read from, or null if no location holds it.
	 */
	public URL getSource()
	{
		File source = _destination.isFile() ? _destination : _bundled;
		if (source == null)
			return null;
		try
		{
			return source.toURI().toURL();
		}
		catch (MalformedURLException e)
		{
			throw new IllegalStateException("PreferenceFile.getSource() - " + source, e);
		}
	}

	/**
	 * @throws FileNotFoundException if no location holds the preference.
	 */
	public InputStream openSource() throws IOException
	{
		URL source = getSource();
		if (source == null)
			throw new FileNotFoundException(_destination.getPath());
		return source.openStream();
	}

	/**
	 * Opens the user's file for writing, creating its folder if needed.
	 */
	public OutputStream openDestination() throws IOException
	{
		File folder = _destination.getParentFile();
		if (folder != null && !folder.isDirectory() && !folder.mkdirs())
			throw new IOException("PreferenceFile.openDestination() - unable to create " + folder);
		return new FileOutputStream(_destination);
	}

	/**
	 * @return true if deleting the user's file leaves no preference behind (there
	 * is no bundled copy to take its place).
	 */
	public boolean isRemovable()
	{
		return _bundled == null;
	}

	/**
	 * Deletes the user's file.
	 *
	 * @return true if the user's file no longer exists.
	 */
	public boolean deleteDestination()
	{
		return !_destination.exists() || _destination.delete();
	}

	private final File _destination;
	private final File _bundled;
}
