package com.aldelix.util;

import com.dalvinia.trainer.playback.datasource2.Transform;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/**
 * Undoes URL encoding: "%XX" becomes the byte XX and '+' becomes a space, so it
 * decodes the output of every {@link URLEncoder}. A '%' not followed by two hex
 * digits is kept as it is, as recorded data is not always well formed.
 */
public class URLDecoder implements Transform
{
	public static final URLDecoder INSTANCE = new URLDecoder();
	static final long serialVersionUID = 1L;

	private URLDecoder()
	{
	}

	public String getName()
	{
		return "URL Decode";
	}

	public byte[] decode(byte[] data)
	{
		ByteArrayOutputStream decoded = new ByteArrayOutputStream(data.length);
		for (int i = 0; i < data.length; i++)
		{
			byte b = data[i];
			if (b == '+')
			{
				decoded.write(' ');
			}
			else if (b == '%' && i + 2 < data.length && hexValue(data[i + 1]) >= 0 && hexValue(data[i + 2]) >= 0)
			{
				decoded.write((hexValue(data[i + 1]) << 4) | hexValue(data[i + 2]));
				i += 2;
			}
			else
			{
				decoded.write(b);
			}
		}
		return decoded.toByteArray();
	}

	/**
	 * Decodes data sent by a data source.
	 */
	@Override
	public ByteBuffer transform(ByteBuffer data)
	{
		return ByteBuffer.wrap(decode(URLEncoder.toBytes(data)));
	}

	private Object readResolve()
	{
		return INSTANCE;
	}

	private static int hexValue(byte b)
	{
		if (b >= '0' && b <= '9')
			return b - '0';
		if (b >= 'A' && b <= 'F')
			return b - 'A' + 10;
		if (b >= 'a' && b <= 'f')
			return b - 'a' + 10;
		return -1;
	}
}
