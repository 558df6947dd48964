package com.aldelix.trainer.server;

import com.dalvinia.util.FileUtilities;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the version of an OSX application from its bundle's Info.plist
 * (CFBundleShortVersionString, or CFBundleVersion).
 */
public class OSXVersionParser
{
	/**
	 * @param plist_path the Info.plist file (an XML property list)
	 */
	public void parse(String plist_path) throws IOException
	{
		String plist = FileUtilities.loadTextFile(new File(plist_path));
		_version = find(plist, "CFBundleShortVersionString");
		if (_version == null)
			_version = find(plist, "CFBundleVersion");
	}

	/**
	 * @return the version read, or null
	 */
	public String getVersion()
	{
		return _version;
	}

	private static String find(String plist, String key)
	{
		Matcher matcher = Pattern.compile("<key>" + key + "</key>\\s*<string>([^<]*)</string>").matcher(plist);
		return matcher.find() ? matcher.group(1).trim() : null;
	}

	private String _version;
}
