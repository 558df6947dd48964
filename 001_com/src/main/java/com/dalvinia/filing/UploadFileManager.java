package com.dalvinia.filing;

import java.io.Serializable;

/**
 * Knows the files that the virtual users of a test upload, and provides their
 * content to the users on a load engine.
 */
public class UploadFileManager implements Serializable
{
	private static final long serialVersionUID = 1L;
}
