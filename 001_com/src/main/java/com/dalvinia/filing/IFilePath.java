package com.dalvinia.filing;

import java.io.File;
import java.io.Serializable;

/**
 * The path of a file that a test uses, as it can be sent to a load engine.
 */
public interface IFilePath extends Serializable
{
	/**
	 * @return the file on this machine.
	 */
	File getFile();
}
