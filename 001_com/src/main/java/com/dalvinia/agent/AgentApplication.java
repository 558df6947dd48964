package com.dalvinia.agent;

import com.aldelix.util.BaseLogger;
import com.aldelix.util.FileAndConsoleLogger;
import com.dalvinia.blockdata.DataBlock;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.zip.GZIPOutputStream;

/**
 * The load engine agent: the application a load engine machine runs. Its controller collects
 * the engine's diagnostic log from it.
 */
public class AgentApplication
{
	private AgentApplication()
	{
	}

	/**
	 * @param log the log; only one written to a file has something to collect
	 * @param limit the most bytes collected: the end of the log
	 * @param compress true to gzip them
	 * @return the end of the log's file, with the file's length (for
	 *         {@link FileAndConsoleLogger#resetLog(long)})
	 */
	public static DataBlock collectDiagnosticLog(BaseLogger log, int limit, boolean compress) throws IOException
	{
		if (!(log instanceof FileAndConsoleLogger))
			return new DataBlock(new byte[0], false, 0);
		File file = ((FileAndConsoleLogger) log).getLogFile();
		byte[] bytes;
		long length;
		try (RandomAccessFile in = new RandomAccessFile(file, "r"))
		{
			length = in.length();
			bytes = new byte[(int) Math.min(limit, length)];
			in.seek(length - bytes.length);
			in.readFully(bytes);
		}
		if (!compress)
			return new DataBlock(bytes, false, length);
		ByteArrayOutputStream zipped = new ByteArrayOutputStream();
		try (GZIPOutputStream out = new GZIPOutputStream(zipped))
		{
			out.write(bytes);
		}
		return new DataBlock(zipped.toByteArray(), true, length);
	}
}
