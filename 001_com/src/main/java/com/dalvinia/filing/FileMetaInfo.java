package com.dalvinia.filing;

import java.io.Serializable;

/**
 * Describes a file that a test needs on a load engine, so that the engine can
 * tell whether it already holds it.
 */
public class FileMetaInfo implements Serializable
{
	private static final long serialVersionUID = 1L;
}
