package com.dalvinia.filing;

import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Files;

/**
 * A file together with its content, read when it is created, so that it can be
 * sent between the controller and a load engine.
 */
public class SerializableFile implements Serializable
{
	private static final long serialVersionUID = 1L;

	public SerializableFile(IFilePath path) throws IOException
	{
		_path = path;
		_content = Files.readAllBytes(path.getFile().toPath());
	}

	private final IFilePath _path;
	private final byte[] _content;
}
