package com.aldelix.util;

import com.dalvinia.net.encoding.IVariableDecoder;
import com.dalvinia.trainer.playback.datasource2.Transform;

import java.io.ByteArrayOutputStream;
import java.io.ObjectStreamException;
import java.nio.ByteBuffer;

/**
 * Percent-encodes bytes for use in URLs and form posts. The encoders are
 * shared: {@link #FORM_URL_ENCODER} for form fields and query strings
 * (application/x-www-form-urlencoded: a space becomes '+'), and one for URL
 * paths and other parts (RFC 3986: a space becomes "%20"). Both are undone by
 * {@link URLDecoder#INSTANCE}.
 */
public class URLEncoder implements IVariableDecoder, Transform
{
	public static final URLEncoder FORM_URL_ENCODER = new URLEncoder("URL Encode", "-_.*", true);
	private static final URLEncoder PERCENT_ENCODER = new URLEncoder("URL Encode (RFC 3986)", "-_.~", false);
	private static final URLEncoder[] GLOBAL_ENCODERS = { FORM_URL_ENCODER, PERCENT_ENCODER };
	private static final byte[] HEX_DIGITS = "0123456789ABCDEF".getBytes();
	static final long serialVersionUID = 1L;

	private final String _name;
	private final String _safe_marks;
	private final boolean _space_as_plus;

	private URLEncoder(String name, String safe_marks, boolean space_as_plus)
	{
		_name = name;
		_safe_marks = safe_marks;
		_space_as_plus = space_as_plus;
	}

	/**
	 * @return the shared encoders.
	 */
	public static URLEncoder[] getGlobalEncoders()
	{
		return GLOBAL_ENCODERS.clone();
	}

	/**
	 * @return true if the decoder undoes URL encoding, i.e. is one of these encoders.
	 */
	public static boolean isUrlEncoding(Object decoder)
	{
		return decoder instanceof URLEncoder;
	}

	public String getName()
	{
		return _name;
	}

	/**
	 * @return the data with every byte other than ASCII letters, digits and the
	 * encoder's safe marks written as "%XX".
	 */
	public byte[] encode(byte[] data)
	{
		ByteArrayOutputStream encoded = new ByteArrayOutputStream(data.length + 16);
		for (byte b : data)
		{
			if (isSafe(b))
			{
				encoded.write(b);
			}
			else if (b == ' ' && _space_as_plus)
			{
				encoded.write('+');
			}
			else
			{
				encoded.write('%');
				encoded.write(HEX_DIGITS[(b >> 4) & 0x0F]);
				encoded.write(HEX_DIGITS[b & 0x0F]);
			}
		}
		return encoded.toByteArray();
	}

	/**
	 * Encodes data sent by a data source.
	 */
	@Override
	public ByteBuffer transform(ByteBuffer data)
	{
		return ByteBuffer.wrap(encode(toBytes(data)));
	}

	static byte[] toBytes(ByteBuffer data)
	{
		byte[] bytes = new byte[data.remaining()];
		data.duplicate().get(bytes);
		return bytes;
	}

	/**
	 * Captures a URL-encoded value: the region is decoded by {@link URLDecoder#INSTANCE}.
	 */
	@Override
	public byte[] capture(byte[] content, int start, int length)
	{
		return URLDecoder.INSTANCE.decode(ByteArrayUtils.copy(content, start, length));
	}

	private Object readResolve() throws ObjectStreamException
	{
		for (URLEncoder encoder : GLOBAL_ENCODERS)
		{
			if (encoder._name.equals(_name))
			{
				return encoder;
			}
		}
		return this;
	}

	private boolean isSafe(byte b)
	{
		return (b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9')
			|| (b > 0 && _safe_marks.indexOf(b) >= 0);
	}
}
