package com.aldelix.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

/**
 * Writes the diagnostic log to the console and to {@value #LOG_FILE_NAME} in a folder
 * (the preferences folder), so that it can be collected for support.
 */
public class FileAndConsoleLogger extends BaseLogger
{
	public static final String LOG_FILE_NAME = "debug.log";

	private final File _file;
	private PrintWriter _writer;

	public FileAndConsoleLogger(File folder)
	{
		folder.mkdirs();
		_file = new File(folder, LOG_FILE_NAME);
		_writer = open(true);
	}

	public File getLogFile()
	{
		return _file;
	}

	/**
	 * Empties the log file, if it still holds only what was collected
	 * (its size is the expected size).
	 *
	 * @return true if the log was reset.
	 */
	public synchronized boolean resetLog(long expected_size) throws IOException
	{
		_writer.flush();
		if (_file.length() != expected_size)
			return false;
		_writer.close();
		_writer = open(false);
		return true;
	}

	@Override
	protected synchronized void write(String line)
	{
		super.write(line);
		if (_writer != null)
		{
			_writer.println(line);
			_writer.flush();
		}
	}

	private PrintWriter open(boolean append)
	{
		try
		{
			return new PrintWriter(new OutputStreamWriter(new FileOutputStream(_file, append), StandardCharsets.UTF_8));
		}
		catch (IOException e)
		{
			super.write(format("FileAndConsoleLogger: unable to open " + _file + ": " + e));
			return null;
		}
	}
}
