package com.dalvinia.filing;

import java.io.File;

/**
 * Where the parts of the utils plug-in's class path are on the local disk, as
 * the plug-in finds them when it starts: its jar file and its root folder.
 */
public enum UtilsClasspath
{
	JAR_FILE,
	PLUGIN_ROOT;

	public synchronized void setLocalLocation(File location)
	{
		_location = location;
	}

	public void setLocalLocation(String path)
	{
		setLocalLocation(new File(path));
	}

	private File _location;
}
