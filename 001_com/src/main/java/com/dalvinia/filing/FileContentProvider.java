package com.dalvinia.filing;

/**
 * Provides the content of the files virtual users upload.
 */
public interface FileContentProvider
{
	/**
	 * @param name the name of a file a test case uploads
	 * @return its content, or null if it is not known
	 */
	byte[] getContent(String name);
}
