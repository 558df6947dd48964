package com.dalvinia.filing;

import com.aldelix.trainer.model.SystemProperties;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

/**
 * A folder of preference files that the user may change, over folders of
 * bundled defaults. The first location is the user's: files are saved there,
 * and a file there overrides the files of the same name in the other locations.
 */
public class PreferenceFolder
{
	/**
	 * The folder of the given name in the preferences folder, over the folder of
	 * the same name in the bundled configuration.
	 */
	public PreferenceFolder(String name)
	{
		this(new File(SystemProperties.getPreferencesFileLocation(), name), bundledFolder(name));
	}

	/**
	 * @param bundled the folder of bundled defaults, or null if there is none.
	 */
	public PreferenceFolder(File user_folder, File bundled)
	{
		this(bundled == null ? new File[] { user_folder } : new File[] { user_folder, bundled });
	}

	/**
	 * @param locations the user's folder, then the folders of defaults, most specific first.
	 */
	public PreferenceFolder(File[] locations)
	{
		if (locations.length == 0)
			throw new IllegalArgumentException("PreferenceFolder needs the user's folder");
		_locations = locations.clone();
	}

	/**
	 * @return the given folder over the bundled configuration's folder of the given name.
	 */
	public static PreferenceFolder forUserFolderAndBundledName(File user_folder, String bundled_name)
	{
		return new PreferenceFolder(user_folder, bundledFolder(bundled_name));
	}

	public PreferenceFile getPreferenceFile(String name)
	{
		return new PreferenceFile(new File(_locations[0], name), findBundled(name));
	}

	/**
	 * Creates a new, empty file in the user's folder, named after the hint and
	 * unlike any file in the folder's locations.
	 */
	public PreferenceFile createUniqueFile(String name_hint, String extension) throws IOException
	{
		File folder = _locations[0];
		if (!folder.isDirectory() && !folder.mkdirs())
			throw new IOException("PreferenceFolder.createUniqueFile() - unable to create " + folder);
		String name = name_hint + extension;
		for (int count = 2; findBundled(name) != null || !new File(folder, name).createNewFile(); count++)
			name = name_hint + "_" + count + extension;
		return getPreferenceFile(name);
	}

	/**
	 * @return the files, in all locations, whose names end with the extension, by name.
	 */
	public Collection<PreferenceFile> listFiles(String extension)
	{
		Map<String, PreferenceFile> files = new TreeMap<String, PreferenceFile>();
		for (File location : _locations)
		{
			String[] names = location.list();
			if (names == null)
				continue;
			for (String name : names)
				if (name.endsWith(extension) && !files.containsKey(name) && new File(location, name).isFile())
					files.put(name, getPreferenceFile(name));
		}
		return new ArrayList<PreferenceFile>(files.values());
	}

	private File findBundled(String name)
	{
		for (int i = 1; i < _locations.length; i++)
		{
			File file = new File(_locations[i], name);
			if (file.isFile())
				return file;
		}
		return null;
	}

	private static File bundledFolder(String name)
	{
		String config = SystemProperties.getConfigFileLocation();
		return config == null ? null : new File(config, name);
	}

	private final File[] _locations;
}
