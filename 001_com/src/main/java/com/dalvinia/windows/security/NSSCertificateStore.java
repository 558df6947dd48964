package com.dalvinia.windows.security;

import com.aldelix.net.ssl.SystemCertificateStore;

import java.io.File;

/**
 * The certificate database (NSS) of a Firefox profile on Windows, reached through the NSS
 * library Firefox ships, loaded natively by the Windows build only.
 */
public class NSSCertificateStore extends SystemCertificateStore
{
	/**
	 * @param profile the Firefox profile folder holding the database
	 */
	public NSSCertificateStore(File profile)
	{
		_profile = profile;
	}

	public File getProfile()
	{
		return _profile;
	}

	private final File _profile;
}
