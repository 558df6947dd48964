package com.dalvinia.realbrowsers.model.browsers;

import com.dalvinia.net.http.ReplayMode;

import java.io.File;

/**
 * What a browser instance is started for and where it keeps its files: the replay mode, the
 * user profile folder (logs are written there too), the recording extension to load and the
 * folder of downloads.
 */
public class BrowserContext
{
	/**
	 * @param profile the folder of the browser's user profile, or null for the browser's own
	 */
	public BrowserContext(ReplayMode mode, File profile)
	{
		_mode = mode;
		_profile = profile;
	}

	public ReplayMode getReplayMode()
	{
		return _mode;
	}

	public File getUserProfileLocation()
	{
		return _profile;
	}

	/**
	 * @return the folder of the browser extension that records, or null when not recording
	 */
	public String getRecordingExtensionPath()
	{
		return _extension;
	}

	public void setRecordingExtensionPath(String path)
	{
		_extension = path;
	}

	/**
	 * @return the folder downloads are saved in without asking, or null
	 */
	public File getDownloadsFolder()
	{
		return _downloads;
	}

	public void setDownloadsFolder(File folder)
	{
		_downloads = folder;
	}

	private final ReplayMode _mode;
	private final File _profile;
	private String _extension;
	private File _downloads;
}
