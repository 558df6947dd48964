package com.dalvinia.filing;

import com.aldelix.trainer.model.LoadProfile;
import com.dalvinia.repository.Repository;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Knows the files that the virtual users of a test upload, and provides their
 * content to the users on a load engine.
 */
public class UploadFileManager implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Finds the files the test cases of a load profile upload.
	 * @param profile the profile
	 * @param repository the repository of its test cases
	 * @return the manager of those files
	 */
	public static UploadFileManager findFileUsages(LoadProfile profile, Repository repository)
	{
		// the test cases upload the content recorded in their request bodies: no files of their own
		return new UploadFileManager();
	}

	/**
	 * @return the provider of the content of the files, as loaded now
	 */
	public FileContentProvider loadContentProvider()
	{
		final Map<String, byte[]> contents = new HashMap<String, byte[]>(_contents);
		return new FileContentProvider() {
			public byte[] getContent(String name)
			{
				return contents.get(name);
			}
		};
	}

	private final Map<String, byte[]> _contents = new HashMap<String, byte[]>();
}
