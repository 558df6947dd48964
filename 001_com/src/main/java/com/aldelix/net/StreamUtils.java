package com.aldelix.net;

import com.aldelix.util.Debug;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Copying and reading of streams.
 */
public class StreamUtils
{
	/**
	 * Copies the input to the output until the input ends, then closes the input.
	 */
	public static void copyAndCloseInput(InputStream in, OutputStream out) throws IOException
	{
		try (InputStream input = in)
		{
			input.transferTo(out);
		}
	}

	/**
	 * Copies the input to the output on a daemon thread until the input ends, e.g.
	 * to drain the output of a launched process.
	 *
	 * @param buffer_size the size of the chunks copied.
	 * @param close_output whether to close the output when the input ends.
	 */
	public static void asyncTransfer(final InputStream in, final OutputStream out, final int buffer_size, final boolean close_output)
	{
		Thread t = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				byte[] buffer = new byte[buffer_size];
				try
				{
					int n;
					while ((n = in.read(buffer)) >= 0)
					{
						out.write(buffer, 0, n);
						out.flush();
					}
					if (close_output)
						out.close();
				}
				catch (IOException e)
				{
					Debug.log.out("StreamUtils.asyncTransfer() - transfer ended", e);
				}
			}
		}, "Stream transfer");
		t.setDaemon(true);
		t.start();
	}

	/**
	 * Opens the content of a connection as text, in the charset the connection
	 * names, else ISO-8859-1.
	 */
	public static Reader openTextStream(URLConnection connection) throws IOException
	{
		String type = connection.getContentType();
		int at = type != null ? type.toLowerCase().indexOf("charset=") : -1;
		String charset = at >= 0 ? type.substring(at + 8).split(";", 2)[0].replace("\"", "").trim() : null;
		return openTextStream(connection, isSupportedCharset(charset) ? charset : StandardCharsets.ISO_8859_1.name());
	}

	/**
	 * Opens the content of a connection as text in the given charset.
	 */
	public static Reader openTextStream(URLConnection connection, String charset) throws IOException
	{
		return new InputStreamReader(connection.getInputStream(), charset);
	}

	private static boolean isSupportedCharset(String charset)
	{
		try
		{
			return charset != null && Charset.isSupported(charset);
		}
		catch (IllegalArgumentException e)
		{
			return false;
		}
	}
}
