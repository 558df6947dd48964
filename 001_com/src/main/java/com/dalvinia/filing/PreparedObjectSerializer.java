package com.dalvinia.filing;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Holds an object already serialized, so that it is serialized once however
 * many load engines it is sent to. The receiver reads the object with
 * {@link #getObject()}.
 */
public class PreparedObjectSerializer<T> implements Serializable
{
	private static final long serialVersionUID = 1L;

	public PreparedObjectSerializer(T object) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes))
		{
			out.writeObject(object);
		}
		_serialized = bytes.toByteArray();
	}

	/**
	 * @return the object, read from its serialized form on first use.
	 */
	@SuppressWarnings("unchecked")
	public synchronized T getObject()
	{
		if (_object == null)
		{
			try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(_serialized)))
			{
				_object = (T) in.readObject();
			}
			catch (IOException | ClassNotFoundException e)
			{
				throw new IllegalStateException("PreparedObjectSerializer.getObject() - unable to read the object", e);
			}
		}
		return _object;
	}

	private final byte[] _serialized;
	private transient T _object;
}
